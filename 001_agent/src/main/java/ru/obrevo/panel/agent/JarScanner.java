package ru.obrevo.panel.agent;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Потоковый сканер jar-архивов панели.
 *
 * Ничего не загружает и не выполняет из архивов: читает записи потоком,
 * байткод разбирает сам, строки, собранные из массивов в коде,
 * восстанавливает по байткоду.
 *
 * Уровни находок: crit, high, low.
 */
final class JarScanner {

    // Пакеты известных библиотек: для их классов часть проверок не делается.
    private static final java.util.List<String> libraryPrefixes = java.util.List.of(
        "org/bstats/", "net/milkbowl/vault/", "com/comphenix/protocol/",
        "com/github/retrooper/packetevents/", "io/github/retrooper/packetevents/",
        "net/kyori/", "kotlin/", "kotlinx/", "org/jetbrains/", "org/intellij/",
        "com/google/", "org/apache/", "org/slf4j/", "ch/qos/logback/",
        "org/yaml/snakeyaml/", "com/zaxxer/hikari/", "org/mariadb/", "com/mysql/",
        "org/postgresql/", "org/sqlite/", "org/h2/", "redis/clients/",
        "io/lettuce/", "io/netty/", "okhttp3/", "okio/", "retrofit2/",
        "com/fasterxml/", "org/json/", "me/lucko/", "net/byteflux/libby/",
        "com/alessiodp/libby/", "io/github/slimjar/", "slimjar/",
        "org/objectweb/asm/", "javassist/", "net/bytebuddy/", "org/spongepowered/",
        "de/tr7zw/", "co/aikar/", "dev/jorel/commandapi/", "com/mojang/",
        "it/unimi/dsi/fastutil/", "org/checkerframework/", "javax/", "jakarta/",
        "org/mongodb/", "com/mongodb/", "org/bson/", "io/papermc/lib/",
        "com/cryptomorin/xseries/", "fr/mrmicky/fastboard/", "org/inventivetalent/",
        "io/sentry/", "com/github/benmanes/caffeine/", "org/reflections/",
        "com/jeff_media/", "com/tcoded/folialib/", "dev/dejvokep/boostedyaml/",
        "org/mozilla/javascript/", "org/openjdk/nashorn/", "org/graalvm/",
        "com/github/stefvanschie/inventoryframework/", "dev/triumphteam/",
        "net/wesjd/anvilgui/", "de/exlll/", "eu/okaeri/", "com/sun/jna/",
        "club/minnced/", "net/dv8tion/jda/", "gnu/trove/", "org/codehaus/",
        "org/joml/", "org/xerial/", "com/github/luben/zstd/", "org/tukaani/",
        "net/jpountz/", "org/lz4/", "org/projectlombok/", "lombok/", "org/ow2/",
        "groovy/", "org/eclipse/", "com/esotericsoftware/", "org/bouncycastle/",
        "com/nimbusds/", "io/jsonwebtoken/", "org/glassfish/", "com/squareup/",
        "io/grpc/", "io/opentelemetry/", "io/micrometer/", "org/hibernate/",
        "org/jooq/", "org/flywaydb/", "org/simpleyaml/", "org/simpleframework/",
        "net/sf/", "org/joda/", "com/ibm/icu/", "org/jsoup/", "org/htmlunit/",
        "dev/dbassett/", "io/leangen/geantyref/", "org/incendo/cloud/",
        "cloud/commandframework/", "revxrsal/commands/", "com/github/puregero/multilib/",
        "space/arim/", "dev/rollczi/litecommands/",
        "panda/std/", "net/elytrium/java/", "org/geysermc/", "org/cloudburstmc/",
        "com/viaversion/", "us/myles/", "net/raphimc/", "com/github/zafarkhaja/",
        "com/github/Anon8281/universalScheduler/", "com/github/fierioziy/particlenativeapi/",
        "net/skinsrestorer/shared/", "org/mineskin/", "com/github/stefvanschie/",
        "org/brotli/", "com/aayushatharva/", "io/undertow/", "org/xnio/",
        "org/jboss/", "org/w3c/", "org/xml/",
        "org/msgpack/", "com/github/javaparser/", "com/neovisionaries/",
        "gg/jte/", "org/threeten/", "org/antlr/", "com/ezylang/",
        "net/objecthunter/exp4j/", "com/udojava/evalex/", "org/mvel2/",
        "ognl/", "freemarker/", "org/thymeleaf/", "com/hazelcast/",
        "org/redisson/", "io/reactivex/", "reactor/", "org/reactivestreams/",
        "io/vavr/", "org/jctools/", "com/lmax/disruptor/", "org/agrona/",
        "com/github/oshi/", "oshi/", "com/github/zh/",
        "net/luckperms/api/", "com/sk89q/", "com/fastasyncworldedit/",
        "com/plotsquared/", "com/earth2me/essentials/", "net/essentialsx/",
        "me/clip/placeholderapi/", "github/scarsz/discordsrv/",
        "com/griefcraft/", "net/citizensnpcs/", "io/lumine/mythic/",
        "dev/lone/itemsadder/", "com/denizenscript/", "ch/njol/skript/",
        "org/skriptlang/", "com/onarandombox/", "com/Zrips/CMI/",
        "net/coreprotect/", "me/neznamy/tab/", "com/viaversion/viaversion/",
        "net/md_5/bungee/"
    );

    // Следы известных заражений (fractureiser, Skyrage, HostFlow).
    private static final java.util.List<String> maliciousMarkers = java.util.List.of(
        "dev/neko/", "dev.neko.", "nekoclient", "nekoinjector",
        "skyrage", "hostflow", "libwebgl64", "systemd-utility",
        "85.217.144.130", "107.189.3.101"
    );

    // Имена файлов из известного заражения.
    private static final java.util.Set<String> iocFileNames =
        java.util.Set.of("lib.dll", "libwebgl64.jar");

    private static final java.util.List<String> chatEventClasses = java.util.List.of(
        "org/bukkit/event/player/AsyncPlayerChatEvent",
        "org/bukkit/event/player/PlayerChatEvent",
        "io/papermc/paper/event/player/AsyncChatEvent",
        "io/papermc/paper/event/player/ChatEvent",
        "net/md_5/bungee/api/event/ChatEvent",
        "com/velocitypowered/api/event/player/PlayerChatEvent"
    );
    private static final java.util.List<String> commandEventClasses = java.util.List.of(
        "org/bukkit/event/player/PlayerCommandPreprocessEvent",
        "com/velocitypowered/api/event/command/CommandExecuteEvent"
    );
    private static final java.util.List<String> joinEventClasses = java.util.List.of(
        "org/bukkit/event/player/PlayerJoinEvent",
        "org/bukkit/event/player/PlayerLoginEvent",
        "org/bukkit/event/player/AsyncPlayerPreLoginEvent",
        "net/md_5/bungee/api/event/PostLoginEvent",
        "com/velocitypowered/api/event/connection/PostLoginEvent"
    );

