// Stand-in for a Minecraft (Paper) server, used by tests: loads plugins/*.jar through their plugin.yml and runs their commands.
package standin.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.sk89q.worldedit.bukkit.WorldEditPlugin;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The built-in WorldEdit plugin first, then each jar in name order: its plugin.yml gives name, version, main class,
 * depend (plugins that must be loaded first) and commands. The main class is loaded by a class loader of its own
 * whose parent holds the Bukkit and WorldEdit stand-ins; its data folder is plugins/&lt;name&gt;/.
 */
final class Plugins implements PluginManager {
    private record Loaded(JavaPlugin plugin, String version) {
    }

    private final Server server;
    private final Path folder;
    private final ServerLog log;
    private final Map<String, Loaded> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Plugin> enabled = new ArrayList<>();

    Plugins(Server server, Path folder, ServerLog log) {
        this.server = server;
        this.folder = folder;
        this.log = log;
    }

    void load() {
        add(new WorldEditPlugin(), "WorldEdit", "7.3-stand-in", List.of());
        List<Path> jars = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.jar")) {
            stream.forEach(jars::add);
        } catch (IOException e) {
            log.warn("Could not read folder 'plugins': " + e);
        }
        jars.sort(null);
        for (Path jar : jars) {
            try {
                loadJar(jar);
            } catch (Exception | LinkageError e) {
                log.line(Thread.currentThread().getName(), "ERROR",
                        "Could not load 'plugins/" + jar.getFileName() + "' in folder 'plugins': " + e.getMessage());
            }
        }
    }

    private void loadJar(Path jar) throws Exception {
        String yml;
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("plugin.yml");
            if (entry == null) throw new IOException("Jar does not contain plugin.yml");
            yml = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        }
        String name = scalar(yml, "name"), main = scalar(yml, "main");
        if (name == null || main == null) throw new IOException("plugin.yml needs name and main");
        // A depend entry counts as missing unless its plugin came from a jar earlier in name
        // order, and softdepend and loadbefore are not read at all. Bukkit instead orders plugins
        // by their dependencies, so there a dependency in a later-named jar still loads first.
        List<String> missing = new ArrayList<>(list(yml, "depend"));
        missing.removeIf(plugins::containsKey);
        if (!missing.isEmpty()) throw new IOException("Unknown/missing dependency plugins: " + missing);
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Plugins.class.getClassLoader());
        Class<? extends JavaPlugin> type;
        try {
            type = Class.forName(main, true, loader).asSubclass(JavaPlugin.class);
        } catch (ClassNotFoundException e) {
            throw new IOException("Cannot find main class `" + main + "'");
        } catch (ClassCastException e) {
            throw new IOException("main class `" + main + "' does not extend JavaPlugin");
        }
        String version = scalar(yml, "version");
        add(type.getDeclaredConstructor().newInstance(), name, version == null ? "" : version, commandNames(yml));
    }

    private void add(JavaPlugin plugin, String name, String version, List<String> commandNames) {
        log.info("[" + name + "] Loading server plugin " + name + " v" + version);
        plugin.init(server, name, folder.resolve(name).toFile(), logger(name));
        plugins.put(name, new Loaded(plugin, version));
        for (String command : commandNames) {
            PluginCommand pluginCommand = new PluginCommand(command, plugin);
            commands.putIfAbsent(command.toLowerCase(Locale.ROOT), pluginCommand);
            commands.put(name.toLowerCase(Locale.ROOT) + ":" + command.toLowerCase(Locale.ROOT), pluginCommand);
        }
    }

    void enableAll() {
        for (Loaded loaded : plugins.values()) {
            JavaPlugin plugin = loaded.plugin();
            log.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + loaded.version());
            try {
                plugin.onEnable();
                enabled.add(plugin);
            } catch (Exception | LinkageError e) {
                log.line(Thread.currentThread().getName(), "ERROR", "Error occurred while enabling " + plugin.getName()
                        + " v" + loaded.version() + " (Is it up to date?)" + trace(e));
            }
        }
    }

    void disableAll() {
        for (int i = enabled.size() - 1; i >= 0; i--) {
            Plugin plugin = enabled.remove(i);
            log.info("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugins.get(plugin.getName()).version());
            try {
                plugin.onDisable();
            } catch (Exception | LinkageError e) {
                log.line(Thread.currentThread().getName(), "ERROR", "Error occurred while disabling " + plugin.getName() + trace(e));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        Loaded loaded = plugins.get(name);
        return loaded == null ? null : loaded.plugin();
    }

    /** Runs a plugin command ("name" or "plugin:name") and returns the lines sent back; null when no plugin has it. */
    String dispatch(String label, String args) {
        PluginCommand command = commands.get(label);
        if (command == null) return null;
        Plugin plugin = command.getPlugin();
        if (!enabled.contains(plugin)) {
            return "Cannot execute command '" + label + "' in plugin " + plugin.getName() + " v"
                    + plugins.get(plugin.getName()).version() + " - plugin is disabled.";
        }
        List<String> replies = new ArrayList<>();
        try {
            plugin.onCommand(replies::add, command, label, args.isEmpty() ? new String[0] : args.split(" ", -1));
        } catch (Exception | LinkageError e) {
            log.line(Thread.currentThread().getName(), "ERROR", "Unhandled exception executing command '" + label
                    + "' in plugin " + plugin.getName() + trace(e));
            replies.add("An internal error occurred while attempting to perform this command");
        }
        return String.join("\n", replies);
    }

    /** A plugin's logger writes "[name] text" lines to the server log. */
    private Logger logger(String name) {
        Logger logger = Logger.getLogger("standin.plugin." + name);
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.SEVERE ? "ERROR" : record.getLevel() == Level.WARNING ? "WARN" : "INFO";
                log.line(Thread.currentThread().getName(), level, "[" + name + "] " + formatter.formatMessage(record)
                        + (record.getThrown() == null ? "" : trace(record.getThrown())));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** The stack trace on the lines after the message, as the game writes it. */
    private static String trace(Throwable thrown) {
        StringWriter text = new StringWriter();
        thrown.printStackTrace(new PrintWriter(text));
        return "\n" + text.toString().stripTrailing();
    }

    private static String scalar(String yml, String key) {
        Matcher m = Pattern.compile("(?m)^" + key + ":\\s*['\"]?([^'\"\\r\\n]*?)['\"]?\\s*$").matcher(yml);
        return m.find() && !m.group(1).isEmpty() ? m.group(1) : null;
    }

    /** A top-level list written [a, b]. */
    private static List<String> list(String yml, String key) {
        // Only the inline [a, b] form is read here. A YAML block list of "- a" lines gives an
        // empty list, so such a depend list is ignored, while Bukkit parses plugin.yml as full
        // YAML and accepts both forms.
        Matcher m = Pattern.compile("(?m)^" + key + ":\\s*\\[([^]\\r\\n]*)]").matcher(yml);
        if (!m.find()) return List.of();
        return Arrays.stream(m.group(1).split(",")).map(s -> s.strip().replaceAll("^['\"]|['\"]$", ""))
                .filter(s -> !s.isEmpty()).toList();
    }

    /** The keys one level under "commands:". */
    private static List<String> commandNames(String yml) {
        // Only the command keys are taken. Aliases listed under a command are not registered as
        // labels here, while Bukkit makes each alias a further label for the same command.
        List<String> names = new ArrayList<>();
        boolean inCommands = false;
        int indent = -1;
        for (String line : yml.split("\\R")) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            int lead = line.length() - line.stripLeading().length();
            if (lead == 0) {
                inCommands = line.matches("commands:\\s*");
                indent = -1;
            } else if (inCommands) {
                if (indent < 0) indent = lead;
                if (lead == indent) names.add(line.strip().replaceAll(":.*$", "").replaceAll("^['\"]|['\"]$", ""));
            }
        }
        return names;
    }
}
