/*
 * Receives a plugin JAR in base64 chunks, checks it, and hands it to the file operation service
 * for installation on a registered server. A client calls startUpload to open a session and an
 * empty part file, then sends chunks in order through uploadChunk. It then calls finishUpload to
 * check the SHA-256 and read the plugin descriptor, and finally install or installUpload to place
 * the JAR; cancelUpload discards it instead. Every entry point is synchronized on the instance and
 * shares the sessions map, which a daemon thread also prunes every five minutes under the same
 * lock. Sessions idle for thirty minutes are dropped along with their part files.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Resumable uploads for plugin jars. */
final class PluginUploader {
    /**
     * 524288 bytes per decoded block; startUpload sends it to the client as chunkBytes.
     */
    static final int CHUNK = 512 * 1024;
    private static final long MAX_JAR = 64L * 1024 * 1024;
    /**
     * Thirty minutes of inactivity, measured from lastTouched, which findSession refreshes on each
     * call.
     */
    private static final long UPLOAD_TTL = 30 * 60_000L;
    /**
     * Caps sessions that have passed finishUpload; MAX_ACTIVE_SESSIONS caps those still receiving
     * data.
     */
    private static final int MAX_SESSIONS = 32;
    private static final int MAX_ACTIVE_SESSIONS = 2;

    private final PathGuard paths;
    private final ServerDiscovery registry;
    private final FileOperationService installer;
    private final Path uploadDir;
    /**
     * Keyed by the 32-character session id; a plain HashMap, so every access happens while holding
     * the instance lock.
     */
    private final Map<String, UploadSession> sessions = new HashMap<>();

