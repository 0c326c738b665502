package ru.obrevo.panel.agent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Progress of a server creation task, as reported to the panel. */
final class ProvisionTask {
    /**
     * Random per task, so each creation gets its own id in the map.
     */
    final String taskId = UUID.randomUUID().toString();
    private String serverName;
    /**
     * Volatile fields are read field by field, so one map may mix values from two updates.
     */
    volatile String state = "queued";
    volatile String message = "Подготавливаю создание сервера";
    volatile String step = "prepare";
    volatile int progress;
    volatile int javaVersion;
    volatile boolean cancelled;
    volatile boolean javaDownload;
    volatile String server;
    volatile long updatedAt;

    ProvisionTask(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Reported fields only: javaVersion is omitted while 0, javaDownload and server only when set;
     * cancelled, updatedAt and serverName are never sent.
     */
    final Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", taskId);
        m.put("state", state);
        m.put("progress", progress);
        m.put("message", message);
        m.put("step", step);
        if (javaVersion > 0) m.put("java", javaVersion);
        if (javaDownload) m.put("javaDownload", true);
        if (server != null) m.put("server", server);
        return m;
    }
}
