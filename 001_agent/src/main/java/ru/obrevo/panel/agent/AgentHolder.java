package ru.obrevo.panel.agent;

import java.nio.file.Path;

/**
 * Зарегистрированный обработчик канала агента и домашний каталог, которым он
 * управляет. Сервер считается управляемым этим агентом, только если его home
 * совпадает с зарегистрированным.
 */
final class AgentHolder {
    private static volatile AgentListener handler;
    private static volatile Path basePath;

    static void register(AgentListener listener, Path home) {
        handler = listener;
        // The home is stored absolute and normalized, so isOwnedBy compares like forms. A null
        // home means no server counts as owned.
        basePath = home == null ? null : home.toAbsolutePath().normalize();
    }

    static boolean isActive() { return handler != null; }

    /** Сервер управляется этим плагином: есть подключение и home сервера = home агента. */
    static boolean isOwnedBy(ServerInfo serverInfo) {
        // A local copy of the volatile field makes the null check and the comparison use the same
        // value.
        Path home = basePath;
        return handler != null && home != null
                && serverInfo.directory().toAbsolutePath().normalize().equals(home);
    }

    static AgentListener getHandler() { return handler; }

    /** На игровом хостинге локальные control-операции намеренно не выполняются. */
    static ApiException hostingConflict() {
        return new ApiException(409, "hosting",
                "На игровом хостинге это недоступно: сервером управляет панель хостинга,"
                + " а Cloud Panel работает внутри самого сервера.");
    }
}
