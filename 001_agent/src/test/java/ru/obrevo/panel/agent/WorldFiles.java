/*
 * Builds Minecraft world files as bytes for tests. nbt() writes a root compound through
 * writePayload(), which recurses over maps, lists and arrays and asks type() for each value's tag
 * ID; writeGzip() stores such bytes as a gzip file like level.dat. chunk() and section() build the
 * chunk compounds that writeRegion() deflates and packs into 4096-byte sectors after an 8 KiB
 * header. Compound entries and region sectors follow the given maps' iteration order, which Map.of
 * leaves unspecified.
 */
package ru.obrevo.panel.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/** Test helper: NBT, gzip NBT files and Anvil region files written the way the game writes them. */
final class WorldFiles {
    /** A root compound with an empty name; tag types follow the Java types (Byte, Integer, long[], List, Map...). */
    static byte[] nbt(Map<String, ?> root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tag ID 10 is a compound; writeUTF writes the name as a two-byte length followed by its
        // bytes.
        out.writeByte(10);
        out.writeUTF("");
        writePayload(out, root);
        return bytes.toByteArray();
    }

    /**
     * Parent folders are created first; closing the gzip stream writes its trailer, and the file
     * is complete only then.
     */
    static void writeGzip(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(file))) {
            out.write(data);
        }
    }

    /** A region file with zlib-compressed chunks; the key is the chunk's local index x + 32 * z. */
    static void writeRegion(Path file, Map<Integer, byte[]> chunks) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The header holds 1024 four-byte locations, then 1024 four-byte timestamps that stay
        // zero.
        byte[] header = new byte[8192];
        // Chunk data starts at sector 2, since the header fills sectors 0 and 1.
        int sector = 2;
        for (Map.Entry<Integer, byte[]> chunk : chunks.entrySet()) {
            ByteArrayOutputStream zlib = new ByteArrayOutputStream();
            // The deflater is closed before zlib.size() is read, so the size counts the finished
            // stream.
            try (OutputStream out = new DeflaterOutputStream(zlib)) {
                out.write(chunk.getValue());
            }
            DataOutputStream out = new DataOutputStream(body);
            // The length counts the compression-type byte plus the data, hence + 1; type 2 is
            // zlib.
            out.writeInt(zlib.size() + 1);
            out.writeByte(2);
            zlib.writeTo(out);
            // Rounds the 4-byte length, the type byte and the data up to whole sectors, then pads
            // with zeros; a 5000-byte stream gives (5000 + 5 + 4095) / 4096 = 2 sectors and 8192 -
            // 5005 = 3187 zero bytes.
            int sectors = (zlib.size() + 5 + 4095) / 4096;
            out.write(new byte[sectors * 4096 - zlib.size() - 5]);
            // The sector offset sits above the low 8 bits, which hold the sector count; the first
            // one-sector chunk gives 2 << 8 | 1 = 0x201, written big-endian as 00 00 02 01.
            int location = sector << 8 | sectors;
            for (int i = 0; i < 4; i++) {
                // Key k fills header bytes 4k to 4k + 3, so keys must lie in 0..1023.
                header[chunk.getKey() * 4 + i] = (byte) (location >>> (24 - 8 * i));
            }
            sector += sectors;
        }
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            out.write(header);
            body.writeTo(out);
        }
    }

    /** A 1.18+ chunk; each section is {Y: byte, block_states: {palette: [{Name}], data?: long[]}}. */
    static byte[] chunk(int cx, int cz, List<Map<String, Object>> sections) throws IOException {
        return nbt(Map.of("DataVersion", 3955, "xPos", cx, "zPos", cz, "Status", "minecraft:full",
                "sections", sections));
    }

    static Map<String, Object> section(int y, List<String> palette, long[] data) {
        // With data null the section has only a palette, as for a section of one block kind.
        Map<String, Object> states = data == null
                ? Map.of("palette", palette.stream().map(name -> Map.of("Name", name)).toList())
                : Map.of("palette", palette.stream().map(name -> Map.of("Name", name)).toList(), "data", data);
        // Y is cast to byte so that type() writes it as a byte tag, not an int.
        return Map.of("Y", (byte) y, "block_states", states);
    }

    /**
     * Any value of another class, null included, fails every check and is rejected.
     */
    private static int type(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof Short) return 2;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        if (value instanceof Double) return 6;
        if (value instanceof byte[]) return 7;
        if (value instanceof String) return 8;
        if (value instanceof List) return 9;
        if (value instanceof Map) return 10;
        if (value instanceof int[]) return 11;
        if (value instanceof long[]) return 12;
        throw new IllegalArgumentException("no NBT tag for " + value);
    }

    /**
     * Writes only the payload; a compound writes each entry's tag ID, name and payload and ends
     * with tag 0.
     */
    private static void writePayload(DataOutputStream out, Object value) throws IOException {
        switch (type(value)) {
            case 1 -> out.writeByte((Byte) value);
            case 2 -> out.writeShort((Short) value);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 7 -> {
                out.writeInt(((byte[]) value).length);
                out.write((byte[]) value);
            }
            case 8 -> out.writeUTF((String) value);
            case 9 -> {
                List<?> list = (List<?>) value;
                // The list's element type comes from its first element alone; an empty list gets
                // type 0.
                out.writeByte(list.isEmpty() ? 0 : type(list.get(0)));
                out.writeInt(list.size());
                for (Object element : list) {
                    writePayload(out, element);
                }
            }
            case 10 -> {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.writeByte(type(entry.getValue()));
                    out.writeUTF((String) entry.getKey());
                    writePayload(out, entry.getValue());
                }
                out.writeByte(0);
            }
            case 11 -> {
                out.writeInt(((int[]) value).length);
                for (int v : (int[]) value) out.writeInt(v);
            }
            // Only long[] reaches this branch, because type() throws for anything past tag 12.
            default -> {
                out.writeInt(((long[]) value).length);
                for (long v : (long[]) value) out.writeLong(v);
            }
        }
    }
}
