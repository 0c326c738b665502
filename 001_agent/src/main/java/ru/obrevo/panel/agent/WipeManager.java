/*
 * Keeps reference snapshots of Paper servers, wipes them in three modes and restores them from any
 * backup, with each step checked so that server files are deleted only after a full copy exists.
 * Each public operation validates the request, claims a per-server job in `jobs` and blocks server
 * start through the controller. It then writes a marker file whose stage moves from "backup" to
 * "deleting" or "restoring", and is removed on success or set to "failed". Wipes and restores run
 * on a daemon thread that reports progress by replacing the job entry. At startup, leftover
 * snapshot drafts and markers from an interrupted run are sorted out before any request is served.
 * Events go to an in-memory tail of 200 entries and to an append-only log file that is
 * periodically rewritten.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Эталонные снимки, сброс и восстановление из резервных копий для игровых серверов Paper.
 * Файлы сервера удаляются только после резервной копии и сверки её размера.
 */
final class WipeManager {

  private static final String WIPE_MODE_WORLDS = "worlds";
  private static final String WIPE_MODE_CONFIGS = "configs";
  private static final String WIPE_MODE_FULL = "full";
  /**
   * Modes that `wipeWorlds` accepts from a request; any other value is refused before the server
   * is even looked up.
   */
  private static final Set ALLOWED_MODES = Set.of(WIPE_MODE_WORLDS, WIPE_MODE_CONFIGS, WIPE_MODE_FULL);
  /**
   * Modes that copy files back from the reference snapshot, so a wipe in these modes needs an
   * existing snapshot; "full" also needs one taken with worlds.
   */
  private static final Set        BASELINE_MODES  = Set.of(WIPE_MODE_CONFIGS, WIPE_MODE_FULL);

  /** Служебные имена агента в папке сервера. */
  private static final Set PROTECTED_NAMES = Set.of(
      ".cloud-panel", ".cloud-panel-baseline", ".cloud-panel-quarantine",
      "cloud-panel-agent.jar", "agent.properties", "agent.lock", "keystore.p12", "license.key");
  /**
   * Produces an eight-digit date, a dash and a six-digit time, which is exactly the shape
   * `TIMESTAMP_PATTERN` accepts when backup names come back from a client.
   */
  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
  private static final Pattern           TIMESTAMP_PATTERN = Pattern.compile("\\d{8}-\\d{6}");

  /**
   * The agent's own directory: it holds the snapshots, backups, log and markers, and is excluded
   * from every copy, delete and restore path inside a server folder.
   */
  private final Path baseDir;
  private final Path baselineDir;    // <baseDir>/baseline
  private final Path baselineStagingDir; // <baseDir>/baseline.tmp, черновики снимков
  private final Path backupsDir;     // <baseDir>/backups
  /**
   * Markers store the server folder relative to this directory, and `registerServerFromPath`
   * refuses a stored path that normalizes outside it.
   */
  private final Path serversDir;
  private final ServerDiscovery registry;
  private final ServerController controller;
  private final FileLogger logger;
  private final Path wipeLogFile;    // <baseDir>/wipe.log, журнал операций, читается при старте
  /** Метки незавершённых операций, разбираются при старте. */
  private final Path wipeMarkerDir;
  /**
   * In-memory tail of the event log, capped at 200 entries and accessed only under `synchronized
   * (this)`.
   */
  private final Deque recentEvents = new ArrayDeque<>();
  /**
   * At most one job per server; an active entry makes `claimJob` refuse new work, while a finished
   * "done" or "failed" entry stays so the status can still show the result.
   */
  private final Map<String, WipeJob> jobs = new ConcurrentHashMap<>();
  /**
   * Number of lines written to `wipe.log` since it was loaded or last rewritten; passing 400
   * triggers a rewrite.
   */
  private int eventCount;

  WipeManager(Path baseDir, Path serversDir, ServerDiscovery registry,
              ServerController controller, FileLogger logger) {
    this.baseDir = baseDir;
    this.serversDir = serversDir;
    this.baselineDir = baseDir.resolve("baseline");
    this.baselineStagingDir = baseDir.resolve("baseline.tmp");
    this.backupsDir = baseDir.resolve("backups");
    this.registry = registry;
    this.controller = controller;
    this.logger = logger;
    this.wipeLogFile = baseDir.resolve("wipe.log");
    this.wipeMarkerDir = baseDir.resolve("wipe-active");
    // The log is loaded first, so events written by the recovery steps below land after the
    // history in memory and `eventCount` already includes the file's existing lines.
    loadLog();
    // Остатки прерванных операций разбираются до приёма запросов.
    recoverStaleStaging();
    recoverInterruptedWipes();
  }

  // ============================================================
  //  Статус и снимки
  // ============================================================

  Map getStatus(String server) throws IOException {
    // The status is built from the registry, the controller and the disk on each call; `canWipe`
    // needs a Paper server that is not running and has no active job, and it is narrowed again by
    // the world scan below.
    ServerInfo info = registry.findServer(server);
    Map status = controller.getStatus(server);
    boolean running = Boolean.TRUE.equals(status.get("running"));
    WipeJob job = jobs.get(server);
    // A finished job stays in the map, but only a stage other than "done" or "failed" counts as
    // busy.
    boolean busy = job != null && job.isActive();
    Map out = new LinkedHashMap<>();
    out.put("server", server);
    out.put("kind", info.type());
    out.put("paper", info.type().equals("paper"));
    out.put("running", running);
    out.put("busy", busy);
    out.put("canWipe", info.type().equals("paper") && !running && !busy);
    WorldContext scan = WorldLocator.locateWorlds(info);
    out.put("worlds", scan.worlds().stream().map(WorldEntry::name).toList());
    out.put("worldSource", scan.source());
    out.put("worldWarnings", scan.problems());
    // `listWorldDirectories` skips worlds outside the server folder, so a wipe could not back up
    // or delete them; an unsafe scan or any such world therefore blocks wiping.
    if (scan.unsafe() || scan.worlds().stream().anyMatch(WorldEntry::outsideServer)) {
      out.put("canWipe", Boolean.FALSE);
    }
    out.put("baseline", readBaselineMeta(server));
    out.put("backups", listBackups(server));
    out.put("job", jobToMap(job));
    // Holds the marker contents or null; an unreadable marker still appears here with stage
    // "unknown".
    out.put("interrupted", readWipeMarker(server));
    out.put("events", recentEventsFor(server));
    return out;
  }

  /**
   * Эталонный снимок сервера, миры входят в него, только если просили.
   */
  Map createBaseline(Map body) throws IOException {
    // The server name is required; the registry lookup supplies the folder and type used for every
    // later step.
    String server = JsonValues.requireString(body, "server", true);
    ServerInfo info = registry.findServer(server);
    if (!info.type().equals("paper")) {
      throw ApiException.badRequest("Снимок делается только для игрового сервера");
    }
    // Only a literal JSON true includes worlds; a missing or non-boolean value gives a
    // configs-only snapshot.
    boolean includeWorlds = Boolean.TRUE.equals(body.get("worlds"));
    // The returned value is the job that was there before, not the new one; `releaseJob` puts it
    // back, so the "baseline" job never outlives this call.
    WipeJob job = claimJob(server, new WipeJob("baseline", "Делаю снимок", 0, null, null));
    try {
      // С частично стёртого сервера снимок не делается.
      if (Files.exists(wipeMarkerPath(server))) {
        throw new ApiException(409, "interrupted",
            "Сброс не завершён, сервер может быть стёрт частично. Восстановите его "
            + "из копии или подтвердите, что оставляете как есть");
      }
      // The running check happens after the job is claimed and start is blocked, so the server
      // cannot be started between the check and the copy.
      ensureServerStopped(server);
      writeBaselineTree(server, info, includeWorlds);
    } finally {
      // `releaseJob` also decides the start lock: it is released when there is no marker and kept
      // as an interrupted lock when there is one.
      releaseJob(server, job);
    }
    // This runs only if the snapshot succeeded; on failure the exception propagates after the job
    // is released.
    return getStatus(server);
  }

