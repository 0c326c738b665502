/*
 * Drives the agent's plugin endpoints end to end through ApiClient, against a StandInServer
 * directory under a fresh temporary root for each test. Helpers build real plugin jars by
 * compiling a one-class JavaPlugin with the system Java compiler, and place jars in
 * WebStandIn.files() for the Modrinth proxy to serve. Other helpers wrap the multi-step flows: a
 * chunked upload ending in a preview, a version lookup by hash, and polling of an update entry's
 * phase. Update tests start the server with PowerApiTest.powerAndWait and stop it again in finally
 * blocks.
 */
package ru.obrevo.panel.agent;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.obrevo.panel.agent.PowerApiTest.await;
import static ru.obrevo.panel.agent.PowerApiTest.powerAndWait;

/** Plugins: chunked upload and install, Modrinth through the web stand-in, updates with rollback, the log, the catalog feed. */
class PluginsApiTest {
    /**
     * JUnit creates a new empty directory for each test, so servers, uploads and agent data never
     * carry over from one test to the next.
     */
    @TempDir
    Path root;

    /** A plugin jar: demo.&lt;name&gt;, a JavaPlugin whose onEnable runs the given code, and its plugin.yml. */
    static byte[] pluginJar(Path work, String name, String version, String onEnable, String moreYml) throws Exception {
        // Each name and version pair gets its own source directory, so building Updo 1.0, 1.1 and
        // 1.2 in one test never overwrites another version's source or class file.
        Path src = Files.createDirectories(work.resolve(".src-" + name + "-" + version));
        Path java = Files.createDirectories(src.resolve("demo")).resolve(name + ".java");
        Files.writeString(java, "package demo; public class " + name + " extends org.bukkit.plugin.java.JavaPlugin {"
                + " @Override public void onEnable() { " + onEnable + " } }");
        // The classpath is wherever the test run loaded JavaPlugin from, so the demo plugin
        // compiles against the same Bukkit API classes the tests use.
        String stubs = Path.of(JavaPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // JavaCompiler.run returns 0 only when compilation succeeds, and null streams send
        // compiler output to the standard streams; a non-zero exit fails the test at this point.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", stubs, "-d", src.resolve("out").toString(), java.toString()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            // moreYml is appended as it stands after api-version, so callers must end it with a
            // newline, as in "depend: [Vault]\n".
            zip.write(("name: " + name + "\nversion: " + version + "\nmain: demo." + name + "\napi-version: 1.21.4\n"
                    + moreYml).getBytes(StandardCharsets.UTF_8));
            // Only plugin.yml and the single compiled class go into the jar, which is all the
            // preview needs to report name, version and main class.
            zip.putNextEntry(new ZipEntry("demo/" + name + ".class"));
            zip.write(Files.readAllBytes(src.resolve("out/demo/" + name + ".class")));
        }
        return bytes.toByteArray();
    }

