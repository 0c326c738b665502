/*
 * Starts one lobby StandInServer for the whole class after seeding its folder with a name cache, a
 * ban list, NBT player data, stats and a plugin userdata file. Every test reads /players through
 * ApiClient. The reply merges these files with the live online list, masks IPs unless revealIp is
 * set, filters by query, and gives position, world and play time for one profile. A corrupt NBT
 * file and an unknown name are reported as warnings and known false, not as errors.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Player list and profile merged from a running stand-in server's files and its RCON list. */
class PlayersApiTest {
    /**
     * Fixed UUIDs name the seeded files and are compared with the reply.
     */
    static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";
    static final String ALEX = "ec561538-f3fd-461d-aff5-086b22154bce";
    static final String GRIEFER = "0f1e2d3c-4b5a-6978-8a9b-acbdcedf0123";

    @TempDir
    static Path root;
    static ApiClient api;
    static StandInServer lobby;

    @BeforeAll
    static void startServer() throws Exception {
        lobby = StandInServer.create(root, "lobby", true);
        Path dir = lobby.dir;
        // The name cache knows Steve and Alex. Griefer appears only in the ban list, yet is still
        // listed.
        Files.writeString(dir.resolve("usercache.json"), "[{\"name\":\"Steve\",\"uuid\":\"" + STEVE
                + "\",\"expiresOn\":\"2030-01-01 00:00:00 +0000\"},{\"name\":\"Alex\",\"uuid\":\"" + ALEX
                + "\",\"expiresOn\":\"2030-01-01 00:00:00 +0000\"}]");
        Files.writeString(dir.resolve("banned-players.json"), "[{\"uuid\":\"" + GRIEFER + "\",\"name\":\"Griefer\","
                + "\"created\":\"2024-01-01 10:00:00 +0000\",\"source\":\"Server\",\"expires\":\"forever\",\"reason\":\"Griefing\"}]");
        // Gzipped NBT with position, dimension, world UUID halves, and first and last played times
        // in milliseconds under bukkit.
        WorldFiles.writeGzip(dir.resolve("world/playerdata/" + STEVE + ".dat"), WorldFiles.nbt(Map.of(
                "Pos", List.of(12.5, 64.0, -3.25), "Dimension", "minecraft:overworld", "Health", 20.0f,
                "WorldUUIDMost", 1L, "WorldUUIDLeast", 2L,
                "bukkit", Map.of("firstPlayed", 1_700_000_000_000L, "lastPlayed", 1_700_003_600_000L))));
        Files.createDirectories(dir.resolve("world/stats"));
        // 72000 ticks of play time, reported as playTicks.
        Files.writeString(dir.resolve("world/stats/" + STEVE + ".json"),
                "{\"stats\":{\"minecraft:custom\":{\"minecraft:play_time\":72000}},\"DataVersion\":3955}");
        byte[] alex = WorldFiles.nbt(Map.of("Pos", List.of(1.0, 2.0, 3.0)));
        // Dropping the last 4 bytes corrupts Alex's NBT, which later yields the warning and no
        // position.
        WorldFiles.writeGzip(dir.resolve("world/playerdata/" + ALEX + ".dat"), Arrays.copyOf(alex, alex.length - 4));
        Files.createDirectories(dir.resolve("plugins/Essentials/userdata"));
        // The IP from this file is shown masked to its first two octets unless revealIp is set.
        Files.writeString(dir.resolve("plugins/Essentials/userdata/" + STEVE + ".yml"),
                "lastAccountName: Steve\nipAddress: 203.0.113.7\n");
        lobby.start();
        api = new ApiClient(root);
    }

    @AfterAll
    static void stopServer() throws Exception {
        api.close();
        lobby.close();
    }