  private void writeBaselineTree(String server, ServerInfo info, boolean includeWorlds)
      throws IOException {
    // Top-level entries of the server root, minus world folders that sit directly in the root when
    // worlds are not wanted.
    List<Path> targets = listWipeTargets(info, includeWorlds);
    Set<Path> protectedSet = protectedPaths(info);
    // Worlds are also added to the excluded set, so a world nested inside another copied entry is
    // skipped too, not only worlds at the top level.
    if (!includeWorlds) {
      protectedSet.addAll(listWorldDirectories(info));
    }
    // The sizes of all targets, minus excluded paths, plus the 512 MiB reserve must fit on the
    // disk holding the agent directory.
    checkFreeSpaceFor(targets, protectedSet);
    Files.createDirectories(baselineDir);
    FilePermissions.restrictToOwner(baselineDir);
    Path target = baselineDir.resolve(server);
    // Запись сначала в черновик, рабочий снимок заменяется только последним шагом.
    String encoded = URLEncoder.encode(server, StandardCharsets.UTF_8);
    Path staging = baselineStagingDir.resolve(encoded + ".new");
    Path old = baselineStagingDir.resolve(encoded + ".old");
    Files.createDirectories(baselineStagingDir);
    // Остатки прерванной записи не берутся: черновик собирается заново.
    deleteTree(staging, Set.of());
    // The `files` subtree mirrors the server root, so entry `plugins` is copied to
    // `files/plugins`.
    Files.createDirectories(staging.resolve("files"));
    long size;
    try {
      size = 0;
      for (Path entry : targets) {
        // Each entry is copied under its path relative to the server root; the sum of the copied
        // bytes becomes the snapshot's recorded size.
        size += copyTree(entry,
            staging.resolve("files").resolve(info.directory().relativize(entry).toString()),
            protectedSet);
      }
      Map meta = new LinkedHashMap<>();
      meta.put("server", server);
      meta.put("createdAt", nowIso());
      meta.put("includesWorlds", includeWorlds);
      meta.put("sizeBytes", size);
      List<String> names = new ArrayList<>();
      for (Path entry : targets) {
        // Backslashes are turned into '/', so entry names read the same whether the snapshot was
        // made on Windows or elsewhere.
        names.add(info.directory().relativize(entry).toString().replace('\\', '/'));
      }
      meta.put("entries", names);
      Files.writeString(staging.resolve("meta.json"), Json.serialize(meta), StandardCharsets.UTF_8);
    } catch (IOException | RuntimeException e) {
      deleteTree(staging, Set.of());
      throw e;
    }
    // The swap happens only after `meta.json` is written, so a snapshot in place always has its
    // metadata.
    swapDirectory(staging, target, old);
    logEvent(server, "baseline", "Эталонный снимок создан"
        + (includeWorlds ? " (вместе с мирами)" : "") + ", размер " + size + " байт");
  }

  /**
   * Замена снимка атомарными перемещениями с возвратом прежнего при сбое.
   * Сбой удаления старого снимка только пишется в лог.
   */
  private void swapDirectory(Path source, Path target, Path old) throws IOException {
    // A leftover `.old` from an earlier run is removed first, so moving the current snapshot aside
    // does not collide with it.
    deleteTree(old, Set.of());
    Files.createDirectories(target.getParent());
    // NOFOLLOW_LINKS makes a dangling link at the target still count as existing, so it is moved
    // aside rather than overwritten.
    boolean replacing = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
    if (replacing) {
      // After this move and before the next one, no snapshot is in place; `recoverStaleStaging`
      // handles a crash inside this window by moving `.old` back.
      Files.move(target, old, StandardCopyOption.ATOMIC_MOVE);
    }
    try {
      Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException | RuntimeException e) {
      // Rollback: the previous snapshot returns to its place and the failed draft is discarded, so
      // the caller sees the old snapshot unchanged.
      if (replacing) {
        Files.move(old, target, StandardCopyOption.ATOMIC_MOVE);
      }
      deleteTree(source, Set.of());
      throw e;
    }
    // At this point the new snapshot is already in place, so a failure to delete the old copy is
    // logged and not raised.
    try {
      deleteTree(old, Set.of());
    } catch (IOException e) {
      logger.appendLine("Вайп: старый снимок не удалён: " + e.getMessage());
    }
  }

  /**
   * Разбор остатков прерванной замены снимка: черновики .new удаляются,
   * прежний снимок .old возвращается на место, если рабочего снимка нет.
   */
  private void recoverStaleStaging() {
    // Nothing to do when no snapshot was ever staged.
    if (!Files.isDirectory(baselineStagingDir)) {
      return;
    }
    try (Stream<Path> stream = Files.list(baselineStagingDir)) {
      for (Path entry : stream.toList()) {
        String fileName = entry.getFileName().toString();
        // A `.new` draft never finished its swap, so its contents are discarded rather than
        // trusted.
        if (fileName.endsWith(".new")) {
          deleteTree(entry, Set.of());
        } else if (fileName.endsWith(".old")) {
          String server = URLDecoder.decode(
              fileName.substring(0, fileName.length() - ".old".length()), StandardCharsets.UTF_8);
          Path target = baselineDir.resolve(server);
          if (Files.isRegularFile(target.resolve("meta.json"))) {
            deleteTree(entry, Set.of());
          } else {
            deleteTree(target, Set.of());
            Files.createDirectories(target.getParent());
            Files.move(entry, target, StandardCopyOption.ATOMIC_MOVE);
          }
        }
      }
    } catch (IOException | RuntimeException e) {
      logger.appendLine("Вайп: замена снимка не разобрана: " + e.getMessage());
    }
  }

  // ============================================================
  //  Сброс
  // ============================================================

  Map wipeWorlds(Map body) throws IOException {
    String server = JsonValues.requireString(body, "server", true);
    String mode = JsonValues.requireString(body, "mode", true);
    // The mode is checked before the registry lookup, so an unknown mode fails without touching
    // the server.
    if (!ALLOWED_MODES.contains(mode)) {
      throw ApiException.badRequest("Неизвестный режим сброса");
    }
    ServerInfo info = registry.findServer(server);
    if (!info.type().equals("paper")) {
      throw ApiException.badRequest("Сброс доступен только для игрового сервера");
    }
    // The confirmation must equal the server name exactly, case included.
    if (!JsonValues.requireString(body, "confirm", true).equals(server)) {
      throw new ApiException(400, "confirm", "Название сервера введено неверно");
    }
    // From here start is blocked; every failure path must release the job, which the catch below
    // does.
    WipeJob job = claimJob(server, new WipeJob("backup", "Готовлю резервную копию", 0, mode, null));
    boolean resumed;
    try {
      ensureServerStopped(server);
      if (BASELINE_MODES.contains(mode)) {
        // For "configs" and "full" the snapshot must exist, contain worlds for "full", and still
        // have its `files` directory; a missing snapshot gives 409 before any backup is made.
        Map baseline = readBaselineMeta(server);
        if (!Boolean.TRUE.equals(baseline.get("exists"))) {
          throw new ApiException(409, "baseline",
              "Нет эталонного снимка. Сначала сделайте снимок");
        }
        if (mode.equals(WIPE_MODE_FULL) && !Boolean.TRUE.equals(baseline.get("includesWorlds"))) {
          throw new ApiException(409, "baseline",
              "Снимок сделан без миров. Для полного отката пересоздайте снимок вместе с мирами");
        }
        if (!Files.isDirectory(baselineDir.resolve(server).resolve("files"))) {
          throw new ApiException(409, "baseline", "Снимок повреждён. Пересоздайте его");
        }
      }
      // A world whose `session.lock` is still held stops the wipe even if the controller reports
      // the server as stopped.
      assertWorldsUnlocked(info);
      // Метка прерванной операции остаётся, новая пишется только при её отсутствии.
      resumed = Files.exists(wipeMarkerPath(server));
      if (!resumed) {
        // A new marker starts at stage "backup", so a crash during the copy is dropped at startup
        // as harmless.
        writeWipeMarker(info, "wipe", mode, "backup", null, null);
      }
    } catch (IOException | RuntimeException e) {
      releaseJob(server, job);
      throw e;
    }
    // The job stays claimed until the worker writes "done" or "failed"; a daemon thread does not
    // keep the JVM alive, so an exit mid-wipe leaves only the marker for startup recovery.
    Thread worker = new Thread(() -> performWipe(info, mode, resumed), "wipe-" + server);
    worker.setDaemon(true);
    worker.start();
    try {
      return getStatus(server);
    } catch (IOException e) {
      // If the status cannot be built, the caller still gets the server name and the job that was
      // just started.
      return Map.of("server", server, "job", jobToMap(jobs.get(server)));
    }
  }

  private WipeJob claimJob(String server, WipeJob newJob) {
    // A one-element array lets the lambda hand the replaced entry out, since a lambda cannot
    // assign a local variable.
    WipeJob[] previous = new WipeJob[1];
    // `compute` on a `ConcurrentHashMap` runs atomically per key, so two requests cannot both
    // claim the same server; throwing inside it leaves the mapping unchanged.
    jobs.compute(server, (key, current) -> {
      if (current != null && current.isActive()) {
        throw new ApiException(409, "busy", "Идёт операция, подождите");
      }
      previous[0] = current;
      return newJob;
    });
    try {
      // If blocking start fails, the map is returned to its previous state, so a failed claim
      // leaves no trace.
      controller.lockForWipe(server, WIPE_BLOCKED_MESSAGE);
    } catch (RuntimeException e) {
      if (previous[0] == null) {
        jobs.remove(server);
      } else {
        jobs.put(server, previous[0]);
      }
      throw e;
    }
    // Returns the replaced entry, either null or a finished job, for `releaseJob` to put back.
    return previous[0];
  }

