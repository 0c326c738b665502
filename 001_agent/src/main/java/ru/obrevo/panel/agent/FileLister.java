/*
 * Walks a tree to a given depth, collecting files and directories with FileCollectingVisitor, then
 * returns them sorted in Path natural order.
 */
package ru.obrevo.panel.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

// отсортированный список файлов и каталогов дерева до заданной глубины
final class FileLister {

    static List<Path> listFiles(Path root, int maxDepth) {
        try {
            final ArrayList<Path> files = new ArrayList<>();
            // An empty option set means symbolic links are not followed; maxDepth 0 yields only
            // the root.
            Files.walkFileTree(root, Set.of(), maxDepth, new FileCollectingVisitor(files));
            Collections.sort(files);
            return files;
        } catch (Throwable thrown) {
            // Any failure, including a checked IOException, escapes unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // пробрасывает проверяемое исключение без объявления в throws
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
