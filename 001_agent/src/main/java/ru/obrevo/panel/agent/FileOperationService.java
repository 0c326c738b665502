/*
 * Applies batches of file writes, deletes and moves under a guarded root as journaled
 * transactions, and reverts them later from the stored journal. Each public entry point checks its
 * input and builds a list of FileChange values, then submit either calls execute directly or wraps
 * it in backupHook. execute stages backups and writes the manifest before touching any file,
 * applies the changes, runs follow-up commands and writes the final manifest, undoing applied
 * changes in reverse if a step fails. Every public operation is synchronized on the instance, so
 * only one runs at a time. setServerGate must be called before updatePlugin or rollbackFiles,
 * which call serverGate without a null check.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class FileOperationService {

    /**
     * Resolves relative paths under the root. Several calls below discard its result and rely only
     * on an exception it may throw, to re-check a path just before staging, writing or undoing.
     */
    private final PathGuard pathGuard;
    /**
     * Creates one directory per transaction, resolves history ids to directories, lists entries
     * and prunes after a successful commit.
     */
    private final TransactionStore historyStore;
    /**
     * Runs one command for a server id and returns a result map, which runCommands stores in the
     * manifest.
     */
    private final ApiCall commandRunner;
    /**
     * Null until setServerGate is called; the stopped-server paths in applyBatch and rollback
     * answer 409 "state_unknown" while it is null.
     */
    private ServerController serverGate;
    /**
     * When null, submit always calls execute directly; when set, changes made without a stopped
     * server run inside its runPluginUpdate callback.
     */
    private PluginUpdateGuard backupHook;

    final void setServerGate(ServerController serverGate) { this.serverGate = serverGate; }

    final void setBackupHook(PluginUpdateGuard backupHook) { this.backupHook = backupHook; }

    FileOperationService(PathGuard pathGuard, TransactionStore historyStore, ApiCall commandRunner) {
        this.pathGuard = pathGuard;
        this.historyStore = historyStore;
        this.commandRunner = commandRunner;
    }

    /**
     * Request keys: server, title, kind, ops, optional expect, optional requireStopped, and the
     * command lists after, undoAfter, undoCommands and undoBefore.
     */
    synchronized Map applyBatch(Map request) throws IOException, InterruptedException {
        if (request.containsKey("requireStopped")
                && !(request.get("requireStopped") instanceof Boolean)) {
            throw ApiException.badRequest("Неверный режим сохранения");
        }
        // Non-Boolean values were rejected above, so only an absent key or false leads to the
        // plain commit.
        boolean stopped = Boolean.TRUE.equals(request.get("requireStopped"));
        String serverId = JsonValues.requireString(request, "server", true);
        if (stopped) {
            // При остановленном сервере не отправим ни одной игровой команды.
            if (serverGate == null) {
                throw new ApiException(409, "state_unknown", "Обновите агент для безопасного сохранения");
            }
            // A non-empty list under any of these four keys is rejected, so a stopped-mode
            // transaction and its rollback carry no commands.
            for (String name : List.of("after", "undoAfter", "undoCommands", "undoBefore")) {
                if (!JsonValues.toCommandList(request.get(name)).isEmpty()) {
                    throw ApiException.badRequest("Команды нельзя отправить остановленному серверу");
                }
            }
            // Every op's path, and its "to" for moves, is resolved before serverGate is called, so
            // a bad path fails before the server is touched. If ops is not a list, the list stays
            // empty and commitBatch rejects the request.
            List<Path> targets = new ArrayList<>();
            if (request.get("ops") instanceof List<?> opSpecs) {
                for (Object item : opSpecs) {
                    Map op = JsonValues.toJsonObject(item);
                    targets.add(pathGuard.resolveRelative(JsonValues.requireString(op, "path", true)));
                    if (op.containsKey("to")) {
                        targets.add(pathGuard.resolveRelative(JsonValues.requireString(op, "to", true)));
                    }
                }
            }
            // The commit runs inside the gate callback with requireStopped true, so submit
            // bypasses backupHook and the manifest is marked requireStopped.
            return (Map) serverGate.runWithStoppedTransaction(
                    serverId, targets, () -> commitBatch(request, true));
        }
        return commitBatch(request, false);
    }

    private Map commitBatch(Map request, boolean requireStopped) throws IOException {
        String serverId = JsonValues.requireString(request, "server", true);
        String title = JsonValues.requireString(request, "title", true);
        String kind = JsonValues.requireString(request, "kind", true);
        List<String> after = JsonValues.toCommandList(request.get("after"));
        List<String> undoAfter = JsonValues.toCommandList(request.get("undoAfter"));
        List<String> undoCommands = JsonValues.toCommandList(request.get("undoCommands"));

        Object opsObject = request.get("ops");
        // && binds tighter than ||, so the request fails when ops is not a list, or when it is
        // empty and there are no after commands. Example: ops [] with after ["say hi"] passes as a
        // command-only transaction.
        if (!(opsObject instanceof List<?> opSpecs) || opSpecs.isEmpty() && after.isEmpty()) {
            throw ApiException.badRequest("Не заданы операции");
        }
        // Op validation runs before the expected-hash check, so malformed or overlapping paths are
        // reported before any hash conflict.
        List<FileChange> changes = buildChanges(opSpecs);
        checkExpectations(request);
        HistoryPlan historyPlan = new HistoryPlan(after, undoAfter, undoCommands,
                JsonValues.toCommandList(request.get("undoBefore")));
        return submit(serverId, title, kind, changes, historyPlan, requireStopped);
    }

    synchronized Map installPlugin(String serverId, String pluginName, Path artifact,
                                   String artifactSha256,
                                   String targetPath, String targetSha256) throws IOException {
        Path target = pathGuard.resolveRelative(targetPath);
        checkNotStartScript(target);
        requireRegularFile(target);
        // targetSha256 is compared with Objects.equals, while artifactSha256.equals needs a
        // non-null artifactSha256.
        if (!Objects.equals(targetSha256, Hashes.fileSha256(target))
                || !artifactSha256.equals(Hashes.fileSha256(artifact))) {
            throw new ApiException(409, "conflict",
                    "JAR изменён после проверки. Загрузите его заново");
        }
        // A single change copies the artifact over the target with no commands, and goes through
        // submit without requireStopped, so backupHook wraps it when set.
        return submit(serverId, "Установка плагина " + pluginName, "plugin-install",
                List.of(new FileChange(targetPath, target, null, artifact, false)),
                new HistoryPlan(List.of(), List.of(), List.of(), List.of()));
    }

    /** Точка синхронизации с backup-хуком. */
    synchronized void flushBackupHook() {
        // Being synchronized, this waits for any running operation before calling syncPoint.
        if (backupHook != null) {
            backupHook.syncPoint();
        }
    }

    synchronized Map updatePlugin(String lockOwner, String serverId, String pluginName,
                                  Path artifact, String artifactSha256, String targetPath,
                                  String targetSha256) throws IOException, InterruptedException {
        // Path and start-script checks run before the lock is taken; both hashes are checked again
        // inside the lock.
        Path target = pathGuard.resolveRelative(targetPath);
        checkNotStartScript(target);
        requireRegularFile(target);
        return (Map) serverGate.runWithUpdateLock(serverId, lockOwner, List.of(target),
                () -> {
            if (!Objects.equals(targetSha256, Hashes.fileSha256(target))
                    || !artifactSha256.equals(Hashes.fileSha256(artifact))) {
                throw new ApiException(409, "conflict", "JAR изменён после проверки");
            }
            // Submitting with requireStopped true skips backupHook and records requireStopped in
            // the manifest, so rollback later routes this entry through runWithStoppedTransaction.
            return submit(serverId, "Обновление плагина " + pluginName, "plugin-update",
                    List.of(new FileChange(targetPath, target, null, artifact,
                            false)),
                    new HistoryPlan(List.of(), List.of(), List.of(), List.of()), true);
        });
    }

    /**
     * targetSha256 maps each relative path to the hash it must still have; artifacts maps the same
     * path to the file to restore, and a missing entry means the file is deleted.
     */
    synchronized Map rollbackFiles(String serverId, String title, Map artifacts,
                                   Map targetSha256,
                                   String lockOwner) throws IOException, InterruptedException {
        // Targets are resolved before the lock so the gate receives the full list; each is
        // resolved again inside the task.
        List<Path> targets = new ArrayList<>();
        for (Object relativePath : targetSha256.keySet()) {
            targets.add(pathGuard.resolveRelative((String) relativePath));
        }
        ThrowingTask work = () -> {
            List<FileChange> changes = new ArrayList<>();
            for (Map.Entry<?, ?> item : (Set<Map.Entry<?, ?>>) targetSha256.entrySet()) {
                String relativePath = (String) item.getKey();
                Path target = pathGuard.resolveRelative(relativePath);
                checkNotStartScript(target);
                requireRegularFile(target);
                if (!Objects.equals(item.getValue(), Hashes.fileSha256(target))) {
                    throw new ApiException(409, "conflict",
                            "Файлы плагина изменились перед откатом: " + relativePath);
                }
                // Example: {"plugins/a.jar": h} with no artifacts entry for that path gives a
                // delete change, and with an entry it gives a copy from that file.
                changes.add(new FileChange(relativePath, target, null, (Path) artifacts.get(relativePath),
                        artifacts.get(relativePath) == null));
            }
            // Only an empty targetSha256 map reaches this.
            if (changes.isEmpty()) {
                throw ApiException.badRequest("Нет файлов для отката");
            }
            return submit(serverId, title, "plugin-update-rollback", changes,
                    new HistoryPlan(List.of(), List.of(), List.of(), List.of()), true);
        };
        return (Map) serverGate.runWithUpdateLock(serverId, lockOwner, targets, work);
    }

    synchronized List listHistory(int limit) throws IOException {
        return historyStore.list(limit);
    }

    /**
     * Returns the manifest of the entry as stored, without checking the files it lists.
     */
    synchronized Map readHistoryEntry(String id) throws IOException {
        Path dir = historyStore.resolve(id);
        return TransactionStore.readManifest(dir);
    }

    synchronized Map rollback(String id, boolean ignoreConflicts)
            throws IOException, InterruptedException {
        // The manifest's requireStopped flag, not the caller, decides whether the rollback needs a
        // stopped server.
        Path dir = historyStore.resolve(id);
        Map manifest = TransactionStore.readManifest(dir);
        if (Boolean.TRUE.equals(manifest.get("requireStopped"))) {
            if (serverGate == null) {
                throw new ApiException(409, "state_unknown",
                        "Обновите агент для безопасного отката");
            }
            List<Path> targets = new ArrayList<>();
            for (Object fileEntry : (List<?>) manifest.get("files")) {
                Map fileInfo = JsonValues.toJsonObject(fileEntry);
                targets.add(pathGuard.resolveRelative(JsonValues.requireString(fileInfo, "path", true)));
            }
            return (Map) serverGate.runWithStoppedTransaction(
                    JsonValues.requireString(manifest, "server", true), targets,
                    () -> performRollback(ignoreConflicts, dir, manifest, true));
        }
        return performRollback(ignoreConflicts, dir, manifest, false);
    }

    private Map performRollback(boolean ignoreConflicts, Path dir,
                                Map manifest, boolean serverStopped)
            throws IOException, InterruptedException {
        // A "players" entry with no files and no undoCommands has nothing to revert, so it is
        // refused with its own 409 code.
        if ("players".equals(manifest.get("kind"))
                && ((List<?>) manifest.get("files")).isEmpty()
                && JsonValues.toCommandList(manifest.get("undoCommands")).isEmpty()) {
            throw new ApiException(409, "players_no_rollback",
                    "У этого действия игрока нет автоматического отката. Используйте обратное "
                            + "действие в карточке игрока.");
        }

        // undoBefore commands run first, then the thread sleeps 4000 ms before any file is hashed
        // or compared.
        List<String> undoBefore = JsonValues.toCommandList(manifest.get("undoBefore"));
        if (!undoBefore.isEmpty()) {
            runUndoCommands(JsonValues.requireString(manifest, "server", true), undoBefore);
            Thread.sleep(4000);
        }

        List<FileChange> changes = new ArrayList<>();
        List<Map> conflicts = new ArrayList<>();
        // Each recorded file must still hold the sha256After written at commit time; a mismatch is
        // a conflict.
        for (Object fileObject : (List<?>) manifest.get("files")) {
            Map info = JsonValues.toJsonObject(fileObject);
            String relativePath = JsonValues.requireString(info, "path", true);
            Path target = pathGuard.resolveRelative(relativePath);
            requireRegularFile(target);
            String actualSha = Hashes.fileSha256(target);
            // A "/" is prepended so a path that starts with "plugins/" still matches. Example:
            // "plugins/<first literal folder>/x.png" qualifies, and the same file ending in ".yml"
            // does not.
            boolean binaryFile = "/".concat(relativePath)
                    .contains("/plugins/ItemsAdder/contents/")
                    && relativePath.endsWith(".png");
            boolean pluginData = ("/" + relativePath).contains("/plugins/MythicMobs/Spawners/");
            // Files in the two exempt cases are never reported as conflicts, but they are still
            // restored.
            if (!binaryFile && !pluginData
                    && !Objects.equals(actualSha, info.get("sha256After"))) {
                conflicts.add(conflictEntry(relativePath, info.get("sha256After"), actualSha));
            }
            // Conflicting files still get a change, so with ignoreConflicts true they are
            // overwritten from the backup.
            changes.add(buildRollbackChange(dir, relativePath, target, info));
        }
        if (!ignoreConflicts && !conflicts.isEmpty()) {
            throw conflictError(conflicts);
        }
        // The rollback's after list is the original undoCommands followed by undoAfter, and its
        // undoAfter is the original after. Rolling back this rollback therefore reruns the
        // original after commands.
        List<String> after = new ArrayList<>(JsonValues.toCommandList(manifest.get("undoCommands")));
        after.addAll(JsonValues.toCommandList(manifest.get("undoAfter")));
        HistoryPlan historyPlan = new HistoryPlan(after,
                JsonValues.toCommandList(manifest.get("after")), List.of(), List.of());
        // A stopped-server rollback is itself recorded as requireStopped, so rolling it back also
        // needs a stopped server.
        Map result = serverStopped
                ? submit(JsonValues.requireString(manifest, "server", true),
                        "Откат: " + manifest.get("title"), "rollback", changes,
                        historyPlan, true)
                : submit(JsonValues.requireString(manifest, "server", true),
                        "Откат: " + manifest.get("title"), "rollback", changes, historyPlan);
        // Reached only if submit did not throw, so a failed rollback leaves the original entry
        // unmarked.
        manifest.put("rolledBack", Boolean.TRUE);
        manifest.put("rolledBackAt", Instant.now().toString());
        // The manifest is rewritten only if the entry directory still exists.
        if (Files.isDirectory(dir)) {
            TransactionStore.writeManifest(dir, manifest);
        }
        return result;
    }

    /**
     * Ops are "write" (b64 content), "delete", or "move" (path to "to"). Any other op value is
     * rejected with 400.
     */
    private List<FileChange> buildChanges(List<?> opSpecs) throws IOException {
        List<FileChange> changes = new ArrayList<>();
        Set<Path> touched = new HashSet<>();
        for (Object spec : opSpecs) {
            Map op = JsonValues.toJsonObject(spec);
            Path target = pathGuard.resolveRelative(JsonValues.requireString(op, "path", true));
            // The same path, or a path nested inside or around an earlier one, is rejected before
            // the op kind is read.
            checkNoOverlap(target, changes, touched);
            String kind = JsonValues.requireString(op, "op", true);
            byte[] bytes = null;
            if (kind.equals("move")) {
                Path destination = pathGuard.resolveRelative(JsonValues.requireString(op, "to", true));
                checkNoOverlap(destination, changes, touched);
                // Rejects moving a file into or onto its own subtree.
                if (destination.startsWith(target) || target.startsWith(destination)) {
                    throw ApiException.badRequest("Пути операций пересекаются");
                }
                // The move source must be an existing regular file that is not a link, and the
                // destination must not exist at all.
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw new ApiException(404, "not_found", "Файл не найден");
                }
                if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                    throw new ApiException(409, "exists",
                            "Файл " + destination.getFileName() + " там уже есть");
                }
                // A move becomes a copy to the destination followed by a delete of the source. The
                // source is still present while it is copied, and the reverse-order undo restores
                // the source before removing the destination.
                changes.add(new FileChange(pathGuard.relativize(destination), destination,
                        null, target, false));
                changes.add(new FileChange(pathGuard.relativize(target), target,
                        null, null, true));
                continue;
            } else if (kind.equals("write")) {
                bytes = decodeBase64(JsonValues.requireString(op, "b64", false));
            } else if (!kind.equals("delete")) {
                throw ApiException.badRequest("Неизвестная операция");
            }
            // Write and delete accept a missing target; staging then records existed false, so a
            // delete does nothing and a write creates the file.
            requireRegularFile(target);
            changes.add(new FileChange(pathGuard.relativize(target), target,
                    bytes, null, kind.equals("delete")));
        }
        return changes;
    }

    /**
     * Path.startsWith compares whole name elements: "a/b" blocks a later "a/b/c", but "a/bc" does
     * not clash with "a/b".
     */
    private static void checkNoOverlap(Path target, List<FileChange> changes, Set<Path> touched)
            throws IOException {
        checkNotStartScript(target);
        if (!touched.add(target)) {
            throw ApiException.badRequest("Путь указан повторно");
        }
        for (FileChange previous : changes) {
            if (previous.target().startsWith(target) || target.startsWith(previous.target())) {
                throw ApiException.badRequest("Пути операций пересекаются");
            }
        }
    }

    private static void checkNotStartScript(Path target) throws IOException {
        // Both the given name and, if the path exists, the name of its real path are checked, so a
        // link whose final target is a start script is also refused.
        if (ScriptFiles.isStartScript(target.getFileName().toString())
                || Files.exists(target) && ScriptFiles.isStartScript(
                target.toRealPath().getFileName().toString())) {
            throw new ApiException(403, "start_script", "Файл запуска нельзя менять из панели");
        }
    }

    /**
     * Malformed Base64 becomes a 400 instead of an uncaught IllegalArgumentException.
     */
    private static byte[] decodeBase64(String encoded) {
        try {
            return Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException ignored) {
            throw ApiException.badRequest("Неверный Base64");
        }
    }

    /**
     * "expect" maps relative paths to expected hashes or null. Every mismatch is collected first,
     * so a single 409 lists them all.
     */
    private void checkExpectations(Map request) throws IOException {
        Map expectations = request.containsKey("expect")
                ? JsonValues.toJsonObject(request.get("expect")) : Map.of();
        List<Map> conflicts = new ArrayList<>();
        for (Object entryObject : expectations.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) entryObject;
            if (entry.getValue() != null && !(entry.getValue() instanceof String)) {
                throw ApiException.badRequest("Неверная контрольная сумма");
            }
            Path path = pathGuard.resolveRelative((String) entry.getKey());
            String actual = Hashes.fileSha256(path);
            // Objects.equals means a null expectation matches only when fileSha256 also yields
            // null.
            if (!Objects.equals(entry.getValue(), actual)) {
                conflicts.add(conflictEntry(pathGuard.relativize(path), entry.getValue(), actual));
            }
        }
        if (!conflicts.isEmpty()) {
            throw conflictError(conflicts);
        }
    }

    private static FileChange buildRollbackChange(Path dir, String relative,
                                                  Path target, Map info) throws IOException {
        // A file that did not exist before the transaction is deleted on rollback.
        if (!Boolean.TRUE.equals(info.get("existed"))) {
            return new FileChange(relative, target, null, null, true);
        }
        // The backup exists for kept files because staging copied it, and for deleted files
        // because applyChange moved the original there.
        Path filesRoot = dir.resolve("files");
        Path backup = filesRoot.resolve(relative).normalize();
        // normalize plus startsWith keeps ".." segments from pointing outside the entry's files
        // directory. The copy must also hash to the recorded sha256Before.
        if (!backup.startsWith(filesRoot) || !Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS)
                || !Objects.equals(Hashes.fileSha256(backup), info.get("sha256Before"))) {
            throw new ApiException(500, "history_damaged", "Повреждена копия файла");
        }
        return new FileChange(relative, target, null, backup, false);
    }

    private Map submit(String serverId, String title, String kind, List<FileChange> changes,
                       HistoryPlan historyPlan) throws IOException {
        return submit(serverId, title, kind, changes, historyPlan, false);
    }

    private Map submit(String serverId, String title, String kind, List<FileChange> changes,
                       HistoryPlan historyPlan, boolean requireStopped) throws IOException {
        // A stopped server or a missing hook runs the transaction directly; otherwise the hook
        // receives every target path and calls execute itself.
        if (requireStopped || backupHook == null) {
            return execute(serverId, title, kind, changes, historyPlan, requireStopped);
        }
        // Без остановки сервера изменения проходят через backup-хук.
        return (Map) backupHook.runPluginUpdate(
                changes.stream().map(FileChange::target).toList(),
                () -> execute(serverId, title, kind, changes, historyPlan, false));
    }

    private Map execute(String serverId, String title, String kind, List<FileChange> changes,
                        HistoryPlan historyPlan, boolean serverStopped) throws IOException {
        // A new history directory is created for every call and is kept, marked failed, if the
        // transaction fails.
        Path dir = historyStore.create();
        Map manifest = newHistoryMap(dir, serverId, title, kind, historyPlan);
        if (serverStopped) {
            manifest.put("requireStopped", Boolean.TRUE);
        }
        List<AppliedChange> prepared = new ArrayList<>();
        List<AppliedChange> applied = new ArrayList<>();
        Set<Path> createdDirs = new HashSet<>();

        // Фаза 1: подготовка копий, SHA и журнала до первой записи в файлы.
        try {
            for (FileChange change : changes) {
                prepared.add(stageChange(change, dir.resolve("files")));
            }
            // The manifest listing every staged file is written before the first target is
            // modified, so an interrupted run still leaves a record of what was staged.
            manifest.put("files", toAppliedList(prepared));
            TransactionStore.writeManifest(dir, manifest);
            // Повторная проверка пути после записи журнала, но до первой записи в файл.
            for (AppliedChange change : prepared) {
                pathGuard.resolveRelative(change.change().relativePath());
                // The change is added before it is applied, so a change that throws partway is
                // still undone.
                applied.add(change);
                applyChange(change, createdDirs);
            }
        } catch (Exception error) {
            // Both an IO failure and the ApiException thrown by resolveRelative or requireRegularFile
            // land here; each one triggers the undo of every change already started.
            boolean rolledBack = undoApplied(applied, createdDirs, error);
            // The recorded file list is the staged list, even if only some changes were applied.
            manifest.put("files", toAppliedList(prepared));
            markFailed(dir, manifest, rolledBack, error);
            // "file_busy" is used only when the restore was complete and the error is a
            // FileSystemException other than NoSuchFileException.
            throw new ApiException(500,
                    rolledBack && isFileBusy(error) ? "file_busy" : "transaction_failed",
                    rolledBack ? busyMessage(error)
                            : "Ошибка записи и восстановления файлов");
        }

        // Фаза 2: команды после изменения файлов.
        List<Map> results = runCommands(serverId, historyPlan.after());
        manifest.put("results", results);
        try {
            // Фаза 3: итоговая запись журнала.
            TransactionStore.writeManifest(dir, manifest);
        } catch (Exception error) {
            // If files are restored after this late failure, undoCommands and then undoAfter also
            // run to reverse the commands already sent.
            boolean rolledBack = undoApplied(applied, createdDirs, error);
            if (rolledBack) {
                // Файлы восстановлены — отменяем и действие команд.
                runUndoCommands(serverId, historyPlan.undoCommands());
                runUndoCommands(serverId, historyPlan.undoAfter());
            }
            markFailed(dir, manifest, rolledBack, error);
            throw new ApiException(500, "transaction_failed",
                    rolledBack
                            ? "Ошибка записи истории, изменения отменены"
                            : "Ошибка записи и восстановления файлов");
        }
        // Pruning happens only after a fully successful commit.
        historyStore.prune();
        return Map.of("id", dir.getFileName().toString(), "results", results);
    }

    private static boolean isFileBusy(Exception error) {
        // Example: an AccessDeniedException, a FileSystemException subclass, counts as busy, while
        // a missing file does not.
        return error instanceof FileSystemException
                && !(error instanceof NoSuchFileException);
    }

    private static String busyMessage(Exception error) {
        if (!isFileBusy(error)) return "Ошибка записи, изменения отменены";
        // getFile may be null, in which case the message has an empty file name.
        String file = ((FileSystemException) error).getFile();
        return "Файл " + (file == null ? "" : Path.of(file).getFileName().toString())
                + " занят другой программой или закрыт от записи, изменения отменены";
    }

    private static Map newHistoryMap(Path dir, String serverId, String title, String kind,
                                     HistoryPlan historyPlan) {
        // LinkedHashMap keeps key order in the written manifest; files, failed and requireStopped
        // are added later by execute and markFailed.
        Map manifest = new LinkedHashMap<>();
        manifest.put("id", dir.getFileName().toString());
        manifest.put("time", Instant.now().toString());
        manifest.put("title", title);
        manifest.put("kind", kind);
        manifest.put("server", serverId);
        manifest.put("after", historyPlan.after());
        manifest.put("undoAfter", historyPlan.undoAfter());
        manifest.put("undoCommands", historyPlan.undoCommands());
        manifest.put("undoBefore", historyPlan.undoBefore());
        manifest.put("results", new ArrayList<Map>());
        manifest.put("rolledBack", Boolean.FALSE);
        return manifest;
    }

    /**
     * Records the before hash, the after hash and the size for history. The original is copied to
     * the backup only when it exists and is kept; for a delete, applyChange moves it there.
     */
    private AppliedChange stageChange(FileChange change, Path filesRoot) throws IOException {
        String relativePath = change.relativePath();
        Path target = change.target();
        pathGuard.resolveRelative(relativePath);
        requireRegularFile(target);
        // NOFOLLOW_LINKS makes a dangling link count as existing.
        boolean existed = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
        Map state = new LinkedHashMap<>();
        state.put("path", relativePath);
        state.put("existed", existed);
        state.put("sha256Before", Hashes.fileSha256(target));
        state.put("sha256After", afterChecksum(change));
        state.put("size", afterSize(change));

        Path backup = filesRoot.resolve(relativePath);
        // The parent is created even when no copy is made, so a later delete can move the file
        // into it.
        Files.createDirectories(backup.getParent());
        if (existed && !change.delete()) {
            // Копия исходного файла для отката.
            FileWriter.copyAndSync(target, backup);
        }
        return new AppliedChange(change, backup, state);
    }

    private static String afterChecksum(FileChange change) throws IOException {
        // Example: a 3-byte write records the hash of those bytes and size 3; a delete records
        // null and 0.
        if (change.delete()) return null;
        if (change.bytes() != null) return Hashes.sha256Hex(change.bytes());
        return Hashes.fileSha256(change.source());
    }

    private static long afterSize(FileChange change) throws IOException {
        if (change.delete()) return 0;
        if (change.bytes() != null) return change.bytes().length;
        return Files.size(change.source());
    }

    private static List<Map> toAppliedList(List<AppliedChange> applied) {
        return applied.stream().map(AppliedChange::state).toList();
    }

    private void applyChange(AppliedChange change, Set<Path> createdDirs) throws IOException {
        FileChange plan = change.change();
        // A delete moves the file into the backup path instead of removing it, keeping it for undo
        // and rollback; a missing file is left alone.
        if (plan.delete()) {
            if (change.existed()) moveFile(plan.target(), change.backup());
            return;
        }
        // Запоминаем создаваемые каталоги, чтобы удалить их при откате.
        Path parent = plan.target().getParent();
        while (parent != null && !Files.exists(parent)) {
            createdDirs.add(parent);
            parent = parent.getParent();
        }
        Files.createDirectories(plan.target().getParent());
        // The path is checked again after directories are created and before content is written.
        pathGuard.resolveRelative(plan.relativePath());
        if (plan.bytes() != null) {
            FileWriter.writeExecutableFile(plan.target(), plan.bytes());
        } else {
            FileWriter.copyFile(plan.source(), plan.target());
        }
    }

    private static void moveFile(Path from, Path to) throws IOException {
        try {
            // Tries an atomic move first and falls back to a plain move when the file system does
            // not support it.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notSupported) {
            Files.move(from, to);
        }
    }

    /**
     * Changes are undone newest first; each one is attempted even if an earlier undo failed, and
     * every failure is attached to the cause as suppressed.
     */
    private boolean undoApplied(List<AppliedChange> applied, Set<Path> createdDirs, Exception causeError) {
        boolean fullyRestored = true;
        for (int i = applied.size() - 1; i >= 0; i--) {
            try {
                undoChange(applied.get(i));
            } catch (Exception undoError) {
                fullyRestored = false;
                causeError.addSuppressed(undoError);
            }
        }
        List<Path> directories = new ArrayList<>(createdDirs);
        // Deepest directories go first, e.g. a/b/c (3 names) before a/b (2), so parents are empty
        // when reached. A non-empty directory is kept without counting as a failure.
        directories.sort(Comparator.comparingInt(Path::getNameCount).reversed());
        for (Path directory : directories) {
            try {
                Files.deleteIfExists(directory);
            } catch (DirectoryNotEmptyException ignored) {
            } catch (IOException warning) {
                fullyRestored = false;
                causeError.addSuppressed(warning);
            }
        }
        return fullyRestored;
    }

    private void undoChange(AppliedChange change) throws IOException {
        Path target = change.change().target();
        pathGuard.resolveRelative(change.change().relativePath());
        // A file that did not exist before is removed, whatever it holds now.
        if (!change.existed()) {
            Files.deleteIfExists(target);
            return;
        }
        Object expectedSha = change.state().get("sha256Before");
        // If the target already matches its original hash, including a change that failed before
        // touching it, nothing is copied.
        if (Objects.equals(Hashes.fileSha256(target), expectedSha)) return;
        if (!Objects.equals(Hashes.fileSha256(change.backup()), expectedSha)) {
            throw new IOException("Повреждена копия файла");
        }
        // The backup is copied back, not moved, so it stays available for a later history
        // rollback.
        FileWriter.copyFile(change.backup(), target);
    }

    private void markFailed(Path dir, Map manifest, boolean cleanRollback, Exception causeError) {
        // The flag records whether the restore was clean. A failure to write the manifest is
        // attached to the cause so the original error is the one thrown.
        manifest.put("rolledBack", cleanRollback);
        manifest.put("failed", Boolean.TRUE);
        try {
            TransactionStore.writeManifest(dir, manifest);
        } catch (Exception warning) {
            causeError.addSuppressed(warning);
        }
    }

    private List<Map> runCommands(String serverId, List<String> commands) {
        List<Map> results = new ArrayList<>();
        for (String command : commands) {
            try {
                // Commands run in list order; a RuntimeException becomes a failed entry and the
                // remaining commands still run.
                results.add(commandRunner.run(serverId, command));
            } catch (RuntimeException ignored) {
                results.add(Map.of("command", command, "ok", Boolean.FALSE,
                        "output", "Ошибка RCON"));
            }
        }
        return results;
    }

    private void runUndoCommands(String serverId, List<String> commands) {
        for (String command : commands) {
            try {
                // Failures and results are both discarded; every command is attempted.
                commandRunner.run(serverId, command);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void requireRegularFile(Path target) {
        // A missing path passes. isRegularFile follows links, so a link to a regular file also
        // passes, while a directory is rejected.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(target)) {
            throw ApiException.badRequest("Ожидался обычный файл");
        }
    }

    private static Map conflictEntry(String path, Object expected, Object actual) {
        // A LinkedHashMap is used because expected and actual may be null, which Map.of rejects.
        Map entry = new LinkedHashMap<>();
        entry.put("path", path);
        entry.put("expected", expected);
        entry.put("actual", actual);
        return entry;
    }

    private static ApiException conflictError(List<Map> conflicts) {
        return new ApiException(409, "conflict", "Файлы изменены",
                Map.of("conflicts", conflicts));
    }

    /**
     * Одно изменение файла: записать bytes, скопировать source или удалить (delete); relativePath
     * хранится в истории, target — путь внутри корня.
     */
    private record FileChange(String relativePath, Path target, byte[] bytes, Path source, boolean delete) {
    }

    /** Подготовленное изменение: копия прежнего файла и его запись для истории. */
    private record AppliedChange(FileChange change, Path backup, Map state) {
        /**
         * A missing or non-Boolean "existed" value counts as false.
         */
        boolean existed() {
            return Boolean.TRUE.equals(state.get("existed"));
        }
    }

    /** Команды после транзакции и для её отката. */
    private record HistoryPlan(List<String> after, List<String> undoAfter, List<String> undoCommands,
                               List<String> undoBefore) {
    }
}
