/*
 * SHA-256 helpers that return lowercase hex. One hashes an in-memory byte array; the other streams
 * a file in 64 KiB blocks.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class Hashes {
    static String sha256Hex(byte[] bytes) {
        return HexFormat.of().formatHex(newSha256Digest().digest(bytes));
    }

    /** Потоковый хеш файла в память не загружается. */
    static String fileSha256(Path path) throws IOException {
        // Returns null when nothing exists at the path. A dangling symlink still counts as
        // existing, because links are not followed here. It then fails the regular-file check
        // below, which does follow links, and gives a bad request.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        if (!Files.isRegularFile(path)) {
            throw ApiException.badRequest("Ожидался обычный файл");
        }
        MessageDigest digest = newSha256Digest();
        try (InputStream stream = Files.newInputStream(path)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Creates a new MessageDigest on each call, because instances hold state and are not
     * thread-safe. Every Java platform must provide SHA-256, so the catch should not be reached.
     */
    private static MessageDigest newSha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
