/*
 * Runs the file endpoints of the agent through ApiClient against a lobby folder that is never
 * started in this class. Before each test, setUp writes config.yml and old.txt. A batch is then
 * applied, refused when its expected hashes are stale, listed in history, and rolled back to the
 * original bytes. Further tests cover the guards on stopped servers and escaping paths, then
 * listing, download, multi-read, search and trash. They also cover chunked download of a 9 MiB
 * file, reading entries inside a ZIP, and a server moved to trash, restored, purged and protected
 * while running.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** File transactions with history and undo, the file browser, chunked download, ZIP reading, server trash. */
class FilesApiTest {
    @TempDir
    Path root;
    ApiClient api;
    Path lobby;

    @BeforeEach
    void setUp() throws Exception {
        // Creates a fresh lobby under the per-test temp root, so files changed by one test never
        // reach another.
        lobby = StandInServer.create(root, "lobby", false).dir;
        Files.writeString(lobby.resolve("config.yml"), "a: 1\n");
        Files.writeString(lobby.resolve("old.txt"), "old\n");
        api = new ApiClient(root);
    }

    /**
     * Encodes file content as Base64 of UTF-8 bytes, the form the write ops and read replies use.
     */
    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copied into a HashMap so tests can add keys such as requireStopped and after. The expect map
     * goes in by put because Map.of rejects null values.
     */
    static Map<String, Object> batch(List<Map<String, Object>> ops, Map<String, Object> expect) {
        Map<String, Object> body = new HashMap<>(Map.of("server", "lobby", "title", "Edit", "kind", "config", "ops", ops));
        body.put("expect", expect);
        return body;
    }

    @Test
    void batchIsRecordedAndRolledBack() throws Exception {
        // The current hash of config.yml, which the batch must match before it overwrites the
        // file.
        String oldHash = Hashes.fileSha256(lobby.resolve("config.yml"));
        Map<String, Object> expect = new HashMap<>();
        expect.put("lobby/config.yml", oldHash);
        // A null expected hash means the file must not exist yet when the batch runs.
        expect.put("lobby/new.yml", null);
        // Three ops in one batch: overwrite an existing file, create a new one, and move old.txt.
        ApiClient.Reply applied = api.post("/files/batch", batch(List.of(
                Map.of("op", "write", "path", "lobby/config.yml", "b64", b64("a: 2\n")),
                Map.of("op", "write", "path", "lobby/new.yml", "b64", b64("n: 1\n")),
                Map.of("op", "move", "path", "lobby/old.txt", "to", "lobby/moved.txt")), expect));
        assertEquals(200, applied.status(), String.valueOf(applied.json()));
        String id = (String) applied.map().get("id");
        assertEquals("a: 2\n", Files.readString(lobby.resolve("config.yml")));
        assertTrue(Files.exists(lobby.resolve("moved.txt")));
        assertFalse(Files.exists(lobby.resolve("old.txt")));

        // config.yml now holds "a: 2", so oldHash is stale. The delete is refused with 409 and the
        // conflicting path, and the file stays.
        ApiClient.Reply stale = api.post("/files/batch", batch(List.of(
                Map.of("op", "delete", "path", "lobby/config.yml")), Map.of("lobby/config.yml", oldHash)));
        assertEquals(409, stale.status());
        assertEquals("conflict", stale.map().get("error"));
        assertTrue(Json.serialize(stale.map().get("conflicts")).contains("lobby/config.yml"));
        assertTrue(Files.exists(lobby.resolve("config.yml")));

        List<?> history = (List<?>) api.get("/files/history?limit=10").json();
        assertEquals(id, ((Map<?, ?>) history.get(0)).get("id"));
        Map<String, Object> entry = api.get("/files/history-entry?id=" + id).map();
        assertEquals("Edit", entry.get("title"));
        // Four files, because the two writes touch one path each and the move touches both old.txt
        // and moved.txt.
        assertEquals(4, ((List<?>) entry.get("files")).size());

        // Rollback succeeds without ignoring conflicts because the stale batch changed nothing, so
        // every file still matches what the batch left.
        ApiClient.Reply undone = api.post("/files/rollback", Map.of("id", id, "ignoreConflicts", false));
        assertEquals(200, undone.status(), String.valueOf(undone.json()));
        assertEquals("a: 1\n", Files.readString(lobby.resolve("config.yml")));
        assertFalse(Files.exists(lobby.resolve("new.yml")));
        assertEquals("old\n", Files.readString(lobby.resolve("old.txt")));
        // The history entry stays after rollback and is marked rolledBack.
        assertEquals(true, api.get("/files/history-entry?id=" + id).map().get("rolledBack"));
    }

