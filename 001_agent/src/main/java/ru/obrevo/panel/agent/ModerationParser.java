package ru.obrevo.panel.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Распознаёт модераторские команды в строках лога сервера и собирает из них
// запись о наказании и текст сообщения по шаблону.
final class ModerationParser {

    // все виды наказаний, которые распознаёт парсер
    static final List actionNames = List.of("ban", "mute", "warn", "kick", "jail");

    // ANSI-коды цвета вырезаются перед разбором строки
    private static final Pattern ansiEscape = Pattern.compile("\033\\[[0-9;]*m");
    // время, ник модератора и введённая им команда
    private static final Pattern serverCommandLine =
            Pattern.compile("^\\[(\\d\\d):(\\d\\d):(\\d\\d)[^\\]]*\\]"
                    + "(?: \\[[^\\]]*\\])?: "
                    + "(\\S+) issued server command: /(.+)$");

    // пробельные символы, включая юникодные
    private static final Pattern whitespaces =
            Pattern.compile("[\\t\\n\\u000b\\f\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f"
                    + "\\u205f\\u3000\\ufeff]+");
    private static final Pattern edgeWhitespace =
            Pattern.compile("^[\\t\\n\\u000b\\f\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f"
                    + "\\u205f\\u3000\\ufeff]+|[\\t\\n\\u000b\\f\\r \\u00a0\\u1680\\u2000-\\u200a\\u2028\\u2029\\u202f"
                    + "\\u205f\\u3000\\ufeff]+$");
    private static final Pattern flagArg = Pattern.compile("^-\\w+$");
    private static final Pattern durationArg = Pattern.compile("^(\\d+(s|sec|m|min|h|d|w|mo|y)?)+$",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern permanentArg = Pattern.compile("^perm(anent)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern durationToken = Pattern.compile("(\\d+)(s|sec|min|mo|m|h|d|w|y)?", Pattern.CASE_INSENSITIVE);
    private static Pattern ipAddress = Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}$");
    private static final Pattern placeholder = Pattern.compile("\\{(\\w+)\\}");

    private static final Map unitNames = Map.of(
            "s", "с", "sec", "с", "m", "мин", "min", "мин", "h", "ч",
            "d", "дн.", "w", "нед.", "mo", "мес.", "y", "г.", "", "с");

    private static final Map<String, CommandRule> commandRules = new HashMap<>();

    static {
        // команды снятия указывают на то же действие с lift=true
        register(new CommandRule("ban", false, false), "ban", "eban", "tempban", "etempban");
        register(new CommandRule("ban", false, true), "banip", "ban-ip",
                "ipban", "tempipban", "tempbanip", "ebanip");
        register(new CommandRule("ban", true, false), "unban", "eunban", "pardon");
        register(new CommandRule("ban", true, true), "unbanip", "eunbanip", "pardon-ip", "unipban");
        register(new CommandRule("mute", false, false), "mute", "emute", "tempmute", "etempmute");
        register(new CommandRule("mute", false, true), "ipmute", "tempipmute");
        register(new CommandRule("mute", true, false), "unmute", "eunmute");
        register(new CommandRule("warn", false, false), "warn", "tempwarn");
        register(new CommandRule("warn", true, false), "unwarn");
        register(new CommandRule("kick", false, false), "kick", "ekick");
        register(new CommandRule("jail", false, false), "jail", "ejail");
        register(new CommandRule("jail", true, false), "unjail", "eunjail");
    }

    private static void register(CommandRule rule, String... names) {
        for (final String name : names) commandRules.put(name, rule);
    }

    static PunishmentRecord parse(String text) {
        Matcher m = serverCommandLine.matcher(ansiEscape.matcher(text).replaceAll(""));
        if (!m.matches()) return null;
        PunishmentRecord parsed = parseCommand(m.group(5));
        if (parsed == null) return null;
        String time = m.group(1) + ":" + m.group(2) + ":" + m.group(3);
        return new PunishmentRecord(time, m.group(4), parsed.action,
                parsed.lifted, parsed.target, parsed.byIp, parsed.duration, parsed.reason,
                parsed.commandLine, parsed.plugin);
    }

    private static PunishmentRecord parseCommand(String command) {
        String trimmed = trimWhitespace(command);
        List<String> argv = new ArrayList<>(Arrays.asList(whitespaces.split(trimmed, -1)));
        if (argv.isEmpty()) argv.add("");
        String name = argv.remove(0).toLowerCase(Locale.ROOT);

        // префикс плагина вида plugin:command
        String plugin = null;
        int colon = name.indexOf(':');
        if (colon > 0) {
            plugin = name.substring(0, colon);
            name = name.substring(colon + 1);
        }
        if (name.equals("cmi") && !argv.isEmpty()) {
            plugin = "cmi";
            name = argv.remove(0).toLowerCase(Locale.ROOT); // у CMI сама команда идёт вторым словом
        }
        CommandRule rule = commandRules.get(name);
        if (rule == null) return null;

        // пропускаем флаги вида -s
        while (!argv.isEmpty() && flagArg.matcher(argv.get(0)).matches()) argv.remove(0);
        if (argv.isEmpty()) return null;
        String target = argv.remove(0);
        if (target.isEmpty() || target.startsWith("@")) return null; // селекторы вроде @a целью не считаются

        String duration = null;
        if (!rule.lift && !argv.isEmpty() && durationArg.matcher(argv.get(0)).matches()) {
            duration = argv.remove(0);
        } else if (!rule.lift && !argv.isEmpty() && permanentArg.matcher(argv.get(0)).matches()) {
            argv.remove(0); // слово постоянного наказания вместо длительности
        }

        return new PunishmentRecord("", "", rule.action, rule.lift, target,
                rule.ipScoped || ipAddress.matcher(target).matches(),
                duration, rule.lift ? "" : String.join(" ", argv), trimmed, plugin);
    }

    // "62d" => "62 дн."

    private static String formatDuration(String duration, String action) {
        if (action.equals("kick")) return ""; // у кика нет срока
        if (duration == null) return "навсегда";
        List parts = new ArrayList<>();
        Matcher m = durationToken.matcher(duration);
        while (m.find()) {
            String unit = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
            parts.add(m.group(1) + " " + unitNames.get(unit));
        }
        return String.join(" ", parts);
    }

    private static String actionLabel(PunishmentRecord record) {
        String base = switch (record.action) {
            case "ban" -> record.lifted ? "снял бан" : "бан";
            case "mute" -> record.lifted ? "снял мут" : "мут";
            case "warn" -> record.lifted ? "снял предупреждение" : "предупреждение";
            case "kick" -> "кик";
            case "jail" -> record.lifted ? "выпустил из тюрьмы" : "тюрьма";
            default -> record.action;
        };
        if (record.byIp && !record.action.equals("jail")) base += " по IP";
        return base;
    }

    static Map toFields(PunishmentRecord record, String server) {
        Map fields = new LinkedHashMap<>();
        fields.put("moderator", record.moderator);
        fields.put("action", actionLabel(record));
        fields.put("target", record.target);
        fields.put("duration", record.lifted ? "" : formatDuration(record.duration, record.action));
        fields.put("reason", record.reason);
        fields.put("server", server);
        fields.put("time", record.time);
        return fields;
    }

    // Подставляет значения полей вместо {name}; неизвестные плейсхолдеры остаются как есть.

    static String render(String template, Map fields) {
        StringBuilder out = new StringBuilder();
        Matcher m = placeholder.matcher(template);
        int last = 0;
        while (m.find()) {
            out.append(template, last, m.start());
            last = m.end();
            String name = m.group(1);
            String value = (String) fields.get(name);
            if (value == null) {
                out.append(m.group());
                continue;
            }
            if (!value.isEmpty() && needsSeparator(out, template, m.start())
                    && (name.equals("duration") || name.equals("reason"))) {
                out.append(name.equals("duration") ? ", " : ", причина: ");
            }
            out.append(value);
        }
        out.append(template.substring(last));
        List lines = new ArrayList<>();
        for (String line : out.toString().split("\n", -1)) {
            lines.add(line.replaceAll("[ \\t]{2,}", " ").replaceAll(" +([,.])", "$1").strip());
        }

        String result = String.join("\n", lines).strip();
        if (result.length() > 4000) result = result.substring(0, 4000);
        if (!result.isEmpty()) {
            int first = result.codePointAt(0);
            result = new String(Character.toChars(Character.toUpperCase(first))) + result.substring(Character.charCount(first));
        }
        return result;
    }

    private static boolean needsSeparator(StringBuilder out, String template, int index) {
        if (index == 0 || out.length() == 0 || Character.isWhitespace(out.charAt(out.length() - 1))) {
            return false;
        }

        char previous = template.charAt(index - 1);
        return previous == '}' || Character.isLetterOrDigit(previous);
    }

    // нижний регистр, ё заменяется на е
    static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    private static String trimWhitespace(String input) {
        return edgeWhitespace.matcher(input).replaceAll("");
    }

    // команда наказания: вид, снятие ли это и по IP ли
    static final class CommandRule {
        final String action;
        final boolean lift;
        final boolean ipScoped;

        CommandRule(String action, boolean lift, boolean ipScoped) {
            this.action = action;
            this.lift = lift;
            this.ipScoped = ipScoped;
        }
    }

    // запись о наказании из строки лога; plugin — префикс плагина команды (например cmi)
    static final class PunishmentRecord {
        final String time;
        final String moderator;
        final String action;
        final boolean lifted;
        final String target;
        final boolean byIp;
        final String duration;
        final String reason;
        final String commandLine;
        final String plugin;

        PunishmentRecord(String time, String moderator, String action, boolean lifted, String target, boolean byIp,
                String duration, String reason, String commandLine, String plugin) {
            this.time = time;
            this.moderator = moderator;
            this.action = action;
            this.lifted = lifted;
            this.target = target;
            this.byIp = byIp;
            this.duration = duration;
            this.reason = reason;
            this.commandLine = commandLine;
            this.plugin = plugin;
        }
    }
}
