package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Истечение таймаута при ожидании ответа на команду RCON. */
final class RconTimeoutException extends IOException {
    /**
     * Separates a slow command reply from connect or auth failures, which surface as plain
     * IOException.
     */
    RconTimeoutException(SocketTimeoutException cause) {
        super("Истекло время ожидания RCON", cause);
    }
}
