/*
 * Exercises server creation through /provision against local copies of the PaperMC, Purpur and
 * Adoptium download services served by WebStandIn. A creation runs as a job that the tests follow
 * by polling /provision/job until its state is done, failed or cancelled, noting the steps seen on
 * the way. A successful job must leave a complete server folder that then starts, answers a
 * console command and stops. Once per class a Java 21 archive is packed; before each test the same
 * runnable server jar is published under every core file name and a temporary runtimes folder is
 * set through a system property that tearDown clears.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.obrevo.panel.agent.PowerApiTest.await;
import static ru.obrevo.panel.agent.PowerApiTest.power;
import static ru.obrevo.panel.agent.PowerApiTest.powerAndWait;

/** Creating servers through ApiRouter against the PaperMC, Purpur and Adoptium parts of the web services stand-in. */
class ProvisionApiTest {
    /** Builds the stand-in serves: Paper 1.20.4 runs on Java 17 (installed here), 1.21.4 needs Java 21 (not installed). */
    private static final String PAPER = "paper-1.20.4-499.jar";
    private static final String PAPER_21 = "paper-1.21.4-232.jar";
    private static final String PURPUR = "purpur-1.20.4-2176.jar";
    /**
     * The order a creation passes through; a test may see only some of them, since a quick step
     * can pass between two polls.
     */
    private static final List<String> STEPS = List.of("prepare", "java", "download", "setup", "done");

    @TempDir
    Path root;
    /**
     * Receives any Java the agent downloads, through the cloudpanel.runtimes property set in
     * setUp.
     */
    @TempDir
    Path runtimes;
    private ApiClient api;

    /** A Java 21 runtime as Adoptium packs it: one folder with a release file and bin/java (here running this JVM). */
    @BeforeAll
    static void javaRuntimeArchive(@TempDir Path work) throws Exception {
        // The folder name and release file copy Adoptium's layout; bin/java is a shell script that
        // execs the JVM running the tests, so the downloaded runtime can really start a server.
        Path home = Files.createDirectories(work.resolve("jdk-21.0.5+11-jre/bin"));
        Files.writeString(home.resolveSibling("release"), "IMPLEMENTOR=\"Eclipse Adoptium\"\nJAVA_VERSION=\"21.0.5\"\n");
        Files.writeString(home.resolve("java"), "#!/bin/sh\nexec '" + Path.of(System.getProperty("java.home"), "bin", "java")
                + "' \"$@\"\n");
        Files.setPosixFilePermissions(home.resolve("java"), PosixFilePermissions.fromString("rwxr-xr-x"));
        // The archive name must match the one the agent asks for on this machine: arm CPUs map to
        // aarch64, anything else to x64.
        String arch = List.of("aarch64", "arm64").contains(System.getProperty("os.arch")) ? "aarch64" : "x64";
        Path archive = WebStandIn.files().resolve("OpenJDK21U-jre_" + arch + "_linux_hotspot_21.0.5_11.tar.gz");
        assertEquals(0, new ProcessBuilder("tar", "czf", archive.toString(), "-C", work.toString(), "jdk-21.0.5+11-jre")
                .inheritIO().start().waitFor());
    }