    @Test
    void stoppedBatchAndEscapesAreChecked() throws Exception {
        // An empty expect map means no hash checks. requireStopped passes because lobby is not
        // running.
        Map<String, Object> stopped = batch(List.of(Map.of("op", "write", "path", "lobby/config.yml", "b64", b64("b: 1\n"))), Map.of());
        stopped.put("requireStopped", true);
        assertEquals(200, api.post("/files/batch", stopped).status());
        assertEquals("b: 1\n", Files.readString(lobby.resolve("config.yml")));

        // Adding after-commands to the same requireStopped batch turns an accepted request into
        // 400.
        stopped.put("after", List.of("say hi"));
        assertEquals(400, api.post("/files/batch", stopped).status());

        // A path above the root is refused with 403, and the assertion below checks that nothing
        // was written beside the root.
        ApiClient.Reply escape = api.post("/files/batch", batch(List.of(
                Map.of("op", "write", "path", "../outside.txt", "b64", b64("x"))), Map.of()));
        assertEquals(403, escape.status());
        assertFalse(Files.exists(root.getParent().resolve("outside.txt")));
        assertEquals(403, api.get("/files/list?path=..").status());
        // Agent data is refused per path inside the read reply as {"error":"path"}, not as a
        // failed request.
        Map<?, ?> agentData = (Map<?, ?>) api.post("/files/read", Map.of("paths", List.of(".cloud-panel/agent.log")))
                .map().get("files");
        assertEquals(Map.of("error", "path"), agentData.get(".cloud-panel/agent.log"));
    }

    @Test
    void browserListsDownloadsReadsSearchesAndTrashes() throws Exception {
        Map<String, Object> listing = api.get("/files/list?path=lobby").map();
        assertTrue(Json.serialize(listing.get("entries")).contains("\"name\":\"config.yml\""));

        // Raw request with ApiClient.TOKEN, since the download body is file bytes, not JSON.
        ApiClient.Reply download = api.send(api.request("/files/download?path=lobby/config.yml", ApiClient.TOKEN));
        assertEquals(200, download.status());
        assertEquals("a: 1\n", new String(download.body(), StandardCharsets.UTF_8));

        Map<?, ?> files = (Map<?, ?>) api.post("/files/read", Map.of("paths", List.of("lobby/config.yml", "lobby/none.yml")))
                .map().get("files");
        assertEquals(b64("a: 1\n"), ((Map<?, ?>) files.get("lobby/config.yml")).get("b64"));
        // A missing file gets its own error entry while the other paths are still returned.
        assertTrue(((Map<?, ?>) files.get("lobby/none.yml")).containsKey("error"));

        Map<String, Object> hits = api.get("/files/search?path=lobby&q=a:%201&limit=5").map();
        assertEquals(List.of(Map.of("path", "lobby/config.yml", "line", 1L, "text", "a: 1")), hits.get("hits"));

        Map<String, Object> trashed = api.post("/files/trash", Map.of("path", "lobby/old.txt")).map();
        // The trash name keeps the file name after a prefix ending in a dash. A second trash of
        // the same path finds nothing and gives 404.
        assertTrue(((String) trashed.get("trashed")).endsWith("-old.txt"));
        assertFalse(Files.exists(lobby.resolve("old.txt")));
        assertEquals(404, api.post("/files/trash", Map.of("path", "lobby/old.txt")).status());
    }

