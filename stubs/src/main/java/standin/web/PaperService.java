// Stand-in for PaperMC's downloads service: the Fill v3 API (fill.papermc.io: a project's versions and builds) and its
// object store (fill-data.papermc.io), over the jars of the stand-in's folder.
package standin.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A jar named {@code <project>-<version>-<build>.jar} in the folder (project {@code paper} or {@code velocity}) is
 * that build of that version, in the STABLE channel; its size and SHA-256 are computed from the file, and the Java
 * version a version needs is read from the class file version of its jar's main class.
 */
final class PaperService implements Service {
    static final String API = "fill.papermc.io";
    static final String DATA = "fill-data.papermc.io";
    private static final Pattern JAR = Pattern.compile("(paper|velocity)-(.+)-([0-9]+)\\.jar");
    private static final Pattern VERSIONS = Pattern.compile("/v3/projects/(paper|velocity)/versions");
    private static final Pattern BUILDS = Pattern.compile("/v3/projects/(paper|velocity)/versions/([^/]+)/builds");
    private static final Pattern OBJECT = Pattern.compile("/v1/objects/([0-9a-f]{64})/([^/]+)");

    private final FileShelf files;

    PaperService(FileShelf files) {
        this.files = files;
    }

    @Override
    public String name() {
        return "paper";
    }

    @Override
    public List<String> hosts() {
        return List.of(API, DATA);
    }

    @Override
    public void handle(Request request) throws IOException {
        String path = request.path();
        Matcher versions = VERSIONS.matcher(path);
        Matcher builds = BUILDS.matcher(path);
        Matcher object = OBJECT.matcher(path);
        if (request.host().equals(API) && versions.matches()) {
            // {"versions": [{"version": {"id", "java": {"version": {"minimum"}}}, "builds": [ids, newest first]}]}
            Map<String, Map<String, Object>> byVersion = new LinkedHashMap<>();
            for (Map<String, Object> build : builds(versions.group(1), null)) {
                Map<String, Object> entry = byVersion.computeIfAbsent((String) build.get("version"), id -> {
                    Map<String, Object> version = new LinkedHashMap<>();
                    version.put("id", id);
                    int java = javaVersion(files.find((String) build.get("name")));
                    if (java > 0) version.put("java", Map.of("version", Map.of("minimum", java)));
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("version", version);
                    item.put("builds", new ArrayList<Long>());
                    return item;
                });
                ((List<Long>) entry.get("builds")).add(0, (Long) build.get("id"));
            }
            request.json(200, Map.of("versions", new ArrayList<>(byVersion.values())));
        } else if (request.host().equals(API) && builds.matches()) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> build : builds(builds.group(1), builds.group(2))) {
                Map<String, Object> download = new LinkedHashMap<>();
                download.put("name", build.get("name"));
                download.put("checksums", Map.of("sha256", build.get("sha256")));
                download.put("size", build.get("size"));
                download.put("url", "https://" + DATA + "/v1/objects/" + build.get("sha256") + "/" + build.get("name"));
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", build.get("id"));
                // Every build is put in the STABLE channel here, while the real Fill API reports
                // each build's own channel, such as ALPHA, BETA or RECOMMENDED.
                item.put("channel", "STABLE");
                item.put("downloads", Map.of("server:default", download));
                found.add(0, item);
            }
            if (found.isEmpty()) request.json(404, Map.of("ok", false, "message", "Version not found."));
            else request.json(200, found);
        } else if (request.host().equals(DATA) && object.matches() && files.find(object.group(2)) != null
                && FileShelf.digest(files.find(object.group(2)), "SHA-256").equals(object.group(1))) {
            // The store is addressed by content: the name serves only while the file has that SHA-256.
            files.send(request, object.group(2));
        } else {
            request.json(404, Map.of("ok", false, "message", "Not found."));
        }
    }

    /** The builds of a project (of one version, or of all when version is null): the shelf's files, oldest first. */
    private List<Map<String, Object>> builds(String project, String version) throws IOException {
        List<Map<String, Object>> builds = new ArrayList<>();
        for (String name : files.names()) {
            Matcher jar = JAR.matcher(name);
            if (!jar.matches() || !jar.group(1).equals(project) || version != null && !jar.group(2).equals(version)) {
                continue;
            }
            Map<String, Object> build = files.describe(name);
            build.put("version", jar.group(2));
            build.put("id", Long.parseLong(jar.group(3)));
            builds.add(build);
        }
        builds.sort((a, b) -> Long.compare((Long) a.get("id"), (Long) b.get("id")));
        return builds;
    }

    /** The Java feature version the jar's main class was compiled for, or 0 when it cannot be told. */
    private static int javaVersion(Path jar) {
        try (JarFile file = new JarFile(jar.toFile())) {
            String main = file.getManifest().getMainAttributes().getValue("Main-Class");
            try (InputStream in = file.getInputStream(file.getJarEntry(main.replace('.', '/') + ".class"))) {
                byte[] header = in.readNBytes(8);
                return ((header[6] & 0xff) << 8 | header[7] & 0xff) - 44;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
