/*
 * File-tree visitor that deletes each visited file, and each directory once its contents have been
 * walked, so passing it to Files.walkFileTree removes a tree bottom-up. deleteIfExists skips
 * entries that are already gone, and each step returns CONTINUE. An IOException from a deletion
 * propagates and ends the walk.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

final class DeletingFileVisitor extends SimpleFileVisitor {
    @Override
    public final FileVisitResult visitFile(
            Object file,
            BasicFileAttributes attrs) throws IOException {
        return deleteFile((Path) file);
    }

    private static FileVisitResult deleteFile(Path path) throws IOException {
        Files.deleteIfExists(path);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public final FileVisitResult postVisitDirectory(
            Object dir,
            IOException exc) throws IOException {
        // The exception for a failed directory listing is ignored and deletion is still tried;
        // deleteIfExists throws if the directory is not empty.
        return deleteDirectory((Path) dir);
    }

    private static FileVisitResult deleteDirectory(Path path) throws IOException {
        Files.deleteIfExists(path);
        return FileVisitResult.CONTINUE;
    }
}
