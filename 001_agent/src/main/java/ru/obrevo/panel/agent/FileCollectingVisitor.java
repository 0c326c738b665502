/*
 * Gathers every path reached by a file-tree walk into a caller-supplied list, each directory
 * before its contents; every callback returns CONTINUE, so an unreadable entry never stops the
 * walk.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

// собирает все файлы и каталоги при обходе; ошибки доступа пропускаются
final class FileCollectingVisitor extends SimpleFileVisitor<Path> {
        /**
         * Owned by the caller, who reads it after the walk; this visitor only appends.
         */
        private List collected;

        FileCollectingVisitor(List collected) {
            this.collected = collected;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            return collectFile(file);
        }

        /**
         * A failed entry is neither recorded nor rethrown.
         */
        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            // The walk's root directory also arrives here, so it is included in the list.
            return collectDirectory(dir);
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            return FileVisitResult.CONTINUE;
        }

        private FileVisitResult collectFile(Path file) {
            collected.add(file);
            return FileVisitResult.CONTINUE;
        }

        private FileVisitResult collectDirectory(Path dir) {
            collected.add(dir);
            return FileVisitResult.CONTINUE;
        }
    }
