package ru.obrevo.panel.agent;

final class Job {
    String id;
    String title;
    String owner;
    String host;
    boolean paused;
    Long startedAt;
    String status;
    int progress;
    int total;
    int done;
    int exitCode = -1;
    int retries;
    int attempts;
    int priority;
    Long createdAt;
    Long updatedAt;
    Long deadline;
    String error;

    /**
     * Only "waiting" and "running" count as active; a null or other status is inactive.
     */
    boolean isActive() {
        return "waiting".equals(status) || "running".equals(status);
    }
}
