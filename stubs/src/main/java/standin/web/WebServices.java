// Stand-in for the outside web services the agent calls (VK, Telegram, Modrinth, PaperMC, Purpur and Adoptium),
// are to come), used by tests and runnable by hand: one HTTPS server that answers by the Host header.
package standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTPS server (port 443 of this machine) for the outside APIs the agent calls. Each {@link Service} answers its
 * own host names; a few stand-in-only requests under {@code /standin/} work on every host:
 * {@code GET /standin/messages?to=} (what the host's service delivered), {@code GET /standin/files} (the files of the
 * folder given to the stand-in, with sizes and checksums), {@code GET /standin/files/<name>} and
 * {@code POST /standin/throttle name, bytesPerSecond} (that file is then sent slowly; 0 undoes it).
 * The agent's JVM reaches it with {@code -Djdk.net.hosts.file=<hosts>} and {@code -Djavax.net.ssl.trustStore=<trust>}.
 */
public final class WebServices implements AutoCloseable {
    private static final char[] PASSWORD = "web-standin".toCharArray();

    private final Map<String, Service> byHost = new LinkedHashMap<>();
    private final Outbox outbox = new Outbox();
    private final FileShelf files;
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "web-standin");
        thread.setDaemon(true);
        return thread;
    });
    private HttpsServer server;

    private WebServices(Path filesFolder) {
        this.files = new FileShelf(filesFolder);
        for (Service service : services(outbox, files)) {
            for (String host : service.hosts()) byHost.put(host, service);
        }
    }

    /** Every service of the stand-in: a new family of hosts is one more entry here. */
    private static List<Service> services(Outbox outbox, FileShelf files) {
        return List.of(new VkService(outbox), new TelegramService(outbox), new ModrinthService(files),
                new PaperService(files), new PurpurService(files), new AdoptiumService(files));
    }

    /** The host names the stand-in answers. */
    public static List<String> hostNames() {
        List<String> names = new ArrayList<>();
        for (Service service : services(new Outbox(), new FileShelf(null))) names.addAll(service.hosts());
        return names;
    }

    /** A hosts file mapping localhost and every stand-in host name to 127.0.0.1. */
    public static String hostsFile() {
        StringBuilder text = new StringBuilder("127.0.0.1 localhost\n");
        for (String host : hostNames()) text.append("127.0.0.1 ").append(host).append('\n');
        return text.toString();
    }

    /**
     * Makes the certificate (key store and trust store at the given paths) and starts serving.
     * filesFolder may be null.
     */
    public static WebServices start(InetSocketAddress address, Path filesFolder, Path keyStore, Path trustStore)
            throws IOException, GeneralSecurityException, InterruptedException {
        WebServices services = new WebServices(filesFolder);
        List<String> names = new ArrayList<>(services.byHost.keySet());
        names.add("localhost");
        KeyStore keys = Certificates.create(names, keyStore, trustStore, PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 64);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(services.executor);
        server.createContext("/", services::handle);
        server.start();
        services.server = server;
        return services;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        try {
            Request request = new Request(exchange);
            Service service = byHost.get(request.host());
            String path = request.path();
            if (service == null) {
                request.send(404, "text/plain", ("no stand-in for host " + request.host()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/standin/messages")) {
                request.json(200, outbox.list(service.name(), request.param("to")));
            } else if (path.equals("/standin/files")) {
                request.json(200, files.list());
            } else if (path.startsWith("/standin/files/")) {
                files.send(request, path.substring("/standin/files/".length()));
            } else if (path.equals("/standin/throttle")) {
                files.throttle(request.param("name"), Integer.parseInt(request.param("bytesPerSecond")));
                request.json(200, Map.of());
            } else {
                service.handle(request);
            }
        } catch (Exception e) {
            try {
                if (exchange.getResponseCode() == -1) {
                    byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(500, text.length);
                    exchange.getResponseBody().write(text);
                }
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * {@code java -cp stand-in-server.jar standin.web.WebServices [--bind 127.0.0.1] [--port 443] [--files DIR]
     * [--dir web-standin]}: writes {@code web-standin.p12}, {@code trust.jks} and {@code hosts} into the dir and serves
     * until stopped.
     */
    public static void main(String[] args) throws Exception {
        String bind = "127.0.0.1";
        int port = 443;
        Path filesFolder = null;
        Path dir = Path.of("web-standin");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--bind" -> bind = args[i + 1];
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--files" -> filesFolder = Path.of(args[i + 1]);
                case "--dir" -> dir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Files.createDirectories(dir);
        Path hosts = dir.resolve("hosts");
        Files.writeString(hosts, hostsFile());
        Path trust = dir.resolve("trust.jks").toAbsolutePath();
        start(new InetSocketAddress(bind, port), filesFolder, dir.resolve("web-standin.p12"), trust);
        System.out.println("Web services stand-in on " + bind + ":" + port + " for " + String.join(", ", hostNames()));
        System.out.println("Agent JVM options: -Djdk.net.hosts.file=" + hosts.toAbsolutePath()
                + " -Djavax.net.ssl.trustStore=" + trust);
        Thread.currentThread().join();
    }
}
