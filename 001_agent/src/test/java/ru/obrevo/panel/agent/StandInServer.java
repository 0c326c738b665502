/*
 * Builds a server folder under a given root and can run it as a child process. The folder holds
 * server.properties with two freshly chosen ports, a start script, a server jar copied from the
 * path in the standin.server.jar system property, and one plugin jar. create only writes these
 * files. start launches the script and blocks until the log shows the ready line. console writes
 * to the process's standard input, so it needs start to have run first. close does nothing if the
 * process was never started or has exited; otherwise it sends "stop" and kills the process after
 * 20 seconds if it is still running.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helper: a real server folder whose start script runs the stand-in server jar. */
final class StandInServer implements AutoCloseable {
    /**
     * Written into every folder's server.properties whether or not RCON is enabled there.
     */
    static final String RCON_PASSWORD = "secret-pass";

    final Path dir;
    final int port;
    final int rconPort;
    private Process process;

    private StandInServer(Path dir, int port, int rconPort) {
        this.dir = dir;
        this.port = port;
        this.rconPort = rconPort;
    }

    /** server.properties, start.sh, server.jar and plugins/ with one plugin jar. */
    static StandInServer create(Path root, String name, boolean rcon) throws IOException {
        Path dir = Files.createDirectories(root.resolve(name));
        // Takes two separate free ports, one for the game and one for RCON.
        StandInServer server = new StandInServer(dir, freePort(), freePort());
        Files.writeString(dir.resolve("server.properties"), "server-port=" + server.port + "\n"
                + "enable-rcon=" + rcon + "\nrcon.port=" + server.rconPort + "\nrcon.password=" + RCON_PASSWORD
                + "\nlevel-name=world\nmax-players=20\n");
        // REPLACE_EXISTING lets create run again over an existing folder without failing on the
        // jar copy.
        Files.copy(Path.of(System.getProperty("standin.server.jar")), dir.resolve("server.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(dir.resolve("start.sh"), "#!/bin/sh\nexec java -Xmx64m -jar server.jar nogui\n");
        Files.createDirectories(dir.resolve("plugins"));
        // Every created folder gets this one plugin jar with a name, version, authors list and a
        // single command.
        writeJar(dir.resolve("plugins/Greeter.jar"), "plugin.yml", "name: Greeter\nversion: 1.2.0\n"
                + "main: demo.Greeter\nauthors: [Ann]\ncommands:\n  greet:\n    description: Says hello\n");
        return server;
    }

    /**
     * Writes a zip holding a single entry with the given text as UTF-8, which is enough to act as
     * a plugin jar carrying a plugin.yml.
     */
    static void writeJar(Path jar, String entry, String text) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /**
     * Binding port 0 makes the OS pick an unused port. The socket is closed on return so the
     * server can bind that port itself.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the folder's start script and waits for the "Done" line. */
    StandInServer start() throws IOException, InterruptedException {
        Path log = dir.resolve("logs/latest.log");
        Files.deleteIfExists(log); // a log left by an earlier start already holds its "Done" line
        // stdout is discarded and stderr is merged into it, so no output pipe has to be read.
        // stdin stays a pipe for console() and close().
        process = new ProcessBuilder("sh", "start.sh").directory(dir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms until the log contains "Done (", the line the test treats as the
        // server being ready.
        while (!(Files.exists(log) && Files.readString(log).contains("Done ("))) {
            // Fails at once if the script has exited, or once 30 seconds have passed.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IOException("stand-in server did not start");
            }
            Thread.sleep(100);
        }
        return this;
    }

    /** Types one line into the server console. */
    void console(String line) throws IOException {
        OutputStream stdin = process.getOutputStream();
        stdin.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        stdin.flush();
    }

    String log() throws IOException {
        return Files.readString(dir.resolve("logs/latest.log"));
    }

    @Override
    public void close() throws Exception {
        // Nothing to stop if start() never ran or the process already exited, which is why close
        // is harmless on an unstarted folder.
        if (process == null || !process.isAlive()) return;
        console("stop");
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