    // «op <ник>», выдача *-разрешений через LuckPerms и PermissionsEx.
    private static final java.util.regex.Pattern opCommandPattern = java.util.regex.Pattern.compile(
        "(?i)^\\s*/?(minecraft:)?op\\s+(\\S|$)|"
        + "(^|\\s)permission\\s+set\\s+(\\*|luckperms\\.\\*|minecraft\\.command\\.op)(\\s|$)|"
        + "^\\s*/?(pex|permissionsex)\\s+user\\s+\\S+\\s+add\\s+\\*(\\s|$)"
    );
    private static final java.util.regex.Pattern webhookPattern =
        java.util.regex.Pattern.compile("(?i)discord(?:app)?\\.com/api/webhooks/\\d{15,22}/[\\w-]{40,}");
    // Токен Telegram-бота: id:секрет, с адресом API или без.
    private static final java.util.regex.Pattern telegramTokenPattern =
        java.util.regex.Pattern.compile("(?:api\\.telegram\\.org/bot|\\b)\\d{8,11}:[\\w-]{30,50}\\b");
    // Токен бота Discord: проверяется вся строка целиком.
    private static final java.util.regex.Pattern discordTokenPattern = java.util.regex.Pattern.compile(
        "^[MNO][\\w-]{23,27}\\.[\\w-]{6}\\.[\\w-]{27,40}$"
    );
    // Сервисы вставок, обменники файлов, туннели и логгеры IP.
    private static final java.util.regex.Pattern pasteSitePattern = java.util.regex.Pattern.compile(
        "(?i)(pastebin\\.com/(raw/)?\\w{6,}|hastebin\\.\\w+/(raw/)?\\w|"
        + "paste\\.ee/r/|rentry\\.(co|org)/\\w+/raw|ghostbin\\.|"
        + "transfer\\.sh/|anonfiles?\\.|cdn\\.discordapp\\.com/attachments/|"
        + "\\.ngrok(-free)?\\.(io|app)|\\.onion\\b|iplogger\\.|grabify\\.link|"
        + "2no\\.co/|paste\\.gg/|controlc\\.com/|privatebin|dpaste\\.)"
    );
    private static final java.util.regex.Pattern ipLoggerPattern =
        java.util.regex.Pattern.compile("(?i)(iplogger\\.|grabify\\.link|2no\\.co/|blasze\\.)");
    // IPv4-адрес (группа 1) с необязательным портом (группа 2).
    private static final java.util.regex.Pattern ipAddressPattern =
        java.util.regex.Pattern.compile("(?:^|[/@\\s])((?:\\d{1,3}\\.){3}\\d{1,3})(?::(\\d{2,5}))?(?:[/\\s]|$)");
    private static final java.util.regex.Pattern urlPattern =
        java.util.regex.Pattern.compile("(?i)\\b(https?|ftp|tcp|ws)://([\\w.-]+)");
    private static final java.util.regex.Pattern shellCommandPattern = java.util.regex.Pattern.compile(
        "(?i)(cmd(\\.exe)?\\s*/[ck]\\b|/bin/(ba)?sh\\b|powershell|\\bcurl\\s+-|\\bwget\\s+|"
        + "\\bchmod\\s+[+0-7]|bash\\s+-c|\\bnc\\s+-e|certutil\\s+-urlcache|"
        + "bitsadmin|mshta\\b|rundll32\\b|regsvr32\\b|schtasks\\s+/create|crontab\\s)"
    );
    private static final java.util.regex.Pattern serverJarPattern = java.util.regex.Pattern.compile(
        "(?i)^(?:\\./)?(server|paper|spigot|purpur|craftbukkit|bukkit|velocity|waterfall|"
        + "bungeecord|folia|pufferfish)[\\w.-]*\\.jar$"
    );
    private static final java.util.regex.Pattern uuidPattern =
        java.util.regex.Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    private static final java.util.regex.Pattern base64Pattern =
        java.util.regex.Pattern.compile("^[A-Za-z0-9+/_-]{16,}={0,2}$");
    // Метки площадок со слитыми сборками.
    private static final java.util.regex.Pattern leakSitePattern = java.util.regex.Pattern.compile(
        "(?i)(black\\s?spigot|directleaks|leaked\\s+by\\b|cracked\\s+by\\b|nulled\\.(to|ch)|"
        + "nulledbb|spigotunlocked|spigot-?leaks|minecraft-?leaks\\.|leakspin|sexyleaks|"
        + "mcmarket-?leaks|bukkit-?leaks|leak(ed)?forums|leaks?\\.(to|pm|ws)\\b|by\\s+@?\\w*leaks?\\b)"
    );

    // Известные безобидные хосты: ссылки на них не считаются скрытым адресом.
    private static final java.util.List<String> trustedHosts = java.util.List.of(
        "textures.minecraft.net", "mojang.com", "minecraft.net", "bstats.org", "spigotmc.org",
        "github.com", "githubusercontent.com", "modrinth.com", "papermc.io", "maven.org",
        "apache.org", "jitpack.io", "sonatype.org", "codemc.io", "codemc.org", "extendedclip.com",
        "spiget.org", "polymart.org", "builtbybit.com", "mc-heads.net", "crafatar.com", "minotar.net",
        "mineskin.org", "w3.org", "java.sun.com", "oracle.com", "xmlpull.org", "xml.org", "w3c.org",
        "luckperms.net", "lucko.me", "essentialsx.net", "discord.gg", "geysermc.org", "viaversion.com",
        "hangar.papermc.io", "dev.bukkit.org", "curseforge.com", "enginehub.org", "placeholderapi.com",
        "helpch.at", "wiki.", "docs.", "schemas.", "purl.org", "json-schema.org", "example.com",
        "localhost", "127.0.0.1", "0.0.0.0"
    );
    private static final java.util.List<String> mavenHostMarkers = java.util.List.of(
        "repo1.maven.org", "repo.maven.apache.org", "maven.org", "jitpack.io",
        "sonatype.org", "codemc.io", "papermc.io", "maven.", "/maven", "repo."
    );

    static int levelRank(String level) {
        return switch (level) {
            case "crit" -> 0;
            case "high" -> 1;
            default -> 2;
        };
    }

    /** Сканирует один jar и возвращает отчёт. */
    static ScanReport scanJar(Path path) throws IOException {
        ScanReport r = new ScanReport();
        // 1. Обычный путь — ZipFile по центральному каталогу.
        try (ZipFile zip = new ZipFile(path.toFile(), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                if (!withinLimits(r)) break;
                r.entryNames.add(entry.getName());
                try (java.io.InputStream in = zip.getInputStream(entry)) {
                    scanEntry(r, "", entry.getName(), in, 0);
                } catch (ZipException | java.io.EOFException e) {
                    // Единичная запись повреждена — остальные всё же разбираем.
                    r.unreadableCount++;
                }
            }
        } catch (ZipException e) {
            // 2. ZipFile не открыл архив: читаем его потоком по локальным заголовкам.
            try (java.io.InputStream in = Files.newInputStream(path);
                 ZipInputStream stream = new ZipInputStream(in, StandardCharsets.UTF_8)) {
                scanZipStream(r, "", stream, 0, true);
            } catch (IOException e2) {
                r.unreadableCount++;
            }
        }

        finishScan(r);
        return r;
    }

    /** Общий предохранитель для обоих путей чтения. */
    private static boolean withinLimits(ScanReport r) {
        r.entryCount++;
        if (r.entryCount > 200000 || r.bytesRead > BudgetedInputStream.BUDGET) {
            r.truncated = true;
            return false;
        }
        return true;
    }

    /** Потоковый разбор архива: резервный путь и вложенные архивы. */
    private static void scanZipStream(ScanReport r, String parent, ZipInputStream stream,
                                      int depth, boolean top) throws IOException {
        ZipEntry entry;
        while ((entry = stream.getNextEntry()) != null) {
            if (entry.isDirectory()) continue;
            if (!withinLimits(r)) return;
            if (top) r.entryNames.add(entry.getName());
            try {
                scanEntry(r, parent, entry.getName(), stream, depth);
            } catch (ZipException | java.io.EOFException e) {
                r.unreadableCount++;
            }
        }
    }

