/*
 * Keeps a PKCS12 key store with the agent's key pair under the alias "agent", and turns it into a
 * TLS server context and a certificate fingerprint. loadOrCreate first runs keytool from the
 * current Java runtime to create the file when it is absent, then opens it. If opening fails with
 * an IOException and regeneration is allowed, the broken file is renamed aside and a new one is
 * generated and opened. The password given at load time is kept and used again later to unlock the
 * private key.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Ключи и само-подписанный сертификат агента (SAN 127.0.0.1 и localhost).
 * Генерация — через keytool из поставки Java.
 */
final class AgentKeyStore {

  private final KeyStore keyStore;
  /**
   * Serves as both the store and the key password, because generateKeyPair passes the same value
   * to keytool for -storepass and -keypass, so createSslContext can unlock the key with it.
   */
  private final String password;

  private AgentKeyStore(KeyStore store, String password) {
    this.keyStore = store;
    this.password = password;
  }

  /**
   * Only an IOException from open leads to regeneration. PKCS12 loading reports a wrong password
   * or a damaged file that way, and open does the same for a missing alias; KeyStoreException and
   * the others propagate unchanged.
   */
  static AgentKeyStore loadOrCreate(Path path, String password, boolean regenerateOnFailure)
      throws IOException, InterruptedException, KeyStoreException,
          NoSuchAlgorithmException, CertificateException {
    if (!Files.exists(path)) {
      generateKeyPair(path, password);
    }
    try {
      return open(path, password);
    } catch (IOException e) {
      if (!regenerateOnFailure) {
        throw e;
      }
      // The unreadable store is renamed with a ".bad-" suffix and the current millisecond time
      // rather than deleted, which frees the original path for keytool to create a fresh store
      // there.
      Files.move(
          path,
          path.resolveSibling(path.getFileName() + ".bad-" + System.currentTimeMillis()),
          StandardCopyOption.ATOMIC_MOVE);
      generateKeyPair(path, password);
      return open(path, password);
    }
  }

  private static AgentKeyStore open(Path path, String password)
      throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    final KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(path)) {
      store.load(in, password.toCharArray());
    }
    // A file that loads but has no "agent" entry is reported as an IOException, so loadOrCreate
    // treats it like a corrupt store and may regenerate it.
    if (store.getCertificate("agent") == null) {
      throw new IOException("В хранилище нет сертификата агента");
    }
    return new AgentKeyStore(store, password);
  }

  String getFingerprint() throws KeyStoreException, CertificateEncodingException {
    final Certificate certificate = keyStore.getCertificate("agent");
    // The fingerprint is Hashes.sha256Hex over the DER encoding of the certificate, so it changes
    // whenever the store is regenerated.
    return Hashes.sha256Hex(certificate.getEncoded());
  }

  SSLContext createSslContext()
      throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
          UnrecoverableKeyException {
    final KeyManagerFactory keyFactory =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyFactory.init(keyStore, password.toCharArray());
    final SSLContext context = SSLContext.getInstance("TLS");
    // Passing null for trust managers and randomness makes the context use the platform defaults;
    // only the key side comes from this store.
    context.init(keyFactory.getKeyManagers(), null, null);
    return context;
  }

  private static void generateKeyPair(Path path, String password)
      throws IOException, InterruptedException {
    // The tool is taken from the bin folder of java.home, so no keytool on PATH is needed.
    final String tool =
        System.getProperty("os.name").startsWith("Windows") ? "keytool.exe" : "keytool";
    final Process process = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", tool).toString(),
            "-genkeypair",
            "-alias", "agent",
            "-keyalg", "RSA",
            "-keysize", "2048",
            "-validity", "3653",
            "-dname", "CN=CloudPanelAgent",
            "-ext", "SAN=IP:127.0.0.1,DNS:localhost",
            "-storetype", "PKCS12",
            "-keystore", path.toString(),
            "-storepass", password,
            "-keypass", password,
            "-noprompt")
        .redirectErrorStream(true)
        .start();
    // The merged output is read to the end before waitFor, so the child cannot stall on a full
    // pipe, and the text ends up in the error message on a non-zero exit.
    final String output =
        new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("Не удалось создать сертификат: " + output);
    }
  }
}
