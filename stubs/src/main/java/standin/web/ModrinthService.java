// Stand-in for Modrinth: the API (api.modrinth.com/v2) the agent's plugin search, download and update checks call,
// and the CDN (cdn.modrinth.com) the plugin jars come from. Its projects are the plugin jars of the stand-in's folder.
package standin.web;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Each jar of the folder whose plugin.yml (or paper-plugin.yml) has a name and a version is one version of the project
 * of that name. The project's id is the 8 hex digits of its lower-case name's Java hash code, its slug that name;
 * the version's id is the first 8 hex digits of the jar's SHA-1, its number the descriptor's version, its publishing
 * date the jar's modification time, its game versions the descriptor's api-version, its loaders paper, spigot and
 * bukkit (paper only for a paper-plugin.yml), and its dependencies the depend and softdepend names that are projects
 * here. Sizes and hashes are computed from the files. Search matches the query in the project name and ignores facets.
 */
final class ModrinthService implements Service {
    static final String API = "api.modrinth.com";
    static final String CDN = "cdn.modrinth.com";
    private static final Pattern PROJECT = Pattern.compile("/v2/project/([A-Za-z0-9_-]+)(/version)?");
    private static final Pattern VERSION = Pattern.compile("/v2/version/([A-Za-z0-9_-]+)");

    private final FileShelf files;
    private final Gson gson = new Gson();

    /** One jar of the folder: the project it belongs to and the version it is, as the API answers it. */
    private record Release(String title, String projectId, Map<String, Object> version) {
        @SuppressWarnings("unchecked")
        Map<String, Object> file() {
            return ((List<Map<String, Object>>) version.get("files")).get(0);
        }

        String published() {
            return (String) version.get("date_published");
        }
    }

    ModrinthService(FileShelf files) {
        this.files = files;
    }

    @Override
    public String name() {
        return "modrinth";
    }

    @Override
    public List<String> hosts() {
        return List.of(API, CDN);
    }

    @Override
    public void handle(Request request) throws IOException {
        String path = request.path();
        boolean get = request.method().equals("GET");
        Matcher project = PROJECT.matcher(path);
        Matcher version = VERSION.matcher(path);
        if (request.host().equals(CDN)) {
            cdn(request, path);
        } else if (get && path.equals("/v2/search")) {
            // Unlike Modrinth, which caps limit at 100, the limit here has no upper bound. A
            // negative offset or limit is raised to 0, and one that does not parse falls back to
            // the default.
            request.json(200, search(request.param("query"), number(request.param("offset"), 0),
                    number(request.param("limit"), 10)));
        } else if (get && project.matches()) {
            List<Release> releases = releases().stream()
                    .filter(r -> r.projectId().equals(project.group(1)) || r.title().equalsIgnoreCase(project.group(1)))
                    .toList();
            if (releases.isEmpty()) {
                notFound(request);
            } else if (project.group(2) == null) {
                request.json(200, project(releases));
            } else {
                // The featured parameter Modrinth also accepts on this route is ignored here. Only
                // game_versions and loaders filter the list.
                request.json(200, versions(releases, list(request.param("game_versions")), list(request.param("loaders"))));
            }
        } else if (get && version.matches()) {
            Release release = releases().stream().filter(r -> r.version().get("id").equals(version.group(1)))
                    .findFirst().orElse(null);
            if (release == null) notFound(request);
            else request.json(200, release.version());
        } else if (request.method().equals("POST") && path.equals("/v2/version_files")) {
            versionFiles(request);
        } else {
            notFound(request);
        }
    }

    /** {@code GET cdn.modrinth.com/data/<project>/versions/<version>/<file name>}: the jar's bytes. */
    private void cdn(Request request, String path) throws IOException {
        for (Release release : releases()) {
            Map<String, Object> file = release.file();
            if (path.equals("/data/" + release.projectId() + "/versions/" + release.version().get("id") + "/"
                    + file.get("filename"))) {
                files.send(request, (String) file.get("filename"));
                return;
            }
        }
        notFound(request);
    }

