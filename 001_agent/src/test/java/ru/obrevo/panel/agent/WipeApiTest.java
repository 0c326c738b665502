package ru.obrevo.panel.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The wipe page: baseline, wipes in each mode, restore from a wipe backup, interrupted wipes. */
class WipeApiTest {
    @TempDir
    Path root;

    /** A stopped Paper server folder with an overworld, a nether and a plugin config. */
    private StandInServer survival() throws Exception {
        // Later assertions rely on create having written server.properties and server.jar, which
        // no line here writes; the worlds and the plugin config added below are what each wipe
        // mode removes or puts back.
        StandInServer server = StandInServer.create(root, "survival", false);
        Files.createDirectories(server.dir.resolve("world/region"));
        Files.writeString(server.dir.resolve("world/level.dat"), "overworld v1");
        Files.writeString(server.dir.resolve("world/region/r.0.0.mca"), "chunks v1");
        Files.createDirectories(server.dir.resolve("world_nether/DIM-1/region"));
        Files.writeString(server.dir.resolve("world_nether/level.dat"), "nether v1");
        Files.createDirectories(server.dir.resolve("plugins/Shop"));
        Files.writeString(server.dir.resolve("plugins/Shop/config.yml"), "price: 5\n");
        return server;
    }

    /**
     * The confirmation must repeat the server name exactly; the status check carries the reply's
     * JSON as its message, so a refusal shows its reason.
     */
    private static Map<String, Object> wipe(ApiClient api, String mode) throws Exception {
        ApiClient.Reply reply = api.post("/wipe", Map.of("server", "survival", "mode", mode, "confirm", "survival"));
        assertEquals(200, reply.status(), String.valueOf(reply.json()));
        return awaitDone(api);
    }

    private static Map<String, Object> awaitDone(ApiClient api) throws Exception {
        // Waiting for "failed" as well as "done" ends the wait as soon as the job stops, and the
        // next assertion then prints the whole job map rather than timing out.
        PowerApiTest.await(() -> List.of("done", "failed").contains(job(api).get("step")), "wipe job");
        assertEquals("done", job(api).get("step"), String.valueOf(job(api)));
        return api.get("/wipe?server=survival").map();
    }

    /**
     * Each call fetches the status anew, so every check above reads the job's current step.
     */
    private static Map<?, ?> job(ApiClient api) throws Exception {
        return (Map<?, ?>) api.get("/wipe?server=survival").map().get("job");
    }

    @Test
    void worldsWipeDeletesWorldsKeepsConfigsAndRestoreBringsThemBack() throws Exception {
        StandInServer server = survival();
        // A start script with CRLF line ends that names the world root on a continued line.
        Path hub = StandInServer.create(root, "hub", false).dir;
        Files.writeString(hub.resolve("start.sh"), "#!/bin/sh\r\nexec java -jar server.jar \\\r\n  --world-container worlds nogui\r\n");
        Files.writeString(Files.createDirectories(hub.resolve("worlds/world")).resolve("level.dat"), "hub v1");
        try (ApiClient api = new ApiClient(root)) {
            assertEquals(List.of("world"), api.get("/wipe?server=hub").map().get("worlds"));
            Map<String, Object> status = api.get("/wipe?server=survival").map();
            assertEquals(true, status.get("canWipe"));
            // Both world folders are listed, overworld first.
            assertEquals(List.of("world", "world_nether"), status.get("worlds"));
            // A baseline taken with worlds false exists but says it holds no worlds.
            Map<?, ?> baseline = (Map<?, ?>) api.post("/wipe/baseline", Map.of("server", "survival", "worlds", false))
                    .map().get("baseline");
            assertEquals(true, baseline.get("exists"));
            assertEquals(false, baseline.get("includesWorlds"));

            // "Survival" differs from the name only in case and is refused with the error
            // "confirm", so confirmation is case-sensitive.
            ApiClient.Reply misspelt = api.post("/wipe", Map.of("server", "survival", "mode", "worlds", "confirm", "Survival"));
            assertEquals("confirm", misspelt.map().get("error"));
            // The try block stops the server again before the real wipe below; while it runs, a
            // correct request gets 409 "running".
            try (StandInServer running = server.start()) {
                ApiClient.Reply refused = api.post("/wipe", Map.of("server", "survival", "mode", "worlds", "confirm", "survival"));
                assertEquals(409, refused.status());
                assertEquals("running", refused.map().get("error"));
            }

            // The worlds mode removes both world folders and leaves the plugin config and
            // server.properties untouched.
            Map<String, Object> wiped = wipe(api, "worlds");
            assertFalse(Files.exists(server.dir.resolve("world")));
            assertFalse(Files.exists(server.dir.resolve("world_nether")));
            assertEquals("price: 5\n", Files.readString(server.dir.resolve("plugins/Shop/config.yml")));
            assertTrue(Files.exists(server.dir.resolve("server.properties")));
            // The first backup listed is the one this wipe just made, marked with its mode and as
            // restorable.
            Map<?, ?> backup = (Map<?, ?>) ((List<?>) wiped.get("backups")).get(0);
            assertEquals("worlds", backup.get("mode"));
            assertEquals(true, backup.get("restorable"));

            // A restore names the backup and is confirmed like a wipe; afterwards every world file
            // has its pre-wipe content again.
            ApiClient.Reply restore = api.post("/wipe/restore",
                    Map.of("server", "survival", "backup", backup.get("name"), "confirm", "survival"));
            assertEquals(200, restore.status(), String.valueOf(restore.json()));
            awaitDone(api);
            assertEquals("overworld v1", Files.readString(server.dir.resolve("world/level.dat")));
            assertEquals("chunks v1", Files.readString(server.dir.resolve("world/region/r.0.0.mca")));
            assertEquals("nether v1", Files.readString(server.dir.resolve("world_nether/level.dat")));
        }
    }

