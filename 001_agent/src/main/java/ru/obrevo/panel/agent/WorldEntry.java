package ru.obrevo.panel.agent;

import java.nio.file.Path;

/** Папка мира сервера; outsideServer — мир лежит вне папки сервера и доступен только для чтения. */
record WorldEntry(String name, Path path, boolean outsideServer) {
}
