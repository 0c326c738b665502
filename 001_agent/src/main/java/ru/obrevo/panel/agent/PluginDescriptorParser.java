/*
 * Reads a YAML-style plugin descriptor line by line into a descriptor map whose scalar and list
 * keys were already created by PluginLoader. Comments are stripped, and top-level "key: value"
 * lines fill scalar keys or append to list keys. List values may be written as a flow list
 * (possibly spread over several lines) or as "- item" lines under the key, and "author" feeds
 * "authors". After every line is seen, the collected non-blank lines go to PluginYamlParser for
 * the commands and permissions sections.
 */
package ru.obrevo.panel.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PluginDescriptorParser {
    private final Map descriptor;
    /**
     * Key of the last top-level entry, or "" after a top-level line with no colon; later "- item"
     * lines attach to it.
     */
    private String currentKey = "";
    /**
     * Non-null only while a flow list opened with "[" has not yet been closed by a line ending in
     * "]".
     */
    private StringBuilder pendingValue;

    private PluginDescriptorParser(Map descriptor) {
        this.descriptor = descriptor;
    }

    static void parse(Map descriptor, String text) {
        PluginDescriptorParser parser = new PluginDescriptorParser(descriptor);
        List lines = new ArrayList<>();
        // Removing '\r' first lets CRLF files split cleanly on '\n'; a line that is only a comment
        // becomes blank and is dropped here.
        for (String raw : text.replace("\r", "").split("\n")) {
            String line = stripComment(raw).stripTrailing();
            if (!line.isBlank()) {
                lines.add(line);
                parser.parseLine(line);
            }
        }

        descriptor.put("commands", PluginYamlParser.parseCommands(lines));
        descriptor.put("permissions", PluginYamlParser.parsePermissions(lines));
    }

    private void parseLine(String line) {
        // Continuation of a flow list that started on a previous line
        if (this.pendingValue != null) {
            // Every line is absorbed until one ends with "]", e.g. "depend: [A," then "B]" gives
            // "[A, B]" and adds A and B.
            this.pendingValue.append(' ').append(line.trim());
            if (line.trim().endsWith("]")) {
                // addUnique needs the key to already hold a mutable list, which
                // PluginLoader.newDescriptor provides for every list key.
                for (Object item : parseValue(this.pendingValue.toString())) PluginLoader.addUnique(this.descriptor, this.currentKey, (String) item);
                this.pendingValue = null;
            }
        } else {
            int indent;
            for (indent = 0; indent < line.length() && Character.isWhitespace(line.charAt(indent)); ++indent) {
            }

            String content = line.substring(indent);
            // Only unindented lines are entries; other indented lines (for example under
            // commands:) are skipped here and left to PluginYamlParser.
            if (indent == 0 && !content.startsWith("-")) {
                this.parseEntry(content);
            } else if ((PluginLoader.listKeys.contains(this.currentKey) || this.currentKey.equals("author")) && content.startsWith("- ")) {
                // "author:" with an empty value followed by "- Name" lines stores the names under
                // "authors".
                String key = this.currentKey.equals("author") ? "authors" : this.currentKey;
                PluginLoader.addUnique(this.descriptor, key, unquote(content.substring(2)));
            }

        }
    }

    private void parseEntry(String line) {
        int index = findKeySeparator(line);
        if (index < 0) {
            // Clearing the key keeps "- item" lines after a colon-less line from landing in the
            // previous list.
            this.currentKey = "";
        } else {
            String key = unquote(line.substring(0, index));
            String value = line.substring(index + 1).trim();
            this.currentKey = key;
            if (PluginLoader.scalarKeys.contains(key)) {
                this.descriptor.put(key, unquote(value));
            } else if (PluginLoader.listKeys.contains(key)) {
                // An unclosed "[" starts a multi-line list; otherwise parseValue turns "[a, 'b']"
                // into a and b, "x" into one item, and an empty value (block items follow) into
                // nothing.
                if (value.startsWith("[") && !value.endsWith("]")) {
                    this.pendingValue = new StringBuilder(value);
                } else {
                    for (Object item : parseValue(value)) PluginLoader.addUnique(this.descriptor, key, (String) item);
                }
            } else if (key.equals("author") && !value.isEmpty()) {
                PluginLoader.addUnique(this.descriptor, "authors", unquote(value));
            }

        }
    }

    // Cuts off a '#' comment that is outside quotes and preceded by whitespace or at line start
    private static String stripComment(String line) {
        char quote = 0;

        for (int i = 0; i < line.length(); ++i) {
            char ch = line.charAt(i);
            // A backslash inside double quotes skips the next character, so \" does not end the
            // quoted text.
            if (quote == '"' && ch == '\\') {
                ++i;
            } else {
                if (isQuoteChar(ch, quote)) {
                    quote = (char) (quote == 0 ? ch : 0);
                }

                // "a#b" is kept whole, while "name: x # note" is cut to "name: x ", which the
                // caller then trims.
                boolean isComment = ch == '#' && quote == 0 && (i == 0 || Character.isWhitespace(line.charAt(i - 1)));
                if (isComment) {
                    return line.substring(0, i);
                }
            }
        }

        return line;
    }

    static int findKeySeparator(String text) {
        char quote = 0;

        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (quote == '"' && ch == '\\') {
                ++i;
            } else if (isQuoteChar(ch, quote)) {
                quote = (char) (quote == 0 ? ch : 0);
            } else if (ch == ':' && quote == 0) {
                return i;
            }
        }

        return -1;
    }

    private static boolean isQuoteChar(char ch, char openQuote) {
        // A quote mark toggles only when no quote is open or it matches the open one, so ' inside
        // "..." is plain text.
        return (ch == '\'' || ch == '"') && (openQuote == 0 || openQuote == ch);
    }

    static String unquote(String value) {
        String trimmed = value.trim();
        // A value shorter than two characters cannot be wrapped in quotes, so it is returned
        // trimmed.
        if (trimmed.length() < 2) {
            return trimmed;
        } else {
            String inner = trimmed.substring(1, trimmed.length() - 1);
            if (trimmed.startsWith("'") && trimmed.endsWith("'")) {
                // In single quotes a doubled '' stands for one quote: 'it''s' becomes it's.
                return inner.replace("''", "'");
            } else if (trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
                try {
                    // A double-quoted value is handed to Json.parse as a JSON string literal; if
                    // that throws, the text between the quotes is used unchanged.
                    return (String) Json.parse(trimmed);
                } catch (IllegalArgumentException ignored) {
                    return inner;
                }
            } else {
                return trimmed;
            }
        }
    }

    static List parseValue(String value) {
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return new ArrayList();
        } else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            List result = new ArrayList();

            for (String item : (List<String>) splitTopLevel(trimmed.substring(1, trimmed.length() - 1))) {
                // Blank items are dropped, so "[a, , b,]" yields only a and b.
                if (!item.isBlank()) {
                    result.add(unquote(item));
                }
            }

            return result;
        } else {
            return new ArrayList(List.of(unquote(trimmed)));
        }
    }

    // Splits on commas that are outside quotes and nested brackets/braces
    static List splitTopLevel(String text) {
        List result = new ArrayList();
        char quote = 0;
        int start = 0;
        int depth = 0;

        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (quote == '"' && ch == '\\') {
                ++i;
            } else if (isQuoteChar(ch, quote) && (quote != 0 || text.substring(start, i).isBlank() || text.charAt(i - 1) == ch)) {
                // A quote opens only at the start of an item or right after a closing one, as in
                // 'it''s', so the ' in O'Brien is a letter.
                quote = (char) (quote == 0 ? ch : 0);
            } else if (quote == 0) {
                if (ch == '{' || ch == '[') {
                    ++depth;
                }

                if (ch == '}' || ch == ']') {
                    --depth;
                }

                // Only commas at depth 0 split: "a, {b, c}, d" gives "a", " {b, c}" and " d".
                if (ch == ',' && depth == 0) {
                    result.add(text.substring(start, i));
                    start = i + 1;
                }
            }
        }

        // The tail is always added, so empty text gives one empty item, which parseValue drops as
        // blank.
        result.add(text.substring(start));
        return result;
    }
}
