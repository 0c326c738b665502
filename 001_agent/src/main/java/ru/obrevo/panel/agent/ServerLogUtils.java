package ru.obrevo.panel.agent;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class ServerLogUtils {

    static final Set<String> SCOPES = Set.of(
      "full", "worlds", "plugins", "configs", "plugin", "plugin-db", "dbs"
    );

    private static final Pattern DB_FILE_PATTERN = Pattern.compile(
      "(?i).+\\.(db|sqlite|sqlite3|mv\\.db|h2\\.db)(-wal|-shm|-journal)?"
    );
    private static final Pattern TRACE_DB_PATTERN = Pattern.compile(
      "(?i).+\\.trace\\.db"
    );
    private static final Pattern BRACKET_SOURCE_PATTERN = Pattern.compile(
      "\\]:?\\s*\\[([A-Za-z0-9_.-]{2,64})\\]"
    );
    private static final Pattern PLUGIN_PATH_PATTERN = Pattern.compile(
      "plugins[/\\\\]([A-Za-z0-9_. -]{1,64})[/\\\\]"
    );
    private static final Pattern DB_CORRUPT_PATTERN = Pattern.compile(
      "(?i)(SQLITE_CORRUPT|SQLITE_NOTADB|database disk image is malformed|file is not a database|"
      + "File corrupted while reading record|org\\.h2\\.mvstore\\.MVStoreException.*(corrupt|chunk)|"
      + "MVStoreException: File is corrupted|malformed database schema)"
    );
    private static final Pattern SQL_ERROR_PATTERN = Pattern.compile(
      "(?i)(You have an error in your SQL syntax|SQLSyntaxErrorException|SQLITE_ERROR.*(syntax error|unrecognized token)|"
      + "near \"[^\"]{0,40}\": syntax error|unrecognized token:|JdbcSQLSyntaxErrorException)"
    );
    private static final Pattern OP_GRANTED_PATTERN = Pattern.compile(
      "(?i)(?:\\[[^\\]]*:\\s*)?Made ([A-Za-z0-9_]{1,16}) a server operator"
    );
    private static final Pattern OP_REVOKED_PATTERN = Pattern.compile(
      "(?i)(?:\\[[^\\]]*:\\s*)?Made ([A-Za-z0-9_]{1,16}) no longer a server operator"
    );
    private static final Pattern LUCKPERMS_LOG_PATTERN = Pattern.compile(
      "\\[LP\\] LOG > (.{1,300})"
    );
    private static final Pattern DANGEROUS_PERM_PATTERN = Pattern.compile(
      "(?i)(permission set \\*|permission set '?\\*|permission set (minecraft\\.command\\.op|luckperms\\.\\*)|"
      + "parent (add|set) (owner|admin|op|root))"
    );
    private static final Pattern LUCKPERMS_USER_PATTERN = Pattern.compile(
      "\\[(?:U|G|T)\\]\\s+\\(?([A-Za-z0-9_]{1,36})\\)?"
    );
    private static final Pattern CONNECTION_PATTERN = Pattern.compile(
      "(?i)(Connection throttled|lost connection: (Disconnected|Timed out|Internal Exception)|"
      + "disconnected with: (Connection throttled|Timed out)|Exceeded login ratelimit|login rate limit|"
      + "com\\.velocitypowered\\.proxy.*Connection reset|has connected$|is connecting|"
      + "UUID of player [A-Za-z0-9_]+ is |logged in with entity id|"
      + "io\\.netty.*(Connection reset|too many open files))"
    );
    private static final Pattern TPS_PATTERN = Pattern.compile(
      "(?i)TPS from last[^:]*:\\s*\\*?([0-9]+(?:[.,][0-9]+)?)"
    );
    private static final Pattern TICK_TIME_PATTERN = Pattern.compile(
      "(?i)(?:ms|tick)[^0-9]{0,40}([0-9]+(?:[.,][0-9]+)?)\\s*/"
    );

    static final List<String> REDSTONE_BLOCKS = List.of(
      "redstone_wire", "repeater", "comparator", "observer", "piston", "sticky_piston"
    );

    // --- Ретеншн бэкапов ---
    // Набор ключей, которые нужно СОХРАНИТЬ:
    //   manual — 10 последних, safety — 5 последних, auto — самый свежий
    //   + по одному на каждый час последних 24 часов, каждый из 7 дней
    //   и каждую из 4 недель (недели считаются от понедельника).
    static Set<String> selectRetainedBackups(Collection<BackupEntry> backups, Instant now, ZoneId zone) {
        List<BackupEntry> entries = new ArrayList<>(backups);
        entries.sort(Comparator.comparing(BackupEntry::createdAt).reversed()); // новые сверху
        Set<String> retained = new LinkedHashSet<>();
        int manualKept = 0, safetyKept = 0, autoKept = 0;
        Set<Long> seenHours = new HashSet<>();
        Set<LocalDate> seenDays = new HashSet<>();
        Set<LocalDate> seenWeeks = new HashSet<>();
        ZonedDateTime nowZ = now.atZone(zone);
        long nowHour = now.truncatedTo(ChronoUnit.HOURS).getEpochSecond() / 3600;
        LocalDate today = nowZ.toLocalDate();
        LocalDate thisWeekMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        for (BackupEntry entry : entries) {
            switch (entry.kind) {
                case "manual" -> { if (manualKept++ < 10) retained.add(entry.id); }
                case "safety" -> { if (safetyKept++ < 5) retained.add(entry.id); }
                default -> {
                    if (autoKept == 0) { autoKept = 1; retained.add(entry.id); }
                    ZonedDateTime zoned = entry.createdAt.atZone(zone);
                    long hour = entry.createdAt.truncatedTo(ChronoUnit.HOURS).getEpochSecond() / 3600;
                    LocalDate day = zoned.toLocalDate();
                    LocalDate week = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                    if (nowHour - hour < 24 && nowHour - hour >= 0 && seenHours.add(hour)) retained.add(entry.id);
                    if (ChronoUnit.DAYS.between(day, today) < 7 && ChronoUnit.DAYS.between(day, today) >= 0 && seenDays.add(day)) retained.add(entry.id);
                    if (ChronoUnit.WEEKS.between(week, thisWeekMonday) < 4 && ChronoUnit.WEEKS.between(week, thisWeekMonday) >= 0 && seenWeeks.add(week)) retained.add(entry.id);
                }
            }
        }
        return retained;
    }

    // --- Точечный и полный откат ---
    static boolean isDatabaseFile(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return DB_FILE_PATTERN.matcher(name).matches() && !TRACE_DB_PATTERN.matcher(name).matches();
    }

    static boolean matchesRollbackScope(String path, String scope, String plugin, Collection<String> roots) {
        boolean inWorld = longestMatchingPrefix(path, roots) != null;
        boolean inPlugins = path.startsWith("plugins/");
        boolean inMysql = path.startsWith("mysql/");
        return switch (scope) {
            case "full" -> !inMysql;
            case "worlds" -> inWorld;
            case "plugins" -> inPlugins;
            case "configs" -> !inWorld && !inPlugins && !inMysql;
            case "plugin" -> plugin != null && path.startsWith("plugins/" + plugin + "/");
            case "plugin-db" -> plugin != null && path.startsWith("plugins/" + plugin + "/") && isDatabaseFile(path);
            case "dbs" -> (inPlugins && isDatabaseFile(path)) || inMysql;
            default -> false;
        };
    }

    static String longestMatchingPrefix(String path, Collection<String> roots) {
        String best = null;
        for (String root : roots) {
            if (isSafeRelativePath(root) && !root.endsWith("/")
              && (path.equals(root) || path.startsWith(root + "/"))
              && (best == null || root.length() > best.length())) {
                best = root;
            }
        }
        return best;
    }

    static ArchivePlan planRollback(Collection<String> paths, String scope, String plugin, Collection<String> roots) {
        if (!SCOPES.contains(scope)) throw ApiException.badRequest("Неизвестный вид отката");
        if ((scope.equals("plugin") || scope.equals("plugin-db"))
          && (plugin == null || !plugin.matches("[^/\\\\]{1,128}") || plugin.startsWith("."))) {
            throw ApiException.badRequest("Выберите плагин");
        }
        List<String> agentPaths = new ArrayList<>();
        List<String> mysqlPaths = new ArrayList<>();
        Set<String> worldRoots = new LinkedHashSet<>();
        for (String relative : paths) {
            if (!isSafeRelativePath(relative) || relative.endsWith("/")
              || !matchesRollbackScope(relative, scope, plugin, roots)) continue;
            if (relative.startsWith("mysql/")) {
                mysqlPaths.add(relative);
                continue;
            }
            agentPaths.add(relative);
            String root = longestMatchingPrefix(relative, roots);
            switch (scope) {
                case "full", "worlds" -> { if (root != null) worldRoots.add(root); }
                case "plugin" -> worldRoots.add("plugins/" + plugin);
                default -> { }
            }
        }
        if ((scope.equals("full") || scope.equals("plugins")) && agentPaths.stream().anyMatch(p -> p.startsWith("plugins/"))) {
            worldRoots.add("plugins");
        }
        if (agentPaths.isEmpty() && mysqlPaths.isEmpty()) {
            throw new ApiException(409, "empty", "В этом снимке нет того, что нужно откатить");
        }
        return new ArchivePlan(agentPaths, new ArrayList<>(worldRoots), mysqlPaths);
    }

    /** Безопасность путей из архива: без абсолютных, без «..» и «.», без обратных slash и двоеточий. */
    static boolean isSafeRelativePath(String path) {
        if (path == null || path.isEmpty() || path.length() > 1024) return false;
        if (path.startsWith("/") || path.contains("\\") || path.contains("\u0000") || path.contains(":")) return false;
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".")) return false;
        }
        return true;
    }

    // --- Ограничение частоты ---
    /** Проверяет лимит: вычищает устаревшие, возвращает true если перебор (запись не сохраняется). */
    static boolean isRateExceeded(Deque<Long> times, long now, int maxInWindow, long windowMs) {
        while (!times.isEmpty() && now - times.peekFirst() > windowMs) times.removeFirst();
        return times.size() >= maxInWindow;
    }

    /** Возвращает id последнего бэкапа (кроме safety), созданного ДО момента, или null. */
    static String findLatestBackupBefore(Collection<BackupEntry> backups, long beforeEpochMs) {
        BackupEntry best = null;
        for (BackupEntry backup : backups) {
            if (backup.createdAt.toEpochMilli() < beforeEpochMs && !backup.kind.equals("safety")) {
                if (best == null || backup.createdAt.isAfter(best.createdAt)) best = backup;
            }
        }
        return best == null ? null : best.id;
    }

    // --- Разбор строк лога ---
    static LogEvent parseLogEvent(String line) {
        if (line == null || line.length() > 4000) return null;
        if (!line.contains("> <")
          && !line.matches(".*\\]: <[^>]{1,20}> .*")) {
        } else return null;
        var op = OP_GRANTED_PATTERN.matcher(line);
        if (op.find()) return new LogEvent("op", null, op.group(1), cleanLogLine(line));
        var deop = OP_REVOKED_PATTERN.matcher(line);
        if (deop.find()) return new LogEvent("deop", null, deop.group(1), cleanLogLine(line));
        var luckPerms = LUCKPERMS_LOG_PATTERN.matcher(line);
        if (luckPerms.find()) {
            String message = luckPerms.group(1);
            var user = LUCKPERMS_USER_PATTERN.matcher(message);
            String target = user.find() ? user.group(1) : null;
            boolean dangerous = DANGEROUS_PERM_PATTERN.matcher(message).find();
            return new LogEvent(dangerous ? "perm-danger" : "perm", "LuckPerms", target, cleanLogLine(line));
        }
        if (DB_CORRUPT_PATTERN.matcher(line).find()) {
            return new LogEvent("db-corrupt", extractSourceName(line), null, cleanLogLine(line));
        }
        if (SQL_ERROR_PATTERN.matcher(line).find()) {
            return new LogEvent("sql-error", extractSourceName(line), null, cleanLogLine(line));
        }
        if (CONNECTION_PATTERN.matcher(line).find()) {
            return new LogEvent("conn", null, null, null);
        }
        return null;
    }

    private static String extractSourceName(String line) {
        var path = PLUGIN_PATH_PATTERN.matcher(line);
        if (path.find()) return path.group(1).strip();
        var bracket = BRACKET_SOURCE_PATTERN.matcher(line);
        if (bracket.find()) {
            String value = bracket.group(1);
            String lower = value.toLowerCase(java.util.Locale.ROOT);
            if (!lower.equals("server") && !lower.equals("main") && !lower.startsWith("server thread")
              && !lower.equals("info")) {
                return value;
            }
        }
        return null;
    }

    private static String cleanLogLine(String line) {
        String clean = line.replaceAll("§.", "").strip();
        return clean.length() > 300 ? clean.substring(0, 300) + "…" : clean;
    }

    static boolean isFloodSpike(int count, double average, int threshold) {
        return count >= threshold && count >= average * 5 + 10;
    }

    static List<String> parseOpsNames(String json) {
        List<String> names = new ArrayList<>();
        if (json == null || json.isBlank()) return names;
        Object data = Json.parse(json);
        if (!(data instanceof List<?> list)) throw new IllegalArgumentException("ops.json не список");
        for (Object item : list) {
            if (item instanceof Map<?, ?> entry && entry.get("name") instanceof String name && !name.isBlank()) {
                names.add(name.strip());
            }
        }
        return names;
    }

    // --- Сравнение списков без учёта регистра ---
    static SnapshotDiff diffByCase(Collection<String> before, Collection<String> after) {
        Map<String, String> beforeMap = new LinkedHashMap<>();
        for (String name : before) beforeMap.put(name.toLowerCase(java.util.Locale.ROOT), name);
        Map<String, String> afterMap = new LinkedHashMap<>();
        for (String name : after) afterMap.put(name.toLowerCase(java.util.Locale.ROOT), name);
        List<String> added = new ArrayList<>();
        for (var entry : afterMap.entrySet()) {
            if (!beforeMap.containsKey(entry.getKey())) added.add(entry.getValue());
        }
        List<String> removed = new ArrayList<>();
        for (var entry : beforeMap.entrySet()) {
            if (!afterMap.containsKey(entry.getKey())) removed.add(entry.getValue());
        }
        return new SnapshotDiff(added, removed);
    }

    // --- Разбор TPS и времени тика ---
    static Double parseTps(String line) {
        if (line == null) return null;
        String clean = line.replaceAll("§.", "");
        var m = ServerLogUtils.TPS_PATTERN.matcher(clean);
        if (!m.find()) return null;
        return Double.parseDouble(m.group(1).replace(',', '.'));
    }

    static Double parseTickTime(String line) {
        if (line == null) return null;
        String clean = line.replaceAll("§.", "");
        int colon = clean.indexOf(':');
        if (!clean.toLowerCase(java.util.Locale.ROOT).contains("tick times") || colon < 0) return null;
        var m = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)/").matcher(clean.substring(colon));
        return m.find() ? Double.parseDouble(m.group(1).replace(',', '.')) : null;
    }

    // --- Команды для источников лага ---
    /** Ник игрока: от 1 до 16 символов, латинские буквы, цифры и подчёркивание. */
    static boolean isValidNickname(String nickname) {
        return nickname != null && nickname.matches("[A-Za-z0-9_]{1,16}");
    }

    static List<String> buildKillCommand(String worldName, int chunkX, int chunkZ,
      int gameMinY, int gameMaxY) {
        int x = chunkX << 4;
        int z = chunkZ << 4;
        int minY = Math.min(gameMinY, -64);
        int maxY = Math.max(gameMaxY, 319);
        String filter = "minecraft:player,type=!minecraft:item_frame,type=!minecraft:glow_item_frame,"
          + "type=!minecraft:painting,type=!minecraft:armor_stand,type=!minecraft:villager";
        return List.of("execute in " + worldName
          + " run kill @e[type=!" + filter
          + ",x=" + x + ",y=" + minY + ",z=" + z + ",dx=15,dy=" + (maxY - minY) + ",dz=15]");
    }

    static List<String> buildClearCommands(String worldName, int chunkX, int chunkZ,
      int gameMinY, int gameMaxY) {
        List<String> commands = new ArrayList<>();
        int x = chunkX << 4;
        int z = chunkZ << 4;
        for (int slabY = gameMinY; slabY <= gameMaxY; slabY += 128) {
            int top = Math.min(gameMaxY, slabY + 127);
            for (String block : REDSTONE_BLOCKS) {
                commands.add("execute in " + worldName + " run fill "
                  + x + " " + slabY + " " + z + " " + (x + 15) + " " + top + " " + (z + 15)
                  + " minecraft:air replace minecraft:" + block);
            }
        }
        return commands;
    }

    static String buildTeleportCommand(String worldName, int chunkX, int chunkZ, int y) {
        return "execute in " + worldName + " run tp <ник> "
          + ((chunkX << 4) + 8) + " " + y + " " + ((chunkZ << 4) + 8);
    }
}
