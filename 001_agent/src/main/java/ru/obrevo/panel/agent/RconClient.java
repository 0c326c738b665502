package ru.obrevo.panel.agent;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Реализация RCON Source-протокола на стороне агента для команд запущенного сервера. */
final class RconClient {
    /**
     * Packet type codes follow the Source RCON protocol; the server reuses value 2 for both exec
     * commands and auth responses.
     */
    private static final int AUTH = 3;
    private static final int EXECCOMMAND = 2;
    private static final int RESPONSE_VALUE = 0;
    /**
     * Caps outgoing bodies and also every incoming packet length, so a single packet can never
     * exceed 4 MiB.
     */
    private static final int MAX_COMMAND = 4 * 1024 * 1024;
    private static final int MAX_RESPONSE = 64 * 1024 * 1024;
    /**
     * Bounds the loop even if the server never answers the probe; 16384 parts also cap total
     * memory with MAX_RESPONSE.
     */
    private static final int MAX_RESPONSE_PARTS = 16384;
    /**
     * The probe is sent as type 0, an empty response value, so the server echoes it back unchanged
     * as the end marker.
     */
    private static final int PROBE = RESPONSE_VALUE;
    private static final int COMMAND_TIMEOUT_MS = 10000;

    /** Подключается, авторизуется и выполняет команду; ответ ждёт не дольше timeoutMs. */
    static String sendCommand(String host, int port, String password, String command, int timeoutMs) throws IOException {
        try (Socket socket = new Socket()) {
            // The connect and authentication steps always use the fixed 10 s timeout, whatever
            // timeoutMs the caller passes.
            socket.connect(new InetSocketAddress(host, port), COMMAND_TIMEOUT_MS);
            socket.setSoTimeout(COMMAND_TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            authenticate(in, out, password);
            // Ответ на команду читаем с заданным таймаутом.
            socket.setSoTimeout(timeoutMs);
            // Request id 2 is distinct from the auth id 1 and the probe id 3; readResponse relies
            // on the probe arriving with id 3.
            writePacket(out, 2, EXECCOMMAND, command);
            try {
                // Only a timeout while waiting for the command reply becomes RconTimeoutException;
                // earlier timeouts fall to the outer catch as plain IOException.
                return readResponse(in, out);
            } catch (SocketTimeoutException e) {
                throw new RconTimeoutException(e);
            }
        } catch (SocketTimeoutException e) {
            throw new IOException("Истекло время ожидания RCON", e);
        }
    }

    static void verifyPassword(String host, int port, String password) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            socket.setSoTimeout(2000);
            authenticate(socket.getInputStream(), socket.getOutputStream(), password);
        }
    }

    /**
     * Auth uses request id 1, and success is accepted only for a packet with id 1 and type 2; any
     * other packet, such as an empty response value some servers send first, is skipped.
     */
    private static void authenticate(InputStream in, OutputStream out, String password) throws IOException {
        writePacket(out, 1, AUTH, password);
        // At most four packets are read before giving up, so a chatty server cannot keep the loop
        // alive forever.
        for (int attempt = 0; attempt < 4; attempt++) {
            RconPacket response = readPacket(in);
            // An id of -1 in the second field (read here as id) signals a rejected password.
            if (response.id == -1) {
                throw new IOException("Неверный пароль RCON");
            }
            if (response.id == 1 && response.type == 2) {
                return;
            }
        }
        throw new IOException("Нет ответа авторизации RCON");
    }

    private static String readResponse(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        boolean probeSeen = false;
        for (int parts = 0; parts < MAX_RESPONSE_PARTS; parts++) {
            RconPacket packet = readPacket(in);
            // A packet whose second field equals 3 is taken as the echo of the probe, meaning all
            // earlier fragments have arrived.
            if (packet.id == 3) {
                // Section-sign colour codes, like "§a", are stripped along with the character
                // after them.
                return response.toString(StandardCharsets.UTF_8).replaceAll("§.", "");
            }
            if (packet.id != 2) {
                throw new IOException("Неверный ответ RCON");
            }
            // The probe is sent after the first fragment, so the server queues its echo behind the
            // whole command output.
            if (!probeSeen) {
                // Пустой хвостовой пакет позволяет отличить полный ответ от фрагментированного.
                writePacket(out, 3, PROBE, "");
                probeSeen = true;
            }
            // Checked before writing, so the buffer never grows past 64 MiB.
            if (response.size() + packet.body.length > MAX_RESPONSE) {
                throw new IOException("Слишком большой ответ RCON");
            }
            response.write(packet.body);
        }
        throw new IOException("Слишком много пакетов RCON");
    }

    private static void writePacket(OutputStream out, int id, int type, String body) throws IOException {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        if (payload.length > MAX_COMMAND) {
            throw new IOException("Слишком длинная команда RCON");
        }
        // Length field counts id, type, body and two null terminators but not itself; a 4-byte
        // body gives length 14 and a 18-byte frame.
        ByteBuffer packet = ByteBuffer.allocate(Integer.BYTES * 3 + payload.length + 2)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(Integer.BYTES * 2 + payload.length + 2)
                .putInt(id)
                .putInt(type)
                .put(payload)
                .put((byte) 0)
                .put((byte) 0);
        out.write(packet.array());
        out.flush();
    }

    private static RconPacket readPacket(InputStream in) throws IOException {
        byte[] lengthBytes = in.readNBytes(Integer.BYTES);
        if (lengthBytes.length != Integer.BYTES) throw new EOFException("Соединение RCON закрыто");
        int length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // 10 is the smallest valid length: id, type and two terminator bytes with an empty body.
        if (length < Integer.BYTES * 2 + 2 || length > MAX_COMMAND) {
            throw new IOException("Неверная длина пакета RCON");
        }
        byte[] packet = in.readNBytes(length);
        if (packet.length != length) {
            throw new EOFException("Неполный пакет RCON");
        }
        // Both trailing bytes must be zero, the body terminator and the empty-string pad.
        if (packet[length - 1] != 0 || packet[length - 2] != 0) {
            throw new IOException("Неверный пакет RCON");
        }
        ByteBuffer buffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        return new RconPacket(
                buffer.getInt(),
                buffer.getInt(),
                Arrays.copyOfRange(packet, Integer.BYTES * 2, length - 2)
        );
    }

    /**
     * Пакет RCON в порядке чтения с провода: первое поле — id запроса, второе — тип пакета;
     * readPacket и его читатели называют их id и type.
     */
    private record RconPacket(int id, int type, byte[] body) {
    }
}
