package ru.obrevo.panel.agent;

/** Итог проверки входа в базу: status (ok, denied, no_database, unsupported, refused, not_checked), текст и версия базы. */
record LoginResult(String status, String message, String version) {
}
