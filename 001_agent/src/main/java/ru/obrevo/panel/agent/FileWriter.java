/*
 * Replaces a file by writing a temporary sibling, forcing it to disk and renaming it over the
 * target with ATOMIC_MOVE. The temporary file is deleted in finally if the move did not happen.
 * Executable writes and copies also give the temporary file the POSIX owner, group and permissions
 * of the existing target, or of the parent directory when the target is new. copyAndSync is
 * separate: it copies straight to a new path and then forces it to disk.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Атомарная запись файлов: временный файл рядом с целью, сброс на диск и move. */
final class FileWriter {
    /**
     * These execute bits are stripped when the file is new or when its attributes come from the
     * parent directory instead of the target.
     */
    private static final List EXECUTE_PERMISSIONS = List.of(
            PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_EXECUTE,
            PosixFilePermission.OTHERS_EXECUTE);

    static void writeFile(Path target, byte[] content) throws IOException {
        writeTempThenMove(target, content, false);
    }

    /** Как writeFile(), но переносит на новый файл владельца, группу и права цели. */
    static void writeExecutableFile(Path target, byte[] content) throws IOException {
        writeTempThenMove(target, content, true);
    }

    /** Копирование через временный файл с переносом владельца и прав цели. */
    static void copyFile(Path source, Path target) throws IOException {
        copyTempThenMove(source, target);
    }

    private static void writeTempThenMove(Path target, byte[] content, boolean executable) throws IOException {
        Path tmp = createTempSibling(target);
        try {
            // Only TRUNCATE_EXISTING is passed, without CREATE. This works because createTempFile
            // has already created the file.
            Files.write(tmp, content, StandardOpenOption.TRUNCATE_EXISTING);
            if (executable) copyPermissions(tmp, target);
            moveSynced(tmp, target);
        } finally {
            // After a successful move the temporary path is gone, so this deletes something only
            // after a failure.
            Files.deleteIfExists(tmp);
        }
    }

    private static void copyTempThenMove(Path source, Path target) throws IOException {
        Path tmp = createTempSibling(target);
        try {
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            copyPermissions(tmp, target);
            moveSynced(tmp, target);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    /** Копирует файл (цель не должна существовать) и сбрасывает копию на диск. */
    static void copyAndSync(Path source, Path target) throws IOException {
        Files.copy(source, target);
        forceSync(target);
    }

    private static Path createTempSibling(Path target) throws IOException {
        // The temporary file sits in the target's own directory, so the later ATOMIC_MOVE is a
        // rename within one file system.
        return Files.createTempFile(target.getParent(), ".cloud-panel-", ".tmp");
    }

    /** Права сохраняются только на POSIX; на не-POSIX FS метаданные оставляем ФС. */
    private static void copyPermissions(Path source, Path target) throws IOException {
        PosixFileAttributeView view = Files.getFileAttributeView(source, PosixFileAttributeView.class);
        if (view == null) return;
        boolean targetExisted = Files.exists(target);
        PosixFileAttributes sourceAttrs = view.readAttributes();
        PosixFileAttributes parentAttrs = Files.readAttributes(target.getParent(), PosixFileAttributes.class);
        // The reference attributes come from the target if it exists, otherwise from the parent
        // directory.
        PosixFileAttributes baseAttrs = targetExisted
                ? Files.readAttributes(target, PosixFileAttributes.class) : parentAttrs;
        // This case applies when the process runs as root (the temporary file is root-owned), the
        // existing target is also root-owned, and the parent is not. The new file then takes the
        // parent's owner, group and permissions, without execute bits.
        boolean ignoreRootOwner = targetExisted
                && isRootOwned(sourceAttrs)
                && baseAttrs.owner().equals(sourceAttrs.owner())
                && !parentAttrs.owner().equals(sourceAttrs.owner());
        PosixFileAttributes attrs = ignoreRootOwner ? parentAttrs : baseAttrs;
        Set permissions = new HashSet(attrs.permissions());
        if (!targetExisted || ignoreRootOwner) EXECUTE_PERMISSIONS.forEach(permissions::remove);
        try {
            // Owner and group are changed only when they differ, and a refused change is ignored.
            if (!sourceAttrs.owner().equals(attrs.owner())) view.setOwner(attrs.owner());
            if (!sourceAttrs.group().equals(attrs.group())) view.setGroup(attrs.group());
        } catch (IOException ignored) {
            // Смена владельца/группы может быть недоступна без прав; права всё равно выставляются.
        }
        // A failure to set permissions propagates. The finally block then removes the temporary
        // file, and the target is left unchanged.
        view.setPermissions(permissions);
    }

    private static boolean isRootOwned(PosixFileAttributes attributes) {
        return attributes.owner().getName().equals("root");
    }

    private static void moveSynced(Path source, Path target) throws IOException {
        forceSync(source);
        // The temporary file is forced to disk before the rename, so the new content is on disk
        // before it replaces the target. A file system without atomic rename makes this move
        // throw.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void forceSync(Path file) throws IOException {
        // Opening with WRITE requires the file to exist. force(true) also flushes file metadata.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }
}
