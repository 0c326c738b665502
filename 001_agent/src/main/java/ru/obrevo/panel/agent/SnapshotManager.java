/*
 * Takes, prunes and restores snapshots of one plugin on one game server, meaning its JAR plus
 * every regular file in its data folder. Each snapshot is a random-UUID directory under one root,
 * holding a files tree and a manifest.json that records the server, plugin, JAR name and a SHA-256
 * per relative path. createSnapshot and rollback both find the current files through
 * collectPluginFiles, and both require the server to be stopped. Pruning, retention and rollback
 * only act on directories that pass readManifest. The restore itself is handed to
 * FileOperationService.rollbackFiles.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

final class SnapshotManager {

    private final PathGuard pathGuard;
    private final ServerDiscovery serverRegistry;
    private final FileOperationService fileOperations;
    /**
     * Root of all snapshot directories, placed under the backup root and restricted to the owner
     * by the constructor.
     */
    private final Path snapshotRoot;

    SnapshotManager(PathGuard pathGuard, ServerDiscovery serverRegistry, FileOperationService fileOperations, Path backupRoot) throws IOException {
        this.pathGuard = pathGuard;
        this.serverRegistry = serverRegistry;
        this.fileOperations = fileOperations;
        this.snapshotRoot = backupRoot.resolve("plugin-update-snapshots");
        Files.createDirectories(snapshotRoot);
        // Checked after creation, so a symbolic link at this path stops the manager from being
        // built instead of being written through.
        if (Files.isSymbolicLink(snapshotRoot)) {
            throw new IOException("Snapshot link");
        }
        FilePermissions.restrictToOwner(snapshotRoot);
    }

    // Collects the plugin JAR and every regular file of its data folder, keyed by relative path.
    private Map<String, Path> collectPluginFiles(ServerInfo server, String pluginName, String jarFileName) throws IOException {
        // The plugin name must start with a letter, digit or underscore and be 1 to 128 characters
        // of letters, digits, '_', '.' or '-'. The JAR name must have no separator and end in
        // .jar, so both resolve to direct children of the plugins folder.
        if (!pluginName.matches("[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}") || jarFileName.contains("/") || jarFileName.contains("\\")
                || !jarFileName.endsWith(".jar")) {
            throw ApiException.badRequest("Неверный плагин");
        }
        Map<String, Path> files = new LinkedHashMap<>();
        Path pluginsDirectory = pathGuard.checkInside(server.directory().resolve("plugins"));
        Path jarFile = pathGuard.checkInside(pluginsDirectory.resolve(jarFileName));
        // A missing JAR is not an error here, and the map then holds only data files;
        // createSnapshot adds its own check that the JAR exists.
        if (Files.exists(jarFile, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(jarFile, LinkOption.NOFOLLOW_LINKS)) {
                throw ApiException.badRequest("JAR недоступен");
            }
            files.put(pathGuard.relativize(jarFile), jarFile);
        }
        Path dataDirectory = pluginsDirectory.resolve(pluginName);
        // Without a data folder the result is just the JAR entry, or an empty map.
        if (!Files.exists(dataDirectory, LinkOption.NOFOLLOW_LINKS)) {
            return files;
        }
        if (Files.isSymbolicLink(dataDirectory) || !Files.isDirectory(dataDirectory, LinkOption.NOFOLLOW_LINKS)) {
            throw ApiException.badRequest("Папка плагина недоступна или является ссылкой");
        }
        // Files.walk does not follow links by default, and every entry, including the data folder
        // itself, is checked: links and special files abort the collection, and directories are
        // skipped.
        try (Stream<Path> paths = Files.walk(dataDirectory)) {
            for (Iterator<Path> iterator = paths.iterator(); iterator.hasNext();) {
                Path path = iterator.next();
                pathGuard.checkInside(path);
                if (Files.isSymbolicLink(path)) {
                    throw ApiException.badRequest("Ссылка в данных плагина: " + pathGuard.relativize(path));
                }
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    throw ApiException.badRequest("Особый файл в данных плагина");
                }
                files.put(pathGuard.relativize(path), path);
                // Checked after insertion, so the 10,001st file raises the error.
                if (files.size() > 10000) {
                    throw ApiException.badRequest("В данных плагина больше 10 000 файлов");
                }
            }
        }
        return files;
    }

    /**
     * Returns the new snapshot's directory name. requestedKeep, from 1 to 20, is how many of this
     * plugin's snapshots survive the prune that follows, the new one included.
     */
    String createSnapshot(String serverId, String pluginName, String jarFileName, int requestedKeep) throws IOException {
        if (requestedKeep < 1 || requestedKeep > 20) {
            throw ApiException.badRequest("Неверное число снимков");
        }
        ServerInfo server = serverRegistry.findServer(serverId);
        RunningServerDetector.requireStopped(server);
        Map<String, Path> pluginFiles = collectPluginFiles(server, pluginName, jarFileName);
        // Unlike collectPluginFiles, a snapshot needs the JAR to be present as a regular file.
        Path jarFile = pathGuard.checkInside(server.directory().resolve("plugins").resolve(jarFileName));
        if (!Files.isRegularFile(jarFile, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Нет исходного JAR для снимка");
        }
        // The running total is checked after each file, so oversized data fails before every size
        // is read; the cap is 2 GiB (2147483648 bytes).
        long size = 0;
        for (Path path : pluginFiles.values()) {
            size += Files.size(path);
            if (size > 2147483648L) {
                throw ApiException.badRequest("Данные плагина больше 2 ГиБ: сделайте снимок в «Защите» вручную");
            }
        }
        // Free space is checked on the snapshot volume and, when it is a different store, on the
        // server's volume too.
        ensureDiskSpace(Files.getFileStore(snapshotRoot).getUsableSpace(), size);
        if (!Files.getFileStore(snapshotRoot).equals(Files.getFileStore(server.directory()))) {
            ensureDiskSpace(Files.getFileStore(server.directory()).getUsableSpace(), size);
        }

        // A random UUID keeps concurrent snapshots apart, and its 36-character lowercase form
        // matches the id pattern that readManifest accepts.
        Path snapshotDirectory = snapshotRoot.resolve(UUID.randomUUID().toString());
        Files.createDirectory(snapshotDirectory);
        try {
            Map<String, String> hashes = new LinkedHashMap<>();
            for (Map.Entry<String, Path> entry : pluginFiles.entrySet()) {
                Path target = snapshotDirectory.resolve("files").resolve(entry.getKey());
                Files.createDirectories(target.getParent());
                // The source is hashed before and after copying, and both hashes are compared with
                // the copy's hash; any difference means the file changed mid-copy, and the
                // snapshot is abandoned.
                String sourceHash = Hashes.fileSha256(entry.getValue());
                FileWriter.copyAndSync(entry.getValue(), target);
                String targetHash = Hashes.fileSha256(target);
                if (!Objects.equals(sourceHash, targetHash) || !Objects.equals(sourceHash, Hashes.fileSha256(entry.getValue()))) {
                    throw new IOException("Файл изменился при снимке");
                }
                hashes.put(entry.getKey(), sourceHash);
            }
            // Rechecked after copying, so a server started during the copy fails the snapshot
            // before its manifest exists.
            RunningServerDetector.requireStopped(server);
            Map<String, Object> manifest = Map.of("server", serverId, "plugin", pluginName, "jar", jarFileName, "hashes", hashes);
            // Written last: until this file exists, readManifest rejects the directory, so
            // pruning, retention and rollback ignore it.
            FileWriter.writeFile(snapshotDirectory.resolve("manifest.json"), Json.serialize(manifest).getBytes(StandardCharsets.UTF_8));
            String snapshotId = snapshotDirectory.getFileName().toString();
            try {
                pruneSnapshots(serverId, pluginName, requestedKeep, snapshotId);
            } catch (IOException notPruned) {
                // Old snapshots that could not be deleted are tried again on the next snapshot.
            }
            return snapshotId;
        } catch (Exception exception) {
            deleteRecursively(snapshotDirectory);
            throw exception;
        }
    }

    /**
     * Requires three times the data size plus 1 GiB. For 100 MiB that is 314,572,800 +
     * 1,073,741,824 = 1,388,314,624 bytes; below that, an ApiException with status 507 and code
     * disk is thrown.
     */
    private static void ensureDiskSpace(long available, long snapshot) {
        long required = snapshot * 3 + 1073741824L;
        if (available < required) {
            throw new ApiException(507, "disk", "Недостаточно места для снимка и отката: нужно " + required + " байт, свободно " + available);
        }
    }

    /**
     * The id must be 36 characters of lowercase hex and hyphens, so it cannot name another path.
     * The manifest must be an unlinked regular file of at most 4 MiB, or status 409 results. A
     * manifest naming another server or plugin is a bad request.
     */
    Map<String, Object> readManifest(String snapshotId, String serverId, String pluginName) throws IOException {
        if (snapshotId == null || !snapshotId.matches("[a-f0-9-]{36}")) {
            throw ApiException.badRequest("Неверный снимок плагина");
        }
        Path directory = snapshotRoot.resolve(snapshotId);
        Path manifestFile = directory.resolve("manifest.json");
        if (Files.isSymbolicLink(directory) || Files.isSymbolicLink(manifestFile) || !Files.isRegularFile(manifestFile, LinkOption.NOFOLLOW_LINKS) || Files.size(manifestFile) > 4194304L) {
            throw new ApiException(409, "update_snapshot", "Снимок плагина отсутствует или недоступен");
        }
        Map<String, Object> manifest = JsonValues.toJsonObject(Json.parse(Files.readString(manifestFile)));
        if (!serverId.equals(manifest.get("server")) || !pluginName.equals(manifest.get("plugin"))) {
            throw ApiException.badRequest("Снимок другого плагина");
        }
        return manifest;
    }

    /**
     * Returns quietly when the snapshot is already gone; otherwise it deletes only after
     * readManifest confirms the owner.
     */
    void deleteSnapshot(String snapshotId, String serverId, String pluginName) throws IOException {
        if (!Files.exists(snapshotRoot.resolve(snapshotId), LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        readManifest(snapshotId, serverId, pluginName);
        deleteRecursively(snapshotRoot.resolve(snapshotId));
    }

    /**
     * Keeps the latestId snapshot plus the newest others until keep is reached, and deletes the
     * rest. With keep 3 and latestId present, the latest and the two newest others stay, and the
     * fourth-newest other goes. An empty or unknown latestId keeps the three newest.
     */
    void pruneSnapshots(String serverId, String pluginName, int keep, String latestId) throws IOException {
        List<Path> snapshots = new ArrayList<>();
        // Directories failing readManifest, whether another plugin's, incomplete or malformed, are
        // skipped rather than deleted.
        try (Stream<Path> paths = Files.list(snapshotRoot)) {
            for (Path path : paths.toList()) {
                try {
                    readManifest(path.getFileName().toString(), serverId, pluginName);
                    snapshots.add(path);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        // Newest manifest time comes first, and an unreadable time counts as 0 so it sorts last.
        // reversed() applies only to the time comparison, so equal times fall back to ascending
        // path order.
        snapshots.sort(Comparator.comparingLong((Path path) -> {
            try {
                return Files.getLastModifiedTime(path.resolve("manifest.json")).toMillis();
            } catch (IOException ignored) {
                return 0L;
            }
        }).reversed().thenComparing(path -> path.toString()));
        // The protected snapshot is counted first, so it takes one keep slot wherever it sorts.
        int kept = 0;
        for (Path snapshot : snapshots) {
            if (snapshot.getFileName().toString().equals(latestId)) {
                kept++;
            }
        }
        for (Path snapshot : snapshots) {
            if (snapshot.getFileName().toString().equals(latestId)) {
                continue;
            }
            kept++;
            if (kept > keep) {
                deleteRecursively(snapshot);
            }
        }
    }

    /**
     * Prunes every server and plugin pair that has a valid snapshot, using the matching entry in
     * plugins. That entry's snapshot id is protected, and snapshotKeep is clamped to 1..20 (50
     * becomes 20, 0 becomes 1). Phase rolled-back forces keep to 1. Pairs without an entry keep 3
     * snapshots, with none protected. Bad directories are skipped, but an IOException from pruning
     * ends the pass.
     */
    void applyRetentionPolicy(Collection<Map<String, Object>> plugins) throws IOException {
        Map<String, Map<String, Object>> desired = new LinkedHashMap<>();
        try (Stream<Path> paths = Files.list(snapshotRoot)) {
            for (Path path : paths.toList()) {
                try {
                    Path manifestFile = path.resolve("manifest.json");
                    if (Files.isSymbolicLink(path) || Files.isSymbolicLink(manifestFile) || !Files.isRegularFile(manifestFile, LinkOption.NOFOLLOW_LINKS) || Files.size(manifestFile) > 4194304L) {
                        continue;
                    }
                    Map<String, Object> manifest = JsonValues.toJsonObject(Json.parse(Files.readString(manifestFile)));
                    String manifestServer = JsonValues.requireString(manifest, "server", true);
                    String manifestPlugin = JsonValues.requireString(manifest, "plugin", true);
                    readManifest(path.getFileName().toString(), manifestServer, manifestPlugin);
                    // Keying by the pair collapses all of a plugin's snapshots into one entry, so
                    // each pair is pruned once.
                    desired.put(manifestServer + "|" + manifestPlugin, manifest);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }
        for (Map<String, Object> manifest : desired.values()) {
            String serverId = String.valueOf(manifest.get("server"));
            String pluginName = String.valueOf(manifest.get("plugin"));
            String keepLatest = "";
            int keep = 3;
            for (Map<String, Object> plugin : plugins) {
                if (serverId.equals(plugin.get("server")) && pluginName.equals(plugin.get("name"))) {
                    if (plugin.get("snapshot") instanceof String latest) {
                        keepLatest = latest;
                    }
                    if (plugin.get("snapshotKeep") instanceof Number value) {
                        keep = Math.max(1, Math.min(20, value.intValue()));
                    }
                    if ("rolled-back".equals(plugin.get("phase"))) {
                        keep = 1;
                    }
                    break;
                }
            }
            pruneSnapshots(serverId, pluginName, keep, keepLatest);
        }
    }

    /**
     * The server must be stopped, and the current files are re-collected using the JAR name from
     * the manifest. Returns whatever fileOperations.rollbackFiles returns for the verified
     * snapshot files and the current hashes.
     */
    Map<String, Object> rollback(String snapshotId, String serverId, String pluginName, String reason)
            throws IOException, InterruptedException {
        if (snapshotId == null || !snapshotId.matches("[a-f0-9-]{36}")) {
            throw ApiException.badRequest("Неверный снимок плагина");
        }
        Path snapshotDirectory = snapshotRoot.resolve(snapshotId);
        if (Files.isSymbolicLink(snapshotDirectory)) {
            throw ApiException.badRequest("Недопустимый снимок");
        }
        Map<String, Object> manifest = readManifest(snapshotId, serverId, pluginName);
        ServerInfo server = serverRegistry.findServer(serverId);
        RunningServerDetector.requireStopped(server);
        Map<String, Path> filesFromSnapshot = collectPluginFiles(server, pluginName, String.valueOf(manifest.get("jar")));
        Map<String, Object> hashes = JsonValues.toJsonObject(manifest.get("hashes"));
        Map<String, Path> restore = new LinkedHashMap<>();
        Map<String, String> currentHashes = new LinkedHashMap<>();
        for (Map.Entry<String, Path> current : filesFromSnapshot.entrySet()) {
            currentHashes.put(current.getKey(), Hashes.fileSha256(current.getValue()));
        }
        // The JAR and data-folder locations, in the same relative form used as manifest keys.
        String jarRelative = pathGuard.relativize(server.directory().resolve("plugins").resolve(String.valueOf(manifest.get("jar"))));
        String pluginPrefix = pathGuard.relativize(server.directory().resolve("plugins").resolve(pluginName)) + "/";
        // Each manifest path must be the recorded JAR or lie under the data folder. Its copy must
        // stay inside the snapshot directory after normalizing, must not be a link, and must still
        // match its recorded hash. Any breach aborts before anything is handed on.
        for (Map.Entry<String, Object> hash : hashes.entrySet()) {
            String relative = hash.getKey();
            if (!relative.equals(jarRelative) && !relative.startsWith(pluginPrefix)) {
                throw new IOException("Snapshot path mismatch");
            }
            Path file = snapshotDirectory.resolve("files").resolve(relative).normalize();
            if (!file.startsWith(snapshotDirectory) || Files.isSymbolicLink(file) || !Objects.equals(hash.getValue(), Hashes.fileSha256(file))) {
                throw new IOException("Snapshot checksum mismatch");
            }
            restore.put(relative, file);
            // Snapshot files not found among the current files are hashed at the path that
            // pathGuard.resolveRelative gives. Files present now but absent from the snapshot stay
            // in currentHashes without a restore entry.
            currentHashes.putIfAbsent(relative, Hashes.fileSha256(pathGuard.resolveRelative(relative)));
        }
        return fileOperations.rollbackFiles(serverId, "Откат обновления " + pluginName + ": " + reason, restore, currentHashes, "plugin-update");
    }

    /**
     * Reverse path order puts every child before its parent, so each directory is empty when it is
     * deleted; the first failed delete stops the rest.
     */
    private static void deleteRecursively(Path path) throws IOException {
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path value : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(value);
            }
        }
    }
}
