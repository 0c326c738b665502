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
    /** external → желаемый watch. */
    private final Map<String, Boolean> desired = new ConcurrentHashMap<>();
    /** Последние значения, записанные в файл, — чтобы не писать одно и то же повторно. */
    private final Map<String, Boolean> saved = new HashMap<>();

    WatchStateStore(Path file, FileLogger log) {
        this.file = file;
        this.log = log;
        try {
            Properties p = AgentConfig.load(file);
            for (String key : p.stringPropertyNames()) {
                if (key.startsWith("watch.desired.")) {
                    desired.put(key.substring("watch.desired.".length()),
                            Boolean.parseBoolean(p.getProperty(key).strip()));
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
    Boolean getDesired(String external) { return desired.get(external); }

    /** Запомнить желаемое и сохранить (только если отличается от лежащего). */
    synchronized void setDesired(String external, boolean value) {
        // A null or empty id is ignored and is neither stored nor written.
        if (external == null || external.isEmpty()) return;
        desired.put(external, value);
        // The value is compared with saved, not with desired. If a write fails, saved stays
        // unchanged, so the next call with the same value tries to write again.
        if (Boolean.valueOf(value).equals(saved.get(external))) return;
        try {
            Properties patch = new Properties();
            patch.setProperty("watch.desired." + external, String.valueOf(value));
            AgentConfig.save(file, patch);
            // saved is updated only after a successful write.
            saved.put(external, value);
        } catch (Exception e) {
            log.appendLine("Автоподъём: не удалось сохранить состояние " + external + ": " + e.getMessage());
        }
    }
}
