package ru.obrevo.panel.agent;

import java.nio.file.Path;

/** Найденная папка сервера и то, что о нём сказано в его настройках. */
final class ServerInfo {
    final String name;
    final Path dir;
    final String type;
    final String flavor;
    final String host;
    final int port;
    final String levelName;
    final boolean rconEnabled;
    final int rconPort;
    final String rconPassword;

    ServerInfo(String name, Path dir, String type, String flavor, String host, int port, String levelName,
               boolean rconEnabled, int rconPort, String rconPassword) {
        this.name = name;
        this.dir = dir;
        this.type = type;
        this.flavor = flavor;
        this.host = host;
        this.port = port;
        this.levelName = levelName;
        this.rconEnabled = rconEnabled;
        this.rconPort = rconPort;
        this.rconPassword = rconPassword;
    }

    String name() { return name; }

    Path directory() { return dir; }

    /** "paper", "velocity" или "bungee". */
    String type() { return type; }

    /** Paper, Folia, Purpur, Velocity, BungeeCord… */
    String software() { return flavor; }

    String host() { return host; }

    int port() { return port; }

    String levelName() { return levelName; }

    boolean rconEnabled() { return rconEnabled; }

    int rconPort() { return rconPort; }

    String rconPassword() { return rconPassword; }
}