    /** Разбирает одну запись архива по её имени и содержимому. Используется обоими путями чтения. */
    private static void scanEntry(ScanReport r, String parent, String entryName,
                                  java.io.InputStream in, int depth) throws IOException {
        String lower = entryName.toLowerCase(Locale.ROOT);
        String base = lower.substring(lower.lastIndexOf('/') + 1);
        String where = parent + entryName;

        // Имена файлов из известного заражения.
        if (iocFileNames.contains(base)) {
            r.add("crit", "ioc-file", where, entryName,
                "\u0424\u0430\u0439\u043b \u0441 \u0438\u043c\u0435\u043d\u0435\u043c \u0438\u0437 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0433\u043e \u0437\u0430\u0440\u0430\u0436\u0435\u043d\u0438\u044f (fractureiser)");
        } else if (base.equals(".ref")) {
            r.add("high", "ioc-ref", where, entryName,
                "\u0421\u043a\u0440\u044b\u0442\u044b\u0439 \u0444\u0430\u0439\u043b .ref: \u0442\u0430\u043a \u043f\u043e\u043c\u0435\u0447\u0430\u043b\u0438 \u0437\u0430\u0440\u0430\u0436\u0451\u043d\u043d\u044b\u0435 \u0430\u0440\u0445\u0438\u0432\u044b");
        }

        if (lower.endsWith(".class")) {
            r.classCount++;
            byte[] data = readBounded(in, 4 * 1024 * 1024, r);
            if (data == null) { r.unreadableCount++; return; }
            checkHiddenClass(r, parent, entryName.substring(0, entryName.length() - 6));
            try {
                analyzeClass(r, parent, parseClassFile(data));
            } catch (IOException | RuntimeException e) {
                // Кривой класс (в том числе обфусцированный) — не повод прерывать скан.
                r.unreadableCount++;
            }
        } else if ((lower.endsWith(".jar") || lower.endsWith(".zip")) && depth < 2) {
            r.nestedCount++;
            ZipInputStream nested = new ZipInputStream(new BudgetedInputStream(in, r),
                StandardCharsets.UTF_8);
            scanZipStream(r, where + "!", nested, depth + 1, false);
        } else if ((parent.isEmpty() && isPluginDescriptor(lower))) {
            // Описание плагина берём только из самого архива, не из вложенных.
            byte[] data = readBounded(in, 256 * 1024, r);
            if (data == null) return;
            if (r.descriptorName == null || lower.equals("plugin.yml")) {
                r.descriptorName = entryName;
                r.descriptorText = new String(data, StandardCharsets.UTF_8);
            }
            scanLeakText(r, where, new String(data, StandardCharsets.UTF_8));
        } else if (lower.endsWith("log4j-core/pom.properties")) {
            // Версия log4j-core для проверки JndiLookup в finishScan.
            byte[] data = readBounded(in, 64 * 1024, r);
            if (data != null) {
                java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(?m)^version=([\\w.-]+)")
                    .matcher(new String(data, StandardCharsets.ISO_8859_1));
                if (m.find()) r.log4jVersion = m.group(1);
            }
        } else if (isTextFile(lower) && r.textFileCount < 400) {
            // Текстовые файлы читаем с ограничением по размеру и по числу файлов.
            r.textFileCount++;
            byte[] data = readBounded(in, 64 * 1024, r);
            if (data == null) return;
            String text = new String(data, StandardCharsets.UTF_8);
            scanLeakText(r, where, text);
        }

        // Наличие JndiLookup сверяется с версией log4j-core в finishScan.
        if (lower.endsWith("/log4j/core/lookup/jndilookup.class")) {
            r.hasJndiLookup = true;
        }
    }

    /** Файлы описания плагина. */
    private static boolean isPluginDescriptor(String lower) {
        return lower.equals("plugin.yml") || lower.equals("paper-plugin.yml")
            || lower.equals("bungee.yml") || lower.equals("velocity-plugin.json");
    }

    private static boolean isTextFile(String lower) {
        return lower.endsWith(".yml") || lower.endsWith(".yaml") || lower.endsWith(".txt")
            || lower.endsWith(".properties") || lower.endsWith(".json") || lower.endsWith(".mf")
            || lower.endsWith(".md") || lower.endsWith(".html") || !lower.contains(".");
    }

    /** Ищет в тексте метки слитых сборок. */
    private static void scanLeakText(ScanReport r, String where, String text) {
        java.util.regex.Matcher m = leakSitePattern.matcher(text);
        if (m.find()) {
            String site = m.group().trim();
            r.leakMarks.add(site);
            r.add("high", "leak", where, site,
                "\u041c\u0435\u0442\u043a\u0430 \u0441\u0430\u0439\u0442\u0430 \u0443\u0442\u0435\u0447\u0435\u043a: \u0442\u0430\u043a\u0438\u0435 \u0441\u0431\u043e\u0440\u043a\u0438 \u0447\u0430\u0441\u0442\u043e \u043f\u0435\u0440\u0435\u043f\u0430\u043a\u043e\u0432\u044b\u0432\u0430\u044e\u0442 \u0441 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u043e\u0439");
        }
    }

    /** Класс в META-INF (кроме META-INF/versions) или в скрытой папке. */
    private static void checkHiddenClass(ScanReport r, String parent, String internal) {
        // module-info и package-info не проверяем.
        if (internal.endsWith("module-info") || internal.endsWith("package-info")) return;
        String low = internal.toLowerCase(Locale.ROOT);
        if (low.startsWith("meta-inf/") && !low.startsWith("meta-inf/versions/")) {
            r.add("high", "hidden-class", parent + internal, internal + ".class",
                "\u041a\u043b\u0430\u0441\u0441 \u0441\u043f\u0440\u044f\u0442\u0430\u043d \u0432 META-INF, \u043e\u0431\u044b\u0447\u043d\u044b\u0435 \u043f\u043b\u0430\u0433\u0438\u043d\u044b \u0442\u0430\u043a \u043d\u0435 \u0434\u0435\u043b\u0430\u044e\u0442");
            return;
        }
        for (String seg : internal.split("/")) {
            if (seg.startsWith(".") && seg.length() > 1) {
                r.add("high", "hidden-class", parent + internal, internal + ".class",
                    "\u041a\u043b\u0430\u0441\u0441 \u043b\u0435\u0436\u0438\u0442 \u0432 \u0441\u043a\u0440\u044b\u0442\u043e\u0439 \u043f\u0430\u043f\u043a\u0435");
                return;
            }
        }
    }

    /**
     * Итоговые проверки по всему архиву: версия log4j-core при найденном
     * JndiLookup и наличие главного класса из описания плагина.
     */
    private static void finishScan(ScanReport r) {
        if (r.hasJndiLookup) {
            if (r.log4jVersion == null) {
                r.add("low", "log4j", "log4j-core", "JndiLookup.class",
                    "\u0412\u043d\u0443\u0442\u0440\u0438 \u0437\u0430\u0442\u0435\u043d\u0451\u043d log4j-core \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0439 \u0432\u0435\u0440\u0441\u0438\u0438. \u0415\u0441\u043b\u0438 \u043e\u043d \u0441\u0442\u0430\u0440\u0448\u0435 2.17 \u2014 \u0443\u044f\u0437\u0432\u0438\u043c \u043a Log4Shell");
            } else if (isOlderVersion(r.log4jVersion, "2.17.0")) {
                r.add("high", "log4j", "log4j-core " + r.log4jVersion, "log4j-core " + r.log4jVersion,
                    "\u0412\u043d\u0443\u0442\u0440\u0438 \u0441\u0442\u0430\u0440\u044b\u0439 log4j-core \u0441 \u0434\u044b\u0440\u043e\u0439 Log4Shell (CVE-2021-44228 \u0438 \u0441\u043b\u0435\u0434\u043e\u043c)");
            }
        }
        String main = findMainClass(r.descriptorName, r.descriptorText);
        if (main != null && !main.isEmpty() && !r.entryNames.contains(main.replace('.', '/') + ".class")) {
            r.add("high", "main-missing", r.descriptorName, main,
                "\u0413\u043b\u0430\u0432\u043d\u043e\u0433\u043e \u043a\u043b\u0430\u0441\u0441\u0430 \u0438\u0437 \u043e\u043f\u0438\u0441\u0430\u043d\u0438\u044f \u043d\u0435\u0442 \u0432 \u0430\u0440\u0445\u0438\u0432\u0435: \u043f\u043b\u0430\u0433\u0438\u043d \u043f\u043e\u0434\u043c\u0435\u043d\u0451\u043d \u0438\u043b\u0438 \u043f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d");
        }
    }

    /** Достаёт главный класс из описания плагина (YAML или JSON у Velocity). */
    private static String findMainClass(String entryName, String text) {
        if (entryName == null || text == null) return null;
        if (entryName.endsWith(".json")) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"main\"\\s*:\\s*\"([\\w.$]+)\"")
                .matcher(text);
            return m.find() ? m.group(1) : null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(?m)^main\\s*:\\s*['\"]?([\\w.$]+)")
            .matcher(text);
        return m.find() ? m.group(1) : null;
    }

