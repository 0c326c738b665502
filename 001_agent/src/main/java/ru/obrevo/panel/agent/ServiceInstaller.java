/*
 * Registers the running agent jar as a boot-time service. It builds a command line from its own
 * java and jar paths, plus root, data, port and bind arguments. On Linux it writes a systemd unit
 * and enables it. On Windows it registers a Task Scheduler task from an XML template that runs as
 * the SYSTEM account. Every external tool runs through runCommand, which throws with the tool's
 * output on a non-zero exit, so a failed step aborts the steps after it.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

final class ServiceInstaller {
    /**
     * Fixed unit location; install and uninstall need write access to /etc/systemd/system.
     */
    private static final Path unitPath = Path.of("/etc/systemd/system", "cloud-panel-agent.service");

    static void install(Path root, Path dataDir, int port, String bindAddress, String user)
            throws IOException, InterruptedException, URISyntaxException {
        // The JVM running now is reused to launch the service.
        Path javaPath = Path.of(System.getProperty("java.home"), "bin",
                        isWindows() ? "java.exe" : "java")
                .toAbsolutePath();
        // Location of the code source holding Agent, which is the jar file when started with -jar.
        // toURI decodes escaped characters such as spaces.
        Path jarPath = Path.of(Agent.class.getProtectionDomain()
                        .getCodeSource()
                        .getLocation()
                        .toURI())
                .toAbsolutePath();
        List<String> command = List.of(javaPath.toString(), "-jar", jarPath.toString(), "--root", root.toString(),
                "--data", dataDir.toString(), "--port", String.valueOf(port), "--bind", bindAddress);
        // Windows splits the program from its arguments, because the task XML has separate Command
        // and Arguments elements.
        if (isWindows()) {
            installWindowsTask(command.get(0), command.subList(1, command.size()), root, dataDir);
            return;
        }
        installSystemdService(command, root, user);
    }

    /**
     * Both branches stop the service before removing it. On Windows a failed /End is ignored but a
     * failed /Delete throws. On Linux, daemon-reload runs after the unit file is deleted.
     */
    static void uninstall() throws IOException, InterruptedException {
        if (isWindows()) {
            endWindowsTask();
            runCommand("schtasks", "/Delete", "/TN", "CloudPanelAgent", "/F");
            return;
        }
        runCommand("systemctl", "disable", "--now", "cloud-panel-agent.service");
        Files.deleteIfExists(unitPath);
        runCommand("systemctl", "daemon-reload");
    }

    private static void installWindowsTask(String program, List<String> arguments, Path root, Path dataDir)
            throws IOException, InterruptedException {
        // Each argument is quoted by Windows rules, so paths with spaces or quotes are split
        // correctly when the task starts.
        String argLine = String.join(" ", arguments.stream()
                .map(ServiceInstaller::quoteWindowsArg).toList());
        // Values are XML-escaped before substitution. They land in element text, not attributes,
        // so quotes are left as they are.
        String xml = taskXmlTemplate
                .replace("{program}", escapeXml(program))
                .replace("{arguments}", escapeXml(argLine))
                .replace("{folder}", escapeXml(root.toString()));
        Path taskFile = dataDir.resolve("agent-task.xml");
        // Written as UTF-16LE with a byte order mark, matching the encoding named in the
        // template's XML declaration.
        Files.write(taskFile, ("\ufeff" + xml).getBytes(StandardCharsets.UTF_16LE));
        // Ending a running instance first lets /Run start the new command, because the task's
        // IgnoreNew policy drops a start while an instance runs.
        endWindowsTask();
        try {
            runCommand("schtasks", "/Create", "/TN", "CloudPanelAgent", "/XML", taskFile.toString(), "/F");
        } finally {
            // The temporary XML is deleted whether or not registration succeeded.
            Files.deleteIfExists(taskFile);
        }
        runCommand("schtasks", "/Run", "/TN", "CloudPanelAgent");
    }

    /**
     * An IOException, meaning a non-zero exit from schtasks, is ignored, so a missing or idle task
     * does not block install or uninstall.
     */
    private static void endWindowsTask() throws InterruptedException {
        try {
            runCommand("schtasks", "/End", "/TN", "CloudPanelAgent");
        } catch (IOException ignored) {
        }
    }

    /**
     * Escapes only &, < and >, which covers values placed in element text.
     */
    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * User, working directory and each ExecStart argument go through escapePercent. That rejects
     * newlines, which would add directives, and doubles % so it is not read as a specifier.
     * KillMode=process stops only the main process on restart. SuccessExitStatus=143 treats exit
     * after SIGTERM (128+15) as success.
     */
    private static void installSystemdService(List<String> command, Path root, String user) throws IOException, InterruptedException {
        String unit = String.join("\n",
                "[Unit]",
                "Description=Cloud Panel Agent",
                "After=network.target",
                "[Service]",
                "Type=simple",
                "User=" + escapePercent(user),
                "WorkingDirectory=" + escapePercent(root.toString()),
                "Environment=LC_ALL=C.UTF-8",
                "ExecStart=" + String.join(" ", command.stream().map(ServiceInstaller::quoteSystemdArg).toList()),
                "Restart=always",
                "RestartSec=3",
                "SuccessExitStatus=143",
                "KillMode=process",
                "[Install]",
                "WantedBy=multi-user.target",
                "");
        // Overwrites any existing unit. daemon-reload runs before enable so systemd loads the new
        // content.
        Files.writeString(unitPath, unit, StandardCharsets.UTF_8);
        runCommand("systemctl", "daemon-reload");
        runCommand("systemctl", "enable", "--now", "cloud-panel-agent.service");
    }

    private static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * Rejects CR and LF, and doubles % so systemd keeps a literal percent sign.
     */
    private static String escapePercent(String value) {
        if (value.contains("\n") || value.contains("\r")) {
            throw new IllegalArgumentException("Неверное значение службы");
        }
        return value.replace("%", "%%");
    }

    /**
     * Escapes backslashes and quotes, then wraps the value in double quotes. Example: a"b becomes
     * "a\"b".
     */
    private static String quoteSystemdArg(String value) {
        return "\"" + escapePercent(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Quotes one argument by Microsoft C runtime rules. NUL, CR and LF are rejected. Backslashes
     * are literal unless they come before a quote. A run of n backslashes before a quote becomes
     * 2n+1, and a trailing run becomes 2n before the closing quote. Example: C:\dir\ becomes
     * "C:\dir\\" and a"b becomes "a\"b".
     */
    static String quoteWindowsArg(String arg) {
        if (arg.indexOf(0) >= 0 || arg.contains("\r") || arg.contains("\n")) {
            throw new IllegalArgumentException("Неверный путь службы");
        }
        StringBuilder builder = new StringBuilder("\"");
        int backslashes = 0;
        for (int i = 0; i < arg.length(); i++) {
            char ch = arg.charAt(i);
            if (ch == '\\') {
                backslashes++;
            } else {
                builder.append("\\".repeat(ch == '"' ? (backslashes << 1) + 1 : backslashes))
                        .append(ch);
                backslashes = 0;
            }
        }
        return builder.append("\\".repeat(backslashes << 1)).append('"').toString();
    }

    /**
     * Decodes tool output for error messages: UTF-8 outside Windows, code page 866 under a Russian
     * locale, otherwise the JVM default charset.
     */
    private static Charset consoleCharset() {
        if (!isWindows()) {
            return StandardCharsets.UTF_8;
        }
        if (Locale.getDefault().getLanguage().equals("ru")) {
            return Charset.forName("IBM866");
        }
        return Charset.defaultCharset();
    }

    /**
     * The task runs at boot as SYSTEM (SID S-1-5-18) with no time limit. On failure it restarts up
     * to 99 times, one minute apart, and IgnoreNew blocks a second concurrent instance.
     */
    private static final String taskXmlTemplate = String.join("\n",
            "<?xml version=\"1.0\" encoding=\"UTF-16\"?>",
            "<Task version=\"1.2\" xmlns=\"http://schemas.microsoft.com/windows/2004/02/mit/task\">",
            "  <RegistrationInfo><Description>Cloud Panel Agent</Description></RegistrationInfo>",
            "  <Triggers><BootTrigger><Enabled>true</Enabled></BootTrigger></Triggers>",
            "  <Principals><Principal id=\"Author\"><UserId>S-1-5-18</UserId>"
                    + "<RunLevel>HighestAvailable</RunLevel></Principal></Principals>",
            "  <Settings>",
            "    <MultipleInstancesPolicy>IgnoreNew</MultipleInstancesPolicy>",
            "    <DisallowStartIfOnBatteries>false</DisallowStartIfOnBatteries>",
            "    <StopIfGoingOnBatteries>false</StopIfGoingOnBatteries>",
            "    <StartWhenAvailable>true</StartWhenAvailable>",
            "    <ExecutionTimeLimit>PT0S</ExecutionTimeLimit>",
            "    <Priority>5</Priority>",
            "    <RestartOnFailure><Interval>PT1M</Interval><Count>99</Count></RestartOnFailure>",
            "  </Settings>",
            "  <Actions Context=\"Author\"><Exec><Command>{program}</Command>"
                    + "<Arguments>{arguments}</Arguments>"
                    + "<WorkingDirectory>{folder}</WorkingDirectory></Exec></Actions>",
            "</Task>",
            "");

    /**
     * Stderr is merged into stdout, so a single read drains all output. Stdin is closed, so a tool
     * waiting for input sees EOF. Output is read fully before waitFor.
     */
    private static void runCommand(String... commands) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(commands).redirectErrorStream(true).start();
        process.getOutputStream().close();
        String output = new String(process.getInputStream().readAllBytes(), consoleCharset());
        if (process.waitFor() != 0) {
            throw new IOException("Не удалось изменить службу: " + output.strip());
        }
    }
}
