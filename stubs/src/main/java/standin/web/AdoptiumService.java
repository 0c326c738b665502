// Stand-in for Adoptium's API (api.adoptium.net v3: the latest Temurin release of a Java version) and the GitHub
// release downloads it links to (github.com, which redirects to release-assets.githubusercontent.com), over the Java
// runtime archives of the stand-in's folder.
package standin.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An archive named as Temurin names them, {@code OpenJDK<major>U-<jre|jdk>_<architecture>_<os>_hotspot_<release>}
 * {@code .tar.gz} or {@code .zip}, in the folder is that release; its size and SHA-256 are computed from the file.
 */
final class AdoptiumService implements Service {
    static final String API = "api.adoptium.net";
    static final String GITHUB = "github.com";
    static final String ASSETS = "release-assets.githubusercontent.com";
    private static final Pattern ARCHIVE =
            Pattern.compile("OpenJDK([0-9]+)U-(jre|jdk)_([a-z0-9]+)_([a-z]+)_hotspot_([0-9A-Za-z._]+)\\.(tar\\.gz|zip)");
    private static final Pattern LATEST = Pattern.compile("/v3/assets/latest/([0-9]+)/hotspot");
    private static final Pattern RELEASE = Pattern.compile("/adoptium/temurin[0-9]+-binaries/releases/download/[^/]+/([^/]+)");
    private static final Pattern ASSET = Pattern.compile("/github-production-release-asset/([^/]+)");

    private final FileShelf files;

    AdoptiumService(FileShelf files) {
        this.files = files;
    }

    @Override
    public String name() {
        return "adoptium";
    }

    @Override
    public List<String> hosts() {
        return List.of(API, GITHUB, ASSETS);
    }

    @Override
    public void handle(Request request) throws IOException {
        Matcher latest = LATEST.matcher(request.path());
        Matcher release = RELEASE.matcher(request.path());
        Matcher asset = ASSET.matcher(request.path());
        if (request.host().equals(API) && latest.matches()) {
            List<Map<String, Object>> found = new ArrayList<>();
            // Every matching archive is listed, whatever its release; the real API lists only the
            // latest.
            for (String archive : files.names()) {
                Matcher name = ARCHIVE.matcher(archive);
                if (!name.matches() || !name.group(1).equals(latest.group(1))
                        || !name.group(2).equals(request.param("image_type"))
                        || !name.group(3).equals(request.param("architecture"))
                        || !name.group(4).equals(request.param("os"))) continue;
                Map<String, Object> file = files.describe(archive);
                Map<String, Object> pkg = new LinkedHashMap<>();
                pkg.put("name", file.get("name"));
                pkg.put("link", "https://" + GITHUB + "/adoptium/temurin" + name.group(1) + "-binaries/releases/download/jdk-"
                        + name.group(5) + "/" + file.get("name"));
                pkg.put("checksum", file.get("sha256"));
                pkg.put("size", file.get("size"));
                Map<String, Object> binary = new LinkedHashMap<>();
                binary.put("architecture", name.group(3));
                binary.put("image_type", name.group(2));
                binary.put("os", name.group(4));
                binary.put("package", pkg);
                // Entries hold only these fields; the real API's also have a version object and
                // checksum and signature links, among others.
                found.add(Map.of("binary", binary, "release_name", "jdk-" + name.group(5), "vendor", "eclipse"));
            }
            if (found.isEmpty()) request.json(404, Map.of("errorMessage", "No releases match the request"));
            else request.json(200, found);
        } else if (request.host().equals(GITHUB) && release.matches() && files.find(release.group(1)) != null) {
            // As GitHub does, the release page's link answers with a redirect to the asset host.
            request.header("Location", "https://" + ASSETS + "/github-production-release-asset/" + release.group(1));
            request.send(302, "text/html", new byte[0]);
        } else if (request.host().equals(ASSETS) && asset.matches()) {
            files.send(request, asset.group(1));
        } else {
            request.json(404, Map.of("message", "Not Found"));
        }
    }
}
