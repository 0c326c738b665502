// Stand-in for the outside web services the agent calls: its own certificate for the host names it answers.
package standin.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Makes a key store with a self-signed certificate whose subject alternative names are the stand-in's host names
 * (with the JDK's keytool), and a trust store holding that certificate for the agent's JVM
 * ({@code -Djavax.net.ssl.trustStore=<file>}; JKS, readable without a password).
 */
final class Certificates {
    static final String ALIAS = "web-standin";

    private Certificates() {
    }

    static KeyStore create(List<String> hosts, Path keyStore, Path trustStore, char[] password)
            throws IOException, GeneralSecurityException, InterruptedException {
        Files.createDirectories(keyStore.toAbsolutePath().getParent());
        Files.deleteIfExists(keyStore);
        List<String> san = new ArrayList<>();
        for (String host : hosts) san.add("dns:" + host);
        san.add("ip:127.0.0.1");
        Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
        Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=web services stand-in",
                "-ext", "SAN=" + String.join(",", san), "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes());
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IOException("keytool failed: " + output.strip());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
        Files.createDirectories(trustStore.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, password);
        }
        return keys;
    }
}
