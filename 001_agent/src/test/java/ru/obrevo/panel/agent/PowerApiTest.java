/*
 * Tests the agent's power actions, watchdog and restart schedule on StandInServer directories
 * whose start script the agent runs as a real process. The static helpers await, power and
 * powerAndWait are shared with PluginsApiTest; powerAndWait sends a confirmed action and polls
 * until the power step reads "done". The watchdog and schedule tests also reopen ApiClient on the
 * same root to check that settings survive. The schedule test moves the JVM default time zone to
 * steer the scheduler's clock and restores it in a finally block.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Power actions, the watchdog and scheduled restarts, on stand-in servers the agent starts itself. */
class PowerApiTest {
    /**
     * Each test gets its own empty directory, which holds the server folders and the .cloud-panel
     * agent data.
     */
    @TempDir
    Path root;

    /**
     * Polls every 250 ms for up to 60 seconds; an exception thrown by the condition ends the wait
     * at once and propagates.
     */
    static void await(Callable<Boolean> condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(250);
        }
    }

    static Map<String, Object> power(ApiClient api, String server) throws Exception {
        return api.get("/servers/power?server=" + server).map();
    }

    static void powerAndWait(ApiClient api, String server, String action, boolean force) throws Exception {
        // Always sends confirm true, which stop needs, and passes force through for stops that
        // must end the process.
        ApiClient.Reply reply = api.post("/servers/power", Map.of("server", server, "action", action, "confirm", true, "force", force));
        assertEquals(200, reply.status(), String.valueOf(reply.json()));
        // The action reply only starts the work; the step reaches "done" once the action has
        // completed.
        await(() -> "done".equals(power(api, server).get("step")), action + " of " + server);
    }

    /**
     * Starts, restarts and stops a server through its start script, and checks the confirmation
     * and action checks.
     */
    @Test
    void startRestartAndStopThroughTheStartScript() throws Exception {
        StandInServer.create(root, "alpha", true);
        try (ApiClient api = new ApiClient(root)) {
            Map<String, Object> before = power(api, "alpha");
            assertEquals(false, before.get("running"));
            assertEquals("script", before.get("manager"));
            assertEquals(true, before.get("canStart"));
            assertEquals("idle", before.get("step"));

            // Start is accepted without confirm and answers at once with step "starting".
            ApiClient.Reply start = api.post("/servers/power", Map.of("server", "alpha", "action", "start"));
            assertEquals("starting", start.map().get("step"));
            await(() -> "done".equals(power(api, "alpha").get("step")), "start");
            Map<String, Object> running = power(api, "alpha");
            assertEquals(true, running.get("running"));
            assertEquals(true, running.get("canStop"));
            Object startedAt = running.get("startedAt");

            // Stop without confirm is refused with 409 and error "confirm"; an unknown action
            // gives 400.
            ApiClient.Reply unconfirmed = api.post("/servers/power", Map.of("server", "alpha", "action", "stop"));
            assertEquals(409, unconfirmed.status());
            assertEquals("confirm", unconfirmed.map().get("error"));
            assertEquals(400, api.post("/servers/power", Map.of("server", "alpha", "action", "explode")).status());

            powerAndWait(api, "alpha", "restart", false);
            Map<String, Object> restarted = power(api, "alpha");
            assertEquals(true, restarted.get("running"));
            // A different startedAt shows restart started a new process rather than leaving the
            // old one running.
            assertNotEquals(startedAt, restarted.get("startedAt"));
            assertTrue(Files.readString(root.resolve("alpha/logs/latest.log")).contains("Done ("));

            powerAndWait(api, "alpha", "stop", true);
            assertEquals(false, power(api, "alpha").get("running"));
        }
    }

    /**
     * A killed server is started again by the watchdog; its settings and events survive a new
     * ApiClient, and unrelated agent.properties keys are kept.
     */
    @Test
    void watchdogStartsACrashedServerAgainAndSettingsSurvive() throws Exception {
        StandInServer.create(root, "beta", true);
        Files.writeString(Files.createDirectories(root.resolve(".cloud-panel")).resolve("agent.properties"), "token=kept\n");
        try (ApiClient api = new ApiClient(root)) {
            // Both requests give 400: the first has checkSeconds 2, the second a fractional
            // threshold, 2.5.
            assertEquals(400, api.post("/watchdog", Map.of("enabled", true, "checkSeconds", 2, "graceSeconds", 10)).status());
            assertEquals(400, api.post("/watchdog", Map.of("enabled", true, "checkSeconds", 5, "graceSeconds", 10, "threshold", 2.5)).status());
            Map<String, Object> config = api.post("/watchdog",
                    Map.of("enabled", true, "checkSeconds", 5, "graceSeconds", 10, "threshold", 1)).map();
            assertEquals(true, config.get("enabled"));

            powerAndWait(api, "beta", "start", false);
            // Finds the actual server process so the test can kill it from outside the agent.
            ProcessHandle process = RunningServerDetector.findServer(new ServerDiscovery(
                    new PathGuard(api.root, api.dataDir)).findServer("beta")).orElseThrow();
            api.router.getWatchdog().start();
            // A forced kill, with no stop through the agent, is what the watchdog must treat as a
            // crash.
            process.destroyForcibly();
            await(() -> Json.serialize(api.get("/watchdog").map().get("events")).contains("crashed"), "crash event");
            await(() -> "done".equals(power(api, "beta").get("step")) && Boolean.TRUE.equals(power(api, "beta").get("running")),
                    "beta up again");
            // The watchdog is turned off before the stop so it does not start the server again.
            api.post("/watchdog", Map.of("enabled", false, "checkSeconds", 5, "graceSeconds", 10));
            powerAndWait(api, "beta", "stop", true);
        }
        try (ApiClient again = new ApiClient(root)) {
            Map<String, Object> status = again.get("/watchdog").map();
            assertEquals(false, status.get("enabled"));
            assertEquals(5L, status.get("checkSeconds"));
            assertTrue(Json.serialize(status.get("events")).contains("crashed"));
        }
        // The saved file must still hold the token written before the test, and record beta's
        // desired state as false after the stop.
        String properties = Files.readString(root.resolve(".cloud-panel/agent.properties"));
        assertTrue(properties.contains("token=kept"));
        assertTrue(properties.contains("watch.desired.beta=false"));
    }

    /**
     * A weekly schedule covering every day warns one minute ahead, then restarts the server at the
     * planned minute.
     */
    @Test
    void scheduleWarnsThenRestartsAtThePlannedMinute() throws Exception {
        StandInServer.create(root, "gamma", false);
        TimeZone original = TimeZone.getDefault();
        try (ApiClient api = new ApiClient(root)) {
            // All three are refused with 400: hour 25, weekly mode without days, and warnMinutes
            // 61.
            assertEquals(400, api.post("/schedule", Map.of("enabled", true, "time", "25:00", "mode", "daily", "warnMinutes", 1)).status());
            assertEquals(400, api.post("/schedule", Map.of("enabled", true, "time", "05:00", "mode", "weekly", "warnMinutes", 1)).status());
            assertEquals(400, api.post("/schedule", Map.of("enabled", true, "time", "05:00", "mode", "daily", "warnMinutes", 61)).status());

            powerAndWait(api, "gamma", "start", false);
            Object startedAt = power(api, "gamma").get("startedAt");
            api.router.getSchedule().start();
            // The scheduler reads the local clock: a zone is chosen in which it is 10 seconds past a
            // minute, the restart is planned for the next minute, so the 1-minute warning is due now.
            Instant now = Instant.now();
            // For example, at 37 seconds past a UTC minute the offset is -27 seconds, so local
            // time in the chosen zone reads 10 seconds past the minute.
            int offset = 10 - now.atZone(ZoneOffset.UTC).getSecond();
            useZone(offset);
            // The planned minute is the next whole local minute: with local time hh:mm:10, adding
            // 60 seconds and truncating gives hh:(mm+1).
            LocalTime planned = LocalTime.ofInstant(now.plusSeconds(offset + 60L), ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES);
            Map<String, Object> status = api.post("/schedule",
                    Map.of("enabled", true, "time", planned.toString(), "mode", "weekly",
                            "days", List.of("mon", "tue", "wed", "thu", "fri", "sat", "sun"), "warnMinutes", 1)).map();
            // nextRun is an ISO date-time, so the planned time appears after the "T".
            assertTrue(((String) status.get("nextRun")).contains("T" + planned));
            await(() -> Files.readString(root.resolve("gamma/logs/latest.log")).contains("[Server] [Сервер] Перезагрузка через 1 мин"),
                    "warning");
            // Then the clock is moved on to two seconds before the planned minute.
            useZone(offset + 48);
            await(() -> Files.readString(api.dataDir.resolve("agent.log")).contains("плановая перезагрузка gamma запущена"),
                    "scheduled restart");
            await(() -> "done".equals(power(api, "gamma").get("step")), "restart done");
            assertNotEquals(startedAt, power(api, "gamma").get("startedAt"));
            // The schedule is disabled with time 05:00 and warnMinutes 0 so the reopened client
            // can check that these values were saved.
            api.post("/schedule", Map.of("enabled", false, "time", "05:00", "mode", "daily", "warnMinutes", 0));
            powerAndWait(api, "gamma", "stop", true);
        } finally {
            // Restores the JVM-wide default zone even when an assertion fails, so later tests see
            // the real local clock.
            TimeZone.setDefault(original);
        }
        try (ApiClient again = new ApiClient(root)) {
            Map<String, Object> status = again.get("/schedule").map();
            assertEquals("05:00", status.get("time"));
            assertEquals(0L, status.get("warnMinutes"));
        }
    }

    private static void useZone(int offsetSeconds) {
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(offsetSeconds);
        // SimpleTimeZone takes the raw offset in milliseconds; zero is named "UTC" and any other
        // offset "UTC" followed by its ZoneOffset id.
        TimeZone.setDefault(new SimpleTimeZone(offsetSeconds * 1000, offsetSeconds == 0 ? "UTC" : "UTC" + offset.getId()));
    }
}
