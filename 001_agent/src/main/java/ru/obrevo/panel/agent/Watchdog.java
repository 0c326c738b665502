/*
 * Watches every Paper server on a daemon thread and restarts the ones that have crashed or stopped
 * answering. start launches runLoop, which on each checkSeconds tick calls checkServers, then
 * checkServer for each server, then applyDecision and, when recovery is needed, triggerRecovery.
 * Per-server counters live in serverStates, which only the loop thread touches. The config, its
 * revision and the event deque are guarded by the Watchdog lock, and applyConfig bumps the
 * revision so the loop resets all states and checks at once. Each event goes to a 200-entry deque,
 * the panel log, the optional listener and watchdog.log as JSON lines.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Автоподъём: следит за Paper-серверами и поднимает упавшие или зависшие.
 */
final class Watchdog {
    private final Path baseDir;
    private final ServerDiscovery serverRegistry;
    private final ServerController serverManager;

    /**
     * Holds whether each server should be running; checkServer reads it and writes it back when it
     * follows the actual state.
     */
    private final WatchStateStore desiredStates;
    private final FileLogger panelLog;
    private final Path logFile;

    /**
     * Recent events with the oldest first, capped at 200 and guarded by this object's lock, since
     * getStatus reads it from other threads.
     */
    private final Deque<Map<String, Object>> events = new ArrayDeque<>();
    /**
     * Created lazily per server id and never removed; only the loop thread reads or writes it, so
     * it needs no lock.
     */
    private final Map<String, ServerState> serverStates = new HashMap<>();
    private WatchdogConfig config;
    /**
     * Increases on every applyConfig; runLoop compares it with the revision it last applied to
     * detect a change.
     */
    private int configRevision;
    /**
     * Counts the lines in watchdog.log, including unparseable ones read at load, and triggers a
     * rotation once it passes 400.
     */
    private int logLineCount;
    // Итог последней проверки по каждому серверу
    private volatile List<Map<String, Object>> lastStatuses = List.of();

    /**
     * Stays null until start; because start is synchronized, at most one loop thread is ever
     * created.
     */
    private Thread thread;
    /**
     * Volatile because setListener is not synchronized; recordEvent reads the current value
     * without a race.
     */
    private volatile Consumer<? super Map<String, Object>> listener;
    // Серверы, которые автоподъём больше не поднимает
    private final Set<String> suspended = ConcurrentHashMap.newKeySet();

    Watchdog(
        Path baseDir,
        ServerDiscovery serverRegistry,
        ServerController serverManager,
        WatchStateStore desiredStates,
        FileLogger panelLog
    ) {
        this.baseDir = baseDir;
        this.serverRegistry = serverRegistry;
        this.serverManager = serverManager;
        this.desiredStates = desiredStates;
        this.panelLog = panelLog;
        // The event log sits beside the agent config in baseDir; loadLog fills the in-memory deque
        // from it before the loop starts.
        this.logFile = baseDir.resolve("watchdog.log");
        this.config = loadConfig();
        loadLog();
    }

