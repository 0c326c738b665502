package ru.obrevo.panel.agent;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Желаемое состояние автоподъёма (watch) по каждому серверу. Хранится в файле
 * конфигурации агента под ключами {@code watch.desired.<id>} и читается при старте.
 *
 * <p>В памяти значение обновляется всегда, а на диск пишется только если
 * отличается от уже сохранённого.
 */
final class WatchStateStore {
    private final Path file;
    private final FileLogger log;
    /** serverName → желаемый watch. */
    private final Map<String, Boolean> desired = new ConcurrentHashMap<>();
    /** Последние значения, записанные в файл, — чтобы не писать одно и то же повторно. */
    private final Map<String, Boolean> saved = new HashMap<>();

    WatchStateStore(Path file, FileLogger log) {
        this.file = file;
        this.log = log;
        try {
            Properties properties = AgentConfig.load(file);
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith("watch.desired.")) {
                    desired.put(key.substring("watch.desired.".length()),
                            Boolean.parseBoolean(properties.getProperty(key).strip()));
                }
            }
            // saved starts as a copy of what was read, so setting a value that is already on disk
            // writes nothing.
            saved.putAll(desired);
        } catch (Exception e) {
            // If reading fails, desired may be empty or partly filled, and getDesired returns null
            // for the missing servers; the agent still starts.
            log.appendLine("Автоподъём: желаемое состояние серверов не прочитано: " + e.getMessage());
        }
    }

    /** Желаемое (из живой памяти). {@code null} — серверу watch не выставляли. */
    Boolean getDesired(String serverName) { return desired.get(serverName); }

    /** Запомнить желаемое и сохранить (только если отличается от лежащего). */
    synchronized void setDesired(String serverName, boolean value) {
        // A null or empty id is ignored and is neither stored nor written.
        if (serverName == null || serverName.isEmpty()) return;
        desired.put(serverName, value);
        // The value is compared with saved, not with desired. If a write fails, saved stays
        // unchanged, so the next call with the same value tries to write again.
        if (Boolean.valueOf(value).equals(saved.get(serverName))) return;
        try {
            Properties patch = new Properties();
            patch.setProperty("watch.desired." + serverName, String.valueOf(value));
            AgentConfig.save(file, patch);
            // saved is updated only after a successful write.
            saved.put(serverName, value);
        } catch (Exception e) {
            log.appendLine("Автоподъём: не удалось сохранить состояние " + serverName + ": " + e.getMessage());
        }
    }
}
