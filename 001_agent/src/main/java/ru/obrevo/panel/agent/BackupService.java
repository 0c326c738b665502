/*
 * Finds plugin database and config files of a server and makes copies of chosen ones under
 * panel-backups, optionally with a MySQL dump. scanPluginData walks the server's plugins folder
 * with a depth limit of 3, skips service folders and paths PathGuard rejects, and sorts the hits
 * into databases and configs. createBackup resolves the requested relative paths through PathGuard
 * and gathers each file with its -wal and -shm companions. It then checks free space, copies
 * everything into a new db-yyyyMMdd-HHmmss folder, optionally adds a dump, and finally keeps only
 * the five newest backup folders. Because createBackup is synchronized, two backups never run at
 * once on one instance.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class BackupService {

  private static final Pattern DB_FILE_PATTERN =
      Pattern.compile("(?i).+\\.(db|sqlite|sqlite3)");
  // Файлы *.trace.db базой не считаются.
  private static final Pattern TRACE_DB_PATTERN =
      Pattern.compile("(?i).+\\.trace\\.db");
  // Конфиги, в которых может быть указана база; файлы больше 1 МБ не берутся.
  private static final Pattern CONFIG_FILE_PATTERN =
      Pattern.compile(
          "(?i).*(config|settings|database|storage|mysql|sql|db|hikari|connection).*"
              + "\\.(ya?ml|conf|toml|properties)");
  private static final DateTimeFormatter BACKUP_TIME_FORMAT =
      DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
  /**
   * Matches only names built by newBackupDirectory (eight digits, a dash, six digits), so pruning
   * leaves other folders in panel-backups alone.
   */
  private static final Pattern BACKUP_FOLDER_PATTERN =
      Pattern.compile("db-\\d{8}-\\d{6}");

  private final ServerDiscovery servers;
  private final PathGuard pathGuard;

  BackupService(PathGuard pathGuard, ServerDiscovery servers) {
    this.pathGuard = pathGuard;
    this.servers = servers;
  }

  /**
   * Returns "data" as a list of {path, size} maps, "configs" as a list of relative paths, and
   * "dump" as true when a dump tool is found on PATH. A server without a plugins folder yields two
   * empty lists.
   */
  Map scanPluginData(String serverId) throws IOException {
    final Path pluginsDir = servers.findServer(serverId).directory().resolve("plugins");
    final List databases = new ArrayList();
    final List configs = new ArrayList();
    if (Files.isDirectory(pluginsDir)) {
      for (Path file : FileLister.listFiles(pluginsDir, 3)) {
        if (!Files.isRegularFile(file)
            || isExcludedPath(pluginsDir, file)
            || !pathGuard.isAllowed(file)) {
          continue;
        }
        final String name = file.getFileName().toString();
        if (DB_FILE_PATTERN.matcher(name).matches() && !TRACE_DB_PATTERN.matcher(name).matches()) {
          databases.add(Map.of("path", pathGuard.relativize(file), "size", Files.size(file)));
        } else if (CONFIG_FILE_PATTERN.matcher(name).matches() && Files.size(file) <= 1024 * 1024L) {
          configs.add(pathGuard.relativize(file));
        }
      }
    }
    return Map.of(
        "data", databases,
        "configs", configs,
        "dump", Boolean.valueOf(MysqlDumper.findMysqldump() != null));
  }

  /** Копирует файлы БД вместе с их -wal и -shm, а по запросу добавляет дамп MySQL. */
  synchronized Map createBackup(Map command) throws IOException, InterruptedException {
    final List sources = new ArrayList();
    final List missing = new ArrayList();
    for (Object fileValue : JsonValues.toCommandList(command.get("files"))) {
      final Path file = pathGuard.resolveRelative((String) fileValue);
      // A requested file that fails the check is reported as missing, yet its -wal or -shm
      // companions are still copied below if they pass on their own.
      if (!isSafeRegularFile(file)) {
        missing.add(fileValue);
      }
      // The empty suffix is the file itself. The -wal and -shm companions carry SQLite journal
      // state, so copying them keeps recent writes that are not yet merged into the main file.
      for (String suffix : List.of("", "-wal", "-shm")) {
        final Path part = file.resolveSibling(file.getFileName() + suffix);
        if (isSafeRegularFile(part)) {
          sources.add(part);
        }
      }
    }
    // The space check runs before the folder is created, so a refusal leaves nothing on disk.
    checkDiskSpace(sources);
    final Path backupDir = newBackupDirectory();
    final String backupName = backupDir.getFileName().toString();
    FilePermissions.restrictToOwner(backupDir);

    final Map result = new LinkedHashMap();
    try {
      final List savedFiles = new ArrayList();
      // Per-file copy failures are appended to missing instead of being thrown, so the backup goes
      // on with the remaining files.
      long bytes = copyFiles(sources, backupDir, savedFiles, missing);
      result.put("folder", "panel-backups/" + backupName);
      result.put("files", savedFiles);
      result.put("missing", missing);

      final Object dump = command.get("dump");
      if (dump != null) {
        final Path dumpFile = MysqlDumper.dumpDatabase(JsonValues.toJsonObject(dump), backupDir);
        bytes += Files.size(dumpFile);
        result.put("dump", pathGuard.relativize(dumpFile));
      }
      result.put("bytes", bytes);
    } catch (IOException | InterruptedException | RuntimeException e) {
      // Недокопированную папку удаляем.
      deleteRecursively(backupDir);
      throw e;
    }

    // Pruning happens only after a successful backup, and the new folder counts among the five
    // that are kept.
    pruneOldBackups(backupDir.getParent());
    return result;
  }

  private Path newBackupDirectory() throws IOException {
    LocalDateTime time = LocalDateTime.now();
    Path dir = pathGuard.resolveRelative(
        "panel-backups/db-" + time.format(BACKUP_TIME_FORMAT));
    // NOFOLLOW_LINKS makes even a dangling link count as taken. Two backups in the same second get
    // names ending in -120000 and -120001.
    while (Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
      // Папка с таким временем уже есть — берём следующую секунду.
      time = time.plusSeconds(1);
      dir = pathGuard.resolveRelative("panel-backups/db-" + time.format(BACKUP_TIME_FORMAT));
    }
    Files.createDirectories(dir);
    return dir;
  }

  private boolean isSafeRegularFile(Path file) {
    // Символьные ссылки обычными файлами не считаются.
    return pathGuard.isAllowed(file) && Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS);
  }

  private void checkDiskSpace(List sources) throws IOException {
    // Keeps 512 MiB in reserve on top of the file sizes; for example, 100 MiB of sources needs 612
    // MiB of usable space. The dump size is not included.
    long required = 512 * 1024 * 1024L;
    for (Path file : (List<Path>) sources) {
      required += Files.size(file);
    }
    if (Files.getFileStore(pathGuard.root).getUsableSpace() < required) {
      throw new ApiException(
          507,
          "disk",
          "На диске мало места: копия забила бы его, и сервер упал бы при сохранении");
    }
  }

  private long copyFiles(List sources, Path backupDir, List savedFiles, List missing)
      throws IOException {
    long bytes = 0;
    for (Path file : (List<Path>) sources) {
      // The copy mirrors the file's path under the guard root, so plugins/X/data.db lands at
      // <backup>/plugins/X/data.db and same-named files from different plugins do not collide.
      final Path target = backupDir.resolve(pathGuard.relativize(file));
      Files.createDirectories(target.getParent());
      try {
        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        bytes += Files.size(target);
        savedFiles.add(pathGuard.relativize(file));
      } catch (IOException e) {
        // Нескопированный файл убираем из папки и отмечаем как пропущенный.
        Files.deleteIfExists(target);
        missing.add(pathGuard.relativize(file));
      }
    }
    return bytes;
  }

  private static void pruneOldBackups(Path backupsDir) throws IOException {
    final List existing = new ArrayList();
    try (var stream = Files.list(backupsDir)) {
      for (Path entry : stream.toList()) {
        if (BACKUP_FOLDER_PATTERN.matcher(entry.getFileName().toString()).matches()) {
          existing.add(entry);
        }
      }
    }
    // The fixed-width digits make name order match time order. With seven folders, subList(0, 2)
    // deletes the two oldest; with three, subList(0, 0) deletes nothing.
    Collections.sort(existing);
    for (Path old : (List<Path>) existing.subList(0, Math.max(0, existing.size() - 5))) {
      deleteRecursively(old);
    }
  }

  private static void deleteRecursively(Path dir) throws IOException {
    final List entries = FileLister.listFiles(dir, Integer.MAX_VALUE);
    // A parent path sorts before its descendants, so reverse order deletes children first and each
    // directory is empty when its turn comes.
    entries.sort(Comparator.reverseOrder());
    for (Path entry : (List<Path>) entries) {
      Files.deleteIfExists(entry);
    }
  }

  // Служебные папки плагинов (_*, .*, update, bstats) не сканируются.
  private static boolean isExcludedPath(Path root, Path file) {
    // Only the first component below plugins is checked, lowercased, so plugins/BStats/x.db and
    // plugins/.cache/a/b.db are both skipped.
    final String first =
        root.relativize(file).getName(0).toString().toLowerCase(Locale.ROOT);
    return first.startsWith("_")
        || first.startsWith(".")
        || first.equals("update")
        || first.equals("bstats");
  }

}
