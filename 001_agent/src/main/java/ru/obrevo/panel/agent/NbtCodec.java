/*
 * Decompresses world-file data and parses NBT into nested maps, keeping only the values a given
 * file type needs. decompress turns gzip, zlib or uncompressed input into a byte array capped at
 * 16 MiB. readNbt and readChunkNbt then parse a root compound starting in LEVEL or CHUNK state.
 * tagFlags works as a small state machine: each kept tag passes a new state to its children, and
 * state 0 makes the parser walk the bytes without building values.
 */
package ru.obrevo.panel.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Распаковка и разбор NBT из файлов мира. */
final class NbtCodec {
    /**
     * The same cap applies to decompressed output and to the parser's input.
     */
    private static final int MAX_UNCOMPRESSED = 16 * 1024 * 1024;

    static byte[] decompress(byte[] data, int method) throws IOException {
        // 1=gzip, 2=zlib, 3=без сжатия.
        InputStream source = switch (method) {
            case 1 -> new GZIPInputStream(new ByteArrayInputStream(data));
            case 2 -> new InflaterInputStream(new ByteArrayInputStream(data));
            case 3 -> new ByteArrayInputStream(data);
            default -> throw new IOException("Сжатие этого чанка пока не поддерживается");
        };
        // The initial buffer is twice the input size but at most 64 KiB; this only sizes the first
        // allocation.
        try (InputStream in = source; ByteArrayOutputStream result =
                new ByteArrayOutputStream(Math.min(data.length << 1, 64 * 1024))) {
            byte[] buffer = new byte[8 * 1024];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (read == 0) {
                    continue;
                }
                // The check is written as read > MAX - total, so no sum can overflow. Exactly 16
                // MiB passes, and one byte more fails.
                if (read > MAX_UNCOMPRESSED - total) {
                    throw new IOException("Распакованный NBT превышает 16 МБ");
                }
                result.write(buffer, 0, read);
                total += read;
            }
            return result.toByteArray();
        }
    }
    /**
     * Any non-map value, including null, becomes an empty immutable map, so lookups can be chained
     * without null checks.
     */
    static Map asMap(Object value) {
        return value instanceof Map ? (Map) value : Map.of();
    }


    static Map readNbt(byte[] data) throws IOException {
        return parseRootTag(data, NbtFlags.LEVEL);
    }

    static Map readChunkNbt(byte[] data) throws IOException {
        return parseRootTag(data, NbtFlags.CHUNK);
    }

    /**
     * The root must be a compound (type 10). Its name is read and dropped, and any bytes after its
     * end tag are rejected.
     */
    private static Map parseRootTag(byte[] data, int flags) throws IOException {
        if (data.length > MAX_UNCOMPRESSED) {
            throw new IOException("NBT превышает 16 МБ");
        }
        NbtParser reader = new NbtParser(data);
        if (reader.readTagType() != 10) {
            throw new IOException("Корень NBT должен быть составным");
        }
        reader.skipRootName();
        Map root = reader.readCompound(flags, 0);
        if (reader.buffer.hasRemaining()) {
            throw new IOException("Лишние данные после корня NBT");
        }
        return root;
    }

    // Какое состояние разбора получает дочерний тег с этим именем.
    private static int tagFlags(int parent, String name) {
        // In CHUNK state the root keeps DataVersion, xPos, zPos and sections. Each section gets
        // SECTION state and keeps Y and block_states. block_states keeps palette and data, and
        // each palette entry keeps only Name.
        switch (parent) {
            case NbtFlags.LEVEL:
                return name.equals("Data") ? NbtFlags.LEVEL_DATA : 0;
            case NbtFlags.LEVEL_DATA:
                return switch (name) {
                    case "DataVersion", "SpawnX", "SpawnY", "SpawnZ", "LevelName" -> NbtFlags.LEVEL_DATA;
                    case "WorldGenSettings" -> NbtFlags.WORLD_GEN;
                    default -> 0;
                };
            case NbtFlags.WORLD_GEN:
                return name.equals("dimensions") ? NbtFlags.DIMENSIONS : 0;
            case NbtFlags.DIMENSIONS:
                // Every child of dimensions is kept whatever its name, and each one is read in
                // DIMENSION state.
                return NbtFlags.DIMENSION;
            case NbtFlags.DIMENSION:
                return name.equals("type") ? NbtFlags.DIMENSION_TYPE : 0;
            case NbtFlags.DIMENSION_TYPE:
                return name.equals("min_y") || name.equals("height") ? NbtFlags.DIMENSION_TYPE : 0;
            case NbtFlags.CHUNK:
                return switch (name) {
                    case "DataVersion", "xPos", "zPos" -> NbtFlags.CHUNK;
                    case "sections" -> NbtFlags.SECTION;
                    default -> 0;
                };
            case NbtFlags.SECTION:
                return switch (name) {
                    case "Y" -> NbtFlags.SECTION;
                    case "block_states" -> NbtFlags.BLOCK_STATES;
                    default -> 0;
                };
            case NbtFlags.BLOCK_STATES:
                if (name.equals("palette")) {
                    return NbtFlags.PALETTE;
                }
                return name.equals("data") ? NbtFlags.BLOCK_STATES : 0;
            case NbtFlags.PALETTE:
                return name.equals("Name") ? NbtFlags.PALETTE : 0;
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /** Состояния разбора: какой узел читается и какие его дочерние теги сохраняются; 0 — пропустить. */
    private static final class NbtFlags {
        /**
         * LEVEL is the starting state for level files, and only Data survives at the top.
         */
        static final int LEVEL = 1;
        static final int LEVEL_DATA = 2;
        static final int WORLD_GEN = 3;
        static final int DIMENSIONS = 4;
        static final int DIMENSION = 5;
        static final int DIMENSION_TYPE = 6;
        static final int CHUNK = 7;
        static final int SECTION = 8;
        static final int BLOCK_STATES = 9;
        static final int PALETTE = 10;
    }

    /**
     * Reads big-endian NBT and keeps only the children that tagFlags names; skipped tags are walked
     * without building values. Every malformed input is an IOException.
     */
    private static final class NbtParser {
        /**
         * These limits stop deeply nested or huge input. Each payload read counts as one node,
         * including list elements and skipped tags.
         */
        private static final int MAX_DEPTH = 64;
        private static final int MAX_NODES = 2_000_000;
        /**
         * The raw array is kept alongside the buffer so readString can give a slice of it to
         * DataInputStream.
         */
        private final byte[] data;
        final ByteBuffer buffer;
        private int nodeCount;

        NbtParser(byte[] data) {
            this.data = data;
            this.buffer = ByteBuffer.wrap(data);
        }

        int readTagType() throws IOException {
            need(1);
            return buffer.get() & 0xFF;
        }

        void skipRootName() throws IOException {
            readString();
        }

        Map readCompound(int flags, int depth) throws IOException {
            Map<String, Object> result = new LinkedHashMap<>();
            int type;
            while ((type = readTagType()) != 0) {
                String name = readString();
                // Once a compound is in state 0, every descendant stays 0, so a skipped subtree
                // never calls tagFlags.
                int child = flags == 0 ? 0 : tagFlags(flags, name);
                // Dropped payloads are still read, because they must be consumed to reach the next
                // tag.
                Object value = readPayload(type, child, depth + 1);
                if (child != 0) {
                    result.put(name, value);
                }
            }
            return result;
        }

        // With flags 0 the payload is walked and null is returned.
        private Object readPayload(int type, int flags, int depth) throws IOException {
            // depth is 1 for the root's children and grows with each compound or list level;
            // nodeCount covers the whole parse.
            if (depth > MAX_DEPTH || ++nodeCount > MAX_NODES) {
                throw new IOException("NBT слишком глубокий или слишком большой");
            }
            switch (type) {
                case 1:
                    need(1);
                    return buffer.get();
                case 2:
                    need(2);
                    return buffer.getShort();
                case 3:
                    need(4);
                    return buffer.getInt();
                case 4:
                    need(8);
                    return buffer.getLong();
                case 5:
                    need(4);
                    return buffer.getFloat();
                case 6:
                    need(8);
                    return buffer.getDouble();
                case 7: {
                    // The length is checked against the bytes left before anything is allocated.
                    int length = readLength(1);
                    if (flags == 0) {
                        skip(length);
                        return null;
                    }
                    byte[] values = new byte[length];
                    buffer.get(values);
                    return values;
                }
                case 8:
                    return readString();
                case 9: {
                    int elementType = readTagType();
                    int count = readLength(1);
                    // Element types above 12 are invalid, and a list of end tags is allowed only
                    // when it is empty.
                    if (elementType > 12 || elementType == 0 && count != 0) {
                        throw new IOException("Неверный список NBT");
                    }
                    // values stays null when skipping, so elements are walked but not collected
                    // and null is returned.
                    List<Object> values = flags == 0 ? null : new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // Compound elements are read with the list's own flag (sections, palette).
                        Object value = readPayload(elementType, flags, depth + 1);
                        if (values != null) {
                            values.add(value);
                        }
                    }
                    return values;
                }
                case 10:
                    return readCompound(flags, depth);
                case 11: {
                    int length = readLength(4);
                    if (flags == 0) {
                        // length * 4 cannot overflow, because readLength already checked it
                        // against the remaining bytes.
                        skip(length * 4);
                        return null;
                    }
                    int[] values = new int[length];
                    // asIntBuffer reads from the current position without moving the main buffer,
                    // so skip advances past the elements afterwards.
                    buffer.asIntBuffer().get(values);
                    skip(length * 4);
                    return values;
                }
                case 12: {
                    int length = readLength(8);
                    if (flags == 0) {
                        skip(length * 8);
                        return null;
                    }
                    long[] values = new long[length];
                    buffer.asLongBuffer().get(values);
                    skip(length * 8);
                    return values;
                }
                default:
                    throw new IOException("Неизвестный тип тега NBT: " + type);
            }
        }

        // An array or list length: not negative and not more elements than bytes left.
        private int readLength(int elementSize) throws IOException {
            need(4);
            int length = buffer.getInt();
            // The product is computed in long so a huge count cannot wrap. For example, 0x20000000
            // longs would be 4 GiB, which is always more than the bytes left.
            if (length < 0 || (long) length * elementSize > buffer.remaining()) {
                throw new IOException("Неверная длина в NBT");
            }
            return length;
        }

        // NBT strings are a u16 length and modified UTF-8, which is what readUTF reads.
        private String readString() throws IOException {
            need(2);
            // start is the position of the two-byte length, so the stream given to readUTF
            // includes its own length prefix.
            int start = buffer.position();
            int length = buffer.getShort() & 0xFFFF;
            skip(length);
            return new DataInputStream(new ByteArrayInputStream(data, start, length + 2)).readUTF();
        }

        private void skip(int count) throws IOException {
            need(count);
            buffer.position(buffer.position() + count);
        }

        private void need(int count) throws IOException {
            if (count > buffer.remaining()) {
                throw new IOException("NBT оборван");
            }
        }
    }
}
