/*
 * Starts and stops a server process, choosing among a named systemd unit, a systemd-run transient
 * unit, setpriv and a plain detached process. As root on systemd, start runs the checked start
 * script as the folder owner through systemd-run; otherwise it wraps the script with
 * dropPrivileges and passes it to launchDetached. stop tries the gentlest route that applies and
 * falls back to killing the process tree. External commands go through runProcess, which waits a
 * bounded time and turns a nonzero exit into an IOException.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class ServerLauncher {
    private static final Path SYSTEMD_RUN_PATH = Path.of("/usr/bin/systemd-run");
    private static final Path SYSTEMD_DIR = Path.of("/run/systemd/system");
    private static final List<Path> SETPRIV_PATHS = List.of(
            Path.of("/usr/bin/setpriv"),
            Path.of("/bin/setpriv")
    );

    /**
     * A non-null serviceName means an existing unit runs the server, so no script lookup or owner
     * check happens.
     */
    static void start(ServerInfo server, String serviceName) throws IOException, InterruptedException {
        if (serviceName != null) {
            runSystemctl("start", serviceName);
            return;
        }
        String scriptName = ScriptFiles.findStartScript(server.directory());
        if (scriptName == null) {
            throw new IOException("Нет файла запуска");
        }
        Path scriptPath = server.directory().resolve(scriptName);
        if (!ScriptFiles.isSafeOwner(scriptPath, server.directory())) {
            throw new IOException("Панель не запустит " + scriptName
                    + ": файл принадлежит другому пользователю или это ссылка");
        }
        List<String> command = ScriptFiles.startCommand(scriptPath);
        // Под root с systemd сервер запускается через systemd-run от владельца папки.
        if (!RunningServerDetector.isWindows()
                && isRoot()
                && Files.isExecutable(SYSTEMD_RUN_PATH)
                && Files.isDirectory(SYSTEMD_DIR)) {
            runProcess(buildSystemdCommand(server, command));
            return;
        }
        List<String> launch = RunningServerDetector.isWindows() ? command : dropPrivileges(server.directory(), command);
        launchDetached(server, launch);
    }

    /**
     * Order matters: a forced stop with a known process kills its tree at once, and a root with a
     * unit uses systemctl kill or stop. Next comes an in-game stop through RCON or the managed
     * console, which ends the call only on a reply with ok true. Then come systemctl stop without
     * root, normal termination and a final forced tree kill, which a paper server refuses without
     * force.
     */
    static void stop(ServerDiscovery discovery, ServerInfo server, ProcessHandle process, String serviceName, boolean force)
            throws IOException, InterruptedException {
        if (force && process != null) {
            destroyProcessTree(process);
            return;
        }
        if (force && serviceName != null && isRoot()) {
            runProcess(List.of("systemctl", "kill", "--signal=SIGKILL", serviceName));
            return;
        }
        if (serviceName != null && isRoot()) {
            runSystemctl("stop", serviceName);
            return;
        }
        if (server.rconEnabled() || ManagedConsole.isConsoleAvailable(server)) {
            Map<String, Object> stopReply = discovery.sendCommand(server.name(), "stop");
            if (Boolean.TRUE.equals(stopReply.get("ok"))) {
                return;
            }
        }
        if (serviceName != null) {
            runSystemctl("stop", serviceName);
            return;
        }
        if (process == null) {
            throw new IOException("Процесс сервера не найден");
        }
        if (process.supportsNormalTermination()) {
            process.destroy();
            return;
        }
        if (server.type().equals("paper") && !force) {
            throw new IOException("Без RCON такой сервер нельзя остановить с сохранением мира");
        }
        destroyProcessTree(process);
    }

    static void destroyProcessTree(ProcessHandle process) {
        // Descendants are listed before the parent dies, since afterwards they may no longer be
        // reachable through it; the agent's own process is never killed.
        List<ProcessHandle> descendants = process.descendants().toList();
        process.destroyForcibly();
        for (ProcessHandle child : descendants) {
            if (!child.equals(ProcessHandle.current())) {
                child.destroyForcibly();
            }
        }
    }

    private static List<String> buildSystemdCommand(ServerInfo server, List<String> command)
            throws IOException, InterruptedException {
        // Only letters, digits and hyphens are kept: a server named "my world_1" gives the unit
        // cloud-panel-my-world-1.
        String serviceName = "cloud-panel-" + server.name().replaceAll("[^A-Za-z0-9-]", "-");
        // uid and gid come from the server folder, so the unit runs as its owner. TimeoutStopSec
        // of 170 s stays under the 175 s that runProcess waits.
        List<String> systemd = new ArrayList<>(List.of(
                SYSTEMD_RUN_PATH.toString(),
                "--unit=" + serviceName,
                "--collect",
                "--uid=" + getUnixId(server.directory(), "uid"),
                "--gid=" + getUnixId(server.directory(), "gid"),
                "--property=TimeoutStopSec=170",
                "--working-directory=" + server.directory()
        ));
        systemd.addAll(ManagedConsole.wrapCommand(server, command));
        return systemd;
    }

    private static List<String> dropPrivileges(Path cwd, List<String> command) throws IOException {
        // Nothing changes when the agent is not root or root owns the folder, since there is no
        // lower user to switch to.
        if (!isRoot() || getUnixId(cwd, "uid") == 0) {
            return command;
        }
        // The first executable setpriv wins; it sets real and effective ids to the folder owner
        // and clears supplementary groups.
        for (Path setprivPath : SETPRIV_PATHS) {
            if (Files.isExecutable(setprivPath)) {
                List<String> privileged = new ArrayList<>(List.of(
                        setprivPath.toString(),
                        "--reuid=" + getUnixId(cwd, "uid"),
                        "--regid=" + getUnixId(cwd, "gid"),
                        "--clear-groups"
                ));
                privileged.addAll(command);
                return privileged;
            }
        }
        throw new IOException("Нечем запустить сервер от владельца папки: на машине нет systemd и setpriv");
    }

    private static int getUnixId(Path path, String attribute) throws IOException {
        return (Integer) Files.getAttribute(path, "unix:" + attribute);
    }

    private static void launchDetached(ServerInfo server, List<String> command) throws IOException {
        Path log = Files.createDirectories(server.directory().resolve("logs")).resolve("panel-start.log");
        if (!RunningServerDetector.isWindows() && isRoot()) {
            // As root, the logs folder is given to the server owner so the dropped-privilege
            // process can write there. The log file itself is opened by the agent. Neither may be
            // a link, or root would change or write the file it points to.
            if (Files.isSymbolicLink(log.getParent()) || Files.isSymbolicLink(log)) {
                throw new IOException("Папка logs или журнал запуска — ссылка: от root сервер не запускаю");
            }
            // Only the logs folder changes owner, taking the owner of the server folder.
            Files.setOwner(log.getParent(), Files.getOwner(server.directory()));
        }
        // Output and errors are merged and appended, so each start adds to panel-start.log instead
        // of replacing it.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(server.directory().toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log.toFile()));
        ManagedConsole.startConsole(server, builder);
    }

    private static void runSystemctl(String action, String serviceName) throws IOException, InterruptedException {
        runProcess(List.of("systemctl", action, serviceName));
    }

    private static void runProcess(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // With stdin closed, a child that reads input gets end of stream instead of waiting.
        process.getOutputStream().close();
        // On timeout the child is killed and the call fails; otherwise a nonzero exit is reported
        // with the child's output as the message.
        if (!process.waitFor(175, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("Служба не ответила вовремя");
        }
        String output = new String(process.getInputStream().readAllBytes()).strip();
        if (process.exitValue() != 0) {
            throw new IOException(output.isEmpty() ? "Служба вернула ошибку" : output);
        }
    }

    private static boolean isRoot() {
        // Root is judged by the JVM's user.name property, not by numeric uid.
        return "root".equals(System.getProperty("user.name"));
    }
}
