package ru.obrevo.panel.agent;

final class IndexedCounter {
    /**
     * The limit is fixed. The count and the dirty mark change in place.
     */
    final int limit;
    int count;
    boolean dirty;
    IndexedCounter(int limit) {
        this.limit = limit;
    }
}
