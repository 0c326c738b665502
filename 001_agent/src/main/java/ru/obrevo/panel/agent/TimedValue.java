package ru.obrevo.panel.agent;

final class TimedValue {
    /**
     * Holds first and last seen times and a count.
     */
    long firstSeen;
    long lastSeen;
    int count;
}
