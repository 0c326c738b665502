package ru.obrevo.panel.agent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.Cipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Plugin-data backups with a real MariaDB dump, and the database check against MariaDB and a MySQL 8 peer. */
class BackupsApiTest {
    @TempDir
    static Path dbDir;
    static MariaDb db;

    @TempDir
    Path root;

    @BeforeAll
    static void startDatabase() throws Exception {
        db = MariaDb.start(dbDir);
        db.sql("CREATE DATABASE shop; CREATE TABLE shop.orders (id INT PRIMARY KEY, item VARCHAR(40));"
                + " INSERT INTO shop.orders VALUES (1, 'diamond sword'), (2, 'golden apple');");
    }

    @AfterAll
    static void stopDatabase() throws Exception {
        if (db != null) db.close();
    }

    @Test
    void pluginDataIsListedCopiedAndDumped() throws Exception {
        StandInServer.create(root, "lobby", false);
        Path shop = Files.createDirectories(root.resolve("lobby/plugins/Shop"));
        Files.writeString(shop.resolve("data.db"), "sqlite main");
        Files.writeString(shop.resolve("data.db-wal"), "sqlite wal");
        Files.writeString(shop.resolve("data.trace.db"), "h2 trace");
        Files.writeString(shop.resolve("database.yml"), "host: 127.0.0.1\n");
        try (ApiClient api = new ApiClient(root)) {
            Map<String, Object> scan = api.get("/backups/plugin-data?server=lobby").map();
            // 11 is the byte length of "sqlite main". The -wal and trace files are not offered as
            // separate entries, and database.yml is listed as a config, not as data.
            assertEquals(List.of(Map.of("path", "lobby/plugins/Shop/data.db", "size", 11L)), scan.get("data"));
            assertEquals(List.of("lobby/plugins/Shop/database.yml"), scan.get("configs"));
            assertEquals(true, scan.get("dump"));

            Map<String, Object> backup = api.post("/backups/plugin-data",
                    Map.of("files", List.of("lobby/plugins/Shop/data.db"), "dump", db.login("shop"))).map();
            String folder = (String) backup.get("folder");
            // Folder names are db- followed by 8 digits, a dash and 6 digits.
            assertTrue(folder.matches("panel-backups/db-\\d{8}-\\d{6}"), folder);
            // Only data.db was requested, yet its -wal sidecar is copied with it. data.trace.db is
            // not.
            assertEquals(List.of("lobby/plugins/Shop/data.db", "lobby/plugins/Shop/data.db-wal"), backup.get("files"));
            assertEquals("sqlite wal", Files.readString(root.resolve(folder + "/lobby/plugins/Shop/data.db-wal")));
            assertEquals(folder + "/shop.sql", backup.get("dump"));
            String dump = Files.readString(root.resolve(folder + "/shop.sql"));
            assertTrue(dump.contains("CREATE TABLE `orders`") && dump.contains("'golden apple'"), dump);
        }
    }

