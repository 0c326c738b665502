package ru.obrevo.panel.agent;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Единая точка входа API: проверяет токен, находит метод службы по методу и пути запроса
 * ({@code GET /servers/console}, {@code POST /servers/command}) и отвечает JSON. Службы создаются
 * здесь один раз; потоки запускает Agent.
 */
final class ApiRouter {
    /** Ответ уже отправлен самой службой (скачивание файла). */
    private static final Object SENT = new Object();

    private final Map<String, Route> routes = new HashMap<>();
    private final TokenRateLimiter limiter;
    private final FileLogger logger;
    private final ServerDiscovery discovery;
    private final ServerController controller;
    private final Watchdog watchdog;
    private final RestartScheduler schedule;
    private final ProtectService protect;
    private final FileOperationService files;
    private final FileBrowser browser;
    private final FileChunks chunks = new FileChunks();
    private final ZipReader zips;
    private final TrashManager trash;
    private final WorldScanner worlds;
    private final PlayerCollector players;
    private final IocScanner iocScanner;
    private final BackupService backups;
    private final WipeManager wipe;
    private final EventLog vk;
    private final CatalogFeed catalog;
    private final PluginUploader uploader;
    private final PluginSourceDownloader modrinth;
    private final PluginUpdater pluginUpdates;
    private final ServerProvisioner provisioner;

