/*
 * Checks a world directory tree as a file visitor, throwing IOException to stop the walk at the
 * first directory or file that fails a check. Directories go through checkDirectory and files
 * through checkFile. checkDirectory also increments a counter kept in a one-element array that the
 * caller supplies, so the caller shares the running count and can read it.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

final class WorldDirectoryVisitor extends SimpleFileVisitor {
    private int[] directoryCount;
    private WorldContext context;

    WorldDirectoryVisitor(WorldContext context, int[] directoryCount) {
        this.context = context;
        this.directoryCount = directoryCount;
    }

    // Rejects junctions, nested server roots and walks over too many directories.
    private FileVisitResult checkDirectory(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
        // The counter is incremented before the comparison, so the 100,001st directory visited
        // throws. The count covers every visitor that shares the same array.
        if (++this.directoryCount[0] > 100000) {
            throw new IOException("Слишком много папок для безопасной проверки");
        }
        if (basicFileAttributes.isOther()) {
            throw new IOException("Junction в мире");
        }
        // A directory holding either server config file is treated as another server's root, so
        // the walk is rejected there.
        if (Files.exists(path.resolve("server.properties")) || Files.exists(path.resolve("velocity.toml"))) {
            throw new IOException("Внутри мира находится другой сервер: " + path);
        }
        return FileVisitResult.CONTINUE;
    }

    // Rejects symbolic links and other special files.
    private static FileVisitResult checkFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
        if (basicFileAttributes.isSymbolicLink() || basicFileAttributes.isOther()) {
            throw new IOException("Ссылка внутри мира: " + path);
        }
        return FileVisitResult.CONTINUE;
    }

    @Override // java.nio.file.SimpleFileVisitor, java.nio.file.FileVisitor
    public final FileVisitResult visitFile(Object file, BasicFileAttributes basicFileAttributes) throws IOException {
        // The raw SimpleFileVisitor type passes Object, so this cast relies on the walk supplying
        // Path arguments.
        return checkFile((Path) file, basicFileAttributes);
    }

    @Override // java.nio.file.SimpleFileVisitor, java.nio.file.FileVisitor
    public final FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes basicFileAttributes) throws IOException {
        return checkDirectory((Path) dir, basicFileAttributes);
    }
}
