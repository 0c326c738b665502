package ru.obrevo.panel.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Распаковка и разбор NBT из файлов мира. */
final class NbtCodec {
    private static final int MAX_UNCOMPRESSED = 16 * 1024 * 1024;

    static byte[] decompress(byte[] data, int method) throws IOException {
        // 1=gzip, 2=zlib, 3=без сжатия.
        InputStream source = switch (method) {
            case 1 -> new GZIPInputStream(new ByteArrayInputStream(data));
            case 2 -> new InflaterInputStream(new ByteArrayInputStream(data));
            case 3 -> new ByteArrayInputStream(data);
            default -> throw new IOException("Сжатие этого чанка пока не поддерживается");
        };
        try (InputStream in = source; ByteArrayOutputStream result =
                new ByteArrayOutputStream(Math.min(data.length << 1, 64 * 1024))) {
            byte[] buffer = new byte[8 * 1024];
            int total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (read == 0) {
                    continue;
                }
                // The subtraction form avoids int overflow when the total is close to the limit.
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
     * A non-map value, including null, becomes an empty immutable map.
     */
    static Map asMap(Object value) {
        return value instanceof Map ? (Map) value : Map.of();
    }


    static Map readNbt(byte[] data) throws IOException {
        return parseRootTag(data, NbtFlags.LEVEL);
    }

    static Map readNbtLatest(byte[] data) throws IOException {
        return parseRootTag(data, NbtFlags.CHUNK);
    }

    private static Map parseRootTag(byte[] data, int flags) throws IOException {
        // The same 16 MiB limit as the decompressor, so a parse never covers more than one bounded
        // buffer.
        if (data.length > MAX_UNCOMPRESSED) {
            throw new IOException("NBT превышает 16 МБ");
        }
        NbtParser reader = new NbtParser(data);
        // Tag type 10 is the compound tag.
        if (reader.readTagType() != 10) {
            throw new IOException("Корень NBT должен быть составным");
        }
        reader.skipRootName();
        Map root = reader.readCompound(flags, 0);
        // Trailing bytes after the root make the whole input invalid. They are not ignored.
        if (reader.buffer.hasRemaining()) {
            throw new IOException("Лишние данные после корня NBT");
        }
        return root;
    }

    // Какое состояние разбора получает дочерний тег с этим именем.
    private static int tagFlags(int parent, String name) {
        switch (parent - 1) {
            case 0:
                return name.equals("Data") ? NbtFlags.LEVEL_DATA : 0;
            case 1:
                return switch (name) {
                    case "DataVersion", "SpawnX", "SpawnY", "SpawnZ", "LevelName" -> NbtFlags.LEVEL_DATA;
                    case "WorldGenSettings" -> NbtFlags.WORLD_GEN;
                    default -> 0;
                };
            case 2:
                return name.equals("dimensions") ? NbtFlags.DIMENSIONS : 0;
            case 3:
                // Every child of dimensions, whatever its name, is treated as a single dimension.
                return NbtFlags.DIMENSION;
            case 4:
                return name.equals("type") ? NbtFlags.DIMENSION_TYPE : 0;
            case 5:
                return name.equals("min_y") || name.equals("height") ? NbtFlags.DIMENSION_TYPE : 0;
            case 6:
                return switch (name) {
                    case "DataVersion", "xPos", "zPos" -> NbtFlags.CHUNK;
                    case "sections" -> NbtFlags.SECTION;
                    default -> 0;
                };
            case 7:
                return switch (name) {
                    case "Y" -> NbtFlags.SECTION;
                    case "block_states" -> NbtFlags.BLOCK_STATES;
                    default -> 0;
                };
            case 8:
                if (name.equals("palette")) {
                    return NbtFlags.PALETTE;
                }
                return name.equals("data") ? NbtFlags.BLOCK_STATES : 0;
            case 9:
                return name.equals("Name") ? NbtFlags.PALETTE : 0;
            default:
                throw new IncompatibleClassChangeError();
        }
    }
}
