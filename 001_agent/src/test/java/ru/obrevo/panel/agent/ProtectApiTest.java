/*
 * Drives the agent's protection endpoints through ApiClient against temporary server folders and
 * checks each feature end to end: settings validation and persistence, full snapshots that include
 * a MariaDB dump, the op watch loop, deop and lag fixes, crash-loop suspension under the watchdog,
 * and Telegram alert setup. Every test reads state back through page, the GET /protect view for
 * one server. Long-running work is observed by polling: finishedJob waits on the job entry in that
 * view, and the power helpers from PowerApiTest wait on starts and stops. Each test gets its own
 * root folder, so server folders and saved settings do not carry over between tests.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.obrevo.panel.agent.PowerApiTest.await;
import static ru.obrevo.panel.agent.PowerApiTest.power;
import static ru.obrevo.panel.agent.PowerApiTest.powerAndWait;

/** Protection: settings, snapshots and restore, incident watch, deop, lag, crash loops. */
class ProtectApiTest {
    /**
     * A new folder for each test; a second ApiClient opened on the same root reads what the first
     * one saved, which settingsAreCheckedAndKept relies on.
     */
    @TempDir
    Path root;

    /**
     * The server id goes into the query string unencoded, so callers pass only plain ids such as
     * "alpha".
     */
    static Map<String, Object> page(ApiClient api, String server) throws Exception {
        return api.get("/protect?server=" + server).map();
    }

    /** Waits for the server's protection job to finish and returns it. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> finishedJob(ApiClient api, String server) throws Exception {
        // The pattern match checks both that a job map is present and that it has a finishedAt, so
        // a missing job or one still running keeps the wait going; the page is read again
        // afterwards because the pattern's binding does not leave the lambda.
        await(() -> page(api, server).get("job") instanceof Map<?, ?> job && job.get("finishedAt") != null, "job");
        return (Map<String, Object>) page(api, server).get("job");
    }

    /**
     * An out-of-range interval (25 hours) and a fractional count (2.5) are refused with 400. The
     * valid save comes back with whole numbers as Long (6L), and a second client on the same root
     * shows the values were kept beyond the first client.
     */
    @Test
    void settingsAreCheckedAndKept() throws Exception {
        try (ApiClient api = new ApiClient(root)) {
            // Backups are off on a fresh root.
            assertEquals(false, ((Map<?, ?>) api.get("/protect").map().get("config")).get("backups"));
            assertEquals(400, api.post("/protect/settings", Map.of("everyHours", 25)).status());
            assertEquals(400, api.post("/protect/settings", Map.of("crashCount", 2.5)).status());
            Map<?, ?> config = (Map<?, ?>) api.post("/protect/settings",
                    Map.of("backups", true, "everyHours", 6, "crashCount", 4)).map().get("config");
            assertEquals(true, config.get("backups"));
            assertEquals(6L, config.get("everyHours"));
        }
        try (ApiClient again = new ApiClient(root)) {
            assertEquals(4L, ((Map<?, ?>) again.get("/protect").map().get("config")).get("crashCount"));
        }
    }

