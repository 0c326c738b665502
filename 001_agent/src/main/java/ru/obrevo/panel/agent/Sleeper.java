package ru.obrevo.panel.agent;

/** Абстракция «подожду столько-то миллисекунд». */
interface Sleeper {
    /** Подождать столько-то миллисекунд. */
    void sleep(long delayMillis) throws InterruptedException;
}
