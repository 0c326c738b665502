/*
 * Mutable record of one queued send job: its text, attachment, timing and counters. isActive
 * treats the statuses waiting and running as active.
 */
package ru.obrevo.panel.agent;

final class Job {
    String id;
    String jobId;
    String text;
    String attachment;
    boolean stopLine;
    Long plannedAt;
    String status;
    int sent;
    int failed;
    int skipped;
    int total = -1;
    int offset;
    int attempts;
    int consecutiveErrors;
    Long createdAt;
    Long startedAt;
    Long finishedAt;
    String error;

    boolean isActive() {
        return "waiting".equals(status) || "running".equals(status);
    }
}