  private void releaseJob(String server, WipeJob previous) {
    // The start lock is decided before the map entry is restored, based on whether a marker is on
    // disk.
    clearWipeMarker(server);
    if (previous == null) {
      jobs.remove(server);
    } else {
      jobs.put(server, previous);
    }
  }

  /**
   * Запрет запуска снимается, только если метки нет; с меткой ставится
   * запрет незавершённого сброса.
   */
  private void clearWipeMarker(String server) {
    // An existing marker means the server files may be partly gone, so release is withheld and
    // start stays blocked with the interrupted message.
    if (Files.exists(wipeMarkerPath(server))) {
      controller.setWipeLock(server, WIPE_INTERRUPTED_MESSAGE);
    } else {
      controller.releaseLock(server);
    }
  }

  private void performWipe(ServerInfo info, String mode, boolean resumed) {
    String server = info.name();
    Path backupDir = null;
    // При продолжении прерванной операции метка уже на диске.
    boolean markerWritten = resumed;
    try {
      // World folders with nested worlds dropped, so each tree is copied and deleted once.
      List<Path> worlds = listWorldDirectories(info);
      Set<Path> excluded = protectedPaths(info);
      List<Path> targets;
      // "worlds" backs up only worlds; "configs" adds the plugins folder and root config files to
      // them; "full" backs up every root entry. In each mode the backup covers every path that
      // will be deleted or overwritten below.
      if (mode.equals(WIPE_MODE_WORLDS)) {
        targets = worlds;
      } else if (mode.equals(WIPE_MODE_CONFIGS)) {
        targets = mergeTopLevel(worlds, listConfigTargets(info));
      } else {
        targets = listRootEntries(info);
      }
      checkFreeSpaceFor(targets, excluded);
      // An empty target list skips the backup entirely; for example, in "worlds" mode before any
      // world has been generated there is nothing to delete.
      if (!targets.isEmpty()) {
        backupDir = createBackupDir(server);
        long size = 0;
        for (Path entry : targets) {
          size += copyTree(entry, backupDir.resolve("files")
              .resolve(info.directory().relativize(entry).toString()), excluded);
        }
        // Metadata is written before the size check, so even a copy that fails verification is
        // described on disk.
        writeBackupMeta(backupDir, server, mode, size, targets, info);
        // Удаление идёт только после сверки размера копии.
        verifyBackupSize(backupDir, size);
        // Progress stays at 45 until deletion begins; the backup name is shown from now on.
        jobs.put(server, new WipeJob("backup", "Копия готова, удаляю",
            45, mode, backupDir.getFileName().toString()));
      } else {
        jobs.put(server, new WipeJob("backup", "Удалять нечего, миры создадутся заново",
            45, mode, null));
      }
      String backupName = backupDir == null ? null : backupDir.getFileName().toString();
      // Snapshot trees are checked and their space on the destination disks is measured while the
      // server files are still intact, so an unusable snapshot fails before anything is deleted.
      if (!mode.equals(WIPE_MODE_WORLDS)) {
        Path baselineFiles = baselineDir.resolve(server).resolve("files");
        List<Path> restoreFrom = mode.equals(WIPE_MODE_FULL)
            ? listBaselineWorlds(server) : listBaselineConfigs(server);
        for (Path entry : restoreFrom) {
          assertTreeSafe(info, entry, baselineFiles);
        }
        checkFreeSpace(info, restoreFrom, baselineFiles);
      }
      // Перед удалением сервер проверяется снова, метка переходит в стадию удаления.
      ensureServerStopped(server);
      // From stage "deleting" on, startup recovery keeps the server locked instead of dropping the
      // marker.
      writeWipeMarker(info, "wipe", mode, "deleting", backupName, null);
      // Any failure after this point is recorded as stage "failed" rather than removing the
      // marker.
      markerWritten = true;
      jobs.put(server, new WipeJob("deleting", "Удаляю миры", 55, mode, backupName));
      // Worlds are deleted in every mode; protected paths inside them are left in place.
      for (Path entry : worlds) {
        deleteTree(entry, excluded);
      }
      // In "configs" mode each snapshot entry first deletes its counterpart, so the plugins folder
      // is replaced as a whole; root files absent from the snapshot stay as they are.
      if (mode.equals(WIPE_MODE_CONFIGS)) {
        jobs.put(server, new WipeJob("restoring", "Возвращаю конфиги из снимка", 70, mode, backupName));
        restoreEntries(info, listBaselineConfigs(server), true, excluded);
      } else if (mode.equals(WIPE_MODE_FULL)) {
        jobs.put(server, new WipeJob("deleting", "Чищу сервер", 65, mode, backupName));
        for (Path entry : listRootEntries(info)) {
          deleteTree(entry, excluded);
        }
        jobs.put(server, new WipeJob("restoring", "Возвращаю сервер из снимка", 80, mode, backupName));
        restoreEntries(info, listBaselineWorlds(server), false, excluded);
      }
      // The marker is removed before `clearWipeMarker` runs, so that call sees no marker and
      // releases the start lock.
      removeWipeMarker(server);
      clearWipeMarker(server);
      jobs.put(server, new WipeJob("done", backupName == null
          ? "Готово" : "Готово. Копия: " + backupName, 100, mode, backupName));
      logEvent(server, "done", "Сброс (" + mode + ") завершён"
          + (backupName == null ? "" : ". Копия: " + backupName));
    } catch (IOException | RuntimeException e) {
      // Some exceptions carry no message, so a fixed text is shown instead.
      String message = e.getMessage() == null
          ? "Внутренняя ошибка панели" : e.getMessage();
      String backupName = backupDir == null ? null : backupDir.getFileName().toString();
      recordWipeFailure(info, "wipe", mode, backupName, message, markerWritten);
      logEvent(server, "failed", "Сброс (" + mode + ") не вышел: " + message
          + (backupName == null ? "" : ". Данные в копии: " + backupName));
      logger.appendLine("Вайп: " + server + ": сбой: " + message);
    }
  }

  /**
   * Итог неудачной операции: записанная метка переходит в стадию сбоя,
   * иначе метка снимается.
   */
  private void recordWipeFailure(ServerInfo info, String operation, String mode, String backupName,
                                 String message, boolean markerWritten) {
    // The marker on disk, not the job state, decides whether the server remains blocked from
    // starting.
    String server = info.name();
    try {
      // Once files may have been deleted, the marker is kept with stage "failed" and the error;
      // before that point it is removed, because the server files are still complete.
      if (markerWritten) {
        writeWipeMarker(info, operation, mode, "failed", backupName, message);
      } else {
        removeWipeMarker(server);
      }
    } catch (IOException e) {
      logger.appendLine("Вайп: метка " + server + " не записана: " + e.getMessage());
      // If the marker cannot be written after deletion began, start is still blocked directly
      // through the controller.
      if (markerWritten) {
        controller.setWipeLock(server, WIPE_INTERRUPTED_MESSAGE);
      }
    }
    // With a marker present, start stays blocked; with no marker and no deletion started, start is
    // released. A marker that was written but is now missing keeps whatever lock was set above.
    if (Files.exists(wipeMarkerPath(server))) {
      controller.setWipeLock(server, WIPE_INTERRUPTED_MESSAGE);
    } else if (!markerWritten) {
      controller.releaseLock(server);
    }
    // A "failed" job is not active, so the next request can claim the server.
    jobs.put(server, new WipeJob("failed", message, 0, mode, backupName));
  }

  // ============================================================
  //  Восстановление из любой копии
  // ============================================================

