// Stand-in for a Minecraft (Paper) server, used by tests: answers the server-list ping on server-port.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/** Handshake (next state 1), status request -> JSON status, ping -> the same long echoed back. */
final class StatusListener {
    private final ServerSocket socket;
    private final Supplier<String> statusJson;

    StatusListener(ServerSocket socket, Supplier<String> statusJson) {
        this.socket = socket;
        this.statusJson = statusJson;
        Thread accept = new Thread(this::acceptLoop, "Server Listener");
        accept.setDaemon(true);
        accept.start();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread handler = new Thread(() -> handle(client), "Netty Server IO");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket client) {
        try (client) {
            client.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            // A legacy ping, whose first byte is 0xFE and which the game still answers, is not
            // recognised here. That byte has the VarInt continuation bit set, so it is read as
            // part of a packet length, and the connection then fails or ends at the five-second
            // timeout.
            DataInputStream handshake = packet(in);
            if (readVarInt(handshake) != 0) return;
            readVarInt(handshake); // protocol version
            handshake.readNBytes(readVarInt(handshake)); // server address
            handshake.readUnsignedShort(); // port
            if (readVarInt(handshake) != 1) return; // only the status state is served
            while (true) {
                DataInputStream request = packet(in);
                int id = readVarInt(request);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                DataOutputStream reply = new DataOutputStream(body);
                writeVarInt(reply, id);
                if (id == 0) {
                    byte[] json = statusJson.get().getBytes(StandardCharsets.UTF_8);
                    writeVarInt(reply, json.length);
                    reply.write(json);
                } else if (id == 1) {
                    reply.writeLong(request.readLong());
                } else {
                    return;
                }
                writeVarInt(out, body.size());
                body.writeTo(out);
                out.flush();
                if (id == 1) return;
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static DataInputStream packet(DataInputStream in) throws IOException {
        int length = readVarInt(in);
        if (length < 1 || length > 65536) throw new IOException("bad packet length " + length);
        return new DataInputStream(new java.io.ByteArrayInputStream(in.readNBytes(length)));
    }

    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
