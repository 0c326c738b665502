/*
 * Builds the agent's status report as a map with keys in insertion order. It first lists every
 * server returned by discovery, each with a path relative to the root and an online flag. It then
 * adds host facts: OS, architecture, Java version, hostname, disk space of the file store holding
 * the root, memory and processor count.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StatusCollector {
    static Map collectStatus(Path path, ServerDiscovery discovery) throws IOException {
        FileStore fileStore = Files.getFileStore(path);
        List servers = new ArrayList<>();
        for (ServerInfo server : discovery.discover()) {
            // For example, root /srv and server /srv/lobby give "lobby"; a server in the root
            // itself gives an empty string, reported as ".". Backslashes become '/' so Windows
            // paths look the same.
            String relative = path.relativize(server.directory()).toString().replace('\\', '/');

            // Map.of rejects null values, so a null name, type, software or port makes the whole
            // call throw NullPointerException.
            servers.add(Map.of(
                "id", server.name(),
                "path", relative.isEmpty() ? "." : relative,
                "kind", server.type(),
                "software", server.software(),
                "port", server.port(),
                "rconEnabled", server.rconEnabled(),
                "online", ServerDiscovery.isOnline(server)
            ));
        }

        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        // These defaults describe the JVM heap, not the machine; they are replaced only when
        // physical memory figures are available.
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();

        // Prefer physical memory figures when the JDK exposes them
        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean bean = (com.sun.management.OperatingSystemMXBean) operatingSystemMXBean;

            totalMemory = bean.getTotalMemorySize();
            freeMemory = bean.getFreeMemorySize();
        }

        Map status = new LinkedHashMap<>();

        status.put("agentVersion", "1.7.0");
        status.put("mode", AgentHolder.isActive() ? "plugin" : "agent");
        status.put("os", System.getProperty("os.name"));
        status.put("arch", System.getProperty("os.arch"));
        status.put("javaVersion", System.getProperty("java.version"));
        status.put("hostname", getHostname());
        status.put("root", path.toString());
        // Usable space is what this JVM may write, which can be less than the store's unallocated
        // space.
        status.put("diskFreeBytes", fileStore.getUsableSpace());
        status.put("diskTotalBytes", fileStore.getTotalSpace());
        status.put("memTotalBytes", totalMemory);
        status.put("memFreeBytes", freeMemory);
        status.put("cpuCount", operatingSystemMXBean.getAvailableProcessors());
        status.put("servers", servers);

        return status;
    }

    private static String getHostname() {
        // Environment variables are tried first, COMPUTERNAME and then HOSTNAME, skipping blank
        // values; then /etc/hostname is read and stripped. An empty file yields an empty name, and
        // only a read failure gives "localhost".
        for (String key : List.of("COMPUTERNAME", "HOSTNAME")) {
            String value = System.getenv(key);

            if (value != null && !value.isBlank()) {
                return value;
            }
        }

        try {
            return Files.readString(Path.of("/etc/hostname")).strip();
        } catch (IOException ignored) {
            return "localhost";
        }
    }
}
