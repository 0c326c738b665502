/*
 * Keeps a signed plugin catalog feed on disk and answers version lookups against it. The
 * constructor turns the raw Ed25519 key into a PublicKey and calls load, which restores the
 * sequence counter and re-verifies and re-parses the stored envelope. acceptFeed checks a new
 * feed's signature over DOMAIN_TAG plus its bytes, then its bounds, expiry, issue time and
 * sequence number. It writes the counter file before the envelope file. Every non-static method is
 * synchronized over the shared current, highWater and loadError, and the lookups answer only while
 * the current feed has not expired.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class CatalogFeed {
    /**
     * Fed to the verifier before the feed bytes, so a signature verifies only if it covers this
     * ASCII tag, trailing newline included, followed by the feed.
     */
    private static final byte[] DOMAIN_TAG = "cp-catalog-feed-v1\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Prepended to the 32 raw key bytes in decodePublicKey to form the X.509 SubjectPublicKeyInfo
     * encoding that KeyFactory accepts.
     */
    private static final byte[] ED25519_SPKI_PREFIX = HexFormat.of().parseHex(
        "302a300506032b6570032100"
    );
    /**
     * 1 << 20 is 1,048,576 bytes, the cap on decoded feed bytes both in acceptFeed and for the
     * stored copy.
     */
    private static final int MAX_FEED_BYTES = 1 << 20;
    /**
     * The stored file holds the feed as standard base64 inside JSON, which grows it by about 4/3.
     * A full 1 MiB feed becomes 1,398,104 base64 characters, well under this 2,101,248-byte limit
     * that also leaves room for the other envelope fields.
     */
    private static final int MAX_FILE_BYTES = 2 * MAX_FEED_BYTES + 4096;
    private static final int MAX_PLUGINS = 2_000;
    private static final int MAX_VERIFIED = 64;
    private static final int MAX_BAD = 256;
    /**
     * 31 days, or 2,678,400 seconds: the longest allowed gap between issued and expires.
     */
    private static final long MAX_SPAN_SECONDS = 31L * 24 * 3600;
    /**
     * 86,400 seconds: how far issued may lie ahead of the caller's now before acceptFeed refuses
     * the feed.
     */
    private static final long CLOCK_SKEW_SECONDS = 24 * 3600;
    private static final int ED25519_SIGNATURE_LENGTH = 64;

    /**
     * Feed plugin keys start with a lowercase letter or digit, with 64 characters at most.
     */
    private static final Pattern PROJECT_PATTERN = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");
    /**
     * Used for Modrinth project ids and, for Modrinth sources, for version ids.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    /**
     * Versions from other sources may also contain dots and plus signs.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[A-Za-z0-9_.+-]{1,64}");
    private static final Pattern SHA256_PATTERN = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern SHA512_PATTERN = Pattern.compile("[a-f0-9]{128}");
    /**
     * 86 base64url characters without padding carry 516 bits, which decode to the 64 signature
     * bytes.
     */
    private static final Pattern SIGNATURE_PATTERN = Pattern.compile("[A-Za-z0-9_-]{86}");
    /**
     * Accepts forms like 1.20 or 1.20.4. The leading number is either 1 or a two-digit value from
     * 20 to 99.
     */
    private static final Pattern MC_PATTERN = Pattern.compile("(?:1|[2-9]\\d)\\.\\d+(?:\\.\\d+)?");

    private static final Set<String> SOURCES = Set.of("modrinth", "blackminecraft", "cp");
    private static final Set<String> SEVERITIES = Set.of("security", "crash", "data", "compat");
    private static final Set<String> LOADERS = Set.of(
        "paper", "purpur", "spigot", "bukkit", "folia", "velocity", "bungeecord"
    );

    private final Path feedPath;
    private final Path seqPath;
    private final PublicKey publicKey;

    /**
     * Null when no feed is stored or the stored one failed to load.
     */
    private FeedSnapshot current;
    /**
     * Highest sequence number seen, mirrored in seqPath; acceptFeed refuses any feed below it.
     */
    private long highWater;
    /**
     * An empty value means no error; status uses it to tell "none" from "broken".
     */
    private String loadError = "";

    /** The maker's Ed25519 public key (raw 32 bytes, base64url); it also checks licence keys. */
    static final String MAKER_KEY = "BMoPSXILHU8XCNEDCYKW8XRkg-q_8YnwW0U8NmP8eIs";

    CatalogFeed(final Path root) throws IOException {
        this(root, MAKER_KEY);
    }

    /**
     * Throws IOException only when reading the counter file fails, because load catches failures
     * of the feed file itself.
     */
    private CatalogFeed(final Path root, final String publicKeyBase64) throws IOException {
        this.feedPath = root.resolve("catalog-feed.json");
        this.seqPath = root.resolve("catalog-feed.seq");
        this.publicKey = decodePublicKey(publicKeyBase64);
        load();
    }

    /**
     * Java's URL decoder accepts input without padding, so 43 base64url characters yield the
     * required 32 bytes. Any decoding or key failure becomes an IllegalStateException.
     */
    static PublicKey decodePublicKey(final String value) {
        final byte[] raw;
        try {
            raw = Base64.getUrlDecoder().decode(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException("Ключ каталога повреждён", exception);
        }
        if (raw.length != 32) {
            throw new IllegalStateException("Ключ каталога повреждён");
        }
        final byte[] spki = new byte[ED25519_SPKI_PREFIX.length + raw.length];
        System.arraycopy(ED25519_SPKI_PREFIX, 0, spki, 0, ED25519_SPKI_PREFIX.length);
        System.arraycopy(raw, 0, spki, ED25519_SPKI_PREFIX.length, raw.length);
        try {
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(spki));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Ключ каталога повреждён", exception);
        }
    }

    private synchronized void load() throws IOException {
        // The counter is read only from a regular, non-symlink file under 64 bytes; otherwise
        // highWater starts at 0. A negative stored value is clamped to 0.
        if (Files.isRegularFile(seqPath, LinkOption.NOFOLLOW_LINKS) && Files.size(seqPath) < 64) {
            try {
                highWater = Math.max(0, Long.parseLong(Files.readString(seqPath).strip()));
            } catch (NumberFormatException exception) {
                // A non-numeric counter leaves highWater at 0 and the feed still loads below. load
                // itself never clears this loadError, so status can report it next to a valid
                // feed.
                loadError = "Счётчик ленты повреждён";
            }
        }
        // No stored feed means current stays null, and status reports "none" unless the counter
        // was bad.
        if (!Files.exists(feedPath, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            // A symlink or an oversized file is routed through the catch below and reported as
            // broken.
            if (!Files.isRegularFile(feedPath, LinkOption.NOFOLLOW_LINKS)
                || Files.size(feedPath) > MAX_FILE_BYTES) {
                throw new IOException("Файл ленты недоступен или слишком большой");
            }
            final Map<String, Object> stored = JsonValues.toJsonObject(Json.parse(Files.readString(feedPath)));
            // The stored raw is standard base64, as written by acceptFeed, while sig keeps its
            // base64url text.
            final byte[] raw = Base64.getDecoder().decode(JsonValues.requireString(stored, "raw", true));
            final String signature = JsonValues.requireString(stored, "sig", true);
            // The signature is checked again on every load, so a stored file edited on disk is
            // rejected like a bad upload.
            if (raw.length > MAX_FEED_BYTES
                || !SIGNATURE_PATTERN.matcher(signature).matches()
                || !verifySignature(raw, signature)) {
                throw new IOException("Подпись сохранённой ленты не сошлась");
            }
            // Expiry is not checked here, so an expired stored feed still loads and status reports
            // it as "expired".
            final FeedSnapshot snapshot = parseFeed(raw);
            current = snapshot;
            // Защита от отката действует и тогда, когда счётчик отсутствует или был удалён.
            highWater = Math.max(highWater, snapshot.seq());
        } catch (IOException exception) {
            // Both branches have the same effect: current is dropped so lookups find nothing, and
            // the panel is told to resend the feed.
            current = null;
            loadError = "Сохранённая лента повреждена. Панель передаст её заново";
        } catch (RuntimeException exception) {
            current = null;
            loadError = "Сохранённая лента повреждена. Панель передаст её заново";
        }
    }

    /**
     * now is in epoch seconds, the unit of issued and expires. Checks run from size to signature,
     * parsing, expiry, issue time and sequence, and nothing is written until all of them pass.
     */
    synchronized Map<String, Object> acceptFeed(
        final byte[] raw,
        final String signatureText,
        final long now
    ) throws IOException {
        // Null, empty and over-1-MiB bodies are all refused with 413.
        if (raw == null || raw.length == 0 || raw.length > MAX_FEED_BYTES) {
            throw new ApiException(413, "catalog_feed_size", "Лента пустая или больше 1 МиБ");
        }
        // A missing signature becomes an empty string, which fails the pattern and ends in the 409
        // below.
        final String signature = signatureText == null ? "" : signatureText.strip();
        if (!SIGNATURE_PATTERN.matcher(signature).matches() || !verifySignature(raw, signature)) {
            throw new ApiException(
                409, "catalog_feed_signature", "Подпись ленты не сошлась. Лента не принята"
            );
        }
        // Parsing happens only after the signature check, so bytes that do not verify never reach
        // the JSON parser.
        final FeedSnapshot parsed = parseFeed(raw);
        // expires equal to now already counts as expired, matching the strict now < expires in
        // hasValidFeed.
        if (parsed.expires() <= now) {
            throw new ApiException(
                409, "catalog_feed_expired", "Лента устарела. Нужна свежая с сервера Cloud Delight"
            );
        }
        // With now = 1,000, issued may be as large as 87,400.
        if (parsed.issued() > now + CLOCK_SKEW_SECONDS) {
            throw new ApiException(
                409, "catalog_feed_future", "Лента выпущена в будущем. Проверьте часы на сервере"
            );
        }
        if (parsed.seq() < highWater) {
            throw new ApiException(
                409, "catalog_feed_old", "Эта лента старее уже принятой. Откат ленты запрещён"
            );
        }
        // With current null, for example after the stored file was found broken, a feed whose seq
        // equals highWater is accepted and rewritten. If highWater is 7 and the panel resends feed
        // 7, it passes.
        if (parsed.seq() == highWater && current != null) {
            // Equality is judged by the SHA-256 of the exact signed bytes.
            if (current.rawSha256().equals(parsed.rawSha256())) {
                // Повторная передача уже принятой ленты допустима.
                return status(now);
            }
            throw new ApiException(
                409, "catalog_feed_old",
                "Лента с тем же номером, но другим содержимым. Не принята"
            );
        }
        // The counter is written before the envelope. If the process stops between the two writes,
        // the counter already holds the new number and older feeds stay refused.
        FileWriter.writeFile(seqPath, Long.toString(parsed.seq()).getBytes(StandardCharsets.US_ASCII));
        highWater = parsed.seq();
        // Of these fields, load reads back only raw and sig; seq and acceptedAt are not read by
        // load.
        final Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("raw", Base64.getEncoder().encodeToString(raw));
        envelope.put("sig", signature);
        envelope.put("seq", parsed.seq());
        envelope.put("acceptedAt", now);
        FileWriter.writeFile(feedPath, Json.serialize(envelope).getBytes(StandardCharsets.UTF_8));
        current = parsed;
        loadError = "";
        return status(now);
    }

    /**
     * state is "none", "broken", "valid" or "expired". The numeric fields are 0 when no feed is
     * loaded.
     */
    synchronized Map<String, Object> status(final long now) {
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put("state", current == null
            ? (loadError.isEmpty() ? "none" : "broken")
            : (now < current.expires() ? "valid" : "expired"));
        value.put("seq", current == null ? 0L : current.seq());
        value.put("highWater", highWater);
        value.put("issued", current == null ? 0L : current.issued());
        value.put("expires", current == null ? 0L : current.expires());
        value.put("plugins", current == null ? 0 : current.plugins());
        value.put("error", loadError);
        return value;
    }

    synchronized boolean hasValidFeed(final long now) {
        return current != null && now < current.expires();
    }

    /**
     * project is matched against the index keys built in parseFeed, which are Modrinth project
     * ids, not the feed's own plugin keys.
     */
    synchronized boolean hasPlugin(final String project, final long now) {
        return hasValidFeed(now) && current.entries().containsKey(project);
    }

    /**
     * Returns null when there is no valid feed, the project is unknown, or the version is not
     * listed; versions match as exact strings.
     */
    synchronized BadRecord findBad(final String project, final String version, final long now) {
        if (!hasValidFeed(now)) {
            return null;
        }
        final PluginEntry entry = current.entries().get(project);
        if (entry == null) {
            return null;
        }
        for (final BadRecord record : entry.bad()) {
            if (record.version().equals(version)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Same lookup rules as findBad, applied to the verified list.
     */
    synchronized CatalogVersion findVerified(final String project, final String version, final long now) {
        if (!hasValidFeed(now)) {
            return null;
        }
        final PluginEntry entry = current.entries().get(project);
        if (entry == null) {
            return null;
        }
        for (final CatalogVersion candidate : entry.verified()) {
            if (candidate.version().equals(version)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Picks the newest verified release, by published time, that is not denied, lists the given
     * Minecraft version and fits the server loader. If 2.1 (April) is in the bad list and 2.0
     * (March) fits, 2.0 is returned.
     */
    synchronized CatalogVersion findLatestVerified(
        final String project,
        final String minecraftVersion,
        final String serverLoader,
        final Collection<String> deniedVersions,
        final long now
    ) {
        // A missing or blank Minecraft version yields no result.
        if (!hasValidFeed(now) || minecraftVersion == null || minecraftVersion.isBlank()) {
            return null;
        }
        final PluginEntry entry = current.entries().get(project);
        if (entry == null) {
            return null;
        }
        // Versions are denied if they are in the feed's bad list or in the caller's
        // deniedVersions.
        final Set<String> denied = new HashSet<>();
        for (final BadRecord bad : entry.bad()) {
            denied.add(bad.version());
        }
        if (deniedVersions != null) {
            denied.addAll(deniedVersions);
        }
        CatalogVersion best = null;
        for (final CatalogVersion candidate : entry.verified()) {
            if (denied.contains(candidate.version())
                || !candidate.mc().contains(minecraftVersion)
                || !PluginSourceDownloader.loaderMatches(serverLoader, candidate.loaders())) {
                continue;
            }
            // isAfter is strict, so on equal published times the earlier entry in the list wins.
            if (best == null || candidate.published().isAfter(best.published())) {
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Every decoding or crypto failure returns false. The callers turn false into a 409 error or a
     * broken stored feed.
     */
    private boolean verifySignature(final byte[] raw, final String signatureText) {
        try {
            final byte[] signature = Base64.getUrlDecoder().decode(signatureText);
            if (signature.length != ED25519_SIGNATURE_LENGTH) {
                return false;
            }
            final Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            // The tag must go in before the feed bytes, in the same order the signer used, or no
            // signature verifies.
            verifier.update(DOMAIN_TAG);
            verifier.update(raw);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }

    private static FeedSnapshot parseFeed(final byte[] raw) {
        final Object parsed;
        try {
            parsed = Json.parse(new String(raw, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw badFeed("лента не JSON");
        }
        if (!(parsed instanceof Map<?, ?>)) {
            throw badFeed("ожидался объект");
        }
        final Map<String, Object> root = JsonValues.toJsonObject(parsed);
        // The format marker must be exactly this string.
        if (!"cp-catalog-feed".equals(root.get("format"))) {
            throw badFeed("это не лента каталога");
        }
        final Long version = toExactLong(root.get("v"));
        // A missing or non-integral v, or any value other than 1, is reported as a newer feed
        // version with 409 instead of the 400 that badFeed returns.
        if (version == null || version != 1) {
            throw new ApiException(
                409, "catalog_feed_version", "Лента новой версии. Обновите программу на сервере"
            );
        }
        final Long seq = toExactLong(root.get("seq"));
        final Long issued = toExactLong(root.get("issued"));
        final Long expires = toExactLong(root.get("expires"));
        // With issued = 1,000, expires may reach 2,679,400; one second more is rejected, and
        // expires equal to issued is rejected too.
        if (seq == null || seq < 1 || issued == null || issued < 1
            || expires == null || expires <= issued || expires - issued > MAX_SPAN_SECONDS) {
            throw badFeed("неверные seq, issued или expires");
        }
        final Object plugins = root.get("plugins");
        if (!(plugins instanceof Map<?, ?>)) {
            throw badFeed("нет plugins");
        }
        final Map<?, ?> rawPlugins = (Map<?, ?>) plugins;
        // The count includes entries from every source, not only those that end up in the index.
        if (rawPlugins.size() > MAX_PLUGINS) {
            throw badFeed("слишком много плагинов");
        }
        final Map<String, PluginEntry> entries = new LinkedHashMap<>();
        for (final Map.Entry<String, Object> entry : JsonValues.toJsonObject(rawPlugins).entrySet()) {
            final String project = entry.getKey();
            if (!PROJECT_PATTERN.matcher(project).matches()) {
                throw badFeed("неверный id плагина " + project);
            }
            final PluginEntry parsedEntry = parsePlugin(project, entry.getValue());
            // Индекс ведётся по id проекта Modrinth; записи без него в индекс не попадают.
            if (parsedEntry.projectId() != null
                && entries.put(parsedEntry.projectId(), parsedEntry) != null) {
                throw badFeed("проект Modrinth указан дважды: " + parsedEntry.projectId());
            }
        }
        // The plugins count is the size of the raw map, so status also counts non-Modrinth entries
        // that never reach the index.
        return new FeedSnapshot(
            seq, issued, expires, Hashes.sha256Hex(raw), Map.copyOf(entries), rawPlugins.size()
        );
    }

    private static PluginEntry parsePlugin(final String project, final Object value) {
        if (!(value instanceof Map<?, ?>)) {
            throw badFeed("плагин " + project + " не объект");
        }
        final Map<String, Object> object = JsonValues.toJsonObject(value);
        // name is required, non-blank and at most 200 characters.
        final String name = parseBoundedString(object.get("name"), 200, "name у " + project);
        final Object sourceValue = object.get("source");
        if (!(sourceValue instanceof String source) || !SOURCES.contains(source)) {
            throw badFeed("неверный source у " + project);
        }
        String projectId = null;
        // Only Modrinth entries carry a project id; for the other sources it stays null, so the
        // entry is left out of the index.
        if ("modrinth".equals(source)) {
            final Object id = object.get("project");
            if (!(id instanceof String identifier) || !TOKEN_PATTERN.matcher(identifier).matches()) {
                throw badFeed("неверный project у " + project);
            }
            projectId = identifier;
        }
        final List<CatalogVersion> verified = new ArrayList<>();
        // A missing verified list counts as empty; at most 64 releases are allowed.
        final Object rawVerified = object.getOrDefault("verified", List.of());
        if (!(rawVerified instanceof List<?>) || ((List<?>) rawVerified).size() > MAX_VERIFIED) {
            throw badFeed("неверный verified у " + project);
        }
        final Set<String> verifiedVersions = new HashSet<>();
        for (final Object rawVersion : (List<?>) rawVerified) {
            // Version syntax depends on the source: TOKEN_PATTERN for Modrinth, VERSION_PATTERN
            // otherwise.
            final CatalogVersion parsed = parseRelease(project, rawVersion, "modrinth".equals(source));
            if (!verifiedVersions.add(parsed.version())) {
                throw badFeed("версия указана дважды у " + project);
            }
            verified.add(parsed);
        }
        final List<BadRecord> bad = new ArrayList<>();
        // A missing bad list counts as empty; at most 256 records are allowed.
        final Object rawBad = object.getOrDefault("bad", List.of());
        if (!(rawBad instanceof List<?>) || ((List<?>) rawBad).size() > MAX_BAD) {
            throw badFeed("неверный bad у " + project);
        }
        final Set<String> badVersions = new HashSet<>();
        for (final Object item : (List<?>) rawBad) {
            if (!(item instanceof Map<?, ?>)) {
                throw badFeed("запись bad у " + project + " не объект");
            }
            final Map<String, Object> record = JsonValues.toJsonObject(item);
            final String version = parseVersion(record.get("version"), "modrinth".equals(source), project);
            // Версия не может быть одновременно проверенной и в чёрном списке.
            if (verifiedVersions.contains(version)) {
                throw badFeed("версия одновременно проверена и в чёрном списке у " + project);
            }
            if (!badVersions.add(version)) {
                throw badFeed("версия дважды в чёрном списке у " + project);
            }
            final Object severity = record.get("severity");
            if (!(severity instanceof String severityText) || !SEVERITIES.contains(severityText)) {
                throw badFeed("неверный severity у " + project);
            }
            // number is optional here. When absent or null it becomes "", but when present it must
            // be non-blank and at most 128 characters.
            final String number = record.get("number") == null
                ? ""
                : parseBoundedString(record.get("number"), 128, "number у " + project);
            // reason is required, with 4,000 characters at most.
            bad.add(new BadRecord(version, number, severityText, parseBoundedString(
                record.get("reason"), 4000, "reason у " + project
            )));
        }
        // Immutable copies are stored, so the snapshot cannot change after parsing.
        return new PluginEntry(project, name, source, projectId, List.copyOf(verified), List.copyOf(bad));
    }

    private static CatalogVersion parseRelease(
        final String project,
        final Object value,
        final boolean modrinthSource
    ) {
        if (!(value instanceof Map<?, ?>)) {
            throw badFeed("запись verified у " + project + " не объект");
        }
        final Map<String, Object> object = JsonValues.toJsonObject(value);
        final String version = parseVersion(object.get("version"), modrinthSource, project);
        // Unlike in bad records, number is required for verified releases.
        final String modrinthNumber = parseBoundedString(
            object.get("number"), 128, "number у " + project
        );
        final Instant published;
        try {
            // A missing field becomes the text "null", which fails Instant.parse and so reports a
            // bad published field.
            published = Instant.parse(String.valueOf(object.get("published")));
        } catch (RuntimeException exception) {
            throw badFeed("неверный published у " + project);
        }
        // From 1 to 200 entries, each matching MC_PATTERN.
        final List<String> minecraft = parseStringList(
            object.get("mc"), MC_PATTERN, 200, "mc у " + project
        );
        // From 1 to 7 entries. A null pattern skips the per-item check, so membership in LOADERS
        // is tested on the next line instead.
        final List<String> loaders = parseStringList(
            object.get("loaders"), null, LOADERS.size(), "loaders у " + project
        );
        if (!LOADERS.containsAll(loaders)) {
            throw badFeed("неизвестное ядро у " + project);
        }
        final Object sha256 = object.get("sha256");
        // SHA-256 is required for every source.
        final String sha256Value = sha256 instanceof String hash
            && SHA256_PATTERN.matcher(hash).matches() ? hash : null;
        if (sha256Value == null) {
            throw badFeed("нет sha256 у " + project);
        }
        final Object sha512 = object.get("sha512");
        final String sha512Value = sha512 instanceof String hash
            && SHA512_PATTERN.matcher(hash).matches() ? hash : null;
        // SHA-512 is required only for Modrinth releases; for other sources it may stay null in
        // CatalogVersion.
        if (modrinthSource && sha512Value == null) {
            throw badFeed("нет sha512 у " + project);
        }
        final Long size = toExactLong(object.get("size"));
        // Size must be from 1 byte up to 64 MiB, which is 67,108,864 bytes.
        if (size == null || size < 1 || size > (64 * 1024 * 1024)) {
            throw badFeed("неверный size у " + project);
        }
        return new CatalogVersion(
            version, modrinthNumber, published, minecraft, loaders, sha512Value, sha256Value, size
        );
    }

    private static String parseVersion(final Object value, final boolean modrinthSource, final String project) {
        if (value instanceof String text && (modrinthSource ? TOKEN_PATTERN : VERSION_PATTERN)
            .matcher(text).matches()) {
            return text;
        }
        throw badFeed("неверный version у " + project);
    }

    private static List<String> parseStringList(
        final Object value,
        final Pattern pattern,
        final int maximum,
        final String field
    ) {
        // Rejects anything that is not a list, an empty list, or a list longer than maximum.
        if (!(value instanceof List<?>) || ((List<?>) value).isEmpty() || ((List<?>) value).size() > maximum) {
            throw badFeed("неверный список " + field);
        }
        final List<String> result = new ArrayList<>();
        for (final Object item : (List<?>) value) {
            if (!(item instanceof String text) || (pattern != null && !pattern.matcher(text).matches())) {
                throw badFeed("неверное значение в " + field);
            }
            result.add(text);
        }
        return List.copyOf(result);
    }

    private static String parseBoundedString(
        final Object value,
        final int maximum,
        final String field
    ) {
        // Length is counted in UTF-16 chars, and strings made only of whitespace are refused.
        if (!(value instanceof String text) || text.isBlank() || text.length() > maximum) {
            throw badFeed("неверное поле " + field);
        }
        return text;
    }

    /**
     * Every structural problem maps to 400 with code catalog_feed_format and a reason naming the
     * field and plugin.
     */
    private static ApiException badFeed(final String reason) {
        return new ApiException(400, "catalog_feed_format", "Лента повреждена: " + reason);
    }

    /**
     * Goes through BigDecimal so 5.0 gives 5, 5.5 gives null, and values outside the long range or
     * NaN give null, instead of being silently truncated.
     */
    private static Long toExactLong(final Object value) {
        if (!(value instanceof Number number)) {
            return null;
        }
        try {
            return new BigDecimal(number.toString()).longValueExact();
        } catch (ArithmeticException | NumberFormatException exception) {
            return null;
        }
    }

    /** One accepted feed: its numbers, the SHA-256 of its signed bytes and its entries by Modrinth project. */
    private record FeedSnapshot(long seq, long issued, long expires, String rawSha256,
                                Map<String, PluginEntry> entries, int plugins) {
    }

    /** One plugin of the feed; projectId is null for sources other than Modrinth. */
    private record PluginEntry(String project, String name, String source, String projectId,
                               List<CatalogVersion> verified, List<BadRecord> bad) {
    }
}
