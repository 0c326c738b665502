package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Checks whether a server on this node is running. On Linux java processes are
 * found through /proc by their working directory and command line; on Windows by
 * their command line and by the locks they hold on the server's jars. A running
 * server is also recognized by its game port and by the locks on the worlds'
 * session.lock. When the check cannot give a definite answer, it fails with
 * state_unknown instead of reporting the server as stopped.
 */
final class RunningServerDetector {
    /** Throws server_running if the server may be running, state_unknown if that cannot be checked. */
    static void requireStopped(ServerInfo server) throws IOException {
        Path dir = server.directory().toRealPath();
        if (ManagedConsole.isConsoleAvailable(server)) throw serverRunningError();
        if (isWindows) {
            String script = "$ErrorActionPreference='Stop'; $ProgressPreference='SilentlyContinue'; "
                    + "[Console]::OutputEncoding=[Text.UTF8Encoding]::new($false); "
                    + "ConvertTo-Json -Compress -InputObject @(Get-CimInstance Win32_Process "
                    + "-Filter \"Name='java.exe' OR Name='javaw.exe'\" | Select-Object ProcessId,CommandLine)";
            var pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                    "-EncodedCommand", Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE)))
                    .redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();
            process.getOutputStream().close();
            try {
                // The output is read before waiting, so a list larger than the pipe buffer cannot
                // block the process until the wait times out.
                byte[] raw = process.getInputStream().readNBytes(1024 * 1024 + 1);
                if (!process.waitFor(10, TimeUnit.SECONDS)) { process.destroyForcibly(); throw stateUnknownError(); }
                if (process.exitValue() != 0 || raw.length > 1024 * 1024) throw stateUnknownError();
                Object parsed;
                try { parsed = Json.parse(new String(raw, StandardCharsets.UTF_8).strip()); }
                catch (RuntimeException e) { throw stateUnknownError(); }
                if (!(parsed instanceof List<?> list)) throw stateUnknownError();
                Map<Long, String> candidates = new HashMap<>();
                for (Object item : list) {
                    var processInfo = JsonValues.toJsonObject(item);
                    if (!(processInfo.get("ProcessId") instanceof Number processId) || processId.longValue() == ProcessHandle.current().pid()) continue;
                    String cmd = processInfo.get("CommandLine") instanceof String text ? text : "";
                    if (commandLineRefersTo(cmd, dir.toString())) throw serverRunningError();
                    candidates.put(processId.longValue(), cmd);
                }
                if (!candidates.isEmpty()) {
                    var javaHandles = candidates.keySet().stream().map(ProcessHandle::of).flatMap(Optional::stream).toList();
                    java.util.Set<Long> holders = javaHandles.isEmpty()
                            ? java.util.Set.of() : FileLockFinder.findLockingPids(javaHandles, listServerJars(server));
                    for (var entry : candidates.entrySet()) {
                        if (matchesServerProcess(entry.getValue(), entry.getKey(), holders, dir.toString())) {
                            throw serverRunningError();
                        }
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw stateUnknownError();
            } finally {
                if (process.isAlive()) process.destroyForcibly();
            }
        } else {
            try (var procs = Files.list(Path.of("/proc"))) {
                List<Path> pidDirs = procs.filter(p -> p.getFileName().toString().matches("[0-9]+\\d*")).toList();
                for (Path pidDir : pidDirs) {
                    if (Long.parseLong(pidDir.getFileName().toString()) == ProcessHandle.current().pid()) continue;
                    String comm;
                    try { comm = new String(Files.readAllBytes(pidDir.resolve("comm")), StandardCharsets.UTF_8).strip(); }
                    catch (IOException | SecurityException e) { continue; }
                    if (!comm.equals("java") && !comm.equals("javaw")) continue;
                    Path cwd;
                    try { cwd = pidDir.resolve("cwd").toRealPath(); } catch (IOException | SecurityException e) { cwd = null; }
                    String cmdline;
                    try { cmdline = new String(Files.readAllBytes(pidDir.resolve("cmdline")),
                            StandardCharsets.UTF_8).replace('\u0000', ' '); }
                    catch (IOException | SecurityException e) { cmdline = ""; }
                    if (matchesJavaCwd(cwd, cmdline, dir)) throw serverRunningError();
                }
            }
        }

        int port = server.port();
        if (port <= 0 || port > 65535) throw stateUnknownError();
        try (var socket = new java.net.Socket()) {
            socket.connect(new java.net.InetSocketAddress(server.host(), port), 500);
            throw serverRunningError();
        } catch (java.net.ConnectException e) {
            if (e.getMessage() == null || !e.getMessage().toLowerCase(Locale.ROOT).contains("refused"))
                throw stateUnknownError();
        } catch (java.net.SocketTimeoutException | java.net.UnknownHostException e) {
            throw stateUnknownError();
        }
        // The port is free; a world still locked by another process means the server is up.
        for (var world : WorldLocator.listWorlds(server)) {
            if (isSharedLocked(world.path().resolve("session.lock"))) {
                throw serverRunningError();
            }
        }
    }

    /**
     * A java process counts as a server process when it holds a lock on the
     * server's jars, or its command line names the directory as a path token.
     */
    private static boolean matchesServerProcess(String cmdline, long pid,
                                                java.util.Set<Long> lockHolders, String dir) {
        if (lockHolders.contains(pid)) return true;
        return commandLineRefersTo(cmdline == null ? "" : cmdline, dir);
    }

    /** A java process counts as a server process when either its working directory is the
     *  server directory, or the directory is named in a path-like token of its command line. */
    private static boolean matchesJavaCwd(Path cwd, String cmdline, Path dir) {
        if (dir.equals(cwd)) return true;
        return commandLineRefersTo(cmdline == null ? "" : cmdline, dir.toString());
    }

    private static ApiException serverRunningError() {
        return new ApiException(409, "server_running",
                "Сначала остановите сервер: кнопка «Остановить» в разделе «Состояние»");
    }

    private static ApiException stateUnknownError() {
        return new ApiException(409, "state_unknown",
                "Не удалось достоверно проверить остановку сервера. Остановите его через панель и повторите");
    }

    /**
     * Whether the command line refers to directory {@code dir} on a token boundary:
     * preceded by a separator and followed by the end, a separator or a backslash
     * (so a prefix sibling like minecraft_backup does not count, but a path inside
     * the directory does). Slashes and case are normalized before matching.
     */
    private static boolean commandLineRefersTo(String cmdline, String dir) {
        String line = cmdline.replace('/', '\\').toLowerCase(Locale.ROOT);
        String path = dir.replace('/', '\\').replaceAll("\\\\+$", "").toLowerCase(Locale.ROOT);
        int from = line.indexOf(path);
        while (from >= 0) {
            int end = from + path.length();
            boolean before = from == 0 || " \"'=;".indexOf(line.charAt(from - 1)) >= 0;
            boolean after = end == line.length() || "\\\" ';".indexOf(line.charAt(end)) >= 0;
            if (before && after) return true;
            from = line.indexOf(path, from + 1);
        }
        return false;
    }

    private RunningServerDetector() {}

    private static final boolean isWindows =
            System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("win");

    static boolean isWindows() {
        return isWindows;
    }

    /** Process of a running server; Linux via cwd, Windows via file locks, command lines and the game port. */
    static java.util.Optional<ProcessHandle> findServer(ServerInfo server) {
        return isWindows ? findMatchingProcess(server) : findProcessByCwd(server.directory());
    }

    /** The systemd unit of the server process, if it runs in a service of its own:
     *  user@ units and the unit of this process itself are not counted. */
    static String findSystemdUnit(ProcessHandle process, Path dir) {
        String unit = readServiceName("/proc/" + process.pid() + "/cgroup");
        if (unit == null || unit.startsWith("user@")
                || unit.equals(readServiceName("/proc/self/cgroup"))) return null;
        return matchesSystemdUnit(unit, process.pid(), dir) ? unit : null;
    }

    private static final Path systemdDir = Path.of("/etc/systemd/system");
    private static final Pattern serviceFilePattern =
            Pattern.compile("(?m)/([^/\\s]+\\.service)\\s*$");
    private static final Pattern mainPidPattern = Pattern.compile("(?m)^MainPID=(\\d+)\\s*$");
    private static final Pattern workingDirPattern = Pattern.compile("(?m)^WorkingDirectory=(.+?)\\s*$");

    /** MainPID names the found pid, or WorkingDirectory names the server
     *  directory. Anything else: it is someone else's unit. */
    private static boolean matchesSystemdUnit(String unit, long pid, Path dir) {
        try {
            var proc = new ProcessBuilder("systemctl", "show", "-p", "MainPID", "-p",
                    "WorkingDirectory", unit).redirectErrorStream(true).start();
            proc.getOutputStream().close();
            if (!proc.waitFor(3, java.util.concurrent.TimeUnit.SECONDS)) { proc.destroyForcibly(); return false; }
            String out = new String(proc.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            var mainPidMatcher = mainPidPattern.matcher(out);
            if (mainPidMatcher.find() && mainPidMatcher.group(1).equals(String.valueOf(pid))) return true;
            var workingDirMatcher = workingDirPattern.matcher(out);
            if (workingDirMatcher.find()) return Path.of(workingDirMatcher.group(1)).toRealPath().equals(dir);
            return false;
        } catch (java.io.IOException | RuntimeException e) { return false; }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    /** Whether the unit is a transient one, defined under /run/systemd/transient. */
    static boolean hasTransientUnit(String unit) {
        return Files.exists(Path.of("/run/systemd/transient", unit));
    }

    /** The service unit in /etc/systemd/system whose WorkingDirectory is this directory, or null. */
    static String findUnitForDir(Path dir) {
        if (isWindows || !Files.isDirectory(systemdDir)) return null;
        var wanted = "WorkingDirectory=" + dir;
        try (var units = Files.list(systemdDir)) {
            for (var file : units.filter(p -> p.toString().endsWith(".service")).toList()) {
                if (!Files.isRegularFile(file)) continue;
                if (new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                        .lines().anyMatch(wanted::equals))
                    return file.getFileName().toString();
            }
        } catch (IOException | RuntimeException ignored) {}
        return null;
    }

    /** Whether an exclusive lock on the file cannot be taken because someone holds one. */
    static boolean isLocked(Path file) throws IOException {
        if (!Files.isRegularFile(file)) return false;
        try (var channel = java.nio.channels.FileChannel.open(file, java.nio.file.StandardOpenOption.WRITE)) {
            var lock = channel.tryLock();
            boolean locked = lock == null;
            if (lock != null) lock.close();
            return locked;
        } catch (java.nio.channels.OverlappingFileLockException e) {
            return true;
        }
    }

    /** Whether a shared lock on the file cannot be taken because someone holds a conflicting one.
     *  The path is checked by WorldLocator before it is opened. */
    static boolean isSharedLocked(Path file) throws IOException {
        WorldLocator.checkNoLinks(file);
        if (!Files.isRegularFile(file)) return false;
        try (var channel = java.nio.channels.FileChannel.open(file,
                java.nio.file.StandardOpenOption.READ)) {
            var lock = channel.tryLock(0, Long.MAX_VALUE, true);
            boolean locked = lock == null;
            if (lock != null) lock.close();
            return locked;
        } catch (java.nio.channels.OverlappingFileLockException e) {
            return true;
        }
    }

    /**
     * On Windows with a world configured: whether the session.lock of one of the
     * server's worlds is held by another process. Always false on other systems.
     */
    static boolean hasActiveSession(ServerInfo server) {
        if (!isWindows || server.levelName().isEmpty()) return false;
        try {
            for (var world : WorldLocator.listWorlds(server)) {
                if (isSharedLocked(world.path().resolve("session.lock"))) return true;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return false;
    }

    private static String readServiceName(String file) {
        try {
            var matcher = serviceFilePattern.matcher(Files.readString(Path.of(file)));
            return matcher.find() ? matcher.group(1) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static java.util.Optional<ProcessHandle> findProcessByCwd(Path dir) {
        return listJavaProcesses().stream()
                .filter(ph -> dir.equals(readCwd(ph)))
                .findFirst();
    }

    private static java.util.List<ProcessHandle> listJavaProcesses() {
        long self = ProcessHandle.current().pid();
        return ProcessHandle.allProcesses()
                .filter(ph -> ph.pid() != self)
                .filter(ph -> ph.info().command()
                        .map(RunningServerDetector::isJavaExecutable).orElse(Boolean.FALSE))
                .toList();
    }

    /** A java process is our server if it holds a lock on our files, or carries our
     *  directory as a path token in its command line, or owns our game port
     *  without launching a jar from elsewhere. */
    private static java.util.Optional<ProcessHandle> findMatchingProcess(ServerInfo server) {
        var javas = listJavaProcesses();
        if (javas.isEmpty()) return java.util.Optional.empty();
        var candidates = FileLockFinder.lookupReport(server.directory(), javas, listServerJars(server));
        var javaPids = javas.stream().map(ProcessHandle::pid)
                .collect(java.util.stream.Collectors.toSet());
        long portOwner = ServerDiscovery.hasSharedPort(server) ? -1 : findPortOwner(server.port());
        long pid = pickPid(javaPids, candidates.commandLines(), candidates.holders(), portOwner, server.directory().toString());
        return pid < 0 ? java.util.Optional.empty() : ProcessHandle.of(pid);
    }

    /** Files whose locks identify the server process: the jars in the server directory
     *  and logs/latest.log. */
    private static java.util.List<Path> listServerJars(ServerInfo server) {
        java.util.List<Path> jars = new java.util.ArrayList<>();
        try (var entries = Files.list(server.directory())) {
            entries.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .forEach(jars::add);
        } catch (IOException | RuntimeException e) {
            return jars;
        }
        Path latest = server.directory().resolve("logs").resolve("latest.log");
        if (Files.exists(latest)) jars.add(latest);
        return jars;
    }

    /** Lock holders come first, then processes whose command line names the directory;
     *  the port owner is taken last, unless it launches a jar from another directory. */
    private static long pickPid(java.util.Set<Long> javas, java.util.Map<Long, String> commandLines,
                                java.util.Set<Long> lockHolders, long portOwner, String dir) {
        var locks = new java.util.HashSet<>(lockHolders);
        locks.retainAll(javas);
        if (!locks.isEmpty()) return pickOnlyPid(locks, portOwner);
        java.util.Set<Long> referring = new java.util.HashSet<>();
        for (long p : javas) if (commandLineRefersTo(commandLines.getOrDefault(p, ""), dir)) referring.add(p);
        if (!referring.isEmpty()) return pickOnlyPid(referring, portOwner);
        if (javas.contains(portOwner) && !hasForeignJar(commandLines.getOrDefault(portOwner, ""), dir)) return portOwner;
        return -1;
    }

    private static long pickOnlyPid(java.util.Set<Long> found, long portOwner) {
        if (found.size() == 1) return found.iterator().next();
        return found.contains(portOwner) ? portOwner : -1;
    }

    private static final java.util.regex.Pattern jarArgPattern =
            java.util.regex.Pattern.compile("(?i)(?:^|\\s)-jar\\s+(?:\"([^\"]+)\"|(\\S+))");
    private static final java.util.regex.Pattern absolutePathPattern =
            java.util.regex.Pattern.compile("^(?:[A-Za-z]:[\\\\/]|\\\\\\\\)");

    /** Whether the command line launches a jar by an absolute path outside the directory. */
    private static boolean hasForeignJar(String cmd, String dir) {
        var matcher = jarArgPattern.matcher(cmd);
        if (!matcher.find()) return false;
        String arg = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        return absolutePathPattern.matcher(arg).find() && !commandLineRefersTo(arg, dir);
    }

    private static boolean isJavaExecutable(String command) {
        String name = Path.of(command).getFileName().toString();
        return name.equals("java") || name.equals("java.exe") || name.equals("javaw.exe");
    }

    private static Path readCwd(ProcessHandle process) {
        try {
            return Files.readSymbolicLink(Path.of("/proc/" + process.pid() + "/cwd"));
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** PID of the process listening on the TCP port, taken from netstat -ano, or -1. */
    private static long findPortOwner(int port) {
        try {
            Process process = new ProcessBuilder(List.of("netstat", "-ano")).redirectErrorStream(true).start();
            process.getOutputStream().close();
            String[] lines;
            try (var output = process.getInputStream()) {
                lines = new String(output.readAllBytes()).split("\\R");
            }
            String needle = ":" + port;
            for (String line : lines) {
                var fields = line.trim().split("\\s+");
                if (fields.length == 5 && fields[0].startsWith("TCP") && fields[1].endsWith(needle) && fields[2].endsWith(":0")) {
                    return Long.parseLong(fields[4]);
                }
            }
        } catch (IOException | NumberFormatException ignored) {}
        return -1;
    }
}
