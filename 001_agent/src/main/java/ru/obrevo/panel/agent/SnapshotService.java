/*
 * Keeps per-server protection snapshots, each a zip archive with a JSON metadata file of the same
 * base name under protect/snapshots, and creates, lists, prunes and restores them. Creation
 * collects files for the chosen scope, pauses world saving on a running server, adds MySQL dumps,
 * then writes a .zip.part. It removes truncated entries, verifies the archive, renames it into
 * place and only then writes the metadata. Listing recognises only complete name-matching pairs,
 * and pruning feeds that list to the shared retention rules. Restore plans the rollback from the
 * archive's entry names and checks every target path and the free space before it deletes current
 * files, extracts through staged temporary files and reloads SQL dumps.
 */
package ru.obrevo.panel.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Снимки защиты сервера: создание, список, удаление старых (retention) и
 * восстановление целиком или по выбору. Снимок — zip в protect/snapshots/<сервер>
 * с метаданными JSON рядом. Имя = дата-время + вид.
 */
final class SnapshotService {
    /** Метка времени в имени снимка. */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Full-name pattern for snapshots: eight date digits, a dash, six time digits, a dash and one
     * of the three kinds. It is checked with matches(), so "x" followed by a valid name is
     * rejected; listing and reading both depend on it.
     */
    private static final Pattern SNAPSHOT_NAME_PATTERN =
        Pattern.compile("\\d{8}-\\d{6}-(auto|manual|safety)");
    /** Имена в корне сервера, которые никогда не попадают в снимок
     *  (служебные файлы панели и агента). */
    private static final Set<String> EXCLUDED_ROOT_NAMES = Set.of(
        ".cloud-panel", ".cloud-panel-baseline", ".cloud-panel-quarantine",
        "panel-backups", "cloud-panel-agent.jar", "agent.properties",
        "agent.lock", "keystore.p12", "license.key");
    /** Пути плагинов, которые сервер пересоздаёт сам: кэши, тайлы карт,
     *  рабочие tmp-папки и логи плагинов. */
    static final Pattern REGENERABLE_PLUGIN_PATTERN = Pattern.compile(
        "(?i)plugins/("
            + "\\.paper-remapped"
            + "|dynmap/web/tiles"
            + "|bluemap/web/maps"
            + "|pl3xmap/web/tiles"
            + "|squaremap/web/tiles"
            + "|spark/tmp[^/]*"
            + "|[^/]+/logs"
            + ")(/.*)?");
    /** Уже сжатые форматы: их пакуем с быстрым уровнем сжатия. */
    private static final Pattern COMPRESSED_EXTENSION_PATTERN = Pattern.compile(
        "(?i).+\\.(mca|mcc|jar|zip|gz|png|jpg|ogg|mp3|7z)");
    /**
     * Always panelDir/protect; snapshot folders, temporary SQL dumps and the free-space checks all
     * use this directory.
     */
    private final Path protectDir;
    private final Path panelDir;
    private final ServerDiscovery discovery;
    private final FileLogger log;

    /**
     * The discovery object is used both to send console commands and to find other servers'
     * folders inside this server's root, which collection and restore must not touch.
     */
    SnapshotService(Path panelDir, ServerDiscovery discovery, FileLogger log) {
        this.panelDir = panelDir;
        this.protectDir = panelDir.resolve("protect");
        this.discovery = discovery;
        this.log = log;
    }

    // Снимки и их пути

