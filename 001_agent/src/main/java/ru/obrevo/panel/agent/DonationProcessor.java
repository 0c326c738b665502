/*
 * Finds donation purchases in server console lines and turns each one into a thank-you message.
 * Settings arrive as a map and are checked by parseSettings; an optional user template is compiled
 * into a regex by compileTemplate. reload swaps in new settings after these checks, while the
 * constructor falls back to disabled defaults when stored data is bad. scan sends each line
 * through matchLine, which strips formatting, skips chat and command echoes, and tries the
 * selected built-in rules before the custom pattern. markSeen then suppresses repeats for ten
 * minutes through the shared lastSeen map, and render fills in the reply text.
 */
package ru.obrevo.panel.agent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DonationProcessor {
    /**
     * Matches ANSI escape sequences such as ESC[0;31m, so colour codes never split the words the
     * patterns look for.
     */
    private static final Pattern ANSI_PATTERN = Pattern.compile("\u001b\\[[0-9;]*[A-Za-z]");
    /**
     * Matches section-sign colour and style codes such as "§a" or "§L", in either case.
     */
    private static final Pattern FORMAT_CODE_PATTERN = Pattern.compile("§[0-9A-FK-ORXa-fk-orx]");
    /**
     * Captures the name inside braces; any \w+ name other than nick, item or amount is rejected
     * later in compileTemplate.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\w+)\\}");
    private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
    // Признак «обычной» строки чата: после «]:» идёт «<ник>».
    private static final Pattern CHAT_PREFIX_PATTERN =
            Pattern.compile("\\]:\\s*(?:\\[[^\\]]*\\]\\s*)?<[^>]{1,40}>\\s");

    // Каждый паттерн смотрит объявление на консоли и захватывает ник и
    // название покупки.
    private static final List<PatternRule> PATTERN_RULES = List.of(
            new PatternRule("luckperms-command", List.of(
                    Pattern.compile("(?:^|[\\s/:>\\]])(?:lp|luckperms|lpb|lpv|perm|perms|permissions)\\s+user\\s+(?<nick>[A-Za-z0-9_.]{2,17})\\s+parent\\s+(?:add|set|addtemp|settemp)\\s+(?<item>[A-Za-z0-9_.\\-]+)", Pattern.CASE_INSENSITIVE))),
            new PatternRule("luckperms-reply", List.of(
                    Pattern.compile("(?<nick>[A-Za-z0-9_.]{2,17}) now inherits permissions from (?<item>[A-Za-z0-9_.\\-]+)"),
                    Pattern.compile("(?<nick>[A-Za-z0-9_.]{2,17}) had their existing parent groups cleared, and now only inherits (?<item>[A-Za-z0-9_.\\-]+)"))));

    /**
     * These names must equal the PatternRule names in PATTERN_RULES. parseSettings accepts only
     * these names and re-sorts a selection into this order, which is also the order matchLine
     * tries them.
     */
    static final List<String> BUILTIN_NAMES = List.of("luckperms-command", "luckperms-reply");
    /**
     * Within this window a nick and item pair is reported once: 10 × 60,000 ms = 600,000 ms.
     */
    private static final long SEEN_TTL_MILLIS = 10 * 60_000L;
    /**
     * markSeen prunes expired entries only once the map grows above this size.
     */
    private static final int SEEN_MAX_SIZE = 5000;

    private final EventLog logger;
    /**
     * reload replaces this value as a whole; scan does not read the field but takes its settings
     * as an argument.
     */
    private DonationSettings settings;
    /**
     * Null when no custom template is set; isReady counts a non-null value as an active pattern.
     */
    private Pattern customPattern;
    /**
     * Maps the lower-case key "nick\nitem" to the time that purchase was last reported; scan reads
     * and writes it only under the logger's monitor.
     */
    private final Map<String, Long> lastSeen = new HashMap<>();

    /**
     * Stored config that is not a map, or fails validation, leaves the disabled defaults in place
     * instead of failing construction.
     */
    DonationProcessor(EventLog logger, Object donationsConfig) {
        this.logger = logger;
        DonationSettings parsed = DonationSettings.defaults();
        if (donationsConfig instanceof Map<?, ?> map) {
            try {
                parsed = parseSettings(JsonValues.toJsonObject(map));
            } catch (ApiException ignored) {
                // Битые сохранённые настройки заменяются значениями по умолчанию.
            }
        }
        this.settings = parsed;
        // This cannot throw: parseSettings has already compiled any non-empty custom template, and
        // the defaults have none.
        this.customPattern = parsed.custom.isEmpty() ? null : compileTemplate(parsed.custom);
    }

    /** Проверяет настройки. Пустое поле «custom» не мешает сохранению. */
    private static DonationSettings parseSettings(Map<String, Object> body) {
        // Each check throws ApiException.badRequest with a message for the panel, so the first bad
        // field decides the error.
        if (!(body.get("enabled") instanceof Boolean enabled)) {
            throw ApiException.badRequest("Поле enabled должно быть да/нет");
        }
        if (!(body.get("builtins") instanceof List<?> builtinList)) {
            throw ApiException.badRequest("Не задано, какие шаблоны покупки искать (builtins)");
        }
        // The set collapses duplicate names; a non-string or unknown name rejects the whole
        // request.
        Set<String> builtins = new LinkedHashSet<>();
        for (Object item : builtinList) {
            if (!(item instanceof String name) || !BUILTIN_NAMES.contains(name)) {
                throw ApiException.badRequest("Непонятный встроенный шаблон покупки.");
            }
            builtins.add(name);
        }
        // The selection is re-sorted into BUILTIN_NAMES order, so ["luckperms-reply",
        // "luckperms-command"] is stored as ["luckperms-command", "luckperms-reply"].
        List<String> ordered = new ArrayList<>();
        for (String name : BUILTIN_NAMES) {
            if (builtins.contains(name)) ordered.add(name);
        }
        // A missing custom field means no custom template, while a present non-string fails. The
        // compile on the next line only validates the template; its pattern is discarded.
        String custom = body.get("custom") == null ? "" : requireString(body.get("custom"), "Свой шаблон задан неверно.").strip();
        if (!custom.isEmpty()) compileTemplate(custom);
        if (!(body.get("peers") instanceof List<?> peerList)) {
            throw ApiException.badRequest("Не задан список получателей (peers)");
        }
        // The limit of 20 applies to the raw list, before duplicate ids collapse in the set.
        if (peerList.size() > 20) {
            throw ApiException.badRequest("Получателей не больше 20.");
        }
        Set<Long> peers = new LinkedHashSet<>();
        for (Object peer : peerList) {
            peers.add(parsePeerId(peer));
        }
        String template = requireString(body.get("template"), "Не задан текст благодарности (template)");
        if (template.length() > 1000) {
            throw ApiException.badRequest("Текст благодарности слишком длинный: до 1000 знаков.");
        }
        // These three checks apply only when enabled, so a disabled configuration can be saved
        // with no peers, no patterns and a blank template.
        if (enabled && peers.isEmpty()) {
            throw ApiException.badRequest("Добавьте, кому писать о донатах, или выключите благодарности.");
        }
        if (enabled && ordered.isEmpty() && custom.isEmpty()) {
            throw ApiException.badRequest("Отметьте хотя бы один шаблон покупки или впишите свой.");
        }
        if (enabled && template.isBlank()) {
            throw ApiException.badRequest("Напишите текст благодарности.");
        }
        // List.copyOf stores unmodifiable copies, so later changes to the request lists do not
        // reach the settings.
        return new DonationSettings(enabled, List.copyOf(ordered), custom, List.copyOf(peers), template);
    }

    private static String requireString(Object value, String message) {
        if (value instanceof String s) return s;
        throw ApiException.badRequest(message);
    }

    /**
     * Accepts any Number whose decimal form is an exact long: 5.0 gives 5, 5.5 throws
     * ArithmeticException, and NaN or Infinity throw NumberFormatException. All three cases are
     * reported with the same message.
     */
    private static long parsePeerId(Object raw) {
        if (!(raw instanceof Number number)) {
            throw ApiException.badRequest("Получатель: нужно целое число");
        }
        long id;
        try {
            id = new BigDecimal(number.toString()).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw ApiException.badRequest("Получатель: нужно целое число");
        }
        // The accepted range is 1 to 2^52 inclusive.
        if (id < 1 || id > 4503599627370496L) {
            throw ApiException.badRequest("Получатель: число вне допустимых пределов");
        }
        return id;
    }

    /** Строит паттерн из своего шаблона; проверяет подстановки и наличие слов. */
    private static Pattern compileTemplate(String source) {
        String template = source.strip();
        if (template.length() > 200) {
            throw ApiException.badRequest("Свой шаблон слишком длинный: до 200 знаков.");
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(template);
        StringBuilder regex = new StringBuilder();
        int position = 0;
        Set<String> names = new LinkedHashSet<>();
        int significantChars = 0;
        // Each pass turns the literal text before a placeholder into regex, then the placeholder
        // into a named group. Example: "{nick} купил {item}" becomes
        // "(?<nick>[A-Za-z0-9_.]{2,17})\s+купил\s+(?<item>.+)" with five significant characters.
        while (matcher.find()) {
            String literal = template.substring(position, matcher.start());
            // Only non-whitespace literal characters are counted, for the later check that rejects
            // templates that would match almost any line.
            significantChars += literal.replaceAll("\\s", "").length();
            regex.append(wordsToRegex(literal));
            String name = matcher.group(1);
            if (!name.equals("nick") && !name.equals("item") && !name.equals("amount")) {
                throw ApiException.badRequest("Непонятная подстановка {" + name + "}: в шаблоне можно {nick}, {item} и {amount}.");
            }
            if (!names.add(name)) {
                throw ApiException.badRequest("Подстановка {" + name + "} в шаблоне дважды.");
            }
            // The item group is greedy only when it ends the template; otherwise the lazy form
            // lets the following literal mark its end. So in "{nick} bought {item} for {amount}",
            // item stops at the first " for ".
            boolean lastPlaceholder = matcher.end() >= template.length();
            switch (name) {
                case "nick" -> regex.append("(?<nick>[A-Za-z0-9_.]{2,17})");
                case "amount" -> regex.append("(?<amount>\\d+(?:[.,]\\d+)?)");
                default -> regex.append(lastPlaceholder ? "(?<item>.+)" : "(?<item>.+?)");
            }
            position = matcher.end();
        }
        String tail = template.substring(position);
        significantChars += tail.replaceAll("\\s", "").length();
        regex.append(wordsToRegex(tail));
        if (!names.contains("nick")) {
            throw ApiException.badRequest("В своём шаблоне нужен {nick} — на его место встанет ник игрока.");
        }
        // For example, "{nick}: {item}" has a single significant character, ":", and is rejected.
        if (significantChars < 3) {
            throw ApiException.badRequest("Добавьте в шаблон слова из строки журнала, а не только подстановки: иначе подойдёт любая строка.");
        }
        // Matching ignores case with Unicode folding, so Cyrillic words in the template match in
        // either case.
        return Pattern.compile(regex.toString(), Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
    }

    /** Любая подряд идущая пробельность в шаблоне сливается в \s+. */
    private static String wordsToRegex(String literal) {
        // Example: "купил  за" becomes "купил\s+за"; whitespace at either end also becomes \s+.
        StringBuilder out = new StringBuilder();
        Matcher whitespace = WHITESPACE_PATTERN.matcher(literal);
        int position = 0;
        while (whitespace.find()) {
            // The text between whitespace runs is escaped, so characters such as "." or "(" match
            // literally.
            out.append(escapeRegex(literal.substring(position, whitespace.start()))).append("\\s+");
            position = whitespace.end();
        }
        out.append(escapeRegex(literal.substring(position)));
        return out.toString();
    }

    private static String escapeRegex(String text) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            // Each regex metacharacter gets a backslash; letters and all other characters pass
            // through unchanged.
            if ("\\^$.|?*+()[]{}".indexOf(ch) >= 0) out.append('\\');
            out.append(ch);
        }
        return out.toString();
    }

    /** Убирает ANSI-коды и цвета, которыми Minecraft красит консоль. */
    private static String stripFormatting(String line) {
        // ANSI sequences are removed first, then § codes are removed from what remains.
        return FORMAT_CODE_PATTERN.matcher(ANSI_PATTERN.matcher(line).replaceAll("")).replaceAll("");
    }

    /** Сверяет строку сначала с встроенными шаблонами, потом со своим. */
    private static DonationMatch matchLine(String line, DonationSettings settings, Pattern custom) {
        String cleaned = stripFormatting(line);
        // Строки о командах игроков и сообщения чата пропускаем.
        if (cleaned.contains(" issued server command: ") || CHAT_PREFIX_PATTERN.matcher(cleaned).find()) {
            return null;
        }
        // The first match wins: built-in rules in list order, each rule's patterns in order, and
        // the custom pattern last.
        for (PatternRule rule : PATTERN_RULES) {
            // Rules not selected in the passed settings are skipped.
            if (!settings.builtins.contains(rule.name)) continue;
            for (Pattern pattern : rule.patterns) {
                DonationMatch match = buildMatch(pattern.matcher(cleaned), rule.name);
                if (match != null) return match;
            }
        }
        if (custom == null) return null;
        return buildMatch(custom.matcher(cleaned), "custom");
    }

    private static DonationMatch buildMatch(Matcher matcher, String source) {
        // find is used rather than matches, so a pattern may occur anywhere in the line; only its
        // first occurrence is used.
        if (!matcher.find()) return null;
        // Every built-in pattern and every accepted custom template has a nick group, so this
        // lookup does not throw.
        String nick = matcher.group("nick");
        // Built-in patterns have no amount group, and a custom template may lack item;
        // groupOrEmpty turns both cases into "".
        String item = groupOrEmpty(matcher, "item");
        String amount = groupOrEmpty(matcher, "amount");
        // Длинное название покупки обрезается до 100 знаков.
        item = item.strip();
        if (item.length() > 100) item = item.substring(0, 100);
        return new DonationMatch(nick, item, amount, source);
    }

    private static String groupOrEmpty(Matcher matcher, String name) {
        try {
            String value = matcher.group(name);
            return value == null ? "" : value;
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Подставляет ник и покупку в текст благодарности. */
    private static String render(String template, DonationMatch match) {
        // Plain replace fills every occurrence of each placeholder; any other braces stay as
        // typed.
        String text = template
                .replace("{nick}", match.nick)
                .replace("{item}", match.item)
                .replace("{amount}", match.amount);
        // Когда покупка не нашлась, подстановка пустая — подчищаем пробелы.
        List<String> lines = new ArrayList<>();
        // Each line is cleaned separately, so line breaks in the template are kept.
        for (String line : text.split("\n", -1)) {
            // Example with an empty item: "Спасибо, Steve, за покупку {item}!" becomes "Спасибо,
            // Steve, за покупку !" and then "Спасибо, Steve, за покупку!".
            String cleaned = line.replaceAll("[ \\t]{2,}", " ").replaceAll(" +([,.!?])", "$1").strip();
            lines.add(cleaned);
        }
        String result = String.join("\n", lines).strip();
        // The final text is cut to at most 4000 characters.
        return result.length() > 4000 ? result.substring(0, 4000) : result;
    }

    /**
     * Не даёт сообщить об одной и той же покупке игрока дважды за 10 минут.
     * Помнит только свежее.
     */
    private static boolean markSeen(Map<String, Long> lastSeen, DonationMatch match, long now) {
        // The key ignores case, so "Steve"/"VIP" and "steve"/"vip" count as the same purchase.
        String key = match.nick.toLowerCase(Locale.ROOT) + "\n" + match.item.toLowerCase(Locale.ROOT);
        Long seenAt = lastSeen.get(key);
        // A repeat is suppressed only if the earlier stamp is under 600,000 ms old and not later
        // than now. A stamp in the future, as after the clock steps back, counts as expired and is
        // overwritten.
        if (seenAt != null && now - seenAt < SEEN_TTL_MILLIS && now >= seenAt) {
            return false;
        }
        // Pruning runs only above 5000 entries and removes only expired stamps, so the map can
        // stay above that size while all its entries are fresh.
        if (lastSeen.size() > SEEN_MAX_SIZE) {
            lastSeen.values().removeIf(stamp -> now - stamp >= SEEN_TTL_MILLIS);
        }
        // The stamp is refreshed only when a message will be sent, so a suppressed repeat does not
        // extend the window.
        lastSeen.put(key, now);
        return true;
    }

    /** Применяет новые настройки; без ключа сообщества включить их нельзя. */
    void reload(Map<String, Object> raw, boolean hasVkKey) {
        // Parsing and the key check both run before any field changes, so a rejected request
        // leaves the current settings in effect.
        DonationSettings parsed = parseSettings(raw);
        if (parsed.enabled && !hasVkKey) {
            throw ApiException.badRequest("У бота на сервере нет ключа сообщества. Сохраните настройки на вкладке «Бот сообщества».");
        }
        this.settings = parsed;
        this.customPattern = parsed.custom.isEmpty() ? null : compileTemplate(parsed.custom);
        logger.log("info", parsed.enabled
                ? "Спасибо за донат включено: " + parsed.peers.size() + " получ."
                : "Спасибо за донат выключено");
    }

    DonationSettings getSettings() {
        return settings;
    }

    boolean isReady() {
        // Repeats the enabled-only rules of parseSettings, but uses the compiled pattern in place
        // of the custom string.
        return settings.enabled
                && !settings.peers.isEmpty()
                && (!settings.builtins.isEmpty() || customPattern != null);
    }

    /** Настройки и список встроенных шаблонов для панели. */
    Map<String, Object> toConfigMap() {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("settings", settings.toMap());
        // Sends every built-in name, selected or not, so the panel can offer them all.
        config.put("builtins", BUILTIN_NAMES);
        return config;
    }

    /** Проверяет свежие строки журнала: кто что купил и что написать. */
    List<String> scan(DonationSettings settings, Pattern customPattern, List<String> lines, long now) {
        // Lines are handled in order, and each new purchase adds one message in the same order.
        List<String> messages = new ArrayList<>();
        for (String line : lines) {
            DonationMatch match = matchLine(line, settings, customPattern);
            if (match == null) continue;
            // lastSeen is a plain HashMap, so the check and the update run together under one
            // lock; concurrent scans of this instance therefore report a purchase only once.
            synchronized (logger) {
                // continue leaves the synchronized block and moves on to the next line.
                if (!markSeen(lastSeen, match, now)) continue;
            }
            messages.add(render(settings.template, match));
        }
        return messages;
    }

    Pattern getCustomPattern() {
        return customPattern;
    }

    /** Настройки благодарностей: включены ли, какие шаблоны искать, кому писать и что. */
    static final class DonationSettings {
        /**
         * The lists come from List.copyOf in parseSettings or from List constants in defaults, so
         * they cannot be modified.
         */
        final boolean enabled;
        final List<String> builtins;
        final String custom;
        final List<Long> peers;
        final String template;

        DonationSettings(boolean enabled, List<String> builtins, String custom, List<Long> peers, String template) {
            this.enabled = enabled;
            this.builtins = builtins;
            this.custom = custom;
            this.peers = peers;
            this.template = template;
        }

        static DonationSettings defaults() {
            // The defaults are disabled, select every built-in and have no peers, so isReady stays
            // false until reload supplies peers.
            return new DonationSettings(false, BUILTIN_NAMES, "", List.of(),
                    "Спасибо, {nick}, за покупку {item}!");
        }

        /**
         * The keys are the ones parseSettings reads, so this map can be passed back through reload
         * unchanged.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("enabled", enabled);
            map.put("builtins", builtins);
            map.put("custom", custom);
            map.put("peers", peers);
            map.put("template", template);
            return map;
        }
    }

    /** Найденная покупка: ник, покупка, сумма и шаблон, который её нашёл. */
    static final class DonationMatch {
        final String nick;
        final String item;
        final String amount;
        /**
         * Holds the built-in rule name or "custom".
         */
        final String source;

        DonationMatch(String nick, String item, String amount, String source) {
            this.nick = nick;
            this.item = item;
            this.amount = amount;
            this.source = source;
        }
    }

    /** Встроенный шаблон покупки: имя и его выражения. */
    static final class PatternRule {
        final String name;
        /**
         * Tried in order; the first pattern that finds a match ends the search.
         */
        final List<Pattern> patterns;

        PatternRule(String name, List<Pattern> patterns) {
            this.name = name;
            this.patterns = patterns;
        }
    }
}
