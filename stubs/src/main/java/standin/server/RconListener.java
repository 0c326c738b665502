// Stand-in for a Minecraft (Paper) server, used by tests: Source RCON on rcon.port.
package standin.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Packets: little-endian int length, int request id, int type, body, two NUL bytes.
 * Type 3 = auth, type 2 = exec; replies use type 2 for auth and type 0 for output.
 */
final class RconListener {
    private static final int AUTH = 3;
    private static final int EXEC = 2;
    private static final int AUTH_RESPONSE = 2;
    private static final int RESPONSE = 0;
    private static final int MAX_BODY = 4096;

    private final ServerSocket socket;
    private final String password;
    private final Function<String, String> dispatcher;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    RconListener(ServerSocket socket, String password, Function<String, String> dispatcher) {
        this.socket = socket;
        this.password = password;
        this.dispatcher = dispatcher;
        Thread accept = new Thread(this::acceptLoop, "RCON Listener #1");
        accept.setDaemon(true);
        accept.start();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        int count = 0;
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                clients.add(client);
                Thread handler = new Thread(() -> handle(client), "RCON Client " + client.getInetAddress() + " #" + ++count);
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            boolean authenticated = false;
            while (true) {
                int length = Integer.reverseBytes(in.readInt());
                if (length < 10 || length > 1 << 20) return;
                ByteBuffer packet = ByteBuffer.wrap(in.readNBytes(length)).order(ByteOrder.LITTLE_ENDIAN);
                if (packet.remaining() != length) return;
                int requestId = packet.getInt();
                int type = packet.getInt();
                int end = 8;
                while (end < length && packet.get(end) != 0) end++;
                String body = new String(packet.array(), 8, end - 8, StandardCharsets.UTF_8);
                if (type == AUTH) {
                    authenticated = !password.isEmpty() && password.equals(body);
                    write(out, authenticated ? requestId : -1, AUTH_RESPONSE, new byte[0]);
                } else if (type == EXEC && !authenticated) {
                    write(out, -1, AUTH_RESPONSE, new byte[0]);
                } else if (type == EXEC) {
                    sendOutput(out, requestId, dispatcher.apply(body));
                } else {
                    write(out, requestId, RESPONSE, ("Unknown request " + Integer.toHexString(type)).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException ignored) {
            // the client went away or the server is stopping
        } finally {
            clients.remove(client);
        }
    }

    /** Splits the output into bodies of at most 4096 bytes, never inside a character; always at least one packet. */
    private static void sendOutput(OutputStream out, int requestId, String output) throws IOException {
        // Vanilla Minecraft cuts the output every 4096 characters rather than bytes, so its
        // packets can carry more than 4096 bytes of non-ASCII text. Both send one empty packet
        // when the output is empty.
        int start = 0;
        do {
            int end = start;
            int bytes = 0;
            while (end < output.length()) {
                int cp = output.codePointAt(end);
                int size = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                if (bytes + size > MAX_BODY) break;
                bytes += size;
                end += Character.charCount(cp);
            }
            write(out, requestId, RESPONSE, output.substring(start, end).getBytes(StandardCharsets.UTF_8));
            start = end;
        } while (start < output.length());
    }

    private static void write(OutputStream out, int requestId, int type, byte[] body) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(14 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(10 + body.length).putInt(requestId).putInt(type).put(body).put((byte) 0).put((byte) 0);
        out.write(packet.array());
        out.flush();
    }
}