    /**
     * The index parameter that orders Modrinth's results (relevance, downloads, newest and so on)
     * is not read here. Hits come in the order the folder first lists each project's jars.
     */
    private Map<String, Object> search(String query, int offset, int limit) throws IOException {
        Map<String, List<Release>> projects = new LinkedHashMap<>();
        for (Release release : releases()) {
            if (query == null || release.title().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
                projects.computeIfAbsent(release.projectId(), id -> new ArrayList<>()).add(release);
            }
        }
        List<Map<String, Object>> hits = new ArrayList<>();
        for (List<Release> releases : projects.values()) {
            Map<String, Object> project = project(releases);
            Map<String, Object> hit = new LinkedHashMap<>();
            hit.put("project_id", project.get("id"));
            hit.put("project_type", "mod");
            hit.put("slug", project.get("slug"));
            hit.put("title", project.get("title"));
            // Description and downloads are fixed values here ("" and 0), where Modrinth gives the
            // project's summary and its real download count.
            hit.put("description", "");
            hit.put("categories", project.get("loaders"));
            hit.put("versions", project.get("game_versions"));
            hit.put("downloads", 0);
            hit.put("latest_version", newestFirst(releases).get(0).version().get("id"));
            hit.put("date_modified", project.get("updated"));
            hits.add(hit);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("hits", hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size())));
        result.put("offset", offset);
        result.put("limit", limit);
        result.put("total_hits", hits.size());
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> project(List<Release> releases) {
        Set<Object> loaders = new LinkedHashSet<>();
        Set<Object> gameVersions = new LinkedHashSet<>();
        List<Object> versions = new ArrayList<>();
        List<Release> newest = newestFirst(releases);
        for (Release release : newest) {
            loaders.addAll((List<Object>) release.version().get("loaders"));
            gameVersions.addAll((List<Object>) release.version().get("game_versions"));
            versions.add(0, release.version().get("id"));
        }
        Map<String, Object> project = new LinkedHashMap<>();
        project.put("id", releases.get(0).projectId());
        project.put("slug", releases.get(0).title().toLowerCase(Locale.ROOT));
        project.put("project_type", "mod");
        project.put("title", releases.get(0).title());
        project.put("description", "");
        project.put("loaders", List.copyOf(loaders));
        project.put("game_versions", List.copyOf(gameVersions));
        project.put("versions", versions);
        project.put("published", newest.get(newest.size() - 1).published());
        project.put("updated", newest.get(0).published());
        return project;
    }

    /** The project's versions for any of the game versions and loaders asked (null: any), newest first. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> versions(List<Release> releases, List<Object> gameVersions,
                                                      List<Object> loaders) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Release release : newestFirst(releases)) {
            Map<String, Object> version = release.version();
            if ((gameVersions == null || ((List<Object>) version.get("game_versions")).stream().anyMatch(gameVersions::contains))
                    && (loaders == null || ((List<Object>) version.get("loaders")).stream().anyMatch(loaders::contains))) {
                found.add(version);
            }
        }
        return found;
    }

    /** {@code POST /v2/version_files {hashes, algorithm}}: each known hash to the version its file belongs to. */
    @SuppressWarnings("unchecked")
    private void versionFiles(Request request) throws IOException {
        Map<String, Object> body;
        try {
            body = gson.fromJson(new String(request.body(), StandardCharsets.UTF_8), Map.class);
        } catch (JsonParseException e) {
            body = null;
        }
        if (body == null || !(body.get("hashes") instanceof List<?> hashes)
                || !List.of("sha1", "sha512").contains(body.get("algorithm"))) {
            request.json(400, Map.of("error", "invalid_input", "description", "hashes and algorithm (sha1, sha512) are needed"));
            return;
        }
        Map<String, Object> found = new LinkedHashMap<>();
        for (Release release : releases()) {
            Object hash = ((Map<String, Object>) release.file().get("hashes")).get(body.get("algorithm"));
            if (hashes.contains(hash)) found.putIfAbsent((String) hash, release.version());
        }
        request.json(200, found);
    }

