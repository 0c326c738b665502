/*
 * Turns command-line arguments into an option map and derives the root, data directory, and
 * network and service settings from it. parse must run first; it rejects unknown keys and requires
 * --root. getRootDirectory resolves the root to a real directory and refuses filesystem roots and
 * broad system or user folders. getDataDirectory then defaults to a .cloud-panel folder under that
 * root and creates it.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Разбирает параметры запуска и отсекает слишком общую папку-корень. */
final class ArgParser {
    /**
     * Flags take no value and are stored as "true"; the should* methods only test whether the key
     * is present.
     */
    private static final Set<String> FLAG_OPTIONS = Set.of("--print-code", "--install-service", "--uninstall-service");
    private static final Set<String> VALUE_OPTIONS = Set.of("--root", "--data", "--port", "--bind", "--public-host", "--service-user");
    /**
     * Matched against the whole path relative to the drive root, lowercased and with forward
     * slashes. For example, C:\Users\name\Desktop becomes users/name/desktop and is refused, while
     * users/name/servers/survival matches nothing and is allowed.
     */
    private static final Pattern WINDOWS_PATH = Pattern.compile(
            "windows|program files( \\(x86\\))?|programdata|users(/[^/]+(/(desktop|documents|downloads|onedrive))?)?");
    /**
     * On other systems home/name is refused, but home/name/server is allowed because the pattern
     * must match the entire path.
     */
    private static final Pattern UNIX_PATH = Pattern.compile(
            "root|home(/[^/]+)?|opt|srv|data|mnt|media|tmp|var(/lib|/opt)?|usr(/local)?|bin|boot|dev|etc|lib|lib32|lib64|proc|run|sbin|sys");

    private final Map<String, String> options;

    private ArgParser(Map<String, String> options) {
        this.options = options;
    }

    static ArgParser parse(String[] args) {
        Map<String, String> options = new HashMap<>();
        // A value option given as the last argument has nothing after it and falls to the
        // unknown-parameter error. If an option is repeated, its last value wins.
        for (int i = 0; i < args.length; i++) {
            String key = args[i];
            if (FLAG_OPTIONS.contains(key)) {
                options.put(key, "true");
            } else if (VALUE_OPTIONS.contains(key) && i + 1 < args.length) {
                options.put(key, args[++i]);
            } else {
                throw new IllegalArgumentException("Неизвестный параметр: " + key);
            }
        }
        if (!options.containsKey("--root")) {
            throw new IllegalArgumentException("Укажи --root");
        }
        return new ArgParser(options);
    }

    final Path getRootDirectory() throws IOException {
        // toRealPath fails for a missing path and resolves links, so the forbidden-folder check
        // sees the real location.
        Path root = Path.of(options.get("--root")).toRealPath();
        if (!Files.isDirectory(root)) {
            throw new IOException("Корень не является папкой");
        }
        if (isForbiddenRoot(root)) {
            throw new IOException("Папка слишком общая: укажите папку сервера, а не " + root);
        }
        return root;
    }

    private static boolean isForbiddenRoot(Path root) {
        // A path with no parent is a filesystem root such as / or C:\ and is always refused.
        if (root.getParent() == null) {
            return true;
        }
        String relativePath = root.getRoot().relativize(root).toString().replace('\\', '/').toLowerCase(Locale.ROOT);
        Pattern forbidden = RunningServerDetector.isWindows() ? WINDOWS_PATH : UNIX_PATH;
        return forbidden.matcher(relativePath).matches();
    }

    final Path getDataDirectory(Path rootDirectory) throws IOException {
        String defaultData = rootDirectory.resolve(".cloud-panel").toString();
        // A relative --data path is resolved against the working directory, not the root. The
        // folder is created first because toRealPath requires it to exist.
        Path dataDirectory = Path.of(options.getOrDefault("--data", defaultData)).toAbsolutePath().normalize();
        Files.createDirectories(dataDirectory);
        return dataDirectory.toRealPath();
    }

    /**
     * Returns null when --port was not given; no default is applied here.
     */
    final String getPort() {
        return options.get("--port");
    }

    final String getBind() {
        return options.getOrDefault("--bind", "0.0.0.0");
    }

    final String getPublicHost() {
        return options.getOrDefault("--public-host", "127.0.0.1");
    }

    final String getServiceUser() {
        return options.getOrDefault("--service-user", System.getProperty("user.name"));
    }

    final boolean shouldPrintCode() {
        return options.containsKey("--print-code");
    }

    final boolean shouldInstallService() {
        return options.containsKey("--install-service");
    }

    final boolean shouldUninstallService() {
        return options.containsKey("--uninstall-service");
    }
}
