/*
 * Keeps agent transactions as directories under root, each named by a creation time plus four hex
 * digits and holding a files subdirectory and a manifest.json. create makes a new directory, and
 * resolve checks an id coming from a request. list returns manifests in descending order of their
 * time value, and prune deletes from the end of that order until at most 300 transactions and 1
 * GiB remain. Ordering compares the manifest "time" field as a string, falling back to the
 * directory name when the manifest cannot be read.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Транзакции агента: папки, манифест, порядок чтения и ротация истории. */
final class TransactionStore {
    private static final DateTimeFormatter ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path root;
    /** Случайный суффикс id транзакции. */
    private final SecureRandom random = new SecureRandom();

    TransactionStore(Path root) throws IOException {
        this.root = root;
        Files.createDirectories(root);
    }

    final Path create() throws IOException {
        Files.createDirectories(root);
        // id «yyyyMMdd-HHmmss-hhhh»: время создания и случайный суффикс; при совпадении — новый.
        String id;
        Path directory;
        do {
            // nextInt(1 << 16) yields 0..65535, and %04x renders it as exactly four lowercase hex
            // digits, matching the pattern used in resolve and listTransactions.
            id = LocalDateTime.now().format(ID_FORMAT) + "-"
                    + String.format("%04x", random.nextInt(1 << 16));
        } while (Files.exists(directory = root.resolve(id), LinkOption.NOFOLLOW_LINKS));
        Files.createDirectory(directory);
        Files.createDirectory(directory.resolve("files"));
        return directory;
    }

    final Path resolve(String id) {
        // Only an exact id such as digits-digits-four hex digits passes, so separators and ".."
        // cannot reach root.resolve.
        if (!id.matches("[0-9]{8}-[0-9]{6}-[0-9a-f]{4}")) throw ApiException.badRequest("Неверный номер транзакции");
        Path path = root.resolve(id);
        // Точный id исключает path traversal, а симлинк не должен выводить history наружу.
        if (Files.isSymbolicLink(path)) throw ApiException.badRequest("Недопустимый путь истории");
        return path;
    }

    final List list(int limit) throws IOException {
        List result = new ArrayList();
        for (Path path : (List<Path>) listTransactions()) {
            // The limit is clamped to 0..300, so a negative value returns an empty list. A
            // directory without a regular manifest is skipped and does not count toward the limit.
            if (result.size() >= Math.max(0, Math.min(300, limit))) break;
            if (Files.isRegularFile(path.resolve("manifest.json"), LinkOption.NOFOLLOW_LINKS)) {
                result.add(readManifest(path));
            }
        }
        return result;
    }

    static Map readManifest(Path dir) throws IOException {
        Path file = dir.resolve("manifest.json");
        // A missing manifest, or one that is a link, is reported as a 404.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new ApiException(404, "not_found", "Транзакция не найдена");
        // The parsed object is copied into a LinkedHashMap that keeps key order, so the caller may
        // modify it.
        return new LinkedHashMap(JsonValues.toJsonObject(Json.parse(Files.readString(file))));
    }

    static void writeManifest(Path dir, Map manifest) throws IOException {
        // The write goes through FileWriter.writeFile, so the manifest is replaced by renaming a
        // temporary file in the transaction directory.
        FileWriter.writeFile(dir.resolve("manifest.json"), Json.serialize(manifest).getBytes(StandardCharsets.UTF_8));
    }

    final void prune() throws IOException {
        List transactions = listTransactions();
        Map sizes = new HashMap();
        long total = 0;
        for (Path transactionDir : (List<Path>) transactions) {
            // Sizes are measured once up front and reused when subtracting below.
            long size = sizeOf(transactionDir);
            sizes.put(transactionDir, size);
            total += size;
        }
        int count = transactions.size();
        int index = transactions.size() - 1;
        // Удаляются самые старые транзакции (конец списка), пока история не уложится
        // в лимиты по количеству и объёму.
        while (index >= 0 && (count > 300 || total > 1073741824L)) {
            Path directory = (Path) transactions.get(index);
            try (Stream<Path> stream = Files.walk(directory)) {
                // Reverse path order deletes children before their parent directory. Files.walk
                // does not follow links by default, so a link itself is deleted rather than its
                // target.
                for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(path);
                }
            }
            total -= (Long) sizes.get(directory);
            count--;
            index--;
        }
    }

    private List listTransactions() throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> stream = Files.list(root)) {
            return stream
                    .filter(path -> path.getFileName().toString().matches("[0-9]{8}-[0-9]{6}-[0-9a-f]{4}"))
                    .filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    .sorted(Comparator.<Path, String>comparing(this::readTime).reversed())
                    .toList();
        }
    }

    private String readTime(Path dir) {
        try {
            // A manifest without "time" yields the string "null" through String.valueOf, and that
            // string is sorted like any other.
            return String.valueOf(readManifest(dir).get("time"));
        } catch (Exception e) {
            return dir.getFileName().toString();
        }
    }

    private static long sizeOf(Path path) throws IOException {
        try (Stream<Path> stream = Files.walk(path)) {
            return stream.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .mapToLong(TransactionStore::fileSize).sum();
        }
    }

    private static long fileSize(Path path) {
        try {
            return Files.size(path);
        } catch (IOException e) {
            // A file whose size cannot be read counts as 0 bytes toward the 1 GiB limit.
            return 0;
        }
    }
}
