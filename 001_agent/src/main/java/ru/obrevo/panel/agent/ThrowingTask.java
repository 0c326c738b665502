/*
 * Work that returns a result and may throw IOException or InterruptedException.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;

interface ThrowingTask {
    Object run() throws IOException, InterruptedException;
}