    @BeforeEach
    void setUp() throws Exception {
        // Every core file is a copy of the same test server jar, so any build a creation downloads
        // can run; REPLACE_EXISTING also undoes a test that overwrote one of them, as the Purpur
        // checksum case does.
        for (String name : List.of(PAPER, PAPER_21, PURPUR)) {
            Files.copy(Path.of(System.getProperty("standin.server.jar")), WebStandIn.files().resolve(name),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Set before the ApiClient is made, so the agent sees the temporary runtimes folder.
        System.setProperty("cloudpanel.runtimes", runtimes.toString());
        api = new ApiClient(root);
    }

    @AfterEach
    void tearDown() {
        api.close();
        System.clearProperty("cloudpanel.runtimes");
    }

    /**
     * 512 MB with the EULA accepted makes a valid request; tests change single fields through
     * with().
     */
    private static Map<String, Object> spec(String core, String version, String name, int port) {
        return Map.of("core", core, "version", version, "name", name, "port", port, "memoryMb", 512, "eulaAccepted", true);
    }

    /**
     * Copies first because maps from Map.of cannot be changed.
     */
    private static Map<String, Object> with(Map<String, Object> spec, String key, Object value) {
        Map<String, Object> changed = new HashMap<>(spec);
        changed.put(key, value);
        return changed;
    }

    /** Polls the started job until it ends, noting each step it is seen in; its last reply. */
    private Map<String, Object> follow(ApiClient.Reply started, List<String> steps) throws Exception {
        assertEquals(200, started.status(), String.valueOf(started.json()));
        String id = (String) started.map().get("id");
        // A one-element list lets the polling lambda hand back the last job reply, which a plain
        // local variable could not.
        List<Map<String, Object>> last = new ArrayList<>(List.of(started.map()));
        await(() -> {
            Map<String, Object> job = api.get("/provision/job?id=" + id).map();
            last.set(0, job);
            // A step is added only when it differs from the last one recorded, so repeated polls
            // in one step count once: polls seeing prepare, prepare, download, done record
            // [prepare, download, done].
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(job.get("step"))) steps.add((String) job.get("step"));
            return List.of("done", "failed", "cancelled").contains(job.get("state"));
        }, "the creation to end");
        return last.get(0);
    }

    /**
     * The provision work folder must be empty, so a job's temporary files are gone whether it
     * succeeded, failed or was cancelled.
     */
    private void assertNoWorkFolderLeft() throws Exception {
        try (var work = Files.list(api.dataDir.resolve("provision"))) {
            assertEquals(0, work.count());
        }
    }

    /** Starts the new server through the agent, checks its RCON answers, and stops it. */
    private void startAndStop(String name) throws Exception {
        powerAndWait(api, name, "start", false);
        assertEquals(true, power(api, name).get("running"));
        assertEquals(200, api.post("/servers/command", Map.of("server", name, "command", "list")).status());
        powerAndWait(api, name, "stop", true);
    }

    /**
     * Paper lists 1.21.4 and 1.20.4 newest first; only Java 17 is available, so 1.21.4 (Java 21)
     * is marked not ready and 1.20.4 ready.
     */
    @Test
    @SuppressWarnings("unchecked")
    void optionsListTheCoresVersionsAndJavaRuntimes() throws Exception {
        Map<String, Object> options = api.get("/provision/options").map();
        Map<String, Map<String, Object>> cores = new HashMap<>();
        for (Object core : (List<Object>) options.get("cores")) {
            cores.put((String) ((Map<String, Object>) core).get("id"), (Map<String, Object>) core);
        }
        Map<String, Object> paper = cores.get("paper");
        assertEquals(false, paper.get("offline"));
        assertEquals("1.21.4", paper.get("suggested"));
        List<Map<String, Object>> versions = (List<Map<String, Object>>) paper.get("versions");
        assertEquals(List.of("1.21.4", "1.20.4"), versions.stream().map(v -> v.get("version")).toList());
        assertEquals(List.of(21L, 17L), versions.stream().map(v -> v.get("javaRequired")).toList());
        assertEquals(List.of(false, true), versions.stream().map(v -> v.get("javaReady")).toList());
        // Purpur's versions come from its own service, their Java from Paper's list.
        assertEquals(List.of(Map.of("version", "1.20.4", "javaRequired", 17L, "recommended", true, "snapshot", false,
                "javaReady", true)), cores.get("purpur").get("versions"));
        // The stand-in has no Velocity builds: the built-in list is offered, marked offline.
        assertEquals(true, cores.get("velocity").get("offline"));
        assertEquals(2, ((List<Object>) options.get("versions")).size());
        assertTrue(Json.serialize(options.get("javas")).contains("\"version\":17"));
        assertTrue(((Number) options.get("maxMemoryMb")).intValue() > 512);
        // The suggested port is at least 25565, and the memory ceiling is above the 512 MB the
        // tests ask for.
        assertTrue(((Number) options.get("suggestedPort")).intValue() >= 25565);
    }

    @Test
    void createsAPaperServerThatRunsLikeAnyOther() throws Exception {
        int port = StandInServer.freePort();
        List<String> steps = new ArrayList<>();
        Map<String, Object> job = follow(api.post("/provision", spec("paper", "1.20.4", "survival", port)), steps);
        assertEquals("done", job.get("state"), String.valueOf(job));
        assertEquals("survival", job.get("server"));
        assertEquals(17L, job.get("java"));
        assertFalse(job.containsKey("javaDownload"));
        // The steps are seen in their order, ending done.
        assertEquals(steps, STEPS.stream().filter(steps::contains).toList());
        assertEquals("done", steps.get(steps.size() - 1));

        Path dir = root.resolve("survival");
        // The server jar must be byte-identical to the published build, compared by SHA-256.
        assertEquals(Hashes.fileSha256(WebStandIn.files().resolve(PAPER)), Hashes.fileSha256(dir.resolve("server.jar")));
        String properties = Files.readString(dir.resolve("server.properties"));
        // The RCON password must be exactly 43 characters of letters, digits, "_" and "-".
        assertTrue(properties.contains("server-port=" + port + "\n") && properties.contains("enable-rcon=true\n")
                && properties.matches("(?s).*rcon\\.password=[A-Za-z0-9_-]{43}\n.*"), properties);
        assertTrue(Files.readString(dir.resolve("eula.txt")).contains("eula=true"));
        // memoryMb 512 sets both the starting and the maximum heap.
        assertTrue(Files.readString(dir.resolve("start.sh")).contains(" -Xms512M -Xmx512M -jar server.jar nogui"));
        // The bridge plugin is copied into every new server.
        assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("bridge.jar"))),
                Files.readAllBytes(dir.resolve("plugins/CloudPanelBridge.jar")));
        assertNoWorkFolderLeft();
        startAndStop("survival");
    }

    @Test
    void downloadsAMissingJavaFromAdoptiumAndRunsTheServerOnIt() throws Exception {
        // What an earlier install left behind, with no bin/java: the download takes its place.
        Files.writeString(Files.createDirectories(runtimes.resolve("java-21")).resolve("release"), "JAVA_VERSION=\"21.0.1\"\n");
        Map<String, Object> job = follow(api.post("/provision",
                spec("paper", "1.21.4", "modern", StandInServer.freePort())), new ArrayList<>());
        assertEquals("done", job.get("state"), String.valueOf(job));
        assertEquals(21L, job.get("java"));
        assertEquals(true, job.get("javaDownload"));
        // toRealPath resolves any links, so the path compares equal to the one written into
        // start.sh and listed in the options.
        Path java = runtimes.resolve("java-21/bin/java").toRealPath();
        assertTrue(Files.readString(root.resolve("modern/start.sh")).contains("exec '" + java + "' "));
        // The downloaded runtime now appears among the options, flagged as installed by the panel.
        assertTrue(Json.serialize(api.get("/provision/options").map().get("javas"))
                .contains("{\"version\":21,\"home\":\"" + java.getParent().getParent() + "\",\"inPanel\":true}"));
        startAndStop("modern");
    }

    @Test
    void refusesWhatItCannotCreate() throws Exception {
        Map<String, Object> spec = spec("paper", "1.20.4", "fresh", StandInServer.freePort());
        // No EULA and an unknown version give 400; a name already in use, also in other letter
        // case, gives 409 server_exists.
        assertEquals(400, api.post("/provision", with(spec, "eulaAccepted", false)).status());
        assertEquals(400, api.post("/provision", with(spec, "version", "1.99.9")).status());
        StandInServer.create(root, "taken", false);
        for (String name : List.of("taken", "TAKEN")) {
            ApiClient.Reply reply = api.post("/provision", with(spec, "name", name));
            assertEquals(409, reply.status());
            assertEquals("server_exists", reply.map().get("error"));
        }
        // A socket held open on a port makes that port busy for the length of the request.
        try (ServerSocket held = new ServerSocket(0)) {
            ApiClient.Reply reply = api.post("/provision", with(spec, "port", held.getLocalPort()));
            assertEquals(409, reply.status());
            assertEquals("port_busy", reply.map().get("error"));
        }

        // The catalog keeps Purpur's build with its MD5; then the file the service hands out changes.
        api.get("/provision/options");
        // Replaces the Purpur file with other bytes after the catalog has taken its MD5, so the
        // download no longer matches and the job must fail with the checksum message, leaving
        // neither a server folder nor work files.
        Files.write(WebStandIn.files().resolve(PURPUR), Files.readAllBytes(Path.of(System.getProperty("bridge.jar"))));
        Map<String, Object> job = follow(api.post("/provision", with(spec, "core", "purpur")), new ArrayList<>());
        assertEquals("failed", job.get("state"));
        assertEquals("Контрольная сумма файла не совпала. Повторите создание.", job.get("message"));
        assertFalse(Files.exists(root.resolve("fresh")));
        assertNoWorkFolderLeft();
    }

    @Test
    void cancelsARunningCreationAndRefusesASecondMeanwhile() throws Exception {
        // Slows the Paper download so the job is still in its download step when the second
        // request and the cancel arrive; the finally resets the throttle for later tests.
        WebStandIn.throttle(PAPER, 32 * 1024);
        try {
            ApiClient.Reply started = api.post("/provision", spec("paper", "1.20.4", "slow", StandInServer.freePort()));
            String id = (String) started.map().get("id");
            await(() -> "download".equals(api.get("/provision/job?id=" + id).map().get("step")), "the download");
            ApiClient.Reply second = api.post("/provision", spec("paper", "1.20.4", "other", StandInServer.freePort()));
            assertEquals(409, second.status());
            // Only one creation may run at a time.
            assertEquals("provision_busy", second.map().get("error"));

            assertEquals(200, api.post("/provision/cancel", Map.of("id", id)).status());
            Map<String, Object> job = follow(started, new ArrayList<>());
            assertEquals("cancelled", job.get("state"));
            // The cancelled job keeps the step it was in.
            assertEquals("download", job.get("step"));
            assertFalse(Files.exists(root.resolve("slow")));
            assertNoWorkFolderLeft();
            // Cancelling an unknown id gives 404.
            assertEquals(404, api.post("/provision/cancel", Map.of("id", "no-such-job")).status());
        } finally {
            WebStandIn.throttle(PAPER, 0);
        }
    }
}
