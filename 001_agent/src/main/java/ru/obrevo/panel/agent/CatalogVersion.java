package ru.obrevo.panel.agent;

import java.time.Instant;
import java.util.List;

/**
 * A version the signed catalog feed vouches for: version is the Modrinth version id for Modrinth
 * sources, number the version number people read.
 */
record CatalogVersion(String version, String number, Instant published, List<String> mc, List<String> loaders,
                      String sha512, String sha256, long size) {
}
