// Stand-in for WorldEdit's Sponge schematic format (.schem): reads and writes clipboards as gzip-compressed NBT.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BlockState;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The block part of a version 2 Sponge schematic: a gzip-compressed NBT compound "Schematic" with Version (int 2),
 * DataVersion (int), Width, Height, Length (shorts, read unsigned), Offset (int[3]: the minimum corner relative to
 * the clipboard origin), PaletteMax (int), Palette (compound: block state text to index) and BlockData (bytes: one
 * varint palette index per block, in the order x, then z, then y). Other tags (block entities, entities, biomes,
 * metadata) are skipped on reading and not written.
 */
final class SpongeSchematicFormat implements ClipboardFormat {
    /**
     * A fixed number is written into every schematic here, whereas WorldEdit takes the data
     * version from the platform it runs on.
     */
    private static final int DATA_VERSION = 4189; // Minecraft 1.21.4, the stand-in server's version

    @Override
    public ClipboardReader getReader(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        return new ClipboardReader() {
            @Override
            public Clipboard read() throws IOException {
                if (data.readByte() != 10) throw new IOException("Not an NBT compound");
                data.readUTF();
                return clipboard(compound(readTag(data, 10, 0)));
            }

            @Override
            public void close() throws IOException {
                data.close();
            }
        };
    }

