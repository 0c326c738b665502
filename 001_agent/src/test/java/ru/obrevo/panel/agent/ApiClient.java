package ru.obrevo.panel.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Test helper: an ApiRouter on a temporary root and data folder, served on a loopback port. */
final class ApiClient implements AutoCloseable {
    static final String TOKEN = "test-token";

    final Path root;
    final Path dataDir;
    final ApiRouter router;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(8);
    private final HttpClient client = HttpClient.newHttpClient();

    ApiClient(Path root) throws IOException {
        // toRealPath resolves symlinks in the temp root, so the guard, the data folder and every
        // path the tests build share one canonical form.
        this.root = root.toRealPath();
        this.dataDir = Files.createDirectories(this.root.resolve(".cloud-panel")).toRealPath();
        this.router = new ApiRouter(new PathGuard(this.root, dataDir), dataDir, TOKEN,
                new FileLogger(dataDir.resolve("agent.log")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 64);
        server.setExecutor(executor);
        server.createContext("/", router::handle);
        server.start();
    }

    record Reply(int status, Object json, byte[] body) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map() {
            return (Map<String, Object>) json;
        }
    }

    Reply get(String pathAndQuery) throws IOException, InterruptedException {
        return send(request(pathAndQuery, TOKEN).GET());
    }

    Reply post(String path, Map<String, ?> body) throws IOException, InterruptedException {
        return send(request(path, TOKEN).POST(HttpRequest.BodyPublishers.ofString(Json.serialize(body))));
    }

    HttpRequest.Builder request(String pathAndQuery, String token) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery));
        return token == null ? builder : builder.header("Authorization", "Bearer " + token);
    }

    Reply send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // The body is parsed only for JSON replies, but the raw bytes are always kept so downloads
        // and chunks can be compared byte for byte.
        boolean json = response.headers().firstValue("Content-Type").orElse("").startsWith("application/json");
        return new Reply(response.statusCode(), json ? Json.parse(new String(response.body(), "UTF-8")) : null,
                response.body());
    }

    @Override
    public void close() {
        server.stop(0);
        // The server stops first with no grace delay, then any handler still running on the pool
        // is interrupted.
        executor.shutdownNow();
    }
}
