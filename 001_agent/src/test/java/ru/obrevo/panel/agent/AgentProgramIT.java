package ru.obrevo.panel.agent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.obrevo.panel.agent.PowerApiTest.await;

/** The packaged agent jar run as a process: connection code, HTTPS service with its background work, diagnostics, bad arguments. */
class AgentProgramIT {
    @TempDir
    Path root;

    record Run(int exit, String out, String err) {
    }

    static Process start(Path root, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("java", "-jar", System.getProperty("agent.jar")));
        if (root != null) command.addAll(List.of("--root", root.toString()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).start();
    }

    static Run run(Path root, String... args) throws Exception {
        Process process = start(root, args);
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Run(process.exitValue(), out, err);
    }

    /** An HTTPS client that trusts only the certificate whose SHA-256 the connection code carries. */
    static HttpClient pinned(String fingerprint) throws Exception {
        X509TrustManager pin = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!Hashes.sha256Hex(chain[0].getEncoded()).equals(fingerprint)) throw new CertificateException("not pinned");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {pin}, null);
        return HttpClient.newBuilder().sslContext(context).build();
    }

    @Test
    void connectionCodeIsMadeOnceAndServedOverPinnedHttps() throws Exception {
        StandInServer.create(root, "lobby", true);
        int port = StandInServer.freePort();
        Run first = run(root, "--print-code", "--port", String.valueOf(port));
        assertEquals(0, first.exit(), first.err());
        String[] lines = first.out().strip().split("\n");
        assertEquals("cp-agent-version:1.7.0", lines[1]);
        String[] code = lines[0].split(":");
        assertEquals(List.of("cp1", "127.0.0.1", String.valueOf(port)), List.of(code[0], code[1], code[2]));
        assertEquals(lines[0], run(root, "--print-code").out().strip().split("\n")[0]);

        // The watchdog, on from the saved settings, starts the server that should be running: work no request asked for.
        Path data = root.resolve(".cloud-panel");
        String settings = "watch.enabled=true\nwatch.check=5\nwatch.grace=10\nwatch.threshold=1\nwatch.desired.lobby=true\n";
        Files.writeString(data.resolve("agent.properties"), Files.readString(data.resolve("agent.properties")) + settings);
        Process agent = start(root, "--bind", "127.0.0.1");
        try {
            HttpClient client = pinned(code[4]);
            ApiCaller api = path -> {
                HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + path))
                        .header("Authorization", "Bearer " + code[3]).build(), HttpResponse.BodyHandlers.ofString());
                return Json.parse(response.body());
            };
            await(() -> {
                try {
                    return api.get("/status") instanceof Map;
                } catch (java.io.IOException notYet) {
                    return false;
                }
            }, "agent listening");
            assertTrue(Json.serialize(((Map<?, ?>) api.get("/status")).get("servers")).contains("\"id\":\"lobby\""));
            await(() -> Json.serialize(((Map<?, ?>) api.get("/watchdog")).get("events")).contains("crashed"), "watchdog start");

            Map<?, ?> info = (Map<?, ?>) api.get("/info");
            assertEquals(Hashes.fileSha256(Path.of(System.getProperty("agent.jar"))), info.get("jarSha256"));
            assertEquals(true, ((Map<?, ?>) info.get("licenseVerifier")).get("ok"));
            assertEquals("missing", ((Map<?, ?>) info.get("licenseSignature")).get("status"));
            Files.writeString(data.resolve("license.key"), madeUpKey());
            assertEquals("bad_signature", ((Map<?, ?>) ((Map<?, ?>) api.get("/info")).get("licenseSignature")).get("status"));
            Files.writeString(data.resolve("license.key"), "not a key");
            assertEquals("malformed", ((Map<?, ?>) ((Map<?, ?>) api.get("/info")).get("licenseSignature")).get("status"));
        } finally {
            // The server the agent started through its console outlives the agent: stop its process.
            ServerInfo lobby = new ServerDiscovery(new PathGuard(root, data)).findServer("lobby");
            RunningServerDetector.findServer(lobby).ifPresent(process -> process.destroy());
            agent.destroy();
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
        }
        assertNotEquals(0, agent.exitValue());
    }

    /** A licence shaped as the agent expects, signed with a key the test made. */
    private static String madeUpKey() throws Exception {
        var pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] payload = "{\"holder\":\"test\",\"expires\":4102444800}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update("cp-license-v1\n".getBytes(StandardCharsets.US_ASCII));
        signer.update(payload);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(payload) + "." + encoder.encodeToString(signer.sign());
    }

    @Test
    void badArgumentsPrintTheErrorAndExitWithOne() throws Exception {
        Run noRoot = run(null, "--print-code");
        assertEquals(1, noRoot.exit());
        assertTrue(noRoot.err().startsWith("Ошибка агента: "), noRoot.err());
        Run badPort = run(root, "--print-code", "--port", "70000");
        assertEquals(1, badPort.exit());
        assertTrue(badPort.err().startsWith("Ошибка агента: "), badPort.err());
        assertFalse(Files.exists(root.resolve(".cloud-panel/keystore.p12")));
    }

    private interface ApiCaller {
        Object get(String path) throws Exception;
    }
}
