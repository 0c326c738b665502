// Stand-in for Purpur's downloads API (api.purpurmc.org v2): its versions, a version's latest build and the build's jar,
// over the jars of the stand-in's folder.
package standin.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A jar named {@code purpur-<version>-<build>.jar} in the folder is that build; its MD5 is computed from the file. */
final class PurpurService implements Service {
    static final String API = "api.purpurmc.org";
    private static final Pattern JAR = Pattern.compile("purpur-(.+)-([0-9]+)\\.jar");
    private static final Pattern LATEST = Pattern.compile("/v2/purpur/([^/]+)/latest");
    private static final Pattern DOWNLOAD = Pattern.compile("/v2/purpur/([^/]+)/([0-9]+)/download");

    private final FileShelf files;

    PurpurService(FileShelf files) {
        this.files = files;
    }

    @Override
    public String name() {
        return "purpur";
    }

    @Override
    public List<String> hosts() {
        return List.of(API);
    }

    @Override
    public void handle(Request request) throws IOException {
        String path = request.path();
        Matcher latest = LATEST.matcher(path);
        Matcher download = DOWNLOAD.matcher(path);
        List<Matcher> builds = latest.matches() ? jars(latest.group(1)) : List.of();
        String file = download.matches() ? "purpur-" + download.group(1) + "-" + download.group(2) + ".jar" : null;
        if (path.equals("/v2/purpur")) {
            List<String> versions = new ArrayList<>();
            for (Matcher jar : jars(null)) {
                if (!versions.contains(jar.group(1))) versions.add(jar.group(1));
            }
            request.json(200, Map.of("project", "purpur", "versions", versions));
        } else if (!builds.isEmpty()) {
            Matcher newest = builds.get(builds.size() - 1);
            Map<String, Object> build = new LinkedHashMap<>();
            build.put("project", "purpur");
            build.put("version", newest.group(1));
            build.put("build", newest.group(2));
            // The result is always SUCCESS here, and the real API's timestamp, duration and
            // commits fields are left out.
            build.put("result", "SUCCESS");
            build.put("md5", FileShelf.digest(files.find(newest.group()), "MD5"));
            request.json(200, build);
        } else if (file != null && files.find(file) != null) {
            files.send(request, file);
        } else {
            request.json(404, Map.of("error", "not found"));
        }
    }

    /** The shelf's Purpur jars (of one version, or of all when version is null), oldest build first. */
    private List<Matcher> jars(String version) throws IOException {
        List<Matcher> jars = new ArrayList<>();
        for (String name : files.names()) {
            Matcher jar = JAR.matcher(name);
            if (jar.matches() && (version == null || jar.group(1).equals(version))) jars.add(jar);
        }
        jars.sort((a, b) -> Long.compare(Long.parseLong(a.group(2)), Long.parseLong(b.group(2))));
        return jars;
    }
}
