/*
 * Calls VK API methods by HTTP POST with a form-encoded body and turns error codes into readable
 * Russian messages. callWithRetry builds the body once and then loops: each attempt waits on the
 * throttle, posts, parses the JSON, and then returns the "response" value, retries or throws
 * ReplyException. Instances from create() share one static throttle, so their combined request
 * rate stays within its limit.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class VkApi {

    private static final String VK_API_VERSION = "5.199";
    private static final String CALL_URL = "https://api.vk.com/method/";
    private static final int RETRY_LIMIT = 5;
    private static final long INITIAL_BACKOFF_MILLIS = 1_000;
    private static final long MAX_BACKOFF_MILLIS = 300_000;

    private static RequestThrottle sharedThrottle = new RequestThrottle();

    private final HttpClientTransport transport;
    private final RequestThrottle throttle;
    private final Sleeper sleeper;

    private VkApi(HttpClientTransport transport, RequestThrottle throttle, Sleeper sleeper) {
        this.transport = transport;
        this.throttle = throttle;
        this.sleeper = sleeper;
    }

    static VkApi create() {
        // The private constructor leaves create() as the only entry point; it wires in an
        // HttpClientTransport and uses Thread::sleep as the Sleeper.
        return new VkApi(new HttpClientTransport(), sharedThrottle, Thread::sleep);
    }

    HttpTransport getTransport() {
        return transport;
    }

    Sleeper getSleeper() {
        return sleeper;
    }

    /**
     * Вызов метода с повторами. При сетевом сбое или нечитаемом ответе вызов
     * повторяется без ограничения числа попыток с паузой, удваивающейся от
     * секунды до пяти минут; предупреждение уходит только о первом сбое.
     * На ошибку 6 делается до пяти повторов с удваивающейся паузой.
     *
     * @param sink куда доходят предупреждения о паузе.
     */
    Object callWithRetry(String token, String method, Map<String, ?> params,
            BooleanSupplier shuttingDown, Consumer<String> sink)
            throws InterruptedException, ReplyException {
        // Values go through String.valueOf, so numbers are accepted and a null value becomes the
        // text "null".
        StringBuilder body = new StringBuilder();
        for (var param : params.entrySet()) {
            appendParam(body, param.getKey(), String.valueOf(param.getValue()));
        }
        appendParam(body, "access_token", token);
        appendParam(body, "v", VK_API_VERSION);
        // The payload is built once and reused unchanged on every retry.
        String payload = body.toString();

        // pause drives the retries after network and parse failures, and floodDelay drives the
        // retries after error 6; the two back-offs are independent.
        long pause = INITIAL_BACKOFF_MILLIS;
        boolean paused = false;
        int floodAttempts = 0;
        long floodDelay = INITIAL_BACKOFF_MILLIS;
        for (;;) {
            // Checked before every attempt, so a shutdown ends even the unlimited network retries
            // once the current sleep is over.
            if (shuttingDown.getAsBoolean()) {
                throw new InterruptedException("бот остановлен");
            }
            throttle.acquire();
            String reply;
            try {
                reply = transport.post(CALL_URL + method, payload);
            } catch (IOException exception) {
                // paused is never reset, so after the first warning, later network or parse
                // failures in this call stay silent.
                if (!paused) {
                    sink.accept("Нет связи с ВК (" + exception.getMessage() + "), повторяю с паузой");
                }
                paused = true;
                sleeper.sleep(pause);
                // Example: the pauses run 1, 2, 4, 8 and so on up to 256 s, then stay at 300 s.
                pause = Math.min(MAX_BACKOFF_MILLIS, pause * 2);
                continue;
            }
            Object parsed;
            try {
                parsed = Json.parse(reply);
            } catch (RuntimeException exception) {
                if (!paused) {
                    sink.accept("ВК прислал непонятный ответ, повторяю с паузой");
                }
                paused = true;
                sleeper.sleep(pause);
                pause = Math.min(MAX_BACKOFF_MILLIS, pause * 2);
                continue;
            }
            // Valid JSON that is not an object is not retried and fails with code 0.
            if (!(parsed instanceof Map<?, ?> json)) {
                throw new ReplyException(0, "непонятный ответ");
            }
            Object error = json.get("error");
            if (!(error instanceof Map<?, ?> errorMap)) {
                return json.get("response");
            }
            // A missing or non-numeric code becomes 0, and a missing message becomes empty.
            int errorCode = errorMap.get("error_code") instanceof Number number ? number.intValue() : 0;
            String errorMessage = errorMap.get("error_msg") instanceof String text ? text : "";
            // Example: five code-6 replies in a row sleep 1, 2, 4, 8 and 16 s, and a sixth is
            // thrown as ReplyException; floodDelay has no cap.
            if (errorCode == 6 && floodAttempts < RETRY_LIMIT) {
                floodAttempts++;
                sink.accept(describeError(errorCode, errorMessage) + " Пауза " + floodDelay + " мс.");
                sleeper.sleep(floodDelay);
                floodDelay *= 2;
                continue;
            }
            // Every other error code, including 9 and 29, is thrown at once without a retry.
            throw new ReplyException(errorCode, errorMessage);
        }
    }

    /**
     * Matches exactly the two codes that describeFloodError has texts for.
     */
    static boolean isFloodControl(int code) {
        return code == 9 || code == 29;
    }

    /** Сообщение об остановке бота и рассылки при ошибке 9 или 29. */
    static String describeFloodError(int code) {
        // Any code other than 29 gets the code 9 text.
        if (code == 29) {
            return "ВК ограничил сообществу отправку сообщений на сутки (ошибка 29). "
                    + "Бот и рассылка остановлены, повторов не будет. "
                    + "Запустите их заново завтра: сохраните настройки бота.";
        }
        return "ВК включил защиту от флуда (ошибка 9): сообщество отправило слишком много сообщений. "
                + "Бот и рассылка остановлены, повторов не будет, чтобы ВК не заморозил сообщество. "
                + "Подождите несколько часов и сохраните настройки бота заново.";
    }

    static String describeError(int code, String message) {
        return switch (code) {
            case 5 -> "ВК не принял ключ сообщества: он неверный, удалён или сообщество его отозвало. "
                    + "Создайте новый ключ в настройках сообщества.";
            case 7, 15, 27 -> "У ключа не хватает прав на это действие. Создайте ключ с нужными галочками.";
            case 6 -> "ВК просит подождать: слишком много запросов в секунду.";
            case 9 -> "ВК включил защиту от флуда: слишком много сообщений.";
            case 29 -> "ВК ограничил этот вызов на сутки: слишком много запросов.";
            case 10 -> "У ВК внутренняя ошибка. Попробуйте позже.";
            case 100 -> "ВК не понял запрос. Проверьте номер сообщества и настройки.";
            case 113 -> "Такой страницы ВК нет. Проверьте адрес.";
            case 900 -> "Человек добавил сообщество в чёрный список.";
            case 901 -> "Человек не разрешил сообществу писать ему. Пусть напишет сообществу первым.";
            case 902 -> "Человек закрыл сообщения настройками приватности.";
            case 917, 925 -> "Сообщество не в этой беседе или не админ в ней.";
            // Code 0, from an unreadable reply or a missing error_code, falls back to the raw
            // message when that message is non-empty.
            case 0 -> (message == null || message.isEmpty()) ? "ВК прислал непонятный ответ." : message;
            default -> "ВК ответил ошибкой " + code + ".";
        };
    }

    /** Сборка тела application/x-www-form-urlencoded. */
    static String encodeForm(Map<String, ?> params) {
        StringBuilder body = new StringBuilder();
        for (var param : params.entrySet()) {
            // Values are cast to String, so any other type throws ClassCastException; there is no
            // String.valueOf here, unlike in callWithRetry.
            appendParam(body, param.getKey(), (String) param.getValue());
        }
        return body.toString();
    }

    /** Краткая запись пар «имя, значение» для тела запроса. */
    static Map<String, Object> mapOf(Object... pairs) {
        Map<String, Object> params = new LinkedHashMap<>();
        // Reads the arguments in pairs from left to right. An odd trailing argument is ignored,
        // keys must be Strings, and a repeated key keeps its first position but takes the last
        // value.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static void appendParam(StringBuilder body, String name, String value) {
        // A separator goes before every pair except the first; URLEncoder turns spaces into "+",
        // as form encoding expects.
        if (!body.isEmpty()) {
            body.append('&');
        }
        body.append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }
}
