package ru.obrevo.panel.agent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class JavaRuntimeLocator {
	private static final Pattern javaVersionPattern = Pattern.compile("(?m)^JAVA_VERSION=\"?([0-9][^\"\\s]*)\"?\\s*$");
	private static final Pattern sha256Pattern = Pattern.compile("[a-fA-F0-9]{64}");
	private static final Set trustedHosts = Set.of("github.com");

	private final Path panelDir;
	private final ResourceFetcher fetcher;
	private final List extraSearchPaths;

	/** One Java runtime found on this machine; inPanel when it is one of the panel's own. */
	static final class JavaInstallation {
		final int version;
		final Path home;
		final Path executable;
		final boolean inPanel;

		JavaInstallation(int version, Path home, Path executable, boolean inPanel) {
			this.version = version;
			this.home = home;
			this.executable = executable;
			this.inPanel = inPanel;
		}

		Map<String, Object> describe() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("version", version);
			map.put("home", home.toString());
			map.put("inPanel", inPanel);
			return map;
		}
	}

	/** A runtime archive offered by Adoptium. */
	private static final class DownloadAsset {
		final URI uri;
		final String sha256;
		final long size;
		final String fileName;

		DownloadAsset(URI uri, String sha256, long size, String fileName) {
			this.uri = uri;
			this.sha256 = sha256;
			this.size = size;
			this.fileName = fileName;
		}
	}

	private JavaRuntimeLocator(Path panelDir, ResourceFetcher fetcher, List extraSearchPaths) {
		this.panelDir = panelDir;
		this.fetcher = fetcher;
		this.extraSearchPaths = extraSearchPaths;
	}

	static JavaRuntimeLocator create(Path panelDir) {
		return new JavaRuntimeLocator(panelDir, FileDownloader.defaultFetcher, candidateJavaHomes());
	}

	private static List candidateJavaHomes() {
		List paths = new ArrayList<Path>();
		paths.add(Path.of(System.getProperty("java.home")));

		String javaHome = System.getenv("JAVA_HOME");
		if (javaHome != null && !javaHome.isBlank()) {
			try {
				paths.add(Path.of(javaHome));
			} catch (RuntimeException ignored) {
			}
		}

		String userHome = System.getProperty("user.home");
		if (RunningServerDetector.isWindows()) {
			for (String root : List.of(
				envOrDefault("ProgramFiles", "C:\\Program Files"),
				envOrDefault("ProgramFiles(x86)", "C:\\Program Files (x86)")
			)) {
				for (String vendor : List.of(
					"Java", "Eclipse Adoptium", "Eclipse Foundation", "AdoptOpenJDK", "Zulu",
					"Microsoft", "BellSoft", "Amazon Corretto", "Semeru", "OpenJDK", "Liberica"
				)) {
					paths.add(Path.of(root, vendor));
				}
			}
			paths.add(Path.of(envOrDefault("ProgramData", "C:\\ProgramData"), "CloudPanel", "runtimes"));
		} else {
			for (String dir : List.of(
				"/usr/lib/jvm", "/usr/java", "/usr/local/java", "/opt/java", "/opt/jdk", "/opt/jdks", "/usr/local/lib/jvm"
			)) {
				paths.add(Path.of(dir));
			}
		}
		if (userHome != null) {
			paths.add(Path.of(userHome, ".jdks"));
			paths.add(Path.of(userHome, ".sdkman", "candidates", "java"));
		}
		return paths;
	}

	private static String envOrDefault(String name, String fallback) {
		String value = System.getenv(name);
		return value == null || value.isBlank() ? fallback : value;
	}

	final List<JavaInstallation> listInstalled() {
		Map found = new LinkedHashMap<Path, JavaInstallation>();
		List candidates = new ArrayList<Path>();
		candidates.add(panelDir);
		candidates.addAll(extraSearchPaths);

		for (Object candidate : candidates) {
			Path dir = (Path) candidate;
			boolean inPanel = dir.equals(panelDir);
			addInstallation(dir, inPanel, found);

			if (Files.isDirectory(dir)) {
				try (DirectoryStream stream = Files.newDirectoryStream(dir)) {
					int count = 0;
					for (Object childCandidate : stream) {
						Path child = (Path) childCandidate;
						if (++count > 200) {
							break;
						}
						// inside the panel folder only its own java-N installs count
						if (inPanel && !child.getFileName().toString().startsWith("java-")) {
							continue;
						}
						addInstallation(child, inPanel, found);
					}
				} catch (IOException | RuntimeException ignored) {
				}
			}
		}

		// panel-managed installations first
		ArrayList result = new ArrayList(found.values());
		result.sort(Comparator.comparing((Object installation) -> !((JavaInstallation) installation).inPanel));
		return result;
	}

	private static void addInstallation(Path dir, boolean inPanel, Map found) {
		try {
			Path release = dir.resolve("release");
			if (!Files.isRegularFile(release) || Files.size(release) > 64 * 1024) {
				return;
			}
			int version = parseReleaseVersion(Files.readString(release, StandardCharsets.ISO_8859_1));
			Path java = dir.resolve("bin").resolve(RunningServerDetector.isWindows() ? "java.exe" : "java");
			if (version <= 0 || !Files.isRegularFile(java) || (!RunningServerDetector.isWindows() && !Files.isExecutable(java))) {
				return;
			}
			Path realHome = dir.toRealPath();
			found.putIfAbsent(realHome, new JavaInstallation(version, realHome, realHome.resolve("bin").resolve(java.getFileName().toString()), inPanel));
		} catch (IOException | RuntimeException ignored) {
		}
	}

	private static int parseReleaseVersion(String release) {
		Matcher matcher = javaVersionPattern.matcher(release);
		if (!matcher.find()) {
			return -1;
		}
		// old "1.8.0_x" style versions carry the major number in the second part
		String[] parts = matcher.group(1).split("[._+-]");
		try {
			int major = Integer.parseInt(parts[0]);
			return major == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : major;
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	final JavaInstallation findInstalled(int version) {
		for (JavaInstallation installation : listInstalled()) {
			if (installation.version == version) {
				return installation;
			}
		}
		return null;
	}

	final Path ensureInstalled(final int version, BooleanSupplier cancelled, ProgressListener progress, Consumer<String> log) throws IOException, InterruptedException {
		JavaInstallation existing = findInstalled(version);
		if (existing != null) {
			return existing.executable;
		}

		log.accept("Ищу Java " + version + " у Adoptium");
		DownloadAsset asset = fetchAssetInfo(version);
		Files.createDirectories(panelDir);
		if (Files.isSymbolicLink(panelDir)) {
			throw new IOException("Папка Java панели оказалась ссылкой: " + panelDir);
		}
		if (Files.getFileAttributeView(panelDir, PosixFileAttributeView.class) != null) {
			Files.setPosixFilePermissions(panelDir, PosixFilePermissions.fromString("rwxr-xr-x"));
		}

		// leftovers of earlier interrupted downloads
		try (DirectoryStream<Path> stale = Files.newDirectoryStream(panelDir, path -> path.getFileName().toString().matches("\\.(download|broken)-[0-9a-f-]{36}"))) {
			for (Path path : stale) {
				if (!Files.isSymbolicLink(path)) {
					deleteRecursively(path);
				}
			}
		}

		Path temp = panelDir.resolve(".download-" + UUID.randomUUID());
		Files.createDirectory(temp);
		try {
			long usableSpace = Files.getFileStore(temp).getUsableSpace();
			if (usableSpace < asset.size * 3L + 64L * 1024L * 1024L) {
				throw new IOException("Недостаточно свободного места для Java " + version + ".");
			}

			log.accept("Скачиваю Java " + version + " (" + Math.max(1L, asset.size / 1024 / 1024) + " МБ)");
			Path archive = temp.resolve(asset.fileName.endsWith(".zip") ? "java.zip" : "java.tar.gz");
			FileDownloader.downloadFile(
				asset.uri,
				archive,
				asset.size,
				"SHA-256",
				asset.sha256,
				400L * 1024L * 1024L,
				cancelled,
				progress
			);

			log.accept("Распаковываю Java " + version);
			Path extract = Files.createDirectory(temp.resolve("x"));
			if (archive.getFileName().toString().endsWith(".zip")) {
				extractZip(archive, extract, cancelled);
			} else {
				extractTarGz(archive, extract, cancelled);
			}

			Path home = unwrapJavaHome(extract);
			int actual = parseReleaseVersion(Files.readString(home.resolve("release"), StandardCharsets.ISO_8859_1));
			if (actual != version) {
				throw new IOException("В архиве Adoptium оказалась Java " + actual + " вместо " + version + ".");
			}

			Path target = panelDir.resolve("java-" + version);
			try {
				Files.move(home, target, StandardCopyOption.ATOMIC_MOVE);
			} catch (FileSystemException ignored) {
				// an old install is in the way (a non-empty folder is a plain FileSystemException
				// on Linux): move it aside, drop it, retry
				Path broken = panelDir.resolve(".broken-" + UUID.randomUUID());
				Files.move(target, broken, StandardCopyOption.ATOMIC_MOVE);
				deleteRecursively(broken);
				Files.move(home, target, StandardCopyOption.ATOMIC_MOVE);
			}

			JavaInstallation installed = findInstalled(version);
			if (installed == null || !installed.inPanel) {
				throw new IOException("Java " + version + " поставилась, но не запускается из папки панели.");
			}
			return installed.executable;
		} finally {
			deleteRecursively(temp);
		}
	}

	private DownloadAsset fetchAssetInfo(int version) throws IOException {
		String os = osName();
		String arch = archName();
		List<String[]> candidates = new ArrayList<>();
		candidates.add(new String[]{arch, "jre"});
		candidates.add(new String[]{arch, "jdk"});
		// Windows on ARM can fall back to x64 builds
		if (os.equals("windows") && arch.equals("aarch64")) {
			candidates.add(new String[]{"x64", "jre"});
			candidates.add(new String[]{"x64", "jdk"});
		}

		IOException lastError = null;
		for (String[] candidate : candidates) {
			String architecture = candidate[0];
			String image = candidate[1];
			URI uri = URI.create(
				"https://api.adoptium.net/v3/assets/latest/" + version
					+ "/hotspot?architecture=" + architecture
					+ "&image_type=" + image
					+ "&os=" + os
					+ "&vendor=eclipse"
			);
			try {
				DownloadAsset asset = parseAssetInfo(FileDownloader.fetchJson(fetcher, uri), os);
				if (asset != null) {
					return asset;
				}
			} catch (IOException ex) {
				lastError = ex;
			}
		}

		if (lastError != null) {
			throw new IOException("Не удалось получить Java " + version + " у Adoptium: " + lastError.getMessage());
		}
		throw new IOException("Adoptium не выпускает Java " + version + " для этой машины (" + os + ", " + arch + "). Установите её вручную.");
	}

	private static DownloadAsset parseAssetInfo(Object root, String os) throws IOException {
		if (!(root instanceof List)) {
			throw new IOException("Adoptium вернул непонятный ответ.");
		}
		for (Object item : (List) root) {
			if (!(item instanceof Map)) {
				continue;
			}
			Object binary = ((Map) item).get("binary");
			if (!(binary instanceof Map)) {
				continue;
			}
			Object pkg = ((Map) binary).get("package");
			if (!(pkg instanceof Map)) {
				continue;
			}
			Map packageInfo = (Map) pkg;
			Object linkObj = packageInfo.get("link");
			if (!(linkObj instanceof String)) {
				continue;
			}
			String link = (String) linkObj;
			Object checksumObj = packageInfo.get("checksum");
			if (!(checksumObj instanceof String)) {
				continue;
			}
			String checksum = (String) checksumObj;
			if (!sha256Pattern.matcher(checksum).matches()) {
				continue;
			}
			Object sizeObj = packageInfo.get("size");
			if (!(sizeObj instanceof Number)) {
				continue;
			}
			Number rawSize = (Number) sizeObj;
			long size = rawSize.longValue();
			if (size <= 0L || size > 400L * 1024L * 1024L) {
				continue;
			}
			Object nameObj = packageInfo.get("name");
			if (!(nameObj instanceof String)) {
				continue;
			}
			String name = (String) nameObj;
			if (!name.matches("[A-Za-z0-9._+-]{1,200}")
				|| !name.endsWith(os.equals("windows") ? ".zip" : ".tar.gz")) {
				continue;
			}
			URI uri = FileDownloader.validateUrl(link, trustedHosts);
			if (!uri.getPath().startsWith("/adoptium/")) {
				throw new IOException("Ссылка на Java ведёт не в хранилище Adoptium.");
			}
			return new DownloadAsset(uri, checksum.toLowerCase(Locale.ROOT), size, name);
		}
		return null;
	}

	private static String osName() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		if (os.contains("win")) {
			return "windows";
		}
		if (os.contains("mac")) {
			return "mac";
		}
		return "linux";
	}

	private static String archName() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		return arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : "x64";
	}

	private static Path unwrapJavaHome(Path directory) throws IOException {
		List children = new ArrayList();
		try (DirectoryStream stream = Files.newDirectoryStream(directory)) {
			for (Object child : stream) {
				children.add((Path) child);
			}
		}
		if (children.size() == 1 && Files.isDirectory((Path) children.get(0), LinkOption.NOFOLLOW_LINKS)) {
			Path root = (Path) children.get(0);
			// macOS archives keep the home under Contents/Home
			for (Path candidate : List.of(root, root.resolve("Contents/Home"))) {
				if (Files.isRegularFile(candidate.resolve("release"), LinkOption.NOFOLLOW_LINKS)
					&& Files.isRegularFile(candidate.resolve("bin").resolve(osName().equals("windows") ? "java.exe" : "java"), LinkOption.NOFOLLOW_LINKS)) {
					return candidate;
				}
			}
			throw new IOException("В архиве не найдена Java.");
		}
		throw new IOException("Непривычное устройство архива Java.");
	}

	private static Path resolveEntryPath(Path destination, String rawName) throws IOException {
		String name = rawName.replace('\\', '/');
		while (name.startsWith("./")) {
			name = name.substring(2);
		}
		if (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		if (name.isEmpty() || name.startsWith("/") || name.matches("^[A-Za-z]:.*") || name.indexOf('\u0000') >= 0) {
			throw new IOException("Недопустимое имя в архиве Java: " + rawName);
		}
		for (String part : name.split("/")) {
			if (part.isEmpty() || part.equals(".") || part.equals("..")) {
				throw new IOException("Недопустимое имя в архиве Java: " + rawName);
			}
		}
		Path result = destination.resolve(name).normalize();
		if (!result.startsWith(destination) || result.equals(destination)) {
			throw new IOException("Недопустимое имя в архиве Java: " + rawName);
		}
		return result;
	}

	private static void extractZip(Path archive, Path destination, BooleanSupplier cancelled) throws IOException, InterruptedException {
		long total = 0L;
		int entries = 0;
		try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
			ZipEntry entry;
			while ((entry = input.getNextEntry()) != null) {
				if (cancelled.getAsBoolean()) {
					throw new InterruptedException();
				}
				if (++entries > 30_000) {
					throw new IOException("В архиве Java слишком много файлов.");
				}

				Path target = resolveEntryPath(destination, entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				total += copyBounded(input, target, 1024L * 1024L * 1024L - total);
			}
		}
	}

	private static void extractTarGz(Path archive, Path destination, BooleanSupplier cancelled) throws IOException, InterruptedException {
		long total = 0L;
		int entries = 0;
		List links = new ArrayList();

		try (InputStream raw = Files.newInputStream(archive); InputStream input = new BufferedInputStream(new GZIPInputStream(raw, 64 * 1024))) {
			byte[] header = new byte[512];
			String longName = null;
			String longLink = null;
			while (true) {
				if (cancelled.getAsBoolean()) {
					throw new InterruptedException();
				}
				if (input.readNBytes(header, 0, header.length) < header.length) {
					throw new IOException("Архив Java оборван.");
				}
				if (isZeroBlock(header)) {
					break;
				}

				if (++entries > 30_000) {
					throw new IOException("В архиве Java слишком много файлов.");
				}
				String name = readCString(header, 0, 100);
				String linkName = readCString(header, 157, 100);
				String prefix = readCString(header, 345, 155);
				if (!prefix.isEmpty() && "ustar".equals(readCString(header, 257, 5))) {
					name = prefix + "/" + name;
				}

				long size = parseTarNumber(header, 124, 12);
				int mode = (int) parseTarNumber(header, 100, 8);
				char type = (char) (header[156] == 0 ? '0' : header[156]);
				if (size < 0L || size > 1024L * 1024L * 1024L) {
					throw new IOException("Недопустимый размер в архиве Java.");
				}

				// GNU long name/link and PAX headers apply to the next entry
				if (type == 'L' || type == 'K' || type == 'x' || type == 'g') {
					if (size > 64 * 1024) {
						throw new IOException("Слишком длинная служебная запись в архиве Java.");
					}
					byte[] data = input.readNBytes((int) size);
					skipFully(input, padToBlock(size));
					if (type == 'L') {
						longName = decodeNulTerminated(data);
					} else if (type == 'K') {
						longLink = decodeNulTerminated(data);
					} else if (type == 'x') {
						String pathValue = readPaxValue(data, "path");
						String linkValue = readPaxValue(data, "linkpath");
						if (pathValue != null) {
							longName = pathValue;
						}
						if (linkValue != null) {
							longLink = linkValue;
						}
					}
					continue;
				}

				if (longName != null) {
					name = longName;
				}
				if (longLink != null) {
					linkName = longLink;
				}
				longName = null;
				longLink = null;
				if (name.equals(".") || name.equals("./")) {
					skipFully(input, size + padToBlock(size));
					continue;
				}

				Path target = resolveEntryPath(destination, name);
				switch (type) {
					case '0', '7' -> {
						Files.createDirectories(target.getParent());
						long written = copyBounded(new LimitedInputStream(input, size), target, 1024L * 1024L * 1024L - total);
						if (written != size) {
							throw new IOException("Архив Java оборван.");
						}
						total += written;
						skipFully(input, padToBlock(size));
						setExecutable(target, (mode & 0111) != 0);
					}
					case '5' -> {
						Files.createDirectories(target);
						skipFully(input, size + padToBlock(size));
					}
					case '1', '2' -> {
						// links are created after all regular files exist
						links.add(new String[]{name, linkName, String.valueOf(type)});
						skipFully(input, size + padToBlock(size));
					}
					default -> skipFully(input, size + padToBlock(size));
				}
			}
		}

		for (Object value : links) {
			String[] link = (String[]) value;
			Path target = resolveEntryPath(destination, link[0]);
			Files.createDirectories(target.getParent());
			if (link[2].equals("1")) {
				// hard links become copies
				Path source = resolveEntryPath(destination, link[1]);
				if (Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) {
					Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
				}
				continue;
			}

			String relative = link[1];
			if (relative.startsWith("/") || relative.contains("\\")
				|| !target.getParent().resolve(relative).normalize().startsWith(destination)) {
				throw new IOException("Ссылка в архиве Java ведёт наружу.");
			}
			if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
				Files.createSymbolicLink(target, Path.of(relative));
			}
		}

		makeDirsTraversable(destination);
	}

	private static long copyBounded(InputStream input, Path target, long remaining) throws IOException {
		long copied = 0L;
		byte[] buffer = new byte[64 * 1024];
		try (OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
			int read;
			while ((read = input.read(buffer)) != -1) {
				copied += read;
				if (copied > remaining) {
					throw new IOException("Архив Java распаковывается слишком большим.");
				}
				output.write(buffer, 0, read);
			}
		}
		return copied;
	}

	private static boolean isZeroBlock(byte[] block) {
		for (byte value : block) {
			if (value != 0) {
				return false;
			}
		}
		return true;
	}

	private static String readCString(byte[] data, int offset, int length) {
		int end = offset;
		while (end < offset + length && data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset, StandardCharsets.UTF_8);
	}

	private static String decodeNulTerminated(byte[] data) {
		int end = 0;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		return new String(data, 0, end, StandardCharsets.UTF_8);
	}

	// octal text, or big-endian binary when the high bit of the first byte is set
	private static long parseTarNumber(byte[] header, int offset, int length) {
		if ((header[offset] & 0x80) != 0) {
			long value = 0L;
			for (int i = offset + 1; i < offset + length; i++) {
				value = value << 8 | header[i] & 0xff;
			}
			return value;
		}
		String text = readCString(header, offset, length).trim();
		if (text.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(text, 8);
		} catch (NumberFormatException ex) {
			return -1L;
		}
	}

	// PAX records look like "<length> <key>=<value>"
	private static String readPaxValue(byte[] data, String key) {
		String text = new String(data, StandardCharsets.UTF_8);
		for (String record : text.split("\n")) {
			int space = record.indexOf(' ');
			if (space < 0) {
				continue;
			}
			String value = record.substring(space + 1);
			if (value.startsWith(key + "=")) {
				return value.substring(key.length() + 1);
			}
		}
		return null;
	}

	private static long padToBlock(long size) {
		return (512L - size % 512L) % 512L;
	}

	private static void skipFully(InputStream input, long bytes) throws IOException {
		long remaining = bytes;
		while (remaining > 0L) {
			long skipped = input.skip(remaining);
			if (skipped <= 0L) {
				if (input.read() < 0) {
					throw new IOException("Архив Java оборван.");
				}
				skipped = 1L;
			}
			remaining -= skipped;
		}
	}

	private static void setExecutable(Path target, boolean executable) throws IOException {
		if (Files.getFileAttributeView(target, PosixFileAttributeView.class) == null) {
			return;
		}
		Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(executable ? "rwxr-xr-x" : "rw-r--r--"));
	}

	private static void makeDirsTraversable(Path root) throws IOException {
		if (Files.getFileAttributeView(root, PosixFileAttributeView.class) == null) {
			return;
		}
		try (Stream stream = Files.walk(root)) {
			for (Object pathObj : stream.toList()) {
				Path path = (Path) pathObj;
				if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
					Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"));
				}
			}
		}
	}

	private static void deleteRecursively(Path path) throws IOException {
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		// children sort after their parents, so reverse order deletes them first
		Set paths = new LinkedHashSet();
		try (Stream stream = Files.walk(path)) {
			stream.sorted(Comparator.reverseOrder()).forEach(paths::add);
		}
		for (Object pathObj : paths) {
			Files.deleteIfExists((Path) pathObj);
		}
	}
}
