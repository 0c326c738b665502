package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Properties;

/**
 * Настройки агента в {@code <data>/agent.properties}: порт, токен и пароль хранилища ключей
 * создаются при первом запуске и сохраняются; прочие части агента дописывают свои ключи.
 */
final class AgentConfig {
    private static final int DEFAULT_PORT = 8443;
    private static final Object LOCAL_LOCK = new Object();

    private final int port;
    private final String token;
    private final String keystorePassword;

    private AgentConfig(int port, String token, String keystorePassword) {
        this.port = port;
        this.token = token;
        this.keystorePassword = keystorePassword;
    }

    static AgentConfig load(Path dataDir, String portOverride) throws IOException, InterruptedException {
        Integer override = portOverride == null ? null : parsePort(portOverride);
        try {
            return withLock(dataDir, () -> {
                Properties props = read(dataDir);
                Properties patch = new Properties();
                if (props.getProperty("token") == null) patch.setProperty("token", randomSecret());
                if (props.getProperty("keystore.password") == null) {
                    patch.setProperty("keystore.password", randomSecret());
                }
                if (override != null) patch.setProperty("port", String.valueOf(override));
                if (!patch.isEmpty()) {
                    props.putAll(patch);
                    write(dataDir, props);
                }
                return new AgentConfig(parsePort(props.getProperty("port", String.valueOf(DEFAULT_PORT))),
                        props.getProperty("token"), props.getProperty("keystore.password"));
            });
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new IOException(e);
        }
    }

    int getPort() {
        return port;
    }

    String getToken() {
        return token;
    }

    String getKeystorePassword() {
        return keystorePassword;
    }

    /** Выполняет действие под блокировкой папки данных, общей для всех процессов агента. */
    @SuppressWarnings("unchecked")
    static <T> T withLock(Path dataDir, ThrowingSupplier action) throws IOException, InterruptedException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        Files.createDirectories(dataDir);
        // The file lock is not reentrant, so a nested call from the thread holding it just runs.
        if (Thread.holdsLock(LOCAL_LOCK)) return (T) action.run();
        synchronized (LOCAL_LOCK) {
            try (FileChannel channel = FileChannel.open(dataDir.resolve("agent.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = channel.lock()) {
                return (T) action.run();
            }
        }
    }

    static Properties load(Path dataDir) throws IOException {
        synchronized (LOCAL_LOCK) {
            return read(dataDir);
        }
    }

    /** Дописывает ключи patch в agent.properties, не трогая остальные. */
    static void save(Path dataDir, Properties patch) throws IOException, InterruptedException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        withLock(dataDir, () -> {
            Properties props = read(dataDir);
            props.putAll(patch);
            write(dataDir, props);
            return null;
        });
    }

    private static Properties read(Path dataDir) throws IOException {
        Properties props = new Properties();
        Path file = dataDir.resolve("agent.properties");
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    private static void write(Path dataDir, Properties props) throws IOException {
        Path temp = Files.createTempFile(dataDir, "agent-", ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            props.store(out, "Cloud Panel agent");
        }
        Files.move(temp, dataDir.resolve("agent.properties"), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static int parsePort(String value) {
        int port = Integer.parseInt(value.strip());
        if (port < 1 || port > 65535) throw new IllegalArgumentException("Неверный порт: " + value);
        return port;
    }

    private static String randomSecret() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
