/*
 * Scans the allowed root for folders that look like Minecraft backends or proxies, classifies each
 * as velocity, bungee or paper, and builds a ServerInfo from its config files. discover() is the
 * hub: findServer, and through it listPlugins, getStatus and command dispatch, rescans the disk on
 * every call. Manually registered servers are merged in after scanned ones, and each discover()
 * run recomputes the static set of folders whose ports collide. isOnline, isPortOrphaned and
 * dispatchCommand read that set so that a port answered by another folder's server is not credited
 * to this one. Status and commands try the in-process handler, then the managed process console,
 * then RCON.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

final class ServerDiscovery {
    /**
     * Matches a bind = "host:port" line in velocity.toml; the lazy host group stops at the colon
     * that is followed by digits and a quote, so bind = "[::]:25577" yields "[::]" and 25577.
     */
    private static final Pattern bindPattern = Pattern.compile(
            "(?m)^\\s*bind\\s*=\\s*[\"'](.*?):(\\d+)[\"']");
    private static final Pattern hostPattern = Pattern.compile(
            "(?m)^[\\s-]*host:\\s*['\"]?([^'\"\\s]*):(\\d+)");
    /**
     * Both this and serversPattern must match at column zero for a config.yml to count as a proxy
     * config.
     */
    private static final Pattern listenersPattern = Pattern.compile("(?m)^listeners:");
    private static final Pattern serversPattern = Pattern.compile("(?m)^servers:");
    private final PathGuard pathGuard;
    /**
     * Keyed by server name, so registering the same name again replaces the earlier entry;
     * concurrent because register and unregister may run alongside discover.
     */
    private final Map<String, ServerInfo> registered = new ConcurrentHashMap<>();
    /** Папки серверов, чей порт занят несколькими экземплярами (см. {@link #markSharedPorts}). */
    private static volatile Set<Path> sharedDirs = Set.of();

    ServerDiscovery(PathGuard pathGuard) {
        this.pathGuard = pathGuard;
    }

    /**
     * Works in two passes: first it collects recognised folders, then it assigns ids and reads
     * each config. A nested folder keeps its short name unless a root-level server or an earlier
     * candidate already holds it. For example, root/lobby and root/net/lobby give "lobby" and the
     * relative path of the second. Results depend on the order in which FileLister returns
     * entries.
     */
    List<ServerInfo> discover() {
        // Ошибка по отдельной папке её пропускает, а не рушит весь список.
        record Candidate(Path dir, String type) {}
        var candidates = new ArrayList<Candidate>();
        var nameCounts = new HashMap<String, Integer>();
        // Each listed entry is kept only if it is a directory the guard allows and detectType
        // recognises it.
        for (var entry : FileLister.listFiles(pathGuard.root, 2)) {
            try {
                if (!Files.isDirectory(entry) || !pathGuard.isAllowed(entry)) {
                    continue;
                }
                var type = detectType(entry);
                if (type == null) {
                    continue;
                }
                candidates.add(new Candidate(entry, type));
                nameCounts.merge(entry.getFileName().toString(), 1, Integer::sum);
            } catch (IOException | RuntimeException ignored) {
                // Нечитаемая папка пропускается.
            }
        }

        var servers = new ArrayList<ServerInfo>();
        var seen = new HashSet<String>();
        // Имена серверов, лежащих прямо в корне.
        var rootNames = new HashSet<String>();
        for (var candidate : candidates) {
            // A folder sits directly in the root when its relative path equals its own name. This
            // pass must finish before ids are assigned, so that a root-level folder keeps its
            // short name even if a nested namesake is listed first.
            if (pathGuard.relativize(candidate.dir).equals(candidate.dir.getFileName().toString())) {
                rootNames.add(candidate.dir.getFileName().toString());
            }
        }
        for (int i = 0; i < candidates.size(); i++) {
            var candidate = candidates.get(i);
            var shortName = candidate.dir.getFileName().toString();
            // Если имя папки уже занято, сервер получает относительный путь.
            var id = !pathGuard.relativize(candidate.dir).equals(shortName)
                    && (rootNames.contains(shortName) || seen.contains(shortName))
                    ? pathGuard.relativize(candidate.dir)
                    : shortName;
            // A candidate whose id is already taken is dropped rather than shadowing the first
            // one.
            if (!seen.add(id)) {
                continue;
            }
            try {
                var server = switch (candidate.type) {
                    case "velocity" -> readVelocityServer(id, candidate.dir);
                    case "bungee" -> readBungeeServer(id, candidate.dir);
                    default -> readPaperServer(id, candidate.dir);
                };
                servers.add(server);
            } catch (IOException | RuntimeException ignored) {
                // Releasing the id lets a later candidate or a registered server claim a name
                // whose config could not be read.
                seen.remove(id);
            }
        }
        // Зарегистрированные вручную — в общий список.
        for (var registeredServer : registered.values()) {
            // Registered servers come last, so a scanned server with the same name wins and the
            // registered one is hidden.
            if (seen.add(registeredServer.name)) {
                servers.add(registeredServer);
            }
        }
        // Runs after the registered servers are merged, so their ports are counted as well.
        markSharedPorts(servers);
        return servers;
    }

    /**
     * Запоминает папки серверов, у которых порт совпадает с портом другого сервера.
     */
    private static void markSharedPorts(List<ServerInfo> servers) {
        // Ports of zero or below are not counted. For example, two servers on 25565 and one on
        // 25566 give counts {25565:2, 25566:1}, and only the two folders on 25565 are marked.
        var portCounts = new HashMap<Integer, Integer>();
        for (var server : servers) {
            if (server.port > 0) {
                portCounts.merge(server.port, 1, Integer::sum);
            }
        }
        var shared = new HashSet<Path>();
        for (var server : servers) {
            // get cannot return null here, because the same port > 0 filter filled the map.
            if (server.port > 0 && portCounts.get(server.port) > 1) {
                shared.add(server.dir);
            }
        }
        // An immutable copy is published through the volatile field, so readers see a whole set.
        // The field is static, so the latest discover() of any instance decides.
        sharedDirs = Set.copyOf(shared);
    }

    /**
     * Answers from the most recent discover(); a folder not seen in that run reads as unshared.
     */
    static boolean hasSharedPort(ServerInfo server) {
        return sharedDirs.contains(server.dir);
    }

    /** Добавляет сервер в список зарегистрированных вручную. */
    void register(ServerInfo server) {
        registered.put(server.name, server);
    }

    void unregister(String name) {
        registered.remove(name);
    }

    /**
     * Each lookup rescans the disk through discover() and takes the first server with that exact
     * name; if none matches, the caller gets an ApiException with status 404.
     */
    ServerInfo findServer(String name) {
        return discover().stream()
                .filter(server -> server.name.equals(name))
                .findFirst()
                .orElseThrow(() -> new ApiException(404, "server", "Сервер не найден"));
    }

    /**
     * Вложенные папки сервера, которые сами выглядят как сервер или не читаются.
     */
    Set<Path> findStrayDirs(ServerInfo server) {
        // Walks the server folder to depth 2, skips the folder itself and, because NOFOLLOW_LINKS
        // is used, symlinked directories. A subfolder counts as stray if detectType recognises it
        // or throws while probing it.
        var strays = new HashSet<Path>();
        for (var entry : FileLister.listFiles(server.dir, 2)) {
            if (entry.equals(server.dir) || !Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            try {
                if (detectType(entry) != null) {
                    strays.add(entry);
                }
            } catch (IOException | RuntimeException ignored) {
                strays.add(entry);
            }
        }
        return strays;
    }

    Map<String, Object> listPlugins(String name) throws IOException {
        var server = findServer(name);
        // The plugins path is checked against the guard before PluginLoader reads it.
        var pluginsDir = pathGuard.checkInside(server.dir.resolve("plugins"));
        return Map.of(
                "plugins", PluginLoader.readEnabledPlugins(pluginsDir, server.type),
                "disabled", PluginLoader.readDisabledPlugins(pluginsDir, server.type));
    }

    Map<String, Object> getStatus(String name) {
        var server = findServer(name);
        // A server owned by the in-process agent is always reported online with the plugin
        // transport, and no probing is done.
        if (AgentHolder.isOwnedBy(server)) {
            return Map.of("server", server.name, "online", true, "canSend", true,
                    "transport", "plugin", "reason", "", "needsRestart", false);
        }
        var consoleAvailable = ManagedConsole.isConsoleAvailable(server);
        // An available console implies a running server, so the port probe is skipped in that
        // case.
        var online = consoleAvailable || isOnline(server);
        var canSend = consoleAvailable;
        var reason = "";
        // Reasons are chosen in order of cause: server down, RCON off (paper servers need
        // server.properties, proxies need a panel restart), blank password, then a failed RCON
        // login.
        if (!canSend) {
            if (!online) {
                reason = "Сервер выключен или ещё запускается.";
            } else if (!server.rconEnabled) {
                reason = server.type.equals("paper")
                        ? "RCON выключен. Включите его в server.properties и перезапустите сервер."
                        : "Для подключения консоли нужен перезапуск прокси через панель.";
            } else if (server.rconPassword.isBlank()) {
                reason = "Пароль RCON не задан в настройках сервера.";
            } else {
                try {
                    // Only a successful password check makes RCON count as a usable channel.
                    RconClient.verifyPassword(server.host, server.rconPort, server.rconPassword);
                    canSend = true;
                } catch (IOException ignored) {
                    reason = "RCON недоступен: проверьте порт, пароль и запуск сервера.";
                }
            }
        }
        // A restart is suggested only for a running server with no command channel and RCON turned
        // off.
        var needsRestart = online && !canSend && !server.rconEnabled;
        if (needsRestart) {
            var handle = RunningServerDetector.findServer(server);
            var unit = handle.map(h -> RunningServerDetector.findSystemdUnit(h, server.dir)).orElse(null);
            // If the process runs under a systemd unit that hasTransientUnit rejects, the restart
            // hint is dropped and the reason says that only the log is available.
            if (unit != null && !RunningServerDetector.hasTransientUnit(unit)) {
                needsRestart = false;
                reason = "Служба запущена без канала команд. Для этого запуска доступен только журнал.";
            }
        }
        // The transport is stdin when the console is available, rcon when the password check
        // passed, and none otherwise.
        return Map.of("server", server.name, "online", online, "canSend", canSend,
                "transport", consoleAvailable ? "stdin" : canSend ? "rcon" : "none",
                "reason", reason,
                "needsRestart", needsRestart);
    }

    Map<String, Object> sendCommand(String name, String command) {
        // The default reply timeout is 60 000 ms.
        return sendCommandWithTimeout(name, command, 60_000);
    }

    Map<String, Object> sendCommandWithTimeout(String name, String command, int timeoutMs) {
        return dispatchCommand(name, command, timeoutMs, true);
    }

    /**
     * Отправляет команду мимо консоли процесса: только через RCON.
     */
    Map<String, Object> sendCommandNoOutput(String name, String command, int timeoutMs) {
        return dispatchCommand(name, command, timeoutMs, false);
    }

    private Map<String, Object> dispatchCommand(String name, String command,
                                                int timeoutMs, boolean waitForReply) {
        // Validation runs outside the try, so whatever it throws reaches the caller unchanged,
        // before any server lookup.
        ManagedConsole.validateCommand(command);
        try {
            var server = findServer(name);
            if (AgentHolder.isOwnedBy(server)) {
                // For an agent-owned server a no-reply send is refused with ok false, and the
                // command is not delivered.
                if (!waitForReply) {
                    return Map.of("command", command, "ok", false, "output",
                            "На хостинге ответ команды виден в журнале сервера.");
                }
                AgentHolder.getHandler().onMessage(command);
                return Map.of("command", command, "ok", true, "output", "");
            }
            // The console is used only when a reply is awaited, so sendCommandNoOutput always goes
            // through RCON.
            if (waitForReply && ManagedConsole.isConsoleAvailable(server)) {
                return ManagedConsole.sendCommand(server, command);
            }
            if (!server.rconEnabled) {
                return Map.of("command", command, "ok", false, "output", "RCON выключен");
            }
            // Порт общий с сервером из другой папки, а процесс этого сервера
            // не найден: команда ушла бы чужому серверу.
            if (hasSharedPort(server) && RunningServerDetector.findServer(server).isEmpty()) {
                return Map.of("command", command, "ok", false, "output",
                        "Сервер выключен. Порт " + server.port
                        + " у него общий с сервером из другой папки, команда ушла бы туда");
            }
            var output = RconClient.sendCommand(
                    server.host, server.rconPort, server.rconPassword, command, timeoutMs);
            return Map.of("command", command, "ok", true, "output", output);
        } catch (ApiException thrown) {
            // Rethrown so that findServer's 404 reaches the caller instead of being turned into an
            // ok:false reply.
            throw thrown;
        } catch (RconTimeoutException ignored) {
            // A timeout is marked with commandTimedOut; any other failure gives the same message
            // without that flag.
            return Map.of("command", command, "ok", false, "commandTimedOut", true,
                    "output", "Подтверждение отправки не получено. Перед повтором проверьте журнал и состояние сервера.");
        } catch (Exception ignored) {
            return Map.of("command", command, "ok", false, "output",
                    "Подтверждение отправки не получено. Перед повтором проверьте журнал и состояние сервера.");
        }
    }

    /**
     * Включён ли сервер: отвечает ли его порт, а при общем порте — найден ли его процесс.
     */
    static boolean isOnline(ServerInfo server) {
        // An owned server counts as online without a port probe. Otherwise the port must answer,
        // and on a shared port the server's own process must also be found.
        if (AgentHolder.isOwnedBy(server)) {
            return true;
        }
        if (!isPortOpen(server)) {
            return false;
        }
        if (hasSharedPort(server) && RunningServerDetector.findServer(server).isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Порт отвечает, но он общий с другой папкой, а процесс этого сервера не найден.
     */
    static boolean isPortOrphaned(ServerInfo server) {
        // True when the port answers but, because it is shared, no process of this server is
        // found; the reply therefore comes from another folder's server.
        return hasSharedPort(server) && isPortOpen(server)
                && RunningServerDetector.findServer(server).isEmpty();
    }

    private static boolean isPortOpen(ServerInfo server) {
        // Connects with a 300 ms timeout; any IOException, including a timeout, counts as closed.
        try (var socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.host, server.port), 300);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Order matters. bukkit.yml or spigot.yml marks a backend and overrides any proxy file, and
     * velocity is tested before bungee. A folder holding velocity.toml and spigot.yml is therefore
     * never velocity; it is paper if it also has server.properties.
     */
    private String detectType(Path dir) throws IOException {
        var hasMinecraft = Files.isRegularFile(dir.resolve("bukkit.yml"))
                || Files.isRegularFile(dir.resolve("spigot.yml"));
        if (Files.isRegularFile(dir.resolve("velocity.toml")) && !hasMinecraft) {
            return "velocity";
        }
        if (!hasMinecraft && hasBungeeConfig(dir)) {
            return "bungee";
        }
        if (Files.isRegularFile(dir.resolve("server.properties"))
                && (Files.isDirectory(dir.resolve("plugins")) || Files.isRegularFile(dir.resolve("bukkit.yml")))) {
            return "paper";
        }
        return null;
    }

    private boolean hasBungeeConfig(Path dir) throws IOException {
        var config = dir.resolve("config.yml");
        // Под plugins/ config.yml - конфиг плагина, а не прокси.
        if (!Files.isRegularFile(config) || dir.getParent().endsWith("plugins")) {
            return false;
        }
        // Configs above 1 MiB are not read at all.
        if (Files.size(config) > 1_048_576) {
            return false;
        }
        var text = readText(config);
        return listenersPattern.matcher(text).find() && serversPattern.matcher(text).find();
    }

    /**
     * Folia is checked first, then marker files in a fixed priority: Purpur, Pufferfish, Paper
     * (new or old config layout), Spigot, and finally Bukkit as the fallback.
     */
    private static String detectFlavor(Path dir) {
        // Folia узнаётся по version_history.json или по ключу threaded-regions
        // в paper-global.yml.
        var history = dir.resolve("version_history.json");
        try {
            if (Files.isRegularFile(history, LinkOption.NOFOLLOW_LINKS)
                    && Files.size(history) < 65536) {
                var model = JsonValues.toJsonObject(Json.parse(Files.readString(history)));
                // currentVersion must be a string that contains "folia" in any letter case.
                if (model.get("currentVersion") instanceof String version
                        && version.toLowerCase(Locale.ROOT).contains("folia")) {
                    return "Folia";
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Испорченный файл не должен ронять обнаружение серверов.
        }
        // Ключ threaded-regions ищется только на верхнем уровне, без отступа.
        var paperGlobal = dir.resolve("config/paper-global.yml");
        try {
            if (Files.isRegularFile(paperGlobal, LinkOption.NOFOLLOW_LINKS)
                    && Files.size(paperGlobal) < 262144) {
                // Matches the key only with an empty value or a trailing comment, so
                // "threaded-regions: 4" or an indented key does not match.
                var threaded = Pattern.compile(
                        "(?m)^threaded-regions:[ \\t]*(?:#.*)?$");
                if (threaded.matcher(Files.readString(paperGlobal)).find()) {
                    return "Folia";
                }
            }
        } catch (IOException ignored) {
            // Непрочитанный конфиг просто не даёт тегу Folia.
        }
        if (Files.isRegularFile(dir.resolve("purpur.yml"))) {
            return "Purpur";
        }
        if (Files.isRegularFile(dir.resolve("pufferfish.yml"))) {
            return "Pufferfish";
        }
        if (Files.isRegularFile(dir.resolve("config/paper-global.yml"))) {
            return "Paper";
        }
        if (Files.isRegularFile(dir.resolve("paper.yml"))) {
            return "Paper";
        }
        if (Files.isRegularFile(dir.resolve("spigot.yml"))) {
            return "Spigot";
        }
        return "Bukkit";
    }

    private ServerInfo readPaperServer(String name, Path dir) throws IOException {
        var props = new Properties();
        // The UTF-8 text is read through the guard and then parsed by Properties. Defaults: game
        // port 25565, level "world", RCON off, RCON port 25575, empty password.
        props.load(new StringReader(readText(dir.resolve("server.properties"))));
        return new ServerInfo(name, dir, "paper", detectFlavor(dir),
                normalizeHost(props.getProperty("server-ip")),
                parsePort(props.getProperty("server-port"), 25565),
                props.getProperty("level-name", "world"),
                Boolean.parseBoolean(props.getProperty("enable-rcon", "false")),
                parsePort(props.getProperty("rcon.port"), 25575),
                props.getProperty("rcon.password", ""));
    }

    private ServerInfo readVelocityServer(String name, Path dir) throws IOException {
        var matcher = bindPattern.matcher(readText(dir.resolve("velocity.toml")));
        var found = matcher.find();
        // Proxies carry no RCON settings; the port falls back to 25577 when no bind line is found
        // or its port does not parse.
        return new ServerInfo(name, dir, "velocity", "Velocity",
                normalizeHost(found ? matcher.group(1) : ""),
                found ? parsePort(matcher.group(2), 25577) : 25577, "", false, 0, "");
    }

    private ServerInfo readBungeeServer(String name, Path dir) throws IOException {
        var matcher = hostPattern.matcher(readText(dir.resolve("config.yml")));
        var found = matcher.find();
        // The presence of waterfall.yml decides between the Waterfall and BungeeCord flavors.
        var waterfall = Files.isRegularFile(dir.resolve("waterfall.yml"));
        return new ServerInfo(name, dir, "bungee",
                waterfall ? "Waterfall" : "BungeeCord",
                normalizeHost(found ? matcher.group(1) : ""),
                found ? parsePort(matcher.group(2), 25577) : 25577, "", false, 0, "");
    }

    private String readText(Path file) throws IOException {
        // Every read goes through checkInside, so a file outside the allowed root is refused
        // before reading.
        return new String(Files.readAllBytes(pathGuard.checkInside(file)), StandardCharsets.UTF_8);
    }

    private static String normalizeHost(String host) {
        // Strips whitespace and one leading and one trailing bracket, so "[::1]" becomes "::1".
        var value = host == null ? "" : host.strip().replaceAll("^\\[|\\]$", "");
        return (value.isEmpty() || value.equals("0.0.0.0") || value.equals("::") || value.equals("*"))
                ? "127.0.0.1" : value;
    }

    private static int parsePort(String value, int fallback) {
        try {
            // Any parse failure, including a null value, returns the fallback; for example, a
            // missing server-port gives 25565.
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
