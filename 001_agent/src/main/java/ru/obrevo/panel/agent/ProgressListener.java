package ru.obrevo.panel.agent;

/** Получает число загруженных байт и ожидаемый размер файла. */
interface ProgressListener {
    /**
     * total is -1 when neither the expected size nor Content-Length is known.
     */
    void at(long progress, long total) throws InterruptedException;
}
