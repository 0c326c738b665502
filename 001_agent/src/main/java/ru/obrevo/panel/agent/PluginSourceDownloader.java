/*
 * Proxies a narrow set of Modrinth API calls and installs plugin JARs from Modrinth into a server.
 * modrinthRequest checks an endpoint against an allowlist and returns the parsed JSON. download
 * uses it to load version metadata and checks that version against the server's loader and game
 * version. It then streams the chosen JAR to a temp file under a disk-space reservation, verifies
 * its SHA-512, and passes it to PluginUploader through the start, chunk and finish calls in that
 * order. installedPlugins lists a server's enabled plugins with SHA-1, SHA-256 and SHA-512 hashes,
 * so they can be matched against Modrinth file hashes.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PluginSourceDownloader
{
    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final int RESPONSE_TIMEOUT_SECONDS = 120;
    /**
     * Hard upper bound on a downloaded JAR. download also uses it to check the declared size, and
     * checkDiskSpace rechecks it.
     */
    private static final long MAX_PLUGIN_BYTES = 64L * 1024 * 1024;
    /**
     * Cap on a Modrinth API response body. modrinthRequest reads at most one byte more than this
     * so it can tell when a response is oversized.
     */
    private static final long MAX_API_BYTES = 4L * 1024 * 1024;
    private static final String DEFAULT_USER_AGENT = "ExampleVendor/CloudPanel/1.7.0";
    private static final String USER_AGENT_PATTERN = "ExampleVendor/CloudPanel/[A-Za-z0-9.+_-]{1,40}";
    /**
     * Accepts a single project path or its version listing, for example /v2/project/abc_1 or
     * /v2/project/abc_1/version, but nothing deeper.
     */
    private static final Pattern MODRINTH_GET_PROJECT = Pattern.compile("/v2/project/[A-Za-z0-9_-]+(?:/version)?");
    private static final Pattern MODRINTH_GET_VERSION = Pattern.compile("/v2/version/[A-Za-z0-9_-]+");

    /**
     * Bytes promised to downloads that are still running, counted as twice each JAR size. It is
     * read and changed only inside the synchronized reserve and release methods.
     */
    private long reservedBytes;
    private final PathGuard pathGuard;
    private final ServerDiscovery servers;
    private final PluginUploader uploader;
    private final Path sourceDir;
    /**
     * Redirects are never followed, so a 3xx reply from the API or the CDN shows up as a non-200
     * status and is rejected, instead of being fetched from a host that was never validated.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    PluginSourceDownloader(PathGuard pathGuard, ServerDiscovery servers, PluginUploader uploader, Path stateDir) throws IOException
    {
        this.pathGuard = pathGuard;
        this.servers = servers;
        this.uploader = uploader;
        sourceDir = stateDir.resolve("plugin-source-downloads");
        Files.createDirectories(sourceDir);
        // Checked after createDirectories, so an existing symlink in place of the directory is
        // refused before any file is listed or deleted through it.
        if (Files.isSymbolicLink(sourceDir))
        {
            throw new IOException("Source directory is a symlink");
        }
        try (var entries = Files.list(sourceDir))
        {
            // Remove only names produced by this component, using NOFOLLOW_LINKS.
            for (Path entry : entries.toList())
            {
                // The pattern covers names made by Files.createTempFile(sourceDir, "source-",
                // ".jar") in download, so leftovers from an earlier run are cleared at startup.
                if (entry.getFileName().toString().matches("source-[a-zA-Z0-9-]+\\.jar")
                    && Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS))
                {
                    Files.delete(entry);
                }
            }
        }
    }

    /**
     * Builds the full API URI by appending the endpoint to the fixed /v2 base. It then accepts
     * only GET on search, project and version paths, or POST on version_files. A query string is
     * allowed because only the parsed path is matched, so "/search?query=x" gives path /v2/search
     * and passes.
     */
    private static URI modrinthUri(String endpoint, String method)
    {
        // Control characters, backslashes and fragments are refused before parsing, so what
        // URI.create sees is the same string that gets checked.
        if (endpoint == null || endpoint.length() > 8192 || endpoint.indexOf('#') >= 0
            || endpoint.indexOf('\\') >= 0 || endpoint.chars().anyMatch(ch -> ch < 0x20))
        {
            throw ApiException.badRequest("Неверный путь Modrinth");
        }
        URI uri;
        try
        {
            uri = URI.create("https://api.modrinth.com/v2" + endpoint);
        }
        catch (IllegalArgumentException exception)
        {
            throw ApiException.badRequest("Неверный путь Modrinth");
        }
        String path = uri.getPath();
        boolean allowed = method.equals("GET") && (path.equals("/v2/search")
                || MODRINTH_GET_PROJECT.matcher(path).matches()
                || MODRINTH_GET_VERSION.matcher(path).matches())
            || method.equals("POST") && path.equals("/v2/version_files");
        // Confirms the parsed URI still targets the API host on the default port with no user
        // info, whatever the appended endpoint contained.
        if (!allowed || !"api.modrinth.com".equals(uri.getHost())
            || uri.getPort() >= 0 || uri.getUserInfo() != null)
        {
            throw ApiException.badRequest("Этот метод Modrinth не разрешён");
        }
        return uri;
    }

    /**
     * Sends one allowlisted request with a validated User-Agent and returns the parsed JSON. A 404
     * or 429 is passed on with its own status, and any other non-200 status becomes a 502.
     */
    Object modrinthRequest(Map<?, ?> body) throws IOException, InterruptedException
    {
        String endpoint = JsonValues.requireString(body, "path", true);
        String method = body.get("method") instanceof String value ? value : "GET";
        URI requestedUri = modrinthUri(endpoint, method);
        String userAgent = body.get("userAgent") instanceof String value ? value : DEFAULT_USER_AGENT;
        if (!userAgent.matches(USER_AGENT_PATTERN))
        {
            throw ApiException.badRequest("Неверный User-Agent");
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(requestedUri)
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", userAgent)
            .header("Accept", "application/json");
        if (method.equals("POST"))
        {
            // A POST body must name sha1 or sha512 and carry at most 200 hex hashes of the
            // matching length, 40 or 128 characters. Anything else is rejected before the request
            // is sent.
            Map payload = JsonValues.toJsonObject(body.get("body"));
            if (!List.of("sha1", "sha512").contains(payload.get("algorithm"))
                || !(payload.get("hashes") instanceof List hashes)
                || hashes.size() > 200
                || hashes.stream().anyMatch(hash -> !(hash instanceof String text
                    && text.matches(payload.get("algorithm").equals("sha1") ? "[a-fA-F0-9]{40}" : "[a-fA-F0-9]{128}"))))
            {
                throw ApiException.badRequest("Неверные хеши Modrinth");
            }
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.serialize(payload)));
        }
        else
        {
            request.GET();
        }

        HttpResponse<InputStream> result = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream stream = result.body())
        {
            // The status is checked inside the try-with-resources so the response stream is closed
            // on every error path.
            if (result.statusCode() == 404)
            {
                throw new ApiException(404, "modrinth_not_found", "Ресурс не найден на Modrinth");
            }
            if (result.statusCode() == 429)
            {
                throw new ApiException(429, "modrinth_limit", "Modrinth просит подождать. Повторите позже");
            }
            if (result.statusCode() != 200)
            {
                throw new ApiException(502, "modrinth", "Modrinth ответил: " + result.statusCode());
            }

            // Read one byte past the limit to detect oversized responses.
            byte[] encoded = stream.readNBytes((int) MAX_API_BYTES + 1);
            if (encoded.length > MAX_API_BYTES)
            {
                throw new ApiException(502, "modrinth", "Слишком большой ответ Modrinth");
            }
            return Json.parse(new String(encoded, StandardCharsets.UTF_8));
        }
    }

    /**
     * Public entry that loads version metadata with the default User-Agent. download calls
     * loadVersion directly so that its own User-Agent is sent.
     */
    Map version(String versionId) throws IOException, InterruptedException
    {
        return loadVersion(versionId, null);
    }

    private Map loadVersion(String versionId, String userAgent) throws IOException, InterruptedException
    {
        // The id is limited to characters that cannot add path segments, so "/version/" + id
        // always matches MODRINTH_GET_VERSION.
        if (versionId == null || !versionId.matches("[A-Za-z0-9_-]{1,128}"))
        {
            throw ApiException.badRequest("Неверная версия Modrinth");
        }
        return JsonValues.toJsonObject(modrinthRequest(userAgent == null
            ? Map.of("path", "/version/" + versionId)
            : Map.of("path", "/version/" + versionId, "userAgent", userAgent)));
    }

    /**
     * Installs one Modrinth file into a server. The caller names the file by its SHA-512, and the
     * URL, name and size are taken only from the version metadata fetched here, never from the
     * request body.
     */
    Map download(Map<?, ?> body) throws IOException, InterruptedException, NoSuchAlgorithmException
    {
        String server = JsonValues.requireString(body, "server", true);
        String versionId = JsonValues.requireString(body, "versionId", true);
        // Lowercased because hash() returns lowercase hex, and the final comparison is an exact
        // string match.
        String sha512 = JsonValues.requireString(body, "sha512", true).toLowerCase(Locale.ROOT);
        if (!sha512.matches("[a-f0-9]{128}"))
        {
            throw ApiException.badRequest("Не указан SHA-512 Modrinth");
        }
        String userAgent = body.get("userAgent") instanceof String value ? value : DEFAULT_USER_AGENT;
        if (!userAgent.matches(USER_AGENT_PATTERN))
        {
            throw ApiException.badRequest("Неверный User-Agent");
        }
        Map version = loadVersion(versionId, userAgent);
        ServerInfo target = servers.findServer(server);
        if (!(version.get("loaders") instanceof List loaders) || !loaderMatches(loader(target), loaders))
        {
            throw new ApiException(409, "plugin_platform", "Эта версия не подходит ядру сервера");
        }
        String gameVersion = gameVersion(target);
        // A blank game version means version_history.json gave none, so the game-version check is
        // skipped and only the loader check applies.
        if (!gameVersion.isBlank()
            && (!(version.get("game_versions") instanceof List gameVersions) || !gameVersions.contains(gameVersion)))
        {
            throw new ApiException(409, "game_version", "Эта версия плагина не подходит версии игры " + gameVersion);
        }
        if (!(version.get("files") instanceof List files))
        {
            throw ApiException.badRequest("В версии нет JAR");
        }
        Map selected = null;
        // The loop does not stop at the first match, so if several entries share the hash, the
        // last one is used.
        for (Object entry : files)
        {
            Map file = JsonValues.toJsonObject(entry);
            if (file.get("hashes") instanceof Map hashes && sha512.equals(hashes.get("sha512")))
            {
                selected = file;
            }
        }
        if (selected == null)
        {
            throw ApiException.badRequest("Файл не принадлежит выбранной версии Modrinth");
        }
        String fileName = JsonValues.requireString(selected, "filename", true);
        URI downloadUri = cdnUri(JsonValues.requireString(selected, "url", true));
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".jar"))
        {
            throw ApiException.badRequest("Выберите JAR-плагин");
        }
        if (!(selected.get("size") instanceof Number sizeValue)
            || sizeValue.longValue() < 1L || sizeValue.longValue() > MAX_PLUGIN_BYTES)
        {
            throw ApiException.badRequest("JAR должен быть до 64 МиБ");
        }
        long size = sizeValue.longValue();

        // Reserves space before the temp file exists. Each path after this point must call release
        // exactly once, which the creation catch below and the finally block do.
        reserve(size);
        Path temp;
        try
        {
            temp = Files.createTempFile(sourceDir, "source-", ".jar");
        }
        catch (IOException exception)
        {
            release(size);
            throw exception;
        }
        String uploadId = null;
        try
        {
            HttpRequest request = HttpRequest.newBuilder(downloadUri)
                .timeout(Duration.ofSeconds(RESPONSE_TIMEOUT_SECONDS))
                .header("User-Agent", userAgent)
                .GET()
                .build();
            HttpResponse<InputStream> result = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream stream = result.body(); OutputStream output = Files.newOutputStream(temp))
            {
                if (result.statusCode() != 200)
                {
                    throw new ApiException(502, "modrinth_download", "Не удалось скачать JAR: " + result.statusCode());
                }
                byte[] buffer = new byte[65536];
                long total = 0L;
                int read;
                while ((read = stream.read(buffer)) != -1)
                {
                    total += read;
                    // Stops as soon as the stream goes past the declared size. For example, with a
                    // declared size of 1000, a 1200-byte body fails at the chunk that crosses
                    // 1000, while a 900-byte body ends the loop and then fails the total != size
                    // check.
                    if (total > size || total > MAX_PLUGIN_BYTES)
                    {
                        throw ApiException.badRequest("Размер JAR не совпал");
                    }
                    output.write(buffer, 0, read);
                }
                if (total != size)
                {
                    throw ApiException.badRequest("JAR скачан не полностью");
                }
            }
            // The hash is computed from the bytes on disk after the write streams are closed, so
            // it covers exactly what will be uploaded.
            if (!sha512.equals(hash(temp, "SHA-512")))
            {
                throw new ApiException(409, "source_sha512", "SHA-512 JAR не совпал. Установка отменена");
            }

            // The uploader gets the file's SHA-256, then chunks of PluginUploader.CHUNK bytes at
            // increasing offsets, then a finish call. A failure partway through reaches the catch
            // below, which cancels the upload.
            uploadId = String.valueOf(uploader.startUpload(Map.of("server", server, "filename", fileName,
                "size", Files.size(temp), "sha256", Hashes.fileSha256(temp))).get("id"));
            long offset = 0L;
            try (InputStream stream = Files.newInputStream(temp))
            {
                byte[] chunk;
                while ((chunk = stream.readNBytes(PluginUploader.CHUNK)).length > 0)
                {
                    uploader.uploadChunk(Map.of("id", uploadId, "offset", offset,
                        "b64", Base64.getEncoder().encodeToString(chunk)));
                    offset += chunk.length;
                }
            }
            Map installed = uploader.finishUpload(Map.of("id", uploadId));
            installed.put("sha512", sha512);
            installed.put("source", "modrinth");
            installed.put("projectId", version.get("project_id"));
            installed.put("versionId", versionId);
            return installed;
        }
        catch (Exception exception)
        {
            // Cancel errors are swallowed so that the original exception is the one that reaches
            // the caller.
            if (uploadId != null)
            {
                try
                {
                    uploader.cancelUpload(Map.of("id", uploadId));
                }
                catch (Exception ignored)
                {
                }
            }
            throw exception;
        }
        finally
        {
            // The nested finally makes release run even if deleting the temp file throws, so
            // reservedBytes never keeps a stale reservation.
            try
            {
                Files.deleteIfExists(temp);
            }
            finally
            {
                release(size);
            }
        }
    }

    // Requires room for the download and its uploaded copy plus 128 MiB headroom.
    private static void checkDiskSpace(long usableBytes, long size, long reserved)
    {
        if (size < 1L || size > MAX_PLUGIN_BYTES)
        {
            throw ApiException.badRequest("JAR должен быть до 64 МиБ");
        }
        // The shift doubles the size, matching what reserve adds. For example, a 10 MiB JAR with
        // 20 MiB already reserved needs 20 + 20 + 128 = 168 MiB of usable space.
        if (usableBytes < reserved + (size << 1) + 134217728L)
        {
            throw new ApiException(507, "disk",
                "Недостаточно места для скачивания и проверки JAR. Освободите место на диске сервера");
        }
    }

    /**
     * Checks free space and adds the reservation under one lock, so two downloads running at once
     * cannot both pass the check against the same free space.
     */
    private synchronized void reserve(long size) throws IOException
    {
        checkDiskSpace(Files.getFileStore(sourceDir).getUsableSpace(), size, reservedBytes);
        reservedBytes += size << 1;
    }

    private synchronized void release(long size)
    {
        reservedBytes -= size << 1;
    }

    /**
     * Only https URLs on cdn.modrinth.com with the default port, no user info or fragment, and a
     * /data/ path ending in .jar are accepted as download targets.
     */
    private static URI cdnUri(String url)
    {
        URI uri;
        try
        {
            uri = URI.create(url);
        }
        catch (Exception exception)
        {
            throw ApiException.badRequest("Неверный адрес JAR");
        }
        if (!"https".equals(uri.getScheme()) || !"cdn.modrinth.com".equals(uri.getHost()) || uri.getPort() != -1
            || uri.getUserInfo() != null || uri.getFragment() != null || !uri.getPath().startsWith("/data/")
            || !uri.getPath().endsWith(".jar"))
        {
            throw ApiException.badRequest("JAR должен находиться на официальном CDN Modrinth");
        }
        return uri;
    }

    Map installedPlugins(String server) throws IOException, NoSuchAlgorithmException
    {
        ServerInfo target = servers.findServer(server);
        Path pluginsDir = pathGuard.checkInside(target.directory().resolve("plugins"));
        List plugins = new ArrayList<>();
        // Only entries whose file is a regular file, not a symlink, are reported. Each entry is
        // copied into a new map before the hashes are added.
        for (Map plugin : (List<Map>) PluginLoader.readEnabledPlugins(pluginsDir, target.type()))
        {
            Map entry = new LinkedHashMap<>(plugin);
            Path file = pathGuard.checkInside(pluginsDir.resolve(String.valueOf(plugin.get("file"))));
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
            {
                entry.put("sha1", hash(file, "SHA-1"));
                entry.put("sha256", Hashes.fileSha256(file));
                entry.put("sha512", hash(file, "SHA-512"));
                plugins.add(entry);
            }
        }
        return Map.of("plugins", plugins, "loader", loader(target), "gameVersion", gameVersion(target));
    }

    /**
     * Some platforms also run plugins built for the ones they derive from. For example, loader
     * "paper" accepts a version listing only "spigot", but loader "spigot" rejects one listing
     * only "paper". Any other loader must appear exactly.
     */
    static boolean loaderMatches(String loader, List loaders)
    {
        switch (loader)
        {
            case "purpur":
                return loaders.stream().anyMatch(item -> List.of("purpur", "paper", "spigot", "bukkit").contains(item));
            case "paper":
                return loaders.stream().anyMatch(item -> List.of("paper", "spigot", "bukkit").contains(item));
            case "spigot":
                return loaders.contains("spigot") || loaders.contains("bukkit");
            default:
                return loaders.contains(loader);
        }
    }

    /**
     * The order of checks matters because a software string can contain several names. Folia is
     * tested first, then purpur, spigot and bukkit. Otherwise the server type is used, with
     * "bungee" mapped to "bungeecord".
     */
    static String loader(ServerInfo target)
    {
        String software = target.software().toLowerCase(Locale.ROOT);
        if (software.contains("folia"))
        {
            return "folia";
        }
        if (software.contains("purpur"))
        {
            return "purpur";
        }
        if (software.contains("spigot"))
        {
            return "spigot";
        }
        if (software.contains("bukkit"))
        {
            return "bukkit";
        }
        if (target.type().equals("bungee"))
        {
            return "bungeecord";
        }
        return target.type();
    }

    /**
     * Returns an empty string when the history file is missing, a symlink, 64 KiB or larger,
     * unparsable, or lacks a "(MC: ...)" marker. Callers treat an empty string as an unknown
     * version.
     */
    static String gameVersion(ServerInfo target) throws IOException
    {
        Path history = target.directory().resolve("version_history.json");
        if (!Files.isRegularFile(history, LinkOption.NOFOLLOW_LINKS) || Files.size(history) >= 65536L)
        {
            return "";
        }
        try
        {
            if (!(JsonValues.toJsonObject(Json.parse(Files.readString(history))).get("currentVersion") instanceof String current))
            {
                return "";
            }
            // Extracts the Minecraft version from the "(MC: x.y.z)" marker.
            Matcher matcher = Pattern.compile("\\(MC: ((?:1|[2-9]\\d)\\.\\d+(?:\\.\\d+)?)\\)").matcher(current);
            if (!matcher.find())
            {
                return "";
            }
            return matcher.group(1);
        }
        catch (RuntimeException exception)
        {
            return "";
        }
    }

    /**
     * Streams the file in 64 KiB blocks and returns the digest as lowercase hex, the form that
     * download compares against.
     */
    static String hash(Path file, String algorithm) throws IOException, NoSuchAlgorithmException
    {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream stream = Files.newInputStream(file))
        {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = stream.read(buffer)) != -1)
            {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
