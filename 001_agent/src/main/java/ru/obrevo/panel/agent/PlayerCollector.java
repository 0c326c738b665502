/*
 * Builds a per-server player listing by merging on-disk sources and live server data into one map
 * per player, keyed by UUID or by "name:" plus the lower-cased name. collectPlayers resolves the
 * server, then collectServerPlayers reads plugin descriptors, usercache.json, the main world's
 * playerdata and stats folders, Essentials userdata, banned-players.json, a Bukkit snapshot and
 * the online list. Each source feeds findOrCreatePlayer, so records for the same player merge.
 * File contents read here go through readBytesLimited, which passes paths through PathGuard and
 * charges one of two shared byte budgets. Results are filtered by target and query, IPs are masked
 * unless asked for, and records are sorted by name.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Собирает, проверяет и связывает данные игроков из разных источников сервера. */
public final class PlayerCollector {
    private final PathGuard pathGuard;
    private final ServerDiscovery registry;
    /**
     * Runs a console command and returns a map whose "ok" and "output" entries are used to read
     * the online list.
     */
    private final QueryCallback commandRunner;

    /**
     * Matches a canonical hyphenated UUID in any letter case; asUuid lower-cases the match so map
     * keys compare equal.
     */
    private static final Pattern uuidPattern = Pattern.compile("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * A valid player name is 1 to 16 letters, digits or underscores; online-list entries and
     * cached names must match it fully.
     */
    private static final Pattern namePattern = Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Group 1 is the reported count and group 2 the comma-separated names; the "of a max of" part
     * is optional, so both list output forms match.
     */
    private static final Pattern onlinePattern = Pattern.compile("(?is)^There are (\\d+)(?: of a max of \\d+)? players online:\\s*(.*)$");
    public PlayerCollector(PathGuard pathGuard, ServerDiscovery registry) {
        // The public constructor sends commands through the registry; the private one accepts any
        // QueryCallback.
        this(pathGuard, registry, registry::sendCommandNoOutput);
    }
    private PlayerCollector(PathGuard pathGuard, ServerDiscovery registry, QueryCallback commandRunner) {
        this.pathGuard = pathGuard;
        this.registry = registry;
        this.commandRunner = commandRunner;
    }

    /**
     * Request values are read as strings; a missing or blank server name is rejected before any
     * lookup.
     */
    public Map collectPlayers(Map request) {
        String server = (String) request.get("server");
        if (server == null || server.isBlank()) throw ApiException.badRequest("Не задан сервер");
        return collectServerPlayers(registry.findServer(server), request);
    }

    /** Возвращает известных игроков по данным сервера, онлайн-списку, Essentials и статистике. */
    private Map collectServerPlayers(ServerInfo info, Map request) {
        Path root = info.directory(), data = root; String server = info.name(); List<String> warnings = new ArrayList<>();
        Map<String,Map> players = new LinkedHashMap<>();
        // Two independent budgets: 28 MiB total for JSON, YAML and config text, 4 MiB total for
        // player NBT. Hitting either sets its dirty flag instead of failing the request.
        IndexedCounter configRead = new IndexedCounter(28 * 1024 * 1024), nbtRead = new IndexedCounter(4 * 1024 * 1024);
        List<Map> plugins = new ArrayList<>();
        try { for (Map p : (List<Map>) PluginLoader.readEnabledPlugins(guardPath(data.resolve("plugins")), info.type())) {
            // A plugin whose descriptor failed to load or has no main class is reported and left
            // out of the returned plugin list.
            if (p.containsKey("error") || asString(p.get("main")).isBlank()) {
                warnings.add(asString(p.get("name")) + ": описание JAR не подтверждено, команды плагина не предлагаются"); continue;
            }
            // Only AdvancedBan on a paper server gets a commandMode, read from its config by
            // detectCommandMode.
            if ("AdvancedBan".equalsIgnoreCase(asString(p.get("name"))) && "paper".equals(info.type())) p.put("commandMode", detectCommandMode(data, configRead));
            plugins.add(p);
        } } catch(Exception e) { warnings.add("Описания плагинов недоступны"); }
        Object entries = readJsonFile(data.resolve("usercache.json"), configRead, warnings);
        // usercache.json runs first, so later sources that only know a UUID attach to records that
        // already carry a real name.
        if (entries instanceof List<?> list) for (Object entry : list) if (entry instanceof Map cached) {
            String uuid = asUuid(cached.get("uuid")), name = asPlayerName(cached.get("name")); if (uuid == null && name == null) continue;
            findOrCreatePlayer(players,uuid,name,server);
        }
        // The level name is resolved under the server directory and normalized; a value such as
        // "../other" ends outside it and is reported as an unavailable world.
        Path world = null; try { Path candidate = data.resolve(info.levelName()).normalize(); if (!candidate.startsWith(data)) throw new IOException(); world = guardPath(candidate); } catch(Exception e) { warnings.add("Папка основного мира недоступна"); }
        if (world != null) {
            collectFromDirectory(players,world.resolve("playerdata"),".dat",server,warnings);
            collectFromDirectory(players,world.resolve("stats"),".json",server,warnings);
        }
        Path userdata = data.resolve("plugins/Essentials/userdata");
        // Essentials file names give UUIDs only; the per-player YAML is parsed in the next step,
        // and only for records that have a UUID.
        collectFromDirectory(players,userdata,".yml",server,warnings);
        for (Map p : players.values()) { String uuid = asUuid(p.get("uuid")); if (uuid != null) applyEssentialsData(p,parseUserdataFile(userdata.resolve(uuid+".yml"),configRead,warnings)); }
        Object banned = readJsonFile(data.resolve("banned-players.json"), configRead, warnings);
        // Each valid ban entry becomes a "ban" history item; "created" and "expires" are copied
        // only when non-empty, the latter renamed to "until".
        if (banned instanceof List<?> list) for (Object entry : list) if (entry instanceof Map bannedEntry) { String uuid = asUuid(bannedEntry.get("uuid")), name = asPlayerName(bannedEntry.get("name")); if (uuid == null && name == null) continue; Map p = findOrCreatePlayer(players,uuid,name,server); if (p == null) continue; Map ban = new LinkedHashMap(); ban.put("type","ban"); ban.put("reason", asString(bannedEntry.get("reason"))); ban.put("source","banned-players.json"); copyNonEmpty(bannedEntry, ban, "created", "created"); copyNonEmpty(bannedEntry, ban, "expires", "until"); historyOf(p).add(ban); }
        // The snapshot is keyed by lower-cased name, which is why its key set can serve as the
        // online set and why the filter loop looks players up by lower-cased name.
        Map<String,Map> snapshot = BukkitPlayerSnapshot.snapshotPlayers(info); if (snapshot != null) mergeCachedPlayers(players,snapshot,server);
        // The list command runs only without a snapshot; with one, the empty result has no "ok",
        // so the snapshot keys stay as the online set. A failed command or unparsable output
        // leaves the set null.
        Set<String> onlineSet = snapshot == null ? null : new LinkedHashSet<>(snapshot.keySet()); try { Map result = snapshot == null ? commandRunner.run(server, info.type().equals("paper") ? "minecraft:list" : "list", 1800) : Map.of(); if (Boolean.TRUE.equals(result.get("ok"))) onlineSet = parseOnlineList(asString(result.get("output"))); } catch(Exception ignored) {}
        // Every confirmed online name gets a record even if no file mentions it; a null set means
        // online status is unknown for everyone.
        boolean completeOnline = onlineSet != null; if (onlineSet == null) warnings.add("Онлайн неизвестен: сервер не подтвердил полный список игроков"); else for (String name : onlineSet) findOrCreatePlayer(players,null,name,server);
        if (AgentHolder.isOwnedBy(info) && snapshot == null) warnings.add("Снимок Bukkit API недоступен: используем только сохранённые данные");
        String target = ((String) request.getOrDefault("player", "")).strip();
        // An exact target matched by no source gets a placeholder record marked known=false,
        // provided it is a valid UUID or name.
        if (!target.isEmpty() && players.values().stream().noneMatch(player -> matchesPlayer(player, target, true))) { String uuid = asUuid(target), name = asPlayerName(target); if (uuid != null || name != null) { Map p = findOrCreatePlayer(players,uuid,name,server); if (p != null) { p.put("known", false); warningsOf(p).add("Профиль не подтверждён доступными источниками. Действия недоступны."); } } }
        // Reaching the 5000-record cap means some sources were cut off, so the online picture is
        // no longer reported as complete.
        if (players.size() >= 5000) { warnings.add("Список игроков ограничен 5000 записями; данные неполные"); completeOnline = false; }
        boolean showIp = Boolean.parseBoolean((String) request.getOrDefault("revealIp", "false"));
        String query = ((String) request.getOrDefault("query", "")).strip().toLowerCase(Locale.ROOT); List<Map> filtered = new ArrayList<>();
        for (Map p : players.values()) {
            // Snapshot fields overwrite file-derived values here, so live data wins for this
            // player.
            Map snapshotPlayer = snapshot == null ? null : snapshot.get(asString(p.get("name")).toLowerCase(Locale.ROOT)); if (snapshotPlayer != null) p.putAll(snapshotPlayer);
            // The target must match exactly; the query may be a substring of name, UUID or
            // nickname, or the full IP, compared before masking.
            String ip = asString(p.get("ip")); if ((!target.isEmpty() && !matchesPlayer(p, target, true)) || (!query.isEmpty() && !matchesPlayer(p, query, false) && !ip.equalsIgnoreCase(query))) continue;
            // online is tri-state: null when the online set is unknown, otherwise true or false by
            // lower-cased name.
            String uuid = asUuid(p.get("uuid")), name = asString(p.get("name")); p.put("kind", info.type()); p.put("online", onlineSet == null ? null : onlineSet.contains(name.toLowerCase(Locale.ROOT)));
            if (uuid != null && world != null) {
                Map stats = asMap(asMap(asMap(readJsonFile(world.resolve("stats").resolve(uuid+".json"),configRead,warnings)).get("stats")).get("minecraft:custom"));
                // "minecraft:play_time" is preferred and "minecraft:play_one_minute" used only
                // when the first is absent.
                Object playTicks = stats.containsKey("minecraft:play_time") ? stats.get("minecraft:play_time") : stats.get("minecraft:play_one_minute");
                // A play time the snapshot already supplied is kept; negative or non-numeric stat
                // values are ignored.
                if (playTicks instanceof Number n && n.longValue() >= 0L && (snapshotPlayer == null || !p.containsKey("playTicks"))) p.put("playTicks", n);
                // NBT is parsed only for the exact target and only without a snapshot, so a
                // listing does not read every player file against the 4 MiB budget.
                if (snapshotPlayer == null && !target.isEmpty() && matchesPlayer(p, target, true)) try { byte[] nbt = readBytesLimited(world.resolve("playerdata").resolve(uuid+".dat"),nbtRead); if (nbt != null) p.putAll(PlayerNbtReader.parsePlayerNbt(nbt)); } catch(Exception ignored) { warningsOf(p).add("Данные NBT игрока недоступны или повреждены"); }
            }
            if (snapshotPlayer == null && (p.containsKey("x") || p.containsKey("y") || p.containsKey("z"))) warningsOf(p).add("Координаты из сохранённых данных, могут отличаться от текущих");
            // Masking happens after filtering, so an IP query still matches the full address.
            if (!ip.isEmpty() && !showIp) p.put("ip", maskIpAddress(ip)); filtered.add(p);
        }
        // Plugins whose names contain one of these fragments get a warning that their own stored
        // history is not read here.
        for (Map p : plugins) { p.put("platform",info.type()); String name = asString(p.get("name")), allowed = "(?i).*(LuckPerms|LiteBans|AdvancedBan|LibertyBans|BanManager|CMI|MaxBans|CoreProtect).*";
            if (name.matches(allowed)) warnings.add(name + ": база и полная история недоступны без драйвера; проверяйте историю средствами плагина"); }
        if (configRead.dirty || nbtRead.dirty) warnings.add("Достигнут лимит чтения; часть данных недоступна");
        // Sorting is case-insensitive by name; records whose name is still a UUID sort among the
        // hex strings.
        filtered.sort(Comparator.comparing(p -> asString(p.get("name")).toLowerCase(Locale.ROOT)));
        // Warnings are de-duplicated while keeping first-seen order, since per-file failures can
        // repeat the same message.
        Map out = new LinkedHashMap(); out.put("server",server); out.put("kind",info.type()); out.put("players",filtered); out.put("plugins",plugins); out.put("completeOnline",completeOnline); out.put("warnings",new ArrayList<>(new LinkedHashSet<>(warnings))); out.put("settingsPath",pathGuard.relativize(data.resolve("panel-players.json"))); return out;
    }

    /**
     * The setting line must occur exactly once; true gives "namespaced", false gives "legacy", and
     * a missing, repeated or other value, or any read error, gives "unknown".
     */
    private String detectCommandMode(Path data, IndexedCounter budget) { try { byte[] cfg = readBytesLimited(data.resolve("plugins/AdvancedBan/config.yml"), budget); if (cfg == null) return "unknown"; var p = Pattern.compile("(?m)^Friendly Register Commands: *([a-zA-Z]+) *(?:#.*)?$"); var m = p.matcher(new String(cfg, StandardCharsets.UTF_8)); if (!m.find()) return "unknown"; String value = m.group(1); if (m.find()) return "unknown"; if (value.equalsIgnoreCase("true")) return "namespaced"; if (value.equalsIgnoreCase("false")) return "legacy"; return "unknown"; } catch (Exception ignored) { return "unknown"; } }

    private Path guardPath(Path p) { return pathGuard.checkInside(p); }
    /**
     * Each file costs up to 4 MiB and also draws on the shared budget (limit minus count). The size
     * is checked both from metadata and from the bytes actually read, because the file can grow
     * between the two. Reading limit+1 bytes exposes any overflow. When a file is over either cap,
     * the counter is marked dirty and null is returned.
     */
    private byte[] readBytesLimited(Path path, IndexedCounter budget) throws IOException { guardPath(path); if (!Files.exists(path,LinkOption.NOFOLLOW_LINKS)) return null; if (!Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS)) throw new IOException("Not a regular file"); long size = Files.size(path); if (size > 4*1024*1024 || size > budget.limit-budget.count) { budget.dirty=true; return null; } try(var in=Files.newInputStream(guardPath(path))) { var bytes=in.readNBytes(Math.min(4*1024*1024,budget.limit-budget.count)+1); if (bytes.length>4*1024*1024 || bytes.length>budget.limit-budget.count) { budget.dirty=true; return null; } budget.count+=bytes.length; return bytes; } }
    /**
     * A missing or over-budget file returns null without a warning; read or parse errors add a
     * warning with the file name.
     */
    private Object readJsonFile(Path path, IndexedCounter budget, List<String> warnings) { try { byte[] bytes=readBytesLimited(path,budget); return bytes==null?null:Json.parse(new String(bytes,StandardCharsets.UTF_8)); } catch(Exception e){ warnings.add("Не удалось прочитать " + path.getFileName()); return null; } }

