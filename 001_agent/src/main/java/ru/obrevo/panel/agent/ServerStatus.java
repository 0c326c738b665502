/*
 * Builds a status map for one server, preferring console commands and falling back to a network
 * ping. A server on a shared port that discovery reports offline is reported offline at once.
 * Without console access, or when "list" fails, fromLiveStatus pings the host and port. Otherwise
 * "list" gives the player counts and names, and "spigot:tps" (retried as "tps" when it yields no
 * numbers) gives the TPS values. A command that times out marks the server as online but busy.
 */
package ru.obrevo.panel.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ServerStatus {
  /**
   * The first two digit runs, separated by non-digits, are read as online and max players; e.g.
   * "There are 3 of a max of 20 players online: a, b" gives 3 and 20.
   */
  private static final Pattern playersPattern = Pattern.compile("(\\d+)\\D+(\\d+)");

  private static final Pattern tpsPattern = Pattern.compile("\\d+(?:\\.\\d+)?");

  static Map status(ServerDiscovery discovery, ServerInfo info) {
    return probe(discovery, info);
  }

  private static Map probe(ServerDiscovery discovery, ServerInfo server) {
    if (ServerDiscovery.hasSharedPort(server) && !ServerDiscovery.isOnline(server))
      return Map.of("online", Boolean.FALSE);

    if (!server.rconEnabled()) {
        return fromLiveStatus(server);
    }

    var listResult = discovery.sendCommandNoOutput(server.name(), "list", 10000);
    if (Boolean.TRUE.equals(listResult.get("commandTimedOut")))
      return Map.of("online", Boolean.TRUE, "busy", Boolean.TRUE);

    if (!Boolean.TRUE.equals(listResult.get("ok")))
      return fromLiveStatus(server);

    var tpsResult = discovery.sendCommandNoOutput(server.name(), "spigot:tps", 10000);
    var listOutput = (String)listResult.get("output");
    var tpsOutput = (String)tpsResult.get("output");

    // A retry happens only when spigot:tps succeeded but printed no numbers; if it failed, its
    // output is used as is.
    if (Boolean.TRUE.equals(tpsResult.get("ok")) && parseTpsValues(tpsOutput).isEmpty()) {
      tpsResult = discovery.sendCommandNoOutput(server.name(), "tps", 10000);
      tpsOutput = (String)tpsResult.get("output");
    }

    var playersMatcher = playersPattern.matcher(listOutput);
    int onlinePlayers = 0;
    int maxPlayers = 0;

    if (playersMatcher.find()) {
      onlinePlayers = Integer.parseInt(playersMatcher.group(1));
      maxPlayers = Integer.parseInt(playersMatcher.group(2));
    }

    return Map.of(
        "online", Boolean.TRUE,
        "busy", Boolean.TRUE.equals(tpsResult.get("commandTimedOut")),
        "playersOnline", onlinePlayers,
        "playersMax", maxPlayers,
        "players", parsePlayerNames(listOutput),
        "tps", parseTpsValues(tpsOutput),
        "raw", listOutput + "\n" + tpsOutput
    );
  }

  private static Map fromLiveStatus(ServerInfo server) {
    var liveStatus = ServerPinger.ping(server.host(), server.port());

    // With no ping reply, discovery's own online check decides between "busy" and offline.
    if (liveStatus == null)
      return ServerDiscovery.isOnline(server)
          ? Map.of("online", Boolean.TRUE, "busy", Boolean.TRUE)
          : Map.of("online", Boolean.FALSE);

    return Map.of(
        "online", Boolean.TRUE,
        "playersOnline", liveStatus.playersOnline(),
        "playersMax", liveStatus.playersMax(),
        "players", liveStatus.players(),
        "tps", List.of(),
        "version", liveStatus.version()
    );
  }

  private static List parsePlayerNames(String listOutput) {
    List<String> names = new ArrayList();
    // 58 is the colon; names are the comma-separated text after the first colon, e.g. "...online:
    // Alex, Steve" gives [Alex, Steve], and output with no colon gives an empty list.
    int colonIndex = listOutput.indexOf(58);
    if (colonIndex < 0) return names;

    for (String name : listOutput.substring(colonIndex + 1).split(",")) {
      if (!name.isBlank())
        names.add(name.trim());
    }

    return names;
  }

  private static List parseTpsValues(String tpsOutput) {
    List<Double> values = new ArrayList();
    int colonIndex = tpsOutput.indexOf(58);
    // Only text after the first colon is scanned, so "TPS from last 1m, 5m, 15m: 20.0, 19.98,
    // 19.5" gives [20.0, 19.98, 19.5] and not the 1, 5 and 15 from the header.
    var tpsMatcher = tpsPattern.matcher(colonIndex >= 0 ? tpsOutput.substring(colonIndex + 1) : tpsOutput);

    while (tpsMatcher.find()) {
      values.add(Double.parseDouble(tpsMatcher.group()));
    }

    return values;
  }
}
