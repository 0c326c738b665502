/*
 * Works out which directories hold the worlds of one server folder, and how far that answer can be
 * relied on. locateWorlds picks launch arguments from the running process, a per-directory cache
 * or the start script. buildContext uses those arguments, or bukkit.yml, to choose the world root.
 * It then gathers worlds from the level-name, from a scan of the root's children and from
 * plugins/Multiverse-Core/worlds.yml. Each stage catches its own failure, records a message and
 * marks the context unsafe, so later stages still run; listWorlds turns an unsafe context rooted
 * inside the server folder into an IOException.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Holds only static helpers; the one piece of shared state is ARGS_CACHE, which lives across calls
 * for the whole process.
 */
final class WorldLocator {
    /**
     * Matched case-insensitively against every name component of a path relative to the server
     * root, so root/Cache/world or root/a/logs/x are both excluded.
     */
    private static final Set<String> SKIP_DIRS = Set.of(".cloud-panel", ".cloud-panel-baseline",
            ".cloud-panel-quarantine", ".ssh", ".gnupg", "appdata",
            "node_modules", "libraries", "cache", "versions", "logs", "backups");
    /**
     * Options whose value names the world root; findOptionValue accepts each both as "-W worlds"
     * and as "-W=worlds".
     */
    private static final Set<String> WORLD_FLAGS = Set.of("-W", "--universe", "--world-container",
            "--world-dir");
    /**
     * Keyed by server.directory() exactly as given; entries are added when a live process is seen
     * and read back when it is not, and nothing in this class removes them.
     */
    private static final Map<Path, List<String>> ARGS_CACHE = new ConcurrentHashMap<>();

    /**
     * The check compares the absolute, normalized world root with the server directory, so an
     * unsafe context whose root lies outside the folder is still returned as a list.
     */
    static List<WorldEntry> listWorlds(ServerInfo server) throws IOException {
        WorldContext context = locateWorlds(server);
        if (context.unsafe() && context.worldRoot().startsWith(server.directory())) {
            throw new IOException("\u041f\u0443\u0442\u0438 \u043c\u0438\u0440\u043e\u0432 \u043d\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u044b: " + String.join(" ", context.problems()));
        }
        return context.worlds();
    }

    /**
     * Arguments are taken in this order: the live process's argument array, else its full command
     * line split on whitespace, else the cached list. A process whose info exposes neither leaves
     * args null without consulting the cache. Only null args lead to reading the start script, and
     * a failure in readConfig there propagates out uncaught.
     */
    static WorldContext locateWorlds(ServerInfo server) {
        List<String> args = null;
        Optional<ProcessHandle> process = RunningServerDetector.findServer(server);
        if (process.isPresent()) {
            ProcessHandle.Info info = process.get().info();
            if (info.arguments().isPresent()) args = Arrays.asList(info.arguments().get());
            else if (info.commandLine().isPresent()) args = splitArgs(info.commandLine().get());
            // An immutable snapshot is cached, so later readers cannot be affected by changes to
            // the list returned by ProcessHandle.
            if (args != null) ARGS_CACHE.put(server.directory(), List.copyOf(args));
        } else if (ARGS_CACHE.containsKey(server.directory())) {
            args = ARGS_CACHE.get(server.directory());
        }
        // An empty script parses to no arguments, which leads buildContext on to bukkit.yml.
        String script = "";
        String scriptFile;
        if (args == null && (scriptFile = ScriptFiles.findStartScript(server.directory())) != null) {
            script = readConfig(server.directory().resolve(scriptFile));
        }
        return buildContext(server, args, script);
    }

