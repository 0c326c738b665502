/*
 * Extracts a few fields from a gzip-compressed player NBT file: position, dimension, world UUID
 * and the bukkit first and last played times. Every other tag is skipped. One reader instance
 * exists per parse. Its readCount is shared by readCompound and skipTag, so the depth limit, the
 * 100000 tag limit and the array-length checks against the remaining bytes together bound the
 * work.
 */
package ru.obrevo.panel.agent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class PlayerNbtReader {
    private final DataInputStream in;
    /**
     * Counts every compound and skipped tag visited during one parse.
     */
    private int readCount;

    private PlayerNbtReader(byte[] data) {
        this.in = new DataInputStream(new ByteArrayInputStream(data));
    }

    static Map parsePlayerNbt(byte[] gzip) throws IOException {
        byte[] data = NbtCodec.decompress(gzip, 1);
        // The cap is 4 MiB (4 * 1024 * 1024).
        if (data.length > 4194304) throw new IOException("Player NBT too large");
        PlayerNbtReader reader = new PlayerNbtReader(data);
        // The root must be a compound (tag type 10). Its name is read and discarded.
        if (reader.in.readUnsignedByte() != 10) throw new IOException("NBT root is not compound");
        reader.in.readUTF();
        Map out = new LinkedHashMap();
        reader.readCompound(out, "", 0);
        // For a byte-array stream, available() is exactly the number of unread bytes, so any
        // remainder means data after the root compound.
        if (reader.in.available() != 0) throw new IOException("Trailing player NBT");
        Object most = out.remove("_most");
        Object least = out.remove("_least");
        // The temporary _most and _least keys are always removed. A worldUuid is added only when
        // both halves were present as longs.
        if (most instanceof Number && least instanceof Number) {
            out.put("worldUuid", new UUID(((Number)most).longValue(), ((Number)least).longValue()).toString());
        }
        return out;
    }

    private void checkLimits(int depth) throws IOException {
        // Because of short-circuiting, readCount is incremented only when the depth check passes.
        if (depth > 32 || ++this.readCount > 100000) throw new IOException("Player NBT limit");
    }

    private void readCompound(Map out, String scope, int depth) throws IOException {
        this.checkLimits(depth);
        int type;
        // Tag type 0 ends a compound.
        while ((type = this.in.readUnsignedByte()) != 0) {
            String name = this.in.readUTF();
            // Pos must be a list of exactly 3 doubles (6) or floats (5). All three values are
            // consumed even when one is non-finite, in which case none of them is stored.
            if (scope.isEmpty() && name.equals("Pos") && type == 9) {
                int listType = this.in.readUnsignedByte();
                if (this.in.readInt() != 3 || listType != 6 && listType != 5) throw new IOException("Bad player position");
                double x = this.readFloatingValue(listType);
                double y = this.readFloatingValue(listType);
                double z = this.readFloatingValue(listType);
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
                    out.put("x", x);
                    out.put("y", y);
                    out.put("z", z);
                }
            } else if (!(!scope.isEmpty() || !name.equals("Dimension") || type != 8 && type != 3)) {
                out.put("world", type == 8 ? this.in.readUTF() : String.valueOf(this.in.readInt()));
            } else if (scope.isEmpty() && (name.equals("WorldUUIDMost") || name.equals("WorldUUIDLeast")) && type == 4) {
                out.put(name.endsWith("Most") ? "_most" : "_least", this.in.readLong());
            } else if (scope.isEmpty() && name.equals("bukkit") && type == 10) {
                // Only a root-level bukkit compound is entered. Its recognised fields are written
                // into the same output map.
                this.readCompound(out, "bukkit", depth + 1);
            } else if (scope.equals("bukkit") && (name.equals("firstPlayed") || name.equals("lastPlayed")) && type == 4) {
                long value = this.in.readLong();
                if (value > 0) {
                    try {
                        // Out-of-range epoch values make Instant throw, and that field is then
                        // omitted.
                        out.put(name.equals("firstPlayed") ? "firstSeen" : "lastSeen", Instant.ofEpochMilli(value).toString());
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // Tags with a recognised name but an unexpected type or scope are skipped like any
                // other.
                this.skipTag(type, depth + 1);
            }
        }
    }

    private double readFloatingValue(int type) throws IOException {
        // A float is widened to double.
        return type == 6 ? this.in.readDouble() : this.in.readFloat();
    }

    private int readArrayLength(int elementSize) throws IOException {
        int length = this.in.readInt();
        // Multiplying as a long prevents int overflow. For example, 1000 ints need 4000 remaining
        // bytes or the read fails at once.
        if (length < 0 || (long)length * elementSize > this.in.available()) throw new IOException("NBT array limit");
        return length;
    }

    private void skipBytes(long count) throws IOException {
        if (count < 0L || count > this.in.available()) throw new IOException("Truncated NBT");
        this.in.skipNBytes(count);
    }

    private void skipTag(int type, int depth) throws IOException {
        this.checkLimits(depth);
        // Fixed-size payloads: byte 1, short 2, int and float 4, long and double 8.
        switch (type) {
            case 1: {
                this.skipBytes(1L);
                break;
            }
            case 2: {
                this.skipBytes(2L);
                break;
            }
            case 3: 
            case 5: {
                this.skipBytes(4L);
                break;
            }
            case 4: 
            case 6: {
                this.skipBytes(8L);
                break;
            }
            case 7: {
                this.skipBytes(this.readArrayLength(1));
                break;
            }
            case 8: {
                this.in.readUTF();
                break;
            }
            case 9: {
                int childType = this.in.readUnsignedByte();
                int count = this.in.readInt();
                // Element types above 12 are rejected, and an End element type is allowed only for
                // an empty list.
                if (count < 0 || count > 100000 || childType > 12 || childType == 0 && count != 0) throw new IOException("NBT list limit");
                for (int i = 0; i < count; ++i) {
                    this.skipTag(childType, depth + 1);
                }
                break;
            }
            case 10: {
                int childType;
                while ((childType = this.in.readUnsignedByte()) != 0) {
                    this.in.readUTF();
                    this.skipTag(childType, depth + 1);
                }
                break;
            }
            case 11: {
                // A shift by 2 multiplies by 4 bytes per int. The length was already checked
                // against the remaining bytes.
                this.skipBytes((long)this.readArrayLength(4) << 2);
                break;
            }
            case 12: {
                this.skipBytes((long)this.readArrayLength(8) << 3);
                break;
            }
            default: {
                throw new IOException("Invalid NBT tag");
            }
        }
    }
}
