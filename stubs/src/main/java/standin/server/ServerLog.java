// Stand-in for a Minecraft (Paper) server, used by tests: writes logs/latest.log in Paper's line format.
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/** Writes "[HH:mm:ss] [thread/LEVEL]: text" lines to logs/latest.log and echoes them to stdout. */
final class ServerLog {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private final OutputStream file;

    ServerLog(Path logsDir) throws IOException {
        Files.createDirectories(logsDir);
        // The previous latest.log is lost here, unlike Paper, which archives it as a .log.gz.
        file = Files.newOutputStream(logsDir.resolve("latest.log")); // CREATE + TRUNCATE_EXISTING
    }

    void info(String text) {
        line("Server thread", "INFO", text);
    }

    void warn(String text) {
        line("Server thread", "WARN", text);
    }

    synchronized void line(String thread, String level, String text) {
        String line = "[" + LocalTime.now().format(TIME) + "] [" + thread + "/" + level + "]: " + text + "\n";
        System.out.print(line);
        System.out.flush();
        try {
            file.write(line.getBytes(StandardCharsets.UTF_8));
            file.flush();
        } catch (IOException ignored) {
            // the stream is closed once the server has stopped
        }
    }

    synchronized void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
