package ru.obrevo.panel.agent;

interface ResourceReader {
    /**
     * Returns the live status for the given server id.
     */
    ServerPinger.LiveStatus read(String serverId);
}
