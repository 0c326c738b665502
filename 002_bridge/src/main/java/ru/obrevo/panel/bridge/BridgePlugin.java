package ru.obrevo.panel.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin CloudPanelBridge. Its one command, {@code cpbridge <action> [json request]}, answers one JSON line
 * to the sender (over RCON: the command's output). Actions: schem.list, schem.info {file}, schem.paste {file, world,
 * x, y, z, rotate, air}, schem.undo {id}, schem.pastes. Commands run on the server's main thread.
 */
public final class BridgePlugin extends JavaPlugin {
  private static final Gson JSON = new Gson();
  private Schematics schematics;

  @Override
  public void onEnable() {
    // Throws when WorldEdit is absent, so the server does not enable the plugin.
    schematics = new Schematics(this);
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    Map<String, Object> reply;
    try {
      // args[0] is the action and the rest is JSON. Math.min keeps copyOfRange in range with no
      // args, which gives action "" (BAD_ACTION) and an empty request.
      reply = run(args.length == 0 ? "" : args[0], request(Arrays.copyOfRange(args, Math.min(1, args.length), args.length)));
    } catch (BridgeFailure failure) {
      reply = new LinkedHashMap<>();
      reply.put("error", failure.code);
      reply.put("message", failure.getMessage());
    }
    sender.sendMessage(JSON.toJson(reply));
    // Always true, so Bukkit never prints the command's usage text.
    return true;
  }

  private Map<String, Object> run(String action, JsonObject request) {
    return switch (action) {
      case "schem.list" -> schematics.list();
      case "schem.info" -> schematics.info(SchemRequest.of(request));
      case "schem.paste" -> schematics.paste(SchemRequest.of(request));
      // A missing or null id reaches undo as the text "null" through String.valueOf.
      case "schem.undo" -> schematics.undo(String.valueOf(SchemRequest.text(request, "id")));
      case "schem.pastes" -> schematics.pastes();
      default -> throw new BridgeFailure("BAD_ACTION", "Unknown action: " + action);
    };
  }

  /** The words after the action, joined back, as one JSON object; none is an empty request. */
  private static JsonObject request(String[] words) {
    String text = String.join(" ", words).strip();
    if (text.isEmpty()) return new JsonObject();
    try {
      JsonObject request = JSON.fromJson(text, JsonObject.class);
      // A null result falls through to the same BAD_REQUEST as a parse error.
      if (request != null) return request;
    } catch (JsonParseException e) {
      // answered below
    }
    throw new BridgeFailure("BAD_REQUEST", "The request is not a JSON object.");
  }
}
