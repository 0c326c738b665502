package ru.obrevo.panel.agent;

import java.util.List;

/** Разница двух списков имён: добавленные и убранные. */
record SnapshotDiff(List<String> added, List<String> removed) {
}