    /**
     * Every directory entry counts toward the 5000 cap, not only matching files. A file such as
     * "<uuid>.dat" adds a record whose name is its UUID until a real name arrives.
     */
    private void collectFromDirectory(Map<String,Map> players, Path dir, String suffix, String server, List<String> warnings) { try { guardPath(dir); if (!Files.isDirectory(dir,LinkOption.NOFOLLOW_LINKS)) return; int count=0; try(var stream=Files.newDirectoryStream(dir)) { for (Path p : stream) { if (++count>5000) { warnings.add("Список игроков ограничен 5000 файлами"); break; } String fileName=p.getFileName().toString(); if (!fileName.endsWith(suffix) || !pathGuard.isAllowed(p) || !Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)) continue; String uuid=asUuid(fileName.substring(0,fileName.length()-suffix.length())); if (uuid != null) findOrCreatePlayer(players,uuid,null,server); } } } catch(Exception e){ warnings.add("Источник " + dir.getFileName() + " недоступен"); } }

    /**
     * Only snapshot entries with both a valid UUID and a valid name are merged, and all their
     * fields overwrite the stored record.
     */
    private static void mergeCachedPlayers(Map<String,Map> players, Map snapshot, String server) { for (Object value : snapshot.values()) { Map snapshotPlayer = (Map) value; String uuid=asUuid(snapshotPlayer.get("uuid")), name=asPlayerName(snapshotPlayer.get("name")); if (uuid == null || name == null) continue; Map p = findOrCreatePlayer(players,uuid,name,server); if (p != null) p.putAll(snapshotPlayer); } }

    private static Map findOrCreatePlayer(Map<String,Map> players, String uuid, String name, String server) {
        // The direct key lookup misses records first stored under a "name:" key that later gained
        // this UUID, so the values are scanned as a fallback.
        Map p=null; if(uuid!=null&&(p=players.get(uuid))==null) for(Map v:players.values()) if(uuid.equals(v.get("uuid"))){p=v;break;}
        // A name match is allowed only when one side has no UUID, so two different UUIDs sharing a
        // name stay separate.
        if(p==null&&name!=null) for(Map v:players.values()) if(name.equalsIgnoreCase(asString(v.get("name"))) && (uuid==null||v.get("uuid")==null)){p=v;break;}
        // New records are refused (null) at 5000 entries; callers must handle null. Without a UUID
        // the key is "name:" plus the lower-cased name.
        if(p==null){ if(players.size()>=5000) return null; p=new LinkedHashMap(); p.put("name", name==null?uuid:name); p.put("server", server); players.put(uuid==null?"name:"+name.toLowerCase(Locale.ROOT):uuid, p); }
        // A name replaces only a missing one or the UUID placeholder. For example a record first
        // made from "<uuid>.dat" with name equal to the UUID takes "Steve" when a ban entry names
        // him.
        if(uuid!=null) p.put("uuid", uuid); if(name!=null && (p.get("name")==null || asString(p.get("name")).equals(asString(p.get("uuid"))))) p.put("name", name); return p;
    }

    /**
     * Color codes are stripped first. "There are 2 of a max of 20 players online: Alex, Steve"
     * gives {alex, steve}; any invalid name or a count that differs from the set size gives null,
     * and "There are 0 ... online:" gives an empty set.
     */
    private static Set<String> parseOnlineList(String text) { String raw=text.replaceAll("§.", "").strip(); var m=onlinePattern.matcher(raw); if(!m.matches()) return null; int count; try{ count=Integer.parseInt(m.group(1)); } catch(Exception e){ return null; } if(count<0||count>5000) return null; Set<String> names=new LinkedHashSet<>(); String list=m.group(2).strip(); if(!list.isEmpty()) for(String name:list.split(",\\s*")){ if(!namePattern.matcher(name).matches()) return null; names.add(name.toLowerCase(Locale.ROOT)); } return names.size()==count?names:null; }

    private static String maskIpAddress(String ip) { if (ip.matches("(?:\\d{1,3}\\.){3}\\d{1,3}")) { String[] octets=ip.split("\\."); return octets[0]+"."+octets[1]+".*.*"; } return ip.contains(":") ? "IPv6:****" : "***"; }

    /**
     * A small YAML reader: each key with an empty value is pushed with its indent and popped when
     * a line at the same or lower indent appears, and scalar keys are stored under dot-joined
     * paths. "lastlocation:" followed by an indented "x: 10.5" yields "lastlocation.x" = "10.5".
     * Lines with tabs, list items, anchors, aliases, tags and block scalars are skipped; past
     * 20,000 lines the budget is marked dirty.
     */
    private Map parseUserdataFile(Path file, IndexedCounter reads, List<String> warnings) { Map out=new LinkedHashMap(); try { byte[] bytes=readBytesLimited(file,reads); if (bytes == null) return out; List<Integer> indents=new ArrayList<>(); List<String> keys=new ArrayList<>(); int lines=0; for (String line : new String(bytes,StandardCharsets.UTF_8).split("\\R")) { if (++lines>20_000) { reads.dirty=true; break; } if (line.isBlank() || line.stripLeading().startsWith("#") || line.indexOf('\t') >= 0) continue; int indent=line.length()-line.stripLeading().length(); String text=line.strip(); int colon=text.indexOf(':'); if(colon<=0)continue; String key=text.substring(0,colon).strip(); if(!key.matches("[A-Za-z0-9_-]+"))continue; while(!indents.isEmpty()&&indent<=indents.get(indents.size()-1)){indents.remove(indents.size()-1);keys.remove(keys.size()-1);} String value=text.substring(colon+1).strip(); if(value.isEmpty()){indents.add(indent);keys.add(key);continue;} if(value.startsWith("&")||value.startsWith("*")||value.startsWith("!")||value.equals("|")||value.equals(">"))continue; String prefix=String.join(".",keys); if(!prefix.isEmpty()) prefix+="."; out.put(prefix+key, unquoteYamlValue(value)); } } catch(Exception e) { warnings.add("Не удалось прочитать userdata " + file.getFileName()); } return out; }

    /**
     * Single quotes are stripped with '' turned into '; a double-quoted value is parsed as a JSON
     * string and falls through on failure; otherwise text from " #" on is cut, so "abc # note"
     * becomes "abc".
     */
    private static String unquoteYamlValue(String value) { if(value.startsWith("'")&&value.endsWith("'")&&value.length()>=2)return value.substring(1,value.length()-1).replace("''","'"); if(value.startsWith("\"")&&value.endsWith("\""))try{return asString(Json.parse(value));}catch(Exception ignored){} int comment=value.indexOf(" #"); return comment<0?value:value.substring(0,comment).strip(); }

    /**
     * Userdata values are always strings from the YAML reader, which is why they are cast to
     * String. money goes through BigDecimal, so "1E+3" is stored as "1000"; mute, jail and each
     * warning key become history entries.
     */
    private static void applyEssentialsData(Map player, Map userdata) { String name=asPlayerName(userdata.get("lastAccountName")); if(name!=null)player.put("name",name); String ip=(String)userdata.get("ipAddress"); if(ip!=null&&ip.length()<128)player.put("ip",ip); copyIfPresent(userdata,player,"lastlocation.world","world"); copyDoubleValue(userdata,player,"lastlocation.x","x"); copyDoubleValue(userdata,player,"lastlocation.y","y"); copyDoubleValue(userdata,player,"lastlocation.z","z"); if(userdata.containsKey("group"))warningsOf(player).add("Группа из Essentials не загружается как группа LuckPerms"); copyIfPresent(userdata,player,"nickname","nickname"); try { if(userdata.containsKey("money"))player.put("balance", new BigDecimal((String)userdata.get("money")).toPlainString()); } catch(NumberFormatException ignored){} if(player.containsKey("balance"))warningsOf(player).add("Баланс из Essentials, не прямой запрос Vault"); copyTimestamp(userdata,player,"timestamps.login","lastSeen"); copyTimestamp(userdata,player,"timestamps.logout","lastSeen"); copyTimestamp(userdata,player,"timestamps.firstjoin","firstSeen"); if("true".equalsIgnoreCase((String)userdata.get("muted"))){Map historyEntry=new LinkedHashMap();historyEntry.put("type","mute");historyEntry.put("reason", userdata.getOrDefault("mute-reason",""));historyEntry.put("source","Essentials");String until=(String)userdata.get("timestamps.mute");if(until!=null)historyEntry.put("until",until);historyOf(player).add(historyEntry);} if(userdata.containsKey("jailed")&&!"false".equalsIgnoreCase((String)userdata.get("jailed"))&&!"null".equals(userdata.get("jailed"))){Map historyEntry=new LinkedHashMap();historyEntry.put("type","jail");historyEntry.put("reason", userdata.getOrDefault("jail",""));historyEntry.put("source","Essentials");historyOf(player).add(historyEntry);} for(Map.Entry e:(Set<Map.Entry>)userdata.entrySet()) if(((String)e.getKey()).matches("(?i)warning[s]?\\.[A-Za-z0-9_-]+")){Map historyEntry=new LinkedHashMap();historyEntry.put("type","warn");historyEntry.put("reason",e.getValue());historyEntry.put("source","Essentials");historyOf(player).add(historyEntry);} }
    /**
     * Timestamps are epoch milliseconds turned into ISO-8601 strings; an existing value is
     * replaced only by one that compares greater as a string, so lastSeen takes the later of login
     * and logout.
     */
    private static void copyTimestamp(Map source, Map target, String key, String targetKey){ try { long ts=Long.parseLong((String)source.get(key)); if(ts<=0)return; String value=Instant.ofEpochMilli(ts).toString(); if(!target.containsKey(targetKey)||value.compareTo(asString(target.get(targetKey)))>0)target.put(targetKey,value); } catch(Exception ignored){} }
    private static void copyIfPresent(Map source, Map target, String key, String targetKey) { if (source.containsKey(key)) target.put(targetKey, source.get(key)); }
    /**
     * Non-numeric, missing, infinite or NaN coordinates are skipped instead of stored.
     */
    private static void copyDoubleValue(Map source, Map target, String key, String targetKey) { try { double v = Double.parseDouble((String) source.get(key)); if (Double.isFinite(v)) target.put(targetKey, v); } catch (Exception ignored) {} }

    /**
     * Both sides are lower-cased; exact mode needs full equality on one field, otherwise a
     * substring in any of the three fields matches.
     */
    private static boolean matchesPlayer(Map p, String query, boolean exact) { query=query.toLowerCase(Locale.ROOT); for(String field:List.of("name","uuid","nickname")){String value=asString(p.get(field)).toLowerCase(Locale.ROOT); if(exact?value.equals(query):value.contains(query))return true;} return false; }

    private static String asUuid(Object value) { String s=asString(value); return uuidPattern.matcher(s).matches()?s.toLowerCase(Locale.ROOT):null; }
    private static String asPlayerName(Object value) { String s=asString(value); return namePattern.matcher(s).matches()?s:null; }
    /**
     * asMap returns an empty map for non-maps, so chained lookups into a missing stats file yield
     * an empty map instead of throwing; historyOf and warningsOf create their list on first use.
     */
    private static String asString(Object value){return value instanceof String s?s:"";} private static Map asMap(Object value){return value instanceof Map<?,?> m?(Map)m:Map.of();} private static void copyNonEmpty(Map source, Map target, String from, String to) { String value=asString(source.get(from)); if(!value.isEmpty())target.put(to,value); } private static List historyOf(Map p){return (List)p.computeIfAbsent("history",k->new ArrayList<Map>());} private static List warningsOf(Map p){return (List)p.computeIfAbsent("warnings",k->new ArrayList<String>());}

}
