package ru.obrevo.panel.agent;

import java.time.Instant;

/** Снимок для правил хранения: имя снимка (id), время создания и вид (auto, manual, safety). */
final class BackupEntry {
    final String id;
    final Instant createdAt;
    final String kind;

    BackupEntry(String id, Instant createdAt, String kind) {
        this.id = id;
        this.createdAt = createdAt;
        this.kind = kind;
    }

    String name() { return id; }

    Instant createdAt() { return createdAt; }

    String kind() { return kind; }
}
