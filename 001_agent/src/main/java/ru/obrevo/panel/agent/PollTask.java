/*
 * Holds the settings and run state of one poll task. order, kind and label are fixed at
 * construction, the other fields stay mutable, and attributes is a free-form string map.
 */
package ru.obrevo.panel.agent;

import java.util.HashMap;
import java.util.Map;

/** Настройки и состояние одной задачи опроса. */
final class PollTask {

    final int order;
    final PollKind kind;
    final String label;
    final Map<String, String> attributes = new HashMap<>();

    boolean enabled;
    PollHandler handler;
    /**
     * These defaults apply until a caller overwrites the package-private fields.
     */
    long initialDelay = 1_000;
    boolean paused;
    long timeout = 5_000;
    boolean running;
    long maxDelay = 300_000;
    private PollManager owner;

    PollTask(PollManager owner, int order, PollKind kind, String label) {
        this.owner = owner;
        this.order = order;
        this.kind = kind;
        this.label = label;
    }

    /** Владелец задач опроса. */
    static final class PollManager {
    }

    /** Вид опроса. */
    enum PollKind {
    }

    /** Обработчик результата опроса. */
    interface PollHandler {
    }
}
