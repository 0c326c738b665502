/*
 * Tests the agent's world list and chunk view on files written in the game's formats. Once for the
 * class, writeWorlds() lays out a survival server: an overworld with a full level.dat and a region
 * holding one good chunk and one truncated chunk, and an End whose cut-off level.dat leaves only a
 * single chunk to go by. One ApiClient, opened after the files exist, serves all the tests and is
 * closed after them. The tests rebuild world ids with id() and compare /worlds and /worlds/chunk
 * replies with values traced from those files.
 */
package ru.obrevo.panel.agent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** World list and chunk view on world files written in the game's formats. */
class WorldsApiTest {
    @TempDir
    static Path root;
    static ApiClient api;

    @BeforeAll
    static void writeWorlds() throws Exception {
        Path dir = StandInServer.create(root, "survival", false).dir;
        WorldFiles.writeGzip(dir.resolve("world/level.dat"), WorldFiles.nbt(Map.of("Data", Map.of(
                "DataVersion", 3955, "LevelName", "world", "SpawnX", 10, "SpawnY", 70, "SpawnZ", -5,
                "WorldGenSettings", Map.of("dimensions", Map.of("minecraft:overworld",
                        Map.of("type", "minecraft:overworld", "generator", Map.of("type", "minecraft:noise"))))))));
        // With four-bit palette indices each long holds 16 blocks, lowest bits first; the 0x10
        // byte pattern yields 0, 1, 0, 1…, bedrock and stone in turn, and 256 × 16 = 4096 covers a
        // 16³ section.
        long[] alternating = new long[256];
        Arrays.fill(alternating, 0x1010101010101010L);
        // Seven bytes are cut off the NBT before compression, so the zlib stream is whole but the
        // chunk data inside it ends early.
        byte[] corrupt = WorldFiles.chunk(3, 0, List.of(WorldFiles.section(0, List.of("minecraft:air"), null)));
        // Key 1 + 32 * 2 = 65 places chunk (1, 2); key 3 places the truncated chunk at (3, 0).
        WorldFiles.writeRegion(dir.resolve("world/region/r.0.0.mca"), Map.of(
                1 + 32 * 2, WorldFiles.chunk(1, 2, List.of(
                        WorldFiles.section(0, List.of("minecraft:air"), null),
                        WorldFiles.section(-4, List.of("minecraft:bedrock", "minecraft:stone"), alternating))),
                3, Arrays.copyOf(corrupt, corrupt.length - 7)));

        // The End has a cut-off level.dat: its metadata must come from the saved chunks.
        byte[] level = WorldFiles.nbt(Map.of("Data", Map.of("DataVersion", 3955)));
        // Three bytes are cut before gzip, so the file unzips cleanly but its NBT is incomplete.
        WorldFiles.writeGzip(dir.resolve("world_the_end/level.dat"), Arrays.copyOf(level, level.length - 3));
        // Chunk (-1, -1) has local position (31, 31) in region r.-1.-1, index 31 + 32 * 31 = 1023,
        // the last header slot.
        WorldFiles.writeRegion(dir.resolve("world_the_end/DIM1/region/r.-1.-1.mca"), Map.of(
                31 + 32 * 31, WorldFiles.chunk(-1, -1, List.of(
                        WorldFiles.section(0, List.of("minecraft:end_stone"), null),
                        WorldFiles.section(1, List.of("minecraft:air"), null)))));
        // Opened only after every file is written.
        api = new ApiClient(root);
    }

    @AfterAll
    static void close() {
        api.close();
    }