    ApiRouter(PathGuard guard, Path dataDir, String token, FileLogger logger) throws IOException {
        this.limiter = new TokenRateLimiter(token);
        this.logger = logger;
        this.discovery = new ServerDiscovery(guard);
        WatchStateStore watchStates = new WatchStateStore(dataDir, logger);
        this.controller = new ServerController(discovery, watchStates);
        this.watchdog = new Watchdog(dataDir, discovery, controller, watchStates, logger);
        this.schedule = new RestartScheduler(dataDir, discovery, controller, logger);
        // After the watchdog: it registers itself as the watchdog's crash listener.
        this.protect = new ProtectService(dataDir, discovery, controller, watchStates, watchdog, logger);
        this.files = new FileOperationService(guard, new TransactionStore(dataDir.resolve("history")),
                discovery::sendCommand);
        files.setServerGate(controller);
        this.browser = new FileBrowser(guard, dataDir.resolve("file-trash"));
        this.zips = new ZipReader(guard);
        this.trash = new TrashManager(guard, dataDir, discovery, controller, watchStates, logger);
        this.worlds = new WorldScanner(guard, discovery);
        this.players = new PlayerCollector(guard, discovery);
        this.iocScanner = new IocScanner(guard, discovery, dataDir.resolve("jar-scan-cache"));
        this.backups = new BackupService(guard, discovery);
        // Built now: it puts start locks back on servers whose wipe was interrupted.
        this.wipe = new WipeManager(dataDir, guard.root, discovery, controller, logger);
        this.vk = new EventLog(dataDir, discovery, VkApi.create(), logger);
        this.catalog = new CatalogFeed(dataDir);
        // Jar changes through the file services wait for, and are refused during, a plugin update.
        files.setBackupHook(new PluginUpdateGuard(discovery, controller));
        this.uploader = new PluginUploader(guard, discovery, files, dataDir);
        this.modrinth = new PluginSourceDownloader(guard, discovery, uploader, dataDir);
        this.pluginUpdates = new PluginUpdater(guard, discovery, controller, modrinth, uploader, files, watchdog,
                protect, dataDir, logger, catalog);
        // Its work folder is under the data directory, on the root's file store, so a finished server moves in place.
        this.provisioner = new ServerProvisioner(guard, dataDir, discovery);

        LicenseVerifier verifier = new LicenseVerifier();
        Path licenseKey = dataDir.resolve("license.key");
        get("/info", query -> AgentInfo.buildInfo(verifier,
                Files.isRegularFile(licenseKey) ? Files.readString(licenseKey).strip() : null));
        get("/status", query -> StatusCollector.collectStatus(guard.root, discovery));
        get("/servers/console", query -> discovery.getStatus(query.get("server")));
        post("/servers/command", body -> discovery.sendCommand(
                JsonValues.requireString(body, "server", true), JsonValues.requireString(body, "command", true)));
        get("/servers/plugins", query -> discovery.listPlugins(query.get("server")));
        get("/servers/log", query -> LogReader.readLogChunk(guard, discovery.findServer(query.get("server")), query));
        get("/servers/live", query -> ServerStatus.status(discovery, discovery.findServer(query.get("server"))));
        get("/servers/power", query -> controller.getStatus(query.get("server")));
        post("/servers/power", controller::applyAction);
        get("/watchdog", query -> watchdog.getStatus());
        post("/watchdog", watchdog::applyConfig);
        get("/schedule", query -> schedule.getStatus());
        post("/schedule", schedule::updateSchedule);
        post("/files/batch", files::applyBatch);
        get("/files/history", query -> files.listHistory(HttpSupport.parseIntParam(query, "limit", 50, 300)));
        get("/files/history-entry", query -> files.readHistoryEntry(query.get("id")));
        post("/files/rollback", body -> files.rollback(JsonValues.requireString(body, "id", true),
                Boolean.TRUE.equals(body.get("ignoreConflicts"))));
        get("/files/list", query -> browser.listDirectory(query.getOrDefault("path", "")));
        download("/files/download", (exchange, query) -> browser.sendFile(exchange, query.get("path")));
        post("/files/read", body -> browser.readFiles(list(body, "paths")));
        get("/files/search", browser::search);
        post("/files/trash", body -> browser.moveToTrash(JsonValues.requireString(body, "path", true)));
        get("/files/chunks", query -> {
            Path file = guard.resolveRelative(query.get("path"));
            return chunks.describeFile(file.getFileName().toString(), file);
        });
        download("/files/chunk", (exchange, query) ->
                FileChunks.sendChunk(exchange, guard.resolveRelative(query.get("path")), query.get("offset")));
        get("/files/zip-list", zips::listEntries);
        post("/files/zip-read", body -> zips.readEntries(JsonValues.requireString(body, "path", true), list(body, "names")));
        post("/servers/delete", trash::deleteServer);
        get("/trash", query -> trash.listTrash());
        post("/trash/restore", trash::restoreServer);
        post("/trash/purge", trash::purgeServer);
        get("/worlds", query -> worlds.listWorlds(query.get("server")));
        get("/worlds/chunk", worlds::readChunk);
        get("/players", players::collectPlayers);
        get("/protect/jar", query -> iocScanner.inspectPluginJar(query.get("server"), query.get("file")));
        get("/protect/ioc", query -> iocScanner.scanForIndicators());
        get("/protect", query -> protect.buildStatus(query.get("server")));
        post("/protect/settings", protect::updateSettings);
        post("/protect/telegram", protect::updateTelegram);
        post("/protect/incidents/close", protect::closeIncident);
        post("/protect/deop", protect::deopPlayer);
        post("/protect/rollback-player", protect::rollbackPlayer);
        post("/protect/lag-scan", protect::lagScan);
        post("/protect/lag-fix", protect::fixLag);
        post("/protect/reset-crashes", protect::resetCrashes);
        post("/protect/mysql", protect::saveMysqlConfig);
        post("/protect/snapshots", protect::createSnapshot);
        post("/protect/snapshots/delete", protect::deleteSnapshot);
        post("/protect/snapshots/restore", protect::restoreSnapshot);
        get("/protect/snapshots/chunks", query -> chunks.describeFile(query.get("name"),
                protect.snapshotZipPath(query.get("server"), query.get("name"))));
        download("/protect/snapshots/chunk", (exchange, query) -> FileChunks.sendChunk(exchange,
                protect.snapshotZipPath(query.get("server"), query.get("name")), query.get("offset")));
        get("/backups/plugin-data", query -> backups.scanPluginData(query.get("server")));
        post("/backups/plugin-data", backups::createBackup);
        get("/wipe", query -> wipe.getStatus(query.get("server")));
        post("/wipe/baseline", wipe::createBaseline);
        post("/wipe", wipe::wipeWorlds);
        post("/wipe/restore", wipe::restoreBackup);
        post("/wipe/dismiss", wipe::dismissRecovery);
        post("/databases/check", DatabaseProbe::probeDatabase);
        get("/vk", query -> vk.getStatus());
        post("/vk/settings", vk::updateSettings);
        post("/vk/broadcast", body -> {
            synchronized (vk) {
                vk.getBroadcast().startBroadcast(body, vk.getGroupId(), vk.hasKey());
                return vk.getBroadcast().getStatus();
            }
        });
        post("/vk/broadcast/cancel", body -> {
            synchronized (vk) {
                vk.getBroadcast().cancelBroadcast();
                return vk.getBroadcast().getStatus();
            }
        });
        post("/vk/broadcast/settings", body -> {
            synchronized (vk) {
                vk.getBroadcast().updateSettings(body);
                return vk.getBroadcast().getStatus();
            }
        });
        post("/vk/broadcast/photo", vk::uploadPhoto);
        post("/vk/donations", vk::updateDonations);
        post("/vk/moderation", vk::updateModeration);
        post("/plugins/upload/start", uploader::startUpload);
        post("/plugins/upload/chunk", uploader::uploadChunk);
        post("/plugins/upload/finish", uploader::finishUpload);
        post("/plugins/upload/cancel", uploader::cancelUpload);
        post("/plugins/install", uploader::install);
        post("/plugins/modrinth", modrinth::modrinthRequest);
        get("/plugins/modrinth/version", query -> modrinth.version(query.get("id")));
        post("/plugins/modrinth/download", modrinth::download);
        get("/plugins/installed", query -> modrinth.installedPlugins(query.get("server")));
        get("/plugins/updates", query -> pluginUpdates.getStatus(query.get("server")));
        post("/plugins/updates/settings", pluginUpdates::updateSettings);
        post("/plugins/updates/apply", pluginUpdates::applyUpdate);
        post("/plugins/updates/rollback", pluginUpdates::rollbackToSnapshot);
        get("/plugins/catalog-feed", query -> catalog.status(Instant.now().getEpochSecond()));
        post("/plugins/catalog-feed", body -> catalog.acceptFeed(Base64.getDecoder().decode(
                JsonValues.requireString(body, "raw", true)), JsonValues.requireString(body, "sig", true),
                Instant.now().getEpochSecond()));
        get("/provision/options", query -> provisioner.getOptions());
        post("/provision", provisioner::startJob);
        get("/provision/job", query -> provisioner.getJob(query.get("id")));
        post("/provision/cancel", body -> provisioner.cancelJob(JsonValues.requireString(body, "id", true)));
    }

