/*
 * Coordinates start, stop and restart of discovered servers together with the per-server locks
 * that other operations take. Two concurrent maps keyed by server name hold the shared state:
 * statuses records the step of the latest power action, locks records which other operation holds
 * the server. tryAcquire and handleAction each decide inside statuses.compute for the same key, so
 * a lock and a power action cannot both begin on one server. Power actions run on a daemon worker
 * thread that writes progress into statuses, and getStatus reads that back together with a live
 * process probe.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class ServerController {
    /**
     * Any other action value is rejected with 400 before the server is looked up.
     */
    private static final java.util.Set validActions = Set.of("start", "stop", "restart");

    private final ServerDiscovery registry;
    private final WatchStateStore autostart;
    /**
     * Entries are overwritten and never removed, so a server keeps its done or failed step until
     * its next action.
     */
    private final Map<String, OperationStatus> statuses = new ConcurrentHashMap<>();
    /**
     * One lock per server name, holding its kind and the message shown to users; setWipeLock and
     * releaseLock change it without the checks tryAcquire applies.
     */
    private final Map<String, OperationLock> locks = new ConcurrentHashMap<>();

    ServerController(ServerDiscovery registry, WatchStateStore autostart) {
        this.registry = registry;
        this.autostart = autostart;
    }

    /**
     * Idempotent: asking again for a wipe lock on a server that already holds one succeeds and
     * replaces the message, while a lock of any other kind still fails with busy.
     */
    final void lockForWipe(String serverName, String message) {
        tryAcquire(serverName, message, "wipe", true);
    }

    /**
     * Unlike a wipe lock, a repeated jar lock on the same server fails with busy.
     */
    final void lockForJar(String serverName, String message) {
        tryAcquire(serverName, message, "jar", false);
    }

    /**
     * The kind passed here is what hasLock, runWithUpdateLock and the lockOwner check in
     * handleAction later compare against.
     */
    final void acquireLock(String serverName, String kind, String message) {
        tryAcquire(serverName, message, kind, false);
    }

    /**
     * Runs the task under a stopped-tx lock only after confirming that the server is stopped and
     * that every target resolves strictly inside its real directory. The real directory is
     * captured before the lock and compared with a fresh lookup after it, so a folder that changed
     * in between gives 409 state_unknown.
     */
    final Object runWithStoppedTransaction(String serverName, java.util.List<Path> targetFiles, ThrowingTask task)
            throws IOException, InterruptedException {
        ServerInfo server = registry.findServer(serverName);
        Path ownerDir = server.directory().toRealPath();
        tryAcquire(serverName, "Сохраняются настройки остановленного сервера. Дождитесь завершения",
                "stopped-tx", false);
        // The finally below drops only a stopped-tx lock, so the lock is also released when any
        // check in this block throws.
        try {
            ServerInfo fresh = registry.findServer(serverName);
            if (!fresh.directory().toRealPath().equals(ownerDir) || !Files.isReadable(ownerDir)) {
                throw new ApiException(409, "state_unknown", "Не удалось проверить папку сервера");
            }
            // Directories returned here count as belonging elsewhere even when nested under
            // ownerDir, so targets inside them are refused.
            java.util.Set<Path> strayDirs = registry.findStrayDirs(fresh);
            for (Path target : targetFiles) {
                Path existing = target;
                // Climbs to the nearest existing ancestor without following a final symlink,
                // because the target may not exist yet; for /srv/a/new/file.txt with only /srv/a
                // present it stops at /srv/a.
                while (existing != null && !Files.exists(existing, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    existing = existing.getParent();
                }
                if (existing == null) throw ApiException.badRequest("Путь сервера недоступен");
                // Symlinks are resolved on the existing part only, then the missing tail is
                // reattached and normalized, so a link inside the folder pointing outside fails
                // the startsWith test below. The server root itself is also rejected.
                Path targetReal = existing.toRealPath().resolve(existing.relativize(target)).normalize();
                if (targetReal.equals(ownerDir) || !targetReal.startsWith(ownerDir)
                        || strayDirs.stream().anyMatch(targetReal::startsWith)) {
                    throw ApiException.badRequest("Операция относится к другому серверу");
                }
            }
            try {
                // IO or security failures of the check become 409 state_unknown; any other
                // exception thrown here passes through unchanged.
                RunningServerDetector.requireStopped(fresh);
            } catch (IOException | SecurityException ex) {
                throw new ApiException(409, "state_unknown",
                        "Не удалось достоверно проверить остановку сервера. Остановите его через панель и повторите");
            }
            // The task runs while the lock is still held; its exceptions propagate after the
            // finally has released the lock.
            return task.run();
        } finally {
            // Only the transaction's own lock is released; other operations keep theirs
            locks.computeIfPresent(serverName, (k, current) ->
                    current.kind.equals("stopped-tx") ? null : current);
        }
    }

    /**
     * Checks run inside statuses.compute, so an active starting or stopping step and the lock
     * write are decided atomically for this key. Returning current leaves the status unchanged,
     * and an exception thrown in either compute leaves both maps as they were.
     */
    private void tryAcquire(String serverName, String message, String kind, boolean idempotent) {
        statuses.compute(serverName, (k, current) -> {
            if (current != null && current.isActive()) {
                throw new ApiException(409, "running", "Сервер сейчас запускается или останавливается, подождите");
            }
            locks.compute(serverName, (k2, lock) -> {
                if (lock != null && !(idempotent && lock.kind.equals(kind))) {
                    throw new ApiException(409, "busy", "Сервер занят другой операцией");
                }
                return new OperationLock(kind, message);
            });
            return current;
        });
    }

    /**
     * Writes a wipe lock unconditionally, replacing any existing lock and ignoring a running power
     * action.
     */
    final void setWipeLock(String serverName, String message) {
        locks.put(serverName, new OperationLock("wipe", message));
    }

    /**
     * Removes the lock whatever its kind or whoever took it.
     */
    final void releaseLock(String serverName) {
        locks.remove(serverName);
    }

    /**
     * Combines the recorded step, the current lock and a live process probe into the map the UI
     * reads; when AgentHolder.isOwnedBy is true a fixed hosting map is returned instead.
     */
    final Map getStatus(String serverName) {
        ServerInfo server = registry.findServer(serverName);
        if (AgentHolder.isOwnedBy(server)) return hostingStatus();

        OperationStatus status = statuses.get(serverName);
        boolean busy = status != null && status.isActive();
        OperationLock lock = locks.get(serverName);
        String lockMessage = (lock == null) ? null : lock.message;
        // deepCheck is false while a start or stop is active, so running then rests only on the
        // process search and isOnline.
        ProcessState processState = processState(server, !busy);
        String startScript = ScriptFiles.findStartScript(server.directory());
        // The script is classified only when no startable unit exists; a foreign result disables
        // canStart.
        String manager = processState.unitStartable ? null : resolveScriptManager(server, startScript);
        // Start needs no lock plus either a startable unit or a start script not classified
        // foreign; a server with no unit whose script fails isSafeOwner gets canStart false.
        boolean canStart = lockMessage == null
                && (processState.unitStartable || (startScript != null && !"foreign".equals(manager)));
        // Stopping needs a running server and some way to reach it: a unit, rconEnabled or a found
        // process.
        boolean canStop = processState.running
                && (processState.unit != null || server.rconEnabled() || processState.process != null);
        // When canStop holds but none of these graceful paths applies, forcedStop tells the UI the
        // stop may be abrupt.
        boolean reliable = processState.unit != null || server.rconEnabled() || ManagedConsole.isConsoleAvailable(server)
                || (processState.process != null && processState.process.supportsNormalTermination());
        Map result = new LinkedHashMap();
        result.put("running", processState.running);
        result.put("manager", processState.unit != null ? "systemd" : (startScript != null ? "script" : "none"));
        result.put("unit", processState.unit);
        result.put("startedAt", (processState.process == null) ? null : startTime(processState.process));
        // An active action clears all three capability flags; canRestart needs both stop and start
        // to be possible now.
        result.put("canStart", !busy && !processState.running && canStart);
        result.put("canStop", !busy && canStop);
        result.put("canRestart", !busy && canStop && canStart);
        result.put("forcedStop", canStop && !reliable);
        result.put("warning", manager);
        result.put("step", (status == null) ? "idle" : status.step);
        result.put("message", (status == null) ? "" : status.message);
        result.put("locked", lockMessage != null);
        result.put("lockMessage", lockMessage);
        return result;
    }

    /**
     * Constant map for hosting-owned servers: always running, only stop offered, never locked.
     */
    private static Map hostingStatus() {
        Map result = new LinkedHashMap();
        result.put("running", Boolean.TRUE);
        result.put("manager", "hosting");
        result.put("unit", null);
        result.put("startedAt", null);
        result.put("canStart", Boolean.FALSE);
        result.put("canStop", Boolean.TRUE);
        result.put("canRestart", Boolean.FALSE);
        result.put("forcedStop", Boolean.FALSE);
        result.put("warning", "Сервер на игровом хостинге: запуск и перезапуск — в панели хостинга.");
        result.put("step", "idle");
        result.put("message", "");
        result.put("locked", Boolean.FALSE);
        result.put("lockMessage", null);
        return result;
    }

    final Boolean getAutostart(String serverName) {
        return autostart.getDesired(serverName);
    }

    /**
     * Only the kind string is compared, so any caller passing the same kind counts as the owner.
     */
    final boolean hasLock(String serverName, String owner) {
        OperationLock lock = locks.get(serverName);
        return lock != null && lock.kind.equals(owner);
    }

    /**
     * Takes no lock of its own: the caller must already hold one whose kind equals owner,
     * otherwise 409 busy. Path checks match runWithStoppedTransaction, but requireStopped
     * exceptions propagate as thrown.
     */
    final Object runWithUpdateLock(String serverName, String owner, java.util.List<Path> targetFiles,
                                   ThrowingTask task) throws IOException, InterruptedException {
        if (!hasLock(serverName, owner)) throw new ApiException(409, "busy", "Нет блокировки операции обновления");
        ServerInfo server = registry.findServer(serverName);
        Path ownerDir = server.directory().toRealPath();
        java.util.Set<Path> strayDirs = registry.findStrayDirs(server);
        for (Path target : targetFiles) {
            Path existing = target;
            while (existing != null && !Files.exists(existing, java.nio.file.LinkOption.NOFOLLOW_LINKS)) existing = existing.getParent();
            if (existing == null) throw ApiException.badRequest("Путь сервера недоступен");
            // Same nearest-ancestor resolution as above, rejecting the root, anything outside it
            // and anything under a stray directory.
            Path targetReal = existing.toRealPath().resolve(existing.relativize(target)).normalize();
            if (targetReal.equals(ownerDir) || !targetReal.startsWith(ownerDir)
                    || strayDirs.stream().anyMatch(targetReal::startsWith)) {
                throw ApiException.badRequest("Операция относится к другому серверу");
            }
        }
        RunningServerDetector.requireStopped(server);
        return task.run();
    }

    /**
     * A caller holding a lock whose kind equals lockOwner can still run power actions; applyAction
     * passes null.
     */
    final Map applyActionForServer(String lockOwner, Map request) {
        return handleAction(request, lockOwner);
    }

    final Map applyAction(Map request) {
        return handleAction(request, null);
    }

    /**
     * Validates the request, records starting or stopping atomically, stores the desired autostart
     * flag and hands the work to a worker thread, returning at once; callers poll getStatus for
     * done or failed.
     */
    private Map handleAction(Map request, String lockOwner) {
        String serverName = JsonValues.requireString(request, "server", true);
        String action = JsonValues.requireString(request, "action", true);
        if (!validActions.contains(action)) throw ApiException.badRequest("Неизвестное действие");
        ServerInfo server = registry.findServer(serverName);
        if (AgentHolder.isOwnedBy(server)) {
            if (!action.equals("stop")) {
                throw new ApiException(409, "hosting",
                        "Запуск и перезапуск на игровом хостинге — кнопками в панели хостинга. Отсюда сервер можно только выключить.");
            }
            // confirm must be the boolean true; a string or a missing value fails.
            if (!Boolean.TRUE.equals(request.get("confirm"))) {
                throw new ApiException(409, "confirm", "Нужно подтверждение");
            }
            // The stop goes to the handler and the hosting map is returned with step stopping;
            // statuses is not written on this path.
            AgentHolder.getHandler().onStop();
            Map result = hostingStatus();
            result.put("step", "stopping");
            return result;
        }
        // Only start goes without confirmation; stop and restart both need confirm true.
        if (!action.equals("start") && !Boolean.TRUE.equals(request.get("confirm"))) {
            throw new ApiException(409, "confirm", "Нужно подтверждение");
        }

        statuses.compute(serverName, (k, current) -> {
            if (current != null && current.isActive()) {
                throw new ApiException(409, "busy", "Сервер уже выполняет действие");
            }
            OperationLock lock = locks.get(serverName);
            String blockMessage = (lock == null) ? null : lock.message;
            // A lock blocks the action unless its kind equals lockOwner. A plain stop still passes
            // other locks except stopped-tx and plugin-update; a wipe lock lets stop through but
            // blocks start and restart.
            if (blockMessage != null && !lock.kind.equals(lockOwner)
                    && (!action.equals("stop") || lock.kind.equals("stopped-tx") || lock.kind.equals("plugin-update"))) {
                throw new ApiException(409, "wipe", blockMessage);
            }
            // A restart begins as stopping; runPowerAction switches it to starting once the stop
            // half completes.
            return new OperationStatus(action.equals("start") ? "starting" : "stopping", "");
        });
        // Written before the worker runs, so the desired state stays set even if the action later
        // fails.
        autostart.setDesired(serverName, !action.equals("stop"));
        boolean force = Boolean.TRUE.equals(request.get("force"));
        // As a daemon thread the worker does not keep the JVM alive; its outcome reaches callers
        // only through statuses.
        Thread worker = new Thread(() -> runPowerAction(server, action, force), "power-" + serverName);
        worker.setDaemon(true);
        worker.start();
        // The status entry is already set, so the returned map shows the action as busy.
        return getStatus(serverName);
    }

    /**
     * Re-probes with the deep check, performs the stop half and then the start half as the action
     * requires, and finishes by storing done or failed.
     */
    private void runPowerAction(ServerInfo server, String action, boolean force) {
        try {
            ProcessState before = processState(server, true);
            if (action.equals("start") && before.running) throw new IOException("Сервер уже работает");
            if (action.equals("start") && ServerDiscovery.isPortOrphaned(server)) {
                throw new IOException("Порт " + server.port() + " уже занят сервером из другой папки. "
                        + "Если это копия, смените ей порт в настройках");
            }
            if (!action.equals("start")) {
                if (!before.running) throw new IOException("Сервер уже выключен");
                ServerLauncher.stop(registry, server, before.process, before.unit, force);
                // For restart mayWaitWorlds is true, so an unreadable world lock aborts before the
                // start half instead of being ignored.
                waitForStop(server, before.process, action.equals("restart"));
            }
            if (!action.equals("stop")) {
                statuses.put(server.name(), new OperationStatus("starting", ""));
                // The unit is passed only when it can start the server; otherwise null is passed.
                ServerLauncher.start(server, before.unitStartable ? before.unit : null);
                waitForPortOpen(server);
            }
            statuses.put(server.name(), new OperationStatus("done", ""));
        } catch (IOException | RuntimeException ex) {
            // Any IO or runtime failure becomes the failed step with its message, or a fixed text
            // when the message is null.
            String message = (ex.getMessage() == null) ? "Внутренняя ошибка панели" : ex.getMessage();
            statuses.put(server.name(), new OperationStatus("failed", message));
        } catch (InterruptedException ex) {
            // An interrupt ends the action without writing a final step; only the interrupt flag
            // is restored.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * running holds if a process is found, isOnline reports the server, or with deepCheck an
     * active session exists; short-circuit evaluation skips the session check when either earlier
     * test is true.
     */
    private static ProcessState processState(ServerInfo server, boolean deepCheck) {
        Optional<ProcessHandle> process = RunningServerDetector.findServer(server);
        boolean running = process.isPresent() || ServerDiscovery.isOnline(server)
                || deepCheck && RunningServerDetector.hasActiveSession(server);
        // The unit is looked up from the found process first, then by directory.
        String unit = process.map(handle -> RunningServerDetector.findSystemdUnit(handle, server.directory())).orElse(null);
        if (unit == null) {
            unit = RunningServerDetector.findUnitForDir(server.directory());
        }
        // A transient unit may be reported while the server runs but is never used to start it.
        boolean unitStartable = unit != null && !RunningServerDetector.hasTransientUnit(unit);
        // The unit is only reported while the server runs or when it can be started through it
        return new ProcessState(running, process.orElse(null), !running && !unitStartable ? null : unit, unitStartable);
    }

    /**
     * Returns null without a script, the classifyScript result when isSafeOwner passes, and
     * foreign otherwise.
     */
    private static String resolveScriptManager(ServerInfo server, String startScript) {
        if (startScript == null) {
            return null;
        }
        Path script = server.directory().resolve(startScript);
        if (ScriptFiles.isSafeOwner(script, server.directory())) {
            return ScriptFiles.classifyScript(script);
        }
        return "foreign";
    }

    /**
     * Waits up to 180 seconds for the process to exit, then up to 180 more for the port to close.
     * Without a known process and with a non-empty level name, world session locks are polled as
     * the last check.
     */
    private static void waitForStop(ServerInfo server, ProcessHandle process, boolean mayWaitWorlds)
            throws IOException, InterruptedException {
        if (process != null) {
            try {
                process.onExit().get(180, TimeUnit.SECONDS);
            } catch (TimeoutException ex) {
                // A timeout leads to killing the process tree with a 15 second grace rather than
                // an error.
                killAndWait(process);
            } catch (ExecutionException ex) {
                throw new IOException("Сервер не остановился за 180 секунд");
            }
        }
        waitForPort(server, false, 180);
        if (process == null && !server.levelName().isEmpty()) {
            waitForWorldSave(server, mayWaitWorlds);
        }
    }

    private static void killAndWait(ProcessHandle process) throws IOException, InterruptedException {
        ServerLauncher.destroyProcessTree(process);
        try {
            process.onExit().get(15, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException ex) {
            throw new IOException("Сервер завис, и система не дала его завершить");
        }
    }

    /**
     * Polls each world's session.lock once a second until isSharedLocked reports none or 180
     * seconds pass. A failed check throws only for restart; for a plain stop it returns quietly.
     */
    private static void waitForWorldSave(ServerInfo server, boolean mayWaitWorlds)
            throws IOException, InterruptedException {
        List<WorldEntry> worlds = WorldLocator.listWorlds(server);
        long deadline = System.currentTimeMillis() + 180000L;
        for (;;) {
            boolean held = false;
            try {
                for (WorldEntry world : worlds) {
                    if (RunningServerDetector.isSharedLocked(world.path().resolve("session.lock"))) {
                        held = true;
                        break;
                    }
                }
            } catch (IOException ex) {
                if (mayWaitWorlds) throw new IOException("Сервер выключен, но панель не может проверить, что мир сохранён. Запустите его вручную через минуту");
                return;
            }
            if (!held) return;
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("Сервер не сохранил мир за 180 секунд");
            }
            Thread.sleep(1000);
        }
    }

    private static void waitForPortOpen(ServerInfo server) throws IOException, InterruptedException {
        waitForPort(server, true, 300);
    }

    /**
     * Polls isOnline once a second until it equals wantOpen; for 180 seconds the deadline is now
     * plus 180000 ms, and one extra sleep may pass it before the error is thrown.
     */
    private static void waitForPort(ServerInfo server, boolean wantOpen, int timeoutSeconds)
            throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (ServerDiscovery.isOnline(server) != wantOpen) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException(wantOpen
                        ? "Сервер не открыл порт вовремя, смотрите журнал"
                        : "Порт сервера не закрылся");
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Returns an ISO-8601 instant, or null when the platform does not report the start time.
     */
    private static String startTime(ProcessHandle process) {
        return process.info().startInstant().map(Instant::toString).orElse(null);
    }

    /** Шаг текущего действия питания и сообщение о его исходе. */
    private record OperationStatus(String step, String message) {
        /**
         * Only starting and stopping count as active; done and failed leave the server free for a
         * new action.
         */
        boolean isActive() {
            return step.equals("starting") || step.equals("stopping");
        }
    }

    /** Блокировка сервера другой операцией: её вид и сообщение для пользователя. */
    private record OperationLock(String kind, String message) {
    }

    /** Запущен ли сервер, его процесс, юнит systemd и можно ли запустить сервер через юнит. */
    private record ProcessState(boolean running, ProcessHandle process, String unit, boolean unitStartable) {
    }
}
