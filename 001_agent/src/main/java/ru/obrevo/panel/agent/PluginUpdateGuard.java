/*
 * Serializes plugin file changes and guards them against servers whose directories overlap the
 * changed paths. runPluginUpdate resolves each target to a real path and scans every discovered
 * server. It refuses when an overlapping server already holds a plugin-update lock. It locks
 * servers whose JARs or plugin directories are affected, and refuses if such a server is running.
 * Both synchronized methods share the instance monitor, so syncPoint blocks until any update in
 * progress finishes.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PluginUpdateGuard {
    private final ServerDiscovery servers;
    private final ServerController serverManager;

    PluginUpdateGuard(ServerDiscovery servers, ServerController serverManager) {
        this.servers = servers;
        this.serverManager = serverManager;
    }

    synchronized void syncPoint() {
    }

    /**
     * Runs the operation while servers whose plugin JARs are affected are locked; refuses when an affected
     * server is running or busy with a plugin update. Locks are released in a finally block.
     */
    synchronized Object runPluginUpdate(List<Path> targets, GuardedAction operation) throws IOException {
        List<String> locked = new ArrayList<>();
        List<Path> realTargets = new ArrayList<>();
        // Targets may not exist yet, so each is resolved through its nearest existing ancestor
        // before comparison.
        for (Path target : targets) realTargets.add(resolveExistingPath(target));
        try {
            for (ServerInfo server : servers.discover()) {
                Path root = server.directory().toRealPath();
                // Overlap counts in either direction: a target inside the server root, or a target
                // that contains the root.
                if (serverManager.hasLock(server.name(), "plugin-update")
                        && realTargets.stream().anyMatch(path ->
                                path.startsWith(root) || root.startsWith(path))) {
                    throw new ApiException(409, "plugin_update_busy",
                            "Сервер проверяет обновление плагина. Дождитесь завершения перед правкой файлов");
                }
                // A lock is needed when the target contains the server root, or lies inside it and
                // is a JAR or a directory under plugins.
                boolean jarTarget = realTargets.stream().anyMatch(path ->
                        root.startsWith(path) || (path.startsWith(root) && (isJarFile(path)
                                || path.startsWith(root.resolve("plugins")) && Files.isDirectory(path))));
                if (jarTarget) {
                    serverManager.lockForJar(server.name(),
                            "Изменяются JAR плагинов. Дождитесь завершения операции");
                    // The name is recorded right after locking, so the finally block releases it
                    // even if the running check throws.
                    locked.add(server.name());
                    if (Boolean.TRUE.equals(serverManager.getStatus(server.name()).get("running"))) {
                        throw new ApiException(409, "server_running",
                                "Сначала остановите сервер: кнопка «Остановить» в разделе «Состояние»."
                                        + " Затем повторите изменение плагина");
                    }
                }
            }
            return operation.run();
        } finally {
            for (String name : locked) serverManager.releaseLock(name);
        }
    }

    private static Path resolveExistingPath(Path path) throws IOException {
        Path existing = path;
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            existing = existing.getParent();
        }
        if (existing == null) throw new IOException("Path is unavailable");
        // For /srv/a/new/x.jar where only /srv/a exists, /srv/a is made real and new/x.jar is
        // appended back.
        return existing.toRealPath().resolve(existing.relativize(path)).normalize();
    }

    private static boolean isJarFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".jar") || name.endsWith(".jar.disabled");
    }
}
