/*
 * Asks a server for its status over the server-list protocol and turns the JSON reply into a
 * LiveStatus. ping connects with 1.5-second connect and read timeouts, then sends a handshake and
 * a status request as length-prefixed packets. It reads the JSON string and parses it. An I/O or
 * runtime failure, an oversized reply, or JSON without a players object all give null.
 */
package ru.obrevo.panel.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Запрашивает статус сервера по протоколу списка серверов. */
final class ServerPinger {
    static LiveStatus ping(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 1500);
            socket.setSoTimeout(1500);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // Each packet is written as a VarInt length followed by its body. The status request
            // is an empty packet with id 0.
            writeByteArray(out, buildHandshakePacket(port));
            writeByteArray(out, new byte[] {0}); // запрос статуса

            DataInputStream in = new DataInputStream(socket.getInputStream());
            readVarInt(in); // длина пакета, значение уже не нужно
            readVarInt(in); // id пакета ответа
            int jsonLength = readVarInt(in);
            // A negative length from a wrapped VarInt, or a reply longer than 1 MiB, is treated as
            // failure.
            if (jsonLength < 0 || jsonLength > 1_048_576) {
                return null;
            }
            String json = new String(in.readNBytes(jsonLength), StandardCharsets.UTF_8);
            return parseStatusJson(json);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static byte[] buildHandshakePacket(int port) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeByte(0); // id пакета рукопожатия
        // writeVarInt shifts without sign, so -1 goes out as five bytes: ff ff ff ff 0f.
        writeVarInt(out, -1); // версия протокола не указана
        byte[] address = "127.0.0.1".getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, address.length);
        out.write(address);
        // The port is sent as a big-endian 16-bit value.
        out.writeShort(port);
        writeVarInt(out, 1); // следующее состояние — запрос статуса
        return body.toByteArray();
    }

    private static void writeByteArray(DataOutputStream out, byte[] payload) throws IOException {
        writeVarInt(out, payload.length);
        out.write(payload);
        out.flush();
    }

    /**
     * Writes seven bits per byte, lowest group first, with the high bit set while more bytes
     * follow. For example, 300 becomes ac 02.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            out.writeByte((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        out.writeByte(remaining);
    }

    /**
     * Reads at most five bytes, with shifts 0 to 28, and a sixth continuation is refused. Bits
     * from the fifth byte that fall beyond 32 are lost in the int shift.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int next = in.readUnsignedByte();
            result |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("Слишком длинное число");
    }

    @SuppressWarnings("unchecked")
    private static LiveStatus parseStatusJson(String json) {
        Object parsed = Json.parse(json);
        if (!(parsed instanceof Map)) {
            return null;
        }
        Map<String, Object> root = (Map<String, Object>) parsed;
        Object players = root.get("players");
        if (!(players instanceof Map)) {
            return null;
        }
        Map<String, Object> playerMap = (Map<String, Object>) players;
        Object versionRaw = root.get("version");
        // A non-map version gives an empty string. String.valueOf turns a missing name into the
        // text "null".
        String version = versionRaw instanceof Map
                ? String.valueOf(((Map<String, Object>) versionRaw).get("name")) : "";
        List<String> nicks = new ArrayList<>();
        Object sample = playerMap.get("sample");
        if (sample instanceof List) {
            for (Object entry : (List<Object>) sample) {
                // Sample entries without a name are skipped, and names are taken with toString.
                if (entry instanceof Map && ((Map<String, Object>) entry).get("name") != null) {
                    nicks.add(((Map<String, Object>) entry).get("name").toString());
                }
            }
        }
        return new LiveStatus(toInt(playerMap.get("online")), toInt(playerMap.get("max")), version, nicks);
    }

    /**
     * Missing or non-numeric counts read as 0, and fractional values are truncated by intValue.
     */
    private static int toInt(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** Ответ на пинг списка серверов: игроки, максимум, версия и имена из образца. */
    record LiveStatus(int playersOnline, int playersMax, String version, List<String> players) {
    }
}
