/*
 * Mutable monitoring state kept between polls: log read position, flood and crash history, TPS
 * tracking, cached operator list and the last lag scan.
 */
package ru.obrevo.panel.agent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

final class MetricsState {
    String logPath;
    /**
     * A value of -1 means the log has not been read yet.
     */
    long logOffset = -1;
    final Deque<Integer> floodHistory = new ArrayDeque<>();
    long floodMinute;
    long lastTpsCheck;
    int lowTpsCount;
    final Deque<Long> crashTimes = new ArrayDeque<>();
    long lastCrashAlert = -1;
    List knownOps;
    long opsStamp;
    Double tps;
    Double mspt;
    int floodCount;
    Long lastAutoSnapshot;
    Map lagScan;
    String lagScanAt;
}