    /**
     * Calling this again is a no-op, and the daemon flag means the loop never keeps the JVM alive
     * on its own.
     */
    final synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(this::runLoop, "watchdog");
        thread.setDaemon(true);
        thread.start();
    }

    // Слушатель вызывается на каждое событие, пока держится блокировка Watchdog.
    final void setListener(Consumer<? super Map<String, Object>> listener) {
        this.listener = listener;
    }

    final void suspend(String serverId) {
        // Set.add returns false when the id is already present, so the notice is logged once per
        // suspension.
        if (suspended.add(serverId)) {
            panelLog.appendLine("Автоподъём: " + serverId + " больше не поднимается, пока его не откатят или не разрешат снова");
        }
    }

    final void resume(String serverId) {
        // Clearing the id does not reset pauseReported or restartTimes, so the three-per-half-hour
        // cap still applies after a resume.
        suspended.remove(serverId);
    }

    final boolean isSuspended(String serverId) {
        return suspended.contains(serverId);
    }

    // --- настройки и состояние ---

    final synchronized Map<String, Object> getStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("enabled", config.enabled);
        status.put("checkSeconds", config.checkSeconds);
        status.put("graceSeconds", config.graceSeconds);
        status.put("threshold", config.threshold);
        // The copy is taken under the lock and reversed so callers get the newest event first.
        List<Map<String, Object>> recent = new ArrayList<>(events);
        Collections.reverse(recent);
        status.put("events", recent);
        status.put("servers", lastStatuses);
        return status;
    }

    final synchronized Map<String, Object> applyConfig(
        Map<String, Object> body
    ) throws IOException, InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // parseConfig throws a bad-request ApiException on invalid input, so nothing is saved and
        // the running config stays as it was.
        WatchdogConfig next = parseConfig(body);
        Properties props = new Properties();
        props.setProperty("watch.enabled", String.valueOf(next.enabled));
        props.setProperty("watch.check", String.valueOf(next.checkSeconds));
        props.setProperty("watch.grace", String.valueOf(next.graceSeconds));
        props.setProperty("watch.threshold", String.valueOf(next.threshold));
        // Settings are saved before the config is swapped in; if saving throws, the loop keeps the
        // old settings.
        AgentConfig.save(baseDir, props);
        this.config = next;
        // The new revision makes runLoop reset every ServerState and run a check within about one
        // second.
        this.configRevision++;
        panelLog.appendLine("Автоподъём: " + (next.enabled
            ? "включён, проверка каждые " + next.checkSeconds + " с, молчание " + next.graceSeconds
                + " с, неудачных проверок подряд " + next.threshold
            : "выключен"));
        return getStatus();
    }

    private WatchdogConfig parseConfig(Map<String, Object> body) {
        // Only a real Boolean true enables the watchdog; a missing value or the string "true"
        // disables it.
        boolean enabled = Boolean.TRUE.equals(body.get("enabled"));
        int checkSeconds = parseIntSetting(body.get("checkSeconds"), "Проверка", 5, 3600, null);
        int graceSeconds = parseIntSetting(body.get("graceSeconds"), "Ожидание ответа", 10, 3600, null);
        // Only threshold may be left out, in which case it keeps the current value; a null check
        // or grace value fails the Number test.
        int threshold = parseIntSetting(body.get("threshold"), "Число проверок", 1, 20, config.threshold);
        return new WatchdogConfig(enabled, checkSeconds, graceSeconds, threshold);
    }

    /**
     * A null value with a fallback returns the fallback unchecked; anything else must be an
     * integral Number within range. For example, 7.5 is rejected because rint gives 8.0, 30.0 is
     * accepted as 30, and 2 is rejected for checkSeconds because it is below 5.
     */
    private static int parseIntSetting(Object raw, String name, int min, int max, Integer fallback) {
        if (raw == null && fallback != null) {
            return fallback;
        }
        if (!(raw instanceof Number number)
            || number.doubleValue() != Math.rint(number.doubleValue())
            || number.intValue() < min
            || number.intValue() > max
        ) {
            throw ApiException.badRequest(name + ": целое число от " + min + " до " + max);
        }
        return number.intValue();
    }

    private WatchdogConfig loadConfig() {
        // Без сохранённых настроек автоподъём выключен
        WatchdogConfig fallback = new WatchdogConfig(false, 20, 60, 3);
        try {
            Properties props = AgentConfig.load(baseDir);
            // A missing watch.check key is taken to mean no settings were ever saved, so all four
            // defaults apply.
            if (!props.containsKey("watch.check")) {
                return fallback;
            }
            return new WatchdogConfig(
                Boolean.parseBoolean(props.getProperty("watch.enabled", "false").strip()),
                parseBoundedInt(props.getProperty("watch.check"), 5, 3600, 20),
                parseBoundedInt(props.getProperty("watch.grace"), 10, 3600, 60),
                parseBoundedInt(props.getProperty("watch.threshold"), 1, 20, 3)
            );
        } catch (Exception exception) {
            panelLog.appendLine("Автоподъём не прочитан, он выключен: " + exception.getMessage());
            return fallback;
        }
    }

    /**
     * Out-of-range values are clamped instead of rejected, so "2" becomes 5 and "9999" becomes
     * 3600 for the check period. A null or non-numeric string throws a RuntimeException (from
     * strip or parseInt) and yields the fallback.
     */
    private static int parseBoundedInt(String raw, int min, int max, int fallback) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(raw.strip())));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    // --- цикл проверки ---
    private void runLoop() {
        // Both starting values force the first pass to check at once and to go through the reset
        // branch, since -1 never equals the revision.
        long nextCheckAt = 0;
        int appliedRevision = -1;
        while (true) {
            try {
                WatchdogConfig currentConfig;
                int currentRevision;
                // Both values are read in one locked block so the config always matches its
                // revision.
                synchronized (this) {
                    currentConfig = config;
                    currentRevision = configRevision;
                }
                if (currentRevision != appliedRevision) {
                    // После смены настроек состояние серверов сбрасывается и проверка идёт сразу
                    for (ServerState state : serverStates.values()) {
                        state.reset();
                    }
                    nextCheckAt = 0;
                    appliedRevision = currentRevision;
                }
                long now = System.currentTimeMillis();
                if (now >= nextCheckAt) {
                    checkServers(currentConfig, now);
                    // The next check is timed from the end of this one, so a slow round never runs
                    // back to back; if checkServers throws first, nextCheckAt is unchanged and the
                    // check is retried on the next one-second tick.
                    nextCheckAt = System.currentTimeMillis() + currentConfig.checkSeconds * 1000L;
                }
                // The one-second sleep sets how quickly a new config revision or a due check is
                // noticed.
                Thread.sleep(1000);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and the loop ends; this is the only way the
                // thread stops.
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException exception) {
                // Any other failure is logged and the loop goes on, so one bad round cannot stop
                // the watchdog.
                panelLog.appendLine("Автоподъём: ошибка " + exception.getClass().getSimpleName()
                    + ": " + exception.getMessage());
            }
        }
    }

    private void checkServers(WatchdogConfig config, long now) {
        List<ServerInfo> paperServers;
        try {
            paperServers = new ArrayList<>();
            for (ServerInfo server : serverRegistry.discover()) {
                if (server.type().equals("paper")) {
                    paperServers.add(server);
                }
            }
        } catch (RuntimeException exception) {
            // When discovery fails, the round is skipped and lastStatuses keeps the previous
            // round's list.
            panelLog.appendLine("Автоподъём: не удалось прочитать список серверов: " + exception.getMessage());
            return;
        }
        List<Map<String, Object>> statuses = new ArrayList<>();
        for (ServerInfo server : paperServers) {
            try {
                statuses.add(checkServer(config, now, server));
            } catch (IOException | RuntimeException exception) {
                // A server whose check throws is left out of this round's statuses, and the other
                // servers are still checked.
                panelLog.appendLine("Автоподъём: проверка " + server.name() + " не вышла: " + exception.getMessage());
            }
        }
        // A single volatile write publishes the whole new list to getStatus readers.
        lastStatuses = statuses;
    }

    private Map<String, Object> checkServer(WatchdogConfig config, long now, ServerInfo server) throws IOException {
        String serverId = server.name();
        ServerState state = serverStates.computeIfAbsent(serverId, key -> new ServerState());
        Map<String, Object> status = serverManager.getStatus(serverId);
        boolean running = Boolean.TRUE.equals(status.get("running"));
        String step = String.valueOf(status.get("step"));
        // Busy covers an action in progress or a locked server; in either case no counters change.
        boolean busy = step.equals("stopping") || step.equals("starting") || Boolean.TRUE.equals(status.get("locked"));
        // Only a running server is probed, and the RCON list probe is used only while the watchdog
        // is enabled.
        boolean responding = running && isResponding(server, config.enabled);
        Boolean desired = desiredStates.getDesired(serverId);
        // When a server is first seen, its current state is stored as desired, so a server found
        // stopped is not started.
        if (desired == null) {
            // Первое знакомство с сервером: желаемое состояние — текущее
            desired = running;
            desiredStates.setDesired(serverId, desired);
        }
        // Пока сервер запускается, останавливается или заблокирован, его не трогаем
        if (busy) {
            return statusSnapshot(serverId, desired, running, responding);
        }
        // recoveryPending was set by triggerRecovery; the next non-busy step reports "done" or
        // "failed" as the outcome. Any other step leaves the flag set.
        if (state.recoveryPending && step.equals("failed")) {
            recordEvent(serverId, "failed", "Не удалось поднять сервер: " + status.get("message"));
            state.recoveryPending = false;
        } else if (state.recoveryPending && step.equals("done")) {
            recordEvent(serverId, "up", "Сервер поднят и отвечает");
            state.recoveryPending = false;
        }
        // Whether disabled, or when a server marked as stopped is found running and answering,
        // desired follows the actual state and all counters reset. So re-enabling the watchdog
        // does not start servers that were stopped while it was off.
        if (!config.enabled || (running && responding && !desired)) {
            if (desired != running) {
                desiredStates.setDesired(serverId, running);
                desired = running;
            }
            state.reset();
            state.lastDesired = running;
            return statusSnapshot(serverId, desired, running, responding);
        }
        applyDecision(config, now, server, state, running, responding, desired);
        // lastDesired actually stores whether the server was running, and applyDecision uses it to
        // spot a stop that happened since the last round.
        state.lastDesired = running;
        return statusSnapshot(serverId, desired, running, responding);
    }

    private Map<String, Object> statusSnapshot(String serverId, boolean desired, boolean running, boolean responding) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("id", serverId);
        summary.put("desired", desired);
        summary.put("running", running);
        summary.put("responding", responding);
        return summary;
    }

    private void applyDecision(
        WatchdogConfig config,
        long now,
        ServerInfo server,
        ServerState state,
        boolean running,
        boolean responding,
        boolean desired
    ) {
        String serverId = server.name();
        // A stopped server has no hang streak. It is started if desired; otherwise the skipped
        // notice is logged only on the round right after it was seen running.
        if (!running) {
            state.failureCount = 0;
            state.graceActive = false;
            if (desired) {
                triggerRecovery(server, state, now, false, 0);
            } else if (Boolean.TRUE.equals(state.lastDesired)) {
                recordEvent(serverId, "skipped", "Сервер выключен вручную, автоподъём его не трогает");
            }
            return;
        }
        // A running server clears the once-only block notice, and a responding one the pause
        // notice, so a later block or pause is reported again; a hung run keeps its pause notice.
        state.blockReported = false;
        if (responding) {
            state.pauseReported = false;
            state.failureCount = 0;
            // Once the server has answered, a later hang waits only graceSeconds instead of the
            // five-minute minimum.
            state.graceActive = true;
            return;
        }
        if (state.failureCount == 0) {
            state.firstFailureMillis = now;
        }
        state.failureCount++;
        // Take checkSeconds 20, graceSeconds 60, threshold 3 and graceActive true, with failures
        // at t=0, 20, 40 and 60. At 40 the count is 3 but only 40 s have passed; at 60 the count
        // is 4 and 60 s ≥ 60, so a restart fires. Without graceActive the deadline is 300 s.
        long hungSeconds = (now - state.firstFailureMillis) / 1000;
        // Пока сервер после запуска ещё не отвечал, ждём не меньше 5 минут
        long deadline = state.graceActive ? config.graceSeconds : Math.max(config.graceSeconds, 300);
        // An undesired server that is running but not answering is never restarted.
        if (desired && state.failureCount >= config.threshold && hungSeconds >= deadline) {
            triggerRecovery(server, state, now, true, hungSeconds);
        }
    }

    private void triggerRecovery(
        ServerInfo server,
        ServerState state,
        long now,
        boolean hung,
        long hungSeconds
    ) {
        String serverId = server.name();
        // A suspended server is never started; the notice is logged once, until the server is seen
        // answering again.
        if (suspended.contains(serverId)) {
            if (!state.pauseReported) {
                state.pauseReported = true;
                recordEvent(
                    serverId,
                    "suspended",
                    "Сервер падает в петле: автоподъём его не поднимает. Откатите его в «Защите» или разрешите подъём снова"
                );
            }
            return;
        }
        // The deque holds restart times in order, oldest first, so trimming from the front drops
        // entries older than 1,800,000 ms.
        while (!state.restartTimes.isEmpty() && now - state.restartTimes.peekFirst() > 30 * 60 * 1000L) {
            state.restartTimes.removeFirst();
        }
        // Restarts at minutes 0, 10 and 20 leave three entries at minute 25, so recovery pauses.
        // At minute 31 the first entry drops and a fourth attempt is allowed.
        if (state.restartTimes.size() >= 3) {
            if (!state.pauseReported) {
                state.pauseReported = true;
                recordEvent(
                    serverId,
                    "paused",
                    "Сервер падает слишком часто: автоподъём сделал 3 попытки за полчаса и подождёт. Посмотрите журнал сервера"
                );
            }
            return;
        }
        // The session.lock check applies only to starting a crashed server; a hung restart is
        // forced and skips it.
        if (!hung && !sessionLockFree(server, state)) {
            return;
        }
        try {
            // A crash sends "start"; a hang sends "restart" with force true.
            serverManager.applyAction(Map.of("server", serverId, "action", hung ? "restart" : "start", "confirm", true, "force", hung));
        } catch (ApiException busy) {
            // An ApiException returns quietly without recording an attempt, so the next round
            // tries again. Other runtime failures are recorded as failed events.
            return;
        } catch (RuntimeException exception) {
            recordEvent(serverId, "failed", "Не удалось поднять сервер: " + exception.getMessage());
            return;
        }
        // An attempt counts toward the limit only after the action is accepted, and
        // recoveryPending makes checkServer report its outcome.
        state.restartTimes.addLast(now);
        state.recoveryPending = true;
        state.failureCount = 0;
        state.graceActive = false;
        recordEvent(
            serverId,
            hung ? "hung" : "crashed",
            hung ? "Сервер не отвечал " + hungSeconds + " с — перезапустил" : "Процесс сервера упал — поднял"
        );
    }

    // false — мир занят другим процессом или проверка не удалась; тогда сервер не запускаем.
    // Залипший session.lock, который никто не держит, удаляется.
    private boolean sessionLockFree(ServerInfo server, ServerState state) {
        // With no level name there is no world to inspect, so starting is allowed.
        if (server.levelName().isEmpty()) {
            return true;
        }
        try {
            for (WorldEntry world : WorldLocator.listWorlds(server)) {
                Path sessionLock = world.path().resolve("session.lock");
                if (!Files.isRegularFile(sessionLock)) {
                    continue;
                }
                // A lock that isSharedLocked reports as held stops the start; the blocked notice
                // is logged once, until the server is seen running.
                if (RunningServerDetector.isSharedLocked(sessionLock)) {
                    if (!state.blockReported) {
                        state.blockReported = true;
                        recordEvent(
                            server.name(),
                            "blocked",
                            "Мир ещё занят другим процессом (session.lock), сервер не запускаю. Проверю снова"
                        );
                    }
                    return false;
                }
                // Ни процесса, ни ответа сервера нет — замок залип
                if (
                    RunningServerDetector.findServer(server).isEmpty()
                        && !ServerDiscovery.isOnline(server)
                ) {
                    // A stale lock is deleted only for worlds inside the server directory; for
                    // worlds outside it, the loop simply moves on to the next world.
                    if (!world.outsideServer()) {
                        Files.deleteIfExists(sessionLock);
                        recordEvent(server.name(), "info", "Убрал залипший session.lock: мир никто не держал");
                    }
                    continue;
                }
                return true;
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            panelLog.appendLine("Автоподъём: session.lock у " + server.name()
                + " не проверен, не трогаю: " + exception.getMessage());
            // If the check cannot complete, the server stays down for this round and is checked
            // again on the next one.
            return false;
        }
    }

    /**
     * The server must be online. With verifyList and RCON both on, it also sends "list" with an
     * 8-second timeout. Only the exact timeout message counts as not answering; any other
     * IOException still counts as answering.
     */
    private static boolean isResponding(ServerInfo server, boolean verifyList) {
        if (!ServerDiscovery.isOnline(server)) {
            return false;
        }
        if (!verifyList || !server.rconEnabled()) {
            return true;
        }
        // Зависанием считается только таймаут RCON, другие ошибки — нет
        try {
            RconClient.sendCommand(server.host(), server.rconPort(), server.rconPassword(), "list", 8_000);
            return true;
        } catch (IOException exception) {
            return !"Истекло время ожидания RCON".equals(exception.getMessage())
                ? true
                : false;
        }
    }

    // --- журнал событий ---

    private synchronized void recordEvent(String serverId, String kind, String text) {
        Map<String, Object> event = new LinkedHashMap<>();
        // The time is truncated to whole seconds and formatted as ISO-8601 with its offset.
        event.put("time", OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        event.put("server", serverId);
        event.put("kind", kind);
        event.put("text", text);
        events.addLast(event);
        while (events.size() > 200) {
            events.removeFirst();
        }
        panelLog.appendLine("Автоподъём: " + serverId + ": " + text);
        // The listener is read once into a local variable and receives an immutable copy, so it
        // cannot change the stored event. Its exceptions are swallowed so they cannot break a
        // check.
        Consumer<? super Map<String, Object>> observer = listener;
        if (observer != null) {
            try {
                observer.accept(Map.copyOf(event));
            } catch (RuntimeException ignored) {
            }
        }
        try {
            // Each event is appended as one JSON line; write failures are ignored, and the event
            // stays in memory.
            Files.writeString(
                logFile,
                Json.serialize(event) + "\n",
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            logLineCount++;
            // For example, 200 loaded lines plus 201 appends make 401, so the file is rewritten
            // down to the 200 events held in memory.
            if (logLineCount > 400) {
                rotateLog();
            }
        } catch (IOException ignored) {
        }
    }

    // Переписывает файл журнала, оставляя только события из памяти
    private void rotateLog() throws IOException {
        // The new content is written to a sibling temp file first and then moved over the log file
        // with REPLACE_EXISTING.
        Path temporary = logFile.resolveSibling("watchdog.log.tmp");
        StringBuilder content = new StringBuilder();
        for (Map<String, Object> event : events) {
            content.append(Json.serialize(event)).append('\n');
        }
        Files.writeString(temporary, content.toString(), StandardCharsets.UTF_8);
        Files.move(temporary, logFile, StandardCopyOption.REPLACE_EXISTING);
        // The line count restarts from the number of events just written.
        logLineCount = events.size();
    }

    private void loadLog() {
        try {
            if (!Files.isRegularFile(logFile)) {
                return;
            }
            // Every line is counted, even unparseable ones, so the rotation threshold tracks the
            // real file length. Only JSON objects are kept, trimmed to the last 200.
            for (String line : Files.readAllLines(logFile, StandardCharsets.UTF_8)) {
                logLineCount++;
                try {
                    Object parsed = Json.parse(line);
                    if (parsed instanceof Map<?, ?> event) {
                        events.addLast(JsonValues.toJsonObject(event));
                    }
                } catch (RuntimeException ignored) {
                }
                while (events.size() > 200) {
                    events.removeFirst();
                }
            }
        } catch (IOException exception) {
            panelLog.appendLine("Журнал автоподъёма не прочитан: " + exception.getMessage());
        }
    }

    /** Настройки автоподъёма: включён ли, период проверки, ожидание ответа и число неудач подряд. */
    private record WatchdogConfig(boolean enabled, int checkSeconds, int graceSeconds, int threshold) {
    }
}
