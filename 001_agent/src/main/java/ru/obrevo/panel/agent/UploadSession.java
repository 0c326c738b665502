/*
 * Mutable state of one chunked upload; PluginUploader reads and writes these fields while holding
 * its instance lock.
 */
package ru.obrevo.panel.agent;

import java.nio.file.Path;
import java.util.Map;

final class UploadSession {
    String id;
    String server;
    String filename;
    String sha256;
    String replacedFingerprint;
    String replacedSha256;
    long size;
    long received;
    long lastTouched;
    long lastOffset = -1;
    byte[] lastChunk;
    Path partFile;
    Map<String, Object> result;
}
