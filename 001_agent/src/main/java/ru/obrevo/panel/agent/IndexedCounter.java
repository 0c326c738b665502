package ru.obrevo.panel.agent;

final class IndexedCounter {
    /**
     * The id is fixed. The count and the dirty mark change in place.
     */
    final int id;
    int count;
    boolean dirty;
    IndexedCounter(int id) {
        this.id = id;
    }
}