    @Test
    void snapshotWithDatabaseIsDownloadedRestoredAndDeleted() throws Exception {
        StandInServer alpha = StandInServer.create(root, "alpha", true);
        Path config = Files.createDirectories(alpha.dir.resolve("plugins/Greeter")).resolve("config.yml");
        Files.writeString(config, "greeting: hello\n");
        // Grants the panel's database user access to the new schema so the agent's login can dump
        // it.
        try (MariaDb db = MariaDb.start(root.resolve("mariadb")); ApiClient api = new ApiClient(root)) {
            db.sql("CREATE DATABASE shop; CREATE TABLE shop.orders (id INT PRIMARY KEY, item VARCHAR(40));"
                    + " INSERT INTO shop.orders VALUES (1, 'diamond-sword');"
                    + " GRANT ALL ON shop.* TO '" + MariaDb.USER + "'@'%';");
            // Registers the database for alpha; the page then lists it by name only.
            assertEquals(200, api.post("/protect/mysql", Map.of("server", "alpha", "list", List.of(db.login("shop")))).status());
            assertEquals(List.of("shop"), page(api, "alpha").get("mysql"));
            // The snapshot is taken while the server is running.
            powerAndWait(api, "alpha", "start", false);

            assertEquals(200, api.post("/protect/snapshots", Map.of("server", "alpha", "scope", "full")).status());
            assertEquals("done", finishedJob(api, "alpha").get("step"), String.valueOf(page(api, "alpha").get("job")));
            // Only one snapshot exists at this point, so index 0 is the one just made.
            String name = (String) ((Map<?, ?>) ((List<?>) page(api, "alpha").get("snapshots")).get(0)).get("name");

            Map<String, Object> described = api.get("/protect/snapshots/chunks?server=alpha&name=" + name).map();
            // A single request at offset 0 must carry the whole archive: its length has to equal
            // the sizeBytes from the chunk listing, which holds only while the snapshot fits in
            // one chunk.
            byte[] zip = api.send(api.request("/protect/snapshots/chunk?server=alpha&offset=0&name=" + name, ApiClient.TOKEN)).body();
            assertEquals(described.get("sizeBytes"), (long) zip.length);
            Map<String, String> entries = new HashMap<>();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    entries.put(entry.getName(), new String(in.readAllBytes()));
                }
            }
            // Entry paths are relative to the server folder, with database dumps under mysql/ as
            // one .sql file named after the database.
            assertTrue(entries.get("mysql/shop.sql").contains("diamond-sword"), entries.keySet().toString());
            assertTrue(entries.containsKey("plugins/Greeter/config.yml"), entries.keySet().toString());
            assertTrue(entries.keySet().stream().anyMatch(entry -> entry.startsWith("world/")), entries.keySet().toString());

            // Changes both the file and the table after the snapshot so the restore has something
            // to undo.
            Files.writeString(config, "greeting: changed\n");
            db.sql("DELETE FROM shop.orders;");
            // A restore without confirm is refused with 409; only the confirmed request starts the
            // job.
            assertEquals(409, api.post("/protect/snapshots/restore", Map.of("server", "alpha", "name", name, "scope", "full")).status());
            assertEquals(200, api.post("/protect/snapshots/restore",
                    Map.of("server", "alpha", "confirm", true, "name", name, "scope", "full")).status());
            Map<String, Object> restore = finishedJob(api, "alpha");
            assertEquals("done", restore.get("step"), String.valueOf(restore));
            assertEquals("greeting: hello\n", Files.readString(config));
            // The restore involves the server's power state, so the test waits until alpha reports
            // running with its step done again.
            await(() -> Boolean.TRUE.equals(power(api, "alpha").get("running")) && "done".equals(power(api, "alpha").get("step")),
                    "started again");
            List<?> snapshots = (List<?>) page(api, "alpha").get("snapshots");
            // After the restore the list holds an extra snapshot of kind safety.
            assertTrue(snapshots.stream().anyMatch(s -> "safety".equals(((Map<?, ?>) s).get("kind"))), snapshots.toString());