    @Override
    public ClipboardWriter getWriter(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out));
        return new ClipboardWriter() {
            @Override
            public void write(Clipboard clipboard) throws IOException {
                data.writeByte(10);
                data.writeUTF("Schematic");
                writeTag(data, nbt(clipboard));
            }

            @Override
            public void close() throws IOException {
                data.close();
            }
        };
    }

    private static Clipboard clipboard(Map<String, Object> root) throws IOException {
        // Only version 2 is accepted here, while WorldEdit's built-in Sponge formats also read
        // versions 1 and 3.
        if (!Integer.valueOf(2).equals(root.get("Version"))) throw new IOException("Only version 2 schematics are supported");
        int width = Short.toUnsignedInt(get(root, "Width", Short.class)), height = Short.toUnsignedInt(get(root, "Height", Short.class)),
                length = Short.toUnsignedInt(get(root, "Length", Short.class));
        if (width == 0 || height == 0 || length == 0) throw new IOException("Empty schematic");
        int[] offset = root.containsKey("Offset") ? get(root, "Offset", int[].class) : new int[3];
        if (offset.length != 3) throw new IOException("Offset needs three values");
        Map<Integer, BlockState> palette = new HashMap<>();
        for (Map.Entry<String, Object> entry : compound(get(root, "Palette", Map.class)).entrySet()) {
            if (!(entry.getValue() instanceof Integer index)) throw new IOException("Bad palette entry " + entry.getKey());
            // Any key text becomes a block state here, with no check that such a block exists,
            // whereas WorldEdit parses each palette key as a block state.
            palette.put(index, BlockState.of(entry.getKey()));
        }
        BlockVector3 min = BlockVector3.at(offset[0], offset[1], offset[2]);
        var clipboard = new BlockArrayClipboard(new CuboidRegion(null, min, min.add(width - 1, height - 1, length - 1)));
        clipboard.setOrigin(BlockVector3.at(0, 0, 0));
        byte[] blocks = get(root, "BlockData", byte[].class);
        int at = 0;
        long volume = (long) width * height * length;
        for (long i = 0; i < volume; i++) {
            int value = 0;
            for (int shift = 0; ; shift += 7) {
                if (at >= blocks.length || shift > 28) throw new IOException("BlockData is short or damaged");
                byte b = blocks[at++];
                value |= (b & 0x7f) << shift;
                if (b >= 0) break;
            }
            BlockState state = palette.get(value);
            if (state == null) throw new IOException("BlockData names palette index " + value + " that the palette lacks");
            int x = (int) (i % width), z = (int) (i / width % length), y = (int) (i / ((long) width * length));
            clipboard.setBlock(min.add(x, y, z), state);
        }
        return clipboard;
    }

    private static Map<String, Object> nbt(Clipboard clipboard) throws IOException {
        BlockVector3 size = clipboard.getDimensions(), min = clipboard.getMinimumPoint();
        if (size.x() > 0xffff || size.y() > 0xffff || size.z() > 0xffff) throw new IOException("Too large for a schematic");
        Map<String, Object> palette = new LinkedHashMap<>();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int y = 0; y < size.y(); y++) {
            for (int z = 0; z < size.z(); z++) {
                for (int x = 0; x < size.x(); x++) {
                    String state = clipboard.getBlock(min.add(x, y, z)).getAsString();
                    int value = (Integer) palette.computeIfAbsent(state, key -> palette.size());
                    for (; (value & ~0x7f) != 0; value >>>= 7) blocks.write(value & 0x7f | 0x80);
                    blocks.write(value);
                }
            }
        }
        BlockVector3 offset = min.subtract(clipboard.getOrigin());
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("Version", 2);
        root.put("DataVersion", DATA_VERSION);
        root.put("Width", (short) size.x());
        root.put("Height", (short) size.y());
        root.put("Length", (short) size.z());
        root.put("Offset", new int[] {offset.x(), offset.y(), offset.z()});
        root.put("PaletteMax", palette.size());
        root.put("Palette", palette);
        root.put("BlockData", blocks.toByteArray());
        return root;
    }

    private static <T> T get(Map<String, Object> compound, String name, Class<T> type) throws IOException {
        Object value = compound.get(name);
        if (!type.isInstance(value)) throw new IOException("Missing or wrong tag " + name);
        return type.cast(value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(Object value) {
        return (Map<String, Object>) value;
    }

    /** One tag's payload as Byte, Short, Integer, Long, Float, Double, byte[], String, List, Map, int[] or long[]. */
    private static Object readTag(DataInputStream in, int type, int depth) throws IOException {
        if (depth > 64) throw new IOException("NBT nested too deep");
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: {
                int n = count(in);
                byte[] bytes = in.readNBytes(n);
                if (bytes.length != n) throw new IOException("NBT ends early");
                return bytes;
            }
            case 8: return in.readUTF();
            case 9: {
                int elementType = in.readByte();
                List<Object> list = new ArrayList<>();
                for (int i = count(in); i > 0; i--) list.add(readTag(in, elementType, depth + 1));
                return list;
            }
            case 10: {
                Map<String, Object> map = new LinkedHashMap<>();
                for (int t; (t = in.readByte()) != 0; ) map.put(in.readUTF(), readTag(in, t, depth + 1));
                return map;
            }
            case 11: {
                int[] values = new int[count(in)];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return values;
            }
            case 12: {
                long[] values = new long[count(in)];
                for (int i = 0; i < values.length; i++) values[i] = in.readLong();
                return values;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 64 << 20) throw new IOException("Bad NBT length " + n);
        return n;
    }

    /** The payload of a compound, an int, a short, a string, byte[] or int[] (what the writer puts in). */
    private static void writeTag(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object v = entry.getValue();
                out.writeByte(v instanceof Map ? 10 : v instanceof Integer ? 3 : v instanceof Short ? 2
                        : v instanceof String ? 8 : v instanceof byte[] ? 7 : 11);
                out.writeUTF((String) entry.getKey());
                writeTag(out, v);
            }
            out.writeByte(0);
        } else if (value instanceof Integer i) {
            out.writeInt(i);
        } else if (value instanceof Short s) {
            out.writeShort(s);
        } else if (value instanceof String s) {
            out.writeUTF(s);
        } else if (value instanceof byte[] bytes) {
            out.writeInt(bytes.length);
            out.write(bytes);
        } else {
            int[] ints = (int[]) value;
            out.writeInt(ints.length);
            for (int i : ints) out.writeInt(i);
        }
    }
}
