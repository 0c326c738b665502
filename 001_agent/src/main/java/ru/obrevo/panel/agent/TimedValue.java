package ru.obrevo.panel.agent;

final class TimedValue {
    /**
     * Holds windowStart and bannedUntil times and a count.
     */
    long windowStart;
    long bannedUntil;
    int count;
}