            api.post("/protect/snapshots/delete", Map.of("server", "alpha", "confirm", true, "name", name));
            // Looks for the name in quotes in the serialized list, so another snapshot whose name
            // merely contains it does not count.
            assertFalse(Json.serialize(page(api, "alpha").get("snapshots")).contains("\"" + name + "\""));
            powerAndWait(api, "alpha", "stop", true);
        }
    }

    /**
     * The watch loop first records the server's ops list in ops-alpha.json and can only notice an
     * addition after that, so the test waits for that file before granting op from the console.
     */
    @Test
    void watchLoopTurnsAnOpGrantIntoAnIncident() throws Exception {
        try (StandInServer alpha = StandInServer.create(root, "alpha", true).start(); ApiClient api = new ApiClient(root)) {
            api.router.getProtect().start();
            await(() -> Files.exists(api.dataDir.resolve("protect/ops-alpha.json")), "first watch pass");
            alpha.console("op Mallory");
            await(() -> Json.serialize(page(api, "alpha").get("incidents")).contains("Mallory"), "op incident");
            @SuppressWarnings("unchecked")
            Map<String, Object> incident = ((List<Map<String, Object>>) page(api, "alpha").get("incidents")).stream()
                    .filter(i -> "op".equals(i.get("kind"))).findFirst().orElseThrow();
            // The incident starts open; closing it by id and server turns open to false.
            assertEquals(true, incident.get("open"));
            api.post("/protect/incidents/close", Map.of("id", incident.get("id"), "server", "alpha"));
            assertTrue(Json.serialize(page(api, "alpha").get("incidents")).contains("\"open\":false"));
        }
    }

    /**
     * For a running server the agent sends a console deop command; for a stopped one it edits
     * ops.json directly, removing only the named entry and keeping the other.
     */
    @Test
    void deopWorksOnlineAndOfflineAndRollbackNeedsCoreProtect() throws Exception {
        StandInServer stopped = StandInServer.create(root, "beta", false);
        Files.writeString(stopped.dir.resolve("ops.json"),
                "[{\"uuid\":\"u1\",\"name\":\"Alex\",\"level\":4},{\"uuid\":\"u2\",\"name\":\"Kim\",\"level\":4}]");
        try (StandInServer alpha = StandInServer.create(root, "alpha", true).start(); ApiClient api = new ApiClient(root)) {
            alpha.console("op Mallory");
            await(() -> Files.readString(alpha.dir.resolve("ops.json")).contains("Mallory"), "op");
            Map<String, Object> online = api.post("/protect/deop", Map.of("server", "alpha", "player", "Mallory", "confirm", true)).map();
            assertTrue(Json.serialize(online.get("results")).contains("minecraft:deop Mallory"), String.valueOf(online));
            await(() -> !Files.readString(alpha.dir.resolve("ops.json")).contains("Mallory"), "deop");

            api.post("/protect/deop", Map.of("server", "beta", "player", "Alex", "confirm", true));
            String ops = Files.readString(stopped.dir.resolve("ops.json"));
            assertFalse(ops.contains("Alex"));
            assertTrue(ops.contains("Kim"));

            // A name with a space and "!" is refused with 400.
            assertEquals(400, api.post("/protect/deop", Map.of("server", "alpha", "player", "bad name!", "confirm", true)).status());
            // Rollback is refused with 409 on this server even though the request is confirmed.
            assertEquals(409, api.post("/protect/rollback-player",
                    Map.of("server", "alpha", "player", "Mallory", "confirm", true)).status());
        }
    }

    /**
     * The scan reads the world files, so the server stays stopped until the fix step; that step
     * needs it running and answers 409 before alpha.start().
     */
    @Test
    void lagScanFindsTheCrowdedChunkAndFixSendsTheKill() throws Exception {
        StandInServer alpha = StandInServer.create(root, "alpha", true);
        Path world = alpha.dir.resolve("world");
        Map<Integer, byte[]> blocks = new HashMap<>();
        Map<Integer, byte[]> entities = new HashMap<>();
        // Local chunk indexes count 32 to a row: 0 is chunk (0,0) and 33 is cx = 33 % 32 = 1, cz =
        // 33 / 32 = 1. Chunk (1,1) gets 40 entities, 10 cows (every fourth) and 30 zombies,
        // against 3 at (0,0), so the scan must rank (1,1) first with zombie as its top entity.
        for (int local : new int[] {0, 33}) {
            int cx = local % 32;
            int cz = local / 32;
            // Every chunk gets one stone section; only the entity count differs between them.
            blocks.put(local, WorldFiles.chunk(cx, cz, List.of(WorldFiles.section(4, List.of("minecraft:stone"), null))));
            List<Map<String, Object>> crowd = new ArrayList<>();
            for (int i = 0; i < (local == 33 ? 40 : 3); i++) crowd.add(Map.of("id", i % 4 == 0 ? "minecraft:cow" : "minecraft:zombie"));
            entities.put(local, WorldFiles.nbt(Map.of("DataVersion", 3953, "Entities", crowd)));
        }
        // Blocks and entities go into separate region files with the same name, under region/ and
        // entities/, both for region (0,0).
        WorldFiles.writeRegion(Files.createDirectories(world.resolve("region")).resolve("r.0.0.mca"), blocks);
        WorldFiles.writeRegion(Files.createDirectories(world.resolve("entities")).resolve("r.0.0.mca"), entities);
        try (ApiClient api = new ApiClient(root)) {
            api.post("/protect/lag-scan", Map.of("server", "alpha"));
            assertEquals("done", finishedJob(api, "alpha").get("step"));
            Map<?, ?> worst = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((Map<?, ?>) page(api, "alpha").get("lag")).get("scan"))
                    .get("chunks")).get(0);
            // The scan reports the dimension by its namespaced id, although the folder is plain
            // world.
            assertEquals(List.of(1L, 1L, 40L, "minecraft:zombie", "minecraft:overworld"),
                    List.of(worst.get("cx"), worst.get("cz"), worst.get("entities"), worst.get("topEntity"), worst.get("world")));

            Map<String, Object> fix = new HashMap<>(Map.of("server", "alpha", "confirm", true, "world", "minecraft:overworld",
                    "cx", 1, "cz", 1, "action", "kill"));
            assertEquals(409, api.post("/protect/lag-fix", fix).status());
            alpha.start();
            try {
                Map<String, Object> fixed = api.post("/protect/lag-fix", fix).map();
                assertTrue(Json.serialize(fixed.get("results")).contains("execute in minecraft:overworld run kill @e"),
                        String.valueOf(fixed));
                // A world name that carries a second command is refused with 400 instead of being
                // placed into the execute line.
                fix.put("world", "overworld; stop");
                assertEquals(400, api.post("/protect/lag-fix", fix).status());
            } finally {
                alpha.close();
            }
        }
    }

    /**
     * Two forced kills within the 10-minute window reach crashCount 2, which must suspend the
     * server and open a crashloop incident.
     */
    @Test
    void crashLoopSuspendsTheServerUntilReset() throws Exception {
        StandInServer.create(root, "alpha", true);
        try (ApiClient api = new ApiClient(root)) {
            api.post("/protect/settings", Map.of("crashCount", 2, "crashMinutes", 10));
            api.post("/watchdog", Map.of("enabled", true, "checkSeconds", 5, "graceSeconds", 10, "threshold", 1));
            powerAndWait(api, "alpha", "start", false);
            api.router.getWatchdog().start();
            for (int crash = 1; crash <= 2; crash++) {
                // The process is looked up again each round because the watchdog restarts the
                // server after the first kill, which gives it a new process.
                ServerInfo server = new ServerDiscovery(new PathGuard(api.root, api.dataDir)).findServer("alpha");
                await(() -> "done".equals(power(api, "alpha").get("step")) && Boolean.TRUE.equals(power(api, "alpha").get("running")),
                        "running");
                RunningServerDetector.findServer(server).orElseThrow().destroyForcibly();
                int expected = crash;
                // Splitting on "crashed" yields one more piece than there are occurrences, so
                // length > expected means at least expected crash events, i.e. 2 or more after the
                // second round.
                await(() -> Json.serialize(api.get("/watchdog").map().get("events")).split("crashed").length > expected, "crash " + crash);
            }
            await(() -> Boolean.TRUE.equals(page(api, "alpha").get("suspended")), "suspended");
            assertTrue(Json.serialize(page(api, "alpha").get("incidents")).contains("crashloop"));

            // A suspended server that hangs gets one notice for the hang, not one each check.
            await(() -> !"starting".equals(power(api, "alpha").get("step")), "idle");
            // Depending on timing the suspended server may be stopped, so it is started by hand to
            // get a running, responding process to freeze.
            if (!Boolean.TRUE.equals(power(api, "alpha").get("running"))) powerAndWait(api, "alpha", "start", false);
            await(() -> Json.serialize(api.get("/watchdog").map().get("servers"))
                    .contains("{\"id\":\"alpha\",\"desired\":true,\"running\":true,\"responding\":true}"), "alpha responding");
            // Counts suspended-kind events the same way, as occurrences plus one; only the
            // difference between two counts matters.
            Callable<Integer> notices = () -> Json.serialize(api.get("/watchdog").map().get("events")).split("\"kind\":\"suspended\"").length;
            int before = notices.call();
            String pid = String.valueOf(RunningServerDetector.findServer(
                    new ServerDiscovery(new PathGuard(api.root, api.dataDir)).findServer("alpha")).orElseThrow().pid());
            // SIGSTOP freezes the process without ending it, so it stays alive while RCON stops
            // answering; the finally sends SIGCONT so the server can be stopped afterwards.
            new ProcessBuilder("kill", "-STOP", pid).start().waitFor();
            try {
                await(() -> notices.call() > before, "hang notice");
                Thread.sleep(30_000); // two more checks, each 5 s apart with its 8 s RCON timeout
                // Exactly one new notice after the wait, however many checks failed meanwhile.
                assertEquals(before + 1, notices.call());
            } finally {
                new ProcessBuilder("kill", "-CONT", pid).start().waitFor();
            }
            // Resetting crashes lifts the suspension; the watchdog is then turned off so it does
            // not start alpha again while the test stops it.
            assertEquals(false, api.post("/protect/reset-crashes", Map.of("server", "alpha")).map().get("suspended"));
            api.post("/watchdog", Map.of("enabled", false, "checkSeconds", 5, "graceSeconds", 10));
            await(() -> !"starting".equals(power(api, "alpha").get("step")), "idle");
            if (Boolean.TRUE.equals(power(api, "alpha").get("running"))) powerAndWait(api, "alpha", "stop", true);
        }
    }

    /**
     * Discovery takes the chat id from the /start message in the bot's updates; the saved chat
     * comes back as a string.
     */
    @Test
    void telegramFindsTheChatAndSendsTheTest() throws Exception {
        String token = "123456789:AAHdqTcvCH1vGWJxfSeofSAs0K5PALDsaw";
        WebStandIn.telegramBot(token);
        WebStandIn.telegramWrite(token, 555001, "/start");
        try (ApiClient api = new ApiClient(root)) {
            // A token that does not have the bot-token shape is refused with 400; a well-formed
            // token unknown to the Telegram service gives 502.
            assertEquals(400, api.post("/protect/telegram", Map.of("token", "not-a-token")).status());
            ApiClient.Reply unknownBot = api.post("/protect/telegram",
                    Map.of("token", "987654321:AAHdqTcvCH1vGWJxfSeofSAs0K5PALDsaw", "discover", true));
            assertEquals(502, unknownBot.status());

            Map<?, ?> telegram = (Map<?, ?>) api.post("/protect/telegram",
                    Map.of("token", token, "discover", true, "enabled", true)).map().get("telegram");
            assertEquals("555001", telegram.get("chat"));
            assertEquals(true, telegram.get("enabled"));
            // The test message needs no token in the request: it uses the saved settings.
            assertEquals(200, api.post("/protect/telegram", Map.of("test", true)).status());
            assertTrue(WebStandIn.telegramTexts(555001).get(0).startsWith("Cloud Panel: проверка оповещений"));
            // The token must not appear in the agent log.
            assertFalse(Files.readString(api.dataDir.resolve("agent.log")).contains(token));
        }
    }
}
