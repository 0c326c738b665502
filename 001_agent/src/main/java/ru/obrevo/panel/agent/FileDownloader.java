/*
 * Fetches JSON and binary files over HTTPS from a fixed set of hosts, validating the first URL and
 * every redirect target before connecting. openFollowingRedirects is the only path to the network:
 * fetchBytes and downloadFile both call it, then schedule a disconnect on the shared timer and
 * cancel it in finally. fetchJson reads through a ResourceFetcher, so defaultFetcher can be
 * replaced by another source of bytes. downloadFile streams into a new file while hashing,
 * enforcing size limits and cancellation, and compares the hash only after the whole body has been
 * read.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

// Загрузка файлов и JSON-ответов только с разрешённых https-адресов.
final class FileDownloader {
    private static Set<String> allowedHosts = Set.of("fill.papermc.io", "fill-data.papermc.io", "api.purpurmc.org",
            "api.adoptium.net", "github.com", "objects.githubusercontent.com", "release-assets.githubusercontent.com");
    /**
     * One daemon thread runs every pending timeout and does not keep the JVM alive. A scheduled
     * disconnect caps the total request time, which the per-read timeouts alone do not limit,
     * because each arriving chunk resets them.
     */
    private static final ScheduledExecutorService timeoutExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "panel-download-timeout");
        thread.setDaemon(true);
        return thread;
    });
    static final ResourceFetcher defaultFetcher = FileDownloader::fetchBytes;

    /**
     * Parse failures from Json are rethrown as IOException naming the host, so callers handle a
     * bad body the same way as a network error.
     */
    static Object fetchJson(ResourceFetcher fetcher, URI uri) throws IOException {
        // Размер ответа ограничен ещё до разбора.
        byte[] body = fetcher.get(uri, 8L * 1024 * 1024);
        try {
            return Json.parse(new String(body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | ClassCastException invalidJson) {
            throw new IOException("Сервис " + uri.getHost() + " вернул непонятный ответ. Повторите позже.");
        }
    }

    static URI validateUrl(String url, Set<String> allowedHostSet) throws IOException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new IOException("Сервис вернул недопустимую ссылку.");
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equalsIgnoreCase(uri.getScheme()) || !allowedHostSet.contains(host)
                || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null || uri.getRawPath() == null || uri.getRawPath().contains("..")) {
            throw new IOException("Ссылка ведёт не на официальный адрес загрузки.");
        }
        return uri;
    }

    private static byte[] fetchBytes(URI uri, long maxBytes) throws IOException {
        HttpsURLConnection connection = openFollowingRedirects(uri, "application/json");
        // A 60-second ceiling on the whole JSON request.
        ScheduledFuture<?> timeout = timeoutExecutor.schedule(connection::disconnect, 60, TimeUnit.SECONDS);
        try (InputStream in = connection.getInputStream()) {
            // Reading one byte past maxBytes reveals an oversized body: with the 8 MiB limit,
            // reading 8 MiB + 1 bytes throws, while exactly 8 MiB is returned. The cap at
            // Integer.MAX_VALUE - 8 keeps the int cast and the array size in range.
            byte[] bytes = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, maxBytes + 1));
            if (bytes.length > maxBytes) throw new IOException("Ответ " + uri.getHost() + " слишком большой.");
            return bytes;
        } finally {
            timeout.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * The loop runs at most six times (i from 0 to 5), so up to five redirects are followed. Only
     * status 200 returns an open connection; any other non-3xx status, or a 3xx without Location,
     * fails.
     */
    private static HttpsURLConnection openFollowingRedirects(URI uri, String accept) throws IOException {
        URI current = validateUrl(uri.toString(), allowedHosts);
        for (int i = 0;
             i <= 5; i++) {
            HttpsURLConnection connection = (HttpsURLConnection) current.toURL().openConnection();
            // Redirects are followed by hand so that each target goes through validateUrl.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("User-Agent", "CloudPanel/1.7.0 (https://panel.example/)");
            connection.setRequestProperty("Accept", accept);
            int status = connection.getResponseCode();
            if (status == 200)
                return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (status / 100 != 3 || location == null) {
                throw new IOException(current.getHost() + " не отдал файл (HTTP " + status + "). Повторите позже.");
            }
            try {
                // Relative Location values resolve against the current URI; resolve throws
                // IllegalArgumentException on a malformed one.
                current = validateUrl(current.resolve(location).toString(), allowedHosts);
            } catch (IllegalArgumentException invalidRedirect) {
                throw new IOException("Сервис вернул недопустимую переадресацию.");
            }
        }
        throw new IOException("Слишком много переадресаций при загрузке.");
    }

    /** Файл проверяется по размеру и контрольной сумме до его использования. */
    static void downloadFile(URI uri, Path target, long expectedSize, String algorithm, String expectedHash, long maxSize, BooleanSupplier cancelled, ProgressListener progress) throws IOException, InterruptedException {
        HttpsURLConnection connection = openFollowingRedirects(uri, "application/octet-stream, application/java-archive, */*");
        ScheduledFuture<?> timeout = timeoutExecutor.schedule(connection::disconnect, 20, TimeUnit.MINUTES);
        try (InputStream in = connection.getInputStream();
             OutputStream fileOut = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
            // -1 when the server sends no length, which skips the comparison with expectedSize.
            long declared = connection.getContentLengthLong();
            if (declared > maxSize || expectedSize >= 0 && declared >= 0 && declared != expectedSize) {
                throw new IOException("Размер файла не совпал с заявленным.");
            }
            // If both expectedSize and the declared length are -1, only maxSize limits the
            // download and the completeness check below is skipped. Example: expectedSize -1 and
            // declared 1000; 990 bytes then end of stream throws SocketTimeoutException.
            long max = expectedSize >= 0 ? expectedSize : declared;
            MessageDigest digest = createDigest(algorithm);
            byte[] buffer = new byte[64 * 1024];
            long written = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Cancellation is checked after each completed read, so it waits at most one read
                // of up to 64 KiB.
                if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                written += read;
                if (written > maxSize || max >= 0 && written > max) {
                    throw new IOException("Файл оказался больше заявленного.");
                }
                digest.update(buffer, 0, read);
                fileOut.write(buffer, 0, read);
                progress.at(written, max);
            }
            if (max >= 0 && written != max) {
                // Недокачанный файл считается обрывом соединения.
                throw new SocketTimeoutException("Загрузка оборвалась на " + written + " из " + max + " байт.");
            }
            // Hex digest compared case-insensitively with expectedHash.
            verifyChecksum(HexFormat.of().formatHex(digest.digest()), expectedHash);
        } finally {
            timeout.cancel(false);
            connection.disconnect();
        }
    }

    private static MessageDigest createDigest(String algorithm) throws IOException {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(algorithm + " недоступен.");
        }
    }

    private static void verifyChecksum(String actual, String expected) throws IOException {
        if (!actual.equalsIgnoreCase(expected))
            throw new IOException("Контрольная сумма файла не совпала. Повторите создание.");
    }
}