    @Test
    void configsAndFullWipesPutTheBaselineBack() throws Exception {
        StandInServer server = survival();
        try (ApiClient api = new ApiClient(root)) {
            // This baseline holds no worlds, so a full wipe is refused with 409 "baseline" until
            // the baseline is taken again with worlds true.
            api.post("/wipe/baseline", Map.of("server", "survival"));
            ApiClient.Reply noWorlds = api.post("/wipe", Map.of("server", "survival", "mode", "full", "confirm", "survival"));
            assertEquals(409, noWorlds.status());
            assertEquals("baseline", noWorlds.map().get("error"));
            api.post("/wipe/baseline", Map.of("server", "survival", "worlds", true));

            // Three changes after the baseline: an edited config, a new plugin file and a changed
            // overworld.
            Files.writeString(server.dir.resolve("plugins/Shop/config.yml"), "price: 500\n");
            Files.writeString(server.dir.resolve("plugins/Shop/backdoor.yml"), "op: everyone\n");
            Files.writeString(server.dir.resolve("world/level.dat"), "overworld v2");
            // The configs wipe puts the baseline config back, deletes the file the baseline lacks,
            // and removes the world folder as well.
            wipe(api, "configs");
            assertEquals("price: 5\n", Files.readString(server.dir.resolve("plugins/Shop/config.yml")));
            assertFalse(Files.exists(server.dir.resolve("plugins/Shop/backdoor.yml")));
            assertFalse(Files.exists(server.dir.resolve("world")));

            Files.writeString(server.dir.resolve("stray.txt"), "left behind");
            wipe(api, "full");
            assertFalse(Files.exists(server.dir.resolve("stray.txt")));
            // The overworld returns as v1 from the baseline, not the v2 written before the configs
            // wipe; the stray file is gone and server.jar stays.
            assertEquals("overworld v1", Files.readString(server.dir.resolve("world/level.dat")));
            assertEquals("nether v1", Files.readString(server.dir.resolve("world_nether/level.dat")));
            assertTrue(Files.exists(server.dir.resolve("server.jar")));
        }
    }

    @Test
    void anInterruptedWipeKeepsTheServerLockedUntilDismissed() throws Exception {
        survival();
        // A marker of a worlds wipe stopped at the "deleting" stage is written before the
        // ApiClient is opened.
        Path markers = Files.createDirectories(root.resolve(".cloud-panel/wipe-active"));
        Files.writeString(markers.resolve("survival.json"), Json.serialize(
                Map.of("server", "survival", "path", "survival", "operation", "wipe", "mode", "worlds", "stage", "deleting")));
        try (ApiClient api = new ApiClient(root)) {
            // While the marker lasts the server reports locked and cannot start, and the wipe
            // status shows the interrupted stage.
            assertEquals(true, PowerApiTest.power(api, "survival").get("locked"));
            assertEquals(false, PowerApiTest.power(api, "survival").get("canStart"));
            assertEquals("deleting", ((Map<?, ?>) api.get("/wipe?server=survival").map().get("interrupted")).get("stage"));
            // Dismissing needs the same exact name confirmation; "lobby" gets 400.
            assertEquals(400, api.post("/wipe/dismiss", Map.of("server", "survival", "confirm", "lobby")).status());

            // A confirmed dismiss clears "interrupted", unlocks the server and deletes the marker
            // file.
            assertNull(api.post("/wipe/dismiss", Map.of("server", "survival", "confirm", "survival")).map().get("interrupted"));
            assertEquals(false, PowerApiTest.power(api, "survival").get("locked"));
            assertFalse(Files.exists(markers.resolve("survival.json")));
        }
    }
}
