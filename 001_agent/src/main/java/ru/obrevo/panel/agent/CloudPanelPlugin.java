/*
 * Bukkit plugin that reads the agent port and public host from its own config.yml, writing a
 * commented default with port 0 on first run. It rejects a missing or zero port, an out-of-range
 * port, or the game's own port from server.properties. The public host is taken from config, then
 * from server.properties server-ip, then from the SERVER_IP environment variable, using the last
 * two only when they are public addresses. The Bukkit API is bound by reflection on the enabling
 * thread. The embedded agent then starts on a daemon thread, and its stop action is kept in
 * stopHook for onDisable to run.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;

public final class CloudPanelPlugin extends JavaPlugin {
    /**
     * Multiline, so it matches per line: "port: 25570", "port: '25570'  # note" and "port:
     * \"25570\"" all yield 25570. Only the first matching line counts.
     */
    private static final Pattern portPattern = Pattern.compile("(?m)^\\s*port\\s*:\\s*['\"]?(\\d{1,5})['\"]?\\s*(#.*)?$");
    /**
     * The capture stops at a quote, '#' or whitespace, so public-host: "" yields an empty string.
     */
    private static final Pattern publicHostPattern = Pattern.compile("(?m)^\\s*public-host\\s*:\\s*['\"]?([^'\"#\\s]*)['\"]?\\s*(#.*)?$");
    private static final String defaultConfig = String.join("\n", "# Cloud Panel — управление этим сервером из программы Cloud Panel.", "# 1. В панели хостинга откройте «Сеть» (Network / Allocations) и добавьте серверу второй порт.", "# 2. Впишите этот порт ниже вместо 0 и перезапустите сервер.", "# 3. Код подключения появится в консоли сервера: вставьте его в Cloud Panel → «Игровой хостинг».", "# Порт игры (server-port) сюда писать нельзя.", "port: 0", "# Адрес сервера, как он указан в панели хостинга (IP или домен без игрового порта). Пусто — впишете его в Cloud Panel.", "public-host: \"\"", "");
    /**
     * This is set by the start thread only after the agent is running. It stays null if startup
     * fails or has not finished.
     */
    private Runnable stopHook;

    @Override
    public void onEnable() {
        Logger log = this.getLogger();
        try {
            Path dataDirectory = this.getDataFolder().toPath();
            Files.createDirectories(dataDirectory);
            Path configFile = dataDirectory.resolve("config.yml");
            if (!Files.exists(configFile)) {
                Files.writeString(configFile, defaultConfig, StandardCharsets.UTF_8);
            }
            String config = Files.readString(configFile, StandardCharsets.UTF_8);
            Matcher portMatcher = portPattern.matcher(config);
            // A config with no port line is treated like port 0, the not-configured case.
            int agentPort = portMatcher.find() ? Integer.parseInt(portMatcher.group(1)) : 0;
            // The data folder sits two levels below the server root. toAbsolutePath makes those
            // two getParent calls work even if the folder path is relative.
            Path serverRoot = dataDirectory.toAbsolutePath().getParent().getParent().toRealPath();
            int gameServerPort = readServerPort(serverRoot);
            if (agentPort == 0) {
                log.warning("Cloud Panel выключен: не задан порт. В панели хостинга откройте «Сеть» (Network / Allocations), добавьте второй порт и впишите его в plugins/CloudPanel/config.yml, затем перезапустите сервер.");
                log.warning("Если второй порт добавить нельзя — у хостинга его дают в тарифе выше или за доплату; спросите поддержку хостинга. Без второго порта Cloud Panel к этому серверу не подключится.");
                return;
            }
            // Example: with no server-port in server.properties the game port is 25565, so "port:
            // 25565" is rejected as the game port. "port: 70000" passes the regex but fails the
            // range check.
            if (agentPort <= 0 || agentPort > 65535 || agentPort == gameServerPort) {
                log.severe("Cloud Panel выключен: порт " + agentPort + " не подходит" + (agentPort == gameServerPort ? " — это порт самой игры" : "") + ". Нужен второй порт из раздела «Сеть» панели хостинга.");
                return;
            }
            Matcher publicHostMatcher = publicHostPattern.matcher(config);
            String publicHost = publicHostMatcher.find() ? publicHostMatcher.group(1) : "";
            if (publicHost.isEmpty()) {
                publicHost = readServerIp(serverRoot);
            }
            String systemIp = System.getenv("SERVER_IP");
            if (publicHost.isEmpty() && isPublicAddress(systemIp)) {
                publicHost = systemIp.trim();
            }
            // A missing Bukkit class or method throws here, and the outer catch logs it before any
            // agent thread starts.
            ReflectiveServerBridge bridge = this.bindBukkitApi();
            String codeHost = publicHost.isEmpty() ? "0.0.0.0" : publicHost;
            // Starting on a separate daemon thread keeps onEnable from blocking during agent
            // startup and never keeps the JVM alive.
            Thread startThread = new Thread(() -> {
                try {
                    AgentHandle handle = Agent.startEmbedded(serverRoot, agentPort, codeHost, bridge);
                    this.stopHook = handle.getStopAction();
                    log.info("Cloud Panel запущен на порту " + agentPort + ". Код подключения (вставьте в Cloud Panel → «Игровой хостинг»):");
                    log.info(handle.getConnectionCode());
                    if (codeHost.equals("0.0.0.0")) {
                        log.info("В коде нет адреса сервера: при подключении впишите в Cloud Panel адрес из панели хостинга.");
                    }
                    log.info("Если Cloud Panel не подключается, проверьте, что порт " + agentPort + " добавлен этому серверу в разделе «Сеть» (Network / Allocations) панели хостинга.");
                } catch (BindException e) {
                    log.severe("Cloud Panel не запустился: порт " + agentPort + " занят или не выдан этому серверу. Проверьте раздел «Сеть» в панели хостинга.");
                } catch (Exception e) {
                    log.severe("Cloud Panel не запустился: " + e.getMessage());
                }
            }, "cloud-panel-start");
            startThread.setDaemon(true);
            startThread.start();
        } catch (Exception e) {
            log.severe("Cloud Panel не запустился: " + e.getMessage());
        }
    }

    @Override
    public void onDisable() {
        // The hook is cleared before running, so a repeated onDisable does not run the stop action
        // twice.
        Runnable stop = this.stopHook;
        this.stopHook = null;
        if (stop != null) {
            stop.run();
        }
    }

    private static boolean isPublicAddress(String ip) {
        if (ip == null || ip.isBlank()) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(ip.trim());
            return !(address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A missing or unreadable file yields empty properties, so callers fall back to their
     * defaults.
     */
    private static Properties loadServerProperties(Path serverRoot) {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(serverRoot.resolve("server.properties"))) {
            properties.load(in);
        } catch (IOException ignored) {
        }
        return properties;
    }

    /**
     * A non-numeric server-port such as "abc" falls back to 25565, the same default used when the
     * key is absent.
     */
    private static int readServerPort(Path serverRoot) {
        try {
            String value = loadServerProperties(serverRoot).getProperty("server-port", "25565").trim();
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 25565;
        }
    }

    /**
     * Non-public addresses return an empty string, so onEnable then falls through to the SERVER_IP
     * check.
     */
    private static String readServerIp(Path serverRoot) {
        String value = loadServerProperties(serverRoot).getProperty("server-ip", "").trim();
        if (value.isEmpty()) {
            return "";
        }
        try {
            InetAddress address = InetAddress.getByName(value);
            if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
                return "";
            }
            return value;
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Lookups go through the plugin's class loader. The global-region scheduler method is resolved
     * only when Bukkit exposes getGlobalRegionScheduler; otherwise both scheduler methods stay
     * null. BukkitScheduler.runTask is always resolved, and any required method that is missing
     * throws.
     */
    private ReflectiveServerBridge bindBukkitApi() throws ClassNotFoundException, NoSuchMethodException {
        ClassLoader cl = this.getClass().getClassLoader();
        Class<?> bukkit = Class.forName("org.bukkit.Bukkit", true, cl);
        Class<?> sender = Class.forName("org.bukkit.command.CommandSender", true, cl);
        Class<?> plugin = Class.forName("org.bukkit.plugin.Plugin", true, cl);
        Method getConsoleSender = bukkit.getMethod("getConsoleSender");
        Method dispatchCommand = bukkit.getMethod("dispatchCommand", sender, String.class);
        Method shutdown = bukkit.getMethod("shutdown");
        Method getGlobalRegionScheduler = null;
        try {
            getGlobalRegionScheduler = bukkit.getMethod("getGlobalRegionScheduler");
        } catch (NoSuchMethodException ignored) {
        }
        Method executeOnGlobal = null;
        if (getGlobalRegionScheduler != null) {
            Class<?> globalScheduler = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler", true, cl);
            executeOnGlobal = globalScheduler.getMethod("execute", plugin, Runnable.class);
        }
        Method getScheduler = bukkit.getMethod("getScheduler");
        Class<?> bukkitScheduler = Class.forName("org.bukkit.scheduler.BukkitScheduler", true, cl);
        Method runTask = bukkitScheduler.getMethod("runTask", plugin, Runnable.class);
        return new ReflectiveServerBridge(this, getGlobalRegionScheduler, executeOnGlobal, this, runTask, getScheduler, dispatchCommand, getConsoleSender, shutdown);
    }
}
