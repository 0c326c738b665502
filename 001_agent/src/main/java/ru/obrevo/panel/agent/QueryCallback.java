/*
 * Single-method callback that takes a server name, a command string and a timeout in milliseconds,
 * and returns a map.
 */
package ru.obrevo.panel.agent;

import java.util.Map;

interface QueryCallback {
    Map run(String server, String command, int timeoutMs);
}
