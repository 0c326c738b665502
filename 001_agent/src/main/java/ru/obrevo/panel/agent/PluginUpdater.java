/*
 * Keeps per-plugin update settings and progress in a JSON state file and uses them to update
 * Modrinth plugins on Paper servers. A daemon thread first resumes or undoes interrupted work,
 * then every 30 seconds finishes pending checks and looks for newer versions, while API methods
 * change settings, start an update or roll one back. An update downloads a hash-checked JAR, stops
 * the server, snapshots the old JAR and data, installs, restarts and watches the log and the
 * /plugins listing. A failure after installing restores the snapshot and blocks that version. The
 * state map is guarded by this object's monitor, and activeUpdates allows one background job per
 * server.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Обновления Modrinth-плагинов с проверкой SHA-512, откатом и журналом состояния.
final class PluginUpdater {

    /**
     * Hard cap on the serialized state: save refuses to write more than 2,097,152 bytes, so the
     * file keeps its previous content.
     */
    private static final long MAX_STATE_BYTES = 2L * 1024L * 1024L;
    /**
     * Stricter limit of 1,966,080 bytes (2 MiB minus 128 KiB) checked by enforceSizeLimit before
     * an install begins. This leaves 131,072 bytes for the fields written during install,
     * observation and rollback.
     */
    private static final long MAX_BACKUP_STATE_BYTES = MAX_STATE_BYTES - 128L * 1024L;
    /**
     * Up to this many bytes from the end of latest.log are stored with the offset, so
     * resumeLogOffset can tell that it is still the same file.
     */
    private static final int LOG_TAIL_BYTES = 1024;
    /**
     * Phases in which a job is still working. runAsync turns only these into "failed" when its
     * task throws; "idle", "awaiting-start", "healthy" and "rolled-back" entries keep their phase.
     */
    private static final List<String> ACTIVE_PHASES = List.of(
            "downloading", "stopping", "snapshot", "installing", "starting", "observing", "rolling-back");
    /**
     * Whole-line, case-insensitive match for English or Russian update wording. A line counts as a
     * reminder only if it also contains the plugin name.
     */
    private static final String REMINDER_PATTERN = "(?i).*(update|out.?of.?date|new version|обнов|новая версия).*";

    private final PathGuard pathGuard;
    private final ServerDiscovery servers;
    private final ServerController serverControl;
    private final PluginSourceDownloader modrinth;
    private final PluginUploader installer;
    private final SnapshotManager snapshots;
    private final FileLogger logger;
    private final FileOperationService pauseGate;
    private final CatalogFeed catalog;
    /**
     * Empty while the state is usable. Once set, every save, settings change, update and automatic
     * check is refused. It is volatile because background threads read it outside the lock.
     */
    private volatile String loadError = "";
    private final Watchdog lifecycle;
    private final ProtectService notifier;
    private final Path stateFile;
    /**
     * Maps "server|lowercased plugin" to a mutable entry. The same entry objects are handed to
     * background jobs, so they are changed under this lock. Insertion order is kept in the saved
     * JSON and in status lists.
     */
    private final Map<String, Map<String, Object>> state = new LinkedHashMap<>();
    /**
     * Names of servers with a running background job. The atomic add in runAsync is the
     * one-job-per-server gate.
     */
    private final Set<String> activeUpdates = ConcurrentHashMap.newKeySet();

    PluginUpdater(
            PathGuard pathGuard,
            ServerDiscovery servers,
            ServerController serverControl,
            PluginSourceDownloader modrinth,
            PluginUploader installer,
            FileOperationService pauseGate,
            Watchdog lifecycle,
            ProtectService notifier,
            Path stateDirectory,
            FileLogger logger,
            CatalogFeed catalog
    ) throws IOException {
        this.pathGuard = pathGuard;
        this.servers = servers;
        this.serverControl = serverControl;
        this.modrinth = modrinth;
        this.installer = installer;
        this.lifecycle = lifecycle;
        this.notifier = notifier;
        this.logger = logger;
        this.catalog = catalog;
        this.pauseGate = pauseGate;
        this.snapshots = new SnapshotManager(pathGuard, servers, pauseGate, stateDirectory);
        this.stateFile = stateDirectory.resolve("plugin-updates.json");
        // With NOFOLLOW_LINKS a symbolic link fails the regular-file test and is treated like a
        // damaged file.
        if (Files.exists(stateFile, LinkOption.NOFOLLOW_LINKS)) {
            try {
                if (!Files.isRegularFile(stateFile, LinkOption.NOFOLLOW_LINKS) || Files.size(stateFile) > MAX_STATE_BYTES) {
                    throw new IOException("Файл состояния больше 2 МиБ или недоступен");
                }
                var loaded = JsonValues.toJsonObject(Json.parse(Files.readString(stateFile)));
                // The entries are parsed into a separate map and merged only when all of them are
                // read, so a parse error halfway leaves the state empty rather than partial.
                Map<String, Map<String, Object>> restored = new LinkedHashMap<>();
                // Each entry is copied into a new LinkedHashMap so later code can change it in
                // place.
                for (var item : loaded.entrySet()) restored.put(item.getKey(), new LinkedHashMap<>(JsonValues.toJsonObject(item.getValue())));
                state.putAll(restored);
            } catch (IOException | RuntimeException error) {
                loadError = "Состояние обновлений повреждено. Автообновление остановлено; проверьте снимки "
                        + "и журнал перед восстановлением файла состояния";
                logger.appendLine(loadError);
            }
        }
        // Old snapshots are pruned only when the state loaded. After a load error every snapshot
        // stays on disk for manual checking.
        if (loadError.isEmpty()) try {
            snapshots.applyRetentionPolicy(state.values());
        } catch (IOException error) {
            logger.appendLine("Очистка старых снимков: " + error.getMessage());
        }
    }

    /**
     * A single daemon thread runs recoverInterrupted once, then waits 30 seconds before each
     * runChecks pass. An interrupt ends the loop. Other errors are logged and the next pass still
     * runs.
     */
    final void start() {
        var thread = new Thread(() -> {
            recoverInterrupted();
            while (true) {
                try {
                    Thread.sleep(30_000);
                    runChecks();
                } catch (InterruptedException error) {
                    return;
                } catch (Exception error) {
                    logger.appendLine("Обновления плагинов: " + error.getMessage());
                }
            }
        }, "plugin-updates");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only the plugin part is lowercased. For example, server "lobby" and plugin "EssentialsX"
     * give "lobby|essentialsx", while "Lobby" would be a different server key.
     */
    private static String pluginKey(String server, String name) {
        return server + "|" + name.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the live entry from state and creates it on first use with defaults: mode off, phase
     * idle, no project, maintenance hour 4, observation of 3 minutes and empty block and reminder
     * lists.
     */
    private synchronized Map<String, Object> pluginEntry(String server, String name) {
        return state.computeIfAbsent(pluginKey(server, name), ignored -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("server", server); entry.put("name", name); entry.put("mode", "off"); entry.put("phase", "idle");
            entry.put("projectId", ""); entry.put("maintenanceHour", 4); entry.put("observeMinutes", 3);
            entry.put("blockedVersions", new ArrayList<String>()); entry.put("reminderLines", new ArrayList<String>());
            return entry;
        });
    }

    /**
     * Shared guard for the API methods and save. It reports the stored load or save error as HTTP
     * 409.
     */
    private void requireNoError() { if (!loadError.isEmpty()) throw new ApiException(409, "plugin_updates_state", loadError); }

    /**
     * The whole state is serialized on every call. An oversized result throws before the write,
     * and a stored loadError throws through requireNoError, so callers see the failure.
     */
    private synchronized void save() throws IOException {
        requireNoError();
        byte[] bytes = Json.serialize(state).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STATE_BYTES) throw new IOException("Состояние обновлений больше 2 МиБ. Новые операции не начаты");
        FileWriter.writeFile(stateFile, bytes);
    }

    /**
     * First tries to shrink the state by removing every entry's changelog, which checkAllPlugins
     * can fetch again, and saves that. If the JSON is still over the backup limit it throws before
     * any lock is taken or the server is stopped.
     */
    private synchronized void enforceSizeLimit() throws IOException {
        if (Json.serialize(state).getBytes(StandardCharsets.UTF_8).length > MAX_BACKUP_STATE_BYTES) {
            for (var entry : state.values()) entry.remove("changelog");
            save();
        }
        if (Json.serialize(state).getBytes(StandardCharsets.UTF_8).length > MAX_BACKUP_STATE_BYTES) {
            throw new IOException("Недостаточно места в журнале состояния обновлений. Установка не начата");
        }
    }

    /**
     * Never throws, so the rollback and observation paths can keep going after a write problem. If
     * the full save fails, it writes a reduced copy with only the fields needed to resume or undo
     * an update. If that also fails, it sets loadError, which stops all automatic work.
     */
    private synchronized void saveOrRecover() {
        try {
            save();
            return;
        } catch (Exception error) {
            logger.appendLine("Состояние отката не записано, сохраняю компактное: " + error.getMessage());
        }
        // Kept fields are the settings, the phase, the snapshot and old-file references, restart
        // and log-position data, transaction ids and the block list. Changelogs, availability
        // offers, error texts and timestamps are dropped.
        var durableKeys = Set.of("server", "name", "mode", "phase", "projectId", "maintenanceHour", "observeMinutes",
                "blockedVersions", "snapshot", "oldFile", "main", "restartAfter", "versionId", "txId", "rollbackTxId",
                "reason", "message", "logOffset", "logKey", "logTail", "reminderLines", "snapshotKeep");
        // The reduced copy is built separately, so the live state keeps all fields and a later
        // full save can succeed again.
        Map<String, Object> compact = new LinkedHashMap<>();
        for (var entry : state.entrySet()) {
            Map<String, Object> durable = new LinkedHashMap<>();
            for (var value : entry.getValue().entrySet()) if (durableKeys.contains(value.getKey())) {
                durable.put(value.getKey(), value.getValue());
            }
            compact.put(entry.getKey(), durable);
        }
        try {
            byte[] bytes = Json.serialize(compact).getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_STATE_BYTES) throw new IOException("Слишком большое компактное состояние");
            FileWriter.writeFile(stateFile, bytes);
        } catch (Exception error) {
            loadError = "Не удалось сохранить состояние обновления. Автообновление остановлено; "
                    + "проверьте снимки и журнал вручную";
            logger.appendLine(loadError + ": " + error.getMessage());
        }
    }

    /**
     * Used on rollback paths. The message is cut to 2000 characters, and saving goes through
     * saveOrRecover, so a failed write never stops the restore in progress.
     */
    private synchronized void setPhase(Map<String, Object> entry, String phase, String message) {
        entry.put("phase", phase); entry.put("message", message.substring(0, Math.min(message.length(), 2000)));
        entry.put("updatedAt", Instant.now().toString()); saveOrRecover();
    }

    /**
     * Unlike setPhase, this throws when the phase cannot be saved, so an update stops before a
     * step whose phase was not recorded.
     */
    private synchronized void setPhaseAndSave(Map<String, Object> entry, String phase, String message) throws IOException {
        entry.put("phase", phase); entry.put("message", message); entry.put("updatedAt", Instant.now().toString()); save();
    }

    /**
     * Returns copies of this server's entries with catalog findings worked out at request time.
     * installedBad and availableBad are recomputed, availableVerified is hidden once the feed no
     * longer verifies that version, and verified-mode entries show "expired" or "missing" while
     * the feed is not valid. Automatic mode is reported as supported only without AgentHolder and
     * without a load error.
     */
    final synchronized Map<String, Object> getStatus(String name) {
        var server = servers.findServer(name);
        var now = Instant.now().getEpochSecond();
        List<Map<String, Object>> plugins = new ArrayList<>();
        for (var entry : state.values()) if (name.equals(entry.get("server"))) {
            var copy = new LinkedHashMap<>(entry);
            var projectId = String.valueOf(entry.get("projectId"));
            var availableId = String.valueOf(entry.get("availableVersion"));
            putFinding(copy, "installedBad", catalog.findBad(projectId, String.valueOf(entry.get("installedVersionId")), now));
            putFinding(copy, "availableBad", catalog.findBad(projectId, availableId, now));
            if (catalog.findVerified(projectId, availableId, now) == null) copy.remove("availableVerified");
            if ("verified".equals(entry.get("mode")) && !catalog.hasValidFeed(now)) {
                copy.put("verifiedState", "expired".equals(catalog.status(now).get("state")) ? "expired" : "missing");
            }
            plugins.add(copy);
        }
        return Map.of("catalog", catalog.status(now), "plugins", plugins, "events", List.of(),
                "automaticSupported", !AgentHolder.isActive() && loadError.isEmpty(), "error", loadError,
                "rconEnabled", server.rconEnabled());
    }

    /**
     * A null finding removes the key, so an earlier finding does not stay on an entry after the
     * catalog drops it.
     */
    private static void putFinding(Map<String, Object> entry, String key, BadRecord record) {
        if (record == null) entry.remove(key);
        else entry.put(key, Map.of("severity", record.severity(), "reason", record.reason(), "number", record.number()));
    }

    /**
     * Checks the request and finds exactly one installed JAR with that name. Auto and verified
     * modes have extra preconditions: a Paper server, a project id, a known game version, a valid
     * feed for verified mode, and a live Modrinth SHA-512 match of the installed JAR. The entry is
     * keyed by the installed plugin's own name, so later lookups with any letter case find it.
     */
    final Map<String, Object> updateSettings(Map<String, Object> body) throws IOException, InterruptedException, NoSuchAlgorithmException {
        requireNoError();
        var name = JsonValues.requireString(body, "server", true);
        var pluginName = JsonValues.requireString(body, "plugin", true);
        var mode = JsonValues.requireString(body, "mode", true);
        var server = servers.findServer(name);
        var installed = findInstalledPlugin(server, pluginName);
        var actualName = String.valueOf(installed.get("name"));
        if (!List.of("off", "notify", "auto", "verified").contains(mode)) throw ApiException.badRequest("Неизвестный режим обновления");
        // A missing or non-string projectId becomes empty. Only off and notify can keep it empty,
        // and checkAllPlugins skips entries without a project.
        var projectId = body.get("projectId") instanceof String value ? value : "";
        // Allowed: 1 to 128 ASCII letters, digits, underscores or hyphens.
        if (!projectId.isEmpty() && !projectId.matches("[A-Za-z0-9_-]{1,128}")) throw ApiException.badRequest("Неверный проект Modrinth");
        // Defaults are hour 4, 3 minutes and 3 snapshots. The allowed ranges are 0–23, 1–30 and
        // 1–20.
        var hour = parseBoundedInt(body, "maintenanceHour", 4, 0, 23);
        var observeMinutes = parseBoundedInt(body, "observeMinutes", 3, 1, 30);
        var snapshotKeep = parseBoundedInt(body, "snapshotKeep", 3, 1, 20);
        if (mode.equals("verified")) {
            var now = Instant.now().getEpochSecond();
            if (!catalog.hasValidFeed(now)) throw new ApiException(409, "catalog_feed",
                    "Режим „Только проверенные“ работает с лентой Pro. Откройте раздел „Плагины“ в панели с Pro");
            if (!catalog.hasPlugin(projectId, now)) throw new ApiException(409, "catalog_unknown_plugin",
                    "Этого плагина нет в ленте проверенных версий");
        }
        if (mode.equals("auto") || mode.equals("verified")) {
            if (AgentHolder.isActive() || !server.type().equals("paper")) throw new ApiException(409, "update_hosting",
                    "Автообновление требует отдельный агент и управляемый Paper-сервер");
            if (projectId.isBlank()) throw ApiException.badRequest("Сначала сопоставьте плагин с Modrinth");
            if (PluginSourceDownloader.gameVersion(server).isBlank()) throw new ApiException(409, "game_version",
                    "Не удалось определить версию игры. Автообновление выключено");
            // The result is not used. The call is there only to throw when the installed JAR
            // cannot be matched to projectId by hash.
            findVerifiedVersion(server, actualName, projectId);
        }
        synchronized (this) {
            var entry = pluginEntry(name, actualName);
            // Switching into or out of verified mode clears lastCheckSlot and the verified flags,
            // so the next pass checks again in the new mode within the same slot.
            if (!mode.equals(entry.get("mode")) && ("verified".equals(mode) || "verified".equals(entry.get("mode")))) {
                entry.remove("lastCheckSlot"); entry.remove("availableVerified"); entry.remove("verifiedState");
            }
            entry.put("mode", mode); entry.put("projectId", projectId);
            entry.put("maintenanceHour", hour); entry.put("observeMinutes", observeMinutes); entry.put("snapshotKeep", snapshotKeep);
            save();
        }
        return getStatus(name);
    }

    /**
     * The value must be a whole number within range. For example, 4.0 gives 4 and 4.5 fails
     * because intValue 4 differs from 4.5. 1e10 fails because intValue clamps to
     * Integer.MAX_VALUE, which differs from the double. The text "4" fails because it is not a
     * Number.
     */
    private static int parseBoundedInt(Map<String, Object> body, String key, int fallback, int minimum, int maximum) {
        var value = body.get(key);
        if (value == null) return fallback;
        if (value instanceof Number number && number.intValue() == number.doubleValue()
                && number.intValue() >= minimum && number.intValue() <= maximum) return number.intValue();
        throw ApiException.badRequest("Неверное значение " + key);
    }

    /**
     * Reads the enabled plugins from the server's plugins folder and matches the name ignoring
     * case. Zero or several matches give 409, so an update always acts on a single JAR file.
     */
    private Map<String, Object> findInstalledPlugin(ServerInfo server, String pluginName) throws IOException {
        List<Map<String, Object>> plugins = PluginLoader.readEnabledPlugins(pathGuard.checkInside(server.directory().resolve("plugins")), server.type());
        var matches = plugins.stream().filter(item -> pluginName.equalsIgnoreCase(String.valueOf(item.get("name")))).toList();
        if (matches.size() != 1) {
            throw new ApiException(409, "plugin_identity", "Нужен один установленный JAR плагина " + pluginName);
        }
        return matches.get(0);
    }

    /**
     * Version lookup with no catalog version to prefer.
     */
    private Map<String, Object> findVerifiedVersion(ServerInfo server, String pluginName, String projectId) throws IOException, InterruptedException, NoSuchAlgorithmException {
        return findVersion(server, pluginName, projectId, null);
    }

    /**
     * Hashes the installed JAR with SHA-512 and asks Modrinth /version_files which version has
     * that hash. The answer must belong to projectId, otherwise 409. If a catalog version has the
     * same SHA-512 but another version id than Modrinth's answer, that catalog version is fetched
     * and returned when it is in the same project. Date comparisons then use the version the feed
     * names.
     */
    private Map<String, Object> findVersion(
            ServerInfo server, String pluginName, String projectId, CatalogVersion catalogVersion
    ) throws IOException, InterruptedException, NoSuchAlgorithmException {
        var installed = findInstalledPlugin(server, pluginName);
        var jar = pathGuard.checkInside(server.directory().resolve("plugins").resolve(String.valueOf(installed.get("file"))));
        var sha512 = PluginSourceDownloader.hash(jar, "SHA-512");
        var versionsByHash = JsonValues.toJsonObject(modrinth.modrinthRequest(Map.of("path", "/version_files", "method", "POST",
                "body", Map.of("algorithm", "sha512", "hashes", List.of(sha512)))));
        var projectVersion = versionsByHash.get(sha512);
        if (!(projectVersion instanceof Map<?, ?>) || !projectId.equals(((Map<?, ?>) projectVersion).get("project_id"))) {
            throw new ApiException(409, "update_source_unverified",
                    "Автообновление доступно после точного сопоставления JAR с Modrinth по SHA-512");
        }
        if (catalogVersion != null && sha512.equalsIgnoreCase(catalogVersion.sha512())
                && !catalogVersion.version().equals(JsonValues.toJsonObject(versionsByHash.get(sha512)).get("id"))) {
            var verifiedVersion = modrinth.version(catalogVersion.version());
            if (projectId.equals(verifiedVersion.get("project_id"))) return verifiedVersion;
        }
        return JsonValues.toJsonObject(versionsByHash.get(sha512));
    }

    /**
     * Manual update. The request is checked in this order: fields and confirmation, hosting,
     * plugin identity, no plugin on this server awaiting start, version not blocked, and a
     * bad-version check when a valid feed exists unless allowBad is true. The download and install
     * then run in the background, and the status returned right away shows the first phase.
     */
    final Map<String, Object> applyUpdate(Map<String, Object> body) throws IOException, InterruptedException {
        requireNoError();
        var name = JsonValues.requireString(body, "server", true);
        var pluginName = JsonValues.requireString(body, "plugin", true);
        var versionId = JsonValues.requireString(body, "versionId", true);
        var sha512 = JsonValues.requireString(body, "sha512", true);
        requireConfirm(body);
        var server = servers.findServer(name);
        if (AgentHolder.isActive() || !server.type().equals("paper")) throw new ApiException(409, "update_hosting",
                "Обновление с откатом требует отдельный агент и Paper-сервер");
        var actualName = String.valueOf(findInstalledPlugin(server, pluginName).get("name"));
        // Any plugin of this server in "awaiting-start" blocks a new update until that install has
        // been checked after a start or rolled back.
        synchronized (this) {
            for (var activeEntry : state.values()) if (name.equals(activeEntry.get("server"))
                    && "awaiting-start".equals(activeEntry.get("phase"))) {
                throw new ApiException(409, "update_pending",
                        "Сначала запустите сервер для проверки предыдущего обновления или откатите его");
            }
        }
        // The entry is created if missing, so a manual update also works for a plugin in mode off.
        var entry = pluginEntry(name, actualName);
        synchronized (this) {
            if (isBlocked(entry, versionId)) throw new ApiException(409, "update_blocked",
                    "Эту версию уже откатили. Она больше не ставится");
        }
        // Only a literal JSON true allows a version the catalog lists as bad.
        var allowBad = Boolean.TRUE.equals(body.get("allowBad"));
        if (!allowBad && catalog.hasValidFeed(Instant.now().getEpochSecond())) {
            checkNotBadVersion(modrinth.version(versionId), versionId);
        }
        runAsync(name, () -> performUpdate(entry, versionId, sha512, null, allowBad));
        return getStatus(name);
    }

    /**
     * Needs an entry with a non-blank snapshot. readManifest is called before the job starts, so
     * its exceptions reach the caller rather than the background thread.
     */
    final Map<String, Object> rollbackToSnapshot(Map<String, Object> body) throws IOException {
        requireNoError();
        var name = JsonValues.requireString(body, "server", true);
        var pluginName = JsonValues.requireString(body, "plugin", true);
        requireConfirm(body);
        var actualName = String.valueOf(findInstalledPlugin(servers.findServer(name), pluginName).get("name"));
        Map<String, Object> entry;
        synchronized (this) {
            entry = state.get(pluginKey(name, actualName));
        }
        if (entry == null || !(entry.get("snapshot") instanceof String snapshot) || snapshot.isBlank()) {
            throw new ApiException(409, "update_snapshot", "Нет снимка последнего обновления");
        }
        if (AgentHolder.isActive()) throw AgentHolder.hostingConflict();
        snapshots.readManifest(snapshot, name, actualName);
        runAsync(name, () -> rollbackPlugin(entry, "Ручной откат обновления"));
        return getStatus(name);
    }

    /**
     * Only Boolean true counts as confirmation, so strings or numbers are refused.
     */
    private static void requireConfirm(Map<String, Object> body) {
        if (!Boolean.TRUE.equals(body.get("confirm"))) throw new ApiException(409, "confirm",
                "Перезапуск отключит игроков. Нужно подтверждение");
    }

    /**
     * The atomic add refuses a second job for a server that already has one, before any thread
     * starts. If the task throws, every entry of that server in an active phase is marked failed
     * with the message. errorCode is kept only for catalog_* and update_bad_version. The finally
     * always frees the server for the next job.
     */
    private void runAsync(String name, CheckedTask task) {
        if (!activeUpdates.add(name)) throw new ApiException(409, "update_busy",
                "Уже идёт обновление плагина на этом сервере");
        var thread = new Thread(() -> {
            try { task.run(); } catch (Exception error) {
                try { synchronized (this) {
                    // All entries of the server are marked, not only the job's own entry, because
                    // the busy flag is per server.
                    for (var entry : state.values()) if (name.equals(entry.get("server")) && ACTIVE_PHASES.contains(String.valueOf(entry.get("phase")))) {
                        entry.put("error", String.valueOf(error.getMessage()));
                        if (error instanceof ApiException apiError && (apiError.code.startsWith("catalog_") || apiError.code.equals("update_bad_version"))) {
                            entry.put("errorCode", apiError.code);
                        }
                        entry.put("phase", "failed");
                    }
                    save();
                } } catch (IOException saveError) { saveOrRecover(); }
                logger.appendLine("Обновление плагина " + name + ": " + error.getMessage());
            } finally { activeUpdates.remove(name); }
        }, "plugin-update-" + name);
        thread.setDaemon(true); thread.start();
    }

    /**
     * Throws 409 with the catalog's reason when this project version is listed as bad now.
     */
    private void checkNotBadVersion(Map<String, Object> version, String versionId) {
        var projectId = String.valueOf(version.get("project_id"));
        var record = catalog.findBad(projectId, versionId, Instant.now().getEpochSecond());
        if (record != null) throw new ApiException(409, "update_bad_version", record.reason());
    }

    /**
     * Steps run in this order: download with hash checks, identity, dependency, catalog and
     * version checks, size check, lock, stop, snapshot, install, then start and observe, or wait
     * for a manual start. Each phase is saved before its step. An error after the install rolls
     * back and is not rethrown. An error before it restarts a server this job stopped and
     * rethrows.
     */
    private void performUpdate(Map<String, Object> entry, String versionId, String sha512, String expectedSha256, boolean allowBad) throws IOException, InterruptedException, NoSuchAlgorithmException {
        var server = String.valueOf(entry.get("server")); var pluginName = String.valueOf(entry.get("name"));
        var serverInfo = servers.findServer(server);
        // Checked again in the job thread, because an earlier job on this server may have ended in
        // "awaiting-start" after the request was accepted.
        synchronized (this) {
            for (var active : state.values()) if (server.equals(active.get("server")) && "awaiting-start".equals(active.get("phase"))) {
                throw new ApiException(409, "update_pending",
                        "Сначала проверьте предыдущее обновление после запуска или откатите его");
            }
        }
        // Removes the code left by an earlier failure so the status does not show it for this
        // attempt.
        synchronized (this) { entry.remove("errorCode"); setPhaseAndSave(entry, "downloading", "Скачиваю и проверяю JAR"); }
        var source = modrinth.download(Map.of("server", server, "versionId", versionId, "sha512", sha512));
        // complete means the new JAR may be on disk, and it decides between rollback and plain
        // restart in the catch. locked and serverStopped record what this job itself did, so only
        // that is undone.
        var uploadId = String.valueOf(source.get("id")); var complete = false;
        var locked = false; var serverStopped = false;
        try {
            // expectedSha256 is given only for verified-feed updates. The downloaded file's
            // SHA-256 must equal the feed value.
            if (expectedSha256 != null && !expectedSha256.equals(source.get("sha256"))) {
                throw new ApiException(409, "catalog_sha256",
                        "Файл проверенной версии отличается от ленты. Не ставим");
            }
            // Compares the plugin name from the downloaded JAR with the installed one, ignoring
            // case.
            if (!pluginName.equalsIgnoreCase(String.valueOf(source.get("name")))) {
                throw new ApiException(409, "plugin_identity","Скачанный JAR относится к другому плагину");
            }
            if (source.get("missingDependencies") instanceof List<?> missing && !missing.isEmpty()) throw new ApiException(409, "plugin_dependencies", "Сначала установите зависимости: " + missing);
            var version = modrinth.version(versionId);
            if (!allowBad) checkNotBadVersion(version, versionId);
            CatalogVersion verified;
            // The feed is checked again at install time. The version must still be verified and
            // both of its hashes must match, so a feed that expired or changed since the check
            // stops the update.
            if (expectedSha256 != null && ((verified = catalog.findVerified(String.valueOf(version.get("project_id")), versionId, Instant.now().getEpochSecond())) == null
                    || !expectedSha256.equals(verified.sha256()) || !sha512.equals(verified.sha512()))) {
                throw new ApiException(409, "catalog_feed",
                        "Проверенная версия больше не входит в действующую ленту"); }
            // The installed JAR is matched by hash again, now against the new version's project
            // id, so a JAR from another project is refused.
            var installed = findVerifiedVersion(serverInfo, pluginName, String.valueOf(version.get("project_id")));
            // isNewer compares date_published. Equal or unreadable dates count as not newer and
            // stop the update.
            if (!isNewer(version, installed)) throw new ApiException(409, "update_version","Выбранная версия не новее установленной");
            checkDependencies(serverInfo, version);
            var installedPlugin = findInstalledPlugin(serverInfo, pluginName);
            var oldFile = String.valueOf(installedPlugin.get("file"));
            // Decides whether the new version is started and watched now or left "awaiting-start"
            // for checkAllPlugins.
            var wasRunning = Boolean.TRUE.equals(serverControl.getStatus(server).get("running"));
            // Saved before the server is stopped so recoverInterrupted can act after an agent
            // restart. The earlier snapshot key is removed so a restart before the new snapshot
            // exists does not roll back from an older update's snapshot.
            synchronized (this) { entry.put("restartAfter", wasRunning); entry.put("main", source.get("main"));
                entry.put("oldFile", oldFile); entry.put("versionId", versionId); entry.remove("snapshot");
                entry.put("reminderLines", new ArrayList<String>());
                entry.remove("error"); save(); }
            // Runs before the lock and the stop, so a state that is too big leaves the server
            // untouched.
            enforceSizeLimit();
            serverControl.acquireLock(server, "plugin-update", "Обновляется плагин " + pluginName +
                    ". Дождитесь проверки или отката"); locked = true; pauseGate.flushBackupHook();
            setPhaseAndSave(entry, "stopping", "Останавливаю сервер перед снимком");
            // Only a server that was running before is restarted by the catch below.
            stopForUpdate(server); serverStopped = wasRunning;
            setPhaseAndSave(entry, "snapshot", "Снимок JAR и данных плагина");
            // snapshotKeep falls back to 3 for entries saved before that setting existed or
            // without it.
            var snapshot = snapshots.createSnapshot(server, pluginName, oldFile, entry.get("snapshotKeep") instanceof Number value ? value.intValue() : 3);
            // From this save on, both the catch and recoverInterrupted undo the update from the
            // snapshot.
            synchronized (this) { entry.put("snapshot", snapshot); entry.put("oldVersion", installedPlugin.get("version")); save(); }
            setPhaseAndSave(entry, "installing", "Устанавливаю обновление");
            // installUpload gets replaceExplicit, so the uploaded JAR replaces the installed one.
            var tx = installer.installUpload(Map.of("id", uploadId, "replaceExplicit", Boolean.TRUE), "plugin-update");
            complete = true;
            // installedSha256 and txId are saved before any log reading, so the entry names the
            // installed file even if observation fails.
            synchronized (this) { entry.put("txId", tx.get("id")); entry.put("installedSha256", source.get("sha256")); save(); }
            // Records the log end before starting, so observeStartup reads only lines written by
            // the new start.
            recordLogTail(entry);
            // A stopped server's JAR is replaced but not started. checkAllPlugins observes it
            // later, once the server is seen running.
            if (wasRunning) { setPhaseAndSave(entry, "starting", "Запускаю сервер с новой версией"); startForUpdate(server); setPhaseAndSave(entry, "observing", "Наблюдаю за журналом плагина"); observeStartup(entry, String.valueOf(source.get("main")), oldFile); markHealthy(entry); return; }
            setPhaseAndSave(entry, "awaiting-start", "JAR обновлён. Запустите сервер для проверки или откатите вручную");
        } catch (Exception error) {
            // The install may have written the target and then thrown. If a snapshot exists and
            // the target's SHA-256 equals the download's, the new JAR is treated as installed so
            // it gets rolled back.
            if (!complete && locked && entry.get("snapshot") instanceof String
                    && source.get("target") instanceof String targetPath) {
                if (Objects.equals(source.get("sha256"), Hashes.fileSha256(pathGuard.resolveRelative(targetPath)))) complete = true;
            }
            // After a successful rollback the original error is not rethrown, so the phase stays
            // "rolled-back" instead of being turned into "failed" by runAsync.
            if (complete) { rollbackPlugin(entry, String.valueOf(error.getMessage())); return; }
            // Nothing was replaced, so only the stop is undone. A failed restart is attached as
            // suppressed and the original error is rethrown.
            if (serverStopped && !Boolean.TRUE.equals(serverControl.getStatus(server).get("running"))) {
                try { startForUpdate(server); } catch (Exception restartError) { error.addSuppressed(restartError); }
            }
            throw error;
        } finally {
            // The lock is released only if this job took it and still holds it.
            if (locked && serverControl.hasLock(server, "plugin-update")) serverControl.releaseLock(server);
            // The upload is always cancelled. Errors are ignored because after a successful
            // install it may already be gone.
            try { installer.cancelUpload(Map.of("id", uploadId)); } catch (Exception ignored) {}
        }
    }
    /**
     * Restores the snapshot taken before the install and blocks the failed version. Rolling-back
     * is saved first, then the server is locked if needed, stopped, restored and started again
     * when it was running before. The entry ends as "rolled-back" and a notification is sent. On
     * any error the phase becomes "failed", a notification flagged true is sent and the error is
     * rethrown. State writes use setPhase and saveOrRecover so a write problem never stops the
     * restore.
     */
    private void rollbackPlugin(Map<String, Object> entry, String reason) throws IOException, InterruptedException { var server = String.valueOf(entry.get("server")); var pluginName = String.valueOf(entry.get("name")); var snapshot = String.valueOf(entry.get("snapshot")); setPhase(entry, "rolling-back", "Возвращаю JAR и данные: " + reason); var acquired = false; try {
        // Called from performUpdate or checkAllPlugins, this job already holds the plugin-update
        // lock. acquired records whether this method must release it.
        if (!serverControl.hasLock(server, "plugin-update")) { serverControl.acquireLock(server, "plugin-update", "Откатывается обновление " + pluginName); acquired = true; } pauseGate.flushBackupHook(); stopForUpdate(server); var restored = snapshots.rollback(snapshot, server, pluginName, reason);
        // Rebuilds the block list as strings and adds versionId once. For example, ["a1"] with
        // versionId "b2" becomes ["a1","b2"], and a second rollback of "b2" leaves it unchanged.
        // The reason is cut to 2000 characters.
        synchronized (this) { entry.put("rollbackTxId", restored.get("id")); var blocked = new ArrayList<String>(); if (entry.get("blockedVersions") instanceof List<?> list) for (var item : list) blocked.add(String.valueOf(item)); var bad = String.valueOf(entry.get("versionId")); if (!blocked.contains(bad)) blocked.add(bad); entry.put("blockedVersions", blocked); entry.put("reason", reason.substring(0, Math.min(reason.length(), 2000))); saveOrRecover(); }
        // The log end is recorded before the restart, so verifyOldVersionLoaded reads only the new
        // start. Failures while pruning snapshots are only logged and do not change the
        // "rolled-back" result.
        lifecycle.resume(server); if (Boolean.TRUE.equals(entry.get("restartAfter"))) { recordLogTail(entry); startForUpdate(server); verifyOldVersionLoaded(entry); } setPhase(entry, "rolled-back", "Вернули прежние JAR и данные. Эту версию больше не ставим"); try { snapshots.pruneSnapshots(server, pluginName, 1, snapshot); } catch (Exception error) { logger.appendLine("Очистка снимков: " + error.getMessage()); } notifier.notifyPluginUpdate(server, pluginName, reason, false);
    } catch (Exception error) { setPhase(entry, "failed", "Откат не завершён: " + error.getMessage()); notifier.notifyPluginUpdate(server, pluginName, "Причина обновления: " + reason + ". Ошибка отката: " + error.getMessage(), true); throw error; } finally { if (acquired && serverControl.hasLock(server, "plugin-update")) serverControl.releaseLock(server); } }

    /**
     * For up to 3 minutes, reads latest.log from the saved offset in 256 KiB chunks. Text after
     * the last newline is held in pending, capped at 8192 characters, so a line is checked only
     * when complete. For example, pending "ab" and chunk "cd\nef" check "abcd\n" and keep "ef". A
     * load error of the restored JAR or a stopped server throws.
     */
    private void verifyOldVersionLoaded(Map<String, Object> entry) throws IOException, InterruptedException { var server = String.valueOf(entry.get("server")); var pluginName = String.valueOf(entry.get("name")); var serverInfo = servers.findServer(server); var installed = findInstalledPlugin(serverInfo, pluginName); var offset = resumeLogOffset(entry, pathGuard.checkInside(serverInfo.directory().resolve("logs/latest.log"))); var deadline = System.currentTimeMillis() + 3L * 60_000L; var readyAt = 0L; var pending = ""; while (System.currentTimeMillis() < deadline) { if (!Boolean.TRUE.equals(serverControl.getStatus(server).get("running"))) throw new IOException("Сервер упал после отката обновления"); var chunk = LogReader.readLogChunk(pathGuard, serverInfo, Map.of("offset", String.valueOf(offset), "limit", String.valueOf(256 * 1024))); offset = ((Number) chunk.get("offset")).longValue(); var text = pending + chunk.get("text"); var newline = text.lastIndexOf('\n'); pending = newline < 0 ? text : text.substring(newline + 1); if (pending.length() > 8192) pending = pending.substring(pending.length() - 8192); var completeLines = newline < 0 ? "" : text.substring(0, newline + 1); collectReminders(entry, completeLines); var error = findLoadError(completeLines, pluginName, String.valueOf(installed.get("file")), String.valueOf(installed.get("main"))); if (error != null) throw new IOException("Прежняя версия тоже не включилась: " + error);
        // After the "Done (" line the plugin must show in /plugins. readyAt is set once, on the
        // first confirmed listing.
        if (readyAt == 0L && completeLines.contains("Done (")) { var reply = queryPlugins(server); if (Boolean.TRUE.equals(reply.get("ok")) && isPluginListed(String.valueOf(reply.get("output")), pluginName)) readyAt = System.currentTimeMillis(); }
        // Success needs 15 seconds after confirmation without a load error. Reaching the 3-minute
        // deadline throws.
        if (readyAt > 0L && System.currentTimeMillis() - readyAt >= 15_000L) return; Thread.sleep(1000); } throw new IOException("Не удалось подтвердить запуск прежней версии плагина после отката"); }

    /**
     * Keeps the earlier reminders and adds new log lines that contain the plugin name (ignoring
     * case), match REMINDER_PATTERN, are under 500 characters and are not already stored. At most
     * 20 lines are kept.
     */
    private synchronized void collectReminders(Map<String, Object> entry, String output) { var pluginName = String.valueOf(entry.get("name")); var lines = new ArrayList<String>(); if (entry.get("reminderLines") instanceof List<?> existing) for (var item : existing) lines.add(String.valueOf(item)); for (var line : output.split("\\R")) { var lower = line.toLowerCase(Locale.ROOT); if (lower.contains(pluginName.toLowerCase(Locale.ROOT)) && line.matches(REMINDER_PATTERN) && line.length() < 500 && !lines.contains(line) && lines.size() < 20) lines.add(line); } entry.put("reminderLines", lines); saveOrRecover(); }

    /**
     * Sends stop only to a running server and waits for it. Both paths end with
     * RunningServerDetector.requireStopped.
     */
    private void stopForUpdate(String server) throws IOException, InterruptedException { var status = serverControl.getStatus(server); if (Boolean.TRUE.equals(status.get("running"))) { serverControl.applyActionForServer("plugin-update", Map.of("server", server, "action", "stop", "confirm", Boolean.TRUE)); awaitRunning(server, false); } RunningServerDetector.requireStopped(servers.findServer(server)); }
    /**
     * lifecycle.resume runs before start, and the method returns only after awaitRunning sees the
     * server running.
     */
    private void startForUpdate(String server) throws IOException, InterruptedException { lifecycle.resume(server); serverControl.applyActionForServer("plugin-update", Map.of("server", server, "action", "start")); awaitRunning(server, true); }
    /**
     * Polls every second for up to 6 minutes. Step "failed" throws at once. While the step is
     * "starting" or "stopping" it keeps waiting, and it returns when the running flag equals
     * expected.
     */
    private void awaitRunning(String server, boolean expected) throws IOException, InterruptedException { var deadline = System.currentTimeMillis() + 6L * 60_000L; while (System.currentTimeMillis() < deadline) { var status = serverControl.getStatus(server); var step = String.valueOf(status.get("step")); if (step.equals("failed")) throw new IOException("Питание: " + status.get("message")); if (!step.equals("starting") && !step.equals("stopping") && Boolean.TRUE.equals(status.get("running")) == expected) return; Thread.sleep(1000); } throw new IOException("Сервер не завершил " + (expected ? "запуск" : "остановку")); }

    /**
     * Returns the first log line showing that the plugin failed, or null. The first pass looks for
     * INFO "Disabling" lines. The second pass takes ERROR or WARN lines in either timestamp format
     * and matches their text against enable or load failures, "[plugin] Failed/Error/Exception" or
     * a stack frame inside the main class's package.
     */
    private static String findLoadError(String output, String pluginName, String fileName, String mainClass) {
        // Строка «Disabling <плагин>» на уровне INFO значит, что плагин выключился.
        var escaped = Pattern.quote(pluginName);
        // For example, "[12:00:01] [Server thread/INFO]: Disabling MyPlugin v1.2" matches.
        // "Disabling MyPluginX" does not, because anything after the name must start with " v".
        for (var line : output.split("\\R")) if (line.matches("^\\[\\d{2}:\\d{2}:\\d{2}"
                + "(?:\\] \\[(?:Server thread|Region Scheduler[^]]*)/INFO\\]:| INFO\\]:)"
                + " Disabling " + escaped + "(?: v[^\\r\\n]*)?")) return line;

        var escapedFile = Pattern.quote(fileName);
        // Format "[hh:mm:ss] [thread/LEVEL]: text". Group 1 is the text.
        var logLine = Pattern.compile("^\\[\\d{2}:\\d{2}:\\d{2}\\] \\[[^]\\r\\n]+/(?:ERROR|WARN)\\]:\\s*(.*)$");
        // Second format "[hh:mm:ss LEVEL]: text", tried when the first does not match.
        var timedLogLine = Pattern.compile("^\\[\\d{2}:\\d{2}:\\d{2} (?:ERROR|WARN)\\]:\\s*(.*)$");
        // Case-insensitive and anchored at the start of the text: "Error occurred while enabling
        // <name>" followed by whitespace or the end, "Could not load" naming the JAR file after a
        // slash or quote, or "[<name>] Failed", "Error" or "Exception" as a whole word.
        var problem = Pattern.compile("(?i)^(?:Error occurred while enabling\\s+" + escaped
                + "(?:\\s|$)|Could not load[^\\r\\n]*[/'\\\"]" + escapedFile + "(?:['\\\"]|\\s|$)"
                + "|\\[" + escaped + "\\] (?:Failed|Error|Exception)\\b)");
        // "com.example.app.Main" gives "com.example.app". A name without a dot gives an empty
        // package and turns off the stack-frame test.
        var mainPackage = mainClass.lastIndexOf('.') > 0 ? mainClass.substring(0, mainClass.lastIndexOf('.')) : "";
        for (var line : output.split("\\R")) {
            Matcher message = logLine.matcher(line);
            if (!message.matches()) message = timedLogLine.matcher(line);
            if (!message.matches()) continue;
            var body = message.group(1).strip();
            // Chat messages and echoed commands are skipped, so text typed in game that contains
            // these phrases is not read as an error.
            if (body.startsWith("<") || body.startsWith("[Not Secure]")
                    || body.contains(" issued server command: ")) continue;
            if (problem.matcher(body).find()
                    || (!mainPackage.isEmpty() && body.matches("^at\\s+" + Pattern.quote(mainPackage) + "\\.[^ ]+\\(.*"))) {
                return line.length() > 500 ? line.substring(0, 500) : line;
            }
        }
        return null;
    }

    /**
     * Keeps INFO lines whose text, with ANSI colour sequences and § pairs removed, is a plugin
     * list header, such as "Plugins (3): ..." with an optional "ℹ " and Server/Bukkit/Paper
     * prefix, or a "- name" item. The stored text drops ANSI sequences but keeps the § codes for
     * isPluginListed.
     */
    private static String extractPluginLines(String content) {
        var cleaned = new StringBuilder();
        for (var line : content.split("\\R")) {
            Matcher message = Pattern.compile("^\\[\\d{2}:\\d{2}:\\d{2}\\]"
                    + " \\[(?:Server thread|Region Scheduler[^]]*)/INFO\\]: (.*)$").matcher(line);
            if (!message.matches()) continue;
            var text = message.group(1).replaceAll("\\u001B\\[[0-9;]*m", "");
            var plain = text.replaceAll("§.", "").strip();
            if (plain.matches("(?:[ℹ] )?(?:(?:Server|Bukkit|Paper) )?Plugins(?: \\([0-9]+\\))?:.*")
                    || plain.matches("- [A-Za-z0-9_].*")) cleaned.append(text).append('\n');
        }
        return cleaned.toString();
    }

    /**
     * Uses RCON when it is enabled and answers ok. Otherwise it writes "bukkit:plugins" to the
     * managed process's stdin and reads the answer from latest.log, starting at the end of the log
     * when the command was sent. The result is returned once the extracted list lines have stopped
     * changing for 750 ms. The method gives up after 15 seconds and throws on log rotation or more
     * than 1 MiB of output.
     */
    private Map<String, Object> queryPlugins(String server) throws IOException, InterruptedException {
        var target = servers.findServer(server);
        if (target.rconEnabled()) {
            var reply = servers.sendCommandNoOutput(server, "plugins", 15_000);
            if (Boolean.TRUE.equals(reply.get("ok"))) return reply;
        }
        if (!ManagedConsole.isConsoleAvailable(target)) return Map.of("ok", false, "output",
                "Нет канала stdin управляемого процесса для проверки /plugins");
        var log = pathGuard.checkInside(target.directory().resolve("logs/latest.log"));
        // Starting at the current end means only output written after the command is read.
        var offset = Files.isRegularFile(log, LinkOption.NOFOLLOW_LINKS) ? Files.size(log) : 0L;
        var fileKey = Files.exists(log) ? Files.readAttributes(log, BasicFileAttributes.class).fileKey() : null;
        ManagedConsole.sendCommand(target, "bukkit:plugins");
        var deadline = System.currentTimeMillis() + 15_000L;
        var stableSince = 0L;
        var collected = new StringBuilder();
        var cleaned = "";
        while (System.currentTimeMillis() < deadline) {
            // A new file key or a shorter file means the log was rotated, and the saved offset no
            // longer points into this output.
            if (!Objects.equals(fileKey, Files.readAttributes(log, BasicFileAttributes.class).fileKey())
                    || Files.size(log) < offset) throw new IOException("Журнал сменился во время проверки /plugins");
            var chunk = LogReader.readLogChunk(pathGuard, target, Map.of("offset", String.valueOf(offset),
                    "limit", String.valueOf(256 * 1024)));
            offset = ((Number) chunk.get("offset")).longValue();
            var text = String.valueOf(chunk.get("text"));
            if (!text.isEmpty()) {
                collected.append(text);
                if (collected.length() > 1024 * 1024) throw new IOException("Слишком большой ответ консоли");
                // Only text up to the last newline is parsed, so a half-written list line is never
                // taken as the final answer.
                var newline = collected.lastIndexOf("\n");
                if (newline >= 0) {
                    var extracted = extractPluginLines(collected.substring(0, newline + 1));
                    // The 750 ms wait restarts whenever more list lines appear, so a list printed
                    // over several lines is read in full.
                    if (!extracted.equals(cleaned)) { cleaned = extracted; stableSince = System.currentTimeMillis(); }
                }
            }
            if (!cleaned.isBlank() && System.currentTimeMillis() - stableSince >= 750L)
                return Map.of("ok", true, "output", cleaned, "transport", "stdin");
            Thread.sleep(100);
        }
        return Map.of("ok", false, "output", "Не получен ответ /plugins в журнале управляемого процесса");
    }

    /**
     * Removes each § pair while mapping plain positions back to the original text, then finds the
     * first case-insensitive whole-token match of the name. A neighbouring letter, digit, '_', '.'
     * or '-' rules a match out. For example, in "§aEssentials§f, §cWorldEdit", WorldEdit's last
     * code is 'c', so it is false, and Essentials' code is 'a', so it is true.
     */
    private static boolean isPluginListed(String output, String pluginName) {
        var plain = new StringBuilder();
        var plainToOriginal = new ArrayList<Integer>();
        for (var index = 0; index < output.length(); index++) {
            if (output.charAt(index) == '§' && index + 1 < output.length()) {
                index++;
                continue;
            }
            plainToOriginal.add(index);
            plain.append(output.charAt(index));
        }
        var pattern = Pattern.compile("(?i)(?<![A-Za-z0-9_.-])"
                + Pattern.quote(pluginName) + "(?![A-Za-z0-9_.-])");
        var match = pattern.matcher(plain);
        if (!match.find()) return false;
        var nameStart = plainToOriginal.get(match.start());
        var color = 'r';
        // Scans codes before the name's original position. Only 0–9, a–f and r change the tracked
        // code, so other formatting codes keep the earlier one.
        for (var index = 0; index + 1 < nameStart; index++) {
            if (output.charAt(index) == '§') {
                var code = Character.toLowerCase(output.charAt(++index));
                if ("0123456789abcdefr".indexOf(code) >= 0) color = code;
            }
        }
        return color != 'c' && color != '4';
    }

    /**
     * Stores the current size of latest.log, its file key as text and the base64 of its last 1024
     * bytes or fewer. A missing log stores offset 0, an empty tail and an empty key, so reading
     * later starts from the beginning.
     */
    private void recordLogTail(Map<String, Object> entry) throws IOException { var server = servers.findServer(String.valueOf(entry.get("server"))); var log = pathGuard.checkInside(server.directory().resolve("logs/latest.log")); var size = Files.isRegularFile(log, LinkOption.NOFOLLOW_LINKS) ? Files.size(log) : 0L; var tail = new byte[(int) Math.min(size, LOG_TAIL_BYTES)]; if (tail.length > 0) try (var file = new RandomAccessFile(log.toFile(), "r")) { file.seek(size - tail.length); file.readFully(tail); } synchronized (this) { entry.put("logOffset", size); entry.put("logKey", Files.exists(log, LinkOption.NOFOLLOW_LINKS) ? String.valueOf(Files.readAttributes(log, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).fileKey()) : ""); entry.put("logTail", Base64.getEncoder().encodeToString(tail)); saveOrRecover(); } }

    /**
     * Returns the saved offset only when the log is still a regular file at least that long, has
     * the same file key and holds the saved tail just before the offset. Otherwise it returns 0,
     * and the whole log is read. For example, offset 5000 with a 1024-byte tail compares bytes
     * 3976 to 4999.
     */
    private static long resumeLogOffset(Map<String, Object> entry, Path log) throws IOException { var offset = entry.get("logOffset") instanceof Number value ? value.longValue() : 0L; if (!Files.isRegularFile(log, LinkOption.NOFOLLOW_LINKS) || Files.size(log) < offset) return 0L; var key = String.valueOf(Files.readAttributes(log, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).fileKey()); if (!key.equals(entry.get("logKey"))) return 0L; var expected = Base64.getDecoder().decode(String.valueOf(entry.getOrDefault("logTail", ""))); var actual = new byte[expected.length]; try (var file = new RandomAccessFile(log.toFile(), "r")) { file.seek(offset - actual.length); file.readFully(actual); } return Arrays.equals(expected, actual) ? offset : 0L; }

    /**
     * Watches the new version for observeMinutes, polling every 2 seconds. The server must stay
     * running and not suspended, the log must show no load error, and after "Done (" the plugin
     * must be listed in /plugins. When the window ends, a /plugins listing is required and one
     * last log read, including the partial line, is checked. Any failure throws, and the caller
     * rolls back.
     */
    private void observeStartup(Map<String, Object> entry, String mainClass, String oldFile) throws IOException, InterruptedException
    { var server = String.valueOf(entry.get("server")); var pluginName = String.valueOf(entry.get("name")); var log = pathGuard.checkInside(servers.findServer(server).directory().resolve("logs/latest.log"));
        // For example, observeMinutes 3 gives a 180,000 ms window.
        var observeUntil = System.currentTimeMillis() + ((Number) entry.get("observeMinutes")).longValue() * 60_000L; var offset = resumeLogOffset(entry, log);
        var confirmedPlugins = false; var pending = "";
        while (System.currentTimeMillis() < observeUntil) {
            var status = serverControl.getStatus(server);
            // If autostart is off, restartAfter is set to false before throwing, so the rollback
            // restores the files without starting a server that was stopped by hand.
            if (lifecycle.isSuspended(server) || !Boolean.TRUE.equals(status.get("running")))
            { if (Boolean.FALSE.equals(serverControl.getAutostart(server))) { synchronized (this) { entry.put("restartAfter", Boolean.FALSE); saveOrRecover(); } } throw new IOException("Сервер упал или остановлен во время проверки обновления"); }
            var chunk = LogReader.readLogChunk(pathGuard, servers.findServer(server), Map.of("offset", String.valueOf(offset), "limit", String.valueOf(256 * 1024)));
            offset = ((Number) chunk.get("offset")).longValue();
            var text = pending + chunk.get("text"); var newline = text.lastIndexOf('\n');
            pending = newline < 0 ? text : text.substring(newline + 1);
            if (pending.length() > 8192) pending = pending.substring(pending.length() - 8192);
            var completeLines = newline < 0 ? "" : text.substring(0, newline + 1);
            // Failures naming the old JAR's file and the new main class's package are searched
            // for.
            var logProblem = findLoadError(completeLines, pluginName, oldFile, mainClass);
            // Reminders are merged and saved on every poll, with the same filter as
            // collectReminders.
            synchronized (this) {
                var currentReminders = new ArrayList<String>();
                if (entry.get("reminderLines") instanceof List<?> reminders) {
                    for (var value : reminders) currentReminders.add(String.valueOf(value));
                }
                for (var line : completeLines.split("\\R")) {
                    var lower = line.toLowerCase(Locale.ROOT);
                    if (lower.contains(pluginName.toLowerCase(Locale.ROOT))
                            && line.matches(REMINDER_PATTERN)
                            && line.length() < 500 && !currentReminders.contains(line)
                            && currentReminders.size() < 20) currentReminders.add(line);
                }
                entry.put("reminderLines", currentReminders);
                saveOrRecover();
            }
            // Thrown after the reminders are saved, so they stay visible after the rollback.
            if (logProblem != null) throw new IOException(logProblem);
            // The listing is checked once, at the first "Done (" line. An unavailable or blank
            // answer leaves it unconfirmed and is not an error here, because the check after the
            // window is required.
            if (!confirmedPlugins && completeLines.contains("Done ("))
            { var listing = queryPlugins(server); var listingText = String.valueOf(listing.getOrDefault("output", ""));
                if (Boolean.TRUE.equals(listing.get("ok")) && !listingText.isBlank()) { if (!isPluginListed(listingText, pluginName)) throw new IOException("Плагина нет в /plugins после запуска"); confirmedPlugins = true; } }
            Thread.sleep(2000);
        }
        // Without an ok, non-blank listing at the end the update counts as failed.
        var listing = queryPlugins(server); var listingText = String.valueOf(listing.getOrDefault("output", ""));
        if (!Boolean.TRUE.equals(listing.get("ok")) || listingText.isBlank()) throw new IOException("Не удалось проверить /plugins после обновления");
        if (!isPluginListed(listingText, pluginName)) throw new IOException("Плагина нет в /plugins после запуска или он выключен");
        var freshLog = LogReader.readLogChunk(pathGuard, servers.findServer(server), Map.of("offset", String.valueOf(offset), "limit", String.valueOf(256 * 1024))).get("text");
        // pending is added so the last line without a newline is checked as well.
        var observedLines = pending + freshLog; collectReminders(entry, observedLines); var finalProblem = findLoadError(observedLines, pluginName, oldFile, mainClass); if (finalProblem != null) throw new IOException(finalProblem); }

    /**
     * True only when the candidate's date_published is strictly later. Equal dates or a parse
     * error give false.
     */
    private static boolean isNewer(Map<String, Object> candidate, Map<String, Object> installed) { try { return Instant.parse(String.valueOf(candidate.get("date_published"))).isAfter(Instant.parse(String.valueOf(installed.get("date_published")))); } catch (Exception ignored) { return false; } }

    /**
     * Hashes of installed plugins are matched on Modrinth to collect their project and version
     * ids. A dependency with a version_id is present only if that exact version is installed.
     * Otherwise its project_id is matched. A missing required dependency or a present incompatible
     * one gives 409. Other dependency types are ignored, as is a version without dependencies.
     */
    private void checkDependencies(ServerInfo server, Map<String, Object> version) throws IOException, InterruptedException, NoSuchAlgorithmException { if (!(version.get("dependencies") instanceof List<?> dependencies) || dependencies.isEmpty()) return; var inventory = modrinth.installedPlugins(server.name()); List<String> hashes = new ArrayList<>(); for (var plugin : (List<?>) inventory.get("plugins")) hashes.add(String.valueOf(JsonValues.toJsonObject(plugin).get("sha512"))); var installed = JsonValues.toJsonObject(modrinth.modrinthRequest(Map.of("path", "/version_files", "method", "POST", "body", Map.of("algorithm", "sha512", "hashes", hashes)))); Set<String> projects = new HashSet<>(); Set<String> versions = new HashSet<>(); for (var item : installed.values()) { var information = JsonValues.toJsonObject(item); projects.add(String.valueOf(information.get("project_id"))); versions.add(String.valueOf(information.get("id"))); } for (var dependencyValue : dependencies) { var dependency = JsonValues.toJsonObject(dependencyValue); var type = String.valueOf(dependency.get("dependency_type")); var present = dependency.get("version_id") instanceof String value ? versions.contains(value) : dependency.get("project_id") instanceof String project && projects.contains(project); if (type.equals("required") && !present) throw new ApiException(409, "plugin_dependencies", "Сначала установите обязательную зависимость Modrinth: " + dependency.getOrDefault("project_id", dependency.getOrDefault("version_id", "неизвестная"))); if (type.equals("incompatible") && present) throw new ApiException(409, "plugin_incompatible", "На сервере несовместимая зависимость Modrinth: " + dependency.getOrDefault("project_id", dependency.get("version_id"))); } }

    /**
     * Reads the entry's block list under the lock. A missing list means nothing is blocked.
     */
    private synchronized boolean isBlocked(Map<String, Object> entry, String versionId) { return entry.get("blockedVersions") instanceof List<?> versions && versions.contains(versionId); }

    /**
     * The update counts as healthy once saved. A failed snapshot deletion is only logged, and
     * checkAllPlugins retries it for healthy entries.
     */
    private void markHealthy(Map<String, Object> entry) throws IOException { synchronized (this) { entry.put("last", Instant.now().toString()); setPhaseAndSave(entry, "healthy", "Обновление работает без найденных ошибок"); } try { clearSnapshot(entry); } catch (IOException error) { logger.appendLine("Очистка снимка: " + error.getMessage()); } }

    /**
     * Does nothing without a snapshot. The key is removed and saved only after the deletion
     * succeeded.
     */
    private void clearSnapshot(Map<String, Object> entry) throws IOException { if (!(entry.get("snapshot") instanceof String snapshot)) return; snapshots.deleteSnapshot(snapshot, String.valueOf(entry.get("server")), String.valueOf(entry.get("name"))); synchronized (this) { entry.remove("snapshot"); save(); } }

    /**
     * Runs once when the thread starts. Entries left in a working phase are handed to background
     * jobs. With a snapshot the update is rolled back. Without one, a server that had been running
     * is stopped if needed and started under the lock, and the entry is set to failed.
     * "downloading" is not in the list, so such entries keep their phase. A busy server or another
     * refusal is only logged.
     */
    private void recoverInterrupted() { List<Map<String, Object>> copy; synchronized (this) { copy = new ArrayList<>(state.values()); }
        for (var entry : copy) { var phase = String.valueOf(entry.get("phase")); if (List.of("stopping", "snapshot", "installing", "starting", "observing", "rolling-back").contains(phase)) { var server = String.valueOf(entry.get("server")); try { runAsync(server, () -> { if (entry.get("snapshot") instanceof String) { rollbackPlugin(entry, "Агент перезапустился во время проверки обновления"); return; } if (Boolean.TRUE.equals(entry.get("restartAfter"))) { serverControl.acquireLock(server, "plugin-update", "Восстанавливается прерванное обновление"); try { pauseGate.flushBackupHook(); stopForUpdate(server); startForUpdate(server); } finally { serverControl.releaseLock(server); } } setPhaseAndSave(entry, "failed", "Агент перезапустился до установки. JAR не меняли"); }); } catch (Exception error) { logger.appendLine("Обновления: восстановление не начато: " + error.getMessage()); } } } }
    /**
     * Uses the current epoch second for all catalog checks in one pass.
     */
    private void runChecks() { checkAllPlugins(Instant.now().getEpochSecond()); }
    /**
     * Does nothing after a load or save error. Healthy entries on servers without a job first
     * retry snapshot deletion. Later passes work on a copy of the entry list, so the lock is not
     * held during network calls.
     */
    private void checkAllPlugins(long now) { if (!loadError.isEmpty()) return; synchronized (this) { for (var healthy : state.values()) if ("healthy".equals(healthy.get("phase")) && !activeUpdates.contains(String.valueOf(healthy.get("server")))) { try { clearSnapshot(healthy); } catch (IOException error) { logger.appendLine("Очистка снимка: " + error.getMessage()); } } } List<Map<String, Object>> copy; synchronized (this) { copy = new ArrayList<>(state.values()); }
        // Первый проход только возобновляет заранее сохранённое окно наблюдения.
        if (AgentHolder.isActive()) return; for (var entry : copy) {
        // An "awaiting-start" entry whose server is now running gets a locked job. restartAfter is
        // set to true so a rollback starts the server again, then the job observes, and ends
        // healthy or rolled back. An error before the job starts is stored, and a 404 ApiException
        // also marks the entry failed.
        try { var name = String.valueOf(entry.get("server")); if (!"awaiting-start".equals(entry.get("phase")) || activeUpdates.contains(name) || !Boolean.TRUE.equals(serverControl.getStatus(name).get("running"))) continue; runAsync(name, () -> { serverControl.acquireLock(name, "plugin-update", "Проверяется обновление плагина"); try { synchronized (this) { entry.put("restartAfter", Boolean.TRUE); save(); } setPhaseAndSave(entry, "observing", "Проверяю плагин после запуска"); observeStartup(entry, String.valueOf(entry.get("main")), String.valueOf(entry.get("oldFile"))); markHealthy(entry); } catch (Exception error) { rollbackPlugin(entry, String.valueOf(error.getMessage())); } finally { if (serverControl.hasLock(name, "plugin-update")) serverControl.releaseLock(name); } });
        } catch (Exception error) { synchronized (this) { entry.put("error", String.valueOf(error.getMessage())); if (error instanceof ApiException apiError && apiError.status == 404) entry.put("phase", "failed"); saveOrRecover(); } } }
        // Second pass: checks each plugin for a new version and starts updates where the mode
        // allows.
        if (AgentHolder.isActive()) return; for (var entry : copy) {
        try { var mode = String.valueOf(entry.get("mode")); var name = String.valueOf(entry.get("server"));
        // Skips mode off, servers that already have a job and plugins without a Modrinth project.
        var pluginName = String.valueOf(entry.get("name")); if (mode.equals("off") || activeUpdates.contains(name) || String.valueOf(entry.get("projectId")).isBlank()) continue;
        var verifiedMode = mode.equals("verified"); var maintenance = mode.equals("auto") || verifiedMode;
        // The slot limits how often checks run. Notify mode uses the date plus hour/6, so hour 13
        // gives block 2 and there is at most one check per 6 hours. Auto and verified modes use
        // the date plus the maintenance hour.
        var slot = LocalDate.now() + ":" + (maintenance ? entry.get("maintenanceHour") : LocalTime.now().getHour() / 6);
        // Maintenance modes also run only during their maintenance hour, so they check once a day.
        if (slot.equals(entry.get("lastCheckSlot")) || maintenance && LocalTime.now().getHour() != ((Number) entry.get("maintenanceHour")).intValue()) continue;
        // The slot is saved before any network call, so a failing check is not retried until the
        // next slot.
        synchronized (this) { entry.put("lastCheckSlot", slot); save(); }
        var server = servers.findServer(name); var gameVersion = PluginSourceDownloader.gameVersion(server);
        if (gameVersion.isBlank()) throw new IOException("Не определена версия игры"); var projectId = String.valueOf(entry.get("projectId"));
        var pluginLoader = PluginSourceDownloader.loader(server);
        CatalogVersion catalogCandidate = null;
        // Versions already rolled back are passed as skipped, so the feed never offers them again.
        if (verifiedMode) { var skipped = entry.get("blockedVersions") instanceof List<?> blocked ?
                blocked.stream().map(String::valueOf).toList() : List.<String>of();
            catalogCandidate = catalog.findLatestVerified(projectId, gameVersion, pluginLoader, skipped, now); }
        // Перед новой проверкой сбрасываем прежнее предложение обновления.
        if (verifiedMode || catalog.hasValidFeed(now) || entry.containsKey("installedBad") || entry.containsKey("availableVerified") || entry.containsKey("availableVersion")) {
            synchronized (this) { entry.remove("availableVersion"); entry.remove("availableVersionName");
                entry.remove("availableVerified"); entry.remove("changelog"); entry.remove("verifiedState");
                entry.remove("installedBad");
                // A verified entry with no feed candidate records the cause: "expired" or
                // "missing" when there is no valid feed, "unknown" when the feed lacks this
                // project, otherwise "no-version".
                if (verifiedMode && catalogCandidate == null) entry.put("verifiedState",
                        !catalog.hasValidFeed(now) ? ("expired".equals(catalog.status(now).get("state")) ? "expired" : "missing")
                                : !catalog.hasPlugin(projectId, now) ? "unknown" : "no-version");
                save(); } }
        // Without a catalog candidate, even verified mode falls back to a Modrinth search. Such a
        // result is only offered, because the install step below needs auto mode or a catalog
        // candidate.
        Map<String, Object> candidate = catalogCandidate == null ? findCandidate(entry, projectId,
                gameVersion, pluginLoader, now) : modrinth.version(catalogCandidate.version());
        // With a valid feed the pass continues without a candidate, so installedBad is still
        // refreshed.
        if (candidate == null && !catalog.hasValidFeed(now)) continue;
        // The catalog candidate is passed so an installed JAR whose hash the feed names is mapped
        // to the feed's version id.
        var installed = findVersion(server, pluginName, projectId, catalogCandidate);
        var installedBad = catalog.findBad(projectId, String.valueOf(installed.get("id")), now);
        synchronized (this) {
            entry.put("installedVersionId", installed.get("id"));
            putFinding(entry, "installedBad", installedBad);
            // Marks that the installed version is newer than the newest verified one in the feed.
            if (catalogCandidate != null && isNewer(installed, candidate)) entry.put("verifiedState", "newer-installed");
            save();
        }
        if (candidate == null || !isNewer(candidate, installed)) continue;
        var versionId = String.valueOf(candidate.get("id")); var changelog = String.valueOf(candidate.getOrDefault("changelog", ""));
        // The offer is saved with a changelog cut to 16384 characters. The flag records whether it
        // came from the verified feed.
        synchronized (this) { entry.put("availableVersion", versionId); entry.put("availableVersionName", candidate.get("version_number")); entry.put("changelog", changelog.substring(0, Math.min(16384, changelog.length()))); if (catalogCandidate != null) entry.put("availableVerified", Boolean.TRUE); save(); }
        // Installs only for a catalog candidate or in auto mode, and only while the server is
        // running, since a stopped server's update would wait for a manual start.
        if ((!mode.equals("auto") && catalogCandidate == null) || !Boolean.TRUE.equals(serverControl.getStatus(name).get("running"))) continue;
        if (catalogCandidate != null) { var catalogCandidateFinal = catalogCandidate;
            // A feed candidate is installed with both feed hashes. In auto mode the JAR is picked
            // from the version's files: the first .jar, replaced by a later .jar marked primary.
            // For example, [a.jar, b.jar primary] picks b.jar, and [a.jar primary, b.jar] keeps
            // a.jar.
            runAsync(name, () -> performUpdate(entry, versionId, catalogCandidateFinal.sha512(), catalogCandidateFinal.sha256(), false)); continue; } if (!(candidate.get("files") instanceof List<?> filesValue)) continue; Map<String, Object> jar = null; for (var value : filesValue) { var file = JsonValues.toJsonObject(value); if (String.valueOf(file.get("filename")).endsWith(".jar") && (jar == null || Boolean.TRUE.equals(file.get("primary")))) jar = file; } if (jar != null) { var jarSha512 = String.valueOf(JsonValues.toJsonObject(jar.get("hashes")).get("sha512")); runAsync(name, () -> performUpdate(entry, versionId, jarSha512, null, false)); } }
        catch (Exception error) { synchronized (this) { entry.put("error", String.valueOf(error.getMessage())); saveOrRecover(); } } } }

    /**
     * Asks Modrinth for the project's versions for this game version and returns the first in the
     * answer that is a release, supports the server's loader, is not blocked and is not listed as
     * bad. It returns null when none fits.
     */
    private Map<String, Object> findCandidate(Map<String, Object> entry, String projectId, String gameVersion, String loader, long now) throws IOException, InterruptedException {
        // The filter is a URL-encoded JSON array. For example, "1.21.1" becomes
        // %5B%221.21.1%22%5D.
        var query = "?game_versions=" + URLEncoder.encode(Json.serialize(List.of(gameVersion)), StandardCharsets.UTF_8);
        var versions = modrinth.modrinthRequest(Map.of("path", "/project/" + projectId + "/version" + query));
        if (versions instanceof List<?> list) for (var value : list) { var version = JsonValues.toJsonObject(value); var id = String.valueOf(version.get("id")); if ("release".equals(version.get("version_type")) && version.get("loaders") instanceof List<?> loaders && PluginSourceDownloader.loaderMatches(loader, loaders) && !isBlocked(entry, id) && catalog.findBad(projectId, id, now) == null) return version; }
        return null;
    }
}
