/*
 * A unit of work that updates the given job's status while it runs.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;

interface JobAction { void run(JobStatus job) throws IOException; }
