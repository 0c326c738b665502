package ru.obrevo.panel.agent;

interface ResourceReader {
    /**
     * Returns the OnlineStatus for the given server id.
     */
    OnlineStatus read(String serverId);
}
