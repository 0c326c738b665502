/*
 * Tests the bridge plugin's schematic commands, each sent as the console command "cpbridge
 * <action> <json>" through the agent's /servers/command, with the command output parsed as the
 * JSON reply. One server, holding the bridge jar and a set of prepared schematic files, runs for
 * the whole class, so all tests share one world and one paste history. Each test therefore works
 * at its own coordinates, and block reads the resulting block ids back through a standin:block
 * console command.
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bridge plugin's schematic requests, sent as console commands through the agent to a stand-in server. */
class SchematicsApiTest {
    @TempDir
    static Path root;
    static ApiClient api;
    static StandInServer lobby;

    @BeforeAll
    static void startServer() throws Exception {
        lobby = StandInServer.create(root, "lobby", true);
        Path plugins = lobby.dir.resolve("plugins");
        Files.copy(Path.of(System.getProperty("bridge.jar")), plugins.resolve("CloudPanelBridge.jar"));
        // 3 x 2 x 2 with its low corner at (-1, 0, -1) from the origin: a stone floor, two planks on the north edge.
        schematic(plugins.resolve("WorldEdit/schematics/house.schem"), 3, 2, 2, new int[] {-1, 0, -1},
                Map.of("minecraft:air", 0, "minecraft:stone", 1, "minecraft:oak_planks", 2),
                new byte[] {1, 1, 1, 1, 1, 1, 2, 0, 2, 0, 0, 0});
        // 2001 × 1000 × 1 = 2,001,000 blocks, the file used for the TOO_LARGE case.
        schematic(plugins.resolve("WorldEdit/schematics/big.schem"), 2001, 1000, 1, new int[3],
                Map.of("minecraft:stone", 0), new byte[2001 * 1000]);
        // Kept under the FastAsyncWorldEdit folder so the listing must cover both folders; a
        // single column of three stones.
        schematic(plugins.resolve("FastAsyncWorldEdit/schematics/tower.schem"), 1, 3, 1, new int[3],
                Map.of("minecraft:stone", 0), new byte[3]);
        // A stone, then a block name the game cannot read: the paste fails after placing the stone.
        schematic(plugins.resolve("WorldEdit/schematics/odd.schem"), 2, 1, 1, new int[3],
                Map.of("minecraft:stone", 0, "minecraft:Oak_Planks", 1), new byte[] {0, 1});
        // Not a .schem file, so it must be left out of the list.
        Files.writeString(plugins.resolve("WorldEdit/schematics/notes.txt"), "not a schematic");
        lobby.start();
        api = new ApiClient(root);
    }

    @AfterAll
    static void stopServer() throws Exception {
        api.close();
        lobby.close();
    }

    static void schematic(Path file, int width, int height, int length, int[] offset, Map<String, Integer> palette,
            byte[] blocks) throws Exception {
        // BlockData holds one palette index per block with x changing fastest, then z, then y: for
        // house.schem the first six bytes are the stone floor and bytes 6 and 8 are the planks at
        // x 0 and 2 in row z 0 one level up. Width, height and length are written as shorts.
        WorldFiles.writeGzip(file, WorldFiles.nbt(Map.of("Version", 2, "DataVersion", 4189, "Width", (short) width,
                "Height", (short) height, "Length", (short) length, "Offset", offset, "Palette", palette, "BlockData", blocks)));
    }

