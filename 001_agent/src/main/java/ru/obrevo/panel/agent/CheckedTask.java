/*
 * Declares a runnable action that may throw I/O, interruption or missing-algorithm exceptions.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

interface CheckedTask {

    void run() throws IOException, InterruptedException, NoSuchAlgorithmException;
}