    /** Puts a jar on the web stand-in's shelf (Modrinth publishes it), published hoursAgo hours ago. */
    static void publish(String fileName, byte[] jar, int hoursAgo) throws Exception {
        Path file = WebStandIn.files().resolve(fileName);
        Files.write(file, jar);
        // The modification time is set to hoursAgo * 3600 seconds back; for example hoursAgo 2
        // gives a time 7200 seconds before now, so files published with smaller numbers are the
        // more recent ones.
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minusSeconds(3600L * hoursAgo)));
    }

    static String hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    /** The Modrinth version a jar is, looked up by its SHA-512 through the agent's proxy. */
    static Map<?, ?> modrinthVersion(ApiClient api, byte[] jar) throws Exception {
        // The hex SHA-512 serves both as the lookup key sent to the proxy and as the key of the
        // returned map.
        String sha512 = hex("SHA-512", jar);
        // The agent forwards the path, method and body to Modrinth's version_files lookup, which
        // answers with a map from each requested hash to the matching version object.
        ApiClient.Reply reply = api.post("/plugins/modrinth", Map.of("path", "/version_files", "method", "POST",
                "body", Map.of("algorithm", "sha512", "hashes", List.of(sha512))));
        assertEquals(200, reply.status(), String.valueOf(reply.json()));
        return (Map<?, ?>) reply.map().get(sha512);
    }

    /** Uploads a jar in two chunks and finishes the upload. */
    static ApiClient.Reply upload(ApiClient api, String fileName, byte[] jar, String sha256) throws Exception {
        Map<String, Object> started = api.post("/plugins/upload/start",
                Map.of("server", "lobby", "filename", fileName, "size", jar.length, "sha256", sha256)).map();
        // The agent announces a 524288-byte (512 KiB) chunk size; the test jars are far smaller,
        // so two chunks cover a whole jar.
        assertEquals(524288L, started.get("chunkBytes"), String.valueOf(started));
        int half = jar.length / 2;
        // The jar is split at its midpoint: a 1001-byte jar gives half 500, so the chunks are
        // bytes 0 to 500 at offset 0 and bytes 500 to 1001 at offset 500.
        for (int offset : new int[] {0, half}) {
            byte[] chunk = Arrays.copyOfRange(jar, offset, offset == 0 ? half : jar.length);
            assertEquals(200, api.post("/plugins/upload/chunk", Map.of("id", started.get("id"), "offset", offset,
                    "b64", Base64.getEncoder().encodeToString(chunk))).status());
        }
        // The finish reply is returned without checking its status, so callers can assert both
        // previews and refusals such as upload_sha.
        return api.post("/plugins/upload/finish", Map.of("id", started.get("id")));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> updateEntry(ApiClient api, String plugin) throws Exception {
        // Each call fetches the whole update list for the lobby server and scans it for an exact
        // name match.
        for (Object entry : (List<?>) api.get("/plugins/updates?server=lobby").map().get("plugins")) {
            if (plugin.equals(((Map<?, ?>) entry).get("name"))) return (Map<String, Object>) entry;
        }
        // An empty map rather than null, so callers reading "phase" or "mode" get null when the
        // plugin has no entry.
        return Map.of();
    }

    /** Waits for the plugin's update entry to reach the phase and returns the phases it went through. */
    static List<Object> awaitPhase(ApiClient api, String plugin, String phase) throws Exception {
        List<Object> phases = new ArrayList<>();
        // The deadline is 240 seconds, four times the general await in PowerApiTest, because an
        // update phase can span a full stop, start and observation window.
        long deadline = System.currentTimeMillis() + 240_000;
        while (true) {
            Map<String, Object> entry = updateEntry(api, plugin);
            // Phases are recorded once each, in the order first seen; null is recorded while the
            // plugin has no entry yet.
            if (!phases.contains(entry.get("phase"))) phases.add(entry.get("phase"));
            // The target is checked before "failed", so awaitPhase(api, p, "failed") returns
            // normally instead of throwing.
            if (phase.equals(entry.get("phase"))) return phases;
            if ("failed".equals(entry.get("phase")) || System.currentTimeMillis() > deadline) {
                // The error lists every phase seen and the last entry, which shows where the
                // update stopped.
                throw new AssertionError("waiting for " + phase + ", went " + phases + ": " + entry);
            }
            Thread.sleep(200);
        }
    }

    /**
     * Covers the upload life cycle: preview, first install, a replacing install that needs
     * explicit confirmation, cancellation, and refusal of a wrong checksum, a non-jar body and a
     * non-jar file name.
     */
    @Test
    void jarIsUploadedInChunksCheckedAndInstalledAsATransaction() throws Exception {
        StandInServer.create(root, "lobby", true);
        // Version 1.0 declares a dependency on Vault, which the lobby server does not have, so the
        // preview must list it as missing.
        byte[] first = pluginJar(root, "Hello", "1.0", "", "depend: [Vault]\n");
        byte[] second = pluginJar(root, "Hello", "2.0", "", "");
        try (ApiClient api = new ApiClient(root)) {
            Map<String, Object> preview = upload(api, "Hello-1.0.jar", first, hex("SHA-256", first)).map();
            assertEquals("Hello", preview.get("name"));
            assertEquals("1.0", preview.get("version"));
            assertEquals("demo.Hello", preview.get("main"));
            assertEquals(List.of("Vault"), preview.get("missingDependencies"));
            // Nothing exists yet at lobby/plugins/Hello.jar, so this install does not replace a
            // file; the target path comes from the plugin name, not the upload file name.
            assertEquals(false, preview.get("replaces"));
            assertEquals("lobby/plugins/Hello.jar", preview.get("target"));
            Map<String, Object> installed = api.post("/plugins/install", Map.of("id", preview.get("id"))).map();
            assertEquals(true, installed.get("restartRequired"), String.valueOf(installed));
            assertArrayEquals(first, Files.readAllBytes(root.resolve("lobby/plugins/Hello.jar")));
            // The first entry of the file history must be this install, recorded as a
            // plugin-install transaction under the id the install returned.
            Map<?, ?> transaction = (Map<?, ?>) ((List<?>) api.get("/files/history").json()).get(0);
            assertEquals(installed.get("id"), transaction.get("id"));
            assertEquals("plugin-install", transaction.get("kind"), String.valueOf(transaction));

            Map<String, Object> update = upload(api, "Hello-2.0.jar", second, hex("SHA-256", second)).map();
            assertEquals(true, update.get("replaces"));
            assertEquals("1.0", update.get("installedVersion"));
            // Replacing an installed jar needs replaceExplicit; without it the install is refused
            // with replace_confirm and the 1.0 jar stays in place.
            ApiClient.Reply unconfirmed = api.post("/plugins/install", Map.of("id", update.get("id")));
            assertEquals("replace_confirm", unconfirmed.map().get("error"));
            assertEquals(200, api.post("/plugins/install", Map.of("id", update.get("id"), "replaceExplicit", true)).status());
            assertArrayEquals(second, Files.readAllBytes(root.resolve("lobby/plugins/Hello.jar")));

            // After a cancelled upload its id is gone, so a later chunk for that id gets 404.
            Object id = api.post("/plugins/upload/start", Map.of("server", "lobby", "filename", "Hello.jar",
                    "size", first.length, "sha256", hex("SHA-256", first))).map().get("id");
            assertEquals(true, api.post("/plugins/upload/cancel", Map.of("id", id)).map().get("cancelled"));
            assertEquals(404, api.post("/plugins/upload/chunk", Map.of("id", id, "offset", 0, "b64", "AA==")).status());

            // The checksum is not that of the jar, so finish answers 409 with upload_sha.
            ApiClient.Reply wrongSum = upload(api, "Hello.jar", first, "0".repeat(64));
            assertEquals(409, wrongSum.status());
            assertEquals("upload_sha", wrongSum.map().get("error"));
            byte[] text = "not a jar at all".getBytes(StandardCharsets.UTF_8);
            // The checksum is correct but the bytes are not a zip, so finish gives 400.
            assertEquals(400, upload(api, "Notes.jar", text, hex("SHA-256", text)).status());
            // A name without the .jar extension is refused at start, before any bytes are sent.
            assertEquals(400, api.post("/plugins/upload/start", Map.of("server", "lobby", "filename", "notes.txt",
                    "size", 3, "sha256", hex("SHA-256", text))).status());

        }
    }

    /**
     * Covers the Modrinth proxy (search, version lookup and download into an upload preview) and
     * the installed list, which reports loader, game version and file hashes.
     */
    @Test
    void modrinthSearchVersionDownloadAndInstalledHashes() throws Exception {
        StandInServer.create(root, "lobby", true);
        // What Paper writes on its first start.
        Files.writeString(root.resolve("lobby/version_history.json"), "{\"currentVersion\":\"git-Paper-1 (MC: 1.21.4)\"}");
        // Together with version_history.json this file is what makes the installed list report
        // loader "paper" and game version "1.21.4", the part after "MC:".
        Files.writeString(Files.createDirectories(root.resolve("lobby/config")).resolve("paper-global.yml"), "_version: 29\n");
        byte[] jar = pluginJar(root, "Mapper", "3.1", "", "");
        publish("Mapper-3.1.jar", jar, 1);
        try (ApiClient api = new ApiClient(root)) {
            Map<String, Object> found = api.post("/plugins/modrinth", Map.of("path", "/search?query=mapp")).map();
            Map<?, ?> hit = (Map<?, ?>) ((List<?>) found.get("hits")).get(0);
            assertEquals("Mapper", hit.get("title"), String.valueOf(found));
            // The proxy only forwards a limited set of paths; a user lookup is refused with 400.
            assertEquals(400, api.post("/plugins/modrinth", Map.of("path", "/user/someone")).status());

            Map<String, Object> version = api.get("/plugins/modrinth/version?id=" + hit.get("latest_version")).map();
            assertEquals("3.1", version.get("version_number"));
            assertEquals(hit.get("project_id"), version.get("project_id"));
            // The SHA-512 is read from the first file of the version, files[0].hashes.sha512, as
            // Modrinth shapes it, and must equal the hash of the published jar.
            String sha512 = (String) ((Map<?, ?>) ((Map<?, ?>) ((List<?>) version.get("files")).get(0)).get("hashes")).get("sha512");
            assertEquals(hex("SHA-512", jar), sha512);
            assertEquals(404, api.get("/plugins/modrinth/version?id=nothere").status());

            // The download is checked against the expected sha512; a 128-character value that does
            // not match the file gives 400, and nothing is staged.
            ApiClient.Reply wrongFile = api.post("/plugins/modrinth/download",
                    Map.of("server", "lobby", "versionId", version.get("id"), "sha512", "a".repeat(128)));
            assertEquals(400, wrongFile.status());
            Map<String, Object> downloaded = api.post("/plugins/modrinth/download",
                    Map.of("server", "lobby", "versionId", version.get("id"), "sha512", sha512)).map();
            // A download produces the same preview as an upload, plus source "modrinth" and the
            // project id, and installs through the same /plugins/install call.
            assertEquals("Mapper", downloaded.get("name"), String.valueOf(downloaded));
            assertEquals("modrinth", downloaded.get("source"));
            assertEquals(hit.get("project_id"), downloaded.get("projectId"));
            assertEquals(200, api.post("/plugins/install", Map.of("id", downloaded.get("id"))).status());
            assertArrayEquals(jar, Files.readAllBytes(root.resolve("lobby/plugins/Mapper.jar")));

            Map<String, Object> installed = api.get("/plugins/installed?server=lobby").map();
            assertEquals("paper", installed.get("loader"));
            assertEquals("1.21.4", installed.get("gameVersion"));
            Map<?, ?> mapper = ((List<?>) installed.get("plugins")).stream().map(p -> (Map<?, ?>) p)
                    .filter(p -> "Mapper".equals(p.get("name"))).findFirst().orElseThrow();
            // The installed list hashes each jar itself, giving SHA-512 and SHA-1 values that
            // match those computed here from the same bytes.
            assertEquals(sha512, mapper.get("sha512"));
            assertEquals(hex("SHA-1", jar), mapper.get("sha1"));
        }
    }

    /**
     * Walks one update cycle: an update source is set, the checker finds 1.1, the applied update
     * passes through stop, start and observation, then a 1.2 applied while the server is stopped
     * is rolled back and blocked.
     */
    @Test
    void newerVersionIsFoundAppliedWatchedAndRolledBack() throws Exception {
        StandInServer.create(root, "lobby", true);
        byte[] v1 = pluginJar(root, "Updo", "1.0", "", "");
        byte[] v2 = pluginJar(root, "Updo", "1.1", "getLogger().info(\"ready\");", "");
        byte[] v3 = pluginJar(root, "Updo", "1.2", "", "");
        // Only 1.0 and 1.1 are published at first, so 1.1 is the newer version the checker must
        // find.
        publish("Updo-1.0.jar", v1, 3);
        publish("Updo-1.1.jar", v2, 2);
        Path installedJar = root.resolve("lobby/plugins/Updo.jar");
        // Version 1.0 is written straight into plugins, so the agent sees an installed jar without
        // any install transaction.
        Files.write(installedJar, v1);
        try (ApiClient api = new ApiClient(root)) {
            powerAndWait(api, "lobby", "start", false);
            try {
                Object project = modrinthVersion(api, v1).get("project_id");
                // Twelve hours from the current hour, so the maintenance hour given for auto mode
                // is never the current one.
                int otherHour = (LocalTime.now().getHour() + 12) % 24;
                // A project id that does not match the installed jar's Modrinth project is refused
                // with update_source_unverified.
                ApiClient.Reply unknownProject = api.post("/plugins/updates/settings",
                        Map.of("server", "lobby", "plugin", "Updo", "mode", "auto", "projectId", "zzzzzzzz"));
                assertEquals("update_source_unverified", unknownProject.map().get("error"));
                // The plugin is named "updo" here, yet the entry under "Updo" shows mode auto, so
                // settings match plugin names regardless of case.
                assertEquals(200, api.post("/plugins/updates/settings", Map.of("server", "lobby", "plugin", "updo",
                        "mode", "auto", "projectId", project, "maintenanceHour", otherHour)).status());
                assertEquals("auto", updateEntry(api, "Updo").get("mode"));
                // Switched to notify with a one-minute observation, so the newer version is only
                // reported and the healthy check after applying stays short.
                assertEquals(200, api.post("/plugins/updates/settings", Map.of("server", "lobby", "plugin", "Updo",
                        "mode", "notify", "projectId", project, "observeMinutes", 1)).status());

                // The update checker runs only once started, which this test does by hand.
                api.router.getPluginUpdates().start();
                Map<?, ?> newer = modrinthVersion(api, v2);
                await(() -> newer.get("id").equals(updateEntry(api, "Updo").get("availableVersion")), "the newer version");
                assertEquals("1.1", updateEntry(api, "Updo").get("availableVersionName"));

                // Applying needs confirm; without it the reply carries error "confirm" and the jar
                // is not touched.
                assertEquals("confirm", api.post("/plugins/updates/apply", Map.of("server", "lobby", "plugin", "Updo",
                        "versionId", newer.get("id"), "sha512", hex("SHA-512", v2))).map().get("error"));
                assertEquals(200, api.post("/plugins/updates/apply", Map.of("server", "lobby", "plugin", "Updo",
                        "versionId", newer.get("id"), "sha512", hex("SHA-512", v2), "confirm", true)).status());
                List<Object> phases = awaitPhase(api, "Updo", "healthy");
                // A healthy finish must have gone through stopping, starting and observing, that
                // is, a full restart followed by observation.
                assertTrue(phases.containsAll(List.of("stopping", "starting", "observing")), String.valueOf(phases));
                assertArrayEquals(v2, Files.readAllBytes(installedJar));
                // Version 1.1 logs "ready" in onEnable, so this line in the log proves the new jar
                // was the one loaded.
                assertTrue(Files.readString(root.resolve("lobby/logs/latest.log")).contains("[Updo] ready"));

                // With the server stopped, an applied update cannot restart it and waits in
                // awaiting-start.
                powerAndWait(api, "lobby", "stop", true);
                publish("Updo-1.2.jar", v3, 1);
                Object newest = modrinthVersion(api, v3).get("id");
                assertEquals(200, api.post("/plugins/updates/apply", Map.of("server", "lobby", "plugin", "Updo",
                        "versionId", newest, "sha512", hex("SHA-512", v3), "confirm", true)).status());
                awaitPhase(api, "Updo", "awaiting-start");
                assertArrayEquals(v3, Files.readAllBytes(installedJar));
                // Rollback restores the jar that was installed before this update, 1.1 not 1.0,
                // and adds the rolled-back version id to blockedVersions.
                assertEquals(200, api.post("/plugins/updates/rollback",
                        Map.of("server", "lobby", "plugin", "Updo", "confirm", true)).status());
                awaitPhase(api, "Updo", "rolled-back");
                assertArrayEquals(v2, Files.readAllBytes(installedJar));
                assertEquals(List.of(newest), updateEntry(api, "Updo").get("blockedVersions"));
            } finally {
                // The test may end after the stop above, so the server is only stopped here while
                // still running.
                if (Boolean.TRUE.equals(PowerApiTest.power(api, "lobby").get("running"))) {
                    powerAndWait(api, "lobby", "stop", true);
                }
            }
        }
    }

    /**
     * A version that throws in onEnable must be rolled back automatically, blocked, and the server
     * left running.
     */
    @Test
    void versionThatFailsToEnableIsRolledBackAndBlocked() throws Exception {
        StandInServer.create(root, "lobby", true);
        byte[] good = pluginJar(root, "Crashy", "1.0", "", "");
        // Version 1.1 throws in onEnable, so the server reports an error enabling Crashy.
        byte[] broken = pluginJar(root, "Crashy", "1.1", "throw new IllegalStateException(\"no config\");", "");
        publish("Crashy-1.0.jar", good, 2);
        publish("Crashy-1.1.jar", broken, 1);
        Path installedJar = root.resolve("lobby/plugins/Crashy.jar");
        Files.write(installedJar, good);
        try (ApiClient api = new ApiClient(root)) {
            powerAndWait(api, "lobby", "start", false);
            try {
                Object versionId = modrinthVersion(api, broken).get("id");
                Map<String, Object> apply = Map.of("server", "lobby", "plugin", "Crashy", "versionId", versionId,
                        "sha512", hex("SHA-512", broken), "confirm", true);
                assertEquals(200, api.post("/plugins/updates/apply", apply).status());
                // Rolled-back here is reached without any rollback call, and the phases must
                // include rolling-back.
                List<Object> phases = awaitPhase(api, "Crashy", "rolled-back");
                assertTrue(phases.contains("rolling-back"), String.valueOf(phases));
                Map<String, Object> entry = updateEntry(api, "Crashy");
                // The reason holds the server's own enable error line, which is how the failure is
                // tied to this plugin.
                assertTrue(String.valueOf(entry.get("reason")).contains("Error occurred while enabling Crashy"), String.valueOf(entry));
                assertEquals(List.of(versionId), entry.get("blockedVersions"));
                assertArrayEquals(good, Files.readAllBytes(installedJar));
                assertEquals(true, PowerApiTest.power(api, "lobby").get("running"));
                // The same request is then refused with update_blocked, because that version id is
                // now on the block list.
                assertEquals("update_blocked", api.post("/plugins/updates/apply", apply).map().get("error"));
            } finally {
                powerAndWait(api, "lobby", "stop", true);
            }
        }
    }

    /**
     * Checks reading of latest.log from a byte offset, including the cut at a limit inside a
     * multi-byte character.
     */
    @Test
    void serverLogIsReadOnFromAnOffset() throws Exception {
        try (StandInServer lobby = StandInServer.create(root, "lobby", true).start(); ApiClient api = new ApiClient(root)) {
            Map<String, Object> all = api.get("/servers/log?server=lobby").map();
            assertTrue(String.valueOf(all.get("text")).contains("Done ("));
            // The reply offset is the file size, the position to pass back to read only the text
            // written after this read.
            long offset = (Long) all.get("offset");
            assertEquals(Files.size(root.resolve("lobby/logs/latest.log")), offset);

            // The console command makes the server write the given text as an INFO log line.
            lobby.console("standin:log Покупка: алмазный меч");
            await(() -> lobby.log().contains("алмазный меч"), "the log line");
            Map<String, Object> more = api.get("/servers/log?server=lobby&offset=" + offset).map();
            // Reading from the old offset returns exactly the one new line, with its time, thread
            // and level prefix.
            assertTrue(String.valueOf(more.get("text")).matches("\\[[0-9:]{8}] \\[Server thread/INFO]: Покупка: алмазный меч\n"),
                    String.valueOf(more.get("text")));
            assertEquals(Files.size(root.resolve("lobby/logs/latest.log")), more.get("offset"));

            // 33 bytes of time, thread and level, then "Покупка", two bytes a letter: 3 bytes from "у" give "у" alone.
            Map<String, Object> cut = api.get("/servers/log?server=lobby&offset=" + (offset + 39) + "&limit=3").map();
            assertEquals("у", cut.get("text"));
            // The offset advances only over the bytes actually returned: "у" takes two bytes, so
            // 39 + 2 gives offset + 41 and the next read starts at the cut letter.
            assertEquals(offset + 41, cut.get("offset"));
            // A negative offset is refused with 400, and an unknown server with 404.
            assertEquals(400, api.get("/servers/log?server=lobby&offset=-1").status());
            assertEquals(404, api.get("/servers/log?server=nope").status());
        }
    }

    /**
     * A catalog feed signed with a freshly generated Ed25519 key must be refused, leaving verified
     * update mode unavailable.
     */
    @Test
    void feedSignedWithAnotherKeyIsRefusedAndVerifiedModeStaysUnavailable() throws Exception {
        StandInServer.create(root, "lobby", true);
        long now = Instant.now().getEpochSecond();
        // The feed is well formed and valid for one day (86400 seconds from now), so only the
        // signature can cause the refusal.
        byte[] feed = ("{\"format\":\"cp-catalog-feed\",\"v\":1,\"seq\":1,\"issued\":" + now + ",\"expires\":"
                + (now + 86400) + ",\"plugins\":{}}").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        // The signature covers the ASCII prefix "cp-catalog-feed-v1\n" followed by the raw feed
        // bytes, not the feed alone.
        signer.update("cp-catalog-feed-v1\n".getBytes(StandardCharsets.US_ASCII));
        signer.update(feed);
        // The signature is sent as unpadded URL-safe Base64, while the feed itself goes as
        // standard Base64.
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
        try (ApiClient api = new ApiClient(root)) {
            assertEquals("none", api.get("/plugins/catalog-feed").map().get("state"));
            ApiClient.Reply refused = api.post("/plugins/catalog-feed",
                    Map.of("raw", Base64.getEncoder().encodeToString(feed), "sig", signature));
            assertEquals(409, refused.status());
            assertEquals("catalog_feed_signature", refused.map().get("error"));
            // After a refused feed the state is still "none", so nothing from the refused feed was
            // kept.
            assertEquals("none", api.get("/plugins/catalog-feed").map().get("state"));

            // Verified mode needs an accepted feed; with none the settings call gets 409
            // catalog_feed.
            ApiClient.Reply verified = api.post("/plugins/updates/settings",
                    Map.of("server", "lobby", "plugin", "Greeter", "mode", "verified", "projectId", "greeter"));
            assertEquals(409, verified.status());
            assertEquals("catalog_feed", verified.map().get("error"));
            assertEquals("none", ((Map<?, ?>) api.get("/plugins/updates?server=lobby").map().get("catalog")).get("state"));
        }
    }
}
