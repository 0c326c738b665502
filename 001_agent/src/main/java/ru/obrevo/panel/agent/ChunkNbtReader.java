/*
 * Walks one chunk's NBT byte array in a single forward pass and adds what it finds to a shared
 * ChunkStats. parse reads the root compound. In entities mode it hands the "Entities" list to
 * readEntries; otherwise it hands "block_entities" to readEntries and "sections" to readSections,
 * and skipPayload steps over every other tag. readSections gathers each section's Y, its palette
 * from readPalette and its packed block-state longs, then widens the stats Y range and adds a
 * redstone count. Every method shares one buffer position, so each must consume exactly its tag's
 * payload or all later reads fall out of step.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ChunkNbtReader {
    /**
     * Big-endian as NBT requires; its position is the only cursor, moved by every read and skip.
     */
    private final ByteBuffer buffer;
    private final ChunkStats stats;
    private final boolean entitiesMode;
    /**
     * Counts skipPayload calls across the whole reader and is never reset, so the 2,000,000 cap
     * bounds all skipping in one chunk, not one subtree.
     */
    private int nodeCount;

    ChunkNbtReader(byte[] data, ChunkStats stats, boolean entitiesMode) {
        this.buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        this.stats = stats;
        this.entitiesMode = entitiesMode;
    }

    /**
     * The root must be a compound (tag 10); its name is read and dropped. A buffer that ends
     * before the closing end tag fails with a BufferUnderflowException rather than an IOException.
     */
    void parse() throws IOException {
        int rootType = readUnsignedByte();
        if (rootType != 10) {
            throw new IOException("root");
        }
        readString();
        int type;
        while ((type = readUnsignedByte()) != 0) {
            String name = readString();
            if (type == 9 && name.equals("block_entities") && !entitiesMode) {
                readEntries(stats.topBlockEntityCounts, false);
            } else if (type == 9 && name.equals("Entities") && entitiesMode) {
                readEntries(stats.topEntityCounts, true);
            } else if (type == 9 && name.equals("sections") && !entitiesMode) {
                readSections();
            } else {
                skipPayload(type, 1);
            }
        }
    }

    /**
     * Entered just after a list tag's name: reads the element type and length, then walks the
     * elements.
     */
    private void readEntries(Map<String, Integer> counts, boolean entities) throws IOException {
        int elementType = readUnsignedByte();
        int size = buffer.getInt();
        if (size < 0) {
            throw new IOException("count");
        }
        // The total grows by the whole list length, so non-compound elements and compounds without
        // a string id still count here while adding nothing to counts.
        if (entities) {
            stats.entityCount += size;
        } else {
            stats.blockEntityCount += size;
        }
        for (int i = 0; i < size; i++) {
            if (elementType != 10) {
                skipPayload(elementType, 2);
                continue;
            }
            String id = null;
            int type;
            while ((type = readUnsignedByte()) != 0) {
                String name = readString();
                if (type == 8 && name.equals("id")) {
                    id = readString();
                } else {
                    skipPayload(type, 3);
                }
            }
            if (id != null) {
                counts.merge(id, 1, Integer::sum);
            }
        }
    }

    private void readSections() throws IOException {
        int elementType = readUnsignedByte();
        int size = buffer.getInt();
        if (size < 0 || size > 512) {
            throw new IOException("sections");
        }
        for (int s = 0; s < size; s++) {
            if (elementType != 10) {
                skipPayload(elementType, 2);
                continue;
            }
            Integer sectionY = null;
            List<String> palette = null;
            long[] blockStates = null;
            int type;
            while ((type = readUnsignedByte()) != 0) {
                String name = readString();
                // Y is a signed byte, so sections below zero keep their negative index.
                if (name.equals("Y") && type == 1) {
                    sectionY = (int) buffer.get();
                } else if (name.equals("block_states") && type == 10) {
                    int inner;
                    while ((inner = readUnsignedByte()) != 0) {
                        String innerName = readString();
                        if (innerName.equals("palette") && inner == 9) {
                            palette = readPalette();
                        } else if (innerName.equals("data") && inner == 12) {
                            // 4096 longs is enough for the 4096 cells even at one cell per long,
                            // so a longer array is refused.
                            int length = buffer.getInt();
                            if (length < 0 || length > 4096) {
                                throw new IOException("data");
                            }
                            blockStates = new long[length];
                            for (int i = 0; i < length; i++) {
                                blockStates[i] = buffer.getLong();
                            }
                        } else {
                            skipPayload(inner, 4);
                        }
                    }
                } else {
                    skipPayload(type, 3);
                }
            }
            // Only sections with a known Y and a palette that is not just air widen the range.
            // Example: Y = -4 gives minY candidate -64 and maxY candidate -64 + 15 = -49.
            if (sectionY != null && palette != null && !palette.isEmpty()
                    && (palette.size() != 1 || !palette.get(0).equals("minecraft:air"))) {
                stats.minY = Math.min(stats.minY, sectionY << 4);
                stats.maxY = Math.max(stats.maxY, (sectionY << 4) + 15);
            }
            // Redstone counting needs only a palette. Without a data array, countRedstoneBlocks
            // gives 4096 for a one-entry redstone palette and 0 for anything else.
            if (palette != null) {
                stats.redstoneCount += countRedstoneBlocks(palette, blockStates);
            }
        }
    }

    /**
     * Returns one name per palette index, so list positions match the indices packed in the data
     * array.
     */
    private List<String> readPalette() throws IOException {
        int elementType = readUnsignedByte();
        int size = buffer.getInt();
        if (size < 0 || size > 4096) {
            throw new IOException("palette");
        }
        List<String> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            String name = null;
            if (elementType != 10) {
                skipPayload(elementType, 5);
                // An empty name keeps the slot, so later entries do not shift down.
                result.add("");
                continue;
            }
            int type;
            while ((type = readUnsignedByte()) != 0) {
                String key = readString();
                if (type == 8 && key.equals("Name")) {
                    name = readString();
                } else {
                    skipPayload(type, 6);
                }
            }
            result.add(name == null ? "" : name);
        }
        return result;
    }

    /**
     * This counts cells whose palette entry is in RegionScanner.redstoneBlocks,
     * out of the 16x16x16 = 4096 cells of a section.
     */
    private static int countRedstoneBlocks(List<String> palette, long[] data) {
        // special[i] marks palette index i as a redstone block; if none is marked, decoding is
        // skipped.
        boolean[] special = new boolean[palette.size()];
        boolean hasSpecial = false;
        for (int i = 0; i < palette.size(); i++) {
            if (RegionScanner.redstoneBlocks.contains(palette.get(i))) {
                special[i] = true;
                hasSpecial = true;
            }
        }
        if (!hasSpecial) {
            return 0;
        }
        if (palette.size() == 1) {
            return 4096;
        }
        if (data == null || data.length == 0) {
            return 0;
        }
        // Width is the bits needed for the highest index, at least 4. Palette of 5: index 4 needs
        // 3 bits, raised to 4, so 16 entries per long and mask 0xF. Palette of 20: index 19 needs
        // 5 bits, so 12 entries per long with the top 4 bits unused.
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1L;
        int count = 0;
        for (int index = 0; index < 4096; index++) {
            // Entries never span two longs: with 5 bits, cell 13 sits in long 1 at shift (13 % 12)
            // * 5 = 5.
            int longIndex = index / perLong;
            // A short data array ends the scan; the remaining cells are not counted.
            if (longIndex >= data.length) {
                break;
            }
            int entry = (int) ((data[longIndex] >>> ((index % perLong) * bits)) & mask);
            // An index beyond the palette, which spare bits can hold, is ignored instead of
            // throwing.
            if (entry < special.length && special[entry]) {
                count++;
            }
        }
        return count;
    }

    private int readUnsignedByte() {
        return buffer.get() & 255;
    }

    /**
     * The length is an unsigned short prefix. Bytes are decoded straight from the backing array,
     * whose indices match buffer positions because the constructor wraps data from offset 0.
     */
    private String readString() {
        int length = buffer.getShort() & 0xffff;
        String value = new String(buffer.array(), buffer.position(), length, StandardCharsets.UTF_8);
        buffer.position(buffer.position() + length);
        return value;
    }

    /**
     * Advances past one payload without keeping it, recursing into lists and compounds with depth
     * + 1. It throws past depth 64 or once total calls exceed 2,000,000.
     */
    private void skipPayload(int type, int depth) throws IOException {
        if (depth > 64 || ++nodeCount > 2_000_000) {
            throw new IOException("deep");
        }
        switch (type) {
            case 1 -> buffer.position(buffer.position() + 1);
            case 2 -> buffer.position(buffer.position() + 2);
            case 3, 5 -> buffer.position(buffer.position() + 4);
            case 4, 6 -> buffer.position(buffer.position() + 8);
            case 7 -> {
                int length = buffer.getInt();
                buffer.position(buffer.position() + length);
            }
            case 8 -> {
                int length = buffer.getShort() & 0xffff;
                buffer.position(buffer.position() + length);
            }
            case 9 -> {
                int elementType = readUnsignedByte();
                int length = buffer.getInt();
                if (length < 0) {
                    throw new IOException("list");
                }
                for (int i = 0; i < length; i++) {
                    skipPayload(elementType, depth + 1);
                }
            }
            case 10 -> {
                int child;
                while ((child = readUnsignedByte()) != 0) {
                    readString();
                    skipPayload(child, depth + 1);
                }
            }
            case 11 -> {
                int length = buffer.getInt();
                buffer.position(buffer.position() + (length << 2));
            }
            case 12 -> {
                int length = buffer.getInt();
                buffer.position(buffer.position() + (length << 3));
            }
            default -> throw new IOException("type");
        }
    }
}
