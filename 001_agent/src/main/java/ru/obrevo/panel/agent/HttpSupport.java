package ru.obrevo.panel.agent;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class HttpSupport {
    static Map readJsonBody(HttpExchange exchange) throws IOException {
        byte[] body;

        // Read one byte past the limit so an oversized body can be detected
        if ((body = exchange.getRequestBody().readNBytes(100663297)).length > 100663296) {
            throw ApiException.tooLarge("Запрос слишком большой");
        }

        Object value;

        // Only a JSON object is accepted at the top level; arrays, strings and numbers are
        // rejected.
        if (!((value = Json.parse(new String(body, StandardCharsets.UTF_8))) instanceof Map)) {
            throw new IllegalArgumentException();
        }

        return (Map) value;
    }

    static Map parseQuery(HttpExchange exchange) {
        Map params = new HashMap<>();
        String query;

        if ((query = exchange.getRequestURI().getRawQuery()) == null) {
            return params;
        }

        // A pair without "=" maps to an empty value; a repeated key keeps its last value.
        for (String pair : query.split("&")) {
            String[] parts;
            String value = (parts = pair.split("=", 2)).length == 2
                ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8)
                : "";

            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), value);
        }

        return params;
    }

    static int parseIntParam(Map query, String name, int fallback, int max) {
        int value;

        // A missing parameter uses the fallback, which must itself lie in 1..max; non-numeric text
        // throws NumberFormatException.
        if ((value = Integer.parseInt((String) query.getOrDefault(name, String.valueOf(fallback)))) <= 0 || value > max) {
            throw new IllegalArgumentException();
        }

        return value;
    }

    static void writeJson(HttpExchange exchange, int status, Object response) throws IOException {
        byte[] body = Json.serialize(response).getBytes(StandardCharsets.UTF_8);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact byte length is sent so the response uses a fixed Content-Length instead of
        // chunked encoding.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
