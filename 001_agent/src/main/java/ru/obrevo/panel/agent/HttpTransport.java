package ru.obrevo.panel.agent;

import java.io.IOException;

/**
 * Transport used by the API client for HTTP requests; implementations report request failures as
 * IOException.
 */
interface HttpTransport {

    /** @throws IOException при ошибке запроса */
    String post(String url, String body) throws IOException;

    /** @throws IOException при ошибке запроса */
    String get(String url) throws IOException;

    /** Загрузка файла; по умолчанию не поддерживается. */
    default String upload(String url, String field, String fileName, byte[] content)
            throws IOException {
        throw new IOException("загрузка файлов не поддерживается");
    }
}