    /**
     * Rebuilds a world id: "w-" and the first 32 hex digits of the SHA-256 of the region folder's
     * path relative to the root.
     */
    static String id(String relativePath) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(relativePath.getBytes(StandardCharsets.UTF_8));
        return "w-" + HexFormat.of().formatHex(hash).substring(0, 32);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> reply, String key) {
        return (List<Map<String, Object>>) reply.get(key);
    }

    @Test
    @SuppressWarnings("unchecked")
    void worldsListDimensionsHeightsAndIds() throws Exception {
        ApiClient.Reply reply = api.get("/worlds?server=survival");
        assertEquals(200, reply.status());
        List<Map<String, Object>> worlds = list(reply.map(), "worlds");
        // Two worlds: the overworld and the End.
        assertEquals(2, worlds.size());

        Map<String, Object> overworld = worlds.get(0);
        assertEquals(id("survival/world/region"), overworld.get("id"));
        assertEquals("world", overworld.get("name"));
        assertEquals("minecraft:overworld", overworld.get("dimension"));
        // JSON numbers come back as Long, so expected values carry L.
        assertEquals(-64L, overworld.get("minY"));
        assertEquals(319L, overworld.get("maxY"));
        assertEquals(Map.of("x", 10L, "y", 70L, "z", -5L), overworld.get("spawn"));

        Map<String, Object> end = worlds.get(1);
        assertEquals(id("survival/world_the_end/DIM1/region"), end.get("id"));
        assertEquals("minecraft:the_end", end.get("dimension"));
        // The End's height comes from its saved chunk: sections 0 and 1 span blocks 0 to 16 * 2 -
        // 1 = 31.
        assertEquals(0L, end.get("minY"));
        assertEquals(31L, end.get("maxY"));
        assertEquals(Map.of("x", -8L, "y", 18L, "z", -8L), end.get("spawn"));

        assertEquals(List.of("world", "world_the_end"), list(reply.map(), "folders").stream().map(f -> f.get("name")).toList());
        assertEquals(true, reply.map().get("writable"));
        List<String> warnings = (List<String>) reply.map().get("warnings");
        // The broken level.dat is reported as a warning that starts with the folder name, not as a
        // failed request.
        assertTrue(warnings.stream().anyMatch(w -> w.startsWith("world_the_end: метаданные level.dat недоступны")), warnings.toString());
    }

    @Test
    void chunkSectionsAreDecodedFromTheRegionFile() throws Exception {
        String world = id("survival/world/region");
        Map<String, Object> reply = api.get("/worlds/chunk?server=survival&world=" + world + "&cx=1&cz=2").map();
        assertEquals(false, reply.get("missing"));
        assertEquals(List.of(), reply.get("warnings"));
        List<Map<String, Object>> sections = list(reply, "sections");
        // Sections come back sorted by y, -4 before 0, whatever order the chunk stores them in.
        assertEquals(List.of(-4L, 0L), sections.stream().map(s -> s.get("y")).toList());
        assertEquals(List.of("minecraft:bedrock", "minecraft:stone"), sections.get(0).get("palette"));
        ByteBuffer blocks = ByteBuffer.wrap(Base64.getDecoder().decode((String) sections.get(0).get("blocks")))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Each of the 4096 blocks is a two-byte little-endian palette index, 8192 bytes in all.
        assertEquals(8192, blocks.capacity());
        for (int i = 0; i < 4096; i++) {
            assertEquals(i % 2, blocks.getShort(i * 2));
        }
        assertEquals(List.of("minecraft:air"), sections.get(1).get("palette"));

        // minY 0 to maxY 15 spans exactly section 0, so section -4 is left out.
        Map<String, Object> upper = api.get("/worlds/chunk?server=survival&world=" + world + "&cx=1&cz=2&minY=0&maxY=15").map();
        assertEquals(List.of(0L), list(upper, "sections").stream().map(s -> s.get("y")).toList());
    }

    @Test
    void missingAndCorruptChunksAnswerWithoutError() throws Exception {
        String world = id("survival/world/region");
        // Chunk (5, 5) lies in r.0.0 but has no header entry; chunk (-100, 900) lies in region
        // r.-4.28, which has no file; both answer missing.
        Map<String, Object> notSaved = api.get("/worlds/chunk?server=survival&world=" + world + "&cx=5&cz=5").map();
        assertEquals(true, notSaved.get("missing"));
        Map<String, Object> noRegion = api.get("/worlds/chunk?server=survival&world=" + world + "&cx=-100&cz=900").map();
        assertEquals(true, noRegion.get("missing"));

        // The truncated chunk answers 200 with missing false, no sections and a warning.
        ApiClient.Reply corrupt = api.get("/worlds/chunk?server=survival&world=" + world + "&cx=3&cz=0");
        assertEquals(200, corrupt.status());
        assertEquals(false, corrupt.map().get("missing"));
        assertEquals(List.of(), corrupt.map().get("sections"));
        assertTrue(corrupt.map().get("warnings").toString().contains("Чанк не прочитан"));
    }

    @Test
    void badWorldIdsAndCoordinatesAre400() throws Exception {
        String world = id("survival/world/region");
        // Each is 400: an id that is not hex, a coordinate that is not a number, cz = 1875001
        // (1875001 × 16 = 30,000,016 blocks, past the game's 30,000,000-block limit), and minY
        // above maxY.
        assertEquals(400, api.get("/worlds/chunk?server=survival&world=w-nothex&cx=0&cz=0").status());
        assertEquals(400, api.get("/worlds/chunk?server=survival&world=" + world + "&cx=one&cz=0").status());
        assertEquals(400, api.get("/worlds/chunk?server=survival&world=" + world + "&cx=0&cz=1875001").status());
        assertEquals(400, api.get("/worlds/chunk?server=survival&world=" + world + "&cx=0&cz=0&minY=64&maxY=0").status());
        // A well-formed id that matches no world gets 404 with error "world"; an unknown server
        // also gets 404.
        ApiClient.Reply unknown = api.get("/worlds/chunk?server=survival&world=" + id("elsewhere") + "&cx=0&cz=0");
        assertEquals(404, unknown.status());
        assertEquals("world", unknown.map().get("error"));
        assertEquals(404, api.get("/worlds?server=nope").status());
    }
}
