/*
 * Sends the agent's HTTP requests with java.net.http: form POST, GET and multipart file upload.
 * Each of the three builds a request with its own timeout and passes it to send. send runs the
 * request on the one shared client and maps interruption and bad addresses to IOException. It also
 * turns any non-2xx status into an IOException that carries the code.
 */
package ru.obrevo.panel.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;

/**
 * HTTP-клиент агента: без перенаправлений, с таймаутами и короткими
 * сообщениями об ошибках.
 */
final class HttpClientTransport implements HttpTransport {
    /**
     * The 10 s connect timeout applies to every request. Redirects are never followed, so a 3xx
     * reply reaches send and fails, for example with "ответ 302".
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /** POST формы. Возвращает тело ответа; при HTTP-ошибке бросает IOException. */
    @Override
    public final String post(String url, String formData) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formData, StandardCharsets.UTF_8))
                .build());
    }

    /** GET произвольного адреса. Возвращает тело ответа. */
    @Override
    public final String get(String url) throws IOException {
        return send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(40))
                .GET()
                .build());
    }

    /**
     * Отправляет файл формой multipart/form-data. Тип содержимого — image/png
     * для имён на «.png», иначе image/jpeg.
     */
    @Override
    public final String upload(String url, String field, String fileName, byte[] data) throws IOException {
        // A random hex suffix on each upload makes it unlikely that the boundary also appears
        // inside the file bytes.
        String boundary = "----cloudpanel" + Long.toHexString(ThreadLocalRandom.current().nextLong());
        ByteArrayOutputStream body = new ByteArrayOutputStream(data.length + 512);
        // The suffix check is case-sensitive, so "photo.PNG" is sent as image/jpeg.
        boolean isPng = fileName.endsWith(".png");
        String header = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: " + (isPng ? "image/png" : "image/jpeg") + "\r\n\r\n";
        body.writeBytes(header.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(data);
        // The closing delimiter adds "--" after the boundary, as multipart requires.
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build();
        } catch (IllegalArgumentException e) {
            // A malformed url makes URI.create or the builder throw IllegalArgumentException,
            // which is reported as IOException like other transport errors.
            throw new IOException("неверный адрес");
        }
        return send(request);
    }

    private String send(HttpRequest request) throws IOException {
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("прервано");
        } catch (IllegalArgumentException e) {
            throw new IOException("неверный адрес");
        }
        // Integer division groups the codes: 200 and 204 give 2 and pass, while 404 gives 4 and
        // throws.
        if (response.statusCode() / 100 != 2) throw new IOException("ответ " + response.statusCode());
        return response.body();
    }
}
