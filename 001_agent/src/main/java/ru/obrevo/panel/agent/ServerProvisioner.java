/*
 * Creates new Paper, Purpur or Velocity server folders in the background and reports their
 * progress to callers that poll. getOptions gathers what a creation form needs: catalog versions,
 * installed Java majors, a memory ceiling and free ports. startJob validates a request into a
 * ServerSpec, records a ProvisionTask and hands it to a single daemon worker thread; getJob and
 * cancelJob read or flag that task. The worker builds everything in a per-task folder under the
 * provision directory, then moves the finished folder into the servers root. The jobs map and
 * activeJob are guarded by this object's monitor, and activeJob allows only one creation at a
 * time.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLException;

import ru.obrevo.panel.agent.CoreCatalog.BuildInfo;
import ru.obrevo.panel.agent.CoreCatalog.CoreVersion;
import ru.obrevo.panel.agent.JavaRuntimeLocator.JavaInstallation;

final class ServerProvisioner {
    /**
     * Finished jobs are purged once this long has passed since updatedAt, which is set only when a
     * job ends.
     */
    private static final long JOB_TTL_MS = Duration.ofMinutes(30).toMillis();
    /**
     * Display names for the three core ids, used in progress and error messages and in getOptions;
     * lookup of any other id yields null.
     */
    private static final Map<String, String> CORE_TITLES = Map.of(
            "paper", "Paper", "purpur", "Purpur", "velocity", "Velocity");
    /**
     * Shared source for RCON port picks and RCON passwords.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final PathGuard pathGuard;
    private final Path provisionDir;
    private final ServerDiscovery servers;
    private final CoreCatalog catalog;
    private final JavaRuntimeLocator javaLocator;
    /**
     * Insertion order lets makeRoomForJob evict the oldest finished job first; the map is read and
     * changed only inside synchronized methods.
     */
    private final Map<String, ProvisionTask> jobs = new LinkedHashMap<>();
    /**
     * One worker thread means queued creations can never run in parallel; daemon threads do not
     * keep the JVM alive on shutdown.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "panel-server-create");
        thread.setDaemon(true);
        return thread;
    });
    // Одновременно создаётся только один сервер.
    private ProvisionTask activeJob;

    /**
     * The default catalog and Java locator are built here, so the runtimes folder is resolved
     * once, at construction.
     */
    ServerProvisioner(PathGuard pathGuard, Path root, ServerDiscovery servers) throws IOException {
        this(pathGuard, root, servers, new CoreCatalog(FileDownloader.defaultFetcher), JavaRuntimeLocator.create(runtimesDir()));
    }

    private ServerProvisioner(
            PathGuard pathGuard, Path root, ServerDiscovery servers, CoreCatalog catalog, JavaRuntimeLocator java)
            throws IOException {
        this.pathGuard = pathGuard;
        this.servers = servers;
        this.catalog = catalog;
        this.javaLocator = java;
        // The provision folder is created before its real path can be checked, because toRealPath
        // needs the folder to exist.
        Path candidate = root.resolve("provision").toAbsolutePath().normalize();
        Files.createDirectories(candidate);
        // A symlinked folder, or one whose real path leaves the root's real path, is refused, so
        // job folders always sit physically inside the root.
        if (Files.isSymbolicLink(candidate)
                || !candidate.toRealPath().startsWith(root.toRealPath())) {
            throw new IOException("Служебная папка создания серверов недоступна");
        }
        // The real path is stored so deleteWorkDir can compare parents against an already resolved
        // folder.
        this.provisionDir = candidate.toRealPath();
        restrictPermissions(this.provisionDir);
        // Временные папки заданий, оставшиеся от прошлых запусков, удаляются.
        try (var stale = Files.list(this.provisionDir)) {
            for (Path entry : stale.toList()) {
                // Only names shaped like lowercase hex UUIDs are removed; any other entry in the
                // folder is left untouched.
                if (entry.getFileName().toString().matches(
                        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
                    deleteWorkDir(entry);
                }
            }
        }
    }

    /**
     * Lookup order: the cloudpanel.runtimes system property, then the ProgramData folder on
     * Windows, then a system-wide folder for root, else a folder under the user's home.
     */
    private static Path runtimesDir() {
        String configured = System.getProperty("cloudpanel.runtimes");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured).toAbsolutePath().normalize();
        }
        if (RunningServerDetector.isWindows()) {
            String programData = System.getenv("ProgramData");
            if (programData == null || programData.isBlank()) {
                // Used when the ProgramData variable is unset or blank.
                programData = "C:\\ProgramData";
            }
            return Path.of(programData, "CloudPanel", "runtimes");
        }
        if ("root".equals(System.getProperty("user.name"))) {
            return Path.of("/var/lib/cloud-panel/runtimes");
        }
        return Path.of(System.getProperty("user.home"), ".local", "share", "cloud-panel", "runtimes");
    }

    Map<String, Object> getOptions() {
        Set<Integer> installedMajors = new TreeSet<>();
        List<Object> javas = new ArrayList<>();
        for (JavaInstallation runtime : javaLocator.listInstalled()) {
            // TreeSet.add returns false for a major already seen, so only the first installation
            // listed for each Java major is described.
            if (installedMajors.add(runtime.version)) {
                javas.add(runtime.describe());
            }
        }
        List<Map<String, Object>> cores = new ArrayList<>();
        for (String id : CoreCatalog.PROJECTS) {
            List<Map<String, Object>> versions = new ArrayList<>();
            for (CoreVersion version : catalog.listVersions(id)) {
                Map<String, Object> item = version.toMap();
                // True when that version's required Java major is already installed, so no runtime
                // download is needed.
                item.put("javaReady", installedMajors.contains(version.java));
                versions.add(item);
            }
            Map<String, Object> core = new LinkedHashMap<>();
            core.put("id", id);
            core.put("title", CORE_TITLES.get(id));
            core.put("suggested", catalog.latestSupported(id));
            // Marks cores whose list came from the catalog's fallback rather than a live answer.
            core.put("offline", catalog.isFallback(id));
            core.put("versions", versions);
            cores.add(core);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // The feature release of the JVM running the agent itself.
        result.put("javaMajor", Runtime.version().feature());
        result.put("javas", javas);
        result.put("cores", cores);
        // Отдельный плоский список версий Paper, отмеченных каталогом как доступные.
        List<Map<String, Object>> versions = new ArrayList<>();
        for (CoreVersion version : catalog.listVersions("paper")) {
            // Only versions the catalog marks recommended go into this flat list.
            if (version.recommended) {
                versions.add(Map.of(
                        "version", version.version,
                        "javaRequired", version.java,
                        // Любую версию из списка панель устанавливает сама,
                        // включая недостающую Java.
                        "available", true,
                        "reason", "Официальная стабильная сборка Paper. Java "
                                + version.java + (installedMajors.contains(version.java)
                                ? " уже есть на машине."
                                : " панель скачает сама.")));
            }
        }
        result.put("versions", versions);
        result.put("maxMemoryMb", maxMemoryMb());
        // Game servers start their scan at 25565 and proxies at 25577; each scan skips registered
        // and unbindable ports.
        result.put("suggestedPort", findFreePort(25565));
        result.put("suggestedProxyPort", findFreePort(25577));
        return result;
    }

    /**
     * Order matters: expired jobs are purged first, the busy check answers 409, and parseSpec may
     * throw before any task is registered, so a rejected request leaves no job behind.
     */
    synchronized Map<String, Object> startJob(Map<String, Object> params) {
        purgeExpiredJobs();
        if (activeJob != null) {
            throw new ApiException(409, "provision_busy",
                    "Уже создаётся сервер. Дождитесь завершения.");
        }
        ServerSpec spec = parseSpec(params);
        // activeJob is null here, and a job's end state and activeJob release happen under the
        // same monitor, so every stored job is finished and eviction always frees one slot; the
        // map stays at 32 entries at most.
        makeRoomForJob();
        ProvisionTask task = new ProvisionTask(spec.name());
        jobs.put(task.taskId, task);
        activeJob = task;
        // The spec is captured by the lambda, so the worker uses the values validated here.
        executor.execute(() -> runProvision(task, spec));
        return task.toMap();
    }

    synchronized Map<String, Object> getJob(String taskId) {
        purgeExpiredJobs();
        ProvisionTask task = jobs.get(taskId);
        if (task == null) {
            throw new ApiException(404, "provision_job",
                    "Создание сервера не найдено. Обновите список серверов.");
        }
        return task.toMap();
    }

    /** Asks a creation to stop: it ends "cancelled" at its next check and leaves no folder. */
    synchronized Map<String, Object> cancelJob(String taskId) {
        // getJob throws 404 for an unknown id first, so the following lookup is never null;
        // flagging a job that already ended changes nothing.
        Map<String, Object> job = getJob(taskId);
        jobs.get(taskId).cancelled = true;
        return job;
    }

    private void purgeExpiredJobs() {
        long now = System.currentTimeMillis();
        // Running jobs keep updatedAt at zero and are never purged, whatever their age.
        jobs.values().removeIf(task -> task.updatedAt > 0 && now - task.updatedAt > JOB_TTL_MS);
    }

    private void makeRoomForJob() {
        // Below 32 stored jobs nothing is evicted.
        if (jobs.size() < 32) return;
        for (var iterator = jobs.values().iterator(); iterator.hasNext(); ) {
            ProvisionTask task = iterator.next();
            if (task.updatedAt > 0) {
                iterator.remove();
                return;
            }
        }
    }

    private ServerSpec parseSpec(Map<String, Object> params) {
        // An absent core defaults to paper; any non-String or unknown id is rejected.
        Object coreRaw = params.getOrDefault("core", "paper");
        if (!(coreRaw instanceof String core) || !CoreCatalog.PROJECTS.contains(core)) {
            throw ApiException.badRequest("Выберите ядро: Paper, Purpur или Velocity.");
        }
        // Для Velocity согласие с EULA не требуется; для игровых ядер
        // нужно явное подтверждение.
        if (!core.equals("velocity") && !Boolean.TRUE.equals(params.get("eulaAccepted"))) {
            throw ApiException.badRequest(
                    "Для создания сервера необходимо принять Minecraft EULA.");
        }

        Object nameRaw = params.get("name");
        String name = nameRaw instanceof String value ? value : "";
        // Names are 1 to 48 characters, starting with a letter or digit, e.g. "lobby_2" passes and
        // "-lobby" fails; reserved Windows device names such as "com1" are refused in any letter
        // case.
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,47}")
                || name.matches("(?i)(CON|PRN|AUX|NUL|COM[0-9]|LPT[0-9])")) {
            throw ApiException.badRequest(
                    "Имя: 1–48 латинских букв, цифр, дефисов или подчёркиваний. "
                            + "Начните с буквы или цифры.");
        }
        Object versionRaw = params.get("version");
        String version = versionRaw instanceof String value ? value : "";
        // The format check runs before the catalog lookup, so malformed input never reaches the
        // catalog.
        if (!version.matches("[0-9][0-9A-Za-z.-]{0,31}")) {
            throw ApiException.badRequest("Выберите версию из списка.");
        }
        // Версия проверяется по каталогу в момент запроса.
        CoreVersion verified = catalog.findVersion(core, version);
        if (verified == null) {
            throw ApiException.badRequest(
                    "Версии " + CORE_TITLES.get(core) + " " + version
                            + " нет в официальном списке. Выберите версию из списка.");
        }
        int port = parseRange(params.get("port"), "Порт", 1024, 65535);
        // If maxMemoryMb is below 512 the range is empty and every memory value is refused.
        int memoryMb = parseRange(params.get("memoryMb"), "Память", 512, maxMemoryMb());
        // publicAccess may be missing, which means false, but when present it must be a Boolean.
        if (params.containsKey("publicAccess")
                && !(params.get("publicAccess") instanceof Boolean)) {
            throw ApiException.badRequest("Доступ извне задаётся переключателем.");
        }
        // Both the folder, checked without following links, and the discovered servers' names,
        // compared without case, must be free.
        if (Files.exists(pathGuard.serverDir(name), LinkOption.NOFOLLOW_LINKS)) {
            throw new ApiException(409, "server_exists",
                    "Папка с таким именем уже существует. Выберите другое имя.");
        }
        for (ServerInfo existing : servers.discover()) {
            if (existing.name().equalsIgnoreCase(name)) {
                throw new ApiException(409, "server_exists",
                        "Сервер с таким именем уже существует.");
            }
        }
        // This check is repeated by the worker just before configs are written.
        requirePortFree(port);
        return new ServerSpec(name, core, version, verified.java, port, memoryMb,
                Boolean.TRUE.equals(params.get("publicAccess")));
    }

    private record ServerSpec(String name, String core, String version, int javaVersion, int port, int memoryMb,
            boolean publicAccess) {
    }

    /**
     * Accepts any Number holding a whole value in range: 25565.0 passes, 25565.5 fails because
     * doubleValue differs from intValue, and 3e9 fails because intValue overflows; NaN, infinities
     * and strings are refused.
     */
    private static int parseRange(Object value, String label, int min, int max) {
        if (!(value instanceof Number number)
                || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.intValue()
                || number.intValue() < min || number.intValue() > max) {
            throw ApiException.badRequest(label + ": укажите целое число от " + min + " до " + max + ".");
        }
        return number.intValue();
    }

    /** Предел памяти сервера: память машины за вычетом 512 МБ, не больше 16384 МБ. */
    private static int maxMemoryMb() {
        // Used when the JVM exposes no memory size, giving a ceiling of 1536.
        long total = 2048;
        var os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean osBean) {
            // Bytes converted to whole megabytes.
            total = osBean.getTotalMemorySize() / 1024 / 1024;
        }
        // Под root на Linux с systemd берётся доступная, а не общая память.
        if (!RunningServerDetector.isWindows()
                && "root".equals(System.getProperty("user.name"))
                && Files.isExecutable(Path.of("/usr/bin/systemd-run"))
                && Files.isDirectory(Path.of("/run", "systemd", "system"))) {
            // Taken only when running as root with systemd present; any read failure keeps the
            // total.
            try (var input = Files.newInputStream(Path.of("/proc/meminfo"))) {
                // One byte over 64 KiB is read so parseMemAvailableMb can tell an oversized file
                // from one that fits.
                String text = new String(input.readNBytes(64 * 1024 + 1), StandardCharsets.US_ASCII);
                long available = parseMemAvailableMb(text);
                if (available >= 0) total = available;
            } catch (IOException ignored) {
                // Остаётся общий объём памяти.
            }
        }
        // Worked numbers: 8192 MB gives 7680, 32768 gives the cap 16384, and 400 gives 0 instead
        // of a negative value.
        return (int) Math.max(0, Math.min(16384, total - 512));
    }

    /**
     * Returns megabytes, or -1 when the text exceeds 64 KiB, has no MemAvailable line or has two;
     * e.g. "MemAvailable: 4096000 kB" gives 4000.
     */
    private static long parseMemAvailableMb(String meminfo) {
        if (meminfo.length() > 64 * 1024) return -1;
        var matcher = Pattern.compile(
                "(?m)^MemAvailable:[ \\t]+([0-9]{1,16})[ \\t]+kB[ \\t]*$").matcher(meminfo);
        if (!matcher.find()) return -1;
        String value = matcher.group(1);
        if (matcher.find()) return -1;
        try {
            return Long.parseLong(value) / 1024;
        } catch (NumberFormatException broken) {
            return -1;
        }
    }

    /**
     * Collects the game port of every discovered server plus its RCON port when one is set.
     */
    private Set<Integer> usedPorts() {
        Set<Integer> used = new HashSet<>();
        for (ServerInfo server : servers.discover()) {
            used.add(server.port());
            if (server.rconPort() > 0) used.add(server.rconPort());
        }
        return used;
    }

    private void requirePortFree(int port) {
        // A port counts as busy if a known server claims it, even when nothing is bound to it
        // right now.
        if (usedPorts().contains(port) || !isPortFree(port)) {
            throw new ApiException(409, "port_busy",
                    "Порт " + port + " уже занят. Выберите другой.");
        }
    }

    /**
     * Tests a port by binding a throwaway socket on all interfaces; the socket closes as soon as
     * the try block ends.
     */
    private static boolean isPortFree(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private int findFreePort(int start) {
        Set<Integer> used = usedPorts();
        // The loop stops before 65535, so that port is never suggested.
        for (int port = start; port < 65535; port++) {
            if (!used.contains(port) && isPortFree(port)) return port;
        }
        throw new ApiException(409, "ports", "Не найден свободный порт.");
    }

    /** Случайный свободный порт RCON от 10000, отличный от игрового. */
    private int findFreeRconPort(int gamePort) throws IOException {
        // Candidates span 10000 to 65535, since nextInt(55536) yields 0 to 55535; after 256
        // unlucky picks the job fails.
        Set<Integer> used = usedPorts();
        for (int attempt = 0; attempt < 256; attempt++) {
            int candidate = 10000 + RANDOM.nextInt(55536);
            if (candidate != gamePort && !used.contains(candidate)
                    && isPortFree(candidate)) return candidate;
        }
        throw new IOException("Не удалось подобрать свободный порт RCON.");
    }

    /**
     * Worker body. Progress runs 2 and 4, Java download 5 to 40, jar download from 8 or 42 up to
     * 86, then 88, 96 and 100. Cancellation raises InterruptedException, which maps to
     * "cancelled"; every other exception maps to "failed".
     */
    private void runProvision(ProvisionTask task, ServerSpec spec) {
        Path workDir = provisionDir.resolve(task.taskId);
        // Stays failed unless the whole try block completes.
        String finalState = "failed";
        String title = CORE_TITLES.get(spec.core());
        try {
            updateProgress(task, 2,
                    "Ищу стабильную сборку " + title + " " + spec.version());
            // The catalog is asked again because it can change between the request and the
            // worker's turn.
            CoreVersion verified = catalog.findVersion(spec.core(), spec.version());
            if (verified == null) {
                throw new IOException("Версия пропала из официального списка. "
                        + "Выберите другую.");
            }
            BuildInfo build = catalog.resolveBuild(verified);
            checkCancelled(task);
            // createDirectory fails if the folder already exists, so two jobs can never share one.
            Files.createDirectory(workDir);
            restrictPermissions(workDir);
            // An unknown build size assumes 160 MiB; the check then demands the jar plus 64 MiB,
            // so 224 MiB free.
            long jarLimit = build.size() > 0 ? build.size() : 160L << 20;
            if (Files.getFileStore(workDir).getUsableSpace()
                    < jarLimit + (64L << 20)) {
                throw new IOException("Недостаточно свободного места для сервера.");
            }

            task.step = "java";
            task.javaVersion = spec.javaVersion();
            updateProgress(task, 4,
                    "Проверяю Java " + spec.javaVersion());
            // Whether Java was already present decides the download flag shown to callers and
            // where the jar's progress range starts.
            boolean localJava = javaLocator.findInstalled(spec.javaVersion()) != null;
            task.javaDownload = !localJava;
            Path javaBin = javaLocator.ensureInstalled(
                    spec.javaVersion(), () -> task.cancelled, (done, total) -> {
                        checkCancelled(task);
                        // Maps the Java download onto 5 to 40, e.g. half done gives 5 + 17 = 22.
                        if (total > 0) task.progress = 5 + (int) (done * 35 / total);
                    }, message -> task.message = message);
            checkCancelled(task);

            task.step = "download";
            // Если Java скачивалась, сборке достаётся остаток шкалы прогресса.
            int jarProgressStart = localJava ? 8 : 42;
            updateProgress(task, jarProgressStart,
                    "Скачиваю официальную сборку " + title + " " + spec.version()
                            + " (сборка " + build.buildNumber() + ")");
            Path jar = workDir.resolve("server.jar");
            FileDownloader.downloadFile(
                    build.url(), jar, build.size(), build.checksumAlgorithm(), build.checksum(),
                    160L << 20, () -> task.cancelled, (done, total) -> {
                        checkCancelled(task);
                        // With no known total the assumed limit is used, and done is clamped, e.g.
                        // start 42 and half of shown gives 42 + 22 = 64.
                        long shown = total > 0 ? total : jarLimit;
                        task.progress = jarProgressStart + (int)
                                (Math.min(done, shown) * (86 - jarProgressStart) / shown);
                    });

            task.step = "setup";
            updateProgress(task, 88, "Создаю настройки сервера");
            checkCancelled(task);
            // За время скачивания порт мог оказаться занят.
            requirePortFree(spec.port());
            // Velocity gets a proxy config; the other cores get server.properties, eula.txt and
            // the plugins folder.
            if (spec.core().equals("velocity")) {
                writeVelocityConfig(workDir, jar, spec);
            } else {
                writeServerFiles(workDir, spec);
            }
            // The nogui flag is added for game servers only, not for Velocity.
            Files.writeString(workDir.resolve(RunningServerDetector.isWindows() ? "start.bat" : "start.sh"),
                    RunningServerDetector.isWindows()
                            ? buildBatchScript(javaBin.toString(), spec.memoryMb(), !spec.core().equals("velocity"))
                            : buildShellScript(javaBin.toString(), spec.memoryMb(), !spec.core().equals("velocity")),
                    StandardCharsets.UTF_8);

            // Ownership and modes are set while the tree is still in the private work folder,
            // before it becomes visible under the root.
            applyOwnership(workDir);
            updateProgress(task, 96, "Добавляю сервер в панель");
            checkCancelled(task);
            Path finalDir = pathGuard.serverDir(spec.name());
            // За время создания папку с этим именем могли создать.
            if (Files.exists(finalDir, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException(
                        "Папка с этим именем появилась во время создания. Выберите другое имя.");
            }
            // Перенос возможен только в пределах одного диска.
            if (!Files.getFileStore(workDir).equals(Files.getFileStore(pathGuard.root))) {
                throw new IOException(
                        "Служебная папка и серверы должны находиться на одном диске.");
            }
            // After the move the work folder no longer exists, so the cleanup in finally finds
            // nothing to delete.
            Files.move(workDir, finalDir);
            task.server = spec.name();
            task.progress = 100;
            task.step = "done";
            task.message = "Сервер создан. Его можно запустить из панели.";
            finalState = "done";
        } catch (InterruptedException cancelled) {
            finalState = "cancelled";
            task.message = "Создание отменено.";
        } catch (Exception failure) {
            finalState = "failed";
            task.message = describeFailure(failure);
        } finally {
            // Временная папка задания удаляется при любом исходе.
            try {
                // Runs after failure or cancellation too, so an unfinished folder never reaches
                // the root.
                deleteWorkDir(workDir);
            } catch (IOException ignored) {
                // Недоступная временная папка не меняет итог создания.
            }
            synchronized (this) {
                // Итоговое состояние пишется под тем же монитором, что и
                // освобождение очереди: опрос не увидит промежуточное.
                task.state = finalState;
                task.updatedAt = System.currentTimeMillis();
                if (activeJob == task) activeJob = null;
            }
        }
    }

    /**
     * The RCON password is 32 random bytes in URL-safe Base64 without padding, which is 43
     * characters.
     */
    private void writeServerFiles(Path dir, ServerSpec spec) throws IOException {
        int rconPort = findFreeRconPort(spec.port());
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        String rconPassword = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        Files.createDirectory(dir.resolve("plugins"));
        // The bridge jar is bundled in the agent; if the version qualifies but the resource is
        // missing, creation fails.
        if (supportsBridgePlugin(spec.version())) {
            try (InputStream bridge = ServerProvisioner.class
                    .getResourceAsStream("/bridge/cloud-panel-bridge.jar")) {
                if (bridge == null) {
                    throw new IOException(
                            "В агенте нет модуля управления мирами. Пересоберите агент с CloudPanelBridge.");
                }
                // Files.copy without options refuses an existing target; the plugins folder was
                // just created empty.
                Files.copy(bridge, dir.resolve("plugins/CloudPanelBridge.jar"));
            }
        }
        Files.writeString(dir.resolve("server.properties"),
                buildServerProperties(spec.port(), spec.publicAccess(), rconPort, rconPassword),
                StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("eula.txt"),
                "# Minecraft EULA accepted explicitly in Cloud Panel\neula=true\n",
                StandardCharsets.UTF_8);
    }

    /** Модуль управления мирами ставится на версии от 1.19. */
    private static boolean supportsBridgePlugin(String version) {
        // The first two parsed parts are compared: a leading part above 1, or a second part of at
        // least 19, qualifies, so 1 with 18 fails and 1 with 19 passes.
        int[] parts = CoreCatalog.parseVersionParts(version);
        return parts[0] > 1 || parts[1] >= 19;
    }

    private static String buildServerProperties(
            int gamePort, boolean publicAccess, int rconPort, String rconPassword) {
        // Без внешнего доступа сервер слушает только интерфейс обратной петли.
        String bindAddress = publicAccess ? "" : "127.0.0.1";
        // An empty server-ip leaves the server on its default interfaces; RCON is always enabled
        // with the generated port and password.
        return "# Created by Cloud Panel\n"
                + "server-port=" + gamePort + "\n"
                + "server-ip=" + bindAddress + "\n"
                + "level-name=world\n"
                + "online-mode=true\n"
                + "enable-rcon=true\n"
                + "rcon.port=" + rconPort + "\n"
                + "rcon.password=" + rconPassword + "\n"
                + "broadcast-rcon-to-ops=false\n";
    }

    private static void writeVelocityConfig(Path workDir, Path jar, ServerSpec spec)
            throws IOException {
        String template = null;
        // The jar's bundled default config serves as a template when present and no larger than
        // 256 KiB; an unknown entry size passes, but the read still stops at 256 KiB.
        try (ZipFile archive = new ZipFile(jar.toFile())) {
            ZipEntry entry = archive.getEntry("default-velocity.toml");
            if (entry != null && entry.getSize() <= 256 * 1024) {
                try (InputStream input = archive.getInputStream(entry)) {
                    template = new String(input.readNBytes(256 * 1024), StandardCharsets.UTF_8);
                }
            }
        }
        Files.writeString(workDir.resolve("velocity.toml"),
                buildVelocityToml(template, spec.port(), spec.publicAccess()), StandardCharsets.UTF_8);
    }

    private static String buildVelocityToml(String template, int port, boolean publicAccess) {
        String bind = "bind = \""
                + (publicAccess ? "0.0.0.0" : "127.0.0.1") + ":" + port + "\"";
        if (template == null || template.isBlank()) {
            // Минимальный файл; остальные параметры Velocity допишет при первом запуске.
            return "# Created by Cloud Panel. Velocity adds the remaining settings on first start.\n"
                    + bind + "\n";
        }
        // Only the first line starting with bind is replaced; without one, the bind line is put
        // before the template.
        Matcher matcher = Pattern.compile("(?m)^bind\\s*=.*$").matcher(template);
        return matcher.find()
                ? template.substring(0, matcher.start()) + bind + template.substring(matcher.end())
                : bind + "\n" + template;
    }

    private static void checkCancelled(ProvisionTask task) throws InterruptedException {
        // Also called from download progress callbacks, so a cancel flag or thread interrupt stops
        // a download between chunks.
        if (task.cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    private static void updateProgress(ProvisionTask task, int progress, String message)
            throws InterruptedException {
        // Checks for cancellation before changing any field, so a cancelled task keeps its last
        // progress.
        checkCancelled(task);
        task.state = "working";
        task.progress = progress;
        task.message = message;
    }

    private static String describeFailure(Exception failure) {
        // Known network failures get fixed messages; API errors and IO messages not starting with
        // "http" pass through; anything else gets the generic text.
        if (failure instanceof SocketTimeoutException || failure instanceof HttpTimeoutException) {
            return "Сервис загрузки не ответил вовремя. Повторите создание.";
        }
        if (failure instanceof SSLException) {
            return "Не удалось проверить защищённое соединение с сервисом загрузки.";
        }
        if (failure instanceof UnknownHostException) {
            return "Нет доступа в интернет с машины сервера: "
                    + failure.getMessage() + ". Проверьте сеть и повторите.";
        }
        if (failure instanceof ApiException) {
            return failure.getMessage();
        }
        if (failure instanceof IOException
                && failure.getMessage() != null
                && !failure.getMessage().startsWith("http")) {
            return failure.getMessage();
        }
        return "Не удалось создать сервер. Проверьте доступ в интернет с машины сервера "
                + "и повторите попытку.";
    }

    private static String buildShellScript(String java, int memoryMb, boolean nogui) {
        // Newlines and NUL are refused because single quotes cannot protect them in a one-line
        // exec command.
        if (java.indexOf('\n') >= 0 || java.indexOf('\r') >= 0 || java.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("java path");
        }
        // Each quote closes the string, adds a double-quoted quote and reopens it, e.g. /opt/o'j
        // becomes '/opt/o'"'"'j'.
        String quoted = "'" + java.replace("'", "'\"'\"'") + "'";
        // The script cds to its own folder so server.jar resolves; -Xms is capped at 512, so 1024
        // MB gives -Xms512M -Xmx1024M.
        return "#!/bin/sh\n"
                + "# Created by Cloud Panel\n"
                + "cd -- \"$(dirname -- \"$0\")\" || exit 1\n"
                + "exec " + quoted + " -Xms" + Math.min(512, memoryMb) + "M"
                + " -Xmx" + memoryMb + "M -jar server.jar" + (nogui ? " nogui" : "") + "\n";
    }

    private static String buildBatchScript(String java, int memoryMb, boolean nogui) {
        // Двойные кавычки и переводы строк в пути к Java в cmd не экранируются,
        // поэтому такой путь отвергается до построения сценария.
        if (java.indexOf('"') >= 0
                || java.indexOf('\n') >= 0
                || java.indexOf('\r') >= 0
                || java.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("java path");
        }
        // cmd раскрывает %VAR% даже внутри кавычек, поэтому % удваивается.
        String quoted = "\"" + java.replace("%", "%%") + "\"";
        // %~dp0 is the script's own folder; disabled delayed expansion keeps any ! in the Java
        // path literal.
        return "@echo off\r\n"
                + "rem Created by Cloud Panel\r\n"
                + "setlocal DisableDelayedExpansion\r\n"
                + "cd /d \"%~dp0\"\r\n"
                + quoted + " -Xms" + Math.min(512, memoryMb) + "M"
                + " -Xmx" + memoryMb + "M -jar server.jar" + (nogui ? " nogui" : "") + "\r\n";
    }

    private static void restrictPermissions(Path path) throws IOException {
        // On file systems without POSIX attributes the call does nothing.
        if (Files.getFileAttributeView(path, PosixFileAttributeView.class) != null) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwx------"));
        }
    }

    private void applyOwnership(Path workDir) throws IOException {
        // Every file gets the root folder's owner, and on POSIX its group too, so the server runs
        // as whoever owns the root.
        UserPrincipal owner = Files.getOwner(pathGuard.root, LinkOption.NOFOLLOW_LINKS);
        PosixFileAttributes rootAttrs = Files.getFileAttributeView(
                pathGuard.root, PosixFileAttributeView.class) != null
                ? Files.readAttributes(pathGuard.root, PosixFileAttributes.class) : null;
        try (var tree = Files.walk(workDir)) {
            for (Path path : tree.toList()) {
                Files.setOwner(path, owner);
                if (rootAttrs != null) {
                    Files.getFileAttributeView(path, PosixFileAttributeView.class)
                            .setGroup(rootAttrs.group());
                    // Folders and start.sh get rwx for the owner alone; every other file gets rw
                    // for the owner alone.
                    Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(
                            Files.isDirectory(path) ? "rwx------"
                                    : path.getFileName().toString().equals("start.sh")
                                            ? "rwx------" : "rw-------"));
                }
            }
        }
    }

    private void deleteWorkDir(Path workDir) throws IOException {
        // Returns quietly for paths outside the provision folder, for names that are not 36
        // hex-and-dash characters, and for paths that do not exist.
        Path target = workDir.toAbsolutePath().normalize();
        // Удаляются только временные каталоги заданий внутри служебной папки.
        if (!target.getParent().equals(provisionDir)
                || !target.getFileName().toString().matches("[0-9a-f-]{36}")
                || !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return;
        // A symlink is removed itself, so its target is never walked or deleted.
        if (Files.isSymbolicLink(target)) {
            Files.delete(target);
            return;
        }
        try (var tree = Files.walk(target)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted.
            for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
