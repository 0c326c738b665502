package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

/** A server's {@code logs/latest.log} read on from a byte offset, as the panel and the update watcher follow it. */
final class LogReader {
    private static final long DEFAULT_LIMIT = 64 * 1024;
    private static final long MAX_LIMIT = 1024 * 1024;

    private LogReader() {
    }

    /**
     * Reads at most {@code limit} bytes (default 64 KiB, at most 1 MiB) of the log from {@code offset} (default 0).
     * Returns {@code {text, offset, size}}: offset is where the next read goes on. A log shorter than the offset was
     * replaced (the server started again), so it is read from its start; a missing log reads as empty. The text ends
     * on a whole UTF-8 character: the bytes of a character cut by the limit, or still being written, come next time.
     */
    static Map<String, Object> readLogChunk(PathGuard guard, ServerInfo server, Map<String, String> query)
            throws IOException {
        long offset = parseLong(query.get("offset"), 0, Long.MAX_VALUE, "offset");
        long limit = parseLong(query.get("limit"), DEFAULT_LIMIT, MAX_LIMIT, "limit");
        Path log = guard.checkInside(server.directory().resolve("logs/latest.log"));
        Map<String, Object> result = new LinkedHashMap<>();
        if (!Files.isRegularFile(log, LinkOption.NOFOLLOW_LINKS)) {
            result.put("text", "");
            result.put("offset", 0L);
            result.put("size", 0L);
            return result;
        }
        try (FileChannel channel = FileChannel.open(log, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            long size = channel.size();
            if (offset > size) offset = 0;
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(limit, size - offset));
            while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) {
                // read until the buffer is full or the end of the file
            }
            int length = wholeCharacters(buffer.array(), buffer.position());
            result.put("text", new String(buffer.array(), 0, length, StandardCharsets.UTF_8));
            result.put("offset", offset + length);
            result.put("size", size);
            return result;
        }
    }

    /** The length of data[0, length) without a UTF-8 sequence cut short at its end. */
    private static int wholeCharacters(byte[] data, int length) {
        for (int back = 1; back <= Math.min(4, length); back++) {
            int b = data[length - back] & 0xFF;
            if (b < 0x80) return length;
            if (b >= 0xC0) {
                int needed = b >= 0xF0 ? 4 : b >= 0xE0 ? 3 : 2;
                return needed > back ? length - back : length;
            }
        }
        return length;
    }

    private static long parseLong(String text, long fallback, long max, String name) {
        if (text == null || text.isEmpty()) return fallback;
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("Неверное значение " + name);
        }
        if (value < 0 || value > max) throw ApiException.badRequest("Неверное значение " + name);
        return value;
    }
}
