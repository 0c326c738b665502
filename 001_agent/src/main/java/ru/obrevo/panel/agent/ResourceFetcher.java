package ru.obrevo.panel.agent;

import java.io.IOException;
import java.net.URI;

/**
 * Получает ресурс по адресу, не принимая ответ больше maxBytes.
 */
interface ResourceFetcher {
    /**
     * Must fail rather than truncate when the body exceeds maxBytes.
     */
    byte[] get(URI uri, long maxBytes) throws IOException;
}