  /**
   * Восстановление сервера из резервной копии. Текущие файлы перед этим
   * сохраняются в отдельную копию.
   */
  Map restoreBackup(Map body) throws IOException {
    String server = JsonValues.requireString(body, "server", true);
    String backupName = JsonValues.requireString(body, "backup", true);
    ServerInfo info = registry.findServer(server);
    if (!info.type().equals("paper")) {
      throw ApiException.badRequest("Восстановление доступно только для игрового сервера");
    }
    if (!JsonValues.requireString(body, "confirm", true).equals(server)) {
      throw new ApiException(400, "confirm", "Название сервера введено неверно");
    }
    // The client's backup name is checked against the expected pattern before it is used to build
    // a path.
    Path backupDir = findBackupDir(server, backupName);
    // Backups whose metadata is missing, belongs to another server, or lacks `sizeBytes` or
    // `entries` are refused here.
    Map meta = readBackupMeta(server, backupDir);
    if (meta == null) {
      throw new ApiException(409, "backup", "Копия неполная, из неё нельзя восстановить");
    }
    // The mode recorded in the backup, for example "worlds", "full" or "before-restore"; only
    // "full" changes what is cleared below.
    String originalMode = String.valueOf(meta.get("mode"));
    WipeJob job = claimJob(server,
        new WipeJob("recovery", "Проверяю копию", 0, WIPE_MODE_RESTORE, backupName));
    boolean resumed;
    List<String> restoreEntries = new ArrayList<>();
    List<Path> currentEntries = new ArrayList<>();
    try {
      ensureServerStopped(server);
      assertWorldsUnlocked(info);
      // The byte total of all regular files under `files` must equal the recorded size; a partly
      // written or altered copy stops the restore before anything is deleted.
      long expectedSize = ((Number) meta.get("sizeBytes")).longValue();
      if (sizeOf(backupDir.resolve("files"), Set.of()) != expectedSize) {
        throw new ApiException(409, "backup", "Копия повреждена: размер не совпадает");
      }
      // For each entry the destination path is validated, the entry must exist in the copy and its
      // whole tree is checked; destinations that already exist are collected to be saved and
      // replaced.
      for (Object entry : (List) meta.get("entries")) {
        Path absolute = resolveEntryPath(info, entry);
        if (!Files.exists(backupDir.resolve("files").resolve((String) entry),
            LinkOption.NOFOLLOW_LINKS)) {
          throw new ApiException(409, "backup", "Копия повреждена: нет " + entry);
        }
        assertTreeSafe(info, backupDir.resolve("files").resolve((String) entry),
            backupDir.resolve("files"));
        restoreEntries.add((String) entry);
        if (Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) {
          currentEntries.add(absolute);
        }
      }
      // Merging with every root entry and dropping nested paths means a "full" backup clears the
      // whole server root, just as the original wipe did.
      if (originalMode.equals(WIPE_MODE_FULL)) {
        // При полном откате убирается и всё остальное в корне сервера.
        currentEntries = mergeTopLevel(currentEntries, listRootEntries(info));
      }
      // Место на дисках назначения под файлы копии.
      checkFreeSpace(info, restoreEntries.stream()
          .map(backupDir.resolve("files")::resolve).toList(), backupDir.resolve("files"));
      // An existing marker means an earlier run stopped partway, so the new run continues it
      // instead of starting over.
      resumed = Files.exists(wipeMarkerPath(server));
      // При продолжении прерванной операции страховочная копия не снимается.
      checkRestoreDiskSpace(currentEntries, expectedSize,
          protectedPaths(info), resumed);
      // Only a fresh run writes a marker at stage "backup"; a resumed run keeps the old marker and
      // its stage.
      if (!resumed) {
        writeWipeMarker(info, WIPE_MODE_RESTORE, originalMode, "backup", backupName, null);
      }
    } catch (IOException | RuntimeException e) {
      // Failures before the worker starts undo the claim; the backup itself has only been read.
      releaseJob(server, job);
      throw e;
    }
    // A copy into a final variable is needed because `currentEntries` is reassigned above and a
    // lambda may capture only effectively final locals.
    final List<Path> entriesToReplace = currentEntries;
    Thread worker = new Thread(() -> performRestore(
        info, backupDir, restoreEntries, entriesToReplace, originalMode, resumed), "wipe-" + server);
    worker.setDaemon(true);
    worker.start();
    return getStatus(server);
  }

  private void performRestore(ServerInfo info, Path backupDir,
                              List<String> restoreEntries, List<Path> currentEntries,
                              String originalMode, boolean resumed) {
    String server = info.name();
    String backupName = backupDir.getFileName().toString();
    boolean markerWritten = resumed;
    try {
      Set<Path> excluded = protectedPaths(info);
      // Stays null when nothing is saved, which drops the "previous state" part of the event text.
      String currentBackup = null;
      // On a resumed run, current files may already be partly deleted, so no safety copy is made
      // of them.
      if (!resumed && !currentEntries.isEmpty()) {
        jobs.put(server, new WipeJob("recovery", "Сохраняю текущее состояние", 10, WIPE_MODE_RESTORE, backupName));
        currentBackup = saveCurrentState(info, currentEntries, excluded);
      }
      // Повторные проверки перед изменением файлов сервера.
      ensureServerStopped(server);
      WorldLocator.locateWorlds(info);
      // The backup trees are checked again, because the disk may have changed while the safety
      // copy was being written.
      for (String entry : restoreEntries) {
        assertTreeSafe(info, backupDir.resolve("files").resolve(entry), backupDir.resolve("files"));
      }
      checkFreeSpace(info, restoreEntries.stream()
          .map(backupDir.resolve("files")::resolve).toList(), backupDir.resolve("files"));
      // From stage "restoring" on, a crash leaves the server locked at startup.
      writeWipeMarker(info, WIPE_MODE_RESTORE, originalMode, "restoring", backupName, null);
      markerWritten = true;
      jobs.put(server, new WipeJob("recovery", "Убираю текущие файлы", 50, WIPE_MODE_RESTORE, backupName));
      // Protected paths inside the current entries survive, because `deleteTree` skips them and
      // keeps their parents.
      for (Path entry : currentEntries) {
        deleteTree(entry, excluded);
      }
      jobs.put(server, new WipeJob("recovery", "Возвращаю файлы из копии", 70, WIPE_MODE_RESTORE, backupName));
      Path sourceFiles = backupDir.resolve("files");
      // Each destination is validated again through `resolveEntryPath` at the moment of copying.
      for (String entry : restoreEntries) {
        copyTree(sourceFiles.resolve(entry), resolveEntryPath(info, entry), excluded);
      }
      removeWipeMarker(server);
      clearWipeMarker(server);
      jobs.put(server, new WipeJob("done", "Восстановлено из копии " + backupName,
          100, WIPE_MODE_RESTORE, backupName));
      logEvent(server, "restored", "Сервер восстановлен из копии " + backupName
          + (currentBackup == null ? "" : ". Прежнее состояние в копии: " + currentBackup));
    } catch (IOException | RuntimeException e) {
      String message = e.getMessage() == null
          ? "Внутренняя ошибка панели" : e.getMessage();
      recordWipeFailure(info, WIPE_MODE_RESTORE, originalMode, backupName, message, markerWritten);
      logEvent(server, "failed", "Восстановление не вышло: " + message
          + ". Копия цела: " + backupName);
      logger.appendLine("Вайп: " + server + ": сбой восстановления: " + message);
    }
  }

  /** Копия текущих файлов перед восстановлением; пустая удаляется. */
  private String saveCurrentState(ServerInfo info, List<Path> entries, Set<Path> excluded) throws IOException {
    // A new timestamped backup directory is used, so the backup being restored is never
    // overwritten.
    Path backupDir = createBackupDir(info.name());
    long size = 0;
    for (Path entry : entries) {
      size += copyTree(entry, backupDir.resolve("files")
          .resolve(info.directory().relativize(entry).toString()), excluded);
    }
    // Recorded mode "before-restore" is not "full", so restoring this copy later replaces only its
    // own entries.
    writeBackupMeta(backupDir, info.name(), "before-restore", size, entries, info);
    // Nothing copied, for example when the current entries are only empty folders, so the empty
    // backup is removed and none is reported.
    if (size == 0) {
      deleteTree(backupDir, Set.of());
      return null;
    }
    // `verifyBackupSize` throws on a mismatch, so current files are never deleted without a
    // complete safety copy.
    verifyBackupSize(backupDir, size);
    return backupDir.getFileName().toString();
  }

  /**
   * Operation name in markers and mode in jobs for restores and dismissals, kept apart from the
   * three wipe modes.
   */
  private static final String WIPE_MODE_RESTORE = "restore";

  /**
   * Снятие метки незавершённого сброса: сервер остаётся как есть, запуск разрешается.
   */
  Map dismissRecovery(Map body) throws IOException {
    // Leaves the server's files as they are and only clears the interrupted-wipe state.
    String server = JsonValues.requireString(body, "server", true);
    registry.findServer(server);
    if (!JsonValues.requireString(body, "confirm", true).equals(server)) {
      throw new ApiException(400, "confirm", "Название сервера введено неверно");
    }
    // Claiming the job blocks a concurrent wipe or restore while the marker is removed.
    WipeJob job = claimJob(server,
        new WipeJob("recovery", "Снимаю запрет", 0, WIPE_MODE_RESTORE, null));
    try {
      removeWipeMarker(server);
    } finally {
      // With the marker gone, `releaseJob` sees no marker and releases the start lock.
      releaseJob(server, job);
    }
    logEvent(server, "dismissed", "Незавершённый сброс оставлен как есть, запуск разрешён");
    try {
      return getStatus(server);
    } catch (ApiException e) {
      return Map.of("server", server, "gone", Boolean.TRUE);
    }
  }

  /** Отказ, если сессия какого-либо мира ещё занята. */
  private static void assertWorldsUnlocked(ServerInfo info) {
    for (Path world : listWorldDirectories(info)) {
      // Each world's `session.lock` is checked; world folders outside the server are not listed
      // and so are not checked.
      Path lock = world.resolve("session.lock");
      try {
        if (RunningServerDetector.isLocked(lock)) {
          throw new ApiException(409, "running",
              "Мир " + world.getFileName() + " ещё занят. Остановите сервер");
        }
      } catch (IOException e) {
        // Непроверяемая блокировка операцию не останавливает.
      }
    }
  }

