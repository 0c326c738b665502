package ru.obrevo.panel.agent;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-server watchdog state, touched only by the loop thread.
 */
final class ServerState {
    // Неудачные проверки подряд и время первой из них
    int failureCount;
    long firstFailureMillis;
    // Был ли сервер запущен на прошлой проверке
    Boolean lastDesired;
    // Автоподъём запустил сервер и ждёт, чем кончится запуск
    boolean recoveryPending;
    // Сервер уже отвечал после запуска: тогда хватает обычного ожидания
    boolean graceActive;
    /**
     * Set once a pause or suspend notice is logged; cleared when the server is seen responding.
     */
    boolean pauseReported;

    /**
     * Set once a session.lock block is logged; cleared when the server is seen running.
     */
    boolean blockReported;
    // Моменты автоподъёмов за последние полчаса
    final Deque<Long> restartTimes = new ArrayDeque<>();

    void reset() {
        failureCount = 0;
        firstFailureMillis = 0;
        graceActive = false;
        // Restart times survive reset, so the 30-minute restart limit is kept across config
        // changes.
        lastDesired = null;
        recoveryPending = false;
        pauseReported = false;
        blockReported = false;
    }
}
