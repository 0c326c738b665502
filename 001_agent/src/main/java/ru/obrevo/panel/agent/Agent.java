/*
 * Starts the HTTPS agent either as a standalone process from command-line arguments or embedded in
 * a game-server plugin. Both paths do the same steps in order: load the config from a data
 * directory, load or create the keystore under the config lock, and build the connection code from
 * host, port, token and certificate fingerprint. They then start an HTTPS server that hands every
 * request to ApiRouter, and start the router's background services. The embedded path also
 * registers a listener with AgentHolder. It returns a handle whose stop action clears that
 * registration again.
 */
package ru.obrevo.panel.agent;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Agent {
    private Agent() {
    }

    public static void main(String[] args) {
        try {
            // Any exception from parsing or startup ends up in the catch below, which prints only
            // its message and exits with status 1.
            start(ArgParser.parse(args));
        } catch (Exception e) {
            System.err.println("Ошибка агента: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void start(ArgParser cli) throws IOException, InterruptedException, URISyntaxException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Path rootDirectory = cli.getRootDirectory();
        Path dataDirectory = cli.getDataDirectory(rootDirectory);
        AgentConfig config = AgentConfig.load(dataDirectory, cli.getPort());
        // Uninstall returns before the port is used. Install and the later steps use the port from
        // the loaded config, which received the command-line port value.
        if (cli.shouldUninstallService()) {
            ServiceInstaller.uninstall();
            return;
        }
        int port = config.getPort();
        if (cli.shouldInstallService()) {
            ServiceInstaller.install(rootDirectory, dataDirectory, port, cli.getBind(), cli.getServiceUser());
            return;
        }
        // The keystore is read or created inside the data-directory lock, so the keystore file is
        // only touched while that lock is held.
        AgentKeyStore keyStore = AgentConfig.withLock(dataDirectory, () -> AgentKeyStore.loadOrCreate(dataDirectory.resolve("keystore.p12"), config.getKeystorePassword(), cli.shouldPrintCode()));
        String address = buildAddress(cli.getPublicHost(), port, config.getToken(), keyStore.getFingerprint());
        // Print-code mode outputs the connection code and a version line, then returns without
        // starting the server or any service.
        if (cli.shouldPrintCode()) {
            System.out.println(address);
            System.out.println("cp-agent-version:1.7.0");
            return;
        }
        FileLogger logger = new FileLogger(dataDirectory.resolve("agent.log"));
        ApiRouter router = new ApiRouter(new PathGuard(rootDirectory, dataDirectory), dataDirectory, config.getToken(), logger);
        // These are static fields, so they are process-wide, and they are set before the server
        // starts.
        IocScanner.bindAddress = cli.getBind();
        IocScanner.port = port;
        Runnable stop = startServer(router, keyStore, cli.getBind(), port);
        Runtime.getRuntime().addShutdownHook(new Thread(stop));
        // The standalone agent starts five router services after the server is listening; the
        // embedded agent starts only the schedule and the vk service.
        router.getSchedule().start();
        router.getWatchdog().start();
        router.getProtect().start();
        router.getPluginUpdates().start();
        router.getVk().start();
        System.out.println("Агент запущен, порт " + port);
        logger.appendLine("Агент запущен, порт " + port);
    }

    static AgentHandle startEmbedded(Path serverRoot, int port, String publicHost, AgentListener listener) throws IOException, InterruptedException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        Path configDirectory = serverRoot.resolve(".cloud-panel");
        Files.createDirectories(configDirectory);
        // toRealPath needs an existing path, so the directory is created first.
        Path dataDirectory = configDirectory.toRealPath();
        AgentConfig config = AgentConfig.load(dataDirectory, String.valueOf(port));
        AgentKeyStore keyStore = AgentConfig.withLock(dataDirectory, () -> AgentKeyStore.loadOrCreate(dataDirectory.resolve("keystore.p12"), config.getKeystorePassword(), true));
        // The listener is registered before the server starts. If startup fails, the catch below
        // clears it.
        AgentHolder.register(listener, serverRoot);
        FileLogger logger = new FileLogger(dataDirectory.resolve("agent.log"));
        ApiRouter router = new ApiRouter(new PathGuard(serverRoot, dataDirectory), dataDirectory, config.getToken(), logger);
        // The embedded agent always binds all interfaces and uses the config port rather than the
        // port argument.
        IocScanner.bindAddress = "0.0.0.0";
        IocScanner.port = config.getPort();
        Runnable stop;
        try {
            stop = startServer(router, keyStore, "0.0.0.0", config.getPort());
        } catch (Exception notStarted) {
            // No agent runs, so none stays registered.
            AgentHolder.register(null, null);
            throw notStarted;
        }
        router.getSchedule().start();
        router.getVk().start();
        logger.appendLine("Агент запущен плагином, порт " + config.getPort());
        String address = buildAddress(publicHost, config.getPort(), config.getToken(), keyStore.getFingerprint());
        return new AgentHandle(address, () -> {
            stop.run();
            AgentHolder.register(null, null);
        });
    }

    /**
     * Example: " example.org:8080 " strips to "example.org:8080", the regex drops ":8080", and
     * port 25570 gives "cp1:example.org:25570:<token>:<fingerprint>". "[::1]:8080" becomes
     * "[::1]". The regex does not match "fe80::1", which instead gets bracketed to "[fe80::1]".
     */
    private static String buildAddress(String publicHost, int port, String token, String fingerprint) {
        // Drop a trailing ":port" and bracket bare IPv6 literals.
        String host = publicHost.strip().replaceFirst("^(\\[[^\\]]+\\]|[^:]+):\\d{1,5}$", "$1");
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
            host = "[" + host + "]";
        }
        return String.join(":", "cp1", host, String.valueOf(port), token, fingerprint);
    }

    private static Runnable startServer(ApiRouter router, AgentKeyStore keyStore, String bind, int port) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // The second argument is the connection backlog of 64.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(keyStore.createSslContext()));
        // Eight worker threads serve all requests, and the "/" context sends every path to the
        // router.
        ExecutorService executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", router::handle);
        server.start();
        // The returned stop action waits up to one second for open exchanges, then interrupts the
        // worker threads.
        return () -> {
            server.stop(1);
            executor.shutdownNow();
        };
    }
}
