/*
 * Inspects plugin jars on request and searches the host for fractureiser infection indicators,
 * returning both results as ordered maps. inspectPluginJar checks the jar name and confines the
 * path through PathGuard. It then keys an in-memory sha256 cache on path, size and mtime, and
 * consults a per-hash JSON report cache on disk before running JarScanner under a single lock;
 * fresh reports are written back and the cache is pruned. scanForIndicators walks discovered
 * server folders, then either Windows user profiles and startup folders or Linux home directories
 * and systemd unit paths, collecting findings through addFinding.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Проверяет jar-плагины серверов ({@link JarScanner}), кеширует отчёт по sha256
 * (ключ путь|размер|mtime, записи {@code *.json} в каталоге кеша) и ищет на хосте
 * индикаторы заражения fractureiser: {@code lib.dll}, {@code libWebGL64.jar}, {@code .ref}
 * в папках серверов, файлы в {@code AppData\Local\Microsoft Edge}, обе папки
 * автозагрузки Windows, а на Linux {@code ~/.config/.data/lib.jar} и службы
 * {@code systemd-utility.service}.
 */
final class IocScanner {
    private final PathGuard pathGuard;
    private final ServerDiscovery servers;
    /**
     * Holds one sha256.json report per distinct jar content; it is created on first write and kept
     * to 4000 files by pruneCache.
     */
    private final Path cacheDir;

    /** Сканирование jar выполняется по одному. */
    private final Object lock = new Object();

    /** путь|размер|mtime → sha256 файла. */
    private final Map hashCache = new ConcurrentHashMap<>();

    IocScanner(PathGuard pathGuard, ServerDiscovery serverDiscovery, Path cacheDirectory) {
        this.pathGuard = pathGuard;
        this.servers = serverDiscovery;
        this.cacheDir = cacheDirectory;
    }

    /** Адрес и порт, которые попадают в отчёт {@link #scanForIndicators()}. */
    static volatile String bindAddress = "";
    /**
     * Static and volatile so that values set on one thread are seen by any thread calling
     * scanForIndicators, which copies them into its result unchanged.
     */
    static volatile int port = 0;

