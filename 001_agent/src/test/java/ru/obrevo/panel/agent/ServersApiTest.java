/*
 * Starts two servers under one shared temporary root, one with RCON on and one with it off, plus a
 * third folder that is never started. It then drives the agent's HTTP routes through a single
 * ApiClient built on that root. The servers start once for the whole class and stop after all
 * tests, so every test sees the same running processes. Only the live-status test changes their
 * state, by adding a player through the lobby console. Each test checks the JSON maps the routes
 * return, including the error codes for unknown servers, bad commands, wrong tokens and unknown
 * routes.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Status, console channel, commands, plugins and live status against running stand-in servers. */
class ServersApiTest {
    @TempDir
    static Path root;
    static ApiClient api;
    static StandInServer lobby;
    static StandInServer survival;
    static StandInServer stopped;

    @BeforeAll
    static void startServers() throws Exception {
        // lobby runs with RCON on and survival with it off. stopped gets its files but start() is
        // never called, so its process stays null and it is not closed in teardown.
        lobby = StandInServer.create(root, "lobby", true).start();
        survival = StandInServer.create(root, "survival", false).start();
        stopped = StandInServer.create(root, "stopped", true);
        // The .disabled suffix on this jar is what the plugins test expects to find under
        // "disabled" rather than "plugins".
        StandInServer.writeJar(stopped.dir.resolve("plugins/Old.jar.disabled"), "plugin.yml", "name: Old\nversion: 0.1\n");
        // Built last, once all three server folders exist under root.
        api = new ApiClient(root);
    }

    @AfterAll
    static void stopServers() throws Exception {
        api.close();
        lobby.close();
        survival.close();
    }

    @Test
    void statusListsEveryServerFolderWithItsState() throws Exception {
        ApiClient.Reply reply = api.get("/status");
        assertEquals(200, reply.status());
        assertEquals("1.7.0", reply.map().get("agentVersion"));
        assertTrue(((Number) reply.map().get("diskTotalBytes")).longValue() > 0);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> servers = (List<Map<String, Object>>) reply.map().get("servers");
        // The ids are sorted before comparing, so the order in which the agent lists folders does
        // not matter.
        assertEquals(List.of("lobby", "stopped", "survival"), servers.stream().map(s -> s.get("id")).sorted().toList());
        Map<String, Object> lobbyEntry = servers.stream().filter(s -> s.get("id").equals("lobby")).findFirst().orElseThrow();
        assertEquals("paper", lobbyEntry.get("kind"));
        // Numbers in the reply map compare as Long, so the int port is widened before the check.
        assertEquals((long) lobby.port, lobbyEntry.get("port"));
        assertEquals(true, lobbyEntry.get("rconEnabled"));
        assertEquals(true, lobbyEntry.get("online"));
        // The never-started folder is still listed, with online false.
        assertEquals(false, servers.stream().filter(s -> s.get("id").equals("stopped")).findFirst().orElseThrow().get("online"));
    }

    @Test
    void consoleChannelTellsTransportAndReason() throws Exception {
        Map<String, Object> running = api.get("/servers/console?server=lobby").map();
        assertEquals("rcon", running.get("transport"));
        assertEquals(true, running.get("canSend"));

        Map<String, Object> noRcon = api.get("/servers/console?server=survival").map();
        assertEquals("none", noRcon.get("transport"));
        assertEquals(true, noRcon.get("online"));
        // survival runs but has enable-rcon=false, so it has no transport and the reply asks for a
        // restart.
        assertEquals(true, noRcon.get("needsRestart"));

        Map<String, Object> off = api.get("/servers/console?server=stopped").map();
        assertEquals(false, off.get("online"));
        assertEquals(false, off.get("canSend"));
        assertTrue(((String) off.get("reason")).contains("выключен"));
    }