    static String sanitizeFileName(String name) {
        // Any character outside letters, digits, dot, underscore and dash becomes an underscore,
        // so "My Server!" becomes "My_Server_" and a name with slashes cannot leave the snapshots
        // folder. Different names can map to the same folder.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Creates the folder on first use, so every caller can resolve files in it straight away.
     * Permissions are tightened on the whole protect directory, and only when the folder had to be
     * created.
     */
    Path getSnapshotDir(String serverName) throws IOException {
        Path dir = protectDir.resolve("snapshots").resolve(sanitizeFileName(serverName));
        if (!Files.isDirectory(dir)) {
            Files.createDirectories(dir);
            // Снимок — полная копия сервера, чужакам читать нельзя (best-effort).
            try { FilePermissions.restrictToOwner(protectDir); } catch (IOException ignored) {}
        }
        return dir;
    }

    /** Все снимки сервера с метаданными. Без zip рядом — не снимок. */
    List listSnapshots(String serverName) throws IOException {
        // Only .json files are scanned; a zip without metadata, or a temporary .part, .cut or
        // mysql- work entry, is never listed. Metadata that fails to parse, or that is not a JSON
        // object, is skipped rather than failing the whole list.
        List snapshots = new ArrayList();
        Path snapshotDir = getSnapshotDir(serverName);
        try (Stream<Path> entries = Files.list(snapshotDir)) {
            for (Path metaFile : entries.toList()) {
                String metaName = metaFile.getFileName().toString();
                if (!metaName.endsWith(".json")) {
                    continue;
                }
                String snapshotName = metaName.substring(0, metaName.length() - ".json".length());
                if (!SNAPSHOT_NAME_PATTERN.matcher(snapshotName).matches()) {
                    continue;
                }
                if (!Files.isRegularFile(snapshotDir.resolve(snapshotName + ".zip"))) {
                    continue;
                }
                try {
                    Object meta = Json.parse(Files.readString(metaFile, StandardCharsets.UTF_8));
                    if (meta instanceof Map) {
                        snapshots.add(JsonValues.toJsonObject(meta));
                    }
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Sorted by the "name" value stored in the metadata, descending. Names start with the
        // timestamp, so the newest snapshot comes first; a missing name sorts as the text "null".
        snapshots.sort(Comparator.comparing(
            (Map meta) -> String.valueOf(meta.get("name"))).reversed());
        return snapshots;
    }

    Map readSnapshot(String serverName, String snapshotName) throws IOException {
        // Validating against the full pattern before resolving also keeps a caller-supplied name
        // from reaching any other file in the folder.
        if (snapshotName == null || !SNAPSHOT_NAME_PATTERN.matcher(snapshotName).matches()) {
            throw ApiException.badRequest("Неверное имя снимка");
        }
        Path metaFile = getSnapshotDir(serverName).resolve(snapshotName + ".json");
        // Both halves must exist, matching the rule used by listSnapshots, so a snapshot that is
        // hidden from the list cannot be read here either. A parse error in the JSON surfaces to
        // the caller.
        if (!Files.isRegularFile(metaFile)
            || !Files.isRegularFile(getSnapshotDir(serverName).resolve(snapshotName + ".zip"))) {
            throw new ApiException(404, "snapshot", "Снимок не найден");
        }
        return JsonValues.toJsonObject(
            Json.parse(Files.readString(metaFile, StandardCharsets.UTF_8)));
    }

    /** Метаданные снимков в виде BackupEntry для общей логики прореживания. */
    static List toSnapshotInfos(List snapshots) {
        // Each field goes through String.valueOf, so a missing name or kind becomes "null". Only
        // an unparseable createdAt (an OffsetDateTime string with offset) drops the entry.
        List infos = new ArrayList();
        for (Map snapshot : (List<Map>) snapshots) {
            try {
                infos.add(new BackupEntry(
                    String.valueOf(snapshot.get("name")),
                    OffsetDateTime.parse(String.valueOf(snapshot.get("createdAt"))).toInstant(),
                    String.valueOf(snapshot.get("kind"))));
            } catch (RuntimeException ignored) {
            }
        }
        return infos;
    }

    /** Удаляет снимки, которые правила хранения не оставляют. */
    int pruneSnapshots(String serverName) throws IOException {
        // Snapshots whose createdAt does not parse never reach the retention rules and never
        // appear in the deletion loop, so they are kept indefinitely.
        List snapshots = listSnapshots(serverName);
        Set keepIds = ServerLogUtils.selectRetainedBackups(
            toSnapshotInfos(snapshots), Instant.now(), ZoneId.systemDefault());
        int removed = 0;
        // The deletion loop converts the list again rather than reusing the first result, which
        // yields the same entries in the same order.
        for (BackupEntry snapshot : (List<BackupEntry>) toSnapshotInfos(snapshots)) {
            if (!keepIds.contains(snapshot.name())) {
                // Zip and metadata are deleted one after the other. Once the zip is gone, listing
                // ignores the leftover JSON even if deleting it fails.
                Files.deleteIfExists(getSnapshotDir(serverName).resolve(snapshot.name() + ".zip"));
                Files.deleteIfExists(getSnapshotDir(serverName).resolve(snapshot.name() + ".json"));
                // Counted even when neither file existed any more, so the result is the number of
                // snapshots not retained, not the number of files actually removed.
                removed++;
            }
        }
        return removed;
    }

    long totalSnapshotBytes(String serverName) throws IOException {
        long total = 0;
        // Uses the sizeBytes recorded at creation rather than measuring the files; an entry
        // without a numeric value adds nothing.
        for (Map snapshot : (List<Map>) listSnapshots(serverName)) {
            Object sizeBytes = snapshot.get("sizeBytes");
            if (sizeBytes instanceof Number) {
                total += ((Number) sizeBytes).longValue();
            }
        }
        return total;
    }

    // Создание

    /**
     * Снимает состояние сервера. Сервер при этом продолжает работать: его мир
     * замораживается на время упаковки через save-off/save-all flush/save-on.
     * На выключенном сервере ничего замораживать не нужно — файлы и так никто не пишет.
     */
    Map createSnapshot(ServerInfo server, String kind, String scope, String plugin,
                        List<? extends Map> databases,
                        Consumer<String> progress) throws IOException {
        // Rejects unknown scopes before any file is touched. Later branches compare scope with
        // literal names and otherwise only fall through to the switch default in collectFiles.
        if (!ServerLogUtils.SCOPES.contains(scope)) {
            throw ApiException.badRequest("Неизвестный вид снимка");
        }
        WorldContext worldContext = WorldLocator.locateWorlds(server);
        List warnings = new ArrayList(worldContext.problems());
        Path root = server.directory().toRealPath();
        List allWorlds = listWorldDirs(server);
        List files;
        long sourceBytes;
        boolean running;
        boolean saveDisabled = false;
        boolean consistent;
        Path part = null;
        Path mysqlWorkDir = null;
        String name;
        Path outDir;
        Map meta = new LinkedHashMap();
        progress.accept("Собираю список файлов");
        // First pass runs before saving is paused, so the size estimate and the disk check can
        // fail early. Files.size throws if a collected file vanishes in between, which aborts
        // before anything is written.
        files = collectFiles(server, root, scope, plugin, allWorlds);
        sourceBytes = 0;
        for (ArchiveEntry entry : (List<ArchiveEntry>) files) {
            sourceBytes += Files.size(entry.path);
        }
        // Проверяем место заранее, до остановки сохранений мира.
        checkDiskSpace(sourceBytes);
        running = ServerDiscovery.isOnline(server);
        // A stopped server counts as consistent from the start; a running one must earn it through
        // the save-off and flush replies below.
        consistent = !running;
        outDir = getSnapshotDir(server.name());
        // The temporary .part name has no .json partner, so listSnapshots never shows an
        // unfinished archive.
        name = uniqueSnapshotName(outDir, kind);
        part = outDir.resolve(name + ".zip.part");
        // Everything from here on runs under the finally block that re-enables saving. Failures
        // before this point, such as the disk check, happen before save-off is sent and need no
        // undo.
        try {
            if (running) {
                progress.accept("Сервер сохраняет мир");
                Map off = runServerCommand(server, "save-off", 15000);
                Map flush = runServerCommand(server, "save-all flush", 120000);
                // saveDisabled follows only the save-off reply, because it decides whether save-on
                // is sent afterwards. Consistency further needs a successful flush whose output
                // contains "saved", in any letter case.
                saveDisabled = Boolean.TRUE.equals(off.get("ok"));
                String flushOutput = String.valueOf(flush.get("output"));
                consistent = saveDisabled
                    && Boolean.TRUE.equals(flush.get("ok"))
                    && flushOutput.toLowerCase(Locale.ROOT).contains("saved");
                if (!consistent) {
                    warnings.add("Сервер работал, а сохранение мира не подтвердилось: снимок может быть неровным на последних секундах");
                    // Without confirmation, a fixed five-second pause gives the server time to
                    // finish writing before files are read.
                    waitBriefly();
                }
                warnings.add("Базы плагинов копировались на работающем сервере. Для самой надёжной копии снимайте при выключенном сервере");
                // Collected again after the flush because the save can create or grow files such
                // as new region files. The space check is repeated for the new total.
                files = collectFiles(server, root, scope, plugin, allWorlds);
                sourceBytes = 0;
                for (ArchiveEntry entry : (List<ArchiveEntry>) files) {
                    sourceBytes += Files.size(entry.path);
                }
                checkDiskSpace(sourceBytes);
            }

            // Базы MySQL выгружаем через mysqldump и кладём в архив под mysql/.
            if (!databases.isEmpty() && (scope.equals("full") || scope.equals("dbs"))) {
                String mysqldump = MysqlDumper.findMysqldump();
                if (mysqldump == null) {
                    warnings.add("На сервере нет mysqldump: базы MySQL в снимок не попали");
                } else {
                    // Work folder lives inside the snapshot folder, so the dump usually sits on
                    // the same disk as the archive. The finally block removes it recursively.
                    mysqlWorkDir = Files.createTempDirectory(outDir, "mysql-");
                    for (Map database : databases) {
                        progress.accept("Выгружаю базу MySQL " + database.get("database"));
                        try {
                            Path dump = MysqlDumper.dumpDatabase(database, mysqlWorkDir);
                            files.add(new ArchiveEntry(dump, "mysql/" + dump.getFileName()));
                        } catch (ApiException | InterruptedException error) {
                            warnings.add("База MySQL " + database.get("database")
                                + " не выгружена: " + error.getMessage());
                            if (error instanceof InterruptedException) {
                                // Restores the interrupt flag that was cleared when
                                // InterruptedException was caught; the loop still goes on to the
                                // remaining databases.
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
            }

            progress.accept("Упаковываю " + files.size() + " файлов");
            int unreadable;
            int packed;
            List pluginNames = new ArrayList();
            List dbFiles = new ArrayList();
            List mysqlFiles = new ArrayList();
            // Holds the names of entries that were started but not completely written; it drives
            // the repair pass after the archive is closed.
            Set cutOff = new HashSet();
            unreadable = 0;
            packed = 0;
            try (OutputStream out = Files.newOutputStream(part);
                 ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
                // One 64 KiB buffer is reused for every file.
                byte[] buffer = new byte[65536];
                for (ArchiveEntry entry : (List<ArchiveEntry>) files) {
                    // Уже сжатые файлы пакуем с быстрым уровнем, остальные — со стандартным.
                    zip.setLevel(COMPRESSED_EXTENSION_PATTERN.matcher(entry.name).matches()
                        ? 1 : 6);
                    // Файл мог пропасть после сбора списка: такой считаем непрочитанным.
                    try (InputStream in = Files.newInputStream(entry.path)) {
                        ZipEntry zipEntry = new ZipEntry(entry.name);
                        // The entry keeps the file's modification time, and restore later copies
                        // it back onto the extracted file.
                        zipEntry.setTime(Files.getLastModifiedTime(entry.path).toMillis());
                        zip.putNextEntry(zipEntry);
                        // Until the whole file is read, its entry counts as cut off.
                        cutOff.add(entry.name);
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) > 0) {
                            zip.write(buffer, 0, bytesRead);
                        }
                        zip.closeEntry();
                        cutOff.remove(entry.name);
                    } catch (IOException error) {
                        // Only the first five unreadable names are listed in the warnings; the
                        // rest are summed into one line after the loop.
                        if (++unreadable <= 5) {
                            warnings.add("Не прочитан: " + entry.name);
                        }
                        continue;
                    }
                    if (entry.name.startsWith("plugins/")) {
                        String[] parts = entry.name.split("/");
                        // Records plugin folder names only for paths with at least three segments.
                        // "plugins/X/config.yml" adds X, while a loose "plugins/X.jar" adds
                        // nothing. Each name is stored once.
                        if (parts.length > 2 && !pluginNames.contains(parts[1])) {
                            pluginNames.add(parts[1]);
                        }
                        // The database file list stored in metadata is capped at 200 names;
                        // packing itself is not limited.
                        if (ServerLogUtils.isDatabaseFile(entry.name) && dbFiles.size() < 200) {
                            dbFiles.add(entry.name);
                        }
                    }
                    if (entry.name.startsWith("mysql/")) {
                        mysqlFiles.add(entry.name.substring("mysql/".length()));
                    }
                    packed++;
                    // Progress is reported every 500 packed files, so reports stay sparse on
                    // servers with many region files.
                    if (packed % 500 == 0) {
                        progress.accept("Упаковано " + packed + " из " + files.size());
                    }
                }
            }
            if (unreadable > 5) {
                warnings.add("И ещё не прочитано файлов: " + (unreadable - 5));
            }
            // A file that failed partway left a truncated entry behind. The archive is copied
            // without such entries, so a restore never puts a truncated file back.
            if (!cutOff.isEmpty()) {
                Path cut = outDir.resolve(name + ".zip.cut");
                // The unrepaired archive is moved aside under .zip.cut, and a new .part is written
                // from it without the cut-off names. Repaired entries use the default compression
                // level, not the per-format level.
                Files.move(part, cut, StandardCopyOption.REPLACE_EXISTING);
                try (ZipFile source = new ZipFile(cut.toFile(), StandardCharsets.UTF_8);
                     ZipOutputStream copy = new ZipOutputStream(Files.newOutputStream(part), StandardCharsets.UTF_8)) {
                    Enumeration<? extends ZipEntry> entries = source.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry kept = entries.nextElement();
                        if (cutOff.contains(kept.getName())) {
                            continue;
                        }
                        ZipEntry copied = new ZipEntry(kept.getName());
                        copied.setTime(kept.getTime());
                        copy.putNextEntry(copied);
                        try (InputStream in = source.getInputStream(kept)) {
                            in.transferTo(copy);
                        }
                        copy.closeEntry();
                    }
                } finally {
                    Files.deleteIfExists(cut);
                }
            }
            // Checked before the rename, so an empty archive never becomes a visible snapshot; the
            // thrown 409 leaves the .part for the finally block to delete.
            verifyArchive(part);
            Path target = outDir.resolve(name + ".zip");
            // Atomic rename within the same folder. The metadata is written after this, so a
            // failure in between leaves a zip without JSON, which listing ignores.
            Files.move(part, target, StandardCopyOption.ATOMIC_MOVE);
            meta.put("name", name);
            meta.put("kind", kind);
            meta.put("scope", scope);
            if (plugin != null) {
                meta.put("plugin", plugin);
            }
            meta.put("createdAt",
                OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
            // sizeBytes is the compressed archive size that totalSnapshotBytes sums; sourceBytes
            // is the size of the files before packing, from the last collection pass.
            meta.put("sizeBytes", Files.size(target));
            meta.put("sourceBytes", sourceBytes);
            meta.put("files", packed);
            // worlds — миры, попавшие в снимок; allWorlds — все миры сервера на момент снимка.
            meta.put("worlds",
                ServerLogUtils.SCOPES.contains(scope)
                    && (scope.equals("full") || scope.equals("worlds"))
                    ? allWorlds
                    : List.of());
            meta.put("allWorlds", allWorlds);
            meta.put("worldSource", worldContext.source());
            meta.put("worldWarnings", worldContext.problems());
            meta.put("plugins", pluginNames);
            meta.put("dbs", dbFiles);
            meta.put("mysql", mysqlFiles);
            meta.put("running", running);
            meta.put("consistent", consistent);
            // The same warnings list also holds the world locator's problems copied in at the
            // start, so notes repeats worldWarnings.
            meta.put("notes", warnings);
            Files.writeString(outDir.resolve(name + ".json"),
                Json.serialize(meta), StandardCharsets.UTF_8);
            log.appendLine("Защита: снимок " + server.name() + " " + name
                + " (" + scope + "), " + Files.size(target) + " байт");
            return meta;
        } finally {
            // After a successful rename, part no longer exists and this does nothing. On failure
            // it removes the half-written archive.
            Files.deleteIfExists(part);
            if (mysqlWorkDir != null) {
                deleteRecursively(mysqlWorkDir);
            }
            // save-on is sent only when save-off reported success, and it is sent even if packing
            // threw.
            if (saveDisabled) {
                runServerCommand(server, "save-on", 15000);
            }
        }
    }

    /** Отправляет консольную команду серверу с таймаутом. */
    private Map runServerCommand(ServerInfo server, String command, int timeoutMillis) {
        // Chooses between the discovery object's two command methods by whether RCON is enabled
        // for the server; both receive the same name, command and timeout.
        return server.rconEnabled()
            ? this.discovery.sendCommandNoOutput(server.name(), command, timeoutMillis)
            : this.discovery.sendCommandWithTimeout(server.name(), command, timeoutMillis);
    }

    /** Проверяет, что готовый архив открывается и не пуст. */
    private static void verifyArchive(Path archive) throws IOException {
        // Opening with ZipFile also fails with an IOException if the central directory is
        // unreadable, so a broken archive is rejected as well as an empty one.
        try (ZipFile zip = new ZipFile(archive.toFile(), StandardCharsets.UTF_8)) {
            if (zip.size() == 0) {
                throw new ApiException(409, "empty",
                    "Снимок пуст: на сервере не нашлось ни миров, ни плагинов");
            }
        }
    }

    /**
     * Starts from the current local time and moves forward one second while either the zip or the
     * JSON for that name exists. If the name for second S is taken, S+1 is tried, and so on. The
     * stored name can therefore be a little later than the actual moment.
     */
    private static String uniqueSnapshotName(Path directory, String kind) {
        LocalDateTime time = LocalDateTime.now();
        String name = time.format(TIMESTAMP_FORMAT) + "-" + kind;
        while (Files.exists(directory.resolve(name + ".zip"))
            || Files.exists(directory.resolve(name + ".json"))) {
            time = time.plusSeconds(1);
            name = time.format(TIMESTAMP_FORMAT) + "-" + kind;
        }
        return name;
    }

    private void checkDiskSpace(long requiredBytes) throws IOException {
        Files.createDirectories(protectDir);
        FileStore store = Files.getFileStore(protectDir);
        // Reserve is the larger of 1 GiB and 5% of the disk. On a 500 GiB disk that is 25 GiB, so
        // with 30 GiB usable an 8 GiB snapshot would leave 22 GiB and is refused. On a 10 GiB disk
        // the 1 GiB floor applies.
        long safeReserve = Math.max(1024L * 1024 * 1024,
            (long) (store.getTotalSpace() * 0.05));
        if (store.getUsableSpace() - requiredBytes < safeReserve) {
            throw new ApiException(507, "disk",
                "На диске мало места: снимок на " + (requiredBytes / 1024 / 1024)
                + " МБ оставил бы меньше " + (safeReserve / 1024 / 1024)
                + " МБ, и сервер упал бы при сохранении. Освободите место"
                + " или удалите старые снимки");
        }
    }

    // Наборы файлов для упаковки

    static List listWorldDirs(ServerInfo server) {
        // Returns names relative to the server root for worlds that resolve through resolveWithin
        // and are real directories, not links. The result is sorted so that metadata and
        // collection order are stable.
        Path root = server.directory().toAbsolutePath().normalize();
        List found = new ArrayList();
        for (WorldEntry world : WorldLocator.locateWorlds(server).worlds()) {
            String relativeName = WorldLocator.relativeName(root, world.path());
            Path candidate = resolveWithin(root, relativeName);
            if (candidate != null && Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS)) {
                found.add(relativeName);
            }
        }
        found.sort(Comparator.naturalOrder());
        return found;
    }

    /** Файлы сервера для снимка по виду: миры, плагины, конфиги. Папка панели
     *  и папки других серверов внутри корня пропускаются. */
    private List collectFiles(ServerInfo server, Path root, String scope,
                               String plugin, List worldNames) throws IOException {
        // Other servers' folders found inside this root, plus the panel folder, are excluded from
        // every walk below.
        Set<Path> skipDirs = new HashSet<>(this.discovery.findStrayDirs(server));
        skipDirs.add(panelDir);
        List files = new ArrayList();
        // Worlds are walked first and only for the full and worlds scopes. The root loop below
        // never includes world folders, because it accepts only plugins, config and text files.
        if (scope.equals("full") || scope.equals("worlds")) {
            for (String worldName : (List<String>) worldNames) {
                Path world = resolveWithin(root, worldName);
                if (world != null
                    && skipDirs.stream().noneMatch(world::startsWith)
                    && Files.isDirectory(world, LinkOption.NOFOLLOW_LINKS)) {
                    walkDirectory(world, root, skipDirs, files, scope, plugin, worldNames);
                }
            }
        }
        try (Stream<Path> children = Files.list(root)) {
            for (Path child : children.sorted().toList()) {
                String name = child.getFileName().toString();
                // Excluded names are compared in lower case, so the set must hold lower-case
                // names. Root-level links are never followed or packed.
                if (EXCLUDED_ROOT_NAMES.contains(name.toLowerCase(Locale.ROOT))
                    || skipDirs.contains(child)
                    || child.startsWith(panelDir)
                    || Files.isSymbolicLink(child)) {
                    continue;
                }
                boolean directory = Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS);
                boolean plugins = directory && name.equals("plugins");
                // A directory counts as configs only when it is named config; a file counts when
                // isTextConfig accepts its extension.
                boolean configs = directory ? name.equals("config") : isTextConfig(name);
                boolean include = switch (scope) {
                    case "full" -> plugins || configs;
                    // All plugin-oriented and database scopes walk the whole plugins folder;
                    // CollectingVisitor then narrows the files by scope and plugin name.
                    case "plugin", "plugins", "plugin-db", "dbs" -> plugins;
                    case "worlds" -> false;
                    case "configs" -> configs;
                    default -> false;
                };
                if (!include) {
                    continue;
                }
                if (!directory) {
                    files.add(new ArchiveEntry(child, name));
                    continue;
                }
                walkDirectory(child, root, skipDirs, files, scope, plugin, worldNames);
            }
        }
        // Убираем повторы: файл мог попасть в список дважды.
        Map byPath = new LinkedHashMap();
        for (ArchiveEntry entry : (List<ArchiveEntry>) files) {
            byPath.put(entry.path(), entry);
        }
        return new ArrayList(byPath.values());
    }

    private void walkDirectory(Path subtree, Path root, Set skipDirs,
                                List files, String scope, String plugin,
                                List worldNames) throws IOException {
        // The visitor appends into the caller's list; walkFileTree does not follow links by
        // default, so a link is reported as a file, not descended into.
        Files.walkFileTree(subtree, new CollectingVisitor(
            this, skipDirs, root, scope, plugin, worldNames, files));
    }

    private static String relativePath(Path root, Path file) {
        // Produces "/"-separated names on every platform, as zip entries and the scope patterns
        // expect.
        return root.relativize(file).toString().replace(File.separatorChar, '/');
    }

    /**
     * Only files directly in the server root pass through this check, and only by extension.
     */
    private static boolean isTextConfig(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jar")) {
            return false;
        }
        return lower.endsWith(".yml") || lower.endsWith(".yaml")
            || lower.endsWith(".properties") || lower.endsWith(".toml")
            || lower.endsWith(".json") || lower.endsWith(".conf")
            || lower.endsWith(".txt");
    }

    // Восстановление

    /**
     * Откатывает сервер к снимку: проверяет пути и место, убирает текущие файлы
     * и распаковывает архив. Каждый файл сначала пишется во временный рядом
     * с целью и затем переносится на место.
     */
    List<String> restoreSnapshot(ServerInfo server, String snapshotName, String scope,
                              String plugin, List<? extends Map> databases,
                              Consumer<String> progress) throws IOException {
        // Перед заменой миров нужны их актуальные пути: контекст строится заново при каждом вызове.
        WorldContext worldContext = WorldLocator.locateWorlds(server);
        // Reading the metadata also validates the snapshot name and confirms that the zip exists
        // before anything else is done.
        Map meta = readSnapshot(server.name(), snapshotName);
        String snapshotScope = String.valueOf(meta.get("scope"));
        // Частичный снимок нельзя откатить как полный: берём вид и плагин из самого снимка.
        if (!snapshotScope.equals("full") && (scope.equals("full") || scope.equals("plugins"))) {
            scope = snapshotScope;
            plugin = meta.get("plugin") instanceof String ? (String) meta.get("plugin") : null;
        }
        List worldNames = new ArrayList();
        // allWorlds is preferred, and worlds is used only when allWorlds is absent, so that
        // rollback planning knows every world the server had when the snapshot was taken.
        if (meta.get("allWorlds") instanceof List) {
            for (Object name : (List) meta.get("allWorlds")) {
                worldNames.add(String.valueOf(name));
            }
        } else if (meta.get("worlds") instanceof List) {
            for (Object name : (List) meta.get("worlds")) {
                worldNames.add(String.valueOf(name));
            }
        }
        Path root = server.directory().toRealPath();
        Path archive = getSnapshotDir(server.name()).resolve(snapshotName + ".zip");
        List notes = new ArrayList();
        try (ZipFile zip = new ZipFile(archive.toFile(), StandardCharsets.UTF_8)) {
            List entryNames = new ArrayList();
            long size = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                entryNames.add(entries.nextElement().getName());
            }
            // The plan splits work into archive entries to extract, current paths to delete first
            // and MySQL dump entries, based only on entry names, scope, plugin and world names.
            ArchivePlan plan = ServerLogUtils.planRollback(entryNames, scope, plugin, worldNames);
            Map worldDirMap = new LinkedHashMap();
            // Remapping is needed only when worlds live outside the server root, since the
            // snapshot's world names may no longer match current folders.
            if ((scope.equals("full") || scope.equals("worlds")) && !worldContext.worldRoot().equals(root)) {
                // Миры из снимка сопоставляем с текущими по имени мира или имени
                // его папки: корень миров мог смениться после снимка.
                for (String worldPath : plan.getRestoreEntries()) {
                    String matchedWorld = ServerLogUtils.longestMatchingPrefix(
                        worldPath, worldNames);
                    // Only top-level world names are remapped, each once; entries under a nested
                    // or unmatched name keep their stored path.
                    if (matchedWorld == null || matchedWorld.contains("/")
                        || worldDirMap.containsKey(matchedWorld)) {
                        continue;
                    }
                    List matches = worldContext.worlds().stream()
                        .filter((WorldEntry w) -> w.name().equals(matchedWorld)
                            || w.path().getFileName().toString().equals(matchedWorld))
                        .map(WorldEntry::path)
                        .distinct()
                        .toList();
                    // Zero or several candidate folders both stop the restore before anything is
                    // deleted, since guessing could overwrite the wrong world.
                    if (matches.size() != 1) {
                        throw new ApiException(409, "world_path",
                            "Не удалось однозначно соотнести мир «" + matchedWorld
                            + "» из старого снимка с текущими мирами. Проверьте корень"
                            + " миров и Multiverse");
                    }
                    String actualWorld = relativePath(root, (Path) matches.get(0));
                    worldDirMap.put(matchedWorld, actualWorld);
                    if (!matchedWorld.equals(actualWorld)) {
                        notes.add("Мир «" + matchedWorld + "» восстановлен в «"
                            + actualWorld + "»");
                    }
                }
                Set restoredTargets = new HashSet();
                // Every remapped target must be safe and distinct. Two entries landing on one path
                // after remapping would otherwise silently overwrite each other.
                for (String worldPath : plan.getRestoreEntries()) {
                    Path target = resolveWithin(root, remapWorldName(worldPath, worldDirMap));
                    if (target == null) {
                        throw new ApiException(409, "world_path",
                            "Небезопасный путь восстановления: " + worldPath);
                    }
                    if (!restoredTargets.add(target)) {
                        throw new ApiException(409, "world_path",
                            "Несколько файлов снимка указывают на один путь восстановления");
                    }
                }
            }
            // For non-world scopes, world folders are gathered from current worlds, the snapshot's
            // world list and any archive folder holding level.dat, so that deletions cannot reach
            // a world inside them.
            if (!scope.equals("full") && !scope.equals("worlds")) {
                Set<Path> worldRoots = new HashSet<>();
                for (WorldEntry world : worldContext.worlds()) {
                    worldRoots.add(world.path());
                }
                List markerNames = new ArrayList(worldNames);
                for (String entryName : (List<String>) entryNames) {
                    if (ServerLogUtils.isSafeRelativePath(entryName)
                        && entryName.endsWith("/level.dat")) {
                        markerNames.add(entryName.substring(0, entryName.length() - "/level.dat".length()));
                    }
                }
                for (String markerName : (List<String>) markerNames) {
                    if (ServerLogUtils.isSafeRelativePath(markerName)) {
                        Path marker = root.resolve(markerName).normalize();
                        if (marker.startsWith(root) && !marker.equals(root)) {
                            worldRoots.add(marker);
                        }
                    }
                }
                for (String removeName : plan.getRemoveEntries()) {
                    Path removePath = resolveWithin(root, removeName);
                    if (removePath != null
                        && worldRoots.stream().anyMatch(worldRoot -> worldRoot.startsWith(removePath))) {
                        throw new ApiException(409, "world_path",
                            "Откат этой папки затронет вложенный мир: " + removeName
                            + ". Выберите откат миров или полный снимок");
                    }
                }
            }
            for (String name : plan.getRestoreEntries()) {
                // A size of -1 means unknown and counts as zero. The total is checked against the
                // protect disk first; checkRestoreSpace then checks each target disk.
                size += Math.max(0, zip.getEntry(name).getSize());
            }
            checkDiskSpace(size);

            Set<Path> strayDirs = this.discovery.findStrayDirs(server);
            List affectedNames = new ArrayList(plan.getRestoreEntries());
            affectedNames.addAll(plan.getRemoveEntries());
            for (String name : (List<String>) affectedNames) {
                Path path = resolveWithin(root, remapWorldName(name, worldDirMap));
                // Affected paths may not lie inside the panel folder or contain it, and may not
                // overlap another server's folder in either direction. One bad name stops the
                // whole restore before any deletion.
                if (path == null || path.startsWith(panelDir) || panelDir.startsWith(path)
                    || strayDirs.stream().anyMatch(strayDir -> strayDir.startsWith(path)
                        || path.startsWith(strayDir))) {
                    throw new ApiException(409, "world_path",
                        "Небезопасный путь восстановления: " + name);
                }
            }
            // Перед стиранием проверяем место на каждой файловой системе назначения.
            checkRestoreSpace(root, zip, plan.getRestoreEntries(), worldDirMap);
            // Сначала убираем текущие файлы, которые заменяет снимок, и только
            // потом распаковываем архив.
            for (String name : plan.getRemoveEntries()) {
                String actualName = remapWorldName(name, worldDirMap);
                Path path = resolveWithin(root, actualName);
                // Paths that became unsafe are skipped here with a note rather than aborting,
                // because deletion has not begun in a way that the earlier checks did not allow.
                if (path == null || strayDirs.stream().anyMatch(strayDir -> strayDir.startsWith(path))) {
                    // ссылки и папки других серверов не трогаем
                    notes.add("Не стёрто (внутри другой сервер или ссылка): " + name);
                    continue;
                }
                progress.accept("Убираю текущее: " + actualName);
                // Plugin paths are cleared with the keeping visitor, so regenerable caches and
                // logs that the snapshot never held survive; other paths are removed outright.
                if (actualName.equals("plugins") || actualName.startsWith("plugins/")) {
                    clearPluginDir(root, path);
                } else {
                    deleteRecursively(path);
                }
            }
            int restored = 0;
            byte[] buffer = new byte[65536];
            for (String name : plan.getRestoreEntries()) {
                Path target = resolveWithin(root, remapWorldName(name, worldDirMap));
                if (target == null || strayDirs.stream().anyMatch(target::startsWith)
                    || target.startsWith(panelDir)) {
                    continue;   // небезопасные цели пропускаем
                }
                Files.createDirectories(target.getParent());
                // Staging happens in the target's own folder, so the move below is a rename on the
                // same disk and a failed copy never leaves a half-written target.
                Path staged = Files.createTempFile(target.getParent(), ".cp-restore-", ".tmp");
                try {
                    try (InputStream in = zip.getInputStream(zip.getEntry(name));
                         OutputStream out = Files.newOutputStream(staged)) {
                        int bytesRead;
                        while ((bytesRead = in.read(buffer)) > 0) {
                            out.write(buffer, 0, bytesRead);
                        }
                    }
                    Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move the staged file is gone and this does nothing; after
                    // a failure it removes the partial copy.
                    Files.deleteIfExists(staged);
                }
                ZipEntry zipEntry = zip.getEntry(name);
                // Entries without a recorded time return -1 and keep the extraction time.
                if (zipEntry.getTime() > 0) {
                    Files.setLastModifiedTime(target, FileTime.fromMillis(zipEntry.getTime()));
                }
                restored++;
                if (restored % 500 == 0) {
                    progress.accept("Распаковано " + restored + " из " + plan.getRestoreEntries().size());
                }
            }
            // Затем заливаем дампы MySQL из снимка.
            if (!plan.getDatabaseEntries().isEmpty()) {
                // Databases are loaded after files, and their outcome is reported as notes, not as
                // an error.
                notes.addAll(restoreDatabases(zip, plan.getDatabaseEntries(), databases, progress));
            }
            log.appendLine("Защита: откат " + server.name() + " из " + snapshotName
                + " (" + scope + (plugin == null ? "" : " " + plugin) + "), файлов " + restored);
        }
        return notes;
    }

    private static String remapWorldName(String entryName, Map worldDirMap) {
        // Replaces only the matched world prefix. With the map world→worlds/world,
        // "world/region/r.0.0.mca" becomes "worlds/world/region/r.0.0.mca"; names with no match
        // come back unchanged.
        String originalWorld = ServerLogUtils.longestMatchingPrefix(entryName, worldDirMap.keySet());
        if (originalWorld == null) {
            return entryName;
        }
        return worldDirMap.get(originalWorld) + entryName.substring(originalWorld.length());
    }

    /** Суммирует только реально разворачиваемые файлы по конкретным файловым
     *  системам назначения (мир, база и сосед внутри plugins могут жить на
     *  разных разделах). */
    private static void checkRestoreSpace(Path root, ZipFile zip,
                                           List<String> entryNames, Map worldDirMap)
        throws IOException {
        // Keyed by FileStore so that sizes are summed per disk; targets on one disk share a single
        // check.
        Map<FileStore, Long> requirements = new LinkedHashMap<>();
        for (String entryName : entryNames) {
            Path target = resolveWithin(root, remapWorldName(entryName, worldDirMap));
            if (target == null) {
                throw new ApiException(409, "world_path",
                    "Небезопасный путь восстановления: " + entryName);
            }
            Path nearestExisting = target;
            // Targets usually do not exist yet, so the store is taken from the nearest existing
            // ancestor, such as the world folder or the server root.
            while (!Files.exists(nearestExisting, LinkOption.NOFOLLOW_LINKS)) {
                nearestExisting = nearestExisting.getParent();
            }
            FileStore store = Files.getFileStore(nearestExisting);
            requirements.merge(store, Math.max(0L, zip.getEntry(entryName).getSize()), Long::sum);
        }
        for (Map.Entry<FileStore, Long> requirement : requirements.entrySet()) {
            FileStore store = requirement.getKey();
            // Same reserve rule as checkDiskSpace: the larger of 1 GiB and 5% of that disk must
            // stay free after extraction.
            long safeReserve = Math.max(1024L * 1024 * 1024,
                (long) (store.getTotalSpace() * 0.05));
            if (store.getUsableSpace() - requirement.getValue() < safeReserve) {
                throw new ApiException(507, "disk",
                    "На диске назначения мало места для восстановления. Освободите"
                    + " место и повторите");
            }
        }
    }

    /**
     * Returns null for anything unsafe. The name must pass the relative-path check, resolve
     * without error, stay strictly inside root and not be a link or special file.
     */
    private static Path resolveWithin(Path root, String relative) {
        if (!ServerLogUtils.isSafeRelativePath(relative)) {
            return null;
        }
        Path target;
        try {
            target = root.resolve(relative).normalize();
        } catch (InvalidPathException error) {
            return null;
        }
        if (!target.startsWith(root) || target.equals(root)) {
            return null;
        }
        // Every folder between target and root is checked as well. A linked folder, or one holding
        // server.properties or velocity.toml and so looking like another server's root, makes the
        // path unsafe.
        for (Path parent = target.getParent();
             parent != null && !parent.equals(root);
             parent = parent.getParent()) {
            if (isLinkOrSpecial(parent)
                || Files.isRegularFile(parent.resolve("server.properties"))
                || Files.isRegularFile(parent.resolve("velocity.toml"))) {
                return null;
            }
        }
        return isLinkOrSpecial(target) ? null : target;
    }

    /**
     * A path that does not exist is not a link. If attributes cannot be read, the path is treated
     * as a link so that callers refuse it.
     */
    private static boolean isLinkOrSpecial(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isSymbolicLink() || attributes.isOther();
        } catch (IOException error) {
            return true;
        }
    }

    private List restoreDatabases(ZipFile zip, List<String> entryNames,
                                   List<? extends Map> databases,
                                   Consumer<String> progress) throws IOException {
        List notes = new ArrayList();
        String mysqlClient = findMysqlClient();
        for (String entryName : entryNames) {
            // The database name comes from the entry name: "mysql/shop.sql" gives "shop". It must
            // equal a connection's "database" value; with duplicates, the last matching connection
            // wins.
            String databaseName = entryName.substring("mysql/".length()).replaceFirst("\\.sql$", "");
            Map connection = null;
            for (Map candidate : databases) {
                if (databaseName.equals(candidate.get("database"))) {
                    connection = candidate;
                }
            }
            if (mysqlClient == null || connection == null) {
                String reason = mysqlClient == null
                    ? "на сервере нет программы mysql"
                    : "панель не знает вход в эту базу";
                notes.add("База MySQL " + databaseName + " не залита: " + reason
                    + ". Дамп лежит в снимке, его можно залить вручную");
                continue;
            }
            progress.accept("Заливаю базу MySQL " + databaseName);
            // The dump is copied out of the archive to a temporary file in protect, because the
            // client reads it as redirected standard input.
            Path dump = Files.createTempFile(protectDir, "dump-", ".sql");
            try {
                try (InputStream in = zip.getInputStream(zip.getEntry(entryName))) {
                    Files.copy(in, dump, StandardCopyOption.REPLACE_EXISTING);
                }
                // The password goes through the MYSQL_PWD environment variable, so it does not
                // appear on the command line. A missing or non-text password becomes empty, and a
                // non-numeric port falls back to 3306.
                String password = connection.get("password") instanceof String
                    ? (String) connection.get("password") : "";
                String port = connection.get("port") instanceof Number
                    ? String.valueOf(((Number) connection.get("port")).intValue())
                    : "3306";
                ProcessBuilder builder = new ProcessBuilder(
                    mysqlClient, "--protocol=TCP",
                    "-h", JsonValues.requireString(connection, "host", true),
                    "-P", port,
                    "-u", JsonValues.requireString(connection, "user", true),
                    databaseName
                ).redirectInput(dump.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD);
                builder.environment().put("MYSQL_PWD", password);
                Process process = builder.start();
                // Waits at most ten minutes and kills the client after that. exitValue is read
                // only when the process finished, because the && short-circuits.
                boolean finished = process.waitFor(10, TimeUnit.MINUTES);
                if (!finished) {
                    process.destroyForcibly();
                }
                notes.add(finished && process.exitValue() == 0
                    ? "База MySQL " + databaseName + " залита из снимка"
                    : "База MySQL " + databaseName + " не залита: программа mysql завершилась с ошибкой");
            } catch (InterruptedException error) {
                // Restores the interrupt flag; the remaining dumps are still attempted, and each
                // records its own note.
                Thread.currentThread().interrupt();
                notes.add("База MySQL " + databaseName + " не залита: прервано");
            } finally {
                Files.deleteIfExists(dump);
            }
        }
        return notes;
    }

    static String findMysqlClient() {
        String pathVariable = System.getenv("PATH");
        if (pathVariable == null) {
            return null;
        }
        // PATH folders are searched in order, and the names in each folder in list order, so the
        // first executable found wins. Quote characters are stripped from a folder, and invalid
        // folder strings are skipped.
        for (String directory : pathVariable.split(File.pathSeparator)) {
            for (String name : DATABASE_CLIENT_NAMES) {
                try {
                    Path candidate = Path.of(directory.replace("\"", ""), name);
                    if (Files.isExecutable(candidate)) {
                        return candidate.toString();
                    }
                } catch (InvalidPathException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Includes the Windows .exe names so that the same PATH search works on both platforms.
     */
    private static final List<String> DATABASE_CLIENT_NAMES = List.of(
            "mysql", "mariadb", "mysql.exe", "mariadb.exe");

    private static void clearPluginDir(Path root, Path pluginDir) throws IOException {
        // A plain file or link at the plugin path is deleted itself; only a real directory is
        // walked.
        if (!Files.isDirectory(pluginDir, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(pluginDir);
            return;
        }
        Files.walkFileTree(pluginDir, new KeepPathVisitor(root));
    }

    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // A link is deleted as itself, so the folder it points to is never emptied.
        if (Files.isSymbolicLink(dir) || !Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)) {
            Files.deleteIfExists(dir);
            return;
        }
        Files.walkFileTree(dir, new DeletingFileVisitor());
    }

    private static void waitBriefly() {
        try {
            // Fixed five-second pause; an interrupt ends it early and the flag is set again.
            Thread.sleep(5000);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    /** Файл для архива: путь на диске и имя записи в zip с "/". */
    static final class ArchiveEntry {
        /**
         * path is read while packing and is the key for removing duplicates; name is the
         * root-relative "/"-separated zip entry name.
         */
        final Path path;
        final String name;

        ArchiveEntry(Path path, String name) {
            this.path = path;
            this.name = name;
        }

        Path path() { return path; }
    }

    /**
     * Собирает файлы поддерева для снимка: папки панели и других серверов, ссылки и пересоздаваемые
     * пути плагинов пропускаются, нечитаемое обходится; берутся файлы, входящие в вид снимка.
     */
    private static final class CollectingVisitor extends SimpleFileVisitor<Path> {
        /**
         * owner gives access to the service's panel folder; files is the caller's list and is
         * filled in walk order.
         */
        private final SnapshotService owner;
        private final Set<Path> skipDirs;
        private final Path root;
        private final String scope;
        private final String plugin;
        private final List<String> worldNames;
        private final List files;

        CollectingVisitor(SnapshotService owner, Set<Path> skipDirs, Path root, String scope,
                          String plugin, List<String> worldNames, List files) {
            this.owner = owner;
            this.skipDirs = skipDirs;
            this.root = root;
            this.scope = scope;
            this.plugin = plugin;
            this.worldNames = worldNames;
            this.files = files;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
            // Skipping here saves walking large regenerable trees such as map tiles, and keeps the
            // panel and other servers out even inside a plugin folder.
            return skipDirs.contains(dir) || dir.startsWith(owner.panelDir)
                || REGENERABLE_PLUGIN_PATTERN.matcher(relativePath(root, dir)).matches()
                ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
            String relative = relativePath(root, file);
            // Ссылки приходят сюда со своими атрибутами и не считаются обычными файлами.
            if (attributes.isRegularFile() && !REGENERABLE_PLUGIN_PATTERN.matcher(relative).matches()
                && ServerLogUtils.matchesRollbackScope(relative, scope, plugin, worldNames)) {
                files.add(new ArchiveEntry(file, relative));
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException error) {
            // Overrides the default, which rethrows the error, so a file or folder that cannot be
            // opened is skipped instead of stopping the whole collection.
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Очищает папку плагинов, не удаляя её целиком: пересоздаваемые пути (их нет в снимке)
     * остаются, ссылки удаляются сами, без перехода по ним.
     */
    private static final class KeepPathVisitor extends SimpleFileVisitor<Path> {
        /**
         * Root from which the paths are made relative for the regenerable pattern, which starts
         * with "plugins/".
         */
        private final Path root;

        KeepPathVisitor(Path root) {
            this.root = root;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
            // A kept folder is skipped whole, so nothing under, for example, plugins/X/logs is
            // deleted.
            return isKept(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
            // Reached for regular files and for links alike, since links are not followed; a link
            // is removed as itself.
            if (!isKept(file)) {
                Files.delete(file);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException error) throws IOException {
            // A failure listing a folder is rethrown, which stops the clearing instead of leaving
            // it half done without notice.
            if (error != null) {
                throw error;
            }
            // Папка, в которой что-то оставлено, остаётся.
            try (Stream<Path> children = Files.list(dir)) {
                // A folder is deleted only when it is empty after its children are handled. For
                // example, plugins/X stays when plugins/X/logs was kept, and the plugin folder
                // itself goes when nothing in it was kept.
                if (children.findAny().isEmpty()) {
                    Files.delete(dir);
                }
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * The same pattern as in collection decides what survives, so what is kept is exactly what
         * snapshots never contain.
         */
        private boolean isKept(Path path) {
            return REGENERABLE_PLUGIN_PATTERN.matcher(relativePath(root, path)).matches();
        }
    }
}
