/*
 * Lists plugin jars in a plugins directory and turns each into a descriptor map holding file,
 * size, name, version, description, main, api-version, list keys, commands and permissions. The
 * descriptor is read from one zip entry chosen by platform kind: JSON for "velocity", YAML through
 * PluginDescriptorParser otherwise. For listings, a jar that cannot be read keeps its defaults
 * plus an "error" message and falls back to its file name for a name. For a single uploaded jar,
 * the same failures are refused with an ApiException.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class PluginLoader {
    /**
     * newDescriptor sets each of these keys to "", and later steps overwrite them with strings.
     */
    static final Set scalarKeys = Set.of("name", "version", "description", "main", "api-version");
    /**
     * newDescriptor gives each of these keys an empty mutable list, which addUnique relies on.
     */
    static final Set listKeys = Set.of("authors", "depend", "softdepend", "loadbefore", "provides");

    static List readEnabledPlugins(Path pluginsDir, String platformKind) throws IOException {
        List archives = new ArrayList();
        // A missing plugins directory yields an empty list rather than an error.
        if (!Files.isDirectory(pluginsDir)) {
            return archives;
        } else {
            // listJars matches names case-insensitively, so "A.JAR" is included, while
            // "a.jar.disabled" does not end in ".jar" and is left to readDisabledPlugins.
            for (Object item : listJars(pluginsDir, ".jar")) {
                Path file = (Path) item;
                archives.add(readDescriptor(file, file.getFileName().toString(), platformKind));
            }

            return archives;
        }
    }

    static List readDisabledPlugins(Path pluginsDir, String platformKind) throws IOException {
        List archives = new ArrayList();
        if (!Files.isDirectory(pluginsDir)) {
            return archives;
        } else {
            // Renamed ".jar.disabled" files in the main directory come first, followed by the
            // sorted jars of the _disabled_plugins subfolder.
            for (Object item : listJars(pluginsDir, ".jar.disabled")) {
                Path file = (Path) item;
                archives.add(readDescriptor(file, file.getFileName().toString(), platformKind));
            }

            Path disabledDir = pluginsDir.resolve("_disabled_plugins");
            // A symbolic link named _disabled_plugins is not followed.
            if (!Files.isDirectory(disabledDir, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
                return archives;
            } else {
                for (Object item : listJars(disabledDir, ".jar")) {
                    Path file = (Path) item;
                    // The folder prefix in the display name tells these entries apart from
                    // same-named files in the main directory.
                    archives.add(readDescriptor(file, "_disabled_plugins/" + file.getFileName(), platformKind));
                }

                return archives;
            }
        }
    }

    private static Map readDescriptor(Path path, String displayName, String platformKind) throws IOException {
        Map descriptor = parseDescriptor(path, displayName, platformKind);

        if (String.valueOf(descriptor.get("name")).isEmpty()) {
            // The name falls back to the file name whenever none was read, even after an error:
            // "Foo.JAR.disabled" becomes "Foo".
            descriptor.put("name", path.getFileName().toString().replaceAll("(?i)\\.jar(\\.disabled)?$", ""));
        }

        return descriptor;
    }

    /**
     * The descriptor of one uploaded jar, without the file-name fallback: a jar with no readable
     * descriptor, or one without a name or main class, is refused with 400.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readJarDescriptor(Path jar, String platformKind) throws IOException {
        Map<String, Object> descriptor = parseDescriptor(jar, jar.getFileName().toString(), platformKind);
        // Unlike listing, a missing name, a missing main class or a read error rejects the upload.
        if (descriptor.containsKey("error") || String.valueOf(descriptor.get("name")).isBlank()
                || String.valueOf(descriptor.get("main")).isBlank()) {
            throw ApiException.badRequest("В JAR нет описания плагина с name и main");
        }
        return descriptor;
    }

    private static Map parseDescriptor(Path path, String displayName, String platformKind) throws IOException {
        // Created before the zip is opened, so a failing Files.size call propagates as IOException
        // instead of becoming an "error" entry.
        Map descriptor = newDescriptor(path, displayName);

        try (ZipFile zip = new ZipFile(path.toFile(), StandardCharsets.UTF_8)) {
            ZipEntry entry = findDescriptorEntry(zip, platformKind);
            // A jar without any descriptor entry keeps the defaults and gets no "error" key.
            if (entry != null) {
                String text = readEntryText(zip, entry);
                if (platformKind.equals("velocity")) {
                    parseJsonDescriptor(descriptor, text);
                } else {
                    PluginDescriptorParser.parse(descriptor, text);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            descriptor.put("error", "Не удалось прочитать описание плагина");
        }

        return descriptor;
    }

    private static ZipEntry findDescriptorEntry(ZipFile zip, String platformKind) {
        if (platformKind.equals("velocity")) {
            return zip.getEntry("velocity-plugin.json");
        } else {
            ZipEntry descriptor = null;
            // For bungee, bungee.yml takes priority; every non-velocity kind then tries plugin.yml
            // and finally paper-plugin.yml.
            if (platformKind.equals("bungee")) {
                descriptor = zip.getEntry("bungee.yml");
            }

            if (descriptor != null) {
                return descriptor;
            } else {
                descriptor = zip.getEntry("plugin.yml");
                return descriptor != null ? descriptor : zip.getEntry("paper-plugin.yml");
            }
        }
    }

    static void addUnique(Map descriptor, String key, String value) {
        List values = (List) descriptor.get(key);
        // Empty strings and repeated values are skipped, so listing a dependency twice stores it
        // once.
        if (!value.isEmpty() && !values.contains(value)) {
            values.add(value);
        }

    }

    private static List listJars(Path directory, String extension) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter((p) -> {
                return p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(extension);
            }).filter((p) -> {
                // Symbolic links and directories are excluded, and the result is sorted by file
                // name so listings are stable.
                return Files.isRegularFile(p, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
            }).sorted(Comparator.comparing((p) -> {
                return p.getFileName().toString();
            })).toList();
        }
    }

    private static Map newDescriptor(Path path, String displayName) throws IOException {
        Map descriptor = new LinkedHashMap();
        descriptor.put("file", displayName);
        descriptor.put("size", Files.size(path));
        for (Object item : scalarKeys) {
            String key = (String) item;
            descriptor.put(key, "");
        }

        for (Object item : listKeys) {
            String key = (String) item;
            descriptor.put(key, new ArrayList());
        }

        // These immutable empty lists are placeholders that PluginDescriptorParser.parse replaces;
        // JSON descriptors keep them.
        descriptor.put("commands", List.of());
        descriptor.put("permissions", List.of());
        return descriptor;
    }

    // Reads at most 1 MiB; one extra byte is read to detect oversized entries
    private static String readEntryText(ZipFile zip, ZipEntry entry) throws IOException {
        // The header size can be -1 when unknown, so the check after reading with one byte to
        // spare is still needed.
        if (entry.getSize() > 1048576L) {
            throw new IOException("Описание плагина слишком большое");
        } else {
            try (InputStream input = zip.getInputStream(entry)) {
                byte[] bytes = input.readNBytes(1048577);
                if (bytes.length > 1048576) {
                    throw new IOException("Описание плагина слишком большое");
                }

                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
    }

    static void parseJsonDescriptor(Map descriptor, String text) {
        Object parsedObject = Json.parse(text);
        if (!(parsedObject instanceof Map)) {
            throw new IllegalArgumentException("Некорректное описание плагина");
        } else {
            Map plugin = (Map) parsedObject;
            for (Object item : scalarKeys) {
                String key = (String) item;
                if (plugin.get(key) != null) {
                    // Non-string JSON values are stringified, so a numeric version 2 becomes "2".
                    descriptor.put(key, String.valueOf(plugin.get(key)));
                }
            }

            // A descriptor without a name uses its id.
            if (String.valueOf(descriptor.get("name")).isEmpty() && plugin.get("id") != null) {
                descriptor.put("name", String.valueOf(plugin.get("id")));
            }

            // The authors list is replaced as a whole rather than merged.
            descriptor.put("authors", toStringList(plugin.get("authors")));
            Object dependencies = plugin.get("dependencies");
            if (dependencies instanceof List) {
                for (Object item : (List) dependencies) {
                    if (item instanceof Map dependency && dependency.get("id") != null) {
                        // Only a JSON true marks a dependency optional; a missing flag or the
                        // string "true" puts it under depend.
                        String listKey = Boolean.TRUE.equals(dependency.get("optional")) ? "softdepend" : "depend";
                        addUnique(descriptor, listKey, String.valueOf(dependency.get("id")));
                    } else if (item instanceof String id) {
                        addUnique(descriptor, "depend", id);
                    }
                }

            }
        }
    }

    private static List toStringList(Object value) {
        List values = new ArrayList();
        // Null items are dropped, a single non-list value becomes a one-item list, and null gives
        // an empty list.
        if (value instanceof List) {
            for (Object item : (List) value) {
                if (item != null) {
                    values.add(String.valueOf(item));
                }
            }
        } else if (value != null) {
            values.add(String.valueOf(value));
        }

        return values;
    }
}