    /**
     * Runs four guarded stages in order: world-root setting, level-name worlds, directory scan,
     * Multiverse entries. Only a failure to resolve the world root itself returns early, with no
     * worlds and the server root as world root; every other failure appends a message, sets unsafe
     * and lets the next stage run.
     */
    private static WorldContext buildContext(ServerInfo server, List<String> args, String script) {
        Path root = server.directory().toAbsolutePath().normalize();
        List<String> problems = new ArrayList<>();
        boolean unsafe = false;
        String worldDirSetting = "";
        String source = "\u043f\u0430\u043f\u043a\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430";
        try {
            // Launch flags take precedence over bukkit.yml; when args is null the script is parsed
            // here and again for the -b lookup below.
            String worldFlagValue = findOptionValue(args == null ? parseScriptArgs(script) : args, WORLD_FLAGS);
            if (worldFlagValue != null) {
                worldDirSetting = worldFlagValue;
                source = args == null ? "\u0438\u0437 \u0441\u043a\u0440\u0438\u043f\u0442\u0430 \u0437\u0430\u043f\u0443\u0441\u043a\u0430" : "\u0438\u0437 \u0430\u0440\u0433\u0443\u043c\u0435\u043d\u0442\u043e\u0432 \u0437\u0430\u043f\u0443\u0441\u043a\u0430";
            } else {
                String bukkitSetting = findOptionValue(args == null ? parseScriptArgs(script) : args,
                        Set.of("-b", "--bukkit-settings"));
                // A -b value may be absolute and point anywhere, so checkInside rejects settings
                // files outside the root or reached through links.
                Path bukkitYml = bukkitSetting == null ? root.resolve("bukkit.yml")
                        : resolveSafePath(root, bukkitSetting);
                checkInside(root, bukkitYml);
                // A missing bukkit.yml reads as "", giving a null value, and a value of null or ~
                // comes back as ""; both leave the setting blank, so the world root becomes the
                // server root.
                String container = findYamlValue(readConfig(bukkitYml), "settings", "world-container");
                if (container != null && !container.isBlank()) {
                    worldDirSetting = container;
                    source = "\u0438\u0437 bukkit.yml";
                }
            }
        } catch (IOException | RuntimeException e) {
            problems.add("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0438\u0442\u044c \u043a\u043e\u0440\u0435\u043d\u044c \u043c\u0438\u0440\u043e\u0432: " + e.getMessage());
            unsafe = true;
        }
        Path worldDir;
        try {
            // A blank setting becomes ".", which resolves to the root itself; an absolute setting
            // is kept as is and may lie outside the root, which the next check marks unsafe
            // without stopping.
            worldDir = resolveSafePath(root, worldDirSetting.isBlank() ? "." : worldDirSetting);
            // Checks worldDir and each of its ancestors, so a link anywhere above the world root
            // aborts this stage.
            checkNoLinks(worldDir);
        } catch (IOException | RuntimeException e) {
            problems.add("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u043a\u043e\u0440\u0435\u043d\u044c \u043c\u0438\u0440\u043e\u0432: " + e.getMessage());
            return new WorldContext(root, source + ": \u043f\u0443\u0442\u044c \u0437\u0430\u043a\u0440\u044b\u0442", List.of(), List.copyOf(problems),
                    true, root);
        }
        if (!worldDir.startsWith(root)) {
            problems.add("\u041a\u043e\u0440\u0435\u043d\u044c \u043c\u0438\u0440\u043e\u0432 \u0432\u043d\u0435 \u043f\u0430\u043f\u043a\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430: \u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440.");
            unsafe = true;
        }
        // Example: root /srv/s and worldDir /srv/s/worlds give source + ": worlds/"; worldDir
        // equal to root gives ": ./"; a worldDir outside root shows its absolute path followed by
        // "/".
        String displayChoice = source + ": " + (worldDir.equals(root) ? "./" :
                worldDir.startsWith(root) ? relativeName(root, worldDir) : worldDir.toString())
                + (worldDir.equals(root) ? "" : "/");
        // Keyed by directory so a world found by several stages is stored once, in first-discovery
        // order.
        Map<Path, WorldEntry> result = new LinkedHashMap<>();
        try {
            // Example: level-name "survival" checks survival, survival_nether and survival_the_end
            // under worldDir. explicitRequired lets these count without level.dat or region
            // folders. One shared try means a failure on the first suffix skips the other two.
            String levelName = server.levelName().isBlank() ? "world" : server.levelName();
            for (String suffix : List.of("", "_nether", "_the_end")) {
                collectWorld(result, root, resolveSafePath(worldDir, levelName + suffix), null, true);
            }
        } catch (IOException | RuntimeException e) {
            problems.add("\u041d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 level-name: " + e.getMessage());
            unsafe = true;
        }
        try {
            if (Files.isDirectory(worldDir)) {
                try (Stream<Path> children = Files.list(worldDir)) {
                    // Sorted so the result order does not depend on the file system's listing
                    // order; any exception thrown by collectWorld for one child ends the scan of
                    // the remaining children.
                    for (Path dir : children.sorted().toList()) {
                        if (isExcludedPath(root, dir) || dir.getFileName().toString().equalsIgnoreCase("plugins")) continue;
                        if (Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) && isWorldDir(dir)) {
                            collectWorld(result, root, dir, null, false);
                        } else if (Files.isSymbolicLink(dir) && isWorldDir(dir)) {
                            problems.add("\u0421\u0441\u044b\u043b\u043a\u0430 \u043d\u0430 \u043c\u0438\u0440 \u043f\u0440\u043e\u043f\u0443\u0449\u0435\u043d\u0430: " + dir.getFileName());
                            unsafe = true;
                        }
                    }
                }
            } else {
                // A missing world root is reported but does not by itself set unsafe.
                problems.add("\u041f\u0430\u043f\u043a\u0430 \u043c\u0438\u0440\u043e\u0432 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 bukkit.yml \u0438 \u0430\u0440\u0433\u0443\u043c\u0435\u043d\u0442\u044b \u0437\u0430\u043f\u0443\u0441\u043a\u0430.");
            }
        } catch (IOException | RuntimeException e) {
            problems.add("\u041e\u0431\u0445\u043e\u0434 \u043c\u0438\u0440\u043e\u0432: " + e.getMessage());
            unsafe = true;
        }