    /**
     * A LinkedHashMap keeps reply order, so key order checks the order of the reply.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> byName(Map<String, Object> reply) {
        Map<String, Map<String, Object>> players = new java.util.LinkedHashMap<>();
        for (Map<String, Object> player : (List<Map<String, Object>>) reply.get("players")) {
            players.put((String) player.get("name"), player);
        }
        return players;
    }

    @Test
    @SuppressWarnings("unchecked")
    void knownPlayersAreMergedWithTheOnlineList() throws Exception {
        lobby.console("standin:join Steve");
        long deadline = System.currentTimeMillis() + 10_000;
        Map<String, Object> reply;
        do {
            reply = api.get("/players?server=lobby").map();
        } while (!Boolean.TRUE.equals(byName(reply).get("Steve").get("online")) && System.currentTimeMillis() < deadline);
        assertEquals(true, reply.get("completeOnline"));
        Map<String, Map<String, Object>> players = byName(reply);
        // The list is sorted by name.
        assertEquals(List.of("Alex", "Griefer", "Steve"), List.copyOf(players.keySet()));
        assertEquals(true, players.get("Steve").get("online"));
        assertEquals(false, players.get("Alex").get("online"));
        assertEquals(STEVE, players.get("Steve").get("uuid"));
        assertEquals(72000L, players.get("Steve").get("playTicks"));
        assertEquals("203.0.*.*", players.get("Steve").get("ip"));
        Map<String, Object> ban = ((List<Map<String, Object>>) players.get("Griefer").get("history")).get(0);
        assertEquals(Map.of("type", "ban", "reason", "Griefing", "source", "banned-players.json",
                "created", "2024-01-01 10:00:00 +0000", "until", "forever"), ban);

        // A query by the full IP with revealIp true matches only Steve and returns the address
        // unmasked.
        Map<String, Object> revealed = api.get("/players?server=lobby&query=203.0.113.7&revealIp=true").map();
        assertEquals(List.of("Steve"), List.copyOf(byName(revealed).keySet()));
        assertEquals("203.0.113.7", byName(revealed).get("Steve").get("ip"));
        // The query le matches Alex only.
        assertEquals(List.of("Alex"), List.copyOf(byName(api.get("/players?server=lobby&query=le").map()).keySet()));
    }

    @Test
    void oneProfileHasPositionAndPlayTime() throws Exception {
        // The lowercase name still finds Steve, so profile lookup ignores case.
        Map<String, Object> steve = byName(api.get("/players?server=lobby&player=steve").map()).get("Steve");
        assertEquals(12.5, steve.get("x"));
        assertEquals(64.0, steve.get("y"));
        assertEquals(-3.25, steve.get("z"));
        assertEquals("minecraft:overworld", steve.get("world"));
        // Both times are the bukkit milliseconds as UTC ISO-8601 instants, 3,600,000 ms apart, so
        // one hour.
        assertEquals("2023-11-14T22:13:20Z", steve.get("firstSeen"));
        assertEquals("2023-11-14T23:13:20Z", steve.get("lastSeen"));
        // Built from WorldUUIDMost 1 and WorldUUIDLeast 2: the high half gives 00000000-0000-0001
        // and the low half 0000-000000000002.
        assertEquals("00000000-0000-0001-0000-000000000002", steve.get("worldUuid"));
        assertEquals(72000L, steve.get("playTicks"));
    }

    @Test
    void corruptPlayerDataAndUnknownPlayersAreWarnings() throws Exception {
        // Lookup by UUID still answers 200 even though this player's NBT cannot be read.
        ApiClient.Reply reply = api.get("/players?server=lobby&player=" + ALEX);
        assertEquals(200, reply.status());
        Map<String, Object> alex = byName(reply.map()).get("Alex");
        assertEquals(List.of("Данные NBT игрока недоступны или повреждены"), alex.get("warnings"));
        assertTrue(!alex.containsKey("x"));

        // An unknown name comes back as an entry with known false, not as an error. A request
        // without server gives 400.
        Map<String, Object> nobody = byName(api.get("/players?server=lobby&player=Nobody").map()).get("Nobody");
        assertEquals(false, nobody.get("known"));
        assertEquals(400, api.get("/players").status());
    }
}
