/*
 * Serves the file browser inside a PathGuard sandbox: it lists a directory, sends one file raw or
 * several as base64, searches text files line by line, and moves one regular file into a trash
 * directory. Each incoming relative path goes through sandbox.resolveRelative first. Listing hides
 * entries the sandbox disallows, and search skips them. Both reads go through readLimited, which
 * caps the size by the reported length and again by the bytes actually read.
 */
package ru.obrevo.panel.agent;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Файловый браузер с корзиной. */
final class FileBrowser {
    /**
     * Gives each trashed name a timestamp prefix down to milliseconds, so the same file name
     * trashed twice usually lands on different names.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private final PathGuard sandbox;
    private final Path trashDir;

    FileBrowser(PathGuard sandbox, Path trashDir) throws IOException {
        this.sandbox = sandbox;
        this.trashDir = trashDir;
        Files.createDirectories(trashDir);
    }

    /** Содержимое каталога: сначала папки, затем файлы, по имени. */
    final Map listDirectory(String relative) throws IOException {
        List entries = new ArrayList();
        try (Stream<Path> stream = Files.list(sandbox.resolveRelative(relative))) {
            for (Path entry : stream.toList()) {
                // An entry the sandbox rejects is left out of the listing instead of failing the
                // whole call.
                if (!sandbox.isAllowed(entry)) continue;
                boolean isDir = Files.isDirectory(entry);
                entries.add(Map.of(
                        "name", entry.getFileName().toString(),
                        "dir", isDir,
                        "size", isDir ? 0L : Files.size(entry),
                        "mtime", Files.getLastModifiedTime(entry).toMillis()));
            }
        }
        // The key !dir is false for directories, so they sort before files. Ties are ordered by
        // case-sensitive name.
        entries.sort(Comparator.<Map<String, Object>, Boolean>comparing(e -> !(Boolean) e.get("dir"))
                .thenComparing(e -> (String) e.get("name")));
        return Map.of("entries", entries);
    }

    final void sendFile(HttpExchange exchange, String relative) throws IOException {
        Path path = sandbox.resolveRelative(relative);
        // The cap is 64 MiB (67108864 bytes). A larger file raises ApiException.tooLarge before
        // any header is sent.
        byte[] bytes = readLimited(path, 67108864L);
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/octet-stream");
        // Время изменения и SHA-256 содержимого передаются в заголовках ответа.
        headers.set("X-Mtime", String.valueOf(Files.getLastModifiedTime(path).toMillis()));
        headers.set("X-Sha256", Hashes.sha256Hex(bytes));
        // The exact body length is declared, and the whole byte array is written in one call.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    final Map readFiles(List relativePaths) {
        // One 64 MiB budget is shared across the batch, and each file may use only what remains.
        // For example, after a 40 MiB file, a 30 MiB file exceeds the remaining 24 MiB.
        long remaining = 67108864L;
        Map files = new LinkedHashMap();
        for (String relative : (List<String>) relativePaths) {
            try {
                Path path = sandbox.resolveRelative(relative);
                byte[] bytes = readLimited(path, remaining);
                remaining -= bytes.length;
                files.put(relative, Map.of(
                        "b64", Base64.getEncoder().encodeToString(bytes),
                        "sha256", Hashes.sha256Hex(bytes),
                        "mtime", Files.getLastModifiedTime(path).toMillis()));
            } catch (ApiException e) {
                // Only a 413 status aborts the whole request. Any other ApiException becomes a
                // per-file error code, so the other files are still returned.
                if (e.status == 413) throw e;
                files.put(relative, Map.of("error", e.code));
            } catch (IOException e) {
                files.put(relative, Map.of("error", "read"));
            }
        }
        return Map.of("files", files);
    }

