package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ManagedConsole {
    private static final Map<Path, ConsoleSession> consoles = new ConcurrentHashMap<>();
    private static final Set<Path> unresponsive = ConcurrentHashMap.newKeySet();
    private static final ThreadPoolExecutor writer = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), runnable -> {
        Thread t = new Thread(runnable, "panel-console-write");
        t.setDaemon(true);
        return t;
    });

    private ManagedConsole() {
    }

    static void validateCommand(String command) {
        if (command == null || command.isBlank()) {
            throw new ApiException(400, "command", "Команда пуста");
        }
        if (command.indexOf('\n') < 0
                && command.indexOf('\r') < 0
                && command.indexOf('\u0000') < 0
                && command.getBytes(StandardCharsets.UTF_8).length <= 4095) return;
        throw new ApiException(400, "command", "Нужна одна команда до 4095 байт UTF-8");
    }

    static Process startConsole(ServerInfo server, ProcessBuilder builder) throws IOException {
        consoles.entrySet().removeIf(entry -> !entry.getValue().process.isAlive());
        if (consoles.size() >= 128) throw new IOException("Слишком много управляемых консолей");
        Process process = builder.redirectInput(ProcessBuilder.Redirect.PIPE).start();
        Path path = server.directory().toRealPath();
        consoles.put(path, new ConsoleSession(process, process.getOutputStream()));
        unresponsive.remove(path);
        process.onExit().thenRun(() -> {
            consoles.computeIfPresent(path, (key, current) -> current.process == process ? null : current);
            unresponsive.remove(path);
        });
        return process;
    }

    static List<String> wrapCommand(ServerInfo server, List<String> command) throws IOException, InterruptedException {
        Path fifo = prepareFifo(server.directory());
        ArrayList<String> wrapped = new ArrayList<>(List.of(
                "/bin/sh", "-c",
                "exec 3<> \"$1\"; shift; exec \"$@\" <&3", "cloud-panel-console", fifo.toString()
        ));
        wrapped.addAll(command);
        return wrapped;
    }

    private static Path fifoPath(Path directory) {
        return directory.resolve(".cloud-panel/console/stdin.fifo");
    }

    private static void ensureSecureDirectory(Path root, Path path) throws IOException {
        boolean created = false;
        try {
            Files.createDirectory(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
            created = true;
        } catch (FileAlreadyExistsException ignored) {
        }
        if (created) Files.setOwner(path, Files.getOwner(root));
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)
                || !path.toRealPath().startsWith(root)
                || !Files.getOwner(path).equals(Files.getOwner(root))
                || !Files.getPosixFilePermissions(path).equals(PosixFilePermissions.fromString("rwx------"))) {
            throw new IOException("Служебная папка консоли имеет небезопасные права или тип");
        }
    }

    private static Path prepareFifo(Path directory) throws IOException, InterruptedException {
        Path root = directory.toRealPath();
        Path config = root.resolve(".cloud-panel");
        ensureSecureDirectory(root, config);
        Path path = root.resolve(".cloud-panel/console");
        ensureSecureDirectory(root, path);
        Path fifo = fifoPath(root);
        if (!Files.exists(fifo, LinkOption.NOFOLLOW_LINKS)) {
            Process process = new ProcessBuilder("/usr/bin/mkfifo", "-m", "600", "--", fifo.toString()).start();
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("Не удалось создать канал консоли");
            }
            if (process.exitValue() != 0) throw new IOException("Не удалось создать канал консоли");
            Files.setOwner(fifo, Files.getOwner(root));
        }
        verifySecureDirectory(root);
        return fifo;
    }

    private static void verifySecureDirectory(Path root) throws IOException {
        Path fifo = fifoPath(root);
        if (!root.equals(root.toRealPath())
                || Files.isSymbolicLink(root.resolve(".cloud-panel"))
                || Files.isSymbolicLink(fifo.getParent())
                || Files.isSymbolicLink(fifo)
                || !fifo.toRealPath().startsWith(root)) {
            throw new IOException("Небезопасный путь консоли");
        }
        UserPrincipal owner = Files.getOwner(root);
        for (Path directory : List.of(root.resolve(".cloud-panel"), fifo.getParent())) {
            if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)
                    || !Files.getOwner(directory).equals(owner)
                    || !Files.getPosixFilePermissions(directory)
                    .equals(PosixFilePermissions.fromString("rwx------"))) {
                throw new IOException("Небезопасная служебная папка консоли");
            }
        }
        int mode = (int) Files.getAttribute(fifo, "unix:mode", LinkOption.NOFOLLOW_LINKS);
        // File type must be a FIFO with permissions 0600
        if ((mode & 0xf000) != 0x1000
                || (mode & 0777) != 0600
                || !Files.getOwner(fifo).equals(owner)) {
            throw new IOException("Небезопасный тип или права канала консоли");
        }
    }

    private static Optional<ProcessHandle> findConsoleHandle(ServerInfo server) throws IOException {
        verifySecureDirectory(server.directory().toRealPath());
        Optional<ProcessHandle> running = RunningServerDetector.findServer(server);
        if (running.isEmpty() || !Files.isSameFile(fifoPath(server.directory()),
                Path.of("/proc/" + running.get().pid() + "/fd/0"))) return Optional.empty();
        return running;
    }

    static boolean isConsoleAvailable(ServerInfo server) {
        try {
            Path root = server.directory().toRealPath();
            ConsoleSession managed = consoles.get(root);
            if (managed != null) return managed.process.isAlive() && !unresponsive.contains(root);
            return !RunningServerDetector.isWindows() && findConsoleHandle(server).isPresent();
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    static Map<String, Object> sendCommand(ServerInfo server, String command) {
        try {
            validateCommand(command);
            Path root = server.directory().toRealPath();
            ConsoleSession managed = consoles.get(root);
            Future<?> delivery;
            if (managed != null && managed.process.isAlive() && !unresponsive.contains(root)) {
                try {
                    delivery = writer.submit(() -> {
                        synchronized (managed) {
                            try {
                                managed.stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                                managed.stdin.flush();
                            } catch (IOException exception) {
                                throw new java.io.UncheckedIOException(exception);
                            }
                        }
                    });
                } catch (RejectedExecutionException exception) {
                    throw new IOException("Канал команд занят, повторите позже");
                }
                try {
                    delivery.get(3, TimeUnit.SECONDS);
                } catch (Exception exception) {
                    unresponsive.add(root);
                    delivery.cancel(true);
                    throw new IOException("Канал не подтвердил отправку. Ответ проверьте в журнале; "
                            + "перед повтором обновите состояние.");
                }
            } else {
                if (RunningServerDetector.isWindows() || findConsoleHandle(server).isEmpty()) {
                    throw new IOException("Нужен перезапуск сервера через панель для подключения консоли");
                }
                String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
                Process helper = new ProcessBuilder(java, "-Xmx32m", "-cp",
                        System.getProperty("java.class.path"), ManagedConsole.class.getName(),
                        "--write", root.toString())
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD)
                        .start();
                try {
                    helper.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
                    helper.getOutputStream().close();
                    if (!helper.waitFor(3, TimeUnit.SECONDS)) {
                        helper.destroyForcibly();
                        throw new IOException("Канал команд не ответил; результат проверьте в журнале");
                    }
                    if (helper.exitValue() != 0) {
                        throw new IOException("Команда не отправлена: канал консоли недоступен");
                    }
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    helper.destroyForcibly();
                    throw new IOException("Отправка прервана");
                } finally {
                    if (helper.isAlive()) helper.destroyForcibly();
                }
            }
            return Map.of(
                    "command", command,
                    "ok", true,
                    "transport", "stdin",
                    "output", "",
                    "notice", "Команда отправлена, ответ в журнале."
            );
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void main(String[] arguments) {
        try {
            if (arguments.length != 2 || !arguments[0].equals("--write")) {
                throw new IOException("Bad helper arguments");
            }
            Path root = Path.of(arguments[1]);
            verifySecureDirectory(root);
            byte[] bytes = System.in.readNBytes(4097);
            if (bytes.length < 2 || bytes.length > 4096 || bytes[bytes.length - 1] != '\n') {
                throw new IOException("Bad command");
            }
            validateCommand(new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8));
            try (DirectoryStream<Path> rootStream = Files.newDirectoryStream(root)) {
                if (!(rootStream instanceof SecureDirectoryStream roots)) {
                    throw new IOException("Secure paths unsupported");
                }
                try (SecureDirectoryStream config =
                             roots.newDirectoryStream(Path.of(".cloud-panel"), LinkOption.NOFOLLOW_LINKS);
                     SecureDirectoryStream consoleDirectory =
                             config.newDirectoryStream(Path.of("console"), LinkOption.NOFOLLOW_LINKS)) {
                    PosixFileAttributes attributes = ((PosixFileAttributeView) consoleDirectory
                            .getFileAttributeView(Path.of("stdin.fifo"),
                                    PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS))
                            .readAttributes();
                    if (!attributes.isOther()
                            || !attributes.owner().equals(Files.getOwner(root))
                            || !attributes.permissions().equals(
                                    PosixFilePermissions.fromString("rw-------"))) {
                        throw new IOException("Unsafe channel");
                    }
                    try (SeekableByteChannel channel = consoleDirectory.newByteChannel(
                            Path.of("stdin.fifo"),
                            Set.of(StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS))) {
                        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(bytes);
                        while (buffer.hasRemaining()) channel.write(buffer);
                    }
                }
            }
        } catch (Exception exception) {
            System.exit(1);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Процесс сервера, запущенный агентом, и его stdin; служит и замком записи. */
    private record ConsoleSession(Process process, OutputStream stdin) {
    }
}
