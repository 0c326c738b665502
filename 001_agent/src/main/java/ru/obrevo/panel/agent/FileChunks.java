/*
 * Serves a file in fixed 8 MiB chunks over the JDK HTTP server. describeFile reports the whole
 * file's size, its SHA-256 and the chunk size. sendChunk returns the bytes from a requested
 * offset, with total size, offset and a per-chunk hash in headers. A client can fetch chunks by
 * offset, verify each one, then verify the whole file. The whole-file hash is cached per instance,
 * while sendChunk is static and opens the file anew on each request.
 */
package ru.obrevo.panel.agent;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class FileChunks {
    /**
     * 8 MiB. This is also the per-request buffer size, so each chunk is held fully in memory.
     */
    private static final int CHUNK_BYTES = 8 * 1024 * 1024;

    /**
     * SHA-256 считается на первом запросе и кешируется по path+size+mtime: повторные
     * чанки скачивания не перечитывают файл по несколько раз.
     */
    private final Map hashCache = new ConcurrentHashMap<>();

    /**
     * An absent or empty range means offset 0. A non-numeric or negative value gives 400, and one
     * past the end gives 416. An offset equal to size is allowed and yields an empty chunk.
     */
    private static long parseOffset(String range, long size) {
        long offset;
        try {
            offset = range == null || range.isEmpty() ? 0 : Long.parseLong(range);
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("Неверное смещение");
        }
        if (offset < 0) {
            throw ApiException.badRequest("Неверное смещение");
        }
        if (offset > size) {
            throw new ApiException(416, "range", "Смещение за концом снимка");
        }
        return offset;
    }

    /** Длина чанка от смещения; для пустого файла или смещения в конце — ноль. */
    private static int chunkLength(long offset, long size) {
        // The int cast cannot overflow because the result is at most CHUNK_BYTES. Example: size 20
        // MiB and offset 16 MiB gives 4 MiB.
        return (int) Math.min(CHUNK_BYTES, size - offset);
    }

    final Map describeFile(String name, Path path) throws IOException {
        // An insertion-ordered map, so the fields keep this order when the map is serialized.
        Map map = new LinkedHashMap();
        map.put("name", name);
        map.put("sizeBytes", Files.size(path));
        map.put("sha256", sha256Cached(path));
        map.put("chunkBytes", CHUNK_BYTES);
        return map;
    }

    /**
     * Отдаёт один чанк с хешем чанка в заголовках.
     */
    static void sendChunk(HttpExchange exchange, Path path, String range) throws IOException {
        // The channel is closed on both paths. On failure it is closed inside the catch, with
        // close errors attached as suppressed; on success it is closed after the block.
        FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
        try {
            long size = channel.size();
            long offset = parseOffset(range, size);
            ByteBuffer buffer = ByteBuffer.allocate(chunkLength(offset, size));
            // Positional reads do not move the channel position. The loop ends when the buffer is
            // full, or when read returns -1 because the file ended early, for example after
            // shrinking since size was taken.
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) >= 0) {
                // дочитываем чанк целиком
            }
            // Uses the backing array directly when it is full, otherwise trims to the bytes
            // actually read.
            byte[] bytes = buffer.position() == buffer.capacity()
                    ? buffer.array()
                    : Arrays.copyOf(buffer.array(), buffer.position());
            Headers responseHeaders = exchange.getResponseHeaders();
            responseHeaders.set("Content-Type", "application/octet-stream");
            responseHeaders.set("X-Total-Size", String.valueOf(size));
            responseHeaders.set("X-Offset", String.valueOf(offset));
            responseHeaders.set("X-Chunk-Sha256", Hashes.sha256Hex(bytes));
            // A length of -1 tells HttpServer that no body follows; this is used for an empty
            // chunk at the end of the file.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
        } catch (Throwable e) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }
        if (channel != null) {
            channel.close();
        }
    }

    /** SHA-256 один раз на неизменённый файл: ключ включает размер и mtime. */
    private String sha256Cached(Path path) throws IOException {
        // The key combines absolute path, size and modification millis, so a rewrite that changes
        // size or mtime gets a fresh hash.
        String key = path.toAbsolutePath() + "|" + Files.size(path)
                + "|" + Files.getLastModifiedTime(path).toMillis();
        String cached = (String) hashCache.get(key);
        if (cached != null) {
            return cached;
        }
        String digest = Hashes.fileSha256(path);
        // Once 64 entries exist, the whole cache is dropped instead of evicting a single entry.
        if (hashCache.size() >= 64) {
            hashCache.clear();
        }
        hashCache.put(key, digest);
        return digest;
    }
}
