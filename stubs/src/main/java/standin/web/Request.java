// Stand-in for the outside web services the agent calls: one request to the stand-in and its reply.
package standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** The host, path and parameters of a request (query and form body), its multipart parts, and the reply. */
final class Request {
    /** A file part of a multipart/form-data body. */
    record Part(String fileName, String contentType, byte[] data) {
    }

    private final HttpExchange exchange;
    private final String host;
    private byte[] body;
    private Map<String, String> params;

    Request(HttpExchange exchange) {
        this.exchange = exchange;
        String header = exchange.getRequestHeaders().getFirst("Host");
        String name = header == null ? "" : header.strip().toLowerCase(Locale.ROOT);
        int colon = name.lastIndexOf(':');
        this.host = colon > 0 && !name.endsWith("]") ? name.substring(0, colon) : name;
    }

    String host() {
        return host;
    }

    String method() {
        return exchange.getRequestMethod();
    }

    String path() {
        return exchange.getRequestURI().getPath();
    }

    byte[] body() throws IOException {
        if (body == null) body = exchange.getRequestBody().readAllBytes();
        return body;
    }

    /** Query parameters, then the fields of a form-encoded body (a body field wins). */
    Map<String, String> params() throws IOException {
        if (params == null) {
            params = new LinkedHashMap<>();
            decodeForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(body(), StandardCharsets.UTF_8), params);
            }
        }
        return params;
    }

    String param(String name) throws IOException {
        return params().get(name);
    }

    /** The part of a multipart/form-data body with this field name, or null. */
    Part part(String field) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (type == null || !type.startsWith("multipart/form-data") || at < 0) return null;
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").strip()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = body();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2; // past the CRLF after the delimiter
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(data, concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), delimiter), headersStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) return null;
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"" + field + "\"")) {
                return new Part(headerValue(headers, "filename=\""), headerLine(headers, "content-type:"),
                        Arrays.copyOfRange(data, headersEnd + 4, next));
            }
            start = next + 2;
        }
        return null;
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", JsonText.write(value).getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] data) throws IOException {
        OutputStream body = open(status, contentType, data.length == 0 ? -1 : data.length);
        if (data.length > 0) body.write(data);
    }

    /** Sends the status and headers of a reply of that length (-1: none); the body goes to the stream. */
    OutputStream open(int status, String contentType, long length) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, length);
        return exchange.getResponseBody();
    }

    void header(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    private static void decodeForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            into.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String headerValue(String headers, String prefix) {
        int at = headers.indexOf(prefix);
        if (at < 0) return null;
        int end = headers.indexOf('"', at + prefix.length());
        return end < 0 ? null : headers.substring(at + prefix.length(), end);
    }

    private static String headerLine(String headers, String name) {
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith(name)) return line.substring(name.length()).strip();
        }
        return null;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
