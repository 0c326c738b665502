/*
 * Builds a diagnostic map of the agent's fixed version string, the SHA-256 of the JAR holding the
 * Agent class, the Java home and version, and two results from the license verifier. The JAR hash
 * is computed on the first call and kept in a volatile field for later calls.
 */
package ru.obrevo.panel.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Диагностические сведения: версия агента, хеш JAR, Java и проверка лицензии. */
final class AgentInfo {
    private static volatile String cachedJarSha256;

    static Map buildInfo(LicenseVerifier licenseVerifier, String licenseKey) {
        Map m = new LinkedHashMap();
        m.put("agentVersion", "1.7.0");
        m.put("jarSha256", computeJarSha256());
        m.put("javaHome", System.getProperty("java.home"));
        m.put("javaVersion", System.getProperty("java.version"));
        m.put("licenseVerifier", licenseVerifier.selfTest());
        // checkLicense is given the current time in whole seconds, not milliseconds.
        m.put("licenseSignature", licenseVerifier.checkLicense(licenseKey, System.currentTimeMillis() / 1000));
        return m;
    }

    private static String computeJarSha256() {
        String cached = cachedJarSha256;
        // An empty result is cached too, so a failed or skipped hash is not retried. Two
        // concurrent first calls may both hash, and the later write simply replaces the same
        // value.
        if (cached != null) return cached;
        String result;
        try {
            Path jar = Path.of(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When the code source is a directory rather than a JAR file, no hash is taken and the
            // value is an empty string.
            result = Files.isRegularFile(jar) ? Hashes.fileSha256(jar) : "";
        } catch (Exception e) {
            result = "";
        }
        cachedJarSha256 = result;
        return result;
    }
}
