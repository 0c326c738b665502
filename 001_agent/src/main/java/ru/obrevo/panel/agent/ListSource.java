package ru.obrevo.panel.agent;

import java.util.List;

/** Источник списка строк. */
interface ListSource {

    /**
     * Returns the current list of strings.
     */
    List<String> list();
}
