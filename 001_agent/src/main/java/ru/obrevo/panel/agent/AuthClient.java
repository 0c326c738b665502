/*
 * Checks a database login over a socket that is already connected, using just enough of the
 * server's client protocol. It reads the greeting, answers with a login packet, then follows up to
 * six server replies until OK, an error, or a step it cannot handle. The only instance state is
 * the sequence id: readPacket sets it from each reply so that the next writePacket continues the
 * numbering. MysqlAuth holds the stateless parts, which are greeting parsing, password scrambling
 * for two plugins, and RSA encryption for the full caching_sha2_password exchange. The outcome is
 * a LoginResult whose status is ok, denied, no_database, refused, unsupported or not_checked.
 */
package ru.obrevo.panel.agent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** Минимальный клиент протокола MySQL для проверки логина. */
final class AuthClient {
    private final DataInputStream in;
    private final OutputStream out;
    /**
     * The sequence id for the next outgoing packet. writePacket never advances it; it is always
     * one past the id of the last packet read.
     */
    private int sequence;

    private AuthClient(Socket socket) throws IOException {
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /**
     * The caller owns the socket and its timeouts; nothing here closes it or sets a timeout.
     */
    static LoginResult authenticate(Socket socket, String user, String password, String database)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        return new AuthClient(socket).performAuth(user, password, database);
    }

