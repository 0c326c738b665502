/*
 * Callback that runs a command for a server id and returns a raw Map.
 */
package ru.obrevo.panel.agent;

import java.util.Map;

@FunctionalInterface
interface ApiCall {
    Map run(String serverId, String command);
}
