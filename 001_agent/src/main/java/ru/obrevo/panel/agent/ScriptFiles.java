/*
 * Finds and inspects a server's start script. findStartScript picks the platform's script name
 * from a directory, and startCommand turns that file into a command line. classifyScript scans the
 * script for signs that it detaches into screen or tmux, or restarts itself in a loop. isSafeOwner
 * checks that a script belongs to the reference path's owner or to the process user. All content
 * is read through readHead, so a script longer than 64 KiB is judged by its start only.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class ScriptFiles {
    private static final List unixStartScripts = List.of("start.sh", "run.sh");
    private static final List windowsStartScripts = List.of("start.bat", "start.cmd", "run.bat");
    private static final Set allStartScripts = Set.of("start.sh", "run.sh", "start.bat", "start.cmd", "run.bat");
    /**
     * Matches shell infinite loops at line start, case-insensitively: while true, while :, while [
     * 1 ], until false and for ((;;)).
     */
    private static final Pattern loopPattern = Pattern.compile("(?im)^\\s*(?:while\\s+(?:true\\b|:(?:\\s|;|$)|\\[+\\s*(?:true|1)\\s*\\]+)|until\\s+false\\b|for\\s*\\(\\(\\s*;\\s*;\\s*\\)\\))");
    /**
     * Matches screen or tmux at line start or after ;, & or |, optionally behind exec, sudo or
     * nohup and a directory path. Example: "nohup /usr/bin/screen -dmS mc".
     */
    private static final Pattern detachedPattern = Pattern.compile("(?im)(?:^|[;&|]\\s*)\\s*(?:(?:exec|sudo|nohup)\\s+)*(?:\\S*/)?(?:screen|tmux)\\s");
    /**
     * Captures the label of a batch goto line, with or without the leading colon.
     */
    private static final Pattern gotoPattern = Pattern.compile("(?im)^\\s*goto\\s+:?(\\S+)");

    static boolean isStartScript(String name) {
        // Хвостовые точки и пробелы отбрасываются: "run.bat . " считается тем же скриптом.
        return allStartScripts.contains(name.replaceAll("[. ]+$", "").toLowerCase(Locale.ROOT));
    }

    static String findStartScript(Path path) {
        Map map = new HashMap<>();
        try (Stream stream = Files.list(path)) {
            for (Path entry : (List<Path>) stream.toList()) {
                String name = entry.getFileName().toString();
                String lowerName = name.toLowerCase(Locale.ROOT);
                if (Files.isRegularFile(entry)) {
                    // The map is keyed by the lowercased name. When names differ only in case, the
                    // all-lowercase spelling wins; if neither is lowercase, the first one listed
                    // is kept. Example: Start.sh and start.sh both map to key start.sh, and the
                    // value is start.sh.
                    map.merge(lowerName, name, (BiFunction<String, String, String>) ((existing, candidate) -> {
                        if (candidate.equals(lowerName)) {
                            return candidate;
                        }
                        return existing;
                    }));
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any listing failure returns null, the same as finding no script.
            return null;
        }
        // Candidates are tried in list order, so start.sh beats run.sh, and start.bat beats
        // start.cmd and run.bat.
        for (Object candidate : RunningServerDetector.isWindows() ? windowsStartScripts : unixStartScripts) {
            if (!map.containsKey(candidate)) continue;
            return (String) map.get(candidate);
        }
        return null;
    }

    /**
     * Symlinks are rejected outright. Otherwise the owner must match the reference path's owner,
     * where the link is followed, or the user running this process. Any lookup error gives false.
     */
    static boolean isSafeOwner(Path script, Path reference) {
        try {
            if (Files.isSymbolicLink(script)) {
                return false;
            }
            UserPrincipal owner = Files.getOwner(script, LinkOption.NOFOLLOW_LINKS);
            if (owner.equals(Files.getOwner(reference))) {
                return true;
            }
            return owner.equals(currentUser());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * On Windows the script runs through cmd /c. Elsewhere a shebang is used only if its
     * interpreter is an absolute path to an executable; otherwise /bin/sh is used. Example:
     * "#!/usr/bin/env bash" gives [/usr/bin/env, bash, start.sh]. The script is passed by bare
     * file name, so it resolves against the process working directory.
     */
    static List startCommand(Path path) throws IOException {
        String fileName = path.getFileName().toString();
        if (RunningServerDetector.isWindows()) {
            return List.of("cmd", "/c", fileName);
        }
        String firstLine = readHead(path).lines().findFirst()
                .orElse("")
                .strip();
        ArrayList list = new ArrayList();
        if (firstLine.startsWith("#!")) {
            String[] parts = firstLine.substring(2).strip().split("\\s+");
            if (parts[0].startsWith("/") && Files.isExecutable(Path.of(parts[0]))) {
                list.addAll(List.of(parts));
            }
        }
        if (list.isEmpty()) {
            list.add("/bin/sh");
        }
        list.add(fileName);
        return list;
    }

    /**
     * Returns detached before loop when both match. Returns null for a plain script or a file that
     * cannot be read.
     */
    static String classifyScript(Path path) {
        try {
            String text = readHead(path);
            if (detachedPattern.matcher(text).find()) {
                return "detached";
            }
            if (loopPattern.matcher(text).find() || hasGotoLoop(text)) {
                return "loop";
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A goto counts as a loop only if its label is defined earlier in the text, meaning a backward
     * jump. Example: ":start" followed later by "goto start" returns true. The label is quoted, so
     * regex characters in it are matched literally.
     */
    private static boolean hasGotoLoop(String text) {
        Matcher matcher = gotoPattern.matcher(text);
        while (matcher.find()) {
            String labelPattern = "(?im)^\\s*:" + Pattern.quote(matcher.group(1)) + "\\s*$";
            if (!Pattern.compile(labelPattern).matcher(text.substring(0, matcher.start())).find())
                continue;
            return true;
        }
        return false;
    }

    private static String readHead(Path path) throws IOException {
        try (InputStream stream = Files.newInputStream(path)) {
            // Reads at most 64 KiB and decodes it as UTF-8; malformed bytes become replacement
            // characters.
            return new String(stream.readNBytes(65536), StandardCharsets.UTF_8);
        }
    }

    private static UserPrincipal currentUser() throws IOException {
        // Falls back to the user.name property when the OS does not report the process owner.
        String user = ProcessHandle.current().info().user().orElse(System.getProperty("user.name"));
        return FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(user);
    }
}