    RestartScheduler getSchedule() {
        return schedule;
    }

    Watchdog getWatchdog() {
        return watchdog;
    }

    ProtectService getProtect() {
        return protect;
    }

    PluginUpdater getPluginUpdates() {
        return pluginUpdates;
    }

    EventLog getVk() {
        return vk;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            if (!limiter.allowRequest(exchange)) {
                return;
            }
            Route route = routes.get(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            if (route == null) {
                throw new ApiException(404, "not_found", "Неизвестный запрос");
            }
            Object result = route.run(exchange);
            if (result != SENT) {
                HttpSupport.writeJson(exchange, 200, result);
            }
        } catch (ApiException e) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", e.code);
            body.put("message", e.getMessage());
            body.putAll(e.details);
            reply(exchange, e.status, body);
        } catch (IllegalArgumentException e) {
            reply(exchange, 400, Map.of("error", "bad_request",
                    "message", e.getMessage() == null ? "Неверный запрос" : e.getMessage()));
        } catch (NoSuchFileException e) {
            reply(exchange, 404, Map.of("error", "not_found", "message", "Файл не найден"));
        } catch (Exception e) {
            logger.appendLine("Ошибка запроса " + exchange.getRequestURI().getPath() + ": " + e);
            reply(exchange, 500, Map.of("error", "internal", "message", "Внутренняя ошибка агента"));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        // Once a service has started its own response, only closing the exchange is left.
        if (exchange.getResponseCode() == -1) {
            HttpSupport.writeJson(exchange, status, body);
        }
    }

    private void get(String path, QueryRoute route) {
        routes.put("GET " + path, exchange -> route.run(HttpSupport.parseQuery(exchange)));
    }

    private void download(String path, DownloadRoute route) {
        routes.put("GET " + path, exchange -> {
            route.run(exchange, HttpSupport.parseQuery(exchange));
            return SENT;
        });
    }

    /** Список строк из тела запроса. */
    @SuppressWarnings("unchecked")
    private static List<String> list(Map<String, Object> body, String key) {
        if (!(body.get(key) instanceof List<?> values) || !values.stream().allMatch(String.class::isInstance)) {
            throw ApiException.badRequest("Ожидался список строк " + key);
        }
        return (List<String>) values;
    }

    private void post(String path, BodyRoute route) {
        routes.put("POST " + path, exchange -> route.run(JsonValues.toJsonObject(HttpSupport.readJsonBody(exchange))));
    }

    private interface Route {
        Object run(HttpExchange exchange) throws Exception;
    }

    private interface QueryRoute {
        Object run(Map<String, String> query) throws Exception;
    }

    private interface DownloadRoute {
        void run(HttpExchange exchange, Map<String, String> query) throws Exception;
    }

    private interface BodyRoute {
        Object run(Map<String, Object> body) throws Exception;
    }
}