    private LoginResult performAuth(String user, String password, String database)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] first = readPacket();
        // Первый байт 0xFF — база отказала ещё до рукопожатия.
        if ((first[0] & 0xFF) == 0xFF) {
            // The greeting was never parsed, so no server version is known and an empty string is
            // reported.
            return errorToResult(first, "");
        }
        HandshakeInfo handshake = MysqlAuth.parseHandshake(first);
        // Without a user name only reachability is tested: a readable greeting gives not_checked
        // along with the version.
        if (user == null || user.isEmpty()) {
            return new LoginResult("not_checked", "База отвечает", handshake.serverVersion());
        }
        // A null password is treated as empty, and scramble turns an empty password into an empty
        // auth response.
        byte[] passwordBytes = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
        writePacket(buildLoginPacket(user,
                MysqlAuth.scramble(handshake.authPlugin(), passwordBytes, handshake.authSeed()),
                handshake.authPlugin(), database));
        // This holds the salt currently in use. An auth-switch request replaces it, and the RSA
        // step encrypts with whichever salt is current at that point.
        byte[] nonce = handshake.authSeed();
        // Не больше шести ответов сервера до итога.
        for (int step = 0; step < 6; step++) {
            byte[] reply = readPacket();
            // A first byte of 0x00 means OK, 0xFF means error, 0xFE is a plugin switch, and 0x01
            // carries a one-byte fast or full login status.
            int type = reply[0] & 0xFF;
            if (type == 0) {
                return new LoginResult("ok", "Вход выполнен", handshake.serverVersion());
            }
            if (type == 0xFF) {
                return errorToResult(reply, handshake.serverVersion());
            }
            if (type == 0xFE) {
                // Смена плагина: имя плагина до нулевого байта, затем 20 байт соли.
                int nameEnd = MysqlAuth.findStringEnd(reply, 1);
                String pluginName = new String(reply, 1, nameEnd - 1, StandardCharsets.UTF_8);
                nonce = Arrays.copyOfRange(reply, nameEnd + 1, nameEnd + 21);
                // The new salt is stored before the support check; an unsupported plugin ends with
                // an unsupported result rather than an exception.
                if (!MysqlAuth.isSupportedPlugin(pluginName)) {
                    return unsupportedResult(handshake);
                }
                writePacket(MysqlAuth.scramble(pluginName, passwordBytes, nonce));
            } else if (type == 0x01 && reply.length == 2 && reply[1] == 0x03) {
                continue; // Быстрый вход по кэшу — ждём OK.
            } else if (type == 0x01 && reply.length == 2 && reply[1] == 0x04) {
                // Полный вход: просим открытый ключ и шифруем пароль.
                writePacket(new byte[]{0x02});
                // The reply to the 0x02 request holds the server's public key as PEM text after a
                // one-byte header, so decoding starts at offset 1.
                byte[] keyPacket = readPacket();
                String pem = new String(keyPacket, 1, keyPacket.length - 1, StandardCharsets.UTF_8);
                writePacket(MysqlAuth.encryptPassword(passwordBytes, nonce, pem));
            } else {
                return unsupportedResult(handshake);
            }
        }
        // Six replies without OK or an error are reported as unsupported rather than reading
        // indefinitely.
        return unsupportedResult(handshake);
    }
    private static LoginResult unsupportedResult(HandshakeInfo handshake) {
        return new LoginResult("unsupported",
                "База отвечает, но её способ входа панель проверить не умеет",
                handshake.serverVersion());
    }
    /**
     * The error code is little-endian, so bytes 0x19 0x04 give 0x0419, which is 1049. Any code
     * other than the three mapped ones is reported as refused, with the number.
     */
    private static LoginResult errorToResult(byte[] packet, String serverVersion) {
        // ERR-пакет: 0xFF, затем код ошибки uint16.
        int code = (packet[1] & 0xFF) | ((packet[2] & 0xFF) << 8);
        if (code == 1049) {
            return new LoginResult("no_database", "Логин верный, но такой базы нет", serverVersion);
        }
        if (code == 1045) {
            return new LoginResult("denied", "Неверный логин или пароль", serverVersion);
        }
        if (code == 1044) {
            return new LoginResult("denied", "У этого логина нет доступа к базе", serverVersion);
        }
        return new LoginResult("refused", "База отказала, код " + code, serverVersion);
    }

    /** Собирает пакет HandshakeResponse41. */
    private static byte[] buildLoginPacket(String user, byte[] scrambled, String authPlugin, String database)
            throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // The base capability bits are fixed. Only the connect-with-database bit is added, and the
        // fields written below must follow the bits that are set.
        int flags = 0x088201;
        boolean hasDatabase = database != null && !database.isEmpty();
        if (hasDatabase) {
            flags |= 0x000008; // CLIENT_CONNECT_WITH_DB
        }
        writeInt32LE(packet, flags);
        // The maximum packet size announced to the server, which is 16 MiB.
        writeInt32LE(packet, 16 * 1024 * 1024);
        packet.write(45); // utf8mb4
        // Twenty-three zero bytes fill the reserved area after the character set.
        packet.write(new byte[23]);
        writeCString(packet, user);
        // A single length byte prefixes the auth response; the scrambles produced here are 20 or
        // 32 bytes, or empty.
        packet.write(scrambled.length);
        packet.write(scrambled);
        // The database name is written only when its flag was set, and it comes before the plugin
        // name.
        if (hasDatabase) {
            writeCString(packet, database);
        }
        writeCString(packet, authPlugin);
        return packet.toByteArray();
    }

    /**
     * Writes the lowest byte first. For example, 16 MiB (0x01000000) is written as 00 00 00 01.
     */
    private static void writeInt32LE(ByteArrayOutputStream stream, int value) {
        for (int chunk = 0; chunk < 4; chunk++) {
            stream.write(value >>> (chunk << 3));
        }
    }

    private static void writeCString(ByteArrayOutputStream stream, String value) throws IOException {
        stream.write(value.getBytes(StandardCharsets.UTF_8));
        stream.write(0);
    }

    /**
     * Each packet is a three-byte little-endian length and a one-byte sequence id, followed by the
     * body. An empty body is refused, which guarantees that the body[0] callers read exists.
     */
    private byte[] readPacket() throws IOException {
        byte[] header = in.readNBytes(4);
        if (header.length < 4) {
            throw new IOException("База закрыла соединение");
        }
        int length = (header[0] & 0xFF) | ((header[1] & 0xFF) << 8) | ((header[2] & 0xFF) << 16);
        sequence = header[3] + 1;
        byte[] body = in.readNBytes(length);
        if (body.length < length || length == 0) {
            throw new IOException("Неполный ответ базы");
        }
        return body;
    }

    private void writePacket(byte[] body) throws IOException {
        // The header mirrors readPacket: three length bytes, lowest first, then the current
        // sequence id.
        byte[] header = new byte[] {
                (byte) body.length, (byte) (body.length >> 8), (byte) (body.length >> 16),
                (byte) sequence
        };
        out.write(header);
        out.write(body);
        out.flush();
    }

    /** Что сервер сказал о себе в первом пакете: версия, способ входа по умолчанию и соль (20 байт). */
    record HandshakeInfo(String serverVersion, String authPlugin, byte[] authSeed) {
    }

    /** Разбор рукопожатия протокола 10 и ответы на вход mysql_native_password и caching_sha2_password. */
    static final class MysqlAuth {
        /**
         * When this bit is set and bytes remain, the tail of the greeting is read as the default
         * plugin name.
         */
        private static final int CLIENT_PLUGIN_AUTH = 0x00080000;
        /**
         * When this bit is set, the second part of the salt is read after the reserved bytes.
         */
        private static final int CLIENT_SECURE_CONNECTION = 0x00008000;

        private MysqlAuth() {
        }

        /**
         * Рукопожатие v10: версия протокола, версия сервера до нуля, id соединения, 8 байт соли,
         * заполнитель, флаги; дальше кодировка, статус, старшие флаги, длина соли, 10 байт резерва,
         * остаток соли (с нулём в конце) и имя плагина входа.
         */
        static HandshakeInfo parseHandshake(byte[] packet) throws IOException {
            // Only protocol version 10 greetings are parsed; anything else is an IOException.
            if (packet[0] != 10) {
                throw new IOException("Неизвестный протокол базы: " + packet[0]);
            }
            int versionEnd = findStringEnd(packet, 1);
            String version = new String(packet, 1, versionEnd - 1, StandardCharsets.UTF_8);
            // Skips the version's terminating zero and the four-byte connection id to reach the
            // first eight salt bytes.
            int pos = versionEnd + 1 + 4;
            byte[] seed = Arrays.copyOfRange(packet, pos, pos + 8);
            // Moves past the eight salt bytes and one filler byte to the low two capability bytes.
            pos += 8 + 1;
            int capabilities = (packet[pos] & 0xFF) | (packet[pos + 1] & 0xFF) << 8;
            pos += 2;
            // Old servers end the packet here: their only way in is mysql_native_password.
            if (pos >= packet.length) {
                return new HandshakeInfo(version, "mysql_native_password", seed);
            }
            // Skips the one-byte character set and two-byte status; the next two bytes become
            // capability bits 16 to 31.
            pos += 1 + 2;
            capabilities |= ((packet[pos] & 0xFF) | (packet[pos + 1] & 0xFF) << 8) << 16;
            pos += 2;
            int seedLength = packet[pos] & 0xFF;
            pos += 1 + 10;
            if ((capabilities & CLIENT_SECURE_CONNECTION) != 0) {
                // The second salt part is at least 13 bytes. With a declared salt length of 21 it
                // is exactly 13, and once the trailing zero is dropped that gives 8 + 12 = 20 salt
                // bytes.
                int partLength = Math.max(13, seedLength - 8);
                // The last byte of the second part is the NUL that ends the salt; it is not salt.
                int seedEnd = Math.min(pos + partLength, packet.length);
                int saltEnd = seedEnd > pos && packet[seedEnd - 1] == 0 ? seedEnd - 1 : seedEnd;
                byte[] full = Arrays.copyOf(seed, 8 + saltEnd - pos);
                System.arraycopy(packet, pos, full, 8, saltEnd - pos);
                seed = full;
                pos = seedEnd;
            }
            // mysql_native_password is kept as the plugin when the plugin flag is clear or no
            // bytes remain.
            String plugin = "mysql_native_password";
            if ((capabilities & CLIENT_PLUGIN_AUTH) != 0 && pos < packet.length) {
                plugin = new String(packet, pos, findStringEnd(packet, pos) - pos, StandardCharsets.UTF_8);
            }
            return new HandshakeInfo(version, plugin, seed);
        }

        /** Индекс нулевого байта, которым кончается строка с позиции from, или длина, если нуля нет. */
        static int findStringEnd(byte[] bytes, int from) {
            int end = from;
            while (end < bytes.length && bytes[end] != 0) {
                end++;
            }
            return end;
        }

        static boolean isSupportedPlugin(String plugin) {
            return plugin.equals("mysql_native_password") || plugin.equals("caching_sha2_password");
        }

        /**
         * Ответ на соль: для mysql_native_password SHA1(пароль) XOR SHA1(соль + SHA1(SHA1(пароль))),
         * для caching_sha2_password SHA256(пароль) XOR SHA256(SHA256(SHA256(пароль)) + соль).
         * Пустой пароль даёт пустой ответ.
         */
        static byte[] scramble(String plugin, byte[] password, byte[] seed) throws NoSuchAlgorithmException {
            if (password.length == 0) {
                return new byte[0];
            }
            if (plugin.equals("mysql_native_password")) {
                // digest() resets the object after each call. So stage2 is SHA1(stage1), and the
                // final digest hashes the seed followed by stage2.
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                byte[] stage1 = sha1.digest(password);
                byte[] stage2 = sha1.digest(stage1);
                sha1.update(seed);
                return xor(stage1, sha1.digest(stage2));
            }
            if (plugin.equals("caching_sha2_password")) {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] stage1 = sha256.digest(password);
                // digest(stage1) yields SHA256(SHA256(password)) and resets the object; that value
                // is fed in before the seed.
                sha256.update(sha256.digest(stage1));
                sha256.update(seed);
                return xor(stage1, sha256.digest());
            }
            throw new NoSuchAlgorithmException("Способ входа " + plugin + " не поддерживается");
        }

        /** Полный вход caching_sha2_password без TLS: (пароль + 0) XOR соль, шифр RSA с OAEP открытым ключом сервера. */
        static byte[] encryptPassword(byte[] password, byte[] nonce, String pem)
                throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
                BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
            // copyOf appends one zero byte before the XOR, and the salt repeats cyclically. For
            // example, a 21-byte buffer with a 20-byte salt reuses salt byte 0 at position 20.
            byte[] plain = Arrays.copyOf(password, password.length + 1);
            for (int i = 0; i < plain.length; i++) {
                plain[i] ^= nonce[i % nonce.length];
            }
            // Removes the dashed BEGIN/END lines and all whitespace, leaving the Base64 of an
            // X.509-encoded key.
            String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(plain);
        }

        private static byte[] xor(byte[] left, byte[] right) {
            // The result takes the left array's length, and the right array must be at least as
            // long; both digests passed here come from the same algorithm.
            byte[] result = new byte[left.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) (left[i] ^ right[i]);
            }
            return result;
        }
    }
}
