/*
 * Unchecked error carrying an HTTP-style status number, a short code string and a details map
 * alongside its message. The two factories build 400 bad_request and 413 size errors with empty
 * details.
 */
package ru.obrevo.panel.agent;

import java.util.Map;

final class ApiException extends RuntimeException {
    final int status;
    final String code;
    final Map details;

    ApiException(int status, String code, String message) {
        this(status, code, message, Map.of());
    }

    ApiException(int status, String code, String message, Map details) {
        super(message);
        this.status = status;
        this.code = code;
        this.details = details;
    }

    static ApiException badRequest(String message) {
        return new ApiException(400, "bad_request", message);
    }

    static ApiException tooLarge(String message) {
        return new ApiException(413, "size", message);
    }
}