  /** Имя копии от клиента проверяется по образцу, прежде чем попасть в путь. */
  private Path findBackupDir(String server, String backupName) {
    // The prefix uses the same substitution as `createBackupDir`, for example "my server" gives
    // "wipe-my_server-"; the rest must be exactly the timestamp shape, so the name can hold no
    // separator or "..".
    String prefix = "wipe-" + server.replaceAll("[^A-Za-z0-9_.-]", "_") + "-";
    if (!backupName.startsWith(prefix)
        || !TIMESTAMP_PATTERN.matcher(backupName.substring(prefix.length())).matches()
        || !Files.isDirectory(backupsDir.resolve(backupName), LinkOption.NOFOLLOW_LINKS)) {
      throw new ApiException(404, "backup", "Копия не найдена");
    }
    return backupsDir.resolve(backupName);
  }

  /** Метаданные копии этого сервера или null, если они неполны. */
  @SuppressWarnings("unchecked")
  private static Map readBackupMeta(String server, Path backupDir) throws IOException {
    // Returns null rather than throwing, so callers can treat missing and broken metadata alike.
    Path meta = backupDir.resolve("meta.json");
    if (!Files.isRegularFile(meta)) {
      return null;
    }
    try {
      Object parsed = Json.parse(Files.readString(meta, StandardCharsets.UTF_8));
      if (!(parsed instanceof Map)) {
        return null;
      }
      Map map = (Map) parsed;
      // The metadata must name this exact server, so a backup whose sanitized name matches another
      // server is still refused.
      if (!server.equals(map.get("server"))
          || !(map.get("sizeBytes") instanceof Number)
          || !(map.get("entries") instanceof List)) {
        return null;
      }
      return map;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Проверка пути из копии и перевод его в путь внутри папки сервера. */
  private Path resolveEntryPath(ServerInfo info, Object value) {
    // The stray server folders come from the registry on each call; the three-argument form lets
    // tree walks fetch them once.
    return resolveEntryPath(info, value, registry.findStrayDirs(info));
  }

  private Path resolveEntryPath(ServerInfo info, Object value, Set<Path> strays) {
    // Comparisons use the absolute, normalized root, so ".." segments are resolved before the
    // containment checks.
    Path root = info.directory().toAbsolutePath().normalize();
    // The path must be a non-empty relative String accepted by isSafeRelativePath. A trailing slash
    // is refused, so each entry names one file or directory.
    if (!(value instanceof String relative) || !ServerLogUtils.isSafeRelativePath(relative)
        || relative.endsWith("/")) {
      throw new ApiException(409, "backup", "Копия содержит небезопасный путь");
    }
    // The target must stay inside the root, must not be the root itself, and must not fall inside
    // the agent directory.
    Path target = root.resolve(relative).normalize();
    if (!target.startsWith(root) || target.equals(root) || target.startsWith(baseDir)) {
      throw new ApiException(409, "backup", "Копия содержит небезопасный путь");
    }
    // Only the first component is checked, case-insensitively, so an entry cannot restore over a
    // top-level agent file or folder such as `agent.properties`.
    if (PROTECTED_NAMES.contains(root.relativize(target).getName(0).toString()
        .toLowerCase(Locale.ROOT))) {
      throw new ApiException(409, "backup", "Копия содержит небезопасный путь");
    }
    // Путь не должен проходить через папку другого сервера или через ссылку.
    for (Path walk = target; !walk.equals(root); walk = walk.getParent()) {
      // The walk starts at the target itself and stops before the root, so any folder on the path
      // holding a `server.properties` or `velocity.toml` is treated as another server's folder.
      if (Files.isRegularFile(walk.resolve("server.properties"))
          || Files.isRegularFile(walk.resolve("velocity.toml"))) {
        throw new ApiException(409, "backup", "Путь восстановления занят другим сервером: " + relative);
      }
      // An existing link or special directory anywhere on the path is refused, so writes cannot be
      // sent outside the server through it.
      if (Files.exists(walk, LinkOption.NOFOLLOW_LINKS) && isUnsafeLink(walk)) {
        throw new ApiException(409, "backup", "Путь восстановления содержит ссылку: " + relative);
      }
    }
    // Папки других серверов внутри корня этого сервера.
    for (Path strayDir : strays) {
      // Registered stray folders are refused even before they contain a server config file.
      if (target.startsWith(strayDir)) {
        throw new ApiException(409, "backup", "Путь восстановления занят другим сервером: " + relative);
      }
    }
    return target;
  }

  /** Проверка всех путей дерева из копии. */
  private void assertTreeSafe(ServerInfo info, Path path, Path sourceRoot) throws IOException {
    // Walks every path in the tree, not only the top entry, so a nested file with an unsafe name
    // or location is also refused.
    assertTreeSafeExcluding(info, path, sourceRoot, registry.findStrayDirs(info));
  }

  private void assertTreeSafeExcluding(ServerInfo info, Path path, Path sourceRoot, Set<Path> strays)
      throws IOException {
    // Each path's position relative to the tree root is validated as if it were an entry, so for
    // example `files/plugins/x.yml` is checked as `plugins/x.yml`.
    resolveEntryPath(info, sourceRoot.relativize(path).toString().replace('\\', '/'), strays);
    // A link found anywhere in the tree stops the restore; the walk never follows it.
    if (isUnsafeLink(path)) {
      throw new ApiException(409, "backup", "Копия содержит ссылку");
    }
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      try (Stream<Path> stream = Files.list(path)) {
        for (Path child : stream.toList()) {
          assertTreeSafeExcluding(info, child, sourceRoot, strays);
        }
      }
    }
  }

  /**
   * Проверка места под восстановление. При продолжении прерванной операции
   * нужна только разница с текущими файлами, иначе больший из двух размеров.
   */
  private void checkRestoreDiskSpace(List<Path> roots, long expectedSize,
                                     Set excluded, boolean resumed) throws IOException {
    // Current file sizes skip protected paths and links, matching what will actually be copied or
    // deleted.
    long overlap = 0;
    for (Path root : roots) {
      overlap += sizeOf(root, excluded);
    }
    // Example: 5 GB backup over 3 GB of current files; a fresh run needs max(5, 3) = 5 GB, a
    // resumed one needs 5 − 3 = 2 GB, and in both cases the 512 MiB reserve is added.
    long required = resumed ? expectedSize - overlap : Math.max(expectedSize, overlap);
    // The check is against the disk of the agent directory only; the destination disks are checked
    // separately through `checkFreeSpace`.
    if (Files.getFileStore(baseDir).getUsableSpace() < required + MIN_FREE_AFTER_BACKUP) {
      throw new ApiException(507, "disk",
          "На диске мало места для восстановления. Освободите место и повторите");
    }
  }

  // ============================================================
  //  Метки операций и разбор оборванного
  // ============================================================

  private static final String WIPE_BLOCKED_MESSAGE = "Идёт сброс сервера. Запуск станет доступен, когда он закончится";
  /**
   * Shown when start is blocked because a marker exists; it is kept until a restore succeeds or
   * the user dismisses the state.
   */
  private static final String WIPE_INTERRUPTED_MESSAGE = "Сброс не завершён, сервер может быть стёрт частично. "
      + "Восстановите его из копии или подтвердите, что оставляете как есть";

  private Path wipeMarkerPath(String server) {
    // Encoded the same way as snapshot drafts, so `recoverInterruptedWipes` can decode the file
    // name back into the server name.
    return wipeMarkerDir.resolve(URLEncoder.encode(server, StandardCharsets.UTF_8) + ".json");
  }

  private void writeWipeMarker(ServerInfo info, String operation, String mode, String stage,
                               String backupName, String lastError) throws IOException {
    String server = info.name();
    Map marker = new LinkedHashMap<>();
    marker.put("server", server);
    // The folder, host, port and world name are stored so that the server can be registered again
    // after a restart from the marker alone.
    marker.put("path", serversDir.relativize(info.directory()).toString().replace('\\', '/'));
    marker.put("host", info.host());
    marker.put("port", info.port());
    marker.put("level", info.levelName());
    marker.put("operation", operation);
    marker.put("mode", mode);
    marker.put("stage", stage);
    marker.put("backup", backupName);
    // Each rewrite refreshes the time, so it shows when the last stage was entered.
    marker.put("time", nowIso());
    marker.put("message", lastError);
    Files.createDirectories(wipeMarkerDir);
    FileWriter.writeFile(wipeMarkerPath(server), Json.serialize(marker).getBytes(StandardCharsets.UTF_8));
    // Each marker write registers the server, and `removeWipeMarker` unregisters it, so the two
    // stay paired.
    registry.register(info);
  }

  private void removeWipeMarker(String server) throws IOException {
    // Deleting a marker that is already gone is not an error.
    Files.deleteIfExists(wipeMarkerPath(server));
    registry.unregister(server);
  }

  /**
   * Регистрация сервера по данным метки, если его папка ещё на месте.
   */
  private void registerServerFromPath(String server, Map marker) {
    // A marker without a string path cannot be placed, so the server is not registered.
    if (!(marker.get("path") instanceof String relative)) {
      return;
    }
    Path path = serversDir.resolve(relative).normalize();
    // A normalized path that leaves `serversDir` or whose folder is gone is ignored.
    if (!path.startsWith(serversDir) || !Files.isDirectory(path)) {
      return;
    }
    int port = marker.get("port") instanceof Number number ? number.intValue() : 25565;
    String host = marker.get("host") instanceof String storedHost ? storedHost : "127.0.0.1";
    String levelName = marker.get("level") instanceof String storedLevel ? storedLevel : "world";
    registry.register(new ServerInfo(server, path, "paper", "", host, port, levelName, false, 0, ""));
  }

  private Map readWipeMarker(String server) {
    Path marker = wipeMarkerPath(server);
    if (!Files.isRegularFile(marker)) {
      return null;
    }
    try {
      Object data = Json.parse(Files.readString(marker, StandardCharsets.UTF_8));
      if (data instanceof Map) {
        return JsonValues.toJsonObject(data);
      }
    } catch (IOException | RuntimeException e) {
      logger.appendLine("Вайп: метка " + server + " не прочитана: " + e.getMessage());
    }
    // Нечитаемая метка всё равно означает незавершённую операцию.
    Map out = new LinkedHashMap<>();
    out.put("server", server);
    out.put("stage", "unknown");
    return out;
  }

  /**
   * Разбор меток при старте. Прерванное на резервной копии просто снимается:
   * файлы сервера ещё не тронуты. Иначе сервер остаётся под запретом запуска.
   */
  private void recoverInterruptedWipes() {
    if (!Files.isDirectory(wipeMarkerDir)) {
      return;
    }
    try (Stream<Path> stream = Files.list(wipeMarkerDir)) {
      // Every file in the marker directory is examined; a failure on one file ends the whole scan
      // through the catch below.
      for (Path file : stream.toList()) {
        String fileName = file.getFileName().toString();
        // Files without the `.json` suffix are not markers and are deleted.
        if (!fileName.endsWith(".json")) {
          Files.deleteIfExists(file);
          continue;
        }
        String server = URLDecoder.decode(
            fileName.substring(0, fileName.length() - ".json".length()), StandardCharsets.UTF_8);
        Map marker = readWipeMarker(server);
        // Stage "backup" means no server file was deleted yet, so the marker is dropped and start
        // stays allowed.
        if ("backup".equals(marker.get("stage"))) {
          removeWipeMarker(server);
          logEvent(server, "interrupted",
              "Сброс прерван на резервной копии: файлы сервера не тронуты");
        } else {
          // Any other stage, including "failed" and "unknown", keeps the server registered and
          // blocked from starting until the user restores or dismisses.
          registerServerFromPath(server, marker);
          controller.setWipeLock(server, WIPE_INTERRUPTED_MESSAGE);
          logEvent(server, "interrupted", "Сброс не завершён: агент остановился посреди операции. "
              + "Сервер может быть стёрт частично"
              + (marker.get("backup") == null ? "" : ". Копия: " + marker.get("backup")));
        }
      }
    } catch (IOException | RuntimeException e) {
      logger.appendLine("Вайп: незавершённые операции не разобраны: " + e.getMessage());
    }
  }

  private void ensureServerStopped(String server) {
    // Called on each path that changes files, including on the worker thread right before
    // deletion.
    Map status = controller.getStatus(server);
    if (Boolean.TRUE.equals(status.get("running"))) {
      throw new ApiException(409, "running",
          "Сервер запущен. Остановите его кнопкой «Остановить» в разделе «Состояние», потом повторите");
    }
    // `String.valueOf` turns a missing step into "null", which passes; only "stopping" and
    // "starting" are refused.
    String phase = String.valueOf(status.get("step"));
    if (phase.equals("stopping") || phase.equals("starting")) {
      throw new ApiException(409, "running", "Сервер сейчас запускается или останавливается, подождите");
    }
  }

  private static void verifyBackupSize(Path backupDir, long expected) throws IOException {
    Path files = backupDir.resolve("files");
    // A positive expected size must match the recount of the copy on disk; an expected size of
    // zero counts as an empty backup and also throws.
    if (Files.isDirectory(files) && expected > 0) {
      if (sizeOf(files, Set.of()) != expected) {
        throw new IOException("Резервная копия записалась не вся, удаление отменено");
      }
      return;
    }
    // Example: targets that are only empty folders copy 0 bytes, so the wipe stops here before any
    // deletion.
    throw new IOException("Резервная копия пуста, удаление отменено");
  }

  // ============================================================
  //  Состав сброса
  // ============================================================

  /** Всё в корне сервера для снимка, миры только по запросу. */
  private List<Path> listWipeTargets(ServerInfo info, boolean includeWorlds) throws IOException {
    List<Path> result = new ArrayList<>();
    // A set gives constant-time lookup of root entries that are world folders.
    Set worlds = Set.copyOf(listWorldDirectories(info));
    for (Path entry : listRootEntries(info)) {
      if (!includeWorlds && worlds.contains(entry)) {
        continue;
      }
      result.add(entry);
    }
    return result;
  }

  private List<Path> listConfigTargets(ServerInfo info) throws IOException {
    List<Path> result = new ArrayList<>();
    Set worlds = Set.copyOf(listWorldDirectories(info));
    // Only the `plugins` folder, matched case-insensitively, and root files with a config
    // extension count as configs; other folders and jars are left out.
    for (Path entry : listRootEntries(info)) {
      if (worlds.contains(entry)) {
        continue;  // миры сюда не входят
      }
      String name = entry.getFileName().toString();
      if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
        if (name.equalsIgnoreCase("plugins")) {
          result.add(entry);  // папка плагинов целиком
        }
      } else if (isConfigFile(name)) {
        result.add(entry);  // файлы настроек в корне
      }
    }
    return result;
  }