        try {
            Path multiverse = root.resolve("plugins/Multiverse-Core/worlds.yml");
            checkNoLinks(multiverse);
            // A missing worlds.yml reads as "" and yields no entries.
            Map<String, String> worlds = parseMultiverseWorlds(readConfig(multiverse));
            for (Map.Entry<String, String> entry : worlds.entrySet()) {
                // An entry's folder setting wins; without one the world name is used as a folder
                // under worldDir.
                Path candidatePath = resolveSafePath(worldDir, entry.getValue() == null ? entry.getKey() : entry.getValue());
                // Fallback only for entries without a folder setting: if worldDir is root/worlds
                // and root/worlds/lobby is missing but root/lobby is a directory, root/lobby is
                // used.
                if (!Files.isDirectory(candidatePath) && entry.getValue() == null
                        && !worldDir.equals(root)
                        && Files.isDirectory(resolveSafePath(root, entry.getKey()))) {
                    candidatePath = resolveSafePath(root, entry.getKey());
                }
                // Passing the Multiverse name makes this entry replace any entry already collected
                // for the same directory.
                collectWorld(result, root, candidatePath, entry.getKey(), false);
            }
        } catch (IOException | RuntimeException e) {
            problems.add("Multiverse: " + e.getMessage());
            unsafe = true;
        }

        // This adds a message only; the unsafe flag is left as the earlier stages set it.
        if (result.values().stream().anyMatch(world -> !world.path().startsWith(root))) {
            problems.add("\u041c\u0438\u0440\u044b \u0432\u043d\u0435 \u043f\u0430\u043f\u043a\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f \u043f\u0440\u043e\u0441\u043c\u043e\u0442\u0440\u0430; \u0441\u043d\u0438\u043c\u043a\u0438 \u0438 \u0432\u0430\u0439\u043f \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u044b.");
        }

