package ru.obrevo.panel.agent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

final class MetricsState {
    String name;
    /**
     * A value of -1 means no sample or event has been seen yet.
     */
    long lastSampleTime = -1;
    final Deque recentSamples = new ArrayDeque<>();
    long totalTime;
    long totalTicks;
    int lagCount;
    final Deque recentEvents = new ArrayDeque<>();
    long lastEventTime = -1;
    List knownOps;
    long lastOpsCheck;
    Double tps;
    Double mspt;
    int failures;
    Long lastAlertAt;
    Map details;
    String status;
}
