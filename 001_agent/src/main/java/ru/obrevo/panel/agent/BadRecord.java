package ru.obrevo.panel.agent;

/** A version the signed catalog feed marks as bad: severity security, crash, data or compat, and why. */
record BadRecord(String version, String number, String severity, String reason) {
}