    /** Проверка плагина по требованию: имя jar-файла в {@code plugins}. */
    Map inspectPluginJar(String serverId, String jarName) throws IOException {
        ServerInfo server = servers.findServer(serverId);
        // Rejects null, empty, separator-containing, dot-prefixed and non-.jar names before any
        // path is built, so the name can only denote a direct child of plugins. The extension
        // check ignores case, so Foo.JAR passes.
        if (jarName == null || jarName.isEmpty() || jarName.contains("/") || jarName.contains("\\")
                || jarName.startsWith(".") || !jarName.toLowerCase(java.util.Locale.ROOT).endsWith(".jar")) {
            throw ApiException.badRequest("Нужно имя jar из папки plugins");
        }
        Path jar = pathGuard.checkInside(server.directory().resolve("plugins").resolve(jarName));
        // With NOFOLLOW_LINKS, a symlink in plugins is not a regular file and yields 404 instead
        // of being hashed.
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiException(404, "not_found", "Файл не найден");
        }
        long size = Files.size(jar);
        // The stamp changes whenever size or mtime changes, which forces a rehash. For example,
        // /srv/a/plugins/X.jar|1024|5000 becomes a new key once the file grows to 2048 bytes.
        String stamp = jar + "|" + size + "|" + Files.getLastModifiedTime(jar, LinkOption.NOFOLLOW_LINKS).toMillis();
        String sha256 = (String) hashCache.get(stamp);
        if (sha256 == null) {
            sha256 = Hashes.fileSha256(jar);
            hashCache.put(stamp, sha256);
        }
        // The disk cache is keyed only by content hash, so identical jars under other names or
        // servers share one report; file and cached are set per call after reading.
        Map cached = readCachedReport(sha256);
        if (cached != null) {
            cached.put("file", jarName);
            cached.put("cached", Boolean.TRUE);
            return cached;
        }
        Map report;
        // Only the scan is serialized; hashing and the first lookup run unlocked, so two callers
        // with the same jar may both hash it, but the second finds the first one's report here.
        synchronized (lock) {
            // Пока ждали блокировку, другой поток мог уже просканировать этот же файл.
            cached = readCachedReport(sha256);
            if (cached != null) {
                cached.put("file", jarName);
                cached.put("cached", Boolean.TRUE);
                return cached;
            }
            long started = System.nanoTime();
            // Copying into a LinkedHashMap owned here lets the keys below be appended in insertion
            // order.
            report = new java.util.LinkedHashMap(JarScanner.buildReportMap(JarScanner.scanJar(jar)));
            // Elapsed time covers scanning and report building only, truncated to whole
            // milliseconds.
            report.put("ms", (System.nanoTime() - started) / 1_000_000);
        }
        report.put("sha256", sha256);
        report.put("size", size);
        report.put("rules", 2);
        // The report is stored before file and cached are added, so it holds no per-call fields,
        // and readCachedReport can reuse it for any name.
        writeCachedReport(sha256, report);
        report.put("file", jarName);
        report.put("cached", Boolean.FALSE);
        return report;
    }

    /** Кеш по хешу без {@code file}: переименование jar не обнуляет вердикт.
     *  Отчёт с другим {@code rules} не считается попаданием. */
    private Map readCachedReport(String sha256) {
        Path cachePath = cacheDir.resolve(sha256 + ".json");
        try {
            if (!Files.isRegularFile(cachePath, LinkOption.NOFOLLOW_LINKS)) {
                return null;
            }
            Object parsed = Json.parse(Files.readString(cachePath, java.nio.charset.StandardCharsets.UTF_8));
            // It is a hit only if the JSON is an object whose rules is a number equal to 2, the
            // value inspectPluginJar writes. A missing file, a parse failure or any other rules
            // value means a rescan.
            if (parsed instanceof Map
                    && ((Map) parsed).get("rules") instanceof Number
                    && ((Number) ((Map) parsed).get("rules")).intValue() == 2) {
                // Keys are turned into strings in a fresh map, so the caller's puts of file and
                // cached do not touch the parsed object.
                Map copy = new java.util.LinkedHashMap();
                ((Map) parsed).forEach((k, v) -> copy.put(String.valueOf(k), v));
                return copy;
            }
            return null;
        } catch (IOException | RuntimeException ignored) {
            return null; // битый кеш — проще пересчитать
        }
    }

    private void writeCachedReport(String sha256, Map report) {
        // Write and prune failures are swallowed, so the caller still gets its report, which just
        // is not reused later.
        try {
            Files.createDirectories(cacheDir);
            FileWriter.writeFile(cacheDir.resolve(sha256 + ".json"),
                    Json.serialize(report).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            pruneCache();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /** Держим кеш ограниченным: >4000 файлов — режем самые старые. */
    private void pruneCache() throws IOException {
        List files = new ArrayList();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(cacheDir, "*.json")) {
            for (Path entry : entries) {
                files.add(entry);
            }
        }
        // Nothing is removed at or below 4000 files. With 4003 files, the loop below deletes the
        // three with the oldest mtime.
        if (files.size() <= 4000) {
            return;
        }
        // Sorts oldest first; a file whose time cannot be read compares equal, and List.sort is
        // stable, so it keeps its listing position.
        files.sort((Comparator<Path>) (path1, path2) -> {
            try {
                return Files.getLastModifiedTime(path1).compareTo(Files.getLastModifiedTime(path2));
            } catch (IOException ignored) {
                return 0;
            }
        });
        for (int i = 0; i < files.size() - 4000; i++) {
            Files.deleteIfExists((Path) files.get(i));
        }
    }

    /** Поиск по хосту индикаторов fractureiser. */
    Map scanForIndicators() {
        List findings = new ArrayList();
        // Файлы с именами из заражения fractureiser в папках серверов.
        for (ServerInfo server : servers.discover()) {
            for (String name : List.of("lib.dll", "libWebGL64.jar", ".ref")) {
                Path candidate = server.directory().resolve(name);
                if (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                    // .ref is rated high and the two binaries crit.
                    String level = name.equals(".ref") ? "high" : "crit";
                    addFinding(findings, level, server.name(), candidate,
                            "Файл с именем из известного заражения fractureiser в папке сервера");
                }
            }
        }
        boolean windows = RunningServerDetector.isWindows();
        if (windows) {
            // Falls back to C: when SystemDrive is unset; every subdirectory of Users, up to 500,
            // is treated as a profile.
            String systemDrive = System.getenv().getOrDefault("SystemDrive", "C:");
            for (Path userHome : (List<Path>) listSubdirectories(Path.of(systemDrive + "\\Users"))) {
                Path disguised = userHome.resolve("AppData\\Local\\Microsoft Edge");
                for (String name : List.of("libWebGL64.jar", "lib.dll")) {
                    if (Files.exists(disguised.resolve(name), LinkOption.NOFOLLOW_LINKS)) {
                        addFinding(findings, "crit", "", disguised.resolve(name),
                                "Файл fractureiser: прячется под видом Microsoft Edge и запускается при входе в Windows");
                    }
                }
                Path userStartup = userHome.resolve("AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup");
                scanStartupFolder(findings, userStartup);
            }
            // Machine-wide startup folder for all users, falling back to SystemDrive\ProgramData
            // when ProgramData is unset.
            Path machineStartup = Path.of(
                    System.getenv().getOrDefault("ProgramData", systemDrive + "\\ProgramData"),
                    "Microsoft\\Windows\\Start Menu\\Programs\\StartUp");
            scanStartupFolder(findings, machineStartup);
        } else {
            // Copied into a mutable list so /root can be appended; /root is still checked when
            // /home cannot be read, since listSubdirectories then returns an empty list.
            List homes = new ArrayList(listSubdirectories(Path.of("/home")));
            homes.add(Path.of("/root"));
            for (Path homeDir : (List<Path>) homes) {
                if (Files.exists(homeDir.resolve(".config/.data/lib.jar"), LinkOption.NOFOLLOW_LINKS)) {
                    addFinding(findings, "crit", "", homeDir.resolve(".config/.data/lib.jar"),
                            "Файл fractureiser: скрытый загрузчик в ~/.config/.data");
                }
                Path service = homeDir.resolve(".config/systemd/user/systemd-utility.service");
                if (Files.exists(service, LinkOption.NOFOLLOW_LINKS)) {
                    addFinding(findings, "crit", "", service,
                            "Служба fractureiser systemd-utility: запускает загрузчик при каждом входе");
                }
            }
            Path systemService = Path.of("/etc/systemd/system/systemd-utility.service");
            if (Files.exists(systemService, LinkOption.NOFOLLOW_LINKS)) {
                addFinding(findings, "crit", "", systemService,
                        "Служба fractureiser systemd-utility: запускает загрузчик при старте машины");
            }
        }
        // rules 2 is the same marker the jar reports carry; windows tells the caller which set of
        // checks ran.
        Map result = new java.util.LinkedHashMap();
        result.put("ioc", findings);
        result.put("bind", bindAddress);
        result.put("port", port);
        result.put("windows", windows);
        result.put("rules", 2);
        return result;
    }

    private static void scanStartupFolder(List findings, Path startup) {
        for (Path entry : (List<Path>) listEntries(startup)) {
            String name = entry.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            // Shortcuts and desktop.ini are skipped before matching. An edge name is crit even
            // with a .jar ending, so edgeupdate.jar is crit, not high.
            if (name.endsWith(".lnk") || name.equals("desktop.ini")) {
                continue;
            }
            if (name.contains("edge")) {
                addFinding(findings, "crit", "", entry,
                        "Запись автозагрузки под видом Microsoft Edge: так закрепляется fractureiser");
            } else if (name.endsWith(".jar")) {
                addFinding(findings, "high", "", entry, "Java-программа в автозагрузке Windows");
            }
        }
    }

    /**
     * Each finding is a map of level, server, path and why; host-level checks pass an empty server
     * name.
     */
    private static void addFinding(List findings, String severity, String server, Path path, String why) {
        Map finding = new java.util.LinkedHashMap();
        finding.put("level", severity);
        finding.put("server", server);
        finding.put("path", path.toString());
        finding.put("why", why);
        findings.add(finding);
    }

    private static List listSubdirectories(Path root) {
        List result = new ArrayList();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path entry : entries) {
                // The 500 cap is applied while iterating, so later entries are read but dropped;
                // on an IO or security error the entries gathered so far are returned.
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) && result.size() < 500) {
                    result.add(entry);
                }
            }
        } catch (IOException | SecurityException ignored) {
        }
        return result;
    }

    private static List listEntries(Path directory) {
        List result = new ArrayList();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
            for (Path entry : entries) {
                // Unlike listSubdirectories, this keeps files and directories alike, with the same
                // 500 cap and error handling.
                if (result.size() < 500) {
                    result.add(entry);
                }
            }
        } catch (IOException | SecurityException ignored) {
        }
        return result;
    }

}
