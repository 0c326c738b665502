package ru.obrevo.panel.agent;

/** Запущенный встроенный агент: код подключения для панели и действие, которое его останавливает. */
final class AgentHandle {
    private final String connectionCode;
    private final Runnable stop;

    AgentHandle(String connectionCode, Runnable stop) {
        this.connectionCode = connectionCode;
        this.stop = stop;
    }

    String getConnectionCode() {
        return connectionCode;
    }

    Runnable getStopAction() {
        return stop;
    }
}