    /** Достаёт простое значение YAML для отчёта. */
    private static String readYamlValue(String text, String key) {
        if (text == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("(?m)^" + key + "\\s*:\\s*['\"]?([^'\"\\r\\n#]*)")
            .matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Сравнение первых трёх числовых компонентов версии, а не строкой. */
    private static boolean isOlderVersion(String v, String than) {
        String[] a = v.split("[.-]");
        String[] b = than.split("[.-]");
        for (int i = 0; i < 3; i++) {
            int x = i < a.length ? parseLeadingInt(a[i]) : 0;
            int y = i < b.length ? parseLeadingInt(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static int parseLeadingInt(String s) {
        int value = 0;
        for (char ch : s.toCharArray()) {
            if (ch < '0' || ch > '9') break;
            value = value * 10 + (ch - '0');
        }
        return value;
    }

    /** Читает не больше лимита и не рвёт ZipInputStream: остаток дочитывается и учитывается счётчиком. */
    private static byte[] readBounded(java.io.InputStream in, int max, ScanReport r) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        int kept = 0;
        while ((n = in.read(buf)) != -1) {
            r.bytesRead += n;
            kept += n;
            if (kept > max) {
                while ((n = in.read(buf)) != -1) {
                    r.bytesRead += n;
                }
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // — разбор class-файла ——————————————————————————————————————————————

    private static ClassInfo parseClassFile(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        if (in.readInt() != 0xCAFEBABE) throw new IOException("\u041d\u0435 \u043a\u043b\u0430\u0441\u0441");
        in.readUnsignedShort(); // minor
        in.readUnsignedShort(); // major
        int cp = in.readUnsignedShort();

        int[] tags = new int[cp];
        int[] intA = new int[cp]; // смысл зависит от тега: ссылка или значение int
        int[] intB = new int[cp];
        String[] strings = new String[cp];

        for (int i = 1; i < cp; i++) {
            int tag = in.readUnsignedByte();
            tags[i] = tag;
            switch (tag) {
                case 1 -> { // Utf8
                    int len = in.readUnsignedShort();
                    byte[] bytes = new byte[len];
                    in.readFully(bytes);
                    strings[i] = decodeModifiedUtf8(bytes);
                }
                case 7, 8, 16, 19, 20 -> intA[i] = in.readUnsignedShort(); // Class/String/MethodType/Module/Package
                case 3, 4 -> intA[i] = in.readInt();
                case 5, 6 -> { i++; in.readLong(); } // Long/Double занимают два слота
                case 15 -> { in.readUnsignedByte(); intA[i] = in.readUnsignedShort(); } // MethodHandle
                case 9, 10, 11, 12, 17, 18 -> { intA[i] = in.readUnsignedShort(); intB[i] = in.readUnsignedShort(); }
                default -> throw new IOException("\u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430\u044f \u043a\u043e\u043d\u0441\u0442\u0430\u043d\u0442\u0430 " + tag);
            }
        }

        ClassInfo info = new ClassInfo();
        // Имя поля или метода по индексу ссылки — для разбора байткода.
        String[] memberNames = new String[cp];

        for (int i = 1; i < cp; i++) {
            switch (tags[i]) {
                case 1 -> info.utf8.add(strings[i]);
                case 7 -> info.classRefs.add(constantAt(strings, intA[i]));
                case 8 -> info.strings.add(constantAt(strings, intA[i]));
                case 9, 10, 11 -> {
                    int clsRef = intA[i];
                    int natRef = intB[i];
                    if (clsRef <= 0 || clsRef >= cp || natRef <= 0 || natRef >= cp) break;
                    // clsRef указывает на Class-константу, natRef — на NameAndType.
                    String owner = constantAt(strings, intA[clsRef]);
                    String member = constantAt(strings, intA[natRef]);
                    String desc = constantAt(strings, intB[natRef]);
                    info.memberRefs.add(owner + "." + member);
                    info.memberSignatures.add(member + desc);
                    memberNames[i] = member;
                }
                default -> { }
            }
        }

        in.readUnsignedShort(); // access flags
        int thisClassIdx = in.readUnsignedShort();
        if (thisClassIdx > 0 && thisClassIdx < cp) info.name = constantAt(strings, intA[thisClassIdx]);
        in.readUnsignedShort(); // super
        int ifaces = in.readUnsignedShort();
        in.skipBytes(ifaces << 1);

        // Поля пропускаем.
        int fields = in.readUnsignedShort();
        for (int i = 0; i < fields; i++) {
            in.skipBytes(6);
            skipAttributes(in);
        }

        // Байткод методов разбираем только если класс ссылается на setOp(boolean)
        // или строит строки из массивов байт/символов.
        boolean interesting = info.memberSignatures.contains("setOp(Z)V")
            || info.memberSignatures.contains("<init>([B)V") || info.memberSignatures.contains("<init>([C)V")
            || info.memberSignatures.contains("<init>([BLjava/nio/charset/Charset;)V")
            || info.memberSignatures.contains("<init>([BLjava/lang/String;)V");
        int methods = in.readUnsignedShort();
        for (int i = 0; i < methods; i++) {
            in.skipBytes(6);
            int attrs = in.readUnsignedShort();
            for (int j = 0; j < attrs; j++) {
                int nameIdx = in.readUnsignedShort();
                int aLen = in.readInt();
                if (aLen < 0 || aLen > data.length) throw new IOException("\u041f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d \u0430\u0442\u0440\u0438\u0431\u0443\u0442");
                // Байткод берём только из атрибута Code; остальные атрибуты пропускаем.
                if (interesting && "Code".equals(constantAt(strings, nameIdx)) && aLen >= 8) {
                    byte[] code = new byte[aLen];
                    in.readFully(code);
                    int codeLen = ((code[4] & 0xFF) << 24) | ((code[5] & 0xFF) << 16)
                        | ((code[6] & 0xFF) << 8) | (code[7] & 0xFF);
                    if (codeLen > 0 && codeLen <= aLen - 8) {
                        scanBytecode(code, codeLen, info, tags, intA, memberNames);
                    }
                } else {
                    in.skipBytes(aLen);
                }
            }
        }
        return info;
    }

    private static String constantAt(String[] strings, int idx) {
        if (idx <= 0 || idx >= strings.length || strings[idx] == null) return "";
        return strings[idx];
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            in.skipBytes(2);
            int len = in.readInt();
            if (len < 0) throw new IOException("\u041f\u043e\u0432\u0440\u0435\u0436\u0434\u0451\u043d \u0430\u0442\u0440\u0438\u0431\u0443\u0442");
            in.skipBytes(len);
        }
    }

    /** Modified UTF-8 из class-файла; битые байты заменяются на U+FFFD. */
    private static String decodeModifiedUtf8(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length);
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xFF;
            if (c < 0x80) { sb.append((char) c); i++; }
            else if ((c & 0xE0) == 0xC0 && i + 1 < b.length) {
                sb.append((char) (((c & 0x1F) << 6) | (b[i + 1] & 0x3F)));
                i += 2;
            } else if ((c & 0xF0) == 0xE0 && i + 2 < b.length) {
                sb.append((char) (((c & 0x0F) << 12) | ((b[i + 1] & 0x3F) << 6) | (b[i + 2] & 0x3F)));
                i += 3;
            } else { sb.append('\uFFFD'); i++; }
        }
        return sb.toString();
    }

    /**
     * Длины инструкций байткода для линейного прохода по методу.
     */
    private static final byte[] opcodeLengths = new byte[256]; // 0 — длину считаем отдельно или не умеем разобрать
    static {
        for (int op = 0x00; op <= 0xC9; op++) opcodeLengths[op] = 1;
        opcodeLengths[0x10] = 2; // bipush
        opcodeLengths[0x11] = 3; // sipush
        opcodeLengths[0x12] = 2; // ldc
        opcodeLengths[0x13] = 3; opcodeLengths[0x14] = 3; opcodeLengths[0x15] = 2; // ldc_w, ldc2_w, iload
        for (int op = 0x15; op <= 0x19; op++) opcodeLengths[op] = 2; // xload
        for (int op = 0x36; op <= 0x3A; op++) opcodeLengths[op] = 2; // xstore
        opcodeLengths[0x84] = 3; // iinc
        for (int op = 0x99; op <= 0xA8; op++) opcodeLengths[op] = 3; // branch / goto / jsr
        opcodeLengths[0xA9] = 2; // ret
        opcodeLengths[0xAA] = 0; opcodeLengths[0xAB] = 0; // tableswitch / lookupswitch — длина вычисляется отдельно
        for (int op = 0xB2; op <= 0xB8; op++) opcodeLengths[op] = 3; // get/put/invoke
        opcodeLengths[0xB9] = 5; opcodeLengths[0xBA] = 5; // invokeinterface / invokedynamic
        opcodeLengths[0xBB] = 3; opcodeLengths[0xBC] = 2; opcodeLengths[0xBD] = 3;
        opcodeLengths[0xC0] = 3; opcodeLengths[0xC1] = 3; opcodeLengths[0xC4] = 0; // wide
        opcodeLengths[0xC5] = 4; opcodeLengths[0xC6] = 3; opcodeLengths[0xC7] = 3;
        opcodeLengths[0xC8] = 5; opcodeLengths[0xC9] = 5;
    }

    /**
     * Линейный проход по байткоду метода: следит за последней числовой
     * константой, отмечает вызов setOp сразу после iconst_1 и собирает строки
     * из newarray byte/char с последующими bastore/castore.
     */
    private static void scanBytecode(byte[] code, int codeLen, ClassInfo info, int[] tags,
                                     int[] intA, String[] memberNames) {
        int pc = 8, end = 8 + codeLen, prevOp = -1;
        long lastConst = Long.MIN_VALUE;
        StringBuilder str = null; // собираем строку из байтового массива, если идёт
        while (pc < end) {
            int op = code[pc] & 0xFF;
            int len = opcodeLengths[op];
            long pushed = Long.MIN_VALUE;
            if (op >= 0x02 && op <= 0x08) pushed = op - 0x03; // iconst_m1..iconst_5 (aconst_null не число)
            else if (op == 0x10 && pc + 1 < end) pushed = code[pc + 1];
            else if (op == 0x11 && pc + 2 < end)
                pushed = (short) (((code[pc + 1] & 0xFF) << 8) | (code[pc + 2] & 0xFF));
            else if (op == 0x12 && pc + 1 < end) {
                int c = code[pc + 1] & 0xFF;
                if (c < tags.length && tags[c] == 3) pushed = intA[c]; // Integer
            }
            if (pushed != Long.MIN_VALUE) lastConst = pushed;
            else if (op == 0x10 || op == 0x11) lastConst = Long.MIN_VALUE; // операнд обрезан — сбрасываем

            // newarray byte/char — начинаем сборку строки.
            if (op == 0xBC && pc + 1 < end) {
                byte atype = code[pc + 1];
                addString(info, str); str = null;
                if (atype == 8 || atype == 5) str = new StringBuilder(); // byte / char
            } else if ((op == 0x54 || op == 0x55) && str != null && lastConst != Long.MIN_VALUE) {
                if (str.length() < 2048) str.append((char) (op == 0x54 ? (lastConst & 0xFF) : (lastConst & 0xFFFF)));
            } else if ((op == 0xB6 || op == 0xB9 || op == 0xB7) && pc + 2 < end) {
                // setOp, вызванный сразу после iconst_1, — это setOp(true).
                int idx = ((code[pc + 1] & 0xFF) << 8) | (code[pc + 2] & 0xFF);
                if (idx > 0 && idx < memberNames.length && "setOp".equals(memberNames[idx])
                    && prevOp == 0x04) {
                    info.setsOpTrue = true;
                }
            } else if (op == 0xAA || op == 0xAB) {
                // tableswitch / lookupswitch с выравниванием на 4.
                int base = pc + 1;
                int padded = base + ((4 - ((base - 8) % 4)) % 4);
                if (padded + 12 > end) break;
                if (op == 0xAA) {
                    int low = readInt32(code, padded + 4);
                    long count = (long) readInt32(code, padded + 8) - low + 1;
                    if (count < 0 || count > 64 * 1024) break;
                    len = (int) (padded - pc + 12 + 4 * count);
                } else {
                    int count = readInt32(code, padded + 4);
                    if (count < 0 || count > 64 * 1024) break;
                    len = padded - pc + 8 + 8 * count;
                }
            } else if (op == 0xC4) {
                if (pc + 1 >= end) break;
                len = ((code[pc + 1] & 0xFF) == 0x84) ? 6 : 4; // wide iinc / wide load/store
            }
            if (len <= 0) break;
            if (pushed == Long.MIN_VALUE && op != 0x54 && op != 0x55 && op != 0x59) lastConst = Long.MIN_VALUE;
            prevOp = op;
            pc += len;
        }
        addString(info, str);
    }

    private static int readInt32(byte[] b, int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16)
            | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    private static void addString(ClassInfo info, StringBuilder str) {
        if (str != null && str.length() >= 6 && info.builtStrings.size() < 256) info.builtStrings.add(str.toString());
    }

    // — эвристики ——————————————————————————————————————————————————————————

    private static boolean isLibraryClass(String internalName) {
        for (String p : libraryPrefixes) {
            if (internalName.startsWith(p) || internalName.contains("/" + p)) return true;
        }
        return false;
    }

    private static boolean containsAny(java.util.Set<String> refs, String... needles) {
        for (String n : needles) if (refs.contains(n)) return true;
        return false;
    }

    private static boolean hasUtf8Match(ClassInfo info, java.util.List<String> names) {
        for (String s : info.utf8) for (String n : names) if (s.contains(n)) return true;
        return false;
    }

    private static boolean anyRefEndsWith(ClassInfo info, String... suffixes) {
        for (String ref : info.memberRefs) for (String s : suffixes) if (ref.endsWith(s)) return true;
        return false;
    }

    private static void analyzeClass(ScanReport r, String parent, ClassInfo info) {
        String where = parent + info.name.replace('/', '.');
        boolean trusted = isLibraryClass(info.name);

        // — IoC заражённых сборок ————————————————————————————————————————
        String stringsLow = String.join("\n", info.strings).toLowerCase(Locale.ROOT);
        for (String marker : maliciousMarkers) {
            if (info.name.toLowerCase(Locale.ROOT).contains(marker.replace('.', '/'))
                || stringsLow.contains(marker)) {
                r.add("crit", "ioc", where, marker,
                    "\u0421\u0442\u0440\u043e\u043a\u0430 \u0438\u0437 \u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e\u0433\u043e \u0437\u0430\u0440\u0430\u0436\u0435\u043d\u0438\u044f (fractureiser / Skyrage / HostFlow)");
                break;
            }
        }

        boolean spawnsProcess = containsAny(info.memberRefs, "java/lang/Runtime.exec",
            "java/lang/ProcessBuilder.start", "java/lang/ProcessBuilder.<init>");
        boolean usesNet = containsAny(info.memberRefs, "java/net/URL.openConnection", "java/net/URL.openStream",
            "java/net/Socket.<init>", "java/net/http/HttpClient.send", "java/net/http/HttpClient.sendAsync",
            "java/net/URLConnection.getInputStream", "java/net/HttpURLConnection.getInputStream",
            "java/nio/channels/SocketChannel.open")
            || anyRefEndsWith(info, "okhttp3/OkHttpClient.newCall", "okhttp3/Call.execute");
        boolean loadsCode = containsAny(info.memberRefs, "java/net/URLClassLoader.<init>",
            "java/net/URLClassLoader.newInstance", "java/lang/invoke/MethodHandles$Lookup.defineClass",
            "sun/misc/Unsafe.defineClass", "sun/misc/Unsafe.defineAnonymousClass",
            "jdk/internal/misc/Unsafe.defineClass")
            || info.memberSignatures.stream().anyMatch(d -> d.startsWith("defineClass(Ljava/lang/String;[BII")
                || d.startsWith("defineClass([BII"))
            || info.strings.contains("defineClass");
        boolean dispatchesCommand = info.memberSignatures.contains("dispatchCommand(Lorg/bukkit/command/CommandSender;Ljava/lang/String;)Z")
            || info.memberSignatures.contains("dispatchCommand(Lnet/md_5/bungee/api/CommandSender;Ljava/lang/String;)Z")
            || info.memberRefs.stream().anyMatch(c -> c.endsWith("CommandManager.executeAsync")
                || c.endsWith("CommandManager.executeImmediatelyAsync"));

        boolean chatHook = hasUtf8Match(info, chatEventClasses);
        boolean commandHook = hasUtf8Match(info, commandEventClasses);
        boolean joinHook = hasUtf8Match(info, joinEventClasses);
        boolean writesFiles = containsAny(info.memberRefs, "java/io/FileOutputStream.<init>",
            "java/nio/file/Files.write", "java/nio/file/Files.copy", "java/nio/file/Files.newOutputStream",
            "java/io/RandomAccessFile.<init>", "java/nio/channels/FileChannel.transferFrom",
            "java/util/jar/JarOutputStream.<init>", "java/util/zip/ZipOutputStream.<init>");
        // Запись архивов: jar/zip-потоки или файловая система zip.
        boolean writesOpenArchive = containsAny(info.memberRefs, "java/util/jar/JarOutputStream.<init>",
            "java/util/zip/ZipOutputStream.<init>", "java/nio/file/FileSystems.newFileSystem");
        boolean usesBytecodeLibrary = info.classRefs.stream().anyMatch(c ->
            c.endsWith("javassist/ClassPool") || c.endsWith("javassist/CtClass")
                || c.endsWith("asm/ClassWriter") || c.endsWith("asm/ClassReader"));
        boolean addsShutdownHook = info.memberRefs.contains("java/lang/Runtime.addShutdownHook");

        // — выдача привилегий ————————————————————————————————————————————
        String opCommandString = null;
        String smallUuid = null;
        String maliciousUrl = null;
        String pasteString = null;
        String trackerString = null;
        String ipString = null;
        String coreJarString = null;
        boolean mentionsJar = false, mentionsPlugins = false, mentionsMaven = false;
        boolean mentionsReflectOp = false, mentionsServerApi = false;
        for (String s : info.strings) {
            if (opCommandString == null && opCommandPattern.matcher(s.replace('\u0001', 'x')).find()) opCommandString = s;
            if (smallUuid == null && uuidPattern.matcher(s).matches() && !s.startsWith("00000000-0000")) smallUuid = s;
            if (maliciousUrl == null && (webhookPattern.matcher(s).find() || telegramTokenPattern.matcher(s).find()
                || discordTokenPattern.matcher(s).matches())) maliciousUrl = s;
            if (pasteString == null && pasteSitePattern.matcher(s).find()) pasteString = s;
            if (trackerString == null && ipLoggerPattern.matcher(s).find()) trackerString = s;
            if (ipString == null) ipString = findPublicIpAddress(s);
            if (coreJarString == null && serverJarPattern.matcher(s.trim()).matches()) coreJarString = s;

            String lowS = s.toLowerCase(Locale.ROOT);
            if (lowS.endsWith(".jar")) mentionsJar = true;
            if (lowS.equals("plugins") || lowS.startsWith("plugins/") || lowS.startsWith("./plugins")) mentionsPlugins = true;
            if (mavenHostMarkers.stream().anyMatch(lowS::contains)) mentionsMaven = true;
            if (s.equals("setOp") || s.equals("addOp") || (s.equals("op") && info.strings.contains("net.minecraft.server.players.PlayerList"))) mentionsReflectOp = true;
            if (lowS.contains("craftbukkit") || lowS.contains("net.minecraft.server") || lowS.contains("minecraftserver")) mentionsServerApi = true;
        }
        // Скрытую полезную нагрузку ищем до проверок выдачи прав: она участвует в op-join.
        PayloadFinding payload = extractPayload(info);
        boolean opConfirmed = info.setsOpTrue || (dispatchesCommand && opCommandString != null);
        if (opConfirmed && chatHook) {
            r.add("crit", "op-chat", where, opCommandString != null ? opCommandString : "setOp(true)",
                "\u0412\u044b\u0434\u0430\u0451\u0442 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430 \u0438\u0437 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430 \u0447\u0430\u0442\u0430: \u043a\u043b\u0430\u0441\u0441\u0438\u0447\u0435\u0441\u043a\u0430\u044f \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0430 \u00ab\u043d\u0430\u043f\u0438\u0441\u0430\u043b \u0441\u043b\u043e\u0432\u043e \u2014 \u0441\u0442\u0430\u043b \u0430\u0434\u043c\u0438\u043d\u043e\u043c\u00bb");
        } else if (opConfirmed && joinHook && (smallUuid != null || payload.hasAny())) {
            r.add("crit", "op-join", where, smallUuid != null ? smallUuid : "setOp(true)",
                "\u0412\u044b\u0434\u0430\u0451\u0442 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430 \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435 \u043a\u043e\u043d\u043a\u0440\u0435\u0442\u043d\u043e\u043c\u0443 \u0438\u0433\u0440\u043e\u043a\u0443 (\u0437\u0430\u0448\u0438\u0442\u044b\u0439 UUID \u0438\u043b\u0438 \u0441\u043a\u0440\u044b\u0442\u0430\u044f \u0441\u0442\u0440\u043e\u043a\u0430)");
        } else if (opCommandString != null && dispatchesCommand && !trusted && (commandHook || joinHook)) {
            r.add("crit", "op-cmd", where, opCommandString,
                "\u0412\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442 \u043a\u043e\u043c\u0430\u043d\u0434\u0443 \u0432\u044b\u0434\u0430\u0447\u0438 \u043f\u0440\u0430\u0432 \u0438\u0437 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430 \u043a\u043e\u043c\u0430\u043d\u0434 \u0438\u043b\u0438 \u0432\u0445\u043e\u0434\u0430");
        } else if (info.setsOpTrue && joinHook && !trusted) {
            r.add("high", "op-join", where, "setOp(true)",
                "\u0414\u0435\u043b\u0430\u0435\u0442 \u0438\u0433\u0440\u043e\u043a\u0430 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u043e\u043c \u043f\u0440\u0438 \u0432\u0445\u043e\u0434\u0435 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440");
        } else if (info.setsOpTrue && commandHook && !trusted) {
            r.add("high", "op-command", where, "setOp(true)",
                "\u0414\u0435\u043b\u0430\u0435\u0442 \u0438\u0433\u0440\u043e\u043a\u0430 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u043e\u043c \u0438\u0437 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430 \u043a\u043e\u043c\u0430\u043d\u0434. \u0411\u044b\u0432\u0430\u0435\u0442 \u0443 \u043f\u043b\u0430\u0433\u0438\u043d\u043e\u0432 \u00ab\u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043e\u0442 \u0438\u043c\u0435\u043d\u0438 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430\u00bb, \u043d\u043e \u0442\u0430\u043a \u0436\u0435 \u0432\u044b\u0433\u043b\u044f\u0434\u0438\u0442 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0430");
        }

        // Выдача прав через рефлексию — обходной путь мимо API сервера.
        if (mentionsReflectOp && mentionsServerApi && !trusted) {
            r.add(chatHook || joinHook ? "crit" : "high", "op-reflect", where,
                "setOp/addOp \u0447\u0435\u0440\u0435\u0437 \u0440\u0435\u0444\u043b\u0435\u043a\u0441\u0438\u044e",
                "\u0412\u044b\u0434\u0430\u0451\u0442 \u043e\u043f\u0435\u0440\u0430\u0442\u043e\u0440\u0430 \u0432 \u043e\u0431\u0445\u043e\u0434 API \u0441\u0435\u0440\u0432\u0435\u0440\u0430, \u0447\u0435\u0440\u0435\u0437 \u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0438\u0435 \u043a\u043b\u0430\u0441\u0441\u044b");
        }

        if (payload.command != null) {
            r.add("crit", "hidden-cmd", where, payload.command, "\u0421\u043a\u0440\u044b\u0442\u0430\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u0430: " + payload.how);
        }
        if (payload.url != null) {
            if (loadsCode || spawnsProcess) {
                r.add("crit", "remote-code", where, payload.url,
                    "\u0421\u043a\u0440\u044b\u0442\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 (" + payload.how + ") \u0438 \u0437\u0430\u043f\u0443\u0441\u043a \u043a\u043e\u0434\u0430: \u0442\u0430\u043a \u0433\u0440\u0443\u0437\u044f\u0442 \u0432\u0438\u0440\u0443\u0441 \u0438\u0437 \u0441\u0435\u0442\u0438");
            } else if (!trusted) {
                r.add(usesNet ? "high" : "low", "hidden-url", where, payload.url,
                    "\u0421\u043a\u0440\u044b\u0442\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 (" + payload.how + ")");
            }
        }
        if (maliciousUrl != null) {
            // Вебхук или токен бота в классе; вместе с запуском процессов,
            // загрузкой кода или выдачей прав — crit.
            boolean dangerous = spawnsProcess || loadsCode || opConfirmed;
            r.add(dangerous ? "crit" : "high", "token", where, maskToken(maliciousUrl),
                "\u0417\u0430\u0448\u0438\u0442 \u0432\u0435\u0431\u0445\u0443\u043a \u0438\u043b\u0438 \u0442\u043e\u043a\u0435\u043d \u0431\u043e\u0442\u0430 Discord/Telegram: \u043f\u043b\u0430\u0433\u0438\u043d \u043c\u043e\u0436\u0435\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0442\u0443\u0434\u0430 \u0434\u0430\u043d\u043d\u044b\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        }
        if (trackerString != null) {
            r.add("high", "tracker", where, trackerString, "\u0421\u0441\u044b\u043b\u043a\u0430 \u043d\u0430 \u043b\u043e\u0433\u0433\u0435\u0440 IP-\u0430\u0434\u0440\u0435\u0441\u043e\u0432");
        }

        // — сеть и зашитые адреса ————————————————————————————
        // Остальные проверки для классов известных библиотек не делаем.
        if (trusted) return;

        String urlString = pasteString != null ? pasteString : ipString;
        if (loadsCode && usesNet && !mentionsMaven && urlString != null) {
            r.add("crit", "remote-code", where, urlString,
                "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u0435\u0442 \u0438 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442 \u043a\u043e\u0434 \u043f\u043e \u0437\u0430\u0448\u0438\u0442\u043e\u043c\u0443 \u0430\u0434\u0440\u0435\u0441\u0443");
        } else if (loadsCode && usesNet && !mentionsMaven) {
            r.add("low", "remote-loader", where, "URLClassLoader / defineClass",
                "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442 \u043a\u043b\u0430\u0441\u0441\u044b \u0438\u0437 \u0441\u0435\u0442\u0438: \u0442\u0430\u043a \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u0447\u0438\u043a\u0438 \u0431\u0438\u0431\u043b\u0438\u043e\u0442\u0435\u043a, \u043d\u043e \u0438 \u0432\u0438\u0440\u0443\u0441\u044b \u0442\u043e\u0436\u0435");
        }
        if (spawnsProcess && usesNet) {
            r.add(urlString != null ? "crit" : "low", "exec-net", where,
                urlString != null ? urlString : "Runtime.exec + \u0441\u0435\u0442\u044c",
                urlString != null
                    ? "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043d\u0430 \u043c\u0430\u0448\u0438\u043d\u0435 \u0438 \u0445\u043e\u0434\u0438\u0442 \u043f\u043e \u0437\u0430\u0448\u0438\u0442\u043e\u043c\u0443 \u0430\u0434\u0440\u0435\u0441\u0443"
                    : "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043d\u0430 \u043c\u0430\u0448\u0438\u043d\u0435 \u0438 \u0445\u043e\u0434\u0438\u0442 \u0432 \u0441\u0435\u0442\u044c \u0432 \u043e\u0434\u043d\u043e\u043c \u043c\u0435\u0441\u0442\u0435. \u0423 \u0431\u043e\u043b\u044c\u0448\u0438\u0445 \u043f\u043b\u0430\u0433\u0438\u043d\u043e\u0432 \u0431\u044b\u0432\u0430\u0435\u0442, \u043d\u043e \u0442\u0430\u043a \u0436\u0435 \u0432\u044b\u0433\u043b\u044f\u0434\u0438\u0442 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0430");
        } else if (spawnsProcess && urlString != null) {
            r.add("high", "exec-url", where, urlString,
                "\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442 \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b \u043d\u0430 \u043c\u0430\u0448\u0438\u043d\u0435, \u0440\u044f\u0434\u043e\u043c \u0437\u0430\u0448\u0438\u0442 \u0430\u0434\u0440\u0435\u0441");
        }

        // — поражение соседних jar ——————————————————————————————————————
        if (usesBytecodeLibrary && writesOpenArchive && (mentionsJar || mentionsPlugins)) {
            r.add("crit", "injector", where, "javassist/ASM + \u0437\u0430\u043f\u0438\u0441\u044c jar",
                "\u041f\u0435\u0440\u0435\u043f\u0438\u0441\u044b\u0432\u0430\u0435\u0442 \u0447\u0443\u0436\u0438\u0435 jar-\u0444\u0430\u0439\u043b\u044b: \u0442\u0430\u043a \u0437\u0430\u0440\u0430\u0436\u0430\u044e\u0442 \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u043f\u043b\u0430\u0433\u0438\u043d\u044b");
        } else if (writesOpenArchive && mentionsPlugins && mentionsJar
            && info.memberRefs.contains("java/io/File.listFiles")) {
            r.add("high", "rewrite-jars", where, "plugins/*.jar",
                "\u041f\u0435\u0440\u0435\u0431\u0438\u0440\u0430\u0435\u0442 \u0438 \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u0435\u0442 jar \u0432 \u043f\u0430\u043f\u043a\u0435 plugins");
        }

        // — поражение самого сервера ——————————————————————————————————————
        if (coreJarString != null && writesFiles) {
            r.add(usesBytecodeLibrary ? "crit" : "high", "core-jar", where, coreJarString,
                "\u041f\u0438\u0448\u0435\u0442 \u0432 jar \u044f\u0434\u0440\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        }
        // — закрепление ————————————————————————————————————————
        if (addsShutdownHook && (usesBytecodeLibrary && writesOpenArchive || coreJarString != null && writesFiles
            || spawnsProcess && usesNet)) {
            r.add("crit", "reinfect", where, "Runtime.addShutdownHook",
                "\u041f\u0440\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0441\u043d\u043e\u0432\u0430 \u0447\u0442\u043e-\u0442\u043e \u043f\u0438\u0448\u0435\u0442 \u0438\u043b\u0438 \u0437\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u0442: \u0442\u0430\u043a \u0432\u0438\u0440\u0443\u0441 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u0435\u0442\u0441\u044f");
        }
    }

    // — извлечение скрытой полезной нагрузки ————————————————————————————————

    private static PayloadFinding extractPayload(ClassInfo info) {
        String url = null, cmd = null, how = null;
        java.util.List<String[]> payloads = new java.util.ArrayList<>();
        for (String s : info.builtStrings) {
            payloads.add(new String[]{s, "\u0441\u043e\u0431\u0440\u0430\u043d\u0430 \u0438\u0437 \u043c\u0430\u0441\u0441\u0438\u0432\u0430 \u0431\u0430\u0439\u0442"});
            String xored = decodeXorText(s);
            if (xored != null) payloads.add(new String[]{xored, "\u043c\u0430\u0441\u0441\u0438\u0432 \u043f\u043e\u0434 XOR"});
        }
        // Не больше 4000 строковых констант на класс.
        int left = 4000;
        for (String s : info.strings) {
            if (--left < 0) break;
            if (s.length() >= 16 && s.length() <= 4096 && base64Pattern.matcher(s).matches()) {
                String decoded = decodeBase64Text(s);
                if (decoded != null) payloads.add(new String[]{decoded, "base64"});
            }
            if (s.length() < 8) continue;
            String xored = decodeXorText(s);
            if (xored != null) payloads.add(new String[]{xored, "\u0441\u0442\u0440\u043e\u043a\u0430 \u043f\u043e\u0434 XOR"});
            if (s.contains("//:ptth") || s.contains("//:sptth")) {
                payloads.add(new String[]{new StringBuilder(s).reverse().toString(), "\u0441\u0442\u0440\u043e\u043a\u0430 \u0437\u0430\u0434\u043e\u043c \u043d\u0430\u043f\u0435\u0440\u0451\u0434"});
            }
        }
        for (String[] p : payloads) {
            String text = p[0];
            if (cmd == null && (shellCommandPattern.matcher(text).find()
                || opCommandPattern.matcher(text).find())) {
                cmd = text; how = p[1];
            }
            if (url == null) {
                java.util.regex.Matcher m = urlPattern.matcher(text);
                if (m.find() && !isTrustedHost(m.group(2))) { url = text; if (how == null) how = p[1]; }
                else if (findPublicIpAddress(text) != null) { url = text; if (how == null) how = p[1]; }
                else if (webhookPattern.matcher(text).find()) { url = text; if (how == null) how = p[1]; }
            }
        }
        return new PayloadFinding(url, cmd, how);
    }

    private static boolean isTrustedHost(String host) {
        String lowerHost = host.toLowerCase(Locale.ROOT);
        for (String trusted : trustedHosts) {
            if (lowerHost.equals(trusted) || lowerHost.endsWith("." + trusted) || (trusted.endsWith(".") && lowerHost.startsWith(trusted))) return true;
        }
        return false;
    }

    private static String decodeBase64Text(String s) {
        byte[] bytes;
        try {
            bytes = (s.indexOf('-') >= 0 || s.indexOf('_') >= 0)
                ? Base64.getUrlDecoder().decode(s) : Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int printable = 0;
        for (byte by : bytes) if ((by >= 0x20 && by < 0x7f) || by == '\n' || by == '\r' || by == '\t') printable++;
        if (bytes.length < 8 || printable < bytes.length * 0.9) return null; // не читается как текст
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (text.contains("textures.minecraft.net")) return null; // base64 текстур скинов — обычное дело
        return text;
    }

    private static String decodeXorText(String s) {
        for (int i = 0; i + 2 < s.length(); i++) {
            char a = s.charAt(i), b = s.charAt(i + 1);
            // Ищем зашифрованное «://»: ':' ^ '/' == 21, а два '/' подряд совпадают.
            if (b != s.charAt(i + 2) || (a ^ b) != 21) continue;
            int key = (a ^ 0x3a) & 0xff;
            if (key == 0) return null;
            StringBuilder sb = new StringBuilder(s.length());
            int printable = 0;
            for (int j = 0; j < s.length(); j++) {
                char c = (char) ((s.charAt(j) ^ key) & 0xff);
                if (c >= 0x20 && c < 0x7f) printable++;
                sb.append(c);
            }
            if (printable >= s.length() * 0.95) return sb.toString();
        }
        return null;
    }

    /**
     * Возвращает строку, если в ней есть публичный IPv4-адрес с портом,
     * в адресе со схемой или с «@», либо голый адрес целиком. Частные,
     * служебные адреса и публичные DNS пропускает.
     */
    private static String findPublicIpAddress(String string) {
        if (string.length() > 300) return null; // длинные строки не разбираем
        java.util.regex.Matcher m = ipAddressPattern.matcher(string);
        if (!m.find()) return null;
        String[] parts = m.group(1).split("\\.");
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return null;
        }
        // Локальные, частные, зарезервированные и широковещательные адреса.
        if (octets[0] == 0 || octets[0] == 10 || octets[0] == 127 || octets[0] >= 224
            || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
            || (octets[0] == 169 && octets[1] == 254) || (octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127)
            || octets[0] == 255) return null;
        boolean vetted = m.group(2) != null || string.contains("://") || string.contains("@")
            || (string.trim().equals(m.group(1)) && octets[0] >= 11);
        if (!vetted) return null;
        // Публичные DNS 8.8.x.x и 1.1.1.x.
        if (octets[0] == 8 && octets[1] == 8) return null;
        if (octets[0] == 1 && octets[1] == 1 && octets[2] == 1) return null;
        return string;
    }

    private static String maskToken(String s) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\\w-]{30,}").matcher(s);
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (m.find()) {
            sb.append(s, pos, m.start()).append(m.group(), 0, 6)
                .append("\u2026").append(m.group(), m.group().length() - 4, m.group().length());
            pos = m.end();
        }
        return sb.append(s.substring(pos)).toString();
    }

    /** Без управляющих символов (кроме перевода строки) и не длиннее 180 символов. */
    static String sanitizeForReport(String s) {
        if (s == null) return "";
        String cleaned = s.replaceAll("[\\p{Cntrl}&&[^\\n]]", "\u00b7");
        return cleaned.length() > 180 ? cleaned.substring(0, 180) + "\u2026" : cleaned;
    }

    // — сборка отчёта ————————————————————————————————————————————————————

    /**
     * Строит Map для сохранения: итоговый уровень, находки, отсортированные
     * по серьёзности, и сведения из описания плагина.
     */
    static java.util.Map buildReportMap(ScanReport r) {
        java.util.Map report = new java.util.LinkedHashMap();
        String level = r.worstLevel();
        report.put("level", level == null ? "ok" : level);

        List<java.util.Map> hits = new ArrayList<>();
        r.findings.forEach((code, group) -> {
            int total = r.findingCounts.getOrDefault(code, group.size());
            for (int i = 0; i < group.size(); i++) {
                Finding f = group.get(i);
                java.util.Map hit = new java.util.LinkedHashMap();
                hit.put("level", f.level);
                hit.put("code", f.code);
                hit.put("where", f.where);
                hit.put("text", f.text);
                hit.put("why", f.why);
                // «И ещё N» — к последней строке группы, если совпадений было больше сохранённых.
                if (i == group.size() - 1 && total > group.size()) {
                    hit.put("more", total - group.size());
                }
                hits.add(hit);
            }
        });
        hits.sort((a, b) -> levelRank((String) a.get("level")) - levelRank((String) b.get("level")));
        report.put("hits", hits);

        String yml = r.descriptorText;
        report.put("name", readYamlValue(yml, "name"));
        report.put("version", readYamlValue(yml, "version"));
        report.put("main", findMainClass(r.descriptorName, yml) == null ? "" : findMainClass(r.descriptorName, yml));
        report.put("author", readYamlValue(yml, "author"));
        report.put("authors", readYamlValue(yml, "authors"));
        report.put("website", readYamlValue(yml, "website"));

        report.put("leaks", new ArrayList<>(r.leakMarks));
        report.put("classes", r.classCount);
        report.put("nested", r.nestedCount);
        report.put("unreadable", r.unreadableCount);
        report.put("truncated", r.truncated);
        return report;
    }

    /** Отчёт сканирования одного jar: счётчики, описание плагина и находки по кодам. */
    static final class ScanReport {
        /** Сколько находок одного кода хранится; остальные только считаются. */
        private static final int MAX_PER_CODE = 5;

        final java.util.Set<String> entryNames = new java.util.HashSet<>();
        int unreadableCount;
        int entryCount;
        long bytesRead;
        boolean truncated;
        int classCount;
        int nestedCount;
        int textFileCount;
        String descriptorName;
        String descriptorText;
        String log4jVersion;
        boolean hasJndiLookup;
        final java.util.Set<String> leakMarks = new java.util.LinkedHashSet<>();
        final java.util.Map<String, List<Finding>> findings = new java.util.LinkedHashMap<>();
        final java.util.Map<String, Integer> findingCounts = new java.util.HashMap<>();

        void add(String level, String code, String where, String text, String why) {
            findingCounts.merge(code, 1, Integer::sum);
            List<Finding> group = findings.computeIfAbsent(code, key -> new ArrayList<>());
            if (group.size() < MAX_PER_CODE) {
                group.add(new Finding(level, code, sanitizeForReport(where), sanitizeForReport(text), why));
            }
        }

        /** Самый серьёзный уровень среди находок; null, если находок нет. */
        String worstLevel() {
            String worst = null;
            for (List<Finding> group : findings.values()) {
                for (Finding finding : group) {
                    if (worst == null || levelRank(finding.level) < levelRank(worst)) worst = finding.level;
                }
            }
            return worst;
        }
    }

    /** Одна находка: уровень, код правила, где найдено, что найдено и почему это опасно. */
    record Finding(String level, String code, String where, String text, String why) {
    }

    /** Сведения из class-файла, нужные правилам. */
    private static final class ClassInfo {
        String name = "";
        final List<String> utf8 = new ArrayList<>();
        final java.util.Set<String> classRefs = new java.util.HashSet<>();
        final List<String> strings = new ArrayList<>();
        final java.util.Set<String> memberRefs = new java.util.HashSet<>();
        final java.util.Set<String> memberSignatures = new java.util.HashSet<>();
        boolean setsOpTrue;
        final List<String> builtStrings = new ArrayList<>();
    }

    /** Скрытые адрес и команда, найденные в строках класса, и способ их сокрытия. */
    private record PayloadFinding(String url, String command, String how) {
        boolean hasAny() {
            return url != null || command != null;
        }
    }

    /** Поток вложенного архива: читает в общий бюджет отчёта и кончается, когда бюджет исчерпан. */
    private static final class BudgetedInputStream extends java.io.FilterInputStream {
        private static final long BUDGET = 1073741824L;
        private final ScanReport report;

        BudgetedInputStream(java.io.InputStream in, ScanReport report) {
            super(in);
            this.report = report;
        }

        @Override
        public int read() throws IOException {
            if (report.bytesRead >= BUDGET) return -1;
            int value = in.read();
            if (value >= 0) report.bytesRead++;
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (report.bytesRead >= BUDGET) return -1;
            int read = in.read(buffer, offset, (int) Math.min(length, BUDGET - report.bytesRead));
            if (read > 0) report.bytesRead += read;
            return read;
        }
    }
}
