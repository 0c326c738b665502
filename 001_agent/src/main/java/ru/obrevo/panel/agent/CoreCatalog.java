/*
 * Lists the available versions of the paper, purpur and velocity server cores and finds the
 * download for a chosen version, using the public PaperMC fill API and the Purpur API.
 * listVersions fetches a list, sorts it newest first and marks recommended versions. It keeps a
 * good list for 30 minutes, and after a failure it serves the last list or a built-in one,
 * retrying after 2 minutes. resolveBuild turns a CoreVersion into a BuildInfo whose URL, checksum
 * and size have been checked, caching successes for 30 minutes. The public methods that touch the
 * three maps are synchronized on the instance.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class CoreCatalog {
  /**
   * findVersion rejects names outside this list. listVersions does not check the name, and
   * fallbackVersions serves the velocity list for any name other than paper or purpur.
   */
  static final List<String> PROJECTS = List.of("paper", "purpur", "velocity");

  /**
   * How long a list fetched from the network, and a build lookup, stays fresh.
   */
  private static final long CACHE_TTL_MS = Duration.ofMinutes(30).toMillis();
  /**
   * How long a built-in fallback list is served before the network is tried again, and the retry
   * delay after a failed refresh of real data.
   */
  private static final long ERROR_TTL_MS = Duration.ofMinutes(2).toMillis();
  /**
   * Accepts two or three numeric parts, such as "1.21" or "1.21.11", so paper and purpur versions
   * can never carry -SNAPSHOT.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(?:\\.[0-9]+){1,2}");
  /**
   * Velocity ids need exactly three parts, such as "3.4.0" or "3.4.0-SNAPSHOT".
   */
  private static final Pattern VELOCITY_VERSION_PATTERN = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+(?:-SNAPSHOT)?");
  private static final Pattern SHA256_PATTERN = Pattern.compile("[a-fA-F0-9]{64}");
  private static final Pattern MD5_PATTERN = Pattern.compile("[a-fA-F0-9]{32}");
  /**
   * Only hosts allowed in a Paper download URL, passed to FileDownloader.validateUrl.
   */
  private static final Set PAPER_HOSTS = Set.of("fill-data.papermc.io");
  private static final Set PURPUR_HOSTS = Set.of("api.purpurmc.org");

  private final ResourceFetcher fetcher;
  /**
   * Maps a project name to its CacheEntry; listVersions is the only writer.
   */
  private final Map cache = new HashMap<>();

  /**
   * Keyed "project/version"; resolveBuild writes it together with fetchedAt, and failed lookups
   * are never stored.
   */
  private final Map buildCache = new HashMap<>();

  /**
   * Time each buildCache entry was stored, used for its 30 minute expiry.
   */
  private final Map fetchedAt = new HashMap<>();

  /** One version of a core as the catalog lists it. */
  static final class CoreVersion {
    final String project;
    final String version;
    /**
     * Minimum Java major version, already rounded to one of the steps in roundJavaVersion.
     */
    final int java;
    final boolean recommended;
    final boolean snapshot;

    CoreVersion(String project, String version, int java, boolean recommended, boolean snapshot) {
      this.project = project;
      this.version = version;
      this.java = java;
      this.recommended = recommended;
      this.snapshot = snapshot;
    }

    String getVersion() {
      return version;
    }

    /** A new, mutable map each call: the caller adds its own keys. */
    Map<String, Object> toMap() {
      Map<String, Object> map = new LinkedHashMap<>();
      map.put("version", version);
      map.put("javaRequired", java);
      map.put("recommended", recommended);
      map.put("snapshot", snapshot);
      return map;
    }
  }

  /** The file of one build: where to get it and how to check it; size is -1 when unknown. */
  record BuildInfo(URI url, String checksumAlgorithm, String checksum, long size, String buildNumber) {
  }

  /**
   * One cached list; fallback marks the built-in list, and time is measured against the TTL that
   * matches that flag.
   */
  private static final class CacheEntry {
    final List items;
    final boolean fallback;
    final long time;

    CacheEntry(List items, boolean fallback, long time) {
      this.items = items;
      this.fallback = fallback;
      this.time = time;
    }
  }

  CoreCatalog(ResourceFetcher fetcher) {
    this.fetcher = fetcher;
  }

  /**
   * Holds the monitor for the whole fetch. A purpur fetch calls back into listVersions("paper") on
   * the same thread, which works because the lock is reentrant.
   */
  final synchronized List<CoreVersion> listVersions(String project) {
    CacheEntry entry = (CacheEntry) cache.get(project);
    if (entry != null && System.currentTimeMillis() - entry.time < (entry.fallback ? ERROR_TTL_MS : CACHE_TTL_MS)) {
      return entry.items;
    }
    try {
      List list = fetchRemoteVersions(project);
      // An empty answer counts as a failure, so it never replaces a cached list.
      if (list.isEmpty()) {
        throw new IOException("пустой список");
      }
      cache.put(project, new CacheEntry(list, false, System.currentTimeMillis()));
      return list;
    } catch (IOException | RuntimeException e) {
      // Example of the backdated time: now - 30 min + 2 min makes a real list look 28 minutes old,
      // so it expires in 2 minutes but stays flagged as real data.
      if (entry != null) {
        // Сохраняем последний список, но повторить попытку можно уже через 2 минуты.
        cache.put(project, new CacheEntry(entry.items, entry.fallback,
            entry.fallback
                ? System.currentTimeMillis()
                : System.currentTimeMillis() - CACHE_TTL_MS + ERROR_TTL_MS));
        return entry.items;
      }
      // With nothing cached, the built-in list is stored with fallback set, so the network is
      // retried after 2 minutes.
      List fallback = fallbackVersions(project);
      cache.put(project, new CacheEntry(fallback, true, System.currentTimeMillis()));
      return fallback;
    }
  }

  /**
   * False before the first listVersions call for the project, and also while a real list is kept
   * after a failed refresh.
   */
  final synchronized boolean isFallback(String project) {
    CacheEntry entry = (CacheEntry) cache.get(project);
    return entry != null && entry.fallback;
  }

  /**
   * Matches the version string exactly and returns null for an unknown project or version; it may
   * fetch the list first.
   */
  final CoreVersion findVersion(String project, String version) {
    if (!PROJECTS.contains(project)) {
      return null;
    }
    for (CoreVersion candidate : listVersions(project)) {
      if (candidate.version.equals(version)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Skips snapshots and returns the newest of the first three releases whose build resolves. If
   * all three fail it still returns the newest release, and it returns null only when there is no
   * release at all. For example, if 26.3 has no stable build, resolveBuild throws and 26.2 is
   * tried.
   */
  final String latestSupported(String project) {
    List list = listVersions(project).stream().filter(v -> !v.snapshot).toList();
    if (list.isEmpty()) {
      return null;
    }
    for (int i = 0; i < Math.min(3, list.size()); i++) {
      try {
        resolveBuild((CoreVersion) list.get(i));
        return ((CoreVersion) list.get(i)).version;
      } catch (IOException | RuntimeException ignored) {
        // Пробуем следующую свежую версию.
      }
    }
    return ((CoreVersion) list.get(0)).version;
  }

  /**
   * Exceptions propagate before the maps are written, so a failed version is fetched again on
   * every call.
   */
  final synchronized BuildInfo resolveBuild(CoreVersion core) throws IOException {
    String key = core.project + "/" + core.version;
    Long fetched = (Long) fetchedAt.get(key);
    if (fetched != null && System.currentTimeMillis() - fetched < CACHE_TTL_MS) {
      return (BuildInfo) buildCache.get(key);
    }
    // Purpur asks for its latest build. Every other project, velocity included, uses the fill v3
    // builds list.
    BuildInfo build =
        core.project.equals("purpur")
            ? parsePurpurBuild(
                FileDownloader.fetchJson(
                    fetcher, URI.create("https://api.purpurmc.org/v2/purpur/" + core.version + "/latest")),
                core.version)
            : parsePaperBuild(
                FileDownloader.fetchJson(
                    fetcher,
                    URI.create(
                        "https://fill.papermc.io/v3/projects/"
                            + core.project
                            + "/versions/"
                            + core.version
                            + "/builds")));
    buildCache.put(key, build);
    fetchedAt.put(key, System.currentTimeMillis());
    return build;
  }

  /**
   * Purpur takes its Java requirements from the paper list for the same version, so listing purpur
   * may trigger a paper fetch or the paper fallback.
   */
  private List fetchRemoteVersions(String project) throws IOException {
    if (project.equals("purpur")) {
      Map javaByVersion = new HashMap<>();
      for (CoreVersion core : listVersions("paper")) {
        javaByVersion.put(core.version, core.java);
      }
      return parsePurpurVersions(
          FileDownloader.fetchJson(fetcher, URI.create("https://api.purpurmc.org/v2/purpur")), javaByVersion);
    }
    return parsePaperVersions(
        project,
        FileDownloader.fetchJson(
            fetcher, URI.create("https://fill.papermc.io/v3/projects/" + project + "/versions")));
  }

  /**
   * Expects {"versions":[{"version":{"id":..,"java":{"version":{"minimum":N}}},"builds":[..]}]}.
   * Entries with a bad id or no builds are skipped without error.
   */
  private static List parsePaperVersions(String project, Object body) throws IOException {
    if (body instanceof Map && ((Map) body).get("versions") instanceof List list) {
      boolean velocity = project.equals("velocity");
      List result = new ArrayList<>();
      for (Object item : list) {
        if (item instanceof Map map
            && map.get("version") instanceof Map version
            && version.get("id") instanceof String id
            && (velocity ? VELOCITY_VERSION_PATTERN : VERSION_PATTERN).matcher(id).matches()
            && map.get("builds") instanceof List builds
            && !builds.isEmpty()) {
          // 0 means the response gave no minimum.
          int java = 0;
          if (version.get("java") instanceof Map javaMap
              && javaMap.get("version") instanceof Map javaVersion
              && javaVersion.get("minimum") instanceof Number minimum) {
            java = minimum.intValue();
          }
          boolean snapshot = id.endsWith("-SNAPSHOT");
          result.add(
              new CoreVersion(
                  project,
                  id,
                  velocity ? roundJavaVersion(java) : minJava(id, java),
                  false,
                  snapshot));
        }
      }
      return markRecommended(sortDescending(result));
    }
    throw new IOException("PaperMC вернул непонятный список версий.");
  }

  /**
   * Expects {"versions":["1.21.11", ...]}; ids that do not match are dropped, and snapshot is
   * always false.
   */
  private static List parsePurpurVersions(Object body, Map javaByVersion) throws IOException {
    if (body instanceof Map && ((Map) body).get("versions") instanceof List list) {
      List result = new ArrayList<>();
      for (Object item : list) {
        if (item instanceof String version && VERSION_PATTERN.matcher(version).matches()) {
          result.add(
              new CoreVersion(
                  "purpur",
                  version,
                  (Integer)
                      javaByVersion.getOrDefault(version, minJava(version, 0)),
                  false,
                  false));
        }
      }
      return markRecommended(sortDescending(result));
    }
    throw new IOException("Purpur вернул непонятный список версий.");
  }

  /**
   * Used only when nothing was ever cached. Velocity entries are "version:java" pairs, and both
   * lists go through the same sort and marking as fetched data.
   */
  private static List fallbackVersions(String project) {
    List list = new ArrayList<>();
    switch (project) {
      case "paper" -> {
        for (String version :
            "26.3 26.2 26.1.2 26.1.1 1.21.11 1.21.10 1.21.9 1.21.8 1.21.7 1.21.6 1.21.5 1.21.4 1.21.3 1.21.1 1.21 1.20.6 1.20.5 1.20.4 1.20.2 1.20.1 1.20 1.19.4 1.19.3 1.19.2 1.19.1 1.19 1.18.2 1.18.1 1.18 1.17.1 1.17 1.16.5 1.16.4 1.16.3 1.16.2 1.16.1 1.15.2 1.15.1 1.15 1.14.4 1.14.3 1.14.2 1.14.1 1.14 1.13.2 1.13.1 1.13 1.12.2 1.12.1 1.12 1.11.2 1.10.2 1.9.4 1.8.8 1.7.10"
                .split(" ")) {
          list.add(new CoreVersion(project, version, minJava(version, 0), false, false));
        }
      }
      case "purpur" -> {
        for (String version :
            "26.3 26.2 26.1.2 1.21.11 1.21.10 1.21.9 1.21.8 1.21.7 1.21.6 1.21.5 1.21.4 1.21.3 1.21.1 1.21 1.20.6 1.20.4 1.20.2 1.20.1 1.20 1.19.4 1.19.3 1.19.2 1.19.1 1.19 1.18.2 1.18.1 1.18 1.17.1 1.17 1.16.5 1.16.4 1.16.3 1.16.2 1.16.1 1.15.2 1.15.1 1.15 1.14.4 1.14.3 1.14.2 1.14.1"
                .split(" ")) {
          list.add(new CoreVersion(project, version, minJava(version, 0), false, false));
        }
      }
      default -> {
        for (String entry :
            "4.3.1:25 4.2.0:25 4.1.1:25 4.1.0:25 4.0.0:25 3.5.1:21 3.4.0:17 3.4.0-SNAPSHOT:17 3.3.0-SNAPSHOT:17 3.2.0-SNAPSHOT:11 3.1.1:11 3.1.0:11 1.1.9:8 1.0.10:8"
                .split(" ")) {
          String[] parts = entry.split(":");
          list.add(
              new CoreVersion(
                  project,
                  parts[0],
                  Integer.parseInt(parts[1]),
                  false,
                  parts[0].endsWith("-SNAPSHOT")));
        }
      }
    }
    return markRecommended(sortDescending(list));
  }

  /**
   * Sorts a copy newest first; for the same numbers the release comes before its snapshot.
   */
  private static List sortDescending(List list) {
    ArrayList sorted = new ArrayList<>(list);
    sorted.sort(Comparator.comparing(CoreVersion::getVersion, CoreCatalog::compareVersions).reversed());
    return sorted;
  }

  /**
   * Compares only the first three numeric parts, then ranks a release above a snapshot. For
   * example, "3.4.0" against "3.4.0-SNAPSHOT" gives Boolean.compare(true, false) = 1, while "1.21"
   * and "1.21.0" compare equal.
   */
  static int compareVersions(String a, String b) {
    int[] partsA = parseVersionParts(a);
    int[] partsB = parseVersionParts(b);
    for (int i = 0; i < 3; i++) {
      if (partsA[i] != partsB[i]) {
        return Integer.compare(partsA[i], partsB[i]);
      }
    }
    return Boolean.compare(!a.endsWith("-SNAPSHOT"), !b.endsWith("-SNAPSHOT"));
  }

  /**
   * Missing or non-numeric parts become 0 and parts after the third are ignored, so "1.21" gives
   * [1, 21, 0].
   */
  static int[] parseVersionParts(String version) {
    String[] parts = version.replace("-SNAPSHOT", "").split("\\.");
    int[] numbers = new int[3];
    for (int i = 0; i < 3 && i < parts.length; i++) {
      try {
        numbers[i] = Integer.parseInt(parts[i]);
      } catch (NumberFormatException ignored) {
        numbers[i] = 0;
      }
    }
    return numbers;
  }

  /**
   * Needs a list sorted newest first, so the first entry seen for each line is the newest. For
   * velocity, a snapshot never takes its major's slot because seen.add is skipped for it. For the
   * other projects, seen.add runs before the age test, so 1.15.2 takes "1.15" unrecommended,
   * 1.12.2 and 1.8.8 are recommended, and 1.12.1 is not.
   */
  private static List markRecommended(List list) {
    List result = new ArrayList<>();
    Set seen = new HashSet<>();
    for (CoreVersion core : (List<CoreVersion>) list) {
      int[] parts = parseVersionParts(core.version);
      boolean recommended;
      if (core.project.equals("velocity")) {
        recommended = !core.snapshot && seen.add(String.valueOf(parts[0]));
      } else {
        recommended =
            seen.add(parts[0] + "." + parts[1])
                && (parts[0] > 1
                    || parts[1] >= 16
                    || core.version.equals("1.12.2")
                    || core.version.equals("1.8.8"));
      }
      result.add(new CoreVersion(core.project, core.version, core.java, recommended, core.snapshot));
    }
    return result;
  }

  /**
   * Examples: 26.1 gives 25, 1.20.5 gives 21, 1.20.4 gives 17 and 1.16.5 gives 8.
   */
  private static int requiredJava(String version) {
    int[] parts = parseVersionParts(version);
    if (parts[0] >= 26) {
      return 25;
    }
    if (parts[0] == 1 && (parts[1] > 20 || (parts[1] == 20 && parts[2] >= 5))) {
      return 21;
    }
    if (parts[0] == 1 && parts[1] >= 17) {
      return 17;
    }
    return 8;
  }

  /**
   * A declared value of 0 adds nothing; for example minJava("1.18.2", 16) = max(17, 17) = 17.
   */
  private static int minJava(String version, int declared) {
    return Math.max(requiredJava(version), declared > 0 ? roundJavaVersion(declared) : 0);
  }

  /**
   * Rounds up to the next of 8, 11, 17, 21 and 25, so 16 becomes 17; values above 25 stay as they
   * are.
   */
  private static int roundJavaVersion(int java) {
    if (java <= 8) {
      return 8;
    }
    if (java <= 11) {
      return 11;
    }
    if (java <= 17) {
      return 17;
    }
    if (java <= 21) {
      return 21;
    }
    if (java <= 25) {
      return 25;
    }
    return java;
  }

  /**
   * Picks the STABLE build with the highest numeric id, whatever order the list is in.
   */
  private static BuildInfo parsePaperBuild(Object body) throws IOException {
    if (body instanceof List list) {
      Map latest = null;
      long latestId = -1L;
      for (Object item : list) {
        if (item instanceof Map build
            && "STABLE".equals(build.get("channel"))
            && build.get("id") instanceof Number number
            && number.longValue() > latestId) {
          latest = build;
          latestId = number.longValue();
        }
      }
      if (latest == null) {
        throw new IOException("Для этой версии пока нет стабильной сборки. Выберите другую версию.");
      }
      if (!(latest.get("downloads") instanceof Map downloads)
          || !(downloads.get("server:default") instanceof Map server)
          || !(server.get("checksums") instanceof Map checksums)
          || !(checksums.get("sha256") instanceof String sha256)
          || !SHA256_PATTERN.matcher(sha256).matches()) {
        throw new IOException("PaperMC вернул неполные сведения о файле.");
      }
      // The size must be above 0 and at most 167,772,160 bytes (160 × 1024 × 1024).
      if (!(server.get("size") instanceof Number size)
          || size.longValue() <= 0L
          || size.longValue() > 167_772_160L) {
        throw new IOException("PaperMC вернул неполные сведения о файле.");
      }
      if (!(server.get("url") instanceof String urlString)) {
        throw new IOException("PaperMC вернул неполные сведения о файле.");
      }
      URI uri = FileDownloader.validateUrl(urlString, PAPER_HOSTS);
      // The checksum is lowercased before the path check, so the URL path must hold it in
      // lowercase.
      String checksum = sha256.toLowerCase(Locale.ROOT);
      // The URL must have no query and must sit under /v1/objects/<sha256>/, which ties it to the
      // checksum just read.
      if (uri.getRawQuery() != null || !uri.getPath().startsWith("/v1/objects/" + checksum + "/")) {
        throw new IOException("Ссылка на сборку не принадлежит хранилищу PaperMC.");
      }
      return new BuildInfo(uri, "SHA-256", checksum, size.longValue(), String.valueOf(latestId));
    }
    throw new IOException("PaperMC вернул непонятный список сборок.");
  }

  /**
   * Needs a 1–9 digit build number, a 32-character hex MD5 and a version that matches the one
   * requested. The download URL is built from these values rather than taken from the response.
   */
  private static BuildInfo parsePurpurBuild(Object body, String version) throws IOException {
    if (body instanceof Map build
        && build.get("build") instanceof String buildNumber
        && buildNumber.matches("[0-9]{1,9}")
        && build.get("md5") instanceof String md5
        && MD5_PATTERN.matcher(md5).matches()
        && version.equals(build.get("version"))) {
      // A missing result is accepted; any result other than SUCCESS is rejected.
      if (build.get("result") != null && !"SUCCESS".equals(build.get("result"))) {
        throw new IOException("Последняя сборка Purpur для этой версии неудачная. Выберите другую версию.");
      }
      URI uri =
          FileDownloader.validateUrl(
              "https://api.purpurmc.org/v2/purpur/"
                  + version
                  + "/"
                  + buildNumber
                  + "/download",
              PURPUR_HOSTS);
      // Purpur reports no size here, so size is -1.
      return new BuildInfo(uri, "MD5", md5.toLowerCase(Locale.ROOT), -1L, buildNumber);
    }
    throw new IOException("Purpur вернул неполные сведения о сборке.");
  }
}
