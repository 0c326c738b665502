/*
 * Reads zip archives located by a relative path that PathGuard resolves, and returns the results
 * as maps. listEntries returns the names of non-directory entries that match a prefix. readEntries
 * returns the requested entries Base64-encoded, under one byte budget shared by all of them. Each
 * call opens and closes its own ZipFile.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ZipReader {
    private final PathGuard pathResolver;

    ZipReader(PathGuard pathResolver) {
        this.pathResolver = pathResolver;
    }

    final Map<String, Object> listEntries(Map parameters) throws IOException {
        String prefix = (String) parameters.getOrDefault("prefix", "");
        int limit = HttpSupport.parseIntParam(parameters, "limit", 5000, 100000);
        List<String> names = new ArrayList<>();
        try (ZipFile zipFile = new ZipFile(pathResolver.resolveRelative((String) parameters.get("path")).toFile())) {
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            // The loop stops once the limit is reached, and directory entries and non-matching
            // names do not count toward it. An empty prefix, the default, matches every name.
            while (enumeration.hasMoreElements() && names.size() < limit) {
                ZipEntry zipEntry = enumeration.nextElement();
                if (!zipEntry.isDirectory() && zipEntry.getName().startsWith(prefix)) {
                    names.add(zipEntry.getName());
                }
            }
        }
        return Map.of("names", names);
    }

    final Map<String, Object> readEntries(String zipPath, List<String> entryNames) throws IOException {
        // Total number of bytes that may be read across all requested entries.
        long remaining = 67_108_864L;
        Map<String, Object> files = new LinkedHashMap<>();
        try (ZipFile zipFile = new ZipFile(pathResolver.resolveRelative(zipPath).toFile())) {
            for (String entryName : entryNames) {
                ZipEntry zipEntry = zipFile.getEntry(entryName);
                // A missing entry is reported under its own name instead of failing the whole
                // request.
                if (zipEntry == null) {
                    files.put(entryName, Map.of("error", "not_found"));
                    continue;
                }
                try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                    // Asking for one byte more than remains lets an overrun be detected: with 10
                    // bytes left, an 11-byte entry yields 11 bytes and is rejected. The budget
                    // spans all entries, so after a 40 MiB entry only 24 MiB remain for the rest.
                    byte[] bytes = inputStream.readNBytes((int) Math.min(remaining + 1L, Integer.MAX_VALUE));
                    if (bytes.length > remaining) {
                        // Throwing here discards everything read so far, so no partial result is
                        // returned.
                        throw ApiException.tooLarge("Превышен лимит чтения");
                    }
                    remaining -= bytes.length;
                    files.put(entryName, Map.of("b64", Base64.getEncoder().encodeToString(bytes)));
                }
            }
        }
        return Map.of("files", files);
    }
}
