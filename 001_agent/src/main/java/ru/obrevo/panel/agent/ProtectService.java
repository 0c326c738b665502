/*
 * Watches the game servers the panel manages. A daemon loop runs every 15 seconds and reads new
 * lines from each server's log to find connection bursts, OP grants, LuckPerms changes and
 * database errors. For paper servers it also compares ops.json with the last known list, asks TPS
 * over RCON and takes scheduled snapshots, while watchdog events feed crash-loop detection. All
 * findings pass through recordIncident, which throttles repeats per server and key, keeps the
 * newest 300 in memory, appends JSON lines to incidents.log and forwards warn and danger ones to
 * Telegram. Operator requests validate input, start at most one background job per server through
 * runAsync and return buildStatus, so the page can poll progress. Per-server MetricsState objects
 * in serverStates are shared by the loop, the request handlers and the watchdog listener.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * «Защита сервера»: снимки и откат, слежка за игроками (взлом OP и привилегий,
 * ошибки БД из журнала — с подсказкой снимка), поиск лаг-машин,
 * автоподъём упавшего сервера, оповещения в Телеграм.
 * <p>
 * Цикл по серверам — в фоновом потоке. Состояние всех серверов — в памяти плюс
 * реестр происшествий protect/incidents.log (повторяемые происшествия одного вида
 * не дублируются чаще, чем раз в 30 минут). Ключ Телеграма хранится в
 * protect/telegram.token.
 */
final class ProtectService {
    /**
     * Pause between rounds of checkAllServers. TPS is polled at most every 60 s, and snapshot age
     * is compared against everyHours, so those checks run on a coarser schedule than the loop
     * itself.
     */
    private static final long CHECK_INTERVAL_MS = 15_000;
    /**
     * Flood counting bucket: checkFlood turns the current time into an index of whole 60 s periods
     * and judges the accumulated connection count once that index changes.
     */
    private static final long FLOOD_WINDOW_MS = 60_000;
    /**
     * Only the newest 100 incidents go to the page, and 300 stay in memory. The 2 MiB value is
     * used twice: as the size at which incidents.log is rewritten from memory, and as the most
     * bytes scanLog reads from a server log in one pass.
     */
    private static final int INCIDENT_EXPOSED = 100, INCIDENT_KEPT = 300, INCIDENT_RATE_LOG_MAX = 2 * 1024 * 1024;
    /**
     * Cooldown used by shouldNotify: an incident with a rate key is recorded for the same server
     * no sooner than 30 minutes after the last allowed one.
     */
    private static final long INCIDENT_RATE_MS = 30 * 60_000L;

    private final Path baseDir;
    private final Path protectDir;
    private final ServerDiscovery serverManager;
    private final ServerController serverControl;
    private final WatchStateStore watchStates;
    private final Watchdog suspensions;
    private final FileLogger logger;
    /**
     * Created here rather than passed in, and sharing baseDir and logger. Every snapshot create,
     * list, read, restore and prune in this class goes through it.
     */
    private final SnapshotService snapshots;
    private final Path incidentsLog;
    private final Path telegramTokenFile;
    /**
     * Recorded incidents, oldest first, capped at INCIDENT_KEPT. Shown accesses lock the deque
     * itself, except loadIncidents, which runs from the constructor, and rewriteIncidentLog, whose
     * caller already holds the lock.
     */
    private final Deque incidents = new ArrayDeque<>();
    /**
     * Ids of incidents marked closed. buildStatus reports an incident as open when its id is
     * absent here, and ids remain here after the incident leaves the deque.
     */
    private final Set closedIncidents = ConcurrentHashMap.newKeySet();
    private final Map serverStates = new ConcurrentHashMap<>(); // имя → состояние слежки
    /**
     * Jobs stay in the map after they finish, so buildStatus can show the last result and message.
     * runAsync replaces an entry only once its finishedAt is set.
     */
    private final Map jobs = new ConcurrentHashMap<>();         // имя сервера → фоновая работа
    /**
     * Keys join the server name, a vertical bar and the rate key given to shouldNotify, for
     * example lobby|op:steve.
     */
    private final Map cooldowns = new ConcurrentHashMap<>();    // имя|вид происшествия → время последнего
    /**
     * Oldest first. notifyTelegram drops entries older than an hour and refuses to send while 20
     * remain.
     */
    private final Deque telegramSent = new ArrayDeque<>();      // времена отправок за последний час
    /**
     * Monitor used only by updateTelegram; the other synchronized code in this class uses the
     * instance monitor instead.
     */
    private final Object lock = new Object();
    /**
     * A single daemon thread delivers Telegram messages one at a time in submission order. A slow
     * network call therefore does not hold up recordIncident's caller and does not keep the
     * process alive.
     */
    private final ExecutorService telegramExecutor = Executors.newSingleThreadExecutor(job -> {
        Thread thread = new Thread(job, "protect-telegram");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Replaced as a whole record by saveSettings. Several methods copy it into a local first, so
     * one request sees a consistent set of values.
     */
    private volatile ProtectSettings settings;
    /**
     * A null value means there is no bot key, and notifyTelegram sends nothing while it is null.
     */
    private volatile String telegramToken;
    /**
     * Text of the last failed Telegram send. A successful send or a call to applyTelegramUpdate
     * clears it; buildStatus reports it.
     */
    private volatile String telegramError;
    /**
     * Background loop thread, set once by start while holding the instance monitor.
     */
    private Thread worker;

    ProtectService(Path baseDir, ServerDiscovery serverManager, ServerController serverControl,
                   WatchStateStore watchStates, Watchdog suspensions, FileLogger logger) {
        // Settings are loaded before the folder is touched, so a folder failure still leaves
        // usable values. An IOException while creating protect or reading the key is logged, and
        // construction continues without a key.
        this.baseDir = baseDir;
        this.protectDir = baseDir.resolve("protect");
        this.serverManager = serverManager;
        this.serverControl = serverControl;
        this.watchStates = watchStates;
        this.suspensions = suspensions;
        this.logger = logger;
        this.snapshots = new SnapshotService(baseDir, serverManager, logger);
        this.incidentsLog = protectDir.resolve("incidents.log");
        this.telegramTokenFile = protectDir.resolve("telegram.token");
        this.settings = loadSettings();
        try {
            Files.createDirectories(protectDir);
            if (Files.isRegularFile(telegramTokenFile)) {
                // Surrounding whitespace is stripped, so a trailing newline in the file does not
                // become part of the key.
                telegramToken = Files.readString(telegramTokenFile, StandardCharsets.UTF_8).strip();
            }
        } catch (IOException exception) {
            logger.appendLine("Защита: папка не открыта: " + exception.getMessage());
        }
        // History is loaded before the watchdog listener is attached, so a crash event arriving
        // right away is appended after the loaded incidents instead of racing the load.
        loadIncidents();
        // Упавший сервер и оповещение о нём приходят из watchdog
        suspensions.setListener(this::onServerEvent);
    }

    /**
     * Idempotent: a second call returns without starting another loop. The thread is a daemon, so
     * it does not hold the process open.
     */
    synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(this::runLoop, "protect");
        worker.setDaemon(true);
        worker.start();
    }

    // --- Настройки ---

    private ProtectSettings loadSettings() {
        // Defaults, used when protect.backups is absent or the config cannot be read: backups off,
        // every 1 h, 3 crashes in 10 min, lag watch on below TPS 15, no automatic cleanup, 60
        // connections per minute, Telegram off, no chat.
        ProtectSettings defaults = new ProtectSettings(false, 1, 3, 10, true, 15.0, false, 60, false, null);
        try {
            Properties properties = AgentConfig.load(baseDir);
            // The presence of protect.backups marks that settings were saved before. Without it,
            // the other protect keys are ignored and all defaults apply.
            if (!properties.containsKey("protect.backups")) {
                return defaults;
            }
            // Stored values are clamped rather than rejected. For example, everyHours 30 becomes
            // 24, and a missing or non-numeric value falls back to the default. A chat that
            // TelegramApi.isChatId does not accept becomes null.
            return new ProtectSettings(
                    Boolean.parseBoolean(properties.getProperty("protect.backups")),
                    parseBoundedInt(properties.getProperty("protect.everyHours"), 1, 24, 1),
                    parseBoundedInt(properties.getProperty("protect.crashCount"), 2, 20, 3),
                    parseBoundedInt(properties.getProperty("protect.crashMinutes"), 1, 120, 10),
                    Boolean.parseBoolean(properties.getProperty("protect.lagWatch", "true")),
                    parseBoundedInt(properties.getProperty("protect.tpsBelow"), 5, 19, 15),
                    Boolean.parseBoolean(properties.getProperty("protect.lagAuto", "false")),
                    parseBoundedInt(properties.getProperty("protect.floodPerMinute"), 10, 10000, 60),
                    Boolean.parseBoolean(properties.getProperty("protect.telegram", "false")),
                    TelegramApi.isChatId(properties.getProperty("protect.chat")) ? properties.getProperty("protect.chat") : null);
        } catch (Exception exception) {
            logger.appendLine("Защита: настройки не прочитаны, взяты обычные: " + exception.getMessage());
            return defaults;
        }
    }

    private static int parseBoundedInt(String value, int min, int max, int fallback) {
        try {
            // A null value throws NullPointerException on strip and is caught with parse errors,
            // so a missing key yields the fallback. Out-of-range numbers are pulled to the nearest
            // bound; for example tpsBelow 3 with range 5..19 gives 5.
            return Math.max(min, Math.min(max, Integer.parseInt(value.strip())));
        } catch (RuntimeException exception) {
            return fallback;
        }
    }

    // Значение из запроса: только целое число в заданных пределах, иначе ошибка
    private static int checkBoundedInt(Object value, String label, int min, int max, int fallback) {
        // An absent value or JSON null keeps the fallback, which updateSettings passes as the
        // current value.
        if (value == null) {
            return fallback;
        }
        Number number;
        // Unlike parseBoundedInt, request values are rejected, not clamped. A non-number, a
        // fraction such as 2.5 (its doubleValue differs from rint) or a value outside min..max
        // gives a 400 naming the label and range; 3.0 passes and becomes 3.
        if (!(value instanceof Number) || (number = (Number) value).doubleValue() != Math.rint(number.doubleValue())
                || number.intValue() < min || number.intValue() > max) {
            throw ApiException.badRequest(label + ": целое число от " + min + " до " + max);
        }
        return number.intValue();
    }

    synchronized Map updateSettings(Map body) throws IOException, InterruptedException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Merges a partial request into the current settings. A missing key keeps its current
        // value, and a boolean key becomes true only for JSON true. The Telegram fields are copied
        // unchanged, since only updateTelegram edits them. Any invalid number aborts before
        // anything is saved.
        ProtectSettings current = settings;
        ProtectSettings updated = new ProtectSettings(
                body.containsKey("backups") ? Boolean.TRUE.equals(body.get("backups")) : current.backups,
                checkBoundedInt(body.get("everyHours"), "Снимок каждые, часов", 1, 24, current.everyHours),
                checkBoundedInt(body.get("crashCount"), "Падений подряд", 2, 20, current.crashCount),
                checkBoundedInt(body.get("crashMinutes"), "За минут", 1, 120, current.crashMinutes),
                body.containsKey("lagWatch") ? Boolean.TRUE.equals(body.get("lagWatch")) : current.lagWatch,
                checkBoundedInt(body.get("tpsBelow"), "TPS ниже", 5, 19, (int) current.tpsBelow),
                body.containsKey("lagAuto") ? Boolean.TRUE.equals(body.get("lagAuto")) : current.lagAuto,
                checkBoundedInt(body.get("floodPerMinute"), "Подключений в минуту", 10, 10000, current.floodPerMinute),
                current.telegram,
                current.chat);
        // saveSettings publishes the new record only after the config file was written, so a
        // failed write leaves the running settings unchanged.
        saveSettings(updated);
        logger.appendLine("Защита: настройки сохранены, снимки "
                + (updated.backups ? "каждые " + updated.everyHours + " ч" : "выключены"));
        return buildStatus(null);
    }

