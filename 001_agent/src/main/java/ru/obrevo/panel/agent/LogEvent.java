package ru.obrevo.panel.agent;

/**
 * Событие из строки журнала сервера: вид (op, deop, perm, perm-danger, db-corrupt, sql-error, conn),
 * плагин-источник, игрок и очищенная строка; неизвестное — null.
 */
record LogEvent(String type, String plugin, String player, String line) {
}