    @Test
    void commandRunsOverRconAndReturnsOutput() throws Exception {
        ApiClient.Reply reply = api.post("/servers/command", Map.of("server", "lobby", "command", "list"));
        assertEquals(200, reply.status());
        assertEquals(true, reply.map().get("ok"));
        // The output starts with the player-count line for an empty server, whose 20 slots come
        // from max-players=20 in server.properties.
        assertTrue(((String) reply.map().get("output")).startsWith("There are 0 of a max of 20 players online"));

        ApiClient.Reply unknown = api.post("/servers/command", Map.of("server", "nope", "command", "list"));
        assertEquals(404, unknown.status());
        assertEquals("server", unknown.map().get("error"));

        ApiClient.Reply noRcon = api.post("/servers/command", Map.of("server", "survival", "command", "list"));
        assertEquals(false, noRcon.map().get("ok"));

        // A command holding a line break is refused with 400 naming the field, rather than being
        // passed on as two console lines.
        ApiClient.Reply twoLines = api.post("/servers/command", Map.of("server", "lobby", "command", "say a\nstop"));
        assertEquals(400, twoLines.status());
        assertEquals("command", twoLines.map().get("error"));
    }

    @Test
    void pluginsAreReadFromJarDescriptors() throws Exception {
        Map<String, Object> reply = api.get("/servers/plugins?server=stopped").map();
        @SuppressWarnings("unchecked")
        Map<String, Object> greeter = ((List<Map<String, Object>>) reply.get("plugins")).get(0);
        assertEquals("Greeter", greeter.get("name"));
        assertEquals("1.2.0", greeter.get("version"));
        assertEquals(List.of("Ann"), greeter.get("authors"));
        assertTrue(Json.serialize(greeter.get("commands")).contains("greet"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> disabled = (List<Map<String, Object>>) reply.get("disabled");
        assertEquals("Old", disabled.get(0).get("name"));
    }

    @Test
    void liveStatusUsesRconOrThePing() throws Exception {
        // The console line adds a player to lobby. The reported count may lag, so the test polls
        // for up to 10 seconds until playersOnline reads 1.
        lobby.console("standin:join Steve");
        long deadline = System.currentTimeMillis() + 10_000;
        Map<String, Object> live;
        do {
            live = api.get("/servers/live?server=lobby").map();
        } while (!live.get("playersOnline").equals(1L) && System.currentTimeMillis() < deadline);
        assertEquals(List.of("Steve"), live.get("players"));
        assertEquals(20L, live.get("playersMax"));
        assertEquals(List.of(20.0, 20.0, 20.0), live.get("tps"));

        // survival has RCON off, so its live data (online flag, players, version) come from the
        // ping instead.
        Map<String, Object> pinged = api.get("/servers/live?server=survival").map();
        assertEquals(true, pinged.get("online"));
        assertEquals(0L, pinged.get("playersOnline"));
        assertTrue(((String) pinged.get("version")).contains("1.21"));

        // A stopped server yields a map with only online=false, while an unknown id yields 404.
        assertEquals(Map.of("online", false), api.get("/servers/live?server=stopped").map());
        assertEquals(404, api.get("/servers/live?server=nope").status());
    }

    @Test
    void wrongTokenGets401AndTheFifthTry429() throws Exception {
        // A separate client on its own root folder, so that its failed tries stay away from the
        // shared client.
        try (ApiClient fresh = new ApiClient(Files.createDirectories(root.resolve("auth-root")))) {
            // Counting the tries: the missing token is the first failure, the three wrong tokens
            // bring it to four, and the fifth try returns 429.
            assertEquals(401, fresh.send(fresh.request("/status", null)).status());
            for (int i = 0; i < 3; i++) {
                assertEquals(401, fresh.send(fresh.request("/status", "wrong")).status());
            }
            ApiClient.Reply banned = fresh.send(fresh.request("/status", "wrong"));
            assertEquals(429, banned.status());
            assertEquals("rate_limit", banned.map().get("error"));
            // After the ban, a plain get from the same client is refused with 429 as well.
            assertEquals(429, fresh.get("/status").status());
        }
    }

    @Test
    void unknownRouteIs404() throws Exception {
        ApiClient.Reply reply = api.get("/nothing/here");
        assertEquals(404, reply.status());
        assertEquals("not_found", reply.map().get("error"));
    }
}
