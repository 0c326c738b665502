/*
 * Copies the built agent jar, whose path comes from the agent.jar system property, into the
 * plugins folder of a lobby StandInServer and starts that server several times. On the first start
 * no port is set, so the agent stays off. Next, the server's own port and an out-of-range port are
 * each refused in the log. Then a free port yields a connection code in the log, whose token and
 * 64-hex-digit field feed a pinned HTTPS client behind the Api lambda. The test drives status, a
 * console command, the live player list and a stop through it, and finally waits until the agent's
 * port is closed.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.obrevo.panel.agent.PowerApiTest.await;

/** The packaged agent jar loaded as a plugin by the stand-in game server: the embedded API for the hosting server. */
class EmbeddedPluginIT {
    @TempDir
    Path root;

    /**
     * The lobby object is reused across all four starts, so each run sees the config.yml the
     * previous step wrote.
     */
    @Test
    void pluginStartsTheEmbeddedAgentForItsServerAndStopsWithIt() throws Exception {
        StandInServer lobby = StandInServer.create(root, "lobby", false);
        Files.copy(Path.of(System.getProperty("agent.jar")), lobby.dir.resolve("plugins/CloudPanel.jar"));
        Path config = lobby.dir.resolve("plugins/CloudPanel/config.yml");

        // try-with-resources closes this first run before the config is rewritten.
        try (StandInServer first = lobby.start()) {
            // The first start writes a default config with port 0, which the next assertion
            // expects to be reported as "no port set".
            assertTrue(Files.readString(config).contains("port: 0"));
            assertTrue(first.log().contains("Cloud Panel выключен: не задан порт"));
        }
        // Two refused cases: the game server's own port, which would clash, and 70000, which is
        // above the TCP maximum of 65535. Each run is closed before the next one.
        for (String refused : new String[] {String.valueOf(lobby.port), "70000"}) {
            Files.writeString(config, "port: " + refused + "\n");
            try (StandInServer server = lobby.start()) {
                assertTrue(server.log().contains("порт " + refused + " не подходит"), server.log());
            }
        }

        int port = StandInServer.freePort();
        Files.writeString(config, "port: " + port + "\npublic-host: \"\"\n");
        // Started outside try-with-resources and closed in finally, so the port check after the
        // block runs only once the server is down.
        lobby.start();
        try {
            await(() -> lobby.log().contains("cp1:"), "connection code");
            // Group 1 is the bearer token, and group 2 is exactly 64 lowercase hex digits that are
            // handed to AgentProgramIT.pinned.
            Matcher code = Pattern.compile("cp1:0\\.0\\.0\\.0:" + port + ":([^:\\s]+):([0-9a-f]{64})").matcher(lobby.log());
            assertTrue(code.find(), lobby.log());
            HttpClient client = AgentProgramIT.pinned(code.group(2));
            Api api = (method, path, body) -> {
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + path))
                        .header("Authorization", "Bearer " + code.group(1));
                HttpResponse<String> response = client.send(body == null ? request.GET().build()
                        : request.POST(HttpRequest.BodyPublishers.ofString(Json.serialize(body))).build(),
                        HttpResponse.BodyHandlers.ofString());
                // Every reply body is parsed as JSON, so a non-JSON reply would throw here rather
                // than fail an assertion.
                return Map.of("status", response.statusCode(), "body", Json.parse(response.body()));
            };

            Map<?, ?> status = (Map<?, ?>) api.call("GET", "/status", null).get("body");
            assertEquals("plugin", status.get("mode"));
            // The hosting server is the first entry, with id lobby and path ".", so the plugin
            // serves its own folder.
            Map<?, ?> hosting = (Map<?, ?>) ((java.util.List<?>) status.get("servers")).get(0);
            assertEquals(java.util.List.of("lobby", "."), java.util.List.of(hosting.get("id"), hosting.get("path")));

            Map<?, ?> sent = api.call("POST", "/servers/command", Map.of("server", "lobby", "command", "say from the panel"));
            assertEquals(200, sent.get("status"), String.valueOf(sent));
            // The command is only accepted with 200, so the test then polls the log for the output
            // of say.
            await(() -> lobby.log().contains("[Server] from the panel"), "command run inside the server");

            lobby.console("standin:join Steve");
            // The player joined through the server console must show up in the player reply with a
            // "bukkit" string somewhere in its JSON.
            await(() -> Json.serialize(api.call("GET", "/players?server=lobby", null).get("body")).contains("\"bukkit\""),
                    "live players from the server");

            // In this mode restart is refused with 409, while stop succeeds.
            assertEquals(409, api.call("POST", "/servers/power", Map.of("server", "lobby", "action", "restart", "confirm", true)).get("status"));
            assertEquals(200, api.call("POST", "/servers/power", Map.of("server", "lobby", "action", "stop", "confirm", true)).get("status"));
            await(() -> lobby.log().contains("Stopping server"), "server stopped through the bridge");
        } finally {
            lobby.close();
        }
        // A successful connect means something still listens, so the lambda returns false. A
        // ConnectException means the port is closed. Any other exception is not caught here.
        await(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return false;
            } catch (ConnectException closed) {
                return true;
            }
        }, "agent port freed");
    }

    /**
     * A custom interface rather than a java.util.function type, so the lambda may throw the
     * checked exceptions of HttpClient.send.
     */
    private interface Api {
        Map<?, ?> call(String method, String path, Object body) throws Exception;
    }
}
