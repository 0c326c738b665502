package ru.obrevo.panel.agent;

/** Обработчик канала агента, регистрируемый в AgentHolder. */
interface AgentListener {
    /**
     * Receives one text message from the agent channel.
     */
    void onMessage(String text);

    void onStop();
}
