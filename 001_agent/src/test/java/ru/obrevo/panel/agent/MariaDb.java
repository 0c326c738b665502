package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a private MariaDB (Debian's mariadb-server) in a temporary data folder on a free
 * loopback port, with a user that logs in by password. Without MariaDB installed it throws, so the
 * tests that need it fail.
 */
final class MariaDb implements AutoCloseable {
    static final String USER = "panel";
    static final String PASSWORD = "s3cret-Pass";

    final int port;
    private final Path socket;
    private final Process server;

    private MariaDb(int port, Path socket, Process server) {
        this.port = port;
        this.socket = socket;
        this.server = server;
    }

    /** Creates the data folder in dir, starts mariadbd on it, waits for it and adds the user. */
    static MariaDb start(Path dir) throws IOException, InterruptedException {
        String osUser = System.getProperty("user.name");
        // --no-defaults keeps system option files out of both the install and the server. With
        // normal root authentication, sql() can log in as root over the socket whichever OS
        // account runs the tests.
        run(tool("mariadb-install-db"), "--no-defaults", "--datadir=" + dir.resolve("data"), "--user=" + osUser,
                "--auth-root-authentication-method=normal", "--skip-test-db");
        int port = StandInServer.freePort();
        Process process = new ProcessBuilder(tool("mariadbd"), "--no-defaults", "--datadir=" + dir.resolve("data"),
                "--socket=" + dir.resolve("mysqld.sock"), "--port=" + port, "--bind-address=127.0.0.1",
                "--user=" + osUser, "--log-error=" + dir.resolve("error.log"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        MariaDb db = new MariaDb(port, dir.resolve("mysqld.sock"), process);
        long deadline = System.currentTimeMillis() + 60_000;
        // Polls the TCP port every 100 ms for up to 60 seconds, and stops at once if mariadbd has
        // already exited. close() runs before the throw, so no server outlives a failed start.
        while (!db.accepts()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                db.close();
                throw new IOException("mariadbd did not start: " + Files.readString(dir.resolve("error.log")));
            }
            Thread.sleep(100);
        }
        db.sql("CREATE USER '" + USER + "'@'%' IDENTIFIED BY '" + PASSWORD + "';"
                + " GRANT ALL PRIVILEGES ON *.* TO '" + USER + "'@'%';");
        return db;
    }

    /** Runs SQL as root through the server's socket. */
    void sql(String statements) throws IOException, InterruptedException {
        run(tool("mariadb"), "--no-defaults", "--socket=" + socket, "-uroot", "-e", statements);
    }

    /** The login fields the agent takes for a database on this instance. */
    Map<String, Object> login(String database) {
        return Map.of("host", "127.0.0.1", "port", port, "user", USER, "password", PASSWORD, "database", database);
    }

    private boolean accepts() {
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * mariadbd usually lives in /usr/sbin, which may be off the PATH. A bare name falls back to
     * the PATH lookup.
     */
    private static String tool(String name) {
        for (String dir : new String[] {"/usr/sbin", "/usr/bin"}) {
            if (Files.isExecutable(Path.of(dir, name))) return dir + "/" + name;
        }
        return name;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so a tool that prints a lot can't block on a
        // full pipe. A non-zero exit throws with the command and what it printed.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + output);
    }

    @Override
    public void close() throws InterruptedException {
        server.destroy();
        // Gives the server 30 seconds to shut down cleanly before killing it.
        if (!server.waitFor(30, TimeUnit.SECONDS)) server.destroyForcibly().waitFor();
    }
}
