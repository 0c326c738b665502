/*
 * Pulls the entries of the commands or permissions section out of plugin.yml lines with a small
 * indentation-based scanner instead of a YAML library. parseSection tracks which top-level key is
 * active and feeds lines of the wanted section to one parser instance. In the section, a line at
 * the first-seen indentation that has a key starts a new entry, and deeper lines set or extend the
 * whitelisted keys of that entry. Flow-style {...} mappings are handled both for the section and
 * for single entries. Values stay strings, except that parseCommands turns aliases into a parsed
 * value.
 */
package ru.obrevo.panel.agent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PluginYamlParser {
    private static final Set<String> COMMAND_KEYS = Set.of("description", "usage", "aliases", "permission");
    private static final Set<String> PERMISSION_KEYS = Set.of("description", "default");
    private final Set<String> allowedKeys;
    private final List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
    private Map<String, Object> currentEntry;
    private String currentKey;
    /**
     * baseIndent is fixed by the first line inside the section. nestedIndent is reset for each
     * entry and set by that entry's first nested line.
     */
    private int baseIndent = -1;
    private int nestedIndent = -1;

    private PluginYamlParser(Set<String> allowedKeys) {
        this.allowedKeys = allowedKeys;
    }

    static List parseCommands(List lines) {
        List<Map<String, Object>> entries = PluginYamlParser.parseSection(lines, "commands", COMMAND_KEYS);
        for (Map<String, Object> entry : entries) {
            String name = (String)entry.get("name");
            // startEntry always seeds aliases, so this parses either the raw alias text or the
            // bracketed list built by appendValue.
            entry.put("aliases", PluginDescriptorParser.parseValue(String.valueOf(entry.remove("aliases"))));
            // For an entry named home, the usage "/<command> reload" becomes "/home reload".
            entry.computeIfPresent("usage", (key, value) -> String.valueOf(value).replace("<command>", name));
        }
        return entries;
    }

    static List parsePermissions(List lines) {
        return PluginYamlParser.parseSection(lines, "permissions", PERMISSION_KEYS);
    }

    private static List parseSection(List lines, String name, Set allowedKeys) {
        PluginYamlParser parser = new PluginYamlParser(allowedKeys);
        boolean inSection = false;
        for (String line : (List<String>)lines) {
            int indent = PluginYamlParser.indentOf(line);
            // A zero-indent line other than a list item switches the active section. Lines
            // starting with "-" leave the section state unchanged.
            if (indent == 0 && !line.startsWith("-")) {
                inSection = line.startsWith(name + ":");
                if (!inSection) continue;
                // Handles an inline mapping such as commands: {a: {...}}. Any other text after the
                // colon is ignored.
                parser.parseFlowMapping(line.substring(name.length() + 1).trim());
                continue;
            }
            if (!inSection) continue;
            parser.applyEntryLine(indent, line.substring(indent));
        }
        return parser.entries;
    }

    private static int indentOf(String text) {
        int i = 0;
        // Each whitespace character, including a tab, counts as one column.
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            ++i;
        }
        return i;
    }

    private void parseFlowMapping(String value) {
        if (!value.startsWith("{")) {
            return;
        }
        for (String item : (List<String>)PluginYamlParser.splitFlowItems(value)) {
            int separator = PluginDescriptorParser.findKeySeparator(item);
            if (separator < 0) continue;
            this.startEntry(item.substring(0, separator), item.substring(separator + 1).trim());
        }
    }

    private void applyEntryLine(int indent, String trimmed) {
        int separator = PluginDescriptorParser.findKeySeparator(trimmed);
        if (this.baseIndent == -1) {
            this.baseIndent = indent;
        }
        // A keyed line at or left of baseIndent opens a new entry. A line without a key falls
        // through to nested handling.
        if (indent <= this.baseIndent && separator >= 0) {
            this.startEntry(trimmed.substring(0, separator), trimmed.substring(separator + 1).trim());
            return;
        }
        if (this.currentEntry == null) {
            return;
        }
        this.parseNestedLine(indent, trimmed, separator);
    }

    private void startEntry(String name, String remainder) {
        this.currentEntry = new LinkedHashMap<String, Object>();
        this.currentEntry.put("name", PluginDescriptorParser.unquote(name));
        this.currentEntry.put("aliases", "");
        this.entries.add(this.currentEntry);
        this.currentKey = null;
        this.nestedIndent = -1;
        if (remainder.startsWith("{")) {
            for (String item : (List<String>)PluginYamlParser.splitFlowItems(remainder)) {
                int separator = PluginDescriptorParser.findKeySeparator(item);
                if (separator < 0) continue;
                this.putIfAllowed(PluginDescriptorParser.unquote(item.substring(0, separator)), item.substring(separator + 1).trim());
            }
        }
    }

    private void parseNestedLine(int indent, String trimmed, int separator) {
        if (this.nestedIndent == -1) {
            this.nestedIndent = indent;
        }
        // Deeper lines, lines without a key and list items continue the current key. They are
        // dropped when the current key is unknown.
        if (indent > this.nestedIndent || separator < 0 || trimmed.startsWith("- ")) {
            if (this.currentKey != null) {
                this.appendValue(trimmed);
            }
            return;
        }
        String key = PluginDescriptorParser.unquote(trimmed.substring(0, separator));
        // An unknown key clears currentKey, so its continuation lines are ignored.
        this.currentKey = this.allowedKeys.contains(key) ? key : null;
        if (this.currentKey != null) {
            // block scalar indicators (">", "|", "|-", ...) start with an empty value
            String value = trimmed.substring(separator + 1).trim();
            this.putIfAllowed(key, value.matches("[>|][-+]?") ? "" : value);
        }
    }

    private void appendValue(String trimmed) {
        String current = String.valueOf(this.currentEntry.get(this.currentKey));
        if (trimmed.startsWith("- ")) {
            String item = PluginDescriptorParser.unquote(trimmed.substring(2));
            // List items build a bracketed string: the trailing "]" is removed, ", item" is
            // appended, and the bracket is closed again. For example, "[a]" plus "- b" gives "[a,
            // b]", and an empty value plus "- a" gives "[a]".
            this.currentEntry.put(this.currentKey, current.isEmpty() ? "[" + item : current.replaceAll("]$", "") + ", " + item);
            this.currentEntry.put(this.currentKey, this.currentEntry.get(this.currentKey) + "]");
            return;
        }
        // Plain continuation lines are joined with single spaces, as a folded scalar would be.
        this.currentEntry.put(this.currentKey, (current + " " + PluginDescriptorParser.unquote(trimmed)).trim());
    }

    private void putIfAllowed(String key, String value) {
        if (this.allowedKeys.contains(key)) {
            // Aliases are kept raw so that parseCommands can parse list syntax later. Every other
            // value is unquoted here.
            this.currentEntry.put(key, key.equals("aliases") ? value : PluginDescriptorParser.unquote(value));
        }
    }

    private static List splitFlowItems(String value) {
        // Strips the braces, tolerating a missing closing brace, and splits at top-level
        // separators.
        String inner = value.substring(1, value.endsWith("}") ? value.length() - 1 : value.length());
        return PluginDescriptorParser.splitTopLevel(inner);
    }
}
