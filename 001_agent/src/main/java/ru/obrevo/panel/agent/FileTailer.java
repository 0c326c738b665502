/*
 * Tails one file across repeated polls and returns only complete lines appended since the previous
 * call. offset marks the next byte to read, fileKey detects a replaced file, and pending holds an
 * unterminated last line until its newline arrives. Nothing is synchronized, so each instance
 * should be polled from one thread at a time.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FileTailer {

    private static final int MAX_PENDING_BYTES = 64 * 1024;
    /**
     * Предел разового чтения. Файл, выросший сильнее за один вызов,
     * догоняется следующими вызовами.
     */
    private static final int MAX_TAIL_READ = 1024 * 1024;

    private final Path file;

    /**
     * -1 marks an instance that has not yet seen the file.
     */
    private long offset = -1;
    private Object fileKey;
    private byte[] pending = new byte[0];

    FileTailer(Path file) {
        this.file = file;
    }

    /**
     * @return добавленные с прошлого вызова строки. Если файл исчез или ротирован,
     *         чтение начинается заново со следующего появления файла; первый вызов
     *         стартует с конца существующего файла, не переигрывая историю.
     */
    List<String> readNewLines() throws IOException {
        // Resets offset to 0, not -1, so a file that reappears is read from its first byte.
        if (!Files.isRegularFile(file)) {
            offset = 0;
            fileKey = null;
            pending = new byte[0];
            return List.of();
        }

        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        long size = attributes.size();
        Object currentKey = attributes.fileKey();

        if (offset < 0) {
            offset = size;
            fileKey = currentKey;
            return List.of();
        }
        // A size below offset or a changed file key counts as rotation; where fileKey() returns
        // null, only shrinking is detected.
        if (size < offset || (fileKey != null && currentKey != null && !fileKey.equals(currentKey))) {
            offset = 0;
            pending = new byte[0];
        }
        fileKey = currentKey;
        if (size == offset) {
            return List.of();
        }

        byte[] data;
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            channel.position(offset);
            int toRead = (int) Math.min(MAX_TAIL_READ, size - offset);
            data = new byte[toRead];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            int done = 0;
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read < 0) {
                    break;
                }
                done += read;
            }
            // Trims the array if fewer bytes arrived than expected, so offset advances only by the
            // bytes actually read.
            data = Arrays.copyOf(data, done);
        }
        offset += data.length;

        byte[] combined = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, combined, 0, pending.length);
        System.arraycopy(data, 0, combined, pending.length, data.length);

        int newline = -1;
        for (int i = combined.length - 1; i >= 0; i--) {
            if (combined[i] == '\n') {
                newline = i;
                break;
            }
        }
        if (newline < 0) {
            // If there is still no newline, more than 64 KiB of buffered bytes is dropped, so such
            // a line loses its start.
            pending = combined.length > MAX_PENDING_BYTES ? new byte[0] : combined;
            return List.of();
        }
        pending = combined.length - newline - 1 > MAX_PENDING_BYTES
                ? new byte[0]
                : Arrays.copyOfRange(combined, newline + 1, combined.length);

        List<String> lines = new ArrayList<>();
        // Example: pending "ab" plus data "c\n\nde" gives the lines "abc" and "" (split with -1
        // keeps empty lines) and leaves pending "de". Cutting at byte 0x0A cannot split a UTF-8
        // character.
        for (String line : new String(combined, 0, newline, StandardCharsets.UTF_8).split("\n", -1)) {
            lines.add(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
        }
        return lines;
    }
}