    PluginUploader(PathGuard paths, ServerDiscovery registry, FileOperationService installer, Path stateDir) throws IOException {
        this.paths = paths;
        this.registry = registry;
        this.installer = installer;
        this.uploadDir = stateDir.resolve("plugin-uploads");
        Files.createDirectories(uploadDir);
        // An upload directory that is a symbolic link is refused.
        if (Files.isSymbolicLink(uploadDir)) throw new IOException("Upload directory must not be a symlink");
        // The map is still empty here, so this pass only deletes part files older than the TTL
        // that are left in the directory.
        cleanExpired();
        Thread cleanup = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(300_000L);
                    // Same monitor as the synchronized methods, so the sweep never runs during a
                    // request.
                    synchronized (PluginUploader.this) {
                        cleanExpired();
                    }
                } catch (InterruptedException ignored) {
                    // Interrupting the thread is the only way its loop ends.
                    return;
                } catch (IOException ignored) {
                    // Retried on the next pass.
                }
            }
        }, "plugin-upload-cleanup");
        // Daemon, so this thread alone does not keep the JVM running.
        cleanup.setDaemon(true);
        cleanup.start();
    }

    synchronized Map startUpload(Map<String, Object> body) throws IOException {
        cleanExpired();
        String server = JsonValues.requireString(body, "server", true);
        // The returned server is not kept; finishUpload looks it up again.
        registry.findServer(server);
        String filename = JsonValues.requireString(body, "filename", true);
        String sha256 = JsonValues.requireString(body, "sha256", true);
        // The size must be a Number with no fractional part: 1.5 fails because 1.5 != 1, and a
        // string fails the instanceof test.
        if (!(body.get("size") instanceof Number number) || number.doubleValue() != number.longValue()) {
            throw ApiException.badRequest("Неверный размер файла");
        }
        long size = ((Number) body.get("size")).longValue();
        // Accepts 1 byte to 64 MiB, a 64-digit hex hash, and a name of at most 200 characters with
        // no slash, backslash or control character that ends in .jar in any case.
        if (size < 1 || size > MAX_JAR || !sha256.matches("[a-fA-F0-9]{64}")
                || filename.length() > 200 || filename.contains("/") || filename.indexOf('\\') >= 0
                || filename.chars().anyMatch(ch -> ch < 0x20)
                || !filename.toLowerCase(Locale.ROOT).endsWith(".jar")) throw ApiException.badRequest(
                "Выберите JAR размером до 64 МиБ");
        // A session counts as active until finishUpload stores its result, and as a ready JAR
        // afterwards.
        long activeSessions = sessions.values().stream().filter(s -> s.result == null).count();
        long readyJars = sessions.values().stream().filter(s -> s.result != null).count();
        // With two unfinished sessions a third start is refused; the overall map size is capped at
        // 34.
        if (activeSessions >= MAX_ACTIVE_SESSIONS || readyJars >= MAX_SESSIONS || sessions.size() >= MAX_SESSIONS + 2) {
            throw new ApiException(429, "upload_limit",
                    "Можно готовить до " + MAX_SESSIONS
                            + " JAR и загружать не больше двух одновременно. Завершите или отмените загрузку");
        }
        FileStore store = Files.getFileStore(uploadDir);
        // Bytes still expected from every open session, whether finished or not.
        long pending = sessions.values().stream().mapToLong(s -> s.size - s.received).sum();
        // Room for the pending bytes, three times the new size and 16 MiB of slack: a 10 MiB JAR
        // with nothing pending needs 46 MiB usable.
        if (store.getUsableSpace() < pending + size * 3 + 16L * 1024 * 1024) {
            throw new ApiException(507, "disk", "Недостаточно места для загрузки и резервной копии");
        }
        UploadSession session = new UploadSession();
        // Dashless UUID text is 32 lowercase hex digits, which matches the part file pattern in
        // cleanExpired.
        session.id = UUID.randomUUID().toString().replace("-", "");
        session.server = server;
        session.filename = filename;
        session.size = size;
        session.sha256 = sha256.toLowerCase(Locale.ROOT);
        session.lastTouched = System.currentTimeMillis();
        session.partFile = uploadDir.resolve("cp-upload-" + session.id + ".part");
        // createFile fails if the file exists, so each session starts from an empty part file.
        Files.createFile(session.partFile);
        sessions.put(session.id, session);
        return Map.of("id", session.id, "offset", 0, "chunkBytes", CHUNK,
                "expiresAt", Instant.ofEpochMilli(session.lastTouched + UPLOAD_TTL).toString());
    }

    synchronized Map uploadChunk(Map<String, Object> body) throws IOException {
        UploadSession session = findSession(body);
        if (session.result != null) throw ApiException.badRequest("Загрузка уже проверена");
        String b64 = JsonValues.requireString(body, "b64", true);
        // Base64 length of a full chunk
        if (b64.length() > (CHUNK + 2) / 3 * 4) throw ApiException.badRequest("Слишком большой блок загрузки");
        byte[] data;
        try {
            data = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException ex) {
            throw ApiException.badRequest("Неверный Base64");
        }
        // 699052 characters can decode to 524289 bytes, one more than CHUNK, so the decoded length
        // is checked again.
        if (data.length > CHUNK) throw ApiException.badRequest("Слишком большой блок загрузки");
        if (!(body.get("offset") instanceof Number number) || number.doubleValue() != number.longValue()) {
            throw ApiException.badRequest("Неверное смещение");
        }
        long offset = ((Number) body.get("offset")).longValue();
        // A resend of the last accepted block with the same offset and bytes is acknowledged
        // without writing, so a client that lost the reply can retry. lastOffset starts at -1, so
        // this never matches before the first write.
        if (offset == session.lastOffset && Arrays.equals(data, session.lastChunk)) {
            return Map.of("offset", session.received);
        }
        // Only the next contiguous block is accepted, and the 409 carries the current offset for
        // resuming. With 524288 received of 600000, the block must start at 524288 and hold at
        // most 75712 bytes.
        if (offset != session.received || data.length <= 0 || data.length > CHUNK || data.length > session.size - session.received) {
            throw new ApiException(409, "upload_offset",
                    "Блок не соответствует текущей позиции загрузки", Map.of("offset", session.received));
        }
        // The file on disk must still be exactly the received length, so the appended block lands
        // at the given offset.
        if (Files.isSymbolicLink(session.partFile) || Files.size(session.partFile) != session.received) {
            throw new ApiException(409, "upload_changed", "Временный файл изменён");
        }
        Files.write(session.partFile, data, StandardOpenOption.APPEND);
        session.lastOffset = offset;
        // Kept only to detect a retried block; finishUpload releases it.
        session.lastChunk = data;
        session.received += data.length;
        return Map.of("offset", session.received);
    }

    synchronized Map finishUpload(Map<String, Object> body) throws IOException {
        UploadSession session = findSession(body);
        // A repeated finish returns the stored result without checking again.
        if (session.result != null) return session.result;
        // Counts other sessions only, since this one has no result yet.
        long readyJars = sessions.values().stream().filter(other -> other.result != null).count();
        if (readyJars >= MAX_SESSIONS) throw new ApiException(429, "upload_limit",
                "Уже готовы " + MAX_SESSIONS + " JAR. Установите или отмените подготовленные файлы");
        if (session.received != session.size || Files.size(session.partFile) != session.size) {
            throw ApiException.badRequest("Файл загружен не полностью");
        }
        // The hash is checked before the descriptor is read, so the metadata comes from the
        // declared file.
        verifyChecksum(session);
        ServerInfo server = registry.findServer(session.server);
        Map<String, Object> meta = PluginLoader.readJarDescriptor(session.partFile, server.type());
        Path pluginsDir = paths.checkInside(server.directory().resolve("plugins"));
        String name = String.valueOf(meta.get("name"));
        List<Map<String, Object>> existing = PluginLoader.readEnabledPlugins(pluginsDir, server.type());
        // Plugin names are compared case-insensitively here and in runInstall.
        List<Map<String, Object>> same = existing.stream()
                .filter(plugin -> name.equalsIgnoreCase(String.valueOf(plugin.get("name")))).toList();
        if (same.size() > 1) {
            throw new ApiException(409, "plugin_duplicate",
                    "На сервере несколько JAR этого плагина. Уберите дубликаты перед заменой");
        }
        boolean disabled = ((List<Map<String, Object>>) PluginLoader.readDisabledPlugins(pluginsDir, server.type())).stream()
                .anyMatch(plugin -> name.equalsIgnoreCase(String.valueOf(plugin.get("name"))));
        if (disabled) throw new ApiException(409, "plugin_disabled",
                "Этот плагин уже выключен. Включите существующий плагин перед обновлением");
        Path target = pluginsDir.resolve(name + ".jar");
        // For a replacement the target becomes the existing file; its relative path and hash are
        // stored so runInstall can confirm the same file is still in place.
        if (!same.isEmpty()) {
            Map<String, Object> old = same.get(0);
            target = paths.checkInside(pluginsDir.resolve(String.valueOf(old.get("file"))));
            session.replacedFingerprint = paths.relativize(target);
            session.replacedSha256 = Hashes.fileSha256(target);
            meta.put("installedVersion", String.valueOf(old.get("version")));
        } else if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiException(409, "exists", "Файл " + target.getFileName() + " уже занят другим плагином");
        }
        // Lowercased names, plus every name listed under provides, of the enabled plugins.
        Set<String> installed = new HashSet<>();
        for (Map<String, Object> plugin : existing) {
            installed.add(String.valueOf(plugin.get("name")).toLowerCase(Locale.ROOT));
            if (plugin.get("provides") instanceof List<?> provides) {
                for (Object value : provides) installed.add(String.valueOf(value).toLowerCase(Locale.ROOT));
            }
        }
        List<String> missing = new ArrayList<>();
        @SuppressWarnings("unchecked") List<Object> depends = (List<Object>) meta.get("depend");
        // A missing dependency only adds a warning and never blocks the upload.
        for (Object dependency : depends) {
            if (!installed.contains(String.valueOf(dependency).toLowerCase(Locale.ROOT))) missing.add(String.valueOf(dependency));
        }
        List<String> warnings = new ArrayList<>();
        if (!missing.isEmpty()) {
            warnings.add("Для запуска нужны: " + String.join(", ", missing));
        }
        warnings.add("JAR выполняет код с правами сервера. Устанавливайте плагины из доверенных источников.");
        meta.put("id", session.id);
        meta.put("server", session.server);
        meta.put("filename", session.filename);
        meta.put("size", session.size);
        meta.put("sha256", session.sha256);
        meta.put("target", paths.relativize(target));
        meta.put("replaces", session.replacedFingerprint != null);
        meta.put("missingDependencies", missing);
        meta.put("warnings", warnings);
        // Setting result moves the session from active to ready, so uploadChunk refuses further
        // blocks.
        session.result = meta;
        session.lastChunk = null;
        return meta;
    }

    /**
     * Installs with no lock owner through installPlugin; installUpload passes one and goes through
     * updatePlugin.
     */
    synchronized Map install(Map<String, Object> body) throws IOException, InterruptedException {
        return runInstall(body, null);
    }

    synchronized Map installUpload(Map<String, Object> body, String lockOwner) throws IOException, InterruptedException {
        return runInstall(body, lockOwner);
    }

    /**
     * Not synchronized itself; it relies on both callers holding the instance lock.
     */
    private Map runInstall(Map<String, Object> body, String lockOwner) throws IOException, InterruptedException {
        UploadSession session = findSession(body);
        if (session.result == null) throw ApiException.badRequest("Сначала проверьте загруженный JAR");
        // Replacing an installed version needs replaceExplicit set to the boolean true.
        if (session.replacedFingerprint != null && !Boolean.TRUE.equals(body.get("replaceExplicit"))) {
            throw new ApiException(409, "replace_confirm", "Подтвердите замену установленной версии");
        }
        // Checked again because the part file may have changed since finishUpload.
        verifyChecksum(session);
        ServerInfo server = registry.findServer(session.server);
        Path pluginsDir = paths.checkInside(server.directory().resolve("plugins"));
        String name = String.valueOf(session.result.get("name"));
        // Any enabled plugin with this name must be the file recorded at finishUpload; for a new
        // install that record is null, so any same-name plugin now present is a conflict.
        for (Map<String, Object> plugin : (List<Map<String, Object>>) PluginLoader.readEnabledPlugins(pluginsDir, server.type())) {
            if (!name.equalsIgnoreCase(String.valueOf(plugin.get("name")))) continue;
            if (!Objects.equals(session.replacedFingerprint, paths.relativize(pluginsDir.resolve(String.valueOf(plugin.get("file")))))) {
                throw new ApiException(409, "plugin_duplicate", "Состав плагинов изменился. Загрузите JAR заново");
            }
        }
        Path target = paths.resolveRelative(String.valueOf(session.result.get("target")));
        long oldSize = Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) ? Files.size(target) : 0;
        // Needs the new size, the size of the file being replaced and 16 MiB of slack on the
        // server's file store.
        if (Files.getFileStore(server.directory()).getUsableSpace() < session.size + oldSize + 16L * 1024 * 1024) {
            throw new ApiException(507, "disk", "Недостаточно места для установки и резервной копии");
        }
        Map result = lockOwner == null
                ? installer.installPlugin(session.server, name, session.partFile, session.sha256,
                String.valueOf(session.result.get("target")), session.replacedSha256)
                : installer.updatePlugin(lockOwner, session.server, name, session.partFile, session.sha256,
                String.valueOf(session.result.get("target")), session.replacedSha256);
        // The session and its part file are removed only after the installer returns; if it
        // throws, the session remains and the install can be retried.
        sessions.remove(session.id);
        Files.deleteIfExists(session.partFile);
        Map<String, Object> out = new LinkedHashMap<>(result);
        out.put("name", name);
        out.put("restartRequired", Boolean.TRUE);
        return out;
    }

    /**
     * Works whether or not the upload has been finished.
     */
    synchronized Map cancelUpload(Map<String, Object> body) throws IOException {
        UploadSession session = findSession(body);
        Files.deleteIfExists(session.partFile);
        sessions.remove(session.id);
        return Map.of("cancelled", Boolean.TRUE);
    }

    private UploadSession findSession(Map<String, Object> body) throws IOException {
        // Expired sessions are purged first, so an id past its TTL is not revived by the timestamp
        // refresh below.
        cleanExpired();
        String id = JsonValues.requireString(body, "id", true);
        UploadSession session = sessions.get(id);
        if (session == null) {
            throw new ApiException(404, "upload", "Загрузка отменена или истёк срок хранения. Выберите JAR заново");
        }
        session.lastTouched = System.currentTimeMillis();
        return session;
    }

    private static void verifyChecksum(UploadSession session) throws IOException {
        if (!Files.isRegularFile(session.partFile, LinkOption.NOFOLLOW_LINKS)
                || Files.size(session.partFile) != session.size || !session.sha256.equals(Hashes.fileSha256(session.partFile))) {
            throw new ApiException(409, "upload_sha", "Контрольная сумма JAR не совпадает. Загрузите файл заново");
        }
    }

    /**
     * First drops sessions idle past the TTL along with their files, then deletes part files in
     * the directory that match the naming pattern, are regular files, were last modified over the
     * TTL ago, and belong to no session.
     */
    private void cleanExpired() throws IOException {
        long now = System.currentTimeMillis();
        for (Iterator<UploadSession> it = sessions.values().iterator(); it.hasNext(); ) {
            UploadSession session = it.next();
            if (now - session.lastTouched >= UPLOAD_TTL) {
                Files.deleteIfExists(session.partFile);
                it.remove();
            }
        }
        try (var files = Files.list(uploadDir)) {
            for (Path file : files.toList()) {
                if (!file.getFileName().toString().matches("cp-upload-[a-f0-9]{32}\\.part")
                        || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
                long modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toMillis();
                if (now - modified < UPLOAD_TTL) continue;
                // A live session that has been idle for a while but has not expired can still have
                // an old modification time, so its file is kept.
                boolean active = sessions.values().stream().anyMatch(s -> s.partFile.equals(file));
                if (!active) Files.delete(file);
            }
        }
    }
}