    private void saveSettings(ProtectSettings updated) throws IOException, InterruptedException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Every protect key is written on each save, including protect.backups, which loadSettings
        // treats as the marker that saved values exist. A null chat is stored as an empty string;
        // on load the chat is kept only if TelegramApi.isChatId accepts the stored text.
        Properties properties = new Properties();
        properties.setProperty("protect.backups", String.valueOf(updated.backups));
        properties.setProperty("protect.everyHours", String.valueOf(updated.everyHours));
        properties.setProperty("protect.crashCount", String.valueOf(updated.crashCount));
        properties.setProperty("protect.crashMinutes", String.valueOf(updated.crashMinutes));
        properties.setProperty("protect.lagWatch", String.valueOf(updated.lagWatch));
        properties.setProperty("protect.tpsBelow", String.valueOf((int) updated.tpsBelow));
        properties.setProperty("protect.lagAuto", String.valueOf(updated.lagAuto));
        properties.setProperty("protect.floodPerMinute", String.valueOf(updated.floodPerMinute));
        properties.setProperty("protect.telegram", String.valueOf(updated.telegram));
        properties.setProperty("protect.chat", updated.chat == null ? "" : updated.chat);
        AgentConfig.save(baseDir, properties);
        settings = updated;
    }

    // --- Состояние для страницы ---

    Map buildStatus(String serverName) throws IOException {
        // Builds the page model. With a null serverName it returns only the global part: settings,
        // Telegram state, retention figures, disk space, tool availability and incidents from all
        // servers. With a name it also adds the job, and for paper servers adds snapshots, worlds,
        // lag readings, operators, plugins, databases and flood figures.
        ProtectSettings current = settings;
        Map result = new LinkedHashMap<>();
        Map config = new LinkedHashMap<>();
        config.put("backups", current.backups);
        config.put("everyHours", current.everyHours);
        config.put("crashCount", current.crashCount);
        config.put("crashMinutes", current.crashMinutes);
        config.put("lagWatch", current.lagWatch);
        config.put("tpsBelow", (int) current.tpsBelow);
        config.put("lagAuto", current.lagAuto);
        config.put("floodPerMinute", current.floodPerMinute);
        result.put("config", config);

        Map telegram = new LinkedHashMap<>();
        telegram.put("enabled", current.telegram);
        // Only whether a key exists is reported; the key itself is not put into the status.
        telegram.put("hasToken", telegramToken != null);
        telegram.put("chat", current.chat);
        telegram.put("error", telegramError);
        result.put("telegram", telegram);

        // Constant figures sent to the page; nothing in this class passes them to pruneSnapshots.
        result.put("retention", Map.of(
                "hourly", 24, "daily", 7,
                "weekly", 4, "manual", 10,
                "safety", 5));
        // Free and total space of the file store holding baseDir. An IOException from getFileStore
        // propagates to the caller.
        FileStore store = Files.getFileStore(baseDir);
        result.put("disk", Map.of("freeBytes", store.getUsableSpace(), "totalBytes", store.getTotalSpace()));
        result.put("mysqldump", MysqlDumper.findMysqldump() != null);
        result.put("mysqlClient", SnapshotService.findMysqlClient() != null);

        List incidentList = new ArrayList();
        // Copies are made under the incidents lock, each with an open flag, so the caller does not
        // receive the stored maps themselves.
        synchronized (incidents) {
            for (Object item : incidents) {
                Map incident = (Map) item;
                if (serverName != null && !serverName.equals(incident.get("server"))) {
                    continue;
                }
                Map copy = new LinkedHashMap(incident);
                copy.put("open", !closedIncidents.contains(String.valueOf(incident.get("id"))));
                incidentList.add(copy);
            }
        }
        // The deque is oldest first, so after reversing, subList(0, 100) keeps the newest 100. For
        // example, with 250 matches, entries 250 down to 151 are returned.
        Collections.reverse(incidentList); // свежие сверху
        result.put("incidents", incidentList.size() > INCIDENT_EXPOSED ? incidentList.subList(0, INCIDENT_EXPOSED) : incidentList);

        if (serverName == null) {
            return result;
        }

        // Per-server part. serverControl.getStatus supplies the running flag, and suspensions
        // tells whether the watchdog has this server suspended.
        ServerInfo server = serverManager.findServer(serverName);
        Map serverStatus = serverControl.getStatus(serverName);
        result.put("server", serverName);
        result.put("kind", server.type());
        result.put("running", serverStatus.get("running"));
        result.put("rcon", server.rconEnabled());
        result.put("suspended", suspensions.isSuspended(serverName));
        JobStatus job = (JobStatus) jobs.get(serverName);
        result.put("job", job == null ? null : job.toMap());
        // Servers of any type other than paper stop here; snapshots, worlds, lag readings and
        // operators are reported for paper servers only.
        if (!server.type().equals("paper")) {
            return result;
        }

        // Снимки и мир
        result.put("snapshots", snapshots.listSnapshots(serverName));
        result.put("snapshotBytes", snapshots.totalSnapshotBytes(serverName));
        result.put("worlds", SnapshotService.listWorldDirs(server));
        WorldContext worldContext = WorldLocator.locateWorlds(server);
        result.put("worldSource", worldContext.source());
        result.put("worldWarnings", worldContext.problems());
        // Worlds are reported writable only when the locator found nothing unsafe and no world
        // lies outside the server directory.
        result.put("worldsWritable", !worldContext.unsafe()
                && worldContext.worlds().stream().noneMatch(WorldEntry::outsideServer));

        // computeIfAbsent creates the state if the loop has not yet seen this server, so the page
        // can be built before the first check.
        MetricsState metrics = (MetricsState) serverStates.computeIfAbsent(serverName, name -> new MetricsState());
        boolean autoOn = current.backups;
        // The next auto snapshot is the last auto time plus everyHours, shown as now plus the
        // remaining seconds and clamped at zero when overdue. For example, last at T, everyHours 2
        // and now T+30 min gives now + 5400 s. It is null while backups are off and until
        // maybeSnapshot has set lastAutoSnapshot. When no auto snapshot was found on disk, the
        // last time is 0, so the value equals now.
        result.put("nextSnapshot", autoOn && metrics.lastAutoSnapshot != null
                ? OffsetDateTime.now().plusSeconds(Math.max(0,
                (metrics.lastAutoSnapshot + current.everyHours * 3600_000L - System.currentTimeMillis()) / 1000))
                .truncatedTo(ChronoUnit.SECONDS).toString() : null);

        // Производительность
        Map lagState = new LinkedHashMap();
        // Last readings from checkTps and the last region scan. tps and mspt are null when
        // unknown, and mspt is measured only while TPS is below the threshold.
        lagState.put("tps", metrics.tps);
        lagState.put("mspt", metrics.mspt);
        lagState.put("scan", metrics.lagScan);
        lagState.put("scanAt", metrics.lagScanAt);
        result.put("lag", lagState);

        result.put("ops", readOpsFile(server));
        result.put("luckperms", hasPlugin(server, "LuckPerms"));
        result.put("coreprotect", hasPlugin(server, "CoreProtect"));
        result.put("mysql", listDatabases(serverName));
        // lastMinute is the count of the current, unfinished minute; usual is the median of up to
        // 30 finished minutes.
        result.put("flood", Map.of("lastMinute", metrics.floodCount, "usual", medianFloodRate(metrics)));
        return result;
    }

    // --- Фоновый цикл слежки ---

    private void runLoop() {
        // Runs until interrupted. A RuntimeException from one round is logged, and the loop waits
        // the same interval before retrying, so a repeating failure does not spin. An interrupt in
        // either sleep restores the flag and ends the thread.
        while (true) {
            try {
                checkAllServers();
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException exception) {
                logger.appendLine("Защита: ошибка " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
                try {
                    Thread.sleep(CHECK_INTERVAL_MS);
                } catch (InterruptedException interruption) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * One round over all discovered servers. A failed discovery skips the whole round without a
     * log line; a failure in one server is logged, and the others are still checked.
     */
    private void checkAllServers() {
        List servers;
        try {
            servers = serverManager.discover();
        } catch (RuntimeException exception) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Object element : servers) {
            ServerInfo server = (ServerInfo) element;
            // Log scanning runs for every server type, including bungee proxies; the remaining
            // checks are for paper servers only.
            MetricsState metrics = (MetricsState) serverStates.computeIfAbsent(server.name(), name -> new MetricsState());
            try {
                scanLog(server, metrics, now);
                if (!server.type().equals("paper")) {
                    continue;
                }
                checkOpsFile(server, metrics);
                // The loop runs every 15 s, but TPS is asked at most once per 60 s per server.
                // This also spaces out the two low readings that checkTps needs.
                if (settings.lagWatch && now - metrics.lastTpsCheck >= 60_000) {
                    checkTps(server, metrics, now);
                }
                maybeSnapshot(server, metrics, now);
            } catch (IOException | RuntimeException exception) {
                logger.appendLine("Защита: проверка " + server.name() + " не вышла: " + exception.getMessage());
            }
        }
    }

    // --- Снимки по расписанию ---

    private void maybeSnapshot(ServerInfo server, MetricsState metrics, long now) throws IOException {
        if (metrics.lastAutoSnapshot == null) {
            // Первый проход после старта панели: помним прошлый авто-снимок по диску, иначе при каждом перезапуске снимок делался бы даром.
            List existing = SnapshotService.toSnapshotInfos(snapshots.listSnapshots(server.name()));
            // Takes the newest createdAt among snapshots of kind auto. If there are none it stays
            // 0, which makes a snapshot due on this very pass when backups are on.
            long lastAuto = 0;
            for (Object item : existing) {
                BackupEntry snapshot = (BackupEntry) item;
                if (snapshot.kind().equals("auto")) {
                    lastAuto = Math.max(lastAuto, snapshot.createdAt().toEpochMilli());
                }
            }
            metrics.lastAutoSnapshot = lastAuto;
        }
        // Example: with everyHours 6 and the last auto snapshot at 08:00, nothing happens until
        // now reaches 14:00.
        if (!settings.backups || now - metrics.lastAutoSnapshot < settings.everyHours * 3600_000L) {
            return;
        }
        // A server locked by another operation, such as a restore, is skipped without changing
        // lastAutoSnapshot, so the check repeats next round.
        if (Boolean.TRUE.equals(serverControl.getStatus(server.name()).get("locked"))) {
            return; // сервер занят другой операцией — ждём следующего круга
        }
        // The time is claimed before the job starts, so later rounds do not start a second
        // snapshot while this one runs. The claim stays even if the snapshot later fails, and the
        // next attempt then waits a full interval.
        metrics.lastAutoSnapshot = now;
        try {
            runAsync(server.name(), "snapshot", job -> {
                Map result = snapshots.createSnapshot(server, "auto", "full", null,
                        readMysqlConnections(server.name()), step -> job.message = step);
                int removed = snapshots.pruneSnapshots(server.name());
                job.result = result;
                job.message = "Снимок готов" + (removed > 0 ? ", старых убрано: " + removed : "");
            });
        } catch (ApiException exception) {
            // runAsync threw because another job on the server is unfinished. The last time is set
            // so that the snapshot becomes due 10 minutes from now; for example, with everyHours 1
            // it becomes now − 3600 s + 600 s.
            metrics.lastAutoSnapshot = now - settings.everyHours * 3600_000L + 600_000; // повторить чуть позже
        }
    }

    // --- Слежка за журналом: скорость подключений, взлом OP/привилегий, ошибки БД ---

    private void scanLog(ServerInfo server, MetricsState metrics, long now) throws IOException {
        // Paths are relative to the server directory: proxies write proxy.log.0 and paper servers
        // write logs/latest.log.
        Path log = server.directory().resolve(
                server.type().equals("bungee") ? "proxy.log.0" : "logs/latest.log");
        if (!Files.isRegularFile(log)) {
            return;
        }
        // The resolved real path identifies the file, so pointing at another file resets the read
        // position.
        String identity = log.toRealPath().toString();
        long size = Files.size(log);
        // Resets when the file's identity changed, when the file shrank below the saved position,
        // or when the position is negative. The position jumps to the current end, so earlier
        // lines are not replayed.
        if (!identity.equals(metrics.logPath) || size < metrics.logOffset || metrics.logOffset < 0) {
            // Новый файл соответствует новому запуску сервера — старые заходы не считаются
            metrics.logPath = identity;
            metrics.logOffset = size;
            return;
        }
        // No new bytes, but the minute boundary still has to be checked so that a quiet minute
        // closes with its count.
        if (size == metrics.logOffset) {
            checkFlood(server, metrics, now);
            return;
        }
        // Читаем только докуда успели писать; последняя недописанная строка придёт следующим проходом
        long from = Math.max(metrics.logOffset, size - INCIDENT_RATE_LOG_MAX);
        byte[] buffer;
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
            file.seek(from);
            buffer = new byte[(int) (size - from)];
            file.readFully(buffer);
        }
        int last = buffer.length;
        // Trims back to just after the last newline. If the chunk has no newline at all, last
        // becomes 0 and the offset does not move.
        while (last > 0 && buffer[last - 1] != '\n') {
            last--;
        }
        // Example: with a 500-byte buffer whose last newline is at index 479, last is 480 and the
        // offset becomes 1,480. The 20 trailing bytes are read again next pass, together with
        // whatever follows them.
        metrics.logOffset = from + last;
        // Decoding only whole lines also keeps a multi-byte UTF-8 character from being split at
        // the read boundary, since a newline byte never occurs inside one.
        String chunk = new String(buffer, 0, last,
                StandardCharsets.UTF_8);
        // Lines that parseLogEvent does not recognise are ignored. conn events only feed the
        // per-minute counter, and every other type goes to handleLogEvent.
        for (String line : chunk.split("\r?\n")) {
            LogEvent event;
            if ((event = ServerLogUtils.parseLogEvent(line)) == null) {
                continue;
            }
            if (event.type().equals("conn")) {
                metrics.floodCount++;
            } else {
                handleLogEvent(server, event);
            }
        }
        checkFlood(server, metrics, now);
    }

    private void checkFlood(ServerInfo server, MetricsState metrics, long now) {
        // Index of whole minutes since the epoch; for example, now = 125,000 ms gives 2.
        long minute = now / FLOOD_WINDOW_MS;
        // Zero serves as "not started": the first call only fixes the current minute, so the count
        // gathered so far is not judged as a full minute.
        if (metrics.floodMinute == 0) {
            metrics.floodMinute = minute;
            return;
        }
        if (minute == metrics.floodMinute) {
            return; // минута ещё не закончилась
        }
        // The finished minute's count is judged against the median before it is added, so a spike
        // does not raise its own baseline. If passes were delayed, the count can cover more than
        // one minute.
        int rate = metrics.floodCount;
        double usual = medianFloodRate(metrics);
        // isFloodSpike gets the count, the median and floodPerMinute. The rate key flood limits
        // this incident to one per 30 minutes per server.
        if (ServerLogUtils.isFloodSpike(rate, usual, settings.floodPerMinute)) {
            recordIncident(server.name(), "flood", "warn",
                    "Наплыв подключений", "За минуту " + rate
                    + " подключений и отключений, обычно около " + Math.round(usual)
                    + ". Похоже на бот-атаку или DDoS. Откройте «Защита от DDoS»: там ограничение"
                    + " подключений и что делать дальше", Map.of("perMinute", rate), "flood");
        }
        // History keeps the last 30 finished minutes, so the median tracks roughly the last half
        // hour of activity.
        metrics.floodHistory.addLast(rate);
        while (metrics.floodHistory.size() > 30) {
            metrics.floodHistory.removeFirst();
        }
        metrics.floodCount = 0;
        metrics.floodMinute = minute;
    }

    /**
     * Returns the upper median: for an even size it takes index size/2. For example, [5, 8, 12,
     * 40] gives 12, one entry gives that entry, and an empty history gives 0.
     */
    private static double medianFloodRate(MetricsState metrics) {
        if (metrics.floodHistory.isEmpty()) {
            return 0;
        }
        List sorted = new ArrayList(metrics.floodHistory);
        Collections.sort(sorted);
        return (Integer) sorted.get(sorted.size() / 2);
    }

    private void handleLogEvent(ServerInfo server, LogEvent event) throws IOException {
        // Turns one parsed log event into an incident; unlisted event types are ignored. The rate
        // keys decide which repeats are merged. OP events are keyed per lower-cased player, and
        // the same key from checkOpsFile also suppresses a second report of one grant. LuckPerms
        // events are keyed per exact line. Database events are keyed per event type and plugin.
        String serverName = server.name();
        switch (event.type()) {
            case "op" -> recordIncident(serverName, "op", "danger",
                    "Выдан OP: " + event.player(),
                    "В журнале сервера: «" + event.line() + "». Если это не вы — снимите OP и права"
                            + " и откатите действия игрока",
                    Map.of("player", event.player()), "op:" + event.player().toLowerCase(Locale.ROOT));
            case "perm-danger" -> recordIncident(serverName, "perm", "danger",
                    "Опасные права в LuckPerms" + (event.player() == null ? "" : ": " + event.player()),
                    "В журнале LuckPerms: «" + event.line() + "». Если это не вы — снимите права",
                    event.player() == null ? Map.of() : Map.of("player", event.player()), "perm:" + event.line());
            case "perm" -> recordIncident(serverName, "perm", "info",
                    "Права изменены в LuckPerms", event.line(),
                    event.player() == null ? Map.of() : Map.of("player", event.player()), "permi:" + event.line());
            case "db-corrupt", "sql-error" -> {
                // The hint names a snapshot taken before now that holds this plugin's data, which
                // the page can offer for a database-only rollback.
                boolean corrupt = event.type().equals("db-corrupt");
                String plugin = event.plugin();
                Map extra = new LinkedHashMap();
                if (plugin != null) {
                    extra.put("plugin", plugin);
                }
                String snapshot;
                // The time passed is the moment of scanning, not a time read from the log line.
                if ((snapshot = snapshotBefore(serverName, plugin, System.currentTimeMillis())) != null) {
                    extra.put("snapshot", snapshot);
                }
                // Corruption is danger and an SQL error is warn, so both reach Telegram. A null
                // plugin makes the key end in null, so all plugin-less events of one type share a
                // cooldown.
                recordIncident(serverName, corrupt ? "db" : "sql", corrupt ? "danger" : "warn",
                        (corrupt ? "База повреждена" : "Ошибка SQL") + (plugin == null ? "" : ": " + plugin),
                        (corrupt
                                ? "Плагин не может прочитать свою базу. Её можно откатить из снимка"
                                + " — только базу этого плагина, мир не тронется. "
                                : "Запрос к базе сломался. Так выглядит попытка SQL-инъекции через"
                                + " чат или команду, либо ошибка плагина. Если данные испортились —"
                                + " откатите базу плагина. ")
                                + "Строка журнала: «" + event.line() + "»",
                        extra, event.type() + ":" + plugin);
            }
        }
    }

    /** Снимок, сделанный до времени события и пригодный для его отката. */
    private String snapshotBefore(
            String serverName, String plugin, long eventTime) throws IOException {
        // Returns the first snapshot, in the order listSnapshots gives, that was created strictly
        // before eventTime. When a plugin is named, the snapshot must also hold a database file
        // under plugins/<plugin>/ or list the plugin in its plugins field. Snapshots whose
        // createdAt does not parse are skipped.
        for (Object item : snapshots.listSnapshots(serverName)) {
            Map snapshot = (Map) item;
            try {
                if (OffsetDateTime.parse(String.valueOf(snapshot.get("createdAt"))).toInstant().toEpochMilli()
                        >= eventTime) {
                    continue;
                }
            } catch (RuntimeException exception) {
                continue; // битый снимок пропускаем
            }
            if (plugin == null) {
                return String.valueOf(snapshot.get("name"));
            }
            Object dbs;
            // The prefix match is case-sensitive; for plugin CoreProtect an entry must begin with
            // plugins/CoreProtect/.
            if ((dbs = snapshot.get("dbs")) instanceof List
                    && ((List) dbs).stream().anyMatch(name -> String.valueOf(name).startsWith(
                            "plugins/" + plugin + "/"))) {
                return String.valueOf(snapshot.get("name"));
            }
            Object plugins;
            if ((plugins = snapshot.get("plugins")) instanceof List
                    && ((List) plugins).contains(plugin)) {
                return String.valueOf(snapshot.get("name"));
            }
        }
        return null;
    }

    // --- Слежка за ops.json ---

    private static List readOpsFile(ServerInfo server) {
        // A missing file or a file over 1 MiB counts as no operators, as do read or parse errors.
        // A broken ops.json therefore shows an empty list instead of failing the status.
        Path file = server.directory().resolve("ops.json");
        try {
            if (!Files.isRegularFile(file) || Files.size(file) > 1024 * 1024) {
                return List.of();
            }
            return ServerLogUtils.parseOpsNames(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            return List.of();
        }
    }

    /**
     * Detects operator changes from the file rather than from log lines. The file is re-read only
     * when its stamp changes. The stamp is the modification time in milliseconds XORed with the
     * size, and a missing file gives 0.
     */
    private void checkOpsFile(ServerInfo server, MetricsState metrics) throws IOException {
        Path file = server.directory().resolve("ops.json");
        long stamp = Files.isRegularFile(file)
                ? Files.getLastModifiedTime(file).toMillis() ^ Files.size(file) : 0;
        if (stamp == metrics.opsStamp) {
            return;
        }
        metrics.opsStamp = stamp;
        List current = readOpsFile(server);
        Path known = protectDir.resolve("ops-" + SnapshotService.sanitizeFileName(server.name()) + ".json");
        List before = metrics.knownOps;
        // On the first check after start, knownOps is null, so the list saved at the end of the
        // previous run is used. This way operators added while the panel was down are still
        // reported. If neither list exists, the current list becomes the baseline and no incidents
        // are raised.
        if (before == null && Files.isRegularFile(known)) {
            try {
                before = ServerLogUtils.parseOpsNames(Files.readString(known, StandardCharsets.UTF_8));
            } catch (RuntimeException exception) {
                before = null; // нечитаемый файл состояния не считаем «всех добавили заново»
            }
        }
        if (before != null) {
            SnapshotDiff diff;
            // Each added name raises a danger incident keyed op:<lower-cased name>, a key shared
            // with OP events from the log. Removals are info incidents and are not throttled.
            for (String name : (diff = ServerLogUtils.diffByCase(before, current)).added()) {
                recordIncident(server.name(), "op", "danger", "Новый оператор: " + name,
                        "В ops.json появился " + name + ". Если OP выдавали не вы — снимите OP и"
                                + " права и откатите действия игрока", Map.of("player", name),
                        "op:" + name.toLowerCase(Locale.ROOT));
            }
            for (String name : diff.removed()) {
                recordIncident(server.name(), "deop", "info", "OP снят: " + name,
                        "Из ops.json убран " + name, Map.of("player", name), null);
            }
        }
        // The new list is kept in memory and also written to protect/ops-<server>.json, which
        // becomes the baseline after the next start.
        metrics.knownOps = current;
        List entries = new ArrayList();
        for (String name : (List<String>) current) {
            entries.add(Map.of("name", name));
        }
        Files.writeString(known, Json.serialize(entries), StandardCharsets.UTF_8);
    }

    // --- Действия оператора: снять права, подчистить дыры ---

    Map deopPlayer(Map body) throws IOException {
        // Checks run in this order: paper server, valid nickname, then confirmation. A bad name is
        // therefore reported even without confirm.
        ServerInfo server = resolveServer(body);
        String player = JsonValues.requireString(body, "player", true);
        if (!ServerLogUtils.isValidNickname(player)) {
            throw ApiException.badRequest("Неверный ник");
        }
        requireConfirm(body);
        List results = new ArrayList();
        // When online, sends the vanilla deop and, if LuckPerms is installed, lp user clear. Each
        // goes through runCommand with a 60 s timeout.
        if (ServerDiscovery.isOnline(server)) {
            results.add(runCommand(server, "minecraft:deop " + player));
            if (hasPlugin(server, "LuckPerms")) {
                results.add(runCommand(server, "lp user " + player + " clear"));
            }
        } else {
            // Сервер выключен: правим ops.json на диске
            Path file = server.directory().resolve("ops.json");
            if (Files.isRegularFile(file)) {
                // Entries whose name matches the player ignoring case are dropped; everything
                // else, including non-map entries, is kept in order.
                Object data = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
                List kept = new ArrayList();
                if (data instanceof List) {
                    for (Object element : (List) data) {
                        if (element instanceof Map
                                && player.equalsIgnoreCase(String.valueOf(
                                ((Map) element).get("name")))) {
                            continue;
                        }
                        kept.add(element);
                    }
                }
                // Writes a sibling temp file and moves it over ops.json, so a reader does not see
                // a partly written file.
                Path temp = file.resolveSibling("ops.json.cp-tmp");
                Files.writeString(temp, Json.serialize(kept), StandardCharsets.UTF_8);
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                results.add(Map.of("command", "ops.json", "ok", Boolean.TRUE,
                        "output", "Убран из ops.json (сервер выключен)"));
            }
            // When offline, LuckPerms rights are not touched; the result carries ok false so the
            // page shows that step as still to do.
            if (hasPlugin(server, "LuckPerms")) {
                results.add(Map.of("command", "lp user " + player + " clear", "ok", Boolean.FALSE,
                        "output", "Сервер выключен: права LuckPerms снимутся командой после запуска"));
            }
        }
        // Recorded whatever the command results were. As an info incident it is logged but not
        // sent to Telegram.
        recordIncident(server.name(), "revoked", "info", "Сняты OP и права: " + player,
                "Сделано из панели", Map.of("player", player), null);
        return Map.of("results", results);
    }

    Map rollbackPlayer(Map body) {
        ServerInfo server = resolveServer(body);
        String player = JsonValues.requireString(body, "player", true);
        if (!ServerLogUtils.isValidNickname(player)) {
            throw ApiException.badRequest("Неверный ник");
        }
        // Hours default to 24 and may be 1..720, that is, up to 30 days.
        int hours = checkBoundedInt(body.get("hours"), "Часов назад", 1, 720, 24);
        requireConfirm(body);
        if (!hasPlugin(server, "CoreProtect")) {
            throw new ApiException(409, "coreprotect", "Нет CoreProtect: без него действия игрока"
                    + " откатить нечем. Поставьте CoreProtect заранее — он пишет, кто что сломал и поставил");
        }
        if (!ServerDiscovery.isOnline(server)) {
            throw new ApiException(409, "offline", "Сервер выключен: откат действий делает CoreProtect"
                    + " на работающем сервере");
        }
        // For player Steve and 24 hours the command is co rollback u:Steve t:24h r:#global. It is
        // given a 120 s timeout instead of the usual 60 s.
        Map result = runCommandWithTimeout(server,
                "co rollback u:" + player + " t:" + hours + "h r:#global", 120_000);
        // Recorded whatever the command reported, with the command output as the incident text.
        recordIncident(server.name(), "rollback", "info",
                "Откат действий игрока " + player + " за " + hours + " ч",
                String.valueOf(result.get("output")), Map.of("player", player), null);
        return result;
    }

    // --- Слежка за производительностью: TPS и мини-разведка по регионам ---

    private void checkTps(ServerInfo server, MetricsState metrics, long now) {
        // The time is stored first, so a server without RCON, or a failed query, is retried only
        // after the next 60 s.
        metrics.lastTpsCheck = now;
        if (!server.rconEnabled() || !ServerDiscovery.isOnline(server)) {
            // Без RCON или на выключенном сервере TPS не узнать
            metrics.tps = null;
            metrics.mspt = null;
            return;
        }
        // Uses the RCON path directly with an 8 s timeout. A reply that is not ok or does not
        // parse leaves tps null, and the low-reading counter then stays as it was.
        Map response = serverManager.sendCommandNoOutput(server.name(), "tps", 8000);
        Double tps = Boolean.TRUE.equals(response.get("ok"))
                ? ServerLogUtils.parseTps(String.valueOf(response.get("output"))) : null;
        metrics.tps = tps;
        if (tps == null) {
            return;
        }
        // Example with tpsBelow 15: readings of 12.3 and then 11.0 a minute apart mean the first
        // only counts and the second raises the incident. A reading of 16.0 in between resets the
        // count.
        if (tps >= settings.tpsBelow) {
            // TPS в норме — счётчик низких замеров сбрасывается
            metrics.lowTpsCount = 0;
            metrics.mspt = null;
            return;
        }
        // mspt is asked only while TPS is low, and it goes into the incident text.
        Map msptResponse = serverManager.sendCommandNoOutput(server.name(), "mspt", 8000);
        metrics.mspt = Boolean.TRUE.equals(msptResponse.get("ok"))
                ? ServerLogUtils.parseTickTime(String.valueOf(msptResponse.get("output"))) : null;
        // The counter is not reset after an alert. While TPS stays low, each further reading
        // passes this test, and only the 30-minute cooldown spaces out the incidents.
        metrics.lowTpsCount++;
        if (metrics.lowTpsCount < 2) {
            return; // нужны две низкие проверки подряд
        }
        String kind = "lag";
        // The cooldown is checked here because recordIncident skips the check for kind lag. As a
        // result, the automatic cleanup below also runs at most once per cooldown.
        if (!shouldNotify(server.name(), kind)) {
            return;
        }
        recordIncident(server.name(), kind, "warn",
                "Сервер тормозит: TPS " + String.format(Locale.ROOT, "%.1f", tps),
                "TPS ниже " + (int) settings.tpsBelow + " уже пару минут"
                        + (metrics.mspt == null ? "" : ", тик " + String.format(Locale.ROOT, "%.0f", metrics.mspt) + " мс")
                        + ". Найдите лаг-машину: панель покажет чанки с толпой сущностей,"
                        + " воронок и редстоуна",
                Map.of("tps", tps), kind);
        // With lagAuto on, a background scan runs. If the first chunk in its result has at least
        // 300 entities, that chunk's killCommands are sent and a lag-auto incident is recorded.
        if (settings.lagAuto) {
            try {
                runAsync(server.name(), "lag", job -> {
                    Map data = collectLagData(server, metrics, (Consumer<String>) step -> job.message = step);
                    job.result = data;
                    Object chunksObject;
                    List chunks;
                    Object firstObject;
                    Map top;
                    if ((chunksObject = data.get("chunks")) instanceof List
                            && !(chunks = (List) chunksObject).isEmpty()
                            && (firstObject = chunks.get(0)) instanceof Map
                            && ((Number) (top = (Map) firstObject).get("entities")).intValue() >= 300) {
                        for (Object command : (List) top.get("killCommands")) {
                            runCommand(server, String.valueOf(command));
                        }
                        recordIncident(server.name(), "lag-auto", "warn",
                                "Автоочистка чанка " + top.get("cx") + ", " + top.get("cz"),
                                "Убраны сущности (" + top.get("entities") + ", чаще всего "
                                        + top.get("topEntity") + ") в мире " + top.get("world"),
                                Map.of(), null);
                    }
                });
            } catch (ApiException exception) {
                // Сервер занят другой операцией — повторим на следующей проверке
            }
        }
    }

    /** Сохранить мир и разобрать недавние регионы; результат запоминается для страницы. */
    private Map collectLagData(
            ServerInfo server, MetricsState metrics, Consumer progress) throws IOException {
        // Runs save-all first so that region files on disk reflect the running world. If the wait
        // is interrupted, the flag is restored and the scan continues.
        if (ServerDiscovery.isOnline(server)) {
            progress.accept("Сервер сохраняет чанки");
            runCommandWithTimeout(server, "save-all", 30_000);
            try {
                Thread.sleep(3000); // дать диску дописать сохранение до чтения регионов
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        progress.accept("Читаю недавние регионы");
        SnapshotService.listWorldDirs(server);
        Map result = RegionScanner.scanWorld(server);
        // The result is stored in metrics with a timestamp, as well as returned, so buildStatus
        // can show it after the job ends.
        metrics.lagScan = result;
        metrics.lagScanAt = nowIso();
        return result;
    }

    /** Ручной поиск лаг-машин. */
    Map lagScan(Map body) throws IOException {
        // Starts the scan as a job and returns at once; the page follows progress through the job
        // entry in buildStatus. While any job on the server is unfinished, runAsync answers 409.
        ServerInfo server = resolveServer(body);
        MetricsState metrics = (MetricsState) serverStates.computeIfAbsent(server.name(), name -> new MetricsState());
        runAsync(server.name(), "lag", job -> {
            job.result = collectLagData(server, metrics, (Consumer<String>) step -> job.message = step);
            job.message = "Поиск закончен";
        });
        return buildStatus(server.name());
    }

    /** Подправить один чанк по дешёвому пути: снести редстоун или убрать сущности. */
    Map fixLag(Map body) {
        // Input checks (world pattern, chunk and height bounds, known action) come before the
        // online test, so bad input is reported even for a stopped server.
        ServerInfo server = resolveServer(body);
        requireConfirm(body);
        String world = JsonValues.requireString(body, "world", true);
        // The world must look like minecraft:overworld: lower-case letters, digits and _ . / -, 1
        // to 64 characters after the prefix.
        if (!world.matches("minecraft:[a-z0-9_./-]{1,64}")) {
            throw ApiException.badRequest("Неверный мир");
        }
        int cx = checkBoundedInt(body.get("cx"), "Чанк X", -1875000, 1875000, 0);
        int cz = checkBoundedInt(body.get("cz"), "Чанк Z", -1875000, 1875000, 0);
        int y1 = checkBoundedInt(body.get("minY"), "Низ", -2048, 2048, -64);
        // Heights default to -64..319 when not given, and equal bounds are allowed.
        int y2 = checkBoundedInt(body.get("maxY"), "Верх", -2048, 2048, 319);
        if (y2 < y1) {
            throw ApiException.badRequest("Низ выше верха");
        }
        String action = JsonValues.requireString(body, "action", true);
        List commands = switch (action) {
            case "redstone" -> ServerLogUtils.buildClearCommands(world, cx, cz, y1, y2);
            case "kill" -> ServerLogUtils.buildKillCommand(world, cx, cz, y1, y2);
            default -> throw ApiException.badRequest("Неизвестное действие");
        };
        if (!ServerDiscovery.isOnline(server)) {
            throw new ApiException(409, "offline",
                    "Сервер выключен: команды выполняются на работающем сервере");
        }
        List results = new ArrayList();
        // Commands run one after another with a 20 s timeout each, and their results are collected
        // in order.
        for (Object command : commands) {
            results.add(runCommandWithTimeout(server, String.valueOf(command), 20_000));
        }
        recordIncident(server.name(), "lag-fix", "info",
                (action.equals("kill") ? "Убраны сущности" : "Выломан редстоун")
                        + " в чанке " + cx + ", " + cz, "Мир " + world + ", команд: " + commands.size(),
                Map.of(), null);
        return Map.of("results", results);
    }

    // --- Снимки ---

    Map createSnapshot(Map body) throws IOException {
        ServerInfo server = resolveServer(body);
        // scope defaults to full and must be one of ServerLogUtils.SCOPES. plugin is optional and
        // passed on as given.
        String scope = body.get("scope") instanceof String ? (String) body.get("scope") : "full";
        String plugin = body.get("plugin") instanceof String ? (String) body.get("plugin") : null;
        if (!ServerLogUtils.SCOPES.contains(scope)) {
            throw ApiException.badRequest("Неизвестный вид снимка");
        }
        // Checks serverControl's lock. runAsync separately rejects a second job of this class on
        // the same server.
        if (Boolean.TRUE.equals(serverControl.getStatus(server.name()).get("locked"))) {
            throw new ApiException(409, "busy", "Сервер занят другой операцией");
        }
        runAsync(server.name(), "snapshot", job -> {
            Map result = snapshots.createSnapshot(server, "manual", scope, plugin,
                    readMysqlConnections(server.name()), step -> job.message = step);
            // Old snapshots are pruned right after a successful snapshot, and the number removed
            // goes into the job message.
            int removed = snapshots.pruneSnapshots(server.name());
            job.result = result;
            job.message = "Снимок готов" + (removed > 0 ? ", старых убрано: " + removed : "");
        });
        return buildStatus(server.name());
    }

    /** Путь к zip снимка для скачивания; имя снимка сначала проверяется. */
    Path snapshotZipPath(String serverName, String name) throws IOException {
        // A null serverName becomes an empty body, so resolveServer sees no server field.
        ServerInfo server = resolveServer(serverName == null ? Map.of() : Map.of("server", serverName));
        snapshots.readSnapshot(server.name(), name); // проверка имени снимка
        // Only the path to name.zip is returned; the caller opens the file.
        return snapshots.getSnapshotDir(server.name()).resolve(name + ".zip");
    }

    Map deleteSnapshot(Map body) throws IOException {
        ServerInfo server = resolveServer(body);
        requireConfirm(body);
        String name = JsonValues.requireString(body, "name", true);
        snapshots.readSnapshot(server.name(), name); // проверка имени снимка
        // Any unfinished job on the server blocks deletion, not only snapshot jobs, so a running
        // snapshot or restore does not lose a file partway through.
        JobStatus running = (JobStatus) jobs.get(server.name());
        if (running != null && running.finishedAt == null) {
            throw new ApiException(409, "busy", "Идёт работа со снимками, подождите");
        }
        // The archive and its metadata are removed separately, and a missing one is not an error.
        Files.deleteIfExists(snapshots.getSnapshotDir(server.name()).resolve(name + ".zip"));
        Files.deleteIfExists(snapshots.getSnapshotDir(server.name()).resolve(name + ".json"));
        logger.appendLine("Защита: снимок " + server.name() + " " + name + " удалён из панели");
        return buildStatus(server.name());
    }

    /** Откат из снимка: сервер останавливается, на время отката ставится замок. */
    Map restoreSnapshot(Map body) throws IOException {
        // Runs as one job: stop the server if it is running, lock it, take a safety snapshot of
        // the same scope, restore, prune, release the lock, resume the watchdog, then start.
        // Validation and confirmation happen before the job, and the method returns the status
        // before the restore is done.
        ServerInfo server = resolveServer(body);
        requireConfirm(body);
        String name = JsonValues.requireString(body, "name", true);
        String scope = JsonValues.requireString(body, "scope", true);
        String plugin = body.get("plugin") instanceof String ? (String) body.get("plugin") : null;
        snapshots.readSnapshot(server.name(), name); // проверка имени снимка
        if (!ServerLogUtils.SCOPES.contains(scope)) {
            throw ApiException.badRequest("Неизвестный вид отката");
        }
        runAsync(server.name(), "restore", job -> {
            String serverName = server.name();
            if (Boolean.TRUE.equals(serverControl.getStatus(serverName).get("running"))) {
                job.message = "Останавливаю сервер";
                // The stop is requested before the lock is taken. waitForStop blocks until the
                // server is down, or fails after five minutes, in which case the job fails with
                // nothing changed.
                serverControl.applyAction(Map.of("server", serverName, "action", "stop", "confirm", true));
                waitForStop(serverName);
            }
            // While the lock is held, maybeSnapshot and createSnapshot skip the server, and its
            // lock message tells the page why a start is refused.
            serverControl.acquireLock(serverName, "protect", "Идёт откат из снимка. "
                    + "Запуск станет доступен, когда он закончится");
            String safetyName = null;
            try {
                // Перед откатом сохраняем текущее состояние
                job.message = "Страховочный снимок текущего состояния";
                // The MySQL connection list is read once and used for the safety snapshot, the
                // restore and any return, so all three see the same databases.
                List excluded = readMysqlConnections(serverName);
                try {
                    Map safety = snapshots.createSnapshot(server, "safety", scope, plugin,
                            excluded, step -> job.message = "Страховка: " + step);
                    safetyName = String.valueOf(safety.get("name"));
                } catch (ApiException exception) {
                    if (!"empty".equals(exception.code)) {
                        throw exception;
                    }
                    // Страховать нечего — откат идёт без страховочного снимка
                }
                try {
                    // job.result holds the safety snapshot's name (an empty string when there is
                    // none) and the notes returned by restoreSnapshot.
                    job.result = Map.of("safety", safetyName == null ? "" : safetyName, "notes",
                            snapshots.restoreSnapshot(server, name, scope, plugin,
                                    excluded, step -> job.message = step));
                } catch (IOException | RuntimeException exception) {
                    // При сбое возвращаем состояние из страховочного снимка
                    if (safetyName != null) {
                        job.message = "Откат сорвался, возвращаю как было";
                        // If the return itself throws, that error replaces the one below. Either
                        // way the job fails, finally releases the lock, and the server is not
                        // started again.
                        snapshots.restoreSnapshot(server, safetyName, scope, plugin,
                                excluded, step -> job.message = "Возврат: " + step);
                    }
                    throw new IOException("Откат не удался: " + exception.getMessage()
                            + (safetyName != null ? ". Сервер возвращён как был до отката" : ""));
                }
                // Pruning runs only after a successful restore.
                snapshots.pruneSnapshots(serverName);
            } finally {
                // Runs on success and on failure alike, so a failed restore does not leave the
                // server locked.
                serverControl.releaseLock(serverName);
            }
            // Автоподъём снова следит за сервером
            suspensions.resume(serverName);
            job.message = "Запускаю сервер";
            // The start is requested without waiting; the job ends once the command has been
            // issued.
            serverControl.applyAction(Map.of("server", serverName, "action", "start"));
            job.message = "Откат выполнен, сервер запускается";
            // Recorded only on success; failures become restore-failed incidents through runAsync.
            recordIncident(serverName, "restored", "info", "Откат из снимка " + name,
                    "Откачено: " + scopeLabel(scope, plugin)
                            + (safetyName == null ? "" : ". Страховка до отката: " + safetyName),
                    Map.of(), null);
        });
        return buildStatus(server.name());
    }

    private static String scopeLabel(String scope, String plugin) {
        // Label for incident text. Unknown scopes are shown as given, and plugin scopes include
        // the plugin name as passed.
        return switch (scope) {
            case "full" -> "весь сервер";
            case "worlds" -> "миры";
            case "plugins" -> "все плагины";
            case "configs" -> "настройки";
            case "plugin" -> "плагин " + plugin;
            case "plugin-db" -> "база плагина " + plugin;
            case "dbs" -> "все базы";
            default -> scope;
        };
    }

    private void waitForStop(String serverName) throws IOException {
        // Polls the status once per second for up to 300 s. It returns once step is not stopping
        // and running is not true. A step of failed ends with an error carrying the status
        // message, and an interrupt restores the flag and fails the job.
        long deadline = System.currentTimeMillis() + 300_000;
        while (System.currentTimeMillis() < deadline) {
            Map status = serverControl.getStatus(serverName);
            String step;
            if ((step = String.valueOf(status.get("step"))).equals("failed")) {
                throw new IOException("Сервер не остановился: " + status.get("message"));
            }
            if (!step.equals("stopping") && !Boolean.TRUE.equals(status.get("running"))) {
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Прервано");
            }
        }
        throw new IOException("Сервер не остановился за 5 минут");
    }

    /** Оператор разобрался с падением — автоподъём снова поднимает сервер. */
    Map resetCrashes(Map body) throws IOException {
        // Resumes the watchdog first, then clears the crash history and alert time under the
        // instance monitor, the same monitor that onServerEvent holds. The next crash series is
        // then judged from scratch and can alert at once.
        ServerInfo server = resolveServer(body);
        suspensions.resume(server.name());
        MetricsState metrics = (MetricsState) serverStates.computeIfAbsent(server.name(), name -> new MetricsState());
        synchronized (this) {
            metrics.crashTimes.clear();
            metrics.lastCrashAlert = 0;
        }
        logger.appendLine("Защита: автоподъём " + server.name() + " снова поднимает сервер");
        return buildStatus(server.name());
    }

    /**
     * Watchdog callback, synchronized on the instance so its crash history updates do not
     * interleave with resetCrashes. Events other than crashed, hung, paused and failed are
     * ignored.
     */
    private synchronized void onServerEvent(Map event) {
        String serverName = String.valueOf(event.get("server"));
        String kind = String.valueOf(event.get("kind"));
        if (!Set.of("crashed", "hung", "paused", "failed").contains(kind)) {
            return;
        }
        MetricsState metrics = (MetricsState) serverStates.computeIfAbsent(serverName, name -> new MetricsState());
        long now = System.currentTimeMillis();
        // paused adds no crash time but counts as a loop by itself.
        if (!kind.equals("paused")) {
            metrics.crashTimes.addLast(now);
        }
        // Example with crashCount 3 and crashMinutes 10: the window is 600,000 ms, and
        // isRateExceeded receives the crash times, now, 3 and that window.
        long windowMs = settings.crashMinutes * 60_000L;
        boolean loop = ServerLogUtils.isRateExceeded(metrics.crashTimes, now, settings.crashCount, windowMs)
                || kind.equals("paused");
        // Alerts are spaced by the crash window, not by the 30-minute incident cooldown, because
        // this incident has no rate key.
        if (!loop || now - metrics.lastCrashAlert < windowMs) {
            return;
        }
        metrics.lastCrashAlert = now;
        // The oldest stored crash time marks where the failures began; a snapshot from before it
        // is offered as the one to return to.
        long firstFailureMs = metrics.crashTimes.isEmpty() ? now : metrics.crashTimes.peekFirst();
        // The watchdog is suspended before the incident is written, so it stops restarting the
        // server while the operator investigates.
        suspensions.suspend(serverName);
        Map extra = new LinkedHashMap();
        try {
            String snapshot;
            if ((snapshot = ServerLogUtils.findLatestBackupBefore(
                    SnapshotService.toSnapshotInfos(snapshots.listSnapshots(serverName)), firstFailureMs)) != null) {
                extra.put("snapshot", snapshot);
            }
        } catch (IOException exception) {
            // подсказка о снимке необязательна
        }
        recordIncident(serverName, "crashloop", "danger",
                "Сервер падает раз за разом",
                metrics.crashTimes.size() + " падений за " + settings.crashMinutes + " мин. Автоподъём больше не"
                        + " поднимает его, чтобы не испортить мир." + (extra.containsKey("snapshot")
                        ? " Можно откатить на последний хороший снимок " + extra.get("snapshot") + "."
                        : " Хорошего снимка до падений нет.")
                        + " Посмотрите журнал сервера: чаще всего виноват последний поставленный плагин",
                extra, null);
    }

    // --- MySQL: подключения к базам для снимков ---

    private Path mysqlConfigPath(String serverName) {
        // One JSON file per server under protect, named from the sanitised server name.
        return protectDir.resolve("mysql-" + SnapshotService.sanitizeFileName(serverName) + ".json");
    }

    /**
     * Any read or parse failure yields an empty list, so callers get no connections instead of an
     * error. Entries that are not objects are skipped.
     */
    private List readMysqlConnections(String serverName) {
        try {
            Path file;
            if (!Files.isRegularFile(file = mysqlConfigPath(serverName))) {
                return List.of();
            }
            List result = new ArrayList();
            Object data;
            if ((data = Json.parse(Files.readString(file, StandardCharsets.UTF_8))) instanceof List) {
                for (Object element : (List) data) {
                    if (element instanceof Map) {
                        result.add(JsonValues.toJsonObject((Map) element));
                    }
                }
            }
            return result;
        } catch (IOException | RuntimeException exception) {
            return List.of();
        }
    }

    /** Наружу уходят только имена баз, без логинов и паролей. */
    private List listDatabases(String serverName) {
        List result = new ArrayList();
        for (Map connection : (List<Map>) readMysqlConnections(serverName)) {
            result.add(String.valueOf(connection.get("database")));
        }
        return result;
    }

    /** Сохранить список подключений целиком; пустой список удаляет файл. */
    Map saveMysqlConfig(Map body) throws IOException {
        // Replaces the whole list. Each entry needs a database name matching
        // [A-Za-z0-9_$][A-Za-z0-9_$-]*, a host and a user; the port defaults to 3306 and the
        // password to an empty string. A later entry naming an already listed database is dropped,
        // and more than 32 distinct entries is an error, checked as entries are added.
        ServerInfo server = resolveServer(body);
        List list = new ArrayList();
        Object listObject;
        if ((listObject = body.get("list")) instanceof List) {
            for (Object element : (List) listObject) {
                Map source;
                String database;
                if (!(database = JsonValues.requireString(source = JsonValues.toJsonObject(element), "database", true))
                        .matches("[A-Za-z0-9_$][A-Za-z0-9_$-]*")) {
                    throw ApiException.badRequest("Неверное имя базы");
                }
                Map connection = new LinkedHashMap();
                connection.put("host", JsonValues.requireString(source, "host", true));
                Object portObject;
                connection.put("port", (portObject = source.get("port")) instanceof Number
                        ? ((Number) portObject).intValue() : 3306);
                connection.put("user", JsonValues.requireString(source, "user", true));
                Object passwordObject;
                connection.put("password", (passwordObject = source.get("password"))
                        instanceof String ? (String) passwordObject : "");
                connection.put("database", database);
                // Duplicates compare the database name exactly, so Game and game count as two
                // entries.
                if (list.stream().noneMatch(existing -> ((Map) existing).get("database").equals(database))) {
                    list.add(connection);
                }
                if (list.size() > 32) {
                    throw ApiException.badRequest("Слишком много баз");
                }
            }
        }
        Path file = mysqlConfigPath(server.name());
        if (list.isEmpty()) {
            Files.deleteIfExists(file);
        } else {
            // writeFileAtomic restricts the file to owner read and write, which matters here
            // because the entries hold passwords.
            writeFileAtomic(file, Json.serialize(list));
        }
        return buildStatus(server.name());
    }

    // --- Происшествия: повторяемые не чаще раза в 30 минут ---

    private boolean shouldNotify(String serverName, String kind) {
        // Records the time only when it returns true, so the suppression is measured from the last
        // allowed incident. Example: allowed at 10:00, refused at 10:20, allowed again at 10:31.
        long now = System.currentTimeMillis();
        Long last;
        if ((last = (Long) cooldowns.get(serverName + "|" + kind)) != null && now - last < INCIDENT_RATE_MS) {
            return false;
        }
        cooldowns.put(serverName + "|" + kind, now);
        return true;
    }

    private void recordIncident(String serverName, String kind, String level, String title,
                                String text, Map extra, String rateSuffix) {
        // A non-null rate key is first passed through shouldNotify, except for kind lag. checkTps
        // has already called shouldNotify for lag, and a second call would be refused by the entry
        // it just made. A null rate key records every call.
        if (rateSuffix != null && !kind.equals("lag") && !shouldNotify(serverName, rateSuffix)) {
            return;
        }
        Map incident = new LinkedHashMap();
        // Takes 12 characters of a random UUID (eight hex digits, a hyphen and three more), which
        // fits the pattern closeIncident accepts.
        incident.put("id", UUID.randomUUID().toString().substring(0, 12));
        incident.put("time", nowIso());
        incident.put("server", serverName);
        incident.put("kind", kind);
        incident.put("level", level);
        incident.put("title", title);
        incident.put("text", text);
        // extra is added last, so its keys may add to or replace the standard fields.
        incident.putAll(extra);
        // Adding to memory and appending to the file share the incidents lock, so the file order
        // matches memory and a rewrite sees a stable deque.
        synchronized (incidents) {
            incidents.addLast(incident);
            while (incidents.size() > INCIDENT_KEPT) {
                incidents.removeFirst();
            }
            appendIncident(incident);
        }
        logger.appendLine("Защита: " + serverName + ": " + title);
        // info incidents are only logged; warn and danger also go to Telegram, subject to its
        // hourly limit.
        if (!level.equals("info")) {
            notifyTelegram("⚠ " + serverName + ": " + title + "\n" + text);
        }
    }

    /** Из обновлений плагинов: подсказка и о неудаче, и о возврате. */
    void notifyPluginUpdate(String serverName, String plugin, String text, boolean failed) {
        // Both outcomes are above info, so both reach Telegram. There is no rate key, so every
        // call is recorded.
        recordIncident(serverName, "plugin-update", failed ? "danger" : "warn",
                "Обновление " + plugin + ": " + (failed ? "нужна помощь" : "вернули прежнюю версию"),
                text, Map.of("plugin", plugin), null);
    }

    /** Пометить происшествие закрытым. */
    Map closeIncident(Map body) throws IOException {
        String id = JsonValues.requireString(body, "id", true);
        // Any id of 1 to 40 hex digits and hyphens is accepted, whether or not such an incident
        // exists. The close is kept in memory and also written as a close line to incidents.log.
        if (!id.matches("[0-9a-f-]{1,40}")) {
            throw ApiException.badRequest("Неверное происшествие");
        }
        closedIncidents.add(id);
        synchronized (incidents) {
            appendIncident(Map.of("close", id));
        }
        // A non-empty server field limits the returned status to that server; otherwise incidents
        // from all servers are returned.
        return buildStatus(body.get("server") instanceof String && !((String) body.get("server")).isEmpty()
                ? (String) body.get("server") : null);
    }

    /**
     * Appends one JSON line. When the file passes 2 MiB it is rewritten from memory. Write errors
     * are swallowed, so the incident still stays in memory and in the agent log.
     */
    private void appendIncident(Map incident) {
        try {
            Files.createDirectories(protectDir);
            Files.writeString(incidentsLog, Json.serialize(incident) + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (Files.size(incidentsLog) > INCIDENT_RATE_LOG_MAX) {
                rewriteIncidentLog();
            }
        } catch (IOException exception) {
            // ошибка записи журнала не мешает работе
        }
    }

    /**
     * Rebuilds the log from the deque through a temp file and a move, writing a close line after
     * each closed incident. Incidents beyond the 300 kept, and their close lines, do not reach the
     * new file.
     */
    private void rewriteIncidentLog() throws IOException {
        Path temp = incidentsLog.resolveSibling("incidents.log.tmp");
        StringBuilder content = new StringBuilder();
        for (Object element : incidents) {
            Map incident = (Map) element;
            content.append(Json.serialize(incident)).append('\n');
            if (closedIncidents.contains(String.valueOf(incident.get("id")))) {
                content.append(Json.serialize(Map.of("close", incident.get("id")))).append('\n');
            }
        }
        Files.writeString(temp, content.toString(), StandardCharsets.UTF_8);
        Files.move(temp, incidentsLog, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Replays incidents.log line by line: close lines add to the closed set, and other objects
     * join the deque, trimmed to the newest 300. It runs from the constructor before start and
     * before the listener is attached, so it takes no lock.
     */
    private void loadIncidents() {
        try {
            if (!Files.isRegularFile(incidentsLog)) {
                return;
            }
            for (String line : Files.readAllLines(incidentsLog, StandardCharsets.UTF_8)) {
                try {
                    Object data;
                    if ((data = Json.parse(line)) instanceof Map) {
                        Map record = (Map) data;
                        Object closed;
                        if ((closed = record.get("close")) instanceof String) {
                            String id = (String) closed;
                            closedIncidents.add(id);
                        } else {
                            incidents.addLast(JsonValues.toJsonObject(record));
                            while (incidents.size() > INCIDENT_KEPT) {
                                incidents.removeFirst();
                            }
                        }
                    }
                } catch (RuntimeException exception) {
                    // битая строка журнала пропускается
                }
            }
        } catch (IOException exception) {
            logger.appendLine("Защита: журнал происшествий не прочитан: " + exception.getMessage());
        }
    }

    // --- Телеграм: ключ бота, чат, потолок отправок в час, отправка в отдельном потоке ---

    private void notifyTelegram(String text) {
        // Settings and key are copied once, so the queued task sends with the pair seen here even
        // if they change before it runs.
        ProtectSettings current = settings;
        String token = telegramToken;
        if (!current.telegram || token == null || current.chat == null) {
            return;
        }
        synchronized (telegramSent) {
            long now = System.currentTimeMillis();
            // Sliding one-hour window: entries older than 3,600,000 ms are dropped, then a 21st
            // message within the hour is discarded without queuing. Example: with 20 sends
            // starting at 09:10, an incident at 09:50 is skipped; at 10:11 the 09:10 entry has
            // expired and one slot is free again.
            while (!telegramSent.isEmpty() && now - (Long) telegramSent.peekFirst() > 3600_000L) {
                telegramSent.removeFirst();
            }
            if (telegramSent.size() >= 20) {
                return;
            }
            telegramSent.addLast(now);
        }
        // Sending happens off the caller's thread, and the outcome only updates telegramError and
        // the log.
        telegramExecutor.submit(() -> {
            try {
                TelegramApi.sendMessage(token, current.chat, "Cloud Panel\n" + text);
                telegramError = null;
            } catch (IOException exception) {
                telegramError = exception.getMessage();
                logger.appendLine("Защита: оповещение в Телеграм не ушло: " + exception.getMessage());
            }
        });
    }

    Map updateTelegram(Map body) throws IOException, InterruptedException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Serialised on its own lock object rather than the instance monitor.
        synchronized (lock) {
            return applyTelegramUpdate(body);
        }
    }

    private Map applyTelegramUpdate(Map body) throws IOException, InterruptedException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Rules for token and chat: an absent key keeps the current value and null or blank clears
        // it. Anything else is stripped and must pass the TelegramApi format check, or the request
        // fails with 400 before anything is saved.
        ProtectSettings current = settings;
        String token = telegramToken;
        String chat = current.chat;
        if (body.containsKey("token")) {
            Object tokenObject;
            if ((tokenObject = body.get("token")) == null || (tokenObject instanceof String && ((String) tokenObject).isBlank())) {
                token = null;
            } else {
                String tokenText;
                if (!(tokenObject instanceof String) || !TelegramApi.isValidToken(tokenText = ((String) tokenObject).strip())) {
                    throw ApiException.badRequest("Ключ бота выглядит так: 123456789:AA… — его выдаёт @BotFather");
                }
                token = tokenText.strip();
            }
        }
        if (body.containsKey("chat")) {
            Object chatObject;
            if ((chatObject = body.get("chat")) == null || (chatObject instanceof String && ((String) chatObject).isBlank())) {
                chat = null;
            } else {
                String chatText;
                if (!(chatObject instanceof String) || !TelegramApi.isChatId(chatText = ((String) chatObject).strip())) {
                    throw ApiException.badRequest("Номер чата — число, например 123456789");
                }
                chat = chatText.strip();
            }
        }
        // discover asks Telegram for the chat through getChatId and overrides any chat given in
        // the same request. A network error becomes 502, and no chat found becomes 404.
        if (Boolean.TRUE.equals(body.get("discover"))) {
            if (token == null) {
                throw ApiException.badRequest("Сначала впишите ключ бота");
            }
            try {
                chat = TelegramApi.getChatId(token);
            } catch (IOException exception) {
                throw new ApiException(502, "telegram", exception.getMessage());
            }
            if (chat == null) {
                throw new ApiException(404, "telegram", "Бот ещё не получал сообщений."
                        + " Напишите ему /start и нажмите снова");
            }
        }
        // Without a key, Telegram is forced off and the key file is deleted. The file is rewritten
        // only when the key differs from the stored one.
        boolean enabled = body.containsKey("enabled") ? Boolean.TRUE.equals(body.get("enabled")) : current.telegram;
        if (token == null) {
            Files.deleteIfExists(telegramTokenFile);
            enabled = false;
        } else if (!token.equals(telegramToken)) {
            writeFileAtomic(telegramTokenFile, token);
        }
        telegramToken = token;
        // Other settings are carried over unchanged; only the Telegram enabled flag and the chat
        // come from this request.
        saveSettings(new ProtectSettings(current.backups, current.everyHours, current.crashCount, current.crashMinutes,
                current.lagWatch, current.tpsBelow, current.lagAuto, current.floodPerMinute, enabled, chat));
        // Saving clears the last error. The optional test below runs after saving, so a failed
        // test still keeps the new settings and sets the error again.
        telegramError = null;
        if (Boolean.TRUE.equals(body.get("test"))) {
            if (telegramToken == null || chat == null) {
                throw ApiException.badRequest("Нужны ключ бота и чат");
            }
            try {
                // The test is sent synchronously on the request thread, unlike notifyTelegram, and
                // it is not counted against the hourly limit.
                TelegramApi.sendMessage(telegramToken, chat,
                        "Cloud Panel: проверка оповещений. Если вы это читаете — всё работает");
            } catch (IOException exception) {
                telegramError = exception.getMessage();
                throw new ApiException(502, "telegram", exception.getMessage());
            }
        }
        logger.appendLine("Защита: Телеграм " + (enabled ? "включён" : "выключен")
                + (telegramToken == null ? ", ключа нет" : ""));
        return buildStatus(null);
    }

    /**
     * Writes name.tmp next to the target, restricts it to owner read and write, then moves it over
     * the target. Permissions are thus set before the content takes its final name, and a reader
     * does not see a half-written file. If restricting fails or is unsupported, this is logged and
     * the move still happens.
     */
    private void writeFileAtomic(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, content, StandardCharsets.UTF_8);
        try {
            FilePermissions.restrictToOwnerReadWrite(temp);
        } catch (IOException | UnsupportedOperationException exception) {
            logger.appendLine("Защита: права на файл не поставлены: " + exception.getMessage());
        }
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    // --- Фоновые работы: одна работа на сервер, опрос в браузере ---

    private void runAsync(String serverName, String kind, JobAction action) {
        // Registers the job atomically through jobs.compute. An unfinished job for the server
        // makes compute throw a 409 ApiException and leaves the old entry in place; a finished one
        // is replaced. The work then runs on its own daemon thread named protect-<kind>-<server>.
        JobStatus job = new JobStatus(kind);
        jobs.compute(serverName, (BiFunction<String, JobStatus, JobStatus>) (name, existing) -> {
            if (existing != null && existing.finishedAt == null) {
                throw new ApiException(409, "busy", "На сервере уже идёт: "
                        + operationLabel(existing.kind) + ". Подождите");
            }
            return job;
        });
        Thread thread = new Thread(() -> {
            try {
                // Success and failure both set step. finishedAt is set last, in finally, and that
                // is what lets the next runAsync or deleteSnapshot proceed.
                action.run(job);
                job.step = "done";
            } catch (Exception exception) {
                job.step = "failed";
                job.error = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
                job.message = job.error;
                logger.appendLine("Защита: " + operationLabel(kind) + " " + serverName + " не вышел: " + job.error);
                // Lag scans fail without an incident; other kinds add a <kind>-failed warn
                // incident, for example restore-failed.
                if (!kind.equals("lag")) {
                    recordIncident(serverName, kind + "-failed", "warn",
                            operationLabel(kind) + " не удался", job.error, Map.of(), null);
                }
            } finally {
                job.finishedAt = nowIso();
            }
        }, "protect-" + kind + "-" + serverName);
        thread.setDaemon(true);
        thread.start();
    }

    private Map runCommand(ServerInfo server, String command) {
        return runCommandWithTimeout(server, command, 60_000);
    }

    /**
     * Tries RCON when it is enabled and returns its reply if ok. Otherwise, and for servers
     * without RCON, sendCommandWithTimeout is used with the same timeout.
     */
    private Map runCommandWithTimeout(ServerInfo server, String command, int timeoutMs) {
        if (server.rconEnabled()) {
            Map result = serverManager.sendCommandNoOutput(server.name(), command, timeoutMs);
            if (Boolean.TRUE.equals(result.get("ok"))) {
                return result;
            }
        }
        return serverManager.sendCommandWithTimeout(server.name(), command, timeoutMs);
    }

    private static String operationLabel(String kind) {
        // Unknown kinds are shown as given.
        return switch (kind) {
            case "snapshot" -> "Снимок";
            case "restore" -> "Откат";
            case "lag" -> "Поиск лаг-машин";
            default -> kind;
        };
    }

    // --- Общее ---

    private ServerInfo resolveServer(Map body) {
        ServerInfo server;
        // Only servers of type paper pass; any other type gets a 400 explaining that snapshots and
        // rollback apply to game servers.
        if (!(server = serverManager.findServer(JsonValues.requireString(body, "server", true))).type().equals("paper")) {
            throw ApiException.badRequest("Это прокси: снимки и откат делаются для игровых серверов");
        }
        return server;
    }

    private static void requireConfirm(Map body) {
        // Confirmation must be JSON true; anything else, including the string "true", gives 409
        // with code confirm.
        if (!Boolean.TRUE.equals(body.get("confirm"))) {
            throw new ApiException(409, "confirm", "Нужно подтверждение");
        }
    }

    private static boolean hasPlugin(ServerInfo server, String pluginName) {
        Path pluginsDir;
        // A folder plugins/<name> counts, or a jar in plugins whose lower-cased file name starts
        // with the lower-cased plugin name, for example luckperms-bukkit.jar for LuckPerms. A
        // missing or unreadable plugins folder makes Files.list throw, which gives false.
        if (Files.isDirectory((pluginsDir = server.directory().resolve("plugins")).resolve(pluginName))) {
            return true;
        }
        try (Stream<Path> entries = Files.list(pluginsDir)) {
            String needle = pluginName.toLowerCase(Locale.ROOT);
            return entries.anyMatch(entry -> {
                String entryName;
                if ((entryName = entry.getFileName().toString().toLowerCase(Locale.ROOT)).endsWith(".jar")
                        && entryName.startsWith(needle)) {
                    return true;
                }
                return false;
            });
        } catch (IOException exception) {
            return false;
        }
    }

    static String nowIso() {
        // Local time with offset, truncated to whole seconds. It is used for incident times, job
        // end times and scan times.
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Настройки защиты; поля читаются напрямую. */
    private record ProtectSettings(boolean backups, int everyHours, int crashCount, int crashMinutes,
                                   boolean lagWatch, double tpsBelow, boolean lagAuto, int floodPerMinute,
                                   boolean telegram, String chat) {
    }
}
