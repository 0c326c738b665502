/*
 * acquire() blocks until a slot frees up, then records its own timestamp. The lock is released
 * while sleeping, so other threads can keep checking.
 */
package ru.obrevo.panel.agent;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Ограничитель частоты обращений к API: не больше трёх обращений за
 * скользящую секунду. После паузы разрешает сразу пачку запросов до лимита.
 */
final class RequestThrottle {

    private final int maxRequests = 3;
    private final long windowNanos = 1_000_000_000L;
    private final Deque<Long> timestamps = new ArrayDeque<>();

    void acquire() throws InterruptedException {
        for (;;) {
            long waitNanos;
            synchronized (this) {
                long now = System.nanoTime();
                // Timestamps that are at least one second old leave the window.
                while (!timestamps.isEmpty() && now - timestamps.peekFirst() >= windowNanos) {
                    timestamps.removeFirst();
                }
                if (timestamps.size() < maxRequests) {
                    timestamps.addLast(now);
                    return;
                }
                // Time until the oldest entry expires: with the oldest at 0.2 s and now at 0.9 s,
                // the wait is 0.3 s.
                waitNanos = timestamps.peekFirst() + windowNanos - now;
            }
            Thread.sleep(Math.max(1, waitNanos / 1_000_000), (int) (Math.max(0, waitNanos) % 1_000_000));
        }
    }
}