    static String command(String command) throws Exception {
        ApiClient.Reply reply = api.post("/servers/command", Map.of("server", "lobby", "command", command));
        // Fails the test when the command did not succeed, so bridge only ever parses real command
        // output.
        assertEquals(true, reply.map().get("ok"), String.valueOf(reply.json()));
        return (String) reply.map().get("output");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> bridge(String action, Map<String, ?> request) throws Exception {
        // The request map is serialized back to JSON after the action name.
        return (Map<String, Object>) Json.parse(command("cpbridge " + action + " " + Json.serialize(request)));
    }

    static String block(String xyz) throws Exception {
        return command("standin:block world " + xyz);
    }

    static Map<String, Object> at(long x, long y, long z) {
        return Map.of("x", x, "y", y, "z", z);
    }

    static List<Object> pasteIds() throws Exception {
        // Returns the current paste ids newest first, the order the overlap test checks.
        return ((List<?>) bridge("schem.pastes", Map.of()).get("pastes")).stream().<Object>map(p -> ((Map<?, ?>) p).get("id")).toList();
    }

    /**
     * The volume is width × height × length, 3 × 2 × 2 = 12.
     */
    @Test
    void listsBothSchematicFoldersAndTellsSizeOffsetAndVolume() throws Exception {
        List<?> list = (List<?>) bridge("schem.list", Map.of()).get("schematics");
        assertEquals(List.of("FastAsyncWorldEdit/schematics/tower.schem", "WorldEdit/schematics/big.schem",
                "WorldEdit/schematics/house.schem", "WorldEdit/schematics/odd.schem"), list.stream()
                .map(s -> ((Map<?, ?>) s).get("folder") + "/" + ((Map<?, ?>) s).get("file")).sorted().toList());

        Map<String, Object> info = bridge("schem.info", Map.of("file", "house.schem"));
        assertEquals(at(3, 2, 2), info.get("size"));
        assertEquals(at(-1, 0, -1), info.get("offset"));
        assertEquals(12L, info.get("volume"));
    }

    /**
     * A quarter turn swaps width and length, so the 3 × 2 footprint becomes 2 in x (10 to 11) and
     * 3 in z (9 to 11). Dirt and glass are placed first to show what the paste replaces and what
     * the undo puts back.
     */
    @Test
    void pasteTurnedClockwiseThenUndoGivesThePlaceBack() throws Exception {
        command("standin:block world 10 64 10 dirt"); // under the floor
        command("standin:block world 11 65 10 glass"); // where the schematic has air
        Map<String, Object> paste = bridge("schem.paste",
                Map.of("file", "house.schem", "world", "world", "x", 10, "y", 64, "z", 10, "rotate", 90));
        assertEquals(at(10, 64, 9), paste.get("min"));
        assertEquals(at(11, 65, 11), paste.get("max"));
        assertEquals("minecraft:stone", block("10 64 10"));
        assertEquals("minecraft:oak_planks", block("11 65 9")); // the north-west corner turned to the north-east
        assertEquals("minecraft:oak_planks", block("11 65 11"));
        assertEquals("minecraft:glass", block("11 65 10")); // air is not pasted unless asked
        assertTrue(pasteIds().contains(paste.get("id")));

        // Undo echoes the action, id and world; a second undo of the same id answers NO_PASTE.
        assertEquals(Map.of("v", 1L, "action", "schem.undo", "id", paste.get("id"), "world", "world"),
                bridge("schem.undo", Map.of("id", paste.get("id"))));
        assertEquals("minecraft:dirt", block("10 64 10"));
        assertEquals("minecraft:air", block("11 65 9"));
        assertEquals("minecraft:glass", block("11 65 10"));
        assertFalse(pasteIds().contains(paste.get("id")));
        assertEquals("NO_PASTE", bridge("schem.undo", Map.of("id", paste.get("id"))).get("error"));
    }

    /**
     * With air set, the schematic's air cells overwrite too, so the glass at (20, 65, 21) becomes
     * air. The tower is pasted on top at the same origin; undoing it first brings back the house's
     * blocks beneath it, then undoing the house brings back the glass and the empty floor.
     */
    @Test
    void overlappingPastesWithAirUndoneNewestFirst() throws Exception {
        command("standin:block world 20 65 21 glass");
        Object house = bridge("schem.paste", Map.of("file", "house.schem", "world", "world", "x", 20, "y", 64, "z", 20,
                "rotate", 180, "air", true)).get("id");
        assertEquals("minecraft:air", block("20 65 21"));
        assertEquals("minecraft:oak_planks", block("19 65 21"));
        Object tower = bridge("schem.paste", Map.of("file", "tower.schem", "world", "world", "x", 20, "y", 64, "z", 20)).get("id");
        assertEquals("minecraft:stone", block("20 65 20"));
        assertEquals(List.of(tower, house), pasteIds().subList(0, 2));

        bridge("schem.undo", Map.of("id", tower));
        assertEquals("minecraft:air", block("20 65 20"));
        // The tower's undo puts back what the house left in each cell: air at y 65 and the stone
        // floor at y 64.
        assertEquals("minecraft:stone", block("20 64 20"));
        bridge("schem.undo", Map.of("id", house));
        assertEquals("minecraft:glass", block("20 65 21"));
        assertEquals("minecraft:air", block("20 64 20"));
    }

    /**
     * Each case covers one error code, and every reply must also carry a text message. Afterwards
     * the paste list is unchanged and (0, 64, 0), where odd.schem placed its stone before failing,
     * is air again.
     */
    @Test
    void badRequestsAnswerTheirErrorCodeAndChangeNothing() throws Exception {
        List<Object> before = pasteIds();
        List<Map.Entry<String, String>> cases = List.of(
                Map.entry("BAD_FILE", "schem.info " + Json.serialize(Map.of("file", "../../server.properties"))),
                Map.entry("NO_FILE", "schem.info " + Json.serialize(Map.of("file", "missing.schem"))),
                Map.entry("NO_WORLD", "schem.paste " + Json.serialize(Map.of("file", "house.schem", "world", "nether"))),
                Map.entry("TOO_LARGE", "schem.paste " + Json.serialize(Map.of("file", "big.schem", "world", "world"))),
                Map.entry("OUT_OF_WORLD", "schem.paste " + Json.serialize(Map.of("file", "house.schem", "world", "world", "y", 319))),
                Map.entry("BAD_ROTATE", "schem.paste " + Json.serialize(Map.of("file", "house.schem", "world", "world", "rotate", 45))),
                Map.entry("PASTE_FAILED", "schem.paste " + Json.serialize(Map.of("file", "odd.schem", "world", "world", "x", 0, "y", 64, "z", 0))),
                Map.entry("BAD_ID", "schem.undo {\"id\":\"../schem-undo/x\"}"),
                Map.entry("BAD_REQUEST", "schem.paste {\"file\":"),
                Map.entry("BAD_REQUEST", "schem.undo {\"id\": {\"a\": 1}}"),
                Map.entry("BAD_REQUEST", "schem.paste " + Json.serialize(Map.of("file", "house.schem", "world", "world", "air", "yes"))),
                Map.entry("BAD_REQUEST", "schem.paste " + Json.serialize(Map.of("file", "house.schem", "world", "world", "air", 1))),
                Map.entry("BAD_ACTION", "schem.delete {}"));
        for (Map.Entry<String, String> c : cases) {
            Map<?, ?> reply = (Map<?, ?>) Json.parse(command("cpbridge " + c.getValue()));
            assertEquals(c.getKey(), reply.get("error"), c.getValue());
            assertTrue(reply.get("message") instanceof String);
        }
        assertEquals(before, pasteIds());
        assertEquals("minecraft:air", block("0 64 0"));
    }
}