  /** Файлы настроек по расширению, jar сюда не входит. */
  private static boolean isConfigFile(String name) {
    String lower = name.toLowerCase(Locale.ROOT);
    // The jar check runs first, so a name such as `x.jar` is never taken as config.
    if (lower.endsWith(".jar")) {
      return false;
    }
    // Matching ignores case, so `CONFIG.YML` counts as config too.
    return lower.endsWith(".yml") || lower.endsWith(".yaml") || lower.endsWith(".properties")
        || lower.endsWith(".toml") || lower.endsWith(".json") || lower.endsWith(".conf")
        || lower.endsWith(".txt");
  }

  /**
   * Пути, которые не копируются и не удаляются: папки других серверов
   * и служебная папка агента.
   */
  private Set<Path> protectedPaths(ServerInfo info) {
    // A fresh mutable set, so callers can add world folders without affecting the registry's data.
    Set<Path> paths = new HashSet<>(registry.findStrayDirs(info));
    paths.add(baseDir);
    return paths;
  }

  private List<Path> listRootEntries(ServerInfo info) throws IOException {
    List<Path> entries = new ArrayList<>();
    Set strays = registry.findStrayDirs(info);
    try (Stream<Path> stream = Files.list(info.directory())) {
      for (Path entry : stream.toList()) {
        String name = entry.getFileName().toString();
        // Agent file names are skipped in any case, as are the agent directory, anything inside
        // it, links and paths whose attributes cannot be read.
        if (PROTECTED_NAMES.contains(name.toLowerCase(Locale.ROOT))
            || PROTECTED_NAMES.contains(name) || entry.equals(baseDir)
            || entry.startsWith(baseDir) || isUnsafeLink(entry)) {
          continue;
        }
        // Папки других серверов внутри корня не берутся.
        if (strays.contains(entry)) {
          continue;
        }
        entries.add(entry);
      }
    }
    return entries;
  }

  /** Папки миров сервера, вложенные в другой мир отбрасываются; миры вне папки сервера только для чтения. */
  private static List<Path> listWorldDirectories(ServerInfo info) {
    List<Path> result = new ArrayList<>();
    for (WorldEntry world : WorldLocator.locateWorlds(info).worlds()) {
      // Folders outside the server and paths that are not real directories, including links, are
      // dropped.
      if (!world.outsideServer() && Files.isDirectory(world.path(), LinkOption.NOFOLLOW_LINKS)) {
        result.add(world.path());
      }
    }
    // Sorting before the filter keeps the result order stable; the filter then drops any world
    // inside another, for example `world/nested` when `world` is also listed.
    result.sort(Comparator.naturalOrder());
    return result.stream()
        .filter(world -> result.stream().noneMatch(other ->
            !other.equals(world) && world.startsWith(other)))
        .toList();
  }

