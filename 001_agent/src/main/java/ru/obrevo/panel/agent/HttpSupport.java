/*
 * Static helpers for HTTP handlers: read a request body that must be a JSON object, split the raw
 * query string into decoded name/value pairs, read a bounded positive integer from those pairs,
 * and send a serialized JSON response whose declared length matches its bytes.
 */
package ru.obrevo.panel.agent;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class HttpSupport {
    static Map readJsonBody(HttpExchange exchange) throws IOException {
        // Read one byte past the limit so an oversized body can be detected
        byte[] body = exchange.getRequestBody().readNBytes(100663297);
        if (body.length > 100663296) {
            throw ApiException.tooLarge("Запрос слишком большой");
        }

        Object value = Json.parse(new String(body, StandardCharsets.UTF_8));
        // Any other JSON value, such as an array or a bare string, is rejected with a plain
        // IllegalArgumentException.
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException();
        }

        return (Map) value;
    }

    static Map parseQuery(HttpExchange exchange) {
        Map params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();

        if (query == null) {
            return params;
        }

        // Splitting the raw query before decoding keeps an encoded '&' or '=' inside a value
        // intact; a pair without '=' maps to an empty string, and a repeated name keeps its last
        // value.
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            String value = parts.length == 2
                ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8)
                : "";

            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), value);
        }

        return params;
    }

    static int parseIntParam(Map query, String name, int fallback, int max) {
        // A missing parameter uses the fallback, which passes the same range check; with max 100,
        // "0" or "101" throws IllegalArgumentException and "abc" throws NumberFormatException.
        int value = Integer.parseInt((String) query.getOrDefault(name, String.valueOf(fallback)));
        if (value <= 0 || value > max) {
            throw new IllegalArgumentException();
        }

        return value;
    }

    static void writeJson(HttpExchange exchange, int status, Object response) throws IOException {
        byte[] body = Json.serialize(response).getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the UTF-8 byte count, not the character count, so non-ASCII text is framed
        // correctly.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
