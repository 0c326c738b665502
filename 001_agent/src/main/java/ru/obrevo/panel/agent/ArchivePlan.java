package ru.obrevo.panel.agent;

import java.util.List;

/**
 * План отката из архива снимка: файлы, которые распаковать, корни, которые сначала убрать
 * (миры, plugins/&lt;плагин&gt;, plugins), и дампы MySQL (mysql/*.sql), которые залить.
 */
final class ArchivePlan {
    private final List<String> restoreEntries;
    private final List<String> removeEntries;
    private final List<String> databaseEntries;

    ArchivePlan(List<String> restoreEntries, List<String> removeEntries, List<String> databaseEntries) {
        this.restoreEntries = restoreEntries;
        this.removeEntries = removeEntries;
        this.databaseEntries = databaseEntries;
    }

    List<String> getRestoreEntries() { return restoreEntries; }

    List<String> getRemoveEntries() { return removeEntries; }

    List<String> getDatabaseEntries() { return databaseEntries; }
}