  /** Конфиги из снимка: папка плагинов и файлы настроек верхнего уровня. */
  private List<Path> listBaselineConfigs(String server) throws IOException {
    List<Path> result = new ArrayList<>();
    Path baselineFiles = baselineDir.resolve(server).resolve("files");
    // An absent snapshot gives an empty list instead of an error.
    if (!Files.isDirectory(baselineFiles)) {
      return result;
    }
    try (Stream<Path> stream = Files.list(baselineFiles)) {
      for (Path entry : stream.toList()) {
        String name = entry.getFileName().toString();
        // Uses the same rules as `listConfigTargets`, applied to the snapshot's top level.
        if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
          if (name.equalsIgnoreCase("plugins")) {
            result.add(entry);
          }
        } else if (isConfigFile(name)) {
          result.add(entry);
        }
      }
    }
    return result;
  }

  /** Всё верхнего уровня в снимке. */
  private List<Path> listBaselineWorlds(String server) throws IOException {
    List<Path> result = new ArrayList<>();
    Path baselineFiles = baselineDir.resolve(server).resolve("files");
    if (!Files.isDirectory(baselineFiles)) {
      return result;
    }
    // Every top-level entry of the snapshot is returned, whatever its kind.
    try (Stream<Path> stream = Files.list(baselineFiles)) {
      result.addAll(stream.toList());
    }
    return result;
  }

  private void restoreEntries(ServerInfo info, List<Path> entries, boolean replaceExisting, Set<Path> excluded)
      throws IOException {
    Path baselineFiles = baselineDir.resolve(info.name()).resolve("files");
    for (Path source : entries) {
      // Each snapshot path is mapped back to a relative entry and validated before anything is
      // written.
      String relative = baselineFiles.relativize(source).toString().replace('\\', '/');
      Path target = resolveEntryPath(info, relative);
      // When replacing, the existing target is removed first so no stale files remain inside a
      // replaced folder.
      if (replaceExisting) {
        deleteTree(target, excluded);
      }
      copyTree(source, target, excluded);
    }
  }

  /** Объединение списков без путей, вложенных в другие. */
  private static List<Path> mergeTopLevel(List<Path> first, List<Path> second) {
    // Entries from the first list come first; exact duplicates from the second are skipped.
    List<Path> merged = new ArrayList<>(first);
    for (Path entry : second) {
      if (!merged.contains(entry)) {
        merged.add(entry);
      }
    }
    // Example: [a] merged with [a, a/b, c] gives [a, a/b, c], and the filter then drops a/b
    // because it is inside a, leaving [a, c].
    return merged.stream()
        .filter(entry -> merged.stream().noneMatch(other ->
            !other.equals(entry) && entry.startsWith(other)))
        .toList();
  }

  // ============================================================
  //  Копии
  // ============================================================

  /** Новая папка копии с меткой времени в имени. */
  private Path createBackupDir(String server) throws IOException {
    Files.createDirectories(backupsDir);
    // Backups hold full server data, so the folder is limited to its owner.
    FilePermissions.restrictToOwner(backupsDir);
    LocalDateTime stamp = LocalDateTime.now();
    String safeName = server.replaceAll("[^A-Za-z0-9_.-]", "_");
    Path backupDir = backupsDir.resolve("wipe-" + safeName + "-" + stamp.format(TIMESTAMP_FORMAT));
    // Two backups in the same second would collide, so the stamp moves forward one second until a
    // free name is found.
    while (Files.exists(backupDir, LinkOption.NOFOLLOW_LINKS)) {
      stamp = stamp.plusSeconds(1);
      backupDir = backupsDir.resolve("wipe-" + safeName + "-" + stamp.format(TIMESTAMP_FORMAT));
    }
    // The `files` subtree is created at once, so a backup that copies nothing still has one and
    // passes `verifyBackupSize`'s directory check.
    Files.createDirectories(backupDir.resolve("files"));
    FilePermissions.restrictToOwner(backupDir);
    return backupDir;
  }

  private static void writeBackupMeta(Path backupDir, String server, String mode, long sizeBytes,
                                      List<Path> entries, ServerInfo info) throws IOException {
    Map meta = new LinkedHashMap<>();
    meta.put("server", server);
    meta.put("mode", mode);
    meta.put("createdAt", nowIso());
    meta.put("sizeBytes", sizeBytes);
    List<String> names = new ArrayList<>();
    for (Path entry : entries) {
      // Entries are stored relative to the server root with '/', which `resolveEntryPath`
      // validates when the backup is restored.
      names.add(info.directory().relativize(entry).toString().replace('\\', '/'));
    }
    meta.put("entries", names);
    Files.writeString(backupDir.resolve("meta.json"), Json.serialize(meta), StandardCharsets.UTF_8);
  }

  private Map readBaselineMeta(String server) throws IOException {
    Map out = new LinkedHashMap<>();
    Path meta = baselineDir.resolve(server).resolve("meta.json");
    // A snapshot without `meta.json` counts as missing, even when files were copied.
    if (!Files.isRegularFile(meta)) {
      out.put("exists", Boolean.FALSE);
      return out;
    }
    out.put("exists", Boolean.TRUE);
    try {
      Object data = Json.parse(Files.readString(meta, StandardCharsets.UTF_8));
      // Parsed JSON that is not an object leaves only `exists` set.
      if (data instanceof Map map) {
        out.put("createdAt", map.get("createdAt"));
        out.put("sizeBytes", map.get("sizeBytes"));
        out.put("includesWorlds", Boolean.TRUE.equals(map.get("includesWorlds")));
      }
    } catch (RuntimeException e) {
      out.put("createdAt", null);  // битый meta.json
      out.put("sizeBytes", 0);
      out.put("includesWorlds", Boolean.FALSE);
    }
    return out;
  }

  private List<Map> listBackups(String server) throws IOException {
    List<Map> result = new ArrayList<>();
    if (!Files.isDirectory(backupsDir)) {
      return result;
    }
    // Префикс собирается по тому же правилу, что и имя при записи копии.
    String prefix = "wipe-" + server.replaceAll("[^A-Za-z0-9_.-]", "_") + "-";
    try (Stream<Path> stream = Files.list(backupsDir)) {
      for (Path dir : stream.toList()) {
        String name = dir.getFileName().toString();
        // Имя проверяется целиком по образцу, а не только по префиксу.
        if (!name.startsWith(prefix)
            || !TIMESTAMP_PATTERN.matcher(name.substring(prefix.length())).matches()) {
          continue;
        }
        Map backup = new LinkedHashMap<>();
        backup.put("name", name);
        // A backup is listed even if it cannot be restored, so the user can see it.
        backup.put("restorable", readBackupMeta(server, dir) != null);
        Path meta = dir.resolve("meta.json");
        if (Files.isRegularFile(meta)) {
          try {
            Object data = Json.parse(Files.readString(meta, StandardCharsets.UTF_8));
            if (data instanceof Map map) {
              // Metadata that names a different server hides the backup; metadata without a server
              // name still shows it.
              if (map.get("server") != null && !server.equals(map.get("server"))) {
                continue;
              }
              backup.put("createdAt", map.get("createdAt"));
              backup.put("sizeBytes", map.get("sizeBytes"));
              backup.put("mode", map.get("mode"));
            }
          } catch (RuntimeException e) {
            // битый meta, копия всё равно видна по имени
          }
        }
        result.add(backup);
      }
    }
    // Names share the prefix and a fixed-width timestamp, so sorting by name orders by time, and
    // reversing puts the newest first.
    result.sort(Comparator.comparing(map -> String.valueOf(map.get("name"))));
    Collections.reverse(result);
    return result;
  }

  // ============================================================
  //  Файлы
  // ============================================================

  /** Запас свободного места, который должен остаться после копии или восстановления. */
  private static final long MIN_FREE_AFTER_BACKUP = 512L * 1024 * 1024;

  /** Проверка места на каждом диске назначения под файлы копии. */
  private static void checkFreeSpace(ServerInfo info, List<Path> entries, Path sourceRoot) throws IOException {
    // Sizes are grouped per disk, so each destination disk needs only the bytes that will land on
    // it.
    Map<FileStore, Long> required = new LinkedHashMap<>();
    for (Path entry : entries) {
      accumulateSpace(entry, sourceRoot, info.directory(), required);
    }
    for (Map.Entry<FileStore, Long> need : required.entrySet()) {
      // Example: 2 GB going to one disk with 2.3 GB usable fails, because 2 GB plus the 512 MiB
      // reserve is more than is usable.
      if (need.getKey().getUsableSpace() < need.getValue() + MIN_FREE_AFTER_BACKUP) {
        throw new ApiException(507, "disk",
            "На диске назначения мало места для восстановления. Освободите место и повторите");
      }
    }
  }

  /** Суммирует размеры файлов по дискам, на которые они лягут в папке сервера. */
  private static void accumulateSpace(Path source, Path sourceRoot, Path targetRoot,
                                      Map<FileStore, Long> required) throws IOException {
    // A link in the source tree is refused rather than skipped, matching the check in
    // `assertTreeSafe`.
    if (isUnsafeLink(source)) {
      throw new ApiException(409, "backup", "Копия содержит ссылку");
    }
    if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
      // Диск определяется по ближайшему существующему предку пути назначения.
      Path existing = targetRoot.resolve(sourceRoot.relativize(source));
      // The walk goes up until a path exists, so a file going into a folder that is not yet
      // created is counted on the disk of the nearest existing parent.
      while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
        existing = existing.getParent();
      }
      required.merge(Files.getFileStore(existing), Files.size(source), Long::sum);
      return;
    }
    if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
      try (Stream<Path> stream = Files.list(source)) {
        for (Path child : stream.toList()) {
          accumulateSpace(child, sourceRoot, targetRoot, required);
        }
      }
    }
  }

  /** Проверка места под резервную копию. */
  private void checkFreeSpaceFor(List<Path> entries, Set excluded) throws IOException {
    // The reserve is the starting value, and every target's size is added to it.
    long size = MIN_FREE_AFTER_BACKUP;
    for (Path entry : entries) {
      size += sizeOf(entry, excluded);
    }
    // Only the disk holding the agent directory is checked, because backups and snapshots are
    // written there.
    if (Files.getFileStore(baseDir).getUsableSpace() < size) {
      throw new ApiException(507, "disk",
          "На диске мало места для резервной копии. Освободите место и повторите");
    }
  }

  /** Размер дерева без ссылок и исключённых путей. */
  private static long sizeOf(Path path, Set excluded) throws IOException {
    // Excluded paths, links and paths whose attributes cannot be read add nothing, matching what
    // `copyTree` will skip.
    if (excluded.contains(path) || isUnsafeLink(path)) {
      return 0;
    }
    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      return Files.size(path);
    }
    // Other kinds of entries, such as devices or pipes, count as zero.
    if (!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      return 0;
    }
    long total = 0;
    try (Stream<Path> stream = Files.list(path)) {
      for (Path child : stream.toList()) {
        total += sizeOf(child, excluded);
      }
    }
    return total;
  }

  /**
   * Символьная ссылка или каталог особого типа; если атрибуты не читаются,
   * путь тоже считается опасным.
   */
  private static boolean isUnsafeLink(Path path) {
    try {
      BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class,
              LinkOption.NOFOLLOW_LINKS);
      // Both links and directories with the "other" flag are refused, so no walk in this class
      // enters them.
      return attrs.isSymbolicLink() || (attrs.isDirectory() && attrs.isOther());
    } catch (IOException e) {
      // Attributes that cannot be read make the path count as unsafe, so it is skipped rather than
      // followed.
      return true;
    }
  }

  /** Возвращает размер скопированного, для сверки с этой суммой. */
  private static long copyTree(Path source, Path target, Set excluded) throws IOException {
    // Checking both source and target keeps protected paths out of a copy in either direction.
    if (excluded.contains(source) || excluded.contains(target) || isUnsafeLink(source)) {
      return 0;
    }
    // An existing link at the destination stops the copy instead of writing through it.
    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && isUnsafeLink(target)) {
      throw new IOException("Путь копирования содержит ссылку: " + target);
    }
    if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
      Files.createDirectories(target.getParent());
      // REPLACE_EXISTING overwrites earlier files, and NOFOLLOW_LINKS copies no link target.
      Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
      // The size is read from the written copy, so the total reflects what actually reached the
      // disk.
      return Files.size(target);
    }
    if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
      return 0;
    }
    // A directory is created even when all its children are skipped, so empty folders survive a
    // copy.
    Files.createDirectories(target);
    long total = 0;
    try (Stream<Path> stream = Files.list(source)) {
      for (Path child : stream.toList()) {
        total += copyTree(child, target.resolve(child.getFileName().toString()), excluded);
      }
    }
    return total;
  }

  /** Удаление дерева кроме исключённых путей; true, если путь удалён целиком. */
  private static boolean deleteTree(Path path, Set excluded) throws IOException {
    // Returning false for an excluded path is passed up to the parents, so every folder that
    // contains a protected path is kept. For example, with stray folder a/b, deleting a removes
    // everything else in a but keeps both a and a/b.
    if (excluded.contains(path)) {
      return false;
    }
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
      // A path that is already gone counts as fully deleted, so interrupted deletes can be
      // repeated.
      return true;
    }
    boolean empty = true;
    // Links and special directories are not entered; they are deleted as entries themselves.
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !isUnsafeLink(path)) {
      try (Stream<Path> stream = Files.list(path)) {
        for (Path child : stream.toList()) {
          empty &= deleteTree(child, excluded);
        }
      }
    }
    // A folder is deleted only once all its children are gone.
    if (empty) {
      deleteFile(path);
    }
    return empty;
  }

  /**
   * На Windows при отказе в доступе снимается атрибут только для чтения
   * и удаление повторяется.
   */
  private static void deleteFile(Path path) throws IOException {
    try {
      Files.deleteIfExists(path);
    } catch (AccessDeniedException e) {
      // On other systems an access error is passed on unchanged.
      if (!RunningServerDetector.isWindows()) {
        throw e;
      }
      // Clearing the DOS read-only flag is done only after a refusal, then the delete is tried
      // once more.
      Files.setAttribute(path, "dos:readonly", Boolean.FALSE, LinkOption.NOFOLLOW_LINKS);
      Files.deleteIfExists(path);
    }
  }

  private static String nowIso() {
    // Время с точностью до секунды в ISO-формате со смещением.
    return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
        .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }

  // ============================================================
  //  Журнал
  // ============================================================

  private List recentEventsFor(String server) {
    List result = new ArrayList<>();
    // The deque is copied under the same lock that `logEvent` holds, so reading never overlaps an
    // append or trim.
    synchronized (this) {
      for (Object item : recentEvents) {
        Map event = (Map) item;
        if (server.equals(event.get("server"))) {
          result.add(event);
        }
      }
    }
    Collections.reverse(result);  // в ответ идет от свежих к старым
    return result;
  }

  /**
   * Synchronized, so the deque, the counter and file appends stay consistent when several threads
   * log at once.
   */
  private synchronized void logEvent(String server, String kind, String text) {
    Map event = new LinkedHashMap<>();
    event.put("time", nowIso());
    event.put("server", server);
    event.put("kind", kind);
    event.put("text", text);
    recentEvents.addLast(event);
    // Only the latest 200 events are kept in memory; older ones remain only in the file until the
    // next rewrite.
    while (recentEvents.size() > 200) {
      recentEvents.removeFirst();
    }
    logger.appendLine("Вайп: " + server + ": " + text);
    try {
      Files.writeString(wipeLogFile, Json.serialize(event) + "\n",
          StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      // After more than 400 appended lines, the file is rewritten with the events in memory, so it
      // holds at most about 400 lines.
      if (++eventCount > 400) {
        rotateLog();
      }
    } catch (IOException ignored) {
      // событие остаётся в памяти, ошибка записи файла пропускается
    }
  }

  /** Перезапись файла журнала последними событиями, чтобы он не рос без конца. */
  private void rotateLog() throws IOException {
    Path tmp = wipeLogFile.resolveSibling("wipe.log.tmp");
    StringBuilder body = new StringBuilder();
    for (Object item : recentEvents) {
      body.append(Json.serialize(item)).append('\n');
    }
    // Writing to a temporary file and then moving it means a failure midway leaves the old log in
    // place.
    Files.writeString(tmp, body.toString(), StandardCharsets.UTF_8);
    Files.move(tmp, wipeLogFile, StandardCopyOption.REPLACE_EXISTING);
    // The counter restarts at the number of lines now in the file.
    eventCount = recentEvents.size();
  }

  @SuppressWarnings("unchecked")
  private void loadLog() {
    try {
      if (!Files.isRegularFile(wipeLogFile)) {
        return;
      }
      for (String line : Files.readAllLines(wipeLogFile, StandardCharsets.UTF_8)) {
        // Broken lines are counted too, because they still take up space in the file until the
        // next rewrite.
        eventCount++;
        try {
          Object data = Json.parse(line);
          if (data instanceof Map) {
            recentEvents.addLast(JsonValues.toJsonObject(data));
          }
        } catch (RuntimeException ignored) {
          // битая строка пропускается
        }
        // Trimming while reading keeps only the last 200 valid events of the file.
        while (recentEvents.size() > 200) {
          recentEvents.removeFirst();
        }
      }
    } catch (IOException e) {
      logger.appendLine("Журнал вайпа не прочитан: " + e.getMessage());
    }
  }

  /** Операция над сервером: шаг, сообщение, прогресс в процентах, режим и имя копии. */
  private record WipeJob(String stage, String message, int progress, String mode, String backupName) {
    /** done и failed — итог; на остальных шагах операция ещё идёт. */
    boolean isActive() {
      // A job counts as active until it reaches "done" or "failed"; this is what makes `claimJob`
      // refuse new work.
      return !stage.equals("done") && !stage.equals("failed");
    }
  }

  /**
   * A missing job is shown as step "idle" with zero progress, so the status always has the same
   * shape.
   */
  private static Map jobToMap(WipeJob job) {
    Map out = new LinkedHashMap<>();
    out.put("step", job == null ? "idle" : job.stage);
    out.put("message", job == null ? "" : job.message);
    out.put("progress", job == null ? 0 : job.progress);
    out.put("mode", job == null ? null : job.mode);
    out.put("backup", job == null ? null : job.backupName);
    return out;
  }
}
