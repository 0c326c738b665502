package ru.obrevo.panel.agent;

/** Измеритель ширины текста заданного размера. */
interface TextMeasurer {
    /**
     * Width of text at the given font size, as a double.
     */
    double width(String text, int fontSize);
}
