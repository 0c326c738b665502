/*
 * Progress record for one background job. Volatile fields let a worker thread write them while
 * other threads read them through toMap.
 */
package ru.obrevo.panel.agent;

import java.util.LinkedHashMap;
import java.util.Map;

final class JobStatus {
    final String kind;
    private String startedAt = ProtectService.nowIso();
    volatile String step = "running";
    volatile String message = "";
    volatile String error;
    volatile Object result;
    volatile String finishedAt;

    JobStatus(String kind) { this.kind = kind; }

    /**
     * Builds an insertion-ordered map with a fixed key order. Null error, result or finishedAt are
     * kept as null entries.
     */
    final Map toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("step", step);
        m.put("message", message);
        m.put("startedAt", startedAt);
        m.put("finishedAt", finishedAt);
        m.put("error", error);
        m.put("result", result);
        return m;
    }
}
