package ru.obrevo.panel.agent;

import java.nio.file.Path;
import java.util.List;

/**
 * Где лежат миры сервера: корень миров, откуда он взят, найденные миры, замечания, признак
 * небезопасной конфигурации (тогда миры только для просмотра) и папка сервера.
 */
record WorldContext(Path worldRoot, String source, List<WorldEntry> worlds, List<String> problems,
                    boolean unsafe, Path serverRoot) {
}