    /** Every jar of the folder with a descriptor naming it and its version. */
    private List<Release> releases() throws IOException {
        record Jar(Map<String, Object> file, Map<String, String> descriptor) {
        }
        List<Jar> jars = new ArrayList<>();
        Map<String, String> projectIds = new LinkedHashMap<>();
        for (Map<String, Object> file : files.list()) {
            String fileName = (String) file.get("name");
            Map<String, String> descriptor = fileName.endsWith(".jar") ? descriptor(files.find(fileName)) : null;
            if (descriptor == null) continue;
            jars.add(new Jar(file, descriptor));
            String title = descriptor.get("name");
            projectIds.put(title.toLowerCase(Locale.ROOT), String.format("%08x", title.toLowerCase(Locale.ROOT).hashCode()));
        }
        List<Release> releases = new ArrayList<>();
        for (Jar entry : jars) {
            Map<String, Object> file = entry.file();
            String fileName = (String) file.get("name");
            Map<String, String> descriptor = entry.descriptor();
            String projectId = projectIds.get(descriptor.get("name").toLowerCase(Locale.ROOT));
            String versionId = ((String) file.get("sha1")).substring(0, 8);
            List<Map<String, Object>> dependencies = new ArrayList<>();
            for (String kind : List.of("depend", "softdepend")) {
                for (String name : items(descriptor.get(kind))) {
                    String dependency = projectIds.get(name.toLowerCase(Locale.ROOT));
                    if (dependency == null) continue;
                    Map<String, Object> item = new LinkedHashMap<>();
                    // version_id is always null here, while Modrinth can name the exact version a
                    // dependency needs. Only required and optional occur, never Modrinth's
                    // incompatible or embedded.
                    item.put("version_id", null);
                    item.put("project_id", dependency);
                    item.put("dependency_type", kind.equals("depend") ? "required" : "optional");
                    dependencies.add(item);
                }
            }
            Map<String, Object> jar = new LinkedHashMap<>();
            jar.put("hashes", Map.of("sha1", file.get("sha1"), "sha512", file.get("sha512")));
            jar.put("url", "https://" + CDN + "/data/" + projectId + "/versions/" + versionId + "/" + fileName);
            jar.put("filename", fileName);
            jar.put("primary", true);
            jar.put("size", file.get("size"));
            Map<String, Object> version = new LinkedHashMap<>();
            version.put("id", versionId);
            version.put("project_id", projectId);
            version.put("name", descriptor.get("name") + " " + descriptor.get("version"));
            version.put("version_number", descriptor.get("version"));
            // Changelog, type, status and downloads are fixed values here. Every version is a
            // listed release with an empty changelog and no downloads, while Modrinth also has
            // beta and alpha versions and counts real downloads.
            version.put("changelog", "");
            version.put("version_type", "release");
            version.put("status", "listed");
            version.put("date_published", Files.getLastModifiedTime(files.find(fileName)).toInstant().toString());
            version.put("downloads", 0);
            version.put("game_versions", items(descriptor.get("api-version")));
            version.put("loaders", descriptor.containsKey("paper") ? List.of("paper") : List.of("paper", "spigot", "bukkit"));
            version.put("dependencies", dependencies);
            version.put("files", List.of(jar));
            releases.add(new Release(descriptor.get("name"), projectId, version));
        }
        return releases;
    }

    /** The descriptor's name, version, api-version, depend and softdepend; null without a name and version. */
    private static Map<String, String> descriptor(Path jar) {
        Map<String, String> keys = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("plugin.yml");
            if (entry == null && (entry = zip.getEntry("paper-plugin.yml")) != null) keys.put("paper", "");
            if (entry == null) return null;
            String yml = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            for (String key : List.of("name", "version", "api-version", "depend", "softdepend")) {
                Matcher m = Pattern.compile("(?m)^" + key + ":[ \\t]*(.*?)[ \\t]*$").matcher(yml);
                if (m.find()) keys.put(key, m.group(1).replaceAll("^['\"]|['\"]$", ""));
            }
        } catch (IOException e) {
            return null;
        }
        return keys.containsKey("name") && keys.containsKey("version") ? keys : null;
    }

    /** The items of a one-line YAML value: "a", "[a, b]" or nothing. */
    private static List<String> items(String value) {
        if (value == null) return List.of();
        List<String> items = new ArrayList<>();
        for (String item : value.replaceAll("^\\[|]$", "").split(",")) {
            String text = item.strip().replaceAll("^['\"]|['\"]$", "");
            if (!text.isEmpty()) items.add(text);
        }
        return items;
    }

    private static List<Release> newestFirst(List<Release> releases) {
        return releases.stream().sorted(Comparator.comparing((Release r) -> Instant.parse(r.published())).reversed()).toList();
    }

    /** A JSON array of strings given as a query parameter, or null when absent. */
    @SuppressWarnings("unchecked")
    private List<Object> list(String json) {
        if (json == null) return null;
        try {
            return gson.fromJson(json, List.class);
        } catch (JsonParseException e) {
            return List.of();
        }
    }

    private static int number(String text, int fallback) {
        try {
            return text == null ? fallback : Math.max(0, Integer.parseInt(text));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void notFound(Request request) throws IOException {
        request.json(404, Map.of("error", "not_found", "description", "the requested route does not exist"));
    }
}
