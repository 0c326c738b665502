/*
 * Appends lines, each prefixed with the local time to the second, to one UTF-8 file, creating
 * missing parent directories on every call; a failed write falls back to standard error, so
 * callers never see an exception.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Журнал агента: строки с отметкой времени дописываются в файл; ошибки записи не мешают работе. */
final class FileLogger {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final Path file;

    FileLogger(Path file) {
        this.file = file;
    }

    synchronized void appendLine(String line) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, LocalDateTime.now().format(TIME) + " " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // The fallback prints the bare line without its timestamp.
            System.err.println(line);
        }
    }
}