    @Test
    void failedDumpLeavesNothingPathsStayInsideAndFiveBackupsAreKept() throws Exception {
        StandInServer.create(root, "lobby", false);
        Files.writeString(root.resolve("lobby/plugins/Shop.db"), "sqlite");
        try (ApiClient api = new ApiClient(root)) {
            Map<String, Object> login = new HashMap<>(db.login("shop"));
            login.put("password", "wrong");
            ApiClient.Reply denied = api.post("/backups/plugin-data",
                    Map.of("files", List.of("lobby/plugins/Shop.db"), "dump", login));
            // A refused database login fails the whole backup with 502. The assertion below shows
            // no backup folder is left behind.
            assertEquals(502, denied.status());
            assertTrue(((String) denied.map().get("message")).contains("неверный логин или пароль"), denied.map().toString());
            // panel-backups must exist yet be empty here, since Files.list throws on a missing
            // folder.
            assertEquals(List.of(), folders());
            assertEquals(403, api.post("/backups/plugin-data", Map.of("files", List.of("../outside.db"))).status());

            List<String> created = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                created.add(((String) api.post("/backups/plugin-data", Map.of("files", List.of("lobby/plugins/Shop.db")))
                        .map().get("folder")).substring("panel-backups/".length()));
            }
            // After six backups only the last five remain. This needs the six names to be distinct
            // and to sort in creation order.
            assertEquals(created.subList(1, 6), folders());
        }
    }

    private List<String> folders() throws IOException {
        try (Stream<Path> list = Files.list(root.resolve("panel-backups"))) {
            return list.map(path -> path.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void databaseCheckTellsRightWrongPasswordMissingDatabaseAndClosedPort() throws Exception {
        try (ApiClient api = new ApiClient(root)) {
            Map<String, Object> ok = check(api, db.port, MariaDb.PASSWORD, "shop");
            assertEquals(true, ok.get("reachable"));
            assertEquals("ok", ok.get("login"));
            assertTrue(((String) ok.get("version")).contains("MariaDB"), ok.toString());
            assertEquals("denied", check(api, db.port, "wrong", "shop").get("login"));
            assertEquals("no_database", check(api, db.port, MariaDb.PASSWORD, "nowhere").get("login"));
            // Nothing listens on a free port, so the login is not attempted at all.
            Map<String, Object> closed = check(api, StandInServer.freePort(), MariaDb.PASSWORD, "shop");
            assertEquals(false, closed.get("reachable"));
            assertEquals("not_checked", closed.get("login"));
        }
    }

    /** A MySQL 8 peer with caching_sha2_password: the first login goes the full way over RSA, later ones hit the cache. */
    @Test
    void databaseCheckLogsInWithCachingSha2FastAndOverRsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        List<String> steps = new ArrayList<>();
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             ApiClient api = new ApiClient(root)) {
            Thread peer = new Thread(() -> {
                byte[] cached = null;
                // One accept per check below. cached carries over between connections, which is
                // what makes the second login fast.
                for (int i = 0; i < 3; i++) {
                    try (Socket socket = listener.accept()) {
                        socket.setSoTimeout(5000);
                        cached = serveMysql8(socket, keys, "right-pass", cached, steps);
                    } catch (Exception e) {
                        steps.add("peer error " + e);
                    }
                }
            });
            peer.start();
            int port = listener.getLocalPort();
            assertEquals("ok", check(api, port, "right-pass", "shop").get("login"));
            assertEquals("ok", check(api, port, "right-pass", "shop").get("login"));
            assertEquals("denied", check(api, port, "wrong-pass", "shop").get("login"));
            // steps is asserted only after this join. If the peer is still stuck after 10 s, the
            // list comparison fails.
            peer.join(10_000);
            // The first login has no cache and goes over RSA, the second hits the cache, and the
            // wrong password misses the cache and is rejected over RSA.
            assertEquals(List.of("rsa right-pass", "fast", "rsa wrong-pass"), steps);
        }
    }

    private static Map<String, Object> check(ApiClient api, int port, String password, String database) throws Exception {
        return api.post("/databases/check", Map.of("type", "mariadb", "host", "127.0.0.1", "port", port,
                "user", MariaDb.USER, "password", password, "database", database)).map();
    }

    /** One login as a MySQL 8 server does it; returns SHA256(SHA256(password)) once the password was proven. */
    private static byte[] serveMysql8(Socket socket, KeyPair keys, String password, byte[] cached, List<String> steps)
            throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        byte[] nonce = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);
        // MySQL capability flags: LONG_PASSWORD, CONNECT_WITH_DB, PROTOCOL_41, SECURE_CONNECTION
        // and PLUGIN_AUTH. PLUGIN_AUTH_LENENC is not offered, so the client sends a one-byte
        // length before its auth response.
        int caps = 0x1 | 0x8 | 0x200 | 0x8000 | 0x80000;
        // Handshake v10 layout: protocol 10, version, 4-byte connection id, first 8 nonce bytes,
        // filler, low capability bytes, charset, status, high capability bytes, auth data length
        // 21 (20 nonce bytes plus a terminator), 10 reserved bytes, the last 12 nonce bytes,
        // terminator, plugin name.
        byte[] handshake = concat(new byte[] {10}, "8.0.36\0".getBytes(StandardCharsets.US_ASCII), new byte[4],
                Arrays.copyOf(nonce, 8), new byte[] {0, (byte) caps, (byte) (caps >> 8), (byte) 255, 2, 0,
                        (byte) (caps >> 16), (byte) (caps >> 24), 21}, new byte[10],
                Arrays.copyOfRange(nonce, 8, 20), new byte[1], "caching_sha2_password\0".getBytes(StandardCharsets.US_ASCII));
        write(out, 0, handshake);
        byte[] login = read(in);
        // HandshakeResponse41 starts with 4 capability bytes, 4 max-packet bytes, 1 charset byte
        // and 23 filler bytes (32 in all), then the NUL-terminated user and the length-prefixed
        // scramble.
        int userEnd = 32;
        while (login[userEnd] != 0) userEnd++;
        byte[] scramble = Arrays.copyOfRange(login, userEnd + 2, userEnd + 2 + login[userEnd + 1]);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] expected = sha256.digest(sha256.digest(password.getBytes(StandardCharsets.UTF_8)));
        if (cached != null) {
            sha256.update(cached);
            // The client sends SHA256(pw) XOR SHA256(SHA256(SHA256(pw)) + nonce). XOR with the
            // same mask gives back SHA256(pw), and hashing that once more must equal the cached
            // value.
            byte[] candidate = sha256.digest(nonce);
            for (int i = 0; i < candidate.length; i++) candidate[i] ^= scramble[i];
            if (Arrays.equals(sha256.digest(candidate), cached)) {
                steps.add("fast");
                // 0x01 0x03 means fast auth succeeded. The OK packet follows with the next
                // sequence number.
                write(out, 2, new byte[] {1, 3});
                write(out, 3, new byte[] {0, 0, 0, 2, 0, 0, 0});
                return cached;
            }
        }
        // 0x01 0x04 asks for full authentication. Without TLS the client must answer 0x02 to
        // request the server's public key.
        write(out, 2, new byte[] {1, 4});
        assertEquals(2, read(in)[0]);
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        write(out, 4, concat(new byte[] {1}, pem.getBytes(StandardCharsets.US_ASCII)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] plain = cipher.doFinal(read(in));
        // The client encrypts the password plus a NUL byte, XORed with the nonce repeated
        // cyclically. This undoes the XOR, and the trailing NUL is checked below.
        for (int i = 0; i < plain.length; i++) plain[i] ^= nonce[i % nonce.length];
        String given = new String(plain, 0, plain.length - 1, StandardCharsets.UTF_8);
        steps.add("rsa " + given);
        if (!given.equals(password) || plain[plain.length - 1] != 0) {
            // ERR packet: 0xFF, then error code 1045 little-endian (0x15 0x04), then SQLSTATE
            // 28000. The old cache is returned unchanged, so a wrong password never primes the
            // fast path.
            write(out, 6, concat(new byte[] {(byte) 0xFF, 0x15, 0x04}, "#28000Access denied".getBytes(StandardCharsets.US_ASCII)));
            return cached;
        }
        write(out, 6, new byte[] {0, 0, 0, 2, 0, 0, 0});
        // Only a login proven over RSA fills the cache, so the next connection with the same
        // password takes the fast path.
        return expected;
    }

    private static byte[] read(DataInputStream in) throws IOException {
        byte[] header = in.readNBytes(4);
        // Packet header: 3-byte little-endian payload length, then a sequence byte, which is not
        // checked here.
        return in.readNBytes((header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16);
    }

    private static void write(OutputStream out, int sequence, byte[] body) throws IOException {
        // The header mirrors read(): the length in 3 little-endian bytes, then the sequence id the
        // client expects next.
        out.write(concat(new byte[] {(byte) body.length, (byte) (body.length >> 8), (byte) (body.length >> 16),
                (byte) sequence}, body));
        out.flush();
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }
}
