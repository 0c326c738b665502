// Stand-in for the outside web services the agent calls: the files it serves (jars, archives) from a folder given to it.
package standin.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The files of one folder, with their sizes and checksums computed from the files. */
final class FileShelf {
    private final Path folder;
    /** Bytes per second for the files a test slowed down ({@code POST /standin/throttle}). */
    private final Map<String, Integer> throttled = new ConcurrentHashMap<>();

    /** folder may be null: the shelf is then empty. */
    FileShelf(Path folder) {
        this.folder = folder;
    }

    /** Every regular file of the folder, by name. */
    List<Map<String, Object>> list() throws IOException {
        List<Map<String, Object>> files = new ArrayList<>();
        for (String name : names()) files.add(describe(name));
        return files;
    }

    /** The names of the folder's regular files, sorted. */
    List<String> names() throws IOException {
        List<String> names = new ArrayList<>();
        if (folder == null || !Files.isDirectory(folder)) return names;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder, Files::isRegularFile)) {
            entries.forEach(path -> names.add(path.getFileName().toString()));
        }
        names.sort(null);
        return names;
    }

    /** The file of that name, or null when there is none (names with a path are refused). */
    Path find(String name) {
        if (folder == null || name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.equals("..") || name.equals(".")) return null;
        Path file = folder.resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    /** {name, size, sha1, sha256, sha512} of one file. */
    Map<String, Object> describe(String name) throws IOException {
        Path file = find(name);
        if (file == null) return null;
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", name);
        info.put("size", Files.size(file));
        info.put("sha1", digest(file, "SHA-1"));
        info.put("sha256", digest(file, "SHA-256"));
        info.put("sha512", digest(file, "SHA-512"));
        return info;
    }

    /** From now on the file of that name is sent at that many bytes per second; 0 sends it at once again. */
    void throttle(String name, int bytesPerSecond) {
        if (bytesPerSecond > 0) throttled.put(name, bytesPerSecond);
        else throttled.remove(name);
    }

    /** Sends the file's bytes (slowly when throttled), or 404. */
    void send(Request request, String name) throws IOException {
        Path file = find(name);
        if (file == null) {
            request.send(404, "text/plain", "not found".getBytes());
            return;
        }
        request.header("Content-Disposition", "attachment; filename=\"" + name + "\"");
        byte[] data = Files.readAllBytes(file);
        Integer rate = throttled.get(name);
        if (rate == null) {
            request.send(200, "application/octet-stream", data);
            return;
        }
        OutputStream body = request.open(200, "application/octet-stream", data.length);
        int chunk = Math.max(1, rate / 4);
        try {
            for (int at = 0; at < data.length; at += chunk) {
                body.write(data, at, Math.min(chunk, data.length - at));
                body.flush();
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String digest(Path file, String algorithm) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
