package ru.obrevo.panel.agent;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Проверка Bearer-токена обращений к API с ограничением неверных попыток по IP.
 * После пятого неверного или отсутствующего токена в пределах минуты этот IP
 * на минуту получает 429, в том числе и с верным токеном.
 */
final class TokenRateLimiter {

    private static final int INVALID_PER_MINUTE = 5;
    private static final long WINDOW_MILLIS = 60_000;
    private static final int MAX_CLIENTS = 4096;
    private static final Map<String, Object> RATE_LIMIT_RESPONSE = Map.of(
            "error", "rate_limit", "message", "Слишком много попыток");

    private final byte[] tokenBytes;
    private final Map<String, TimedValue> clients = new ConcurrentHashMap<>();

    TokenRateLimiter(String agentToken) {
        this.tokenBytes = agentToken.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * @return true — запрос пропущен дальше, false — ответ уже отправлен
     *         клиенту (401 или 429).
     */
    boolean allowRequest(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        long now = System.currentTimeMillis();
        // One entry per IP; the lock on that entry serialises concurrent requests from the same
        // address so the count and ban update together.
        TimedValue client = clients.computeIfAbsent(address, key -> new TimedValue());
        synchronized (client) {
            // IP забанен: до окончания бана отвечаем 429 даже на верный токен.
            if (client.bannedUntil > now) {
                HttpSupport.writeJson(exchange, 429, RATE_LIMIT_RESPONSE);
                return false;
            }
            // Валидный токен проходит.
            if (isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                return true;
            }
            // Неверные попытки считаются в минутном окне, которое начинается заново
            // с первой неверной попытки после его истечения.
            if (now - client.windowStart >= WINDOW_MILLIS) {
                client.windowStart = now;
                client.count = 0;
            }
            client.count++;
            // The fifth failed attempt inside one window sets the ban, so attempts 1 to 4 get 401
            // and the fifth already gets 429.
            if (client.count >= INVALID_PER_MINUTE) {
                // После пятого неверного токена бан на 1 минуту
                // с момента фиксации.
                client.bannedUntil = now + WINDOW_MILLIS;
                HttpSupport.writeJson(exchange, 429, RATE_LIMIT_RESPONSE);
            } else {
                HttpSupport.writeJson(exchange, 401,
                        Map.of("error", "unauthorized", "message", "Неверный токен"));
            }
            evictStale(now);
            return false;
        }
    }

    private boolean isAuthorized(String authorization) {
        // MessageDigest.isEqual compares the whole byte arrays, so the time taken does not reveal
        // how many leading bytes matched.
        return authorization != null && authorization.startsWith("Bearer ")
                && MessageDigest.isEqual(tokenBytes,
                        authorization.substring(7).getBytes(StandardCharsets.UTF_8));
    }

    private void evictStale(long now) {
        // Eviction runs only after a failed attempt and only once more than 4096 addresses are
        // tracked.
        if (clients.size() <= MAX_CLIENTS) {
            return;
        }
        // Only entries with no active ban and an expired window are dropped, so a full map never
        // lifts a running ban or resets a live count.
        clients.entrySet().removeIf(entry -> entry.getValue().bannedUntil < now
                && now - entry.getValue().windowStart > WINDOW_MILLIS);
    }
}
