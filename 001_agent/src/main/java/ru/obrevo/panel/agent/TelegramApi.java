/*
 * Minimal Telegram Bot API client. sendMessage posts text to a chat, and getChatId finds a chat id
 * among the bot's recent updates. Both go through call, which checks the token's shape, POSTs
 * form-encoded parameters, parses the JSON reply and removes the token from transport errors.
 * Replies without ok=true become IOExceptions with text from describeError. One shared HttpClient,
 * with a 10-second connect timeout, serves all calls.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class TelegramApi {
    /**
     * Accepts 5 to 15 digits, a colon, then 30 to 64 letters, digits, underscores or hyphens.
     * Checking this shape keeps slashes and query characters out of the request path.
     */
    private static final Pattern tokenPattern = Pattern.compile("\\d{5,15}:[A-Za-z0-9_-]{30,64}");
    /**
     * An optional minus sign followed by 1 to 20 digits.
     */
    private static final Pattern chatIdPattern = Pattern.compile("-?\\d{1,20}");
    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    static boolean isValidToken(String token) {
        if (token == null || !tokenPattern.matcher(token).matches()) {
            return false;
        }
        return true;
    }

    static boolean isChatId(String chatId) {
        if (chatId == null || !chatIdPattern.matcher(chatId).matches()) {
            return false;
        }
        return true;
    }

    static void sendMessage(String token, String chatId, String text) throws IOException {
        Object response;
        // Text over 3800 characters is cut and given an ellipsis, which keeps it under Telegram's
        // 4096-character message limit. A reply that is not a Map, or has ok other than true,
        // throws.
        if (!((response = call(token, "sendMessage", "chat_id=" + URLEncoder.encode(chatId, StandardCharsets.UTF_8)
                                                    + "&disable_web_page_preview=true&text="
                                                    + URLEncoder.encode(text.length() > 3800 ? text.substring(0, 3800) + "…" : text,
                                                    StandardCharsets.UTF_8)))
            instanceof Map)
            || !Boolean.TRUE.equals(((Map) response).get("ok"))) {
            throw new IOException(describeError(response));
        }
    }

    /**
     * Fetches up to 50 pending updates without waiting. The last update in the list that has a
     * numeric chat id wins, and null is returned if none has one.
     */
    static String getChatId(String token) throws IOException {
        Object response;
        if (!((response = call(token, "getUpdates", "limit=50&timeout=0")) instanceof Map)
            || !Boolean.TRUE.equals(((Map) response).get("ok"))) {
            throw new IOException(describeError(response));
        }
        String chatId = null;
        Object result;
        if ((result = ((Map) response).get("result")) instanceof List) {
            for (Object item : (List) result) {
                Map update;
                Object message;
                Object chat;
                Object id;
                // Uses message when present, otherwise my_chat_member. Skips items without a Map
                // chat and a numeric id.
                if (!(item instanceof Map) || !((message = (update = (Map) item).get("message") != null
                            ? update.get("message") : update.get("my_chat_member")) instanceof Map)
                    || !((chat = ((Map) message).get("chat")) instanceof Map) || !((id = ((Map) chat).get("id")) instanceof Number))
                    continue;
                // longValue gives a whole-number string whatever Number type the parser produced;
                // an id of -100123 becomes "-100123".
                chatId = String.valueOf(((Number) id).longValue());
            }
        }
        return chatId;
    }

    /**
     * Ключ бота передаётся целиком — в URL Telegram API так устроен.
     * Поэтому все ошибки прогоняются через подстановку: токен не должен
     * попасть ни в лог, ни в текст, возвращаемый в панель, ни в исключения.
     */
    private static Object call(String token, String method, String params) throws IOException {
        // A malformed token is rejected here, so it is never placed in a URL.
        if (!isValidToken(token)) {
            throw new IOException("Ключ бота неверного вида");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://api.telegram.org/bot" + token + "/" + method))
                .timeout(Duration.ofSeconds(20)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(params)).build();
        try {
            // Non-2xx statuses are not treated as errors here, since Telegram still answers with
            // JSON carrying ok=false. The status code appears only when the body does not parse.
            HttpResponse response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            try {
                return Json.parse((String) response.body());
            } catch (RuntimeException ignored) {
                // The outer IOException handler catches this too, and keeps the message unchanged
                // because it starts with Телеграм.
                throw new IOException("Телеграм ответил " + response.statusCode());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to IOException, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Прервано");
        } catch (IOException e) {
            // String.valueOf turns a null message into "null". The token is replaced with ***
            // before the text can reach logs or the panel.
            String message = String.valueOf(e.getMessage()).replace(token, "***");
            throw new IOException(message.startsWith("Телеграм") ? message : "Телеграм недоступен с сервера: " + message);
        }
    }

    /**
     * Maps known Telegram descriptions to fixed messages and caps any other description at 200
     * characters. Anything that is not a Map with a String description gets a generic message.
     */
    private static String describeError(Object error) {
        Object description;
        if (error instanceof Map && (description = ((Map) error).get("description")) instanceof String) {
            String text;
            if ((text = (String) description).contains("Unauthorized")) {
                return "Телеграм не принял ключ бота";
            }
            if (text.contains("chat not found")) {
                return "Чат не найден: напишите боту /start";
            }
            if (text.contains("bot was blocked")) {
                return "Бот заблокирован в этом чате";
            }
            return "Телеграм: " + (text.length() > 200 ? text.substring(0, 200) : text);
        }
        return "Телеграм ответил непонятно";
    }
}