        // The LinkedHashSet drops repeated messages while keeping the order in which they first
        // appeared.
        return new WorldContext(worldDir, displayChoice, List.copyOf(result.values()),
                List.copyOf(new LinkedHashSet<>(problems)), unsafe, root);
    }

    /**
     * Adds dir to result if it is a world. Non-directories, and directories without world markers
     * unless explicitRequired, are skipped silently. A link on the path, the root itself, an
     * excluded folder or an overlap with another server throws instead.
     */
    private static void collectWorld(Map<Path, WorldEntry> result, Path root, Path dir, String name,
                                     boolean explicitRequired) throws IOException {
        // Runs before the directory test so a link anywhere above dir throws rather than being
        // skipped as "not a directory".
        checkNoLinks(dir);
        if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS) || !explicitRequired && !isWorldDir(dir)) return;
        if (dir.equals(root) || isExcludedPath(root, dir)) {
            throw new IOException("\u0417\u0430\u043a\u0440\u044b\u0442\u0430\u044f \u043f\u0430\u043f\u043a\u0430 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u043c\u0438\u0440\u043e\u043c: " + dir);
        }
        Path nested = dir;
        // Walks from dir up to, but not including, root; for dir root/sub/world with
        // root/sub/server.properties present the world overlaps another server and is rejected.
        // For dirs outside root the loop does not run.
        while (nested != null && nested.startsWith(root) && !nested.equals(root)) {
            if (Files.exists(nested.resolve("server.properties")) || Files.exists(nested.resolve("velocity.toml"))) {
                throw new IOException("\u041c\u0438\u0440 \u043f\u0435\u0440\u0435\u0441\u0435\u043a\u0430\u0435\u0442\u0441\u044f \u0441 \u0434\u0440\u0443\u0433\u043e\u0439 \u043f\u0430\u043f\u043a\u043e\u0439 \u0441\u0435\u0440\u0432\u0435\u0440\u0430: " + dir);
            }
            nested = nested.getParent();
        }
        String worldName = name != null ? name : dir.getFileName().toString();
        WorldEntry world = new WorldEntry(worldName, dir, !dir.startsWith(root));
        WorldEntry old = result.get(dir);
        // The first entry for a directory is kept, except that a named (Multiverse) entry always
        // replaces it.
        if (old == null || name != null || old.outsideServer() && !world.outsideServer()) result.put(dir, world);
    }

    /**
     * Turns a config string into an absolute normalized path, resolving relative values against
     * the given base: "worlds\\main" under /srv/s becomes /srv/s/worlds/main. Absolute values are
     * kept and may lie outside the base.
     */
    private static Path resolveSafePath(Path root, String value) throws IOException {
        if (value == null || value.isBlank() || value.indexOf('\0') >= 0 || value.indexOf('\n') >= 0) {
            throw new IOException("\u041f\u0443\u0441\u0442\u043e\u0439 \u0438\u043b\u0438 \u043d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043f\u0443\u0442\u044c");
        }
        // Variable markers are rejected rather than expanded, so a value like $HOME/worlds fails
        // here.
        if (value.contains("$") || value.contains("%") || value.contains("`")) {
            throw new IOException("\u041f\u0435\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0435 \u043f\u0443\u0442\u0438 \u043d\u0435 \u0440\u0430\u0441\u043a\u0440\u044b\u0432\u0430\u044e\u0442\u0441\u044f");
        }
        String normalized = value.replace('\\', '/');
        // On non-Windows systems drive-letter and UNC-style paths are refused, since Path.of would
        // otherwise treat them as relative names.
        if (!RunningServerDetector.isWindows() && (normalized.matches("^[A-Za-z]:.*") || normalized.startsWith("//"))) {
            throw new IOException("Windows-\u043f\u0443\u0442\u044c \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u043d\u0430 Linux");
        }
        // Any ".." component is refused before normalization, even one that would stay inside the
        // base; "." components pass.
        for (String part : normalized.split("/")) {
            if (part.equals("..")) throw new IOException("\u041f\u0435\u0440\u0435\u0445\u043e\u0434 .. \u0437\u0430\u043f\u0440\u0435\u0449\u0451\u043d");
        }
        // Reached only on Windows: "C:worlds" is relative to a drive's current directory, while
        // "C:/worlds" is allowed.
        if (normalized.matches("^[A-Za-z]:[^/].*")) {
            throw new IOException("\u041f\u0443\u0442\u044c \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0434\u0438\u0441\u043a\u0430 \u0437\u0430\u043f\u0440\u0435\u0449\u0451\u043d");
        }
        Path path = Path.of(normalized);
        return (path.isAbsolute() ? path : root.resolve(path)).toAbsolutePath().normalize();
    }

    /**
     * Walks from path up to the file system root; components that do not exist are skipped, so a
     * path that does not exist yet passes as long as its existing ancestors are plain.
     */
    static void checkNoLinks(Path path) throws IOException {
        Path current = path;
        while (current != null) {
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                BasicFileAttributes attrs = Files.readAttributes(current, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                // isOther covers entries that are neither regular files, directories nor symbolic
                // links.
                if (attrs.isSymbolicLink() || attrs.isOther()) {
                    throw new IOException("\u0421\u0441\u044b\u043b\u043a\u0438 \u0438 junction \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u044b: " + current);
                }
            }
            current = current.getParent();
        }
    }

    private static void checkInside(Path root, Path path) throws IOException {
        // The containment test is lexical, so the link check that follows is needed to stop a link
        // inside root from leading outside it.
        if (!path.startsWith(root)) throw new IOException("\u0424\u0430\u0439\u043b \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0432\u043d\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        checkNoLinks(path);
    }

    private static boolean isExcludedPath(Path root, Path path) {
        // For a path outside root every component of the absolute path is checked, so any skipped
        // name anywhere in it excludes it.
        Path relative = path.startsWith(root) ? root.relativize(path) : path;
        for (Path part : relative) {
            if (SKIP_DIRS.contains(part.toString().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * True if any world marker exists: level.dat, or a region folder for the main world or either
     * extra dimension. NOFOLLOW_LINKS applies only to the marker entry itself.
     */
    private static boolean isWorldDir(Path dir) {
        return Files.isRegularFile(dir.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)
                || Files.isDirectory(dir.resolve("region"), LinkOption.NOFOLLOW_LINKS)
                || Files.isDirectory(dir.resolve("DIM-1/region"), LinkOption.NOFOLLOW_LINKS)
                || Files.isDirectory(dir.resolve("DIM1/region"), LinkOption.NOFOLLOW_LINKS);
    }

    static String relativeName(Path root, Path dir) {
        // Backslashes are turned into slashes so Windows paths display the same as others.
        return root.relativize(dir).toString().replace('\\', '/');
    }

    /**
     * Returns "" for a missing file. Checked exceptions leave through sneakyThrow unwrapped, so an
     * IOException thrown here is still caught by callers' IOException handlers.
     */
    private static String readConfig(Path file) {
        try {
            checkNoLinks(file);
            if (!Files.exists(file)) return "";
            // 1_048_576 bytes is 1 MiB; larger files are refused before being read into memory.
            if (Files.size(file) > 1_048_576) throw new IOException("\u0424\u0430\u0439\u043b \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0431\u043e\u043b\u044c\u0448\u0435 1 \u041c\u0411");
            return Files.readString(file);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no checked exception is declared,
        // and erasure makes the cast a no-op at run time.
        throw (T) thrown;
    }

    /**
     * Returns the value of any option in names, or null if none appears. Example: [java, -jar,
     * s.jar, --world-dir, w, -W=w] gives "w", while a second, different value throws. Only exact
     * option names match, so -Wfoo is ignored.
     */
    private static String findOptionValue(List<String> args, Set<String> names) throws IOException {
        String found = null;
        for (int i = 0; i < args.size(); i++) {
            String token = args.get(i);
            int equal = token.indexOf('=');
            String name = equal < 0 ? token : token.substring(0, equal);
            if (!names.contains(name)) continue;
            // A flag that is the last token gets "", and a value starting with "-" is taken as the
            // next option, so both throw below.
            String value = equal >= 0 ? token.substring(equal + 1) : i + 1 < args.size() ? args.get(++i) : "";
            if (value.isBlank() || value.startsWith("-")) {
                throw new IOException("\u0423 " + name + " \u043d\u0435\u0442 \u043f\u0443\u0442\u0438");
            }
            if (found != null && !found.equals(value)) {
                throw new IOException("\u041d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0440\u0430\u0437\u043d\u044b\u0445 \u043a\u043e\u0440\u043d\u0435\u0439 \u043c\u0438\u0440\u043e\u0432");
            }
            found = value;
        }
        return found;
    }

    private static List<String> parseScriptArgs(String script) {
        List<String> result = new ArrayList<>();
        // Backslash (sh) and caret (cmd) line continuations are joined into one logical line
        // before splitting; CRLF line ends count as LF.
        String logical = script.replace("\r\n", "\n").replace("\\\n", " ").replace("^\n", " ");
        // Tokens from every matching line are appended to one list, so findOptionValue can spot
        // conflicting world flags spread across several launch lines.
        for (String line : logical.split("\n")) {
            line = stripComment(line).strip();
            // Lines starting with "rem " are cmd comments and are skipped.
            if (line.startsWith("#") || line.toLowerCase(Locale.ROOT).startsWith("rem ")) continue;
            if (line.contains("-jar") || line.contains("net.minecraft") || line.contains("org.bukkit")) {
                result.addAll(splitArgs(line));
            }
        }
        return result;
    }

    /**
     * Splits on whitespace outside quotes and drops the quote characters, keeping the other quote
     * kind literally. No backslash escapes are handled. Example: java -jar "my server.jar"
     * --world-dir 'a b' gives [java, -jar, my server.jar, --world-dir, a b].
     */
    private static List<String> splitArgs(String value) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if ((ch == '\'' || ch == '"') && (quote == 0 || quote == ch)) {
                quote = quote == 0 ? ch : 0;
            } else if (Character.isWhitespace(ch) && quote == 0) {
                if (!current.isEmpty()) {
                    parts.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(ch);
            }
        }
        // An unclosed quote yields a world root that resolveSafePath always rejects.
        if (quote != 0) return List.of("--world-container", "$UNRESOLVED_QUOTE");
        if (!current.isEmpty()) parts.add(current.toString());
        return parts;
    }

    /**
     * Reduces YAML to (indent, key, value) triples. It drops a BOM, comments, blank lines and
     * "---" separators. Any line without a key separator, such as a list item, is skipped.
     */
    private static List<YamlLine> parseYamlLines(String text) throws IOException {
        List<YamlLine> result = new ArrayList<>();
        for (String raw : text.replace("\uFEFF", "").split("\\R")) {
            raw = stripComment(raw).stripTrailing();
            if (raw.isBlank() || raw.strip().equals("---")) continue;
            // Indent is counted in spaces, so a tab anywhere on a kept line makes the indentation
            // unreliable and is refused.
            if (raw.indexOf('\t') >= 0) throw new IOException("\u0422\u0430\u0431\u0443\u043b\u044f\u0446\u0438\u044f \u0432 YAML");
            int indent = raw.length() - raw.stripLeading().length();
            String body = raw.substring(indent);
            int colon = PluginDescriptorParser.findKeySeparator(body);
            if (colon < 0) continue;
            String key = unquoteYaml(body.substring(0, colon));
            String value = body.substring(colon + 1).strip();
            result.add(new YamlLine(indent, key, value));
        }
        return result;
    }

    /**
     * Reads a two-level key such as settings.world-container. The parent must be a top-level key
     * with an empty value, and only children at the first indent seen below it match. Example:
     * "settings:\n  world-container: worlds" gives "worlds". Returns null if the key is absent,
     * and a repeated key throws.
     */
    private static String findYamlValue(String text, String parent, String key) throws IOException {
        boolean inSection = false;
        int childIndent = -1;
        String result = null;
        boolean found = false;
        for (YamlLine line : parseYamlLines(text)) {
            if (line.indent() == 0) {
                inSection = line.key().equals(parent);
                if (inSection && !line.value().isEmpty()) {
                    throw new IOException("\u0421\u043b\u043e\u0436\u043d\u044b\u0439 YAML \u0432 " + parent);
                }
                continue;
            }
            if (!inSection) continue;
            // The child indent is fixed once, from the first indented line inside the section, so
            // deeper nested keys with the same name are ignored.
            if (childIndent < 0) childIndent = line.indent();
            if (line.indent() == childIndent && line.key().equals(key)) {
                if (found) throw new IOException("\u041f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 " + key);
                result = Set.of("null", "~").contains(line.value()) ? "" : unquoteYaml(line.value());
                found = true;
            }
        }
        return result;
    }

    /**
     * Maps each world name under the top-level worlds key to its folder value, or to null when it
     * has none. A repeated world name throws, as does a name line carrying an inline value. A
     * top-level "worlds: {}" is accepted and yields no entries.
     */
    private static Map<String, String> parseMultiverseWorlds(String text) throws IOException {
        Map<String, String> worlds = new LinkedHashMap<>();
        boolean inWorlds = false;
        int worldIndent = -1;
        String current = null;
        for (YamlLine line : parseYamlLines(text)) {
            if (line.indent() == 0) {
                inWorlds = line.key().equals("worlds");
                if (inWorlds && !line.value().isEmpty() && !line.value().equals("{}")) {
                    throw new IOException("\u0421\u043b\u043e\u0436\u043d\u044b\u0439 YAML worlds");
                }
                continue;
            }
            if (!inWorlds) continue;
            if (worldIndent < 0) worldIndent = line.indent();
            if (line.indent() == worldIndent) {
                current = line.key();
                if (worlds.containsKey(current)) throw new IOException("\u041f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 \u043c\u0438\u0440 Multiverse");
                if (!line.value().isEmpty()) throw new IOException("\u0421\u043b\u043e\u0436\u043d\u043e\u0435 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u0435 \u043c\u0438\u0440\u0430 Multiverse");
                worlds.put(current, null);
            } else if (current != null
                    && Set.of("path", "folder", "world-folder").contains(line.key())) {
                worlds.put(current, unquoteYaml(line.value()));
            }
        }
        return worlds;
    }

    private static String unquoteYaml(String value) throws IOException {
        value = value.strip();
        if (value.isEmpty()) return "";
        // Anchors, aliases, tags, flow collections and block scalars are refused rather than
        // interpreted.
        if ("&*!{|[>".indexOf(value.charAt(0)) >= 0) {
            throw new IOException("\u0421\u043b\u043e\u0436\u043d\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u0443\u0442\u0438 YAML");
        }
        if (value.startsWith("'") && !value.endsWith("'") || value.startsWith("\"") && !value.endsWith("\"")) {
            throw new IOException("\u041d\u0435\u0437\u0430\u043a\u0440\u044b\u0442\u044b\u0435 \u043a\u0430\u0432\u044b\u0447\u043a\u0438 YAML");
        }
        // Double-quoted values follow JSON string escape rules, so "a\\b" becomes a\b; any parse
        // failure is reported as an IOException.
        if (value.startsWith("\"")) {
            try {
                return (String) Json.parse(value);
            } catch (RuntimeException e) {
                throw new IOException("\u041d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430 YAML");
            }
        }
        return PluginDescriptorParser.unquote(value);
    }

    /**
     * A "#" starts a comment only outside quotes and at the start or after whitespace: "a #b"
     * becomes "a ", while "a#b" is kept. Inside double quotes a backslash skips the next
     * character, so \" does not end the quote.
     */
    private static String stripComment(String value) {
        char quote = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (quote == '"' && ch == '\\') {
                i++;
                continue;
            }
            if ((ch == '\'' || ch == '"') && (quote == 0 || quote == ch)) quote = quote == 0 ? ch : 0;
            if (ch == '#' && quote == 0
                    && (i == 0 || Character.isWhitespace(value.charAt(i - 1)))) {
                return value.substring(0, i);
            }
        }
        return value;
    }

    /** Строка YAML: отступ, ключ и значение после двоеточия. */
    private record YamlLine(int indent, String key, String value) {
    }
}
