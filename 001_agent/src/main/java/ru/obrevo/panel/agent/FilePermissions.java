/*
 * Restricts a panel file or directory to its owner. On POSIX it sets mode rwx------ or rw-------.
 * On Windows it runs icacls to remove inherited entries and grant full control only to SYSTEM,
 * Administrators and the file's owner.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

/** Права доступа к файлам панели для POSIX и Windows. */
final class FilePermissions {

    static void restrictToOwner(Path target) throws IOException {
        if (RunningServerDetector.isWindows()) {
            // (OI)(CI) makes the grant inherit to files and subfolders later created inside a
            // directory.
            runIcacls(target, ":(OI)(CI)F");
            return;
        }
        Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rwx------"));
    }

    static void restrictToOwnerReadWrite(Path target) throws IOException {
        if (RunningServerDetector.isWindows()) {
            runIcacls(target, ":F");
            return;
        }
        Files.setPosixFilePermissions(target, PosixFilePermissions.fromString("rw-------"));
    }

    private static void runIcacls(Path target, String acePermissions) throws IOException {
        String owner = Files.getOwner(target).getName();
        Process process = new ProcessBuilder("icacls", target.toString(),
                "/inheritance:r",
                "/grant:r",
                "*S-1-5-18" + acePermissions,
                "*S-1-5-32-544" + acePermissions,
                owner + acePermissions)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Closing stdin keeps icacls from waiting for console input.
        process.getOutputStream().close();
        try {
            // A timeout, a nonzero exit or an interrupt all fall through to a forced kill and a
            // stderr warning. No exception is thrown, so callers carry on.
            if (process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0) {
                return;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt();
        }
        process.destroyForcibly();
        System.err.println("Не удалось закрыть от других пользователей: " + target);
    }
}