    final Map search(Map request) throws IOException {
        Path root = sandbox.resolveRelative((String) request.getOrDefault("path", ""));
        String query = (String) request.getOrDefault("q", "");
        // ext is a comma-separated list that is lower-cased before splitting, and it is matched
        // against lower-cased file extensions.
        Set extensions = new HashSet(Arrays.asList(((String) request.getOrDefault("ext",
                "yml,yaml,json,toml,properties,txt")).toLowerCase(Locale.ROOT).split(",")));
        int limit = HttpSupport.parseIntParam(request, "limit", 200, 10000);
        List hits = new ArrayList();
        try (Stream<Path> stream = Files.walk(root)) {
            Iterator iterator = stream.iterator();
            // The limit stops both the directory walk here and the line scan inside searchFile.
            while (iterator.hasNext() && hits.size() < limit) {
                try {
                    searchFile((Path) iterator.next(), query, extensions, limit, hits);
                } catch (IOException | ApiException ignored) {
                    // Недоступный файл/запрещённая ссылка пропускается.
                }
            }
        } catch (UncheckedIOException ignored) {
            // Обрыв обхода не теряет уже найденные совпадения.
        }
        return Map.of("hits", hits);
    }

    private void searchFile(Path path, String query, Set extensions, int limit, List hits)
            throws IOException {
        // A path outside the sandbox, such as one reached through a link, throws here, and search
        // skips it.
        sandbox.checkInside(path);
        // Directories and files over 2 MiB (2097152 bytes) are skipped silently.
        if (!Files.isRegularFile(path) || Files.size(path) > 2097152L) return;
        String fileName = path.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        // The extension is the text after the last dot, so archive.tar.gz is tested as "gz". A
        // name with no dot is skipped.
        if (dot < 0 || !extensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT))) return;
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            String line;
            int lineNumber = 0;
            // Line numbers start at 1. The match is a case-sensitive substring test, so an empty
            // query matches every line.
            while ((line = reader.readLine()) != null && hits.size() < limit) {
                lineNumber++;
                if (line.contains(query)) {
                    hits.add(Map.of("path", sandbox.relativize(path), "line", lineNumber, "text", line));
                }
            }
        }
    }

    final Map moveToTrash(String relative) throws IOException {
        Path path = sandbox.resolveRelative(relative);
        // The existence check does not follow links, so a dangling link is reported as "not a
        // regular file" rather than as missing.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) throw new NoSuchFileException(relative);
        // В корзину переносятся только обычные файлы.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiException(400, "file", "Нужен обычный файл");
        }
        Path directory = Files.createDirectories(trashDir);
        String base = LocalDateTime.now().format(TIMESTAMP_FORMAT) + "-" + path.getFileName();
        int index = 0;
        while (true) {
            // The first attempt uses the plain name, then "1-name", "2-name" and so on. The 100th
            // collision rethrows the exception.
            Path target = directory.resolve(index == 0 ? base : (index + "-" + base));
            try {
                // Without REPLACE_EXISTING, the move throws FileAlreadyExistsException instead of
                // overwriting an earlier trash entry.
                Files.move(path, target);
                return Map.of("trashed", target.getFileName().toString());
            } catch (FileAlreadyExistsException e) {
                if (++index == 100) throw e;
            }
        }
    }

    private static byte[] readLimited(Path path, long limit) throws IOException {
        if (!Files.isRegularFile(path)) throw new ApiException(400, "file", "Нужен обычный файл");
        if (Files.size(path) > limit) throw ApiException.tooLarge("Файл слишком большой");
        try (InputStream input = Files.newInputStream(path)) {
            // Reading limit+1 bytes detects a file that grew after the size check. The value is
            // capped at Integer.MAX_VALUE because readNBytes takes an int.
            int readLimit = (int) Math.min(limit + 1, Integer.MAX_VALUE);
            byte[] bytes = input.readNBytes(readLimit);
            // For a 64 MiB limit, getting 67108865 bytes back means the file grew past the limit.
            if (bytes.length > limit) throw ApiException.tooLarge("Превышен лимит чтения");
            return bytes;
        }
    }
}
