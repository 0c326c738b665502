/*
 * Reads a region file, either to list which chunk slots are filled or to load one chunk. The
 * header must be at least 8192 bytes, and its first 1024 four-byte entries are chunk locations.
 * Both methods check the path with the guard as given and again after toRealPath resolves links,
 * then open the file read-only. readChunk finds the slot for the chunk coordinates, checks the
 * sector reference against the file size, and passes the payload to NbtCodec to decompress and
 * parse.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/** Читает заголовок и чанки файла региона. */
final class AnvilReader {
    /**
     * Returns the indexes of non-zero location entries in ascending order, stopping once limit are
     * found. A negative limit gives an empty array and any limit above 1024 is capped. For
     * example, limit 3 with entries 5, 40, 900 and 901 set returns [5, 40, 900].
     */
    static int[] listPresentChunks(PathGuard guard, Path regionFile, int limit) throws IOException {
        Path resolved = guard.checkInside(regionFile);
        Path target = resolved.toRealPath();
        guard.checkInside(target);
        try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "r")) {
            // A file shorter than the full header is rejected, even though only the first 4096
            // bytes are read here.
            if (file.length() < 8192L) {
                throw new IOException("Заголовок региона оборван");
            }
            int[] result = new int[Math.min(1024, Math.max(0, limit))];
            int used = 0;
            for (int index = 0; index < 1024 && used < result.length; index++) {
                // Each readInt advances four bytes, so the loop index is the entry index without
                // any seek; zero marks an empty slot.
                if (file.readInt() != 0) {
                    result[used++] = index;
                }
            }
            return Arrays.copyOf(result, used);
        }
    }

    /**
     * Returns null when the file does not exist or the slot is empty; a bad reference, bad length
     * or unsupported compression throws IOException instead.
     */
    static Map readChunk(PathGuard guard, Path regionFile, int chunkX, int chunkZ) throws IOException {
        Path requested = guard.checkInside(regionFile);
        if (!Files.exists(requested)) {
            return null;
        }
        Path target = guard.checkInside(requested.toRealPath());

        try (RandomAccessFile file = new RandomAccessFile(target.toFile(), "r")) {
            long fileSize = file.length();
            if (fileSize < 8192L) {
                throw new IOException("Заголовок региона оборван");
            }
            // floorMod makes negative coordinates valid. For example, chunkX = -1 and chunkZ = 0
            // give index 31.
            int localIndex = Math.floorMod(chunkX, 32) + (Math.floorMod(chunkZ, 32) << 5);
            file.seek((long) localIndex << 2);
            int location = file.readInt();
            // The top three bytes give the offset in 4096-byte sectors and the low byte gives the
            // count. For example, 0x00000301 gives offset 3 and count 1, so the payload starts at
            // byte 12288.
            int sectorOffset = location >>> 8;
            int sectorCount = location & 255;
            if (sectorOffset == 0 && sectorCount == 0) {
                return null;
            }
            // Sectors 0 and 1 are the 8192-byte header itself, so an offset below 2 would point
            // into it.
            if (sectorOffset < 2 || sectorCount == 0) {
                throw new IOException("Неверная ссылка на сектор чанка");
            }
            long payloadPosition = (long) sectorOffset << 12;
            // The arithmetic is done in long so it cannot overflow; the whole declared sector run
            // must lie inside the file.
            if (payloadPosition + ((long) sectorCount << 12) > fileSize) {
                throw new IOException("Сектор чанка выходит за границы региона");
            }
            file.seek(payloadPosition);
            int declaredLength = file.readInt();
            // The length counts the compression byte plus the data, and it must fit in the sectors
            // after its own four-byte field.
            if (declaredLength <= 0 || declaredLength > (sectorCount << 12) - 4) {
                throw new IOException("Неверная длина чанка");
            }
            int compression = file.readUnsignedByte();
            // Bit 128 is tested before the method range, so data stored outside the file gets its
            // own message.
            if ((compression & 128) != 0) {
                throw new IOException("Внешний файл чанка пока не поддерживается");
            }
            if (compression <= 0 || compression > 3) {
                throw new IOException("Сжатие этого чанка пока не поддерживается");
            }
            // The compression byte has already been read, so one byte fewer than declaredLength
            // remains.
            byte[] compressed = new byte[declaredLength - 1];
            file.readFully(compressed);
            return NbtCodec.readChunkNbt(NbtCodec.decompress(compressed, compression));
        }
    }
}