    @Test
    void largeFileDownloadsInChunks() throws Exception {
        // 9 MiB is 9,437,184 bytes. The i*31 fill makes bytes differ by position, so a chunk read
        // from the wrong offset breaks the comparison.
        byte[] data = new byte[9 * 1024 * 1024];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        Files.write(lobby.resolve("big.bin"), data);
        Map<String, Object> described = api.get("/files/chunks?path=lobby/big.bin").map();
        assertEquals((long) data.length, described.get("sizeBytes"));
        // Joining exactly two chunks only matches if chunkBytes is at least half the size, so the
        // chunk at that offset reaches the end of the file.
        long chunk = (Long) described.get("chunkBytes");

        byte[] first = api.send(api.request("/files/chunk?path=lobby/big.bin&offset=0", ApiClient.TOKEN)).body();
        byte[] second = api.send(api.request("/files/chunk?path=lobby/big.bin&offset=" + chunk, ApiClient.TOKEN)).body();
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        assertArrayEquals(data, joined);
        // The described sha256 must equal the hash of the whole content.
        assertEquals(Hashes.sha256Hex(data), described.get("sha256"));

        // An offset past the end by one gives 416, and a negative offset gives 400.
        assertEquals(416, api.get("/files/chunk?path=lobby/big.bin&offset=" + (data.length + 1)).status());
        assertEquals(400, api.get("/files/chunk?path=lobby/big.bin&offset=-1").status());
    }

    @Test
    void zipEntriesAreListedAndRead() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(lobby.resolve("pack.zip")))) {
            for (String name : List.of("assets/a.txt", "assets/b.txt", "readme.md")) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The prefix assets/ keeps two of the three entries, in their order in the archive.
        Map<String, Object> listed = api.get("/files/zip-list?path=lobby/pack.zip&prefix=assets/").map();
        assertEquals(List.of("assets/a.txt", "assets/b.txt"), listed.get("names"));
        Map<?, ?> read = (Map<?, ?>) api.post("/files/zip-read", Map.of("path", "lobby/pack.zip",
                "names", List.of("readme.md", "nope"))).map().get("files");
        assertEquals(b64("readme.md"), ((Map<?, ?>) read.get("readme.md")).get("b64"));
        // A missing entry is reported per name as not_found, while readme.md still comes back as
        // Base64 of its own name.
        assertEquals("not_found", ((Map<?, ?>) read.get("nope")).get("error"));
    }

    @Test
    void serverGoesToTrashComesBackAndIsPurged() throws Exception {
        // The confirm value must equal the server id exactly, so Lobby with another case is
        // refused with 409.
        assertEquals(409, api.post("/servers/delete", Map.of("server", "lobby", "confirm", "Lobby")).status());
        // Deleting without permanent moves the folder to trash and returns its trash id. The
        // server also leaves the /status list.
        Map<String, Object> deleted = api.post("/servers/delete", Map.of("server", "lobby", "confirm", "lobby")).map();
        String id = (String) deleted.get("trash");
        assertFalse(Files.exists(lobby));
        assertFalse(Json.serialize(api.get("/status").map().get("servers")).contains("lobby"));
        assertEquals(id, ((Map<?, ?>) ((List<?>) api.get("/trash").map().get("servers")).get(0)).get("id"));

        // Restore puts the server back under its old id, and it shows up in /status again.
        assertEquals(Map.of("restored", "lobby", "name", "lobby"), api.post("/trash/restore", Map.of("id", id)).map());
        assertTrue(Json.serialize(api.get("/status").map().get("servers")).contains("lobby"));

        String again = (String) api.post("/servers/delete", Map.of("server", "lobby", "confirm", "lobby")).map().get("trash");
        // Purge also needs the server name as confirm. After a correct purge, the trash list is
        // empty.
        assertEquals(409, api.post("/trash/purge", Map.of("id", again, "confirm", "wrong")).status());
        assertEquals(Map.of("purged", again), api.post("/trash/purge", Map.of("id", again, "confirm", "lobby")).map());
        assertEquals(List.of(), api.get("/trash").map().get("servers"));

        try (StandInServer running = StandInServer.create(root, "arena", true).start()) {
            // For a running server even a permanent delete with the right confirm is refused with
            // 409, and its files stay.
            ApiClient.Reply refused = api.post("/servers/delete", Map.of("server", "arena", "confirm", "arena", "permanent", true));
            assertEquals(409, refused.status());
            assertTrue(Files.exists(running.dir.resolve("server.properties")));
        }
    }
}
