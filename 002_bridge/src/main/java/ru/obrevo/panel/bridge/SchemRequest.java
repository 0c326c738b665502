package ru.obrevo.panel.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

/**
 * One schematic request: the file (a plain name in a schematics folder), and for a paste the world, the block
 * the schematic origin goes to, the turn in degrees (clockwise seen from above, a multiple of 90) and whether the
 * schematic's air replaces the world's blocks.
 */
record SchemRequest(String file, String world, int x, int y, int z, int rotate, boolean air) {
  /** A schematic file name: no folder, no leading dot, .schem or .schematic. */
  static final Pattern FILE =
      Pattern.compile("(?U)[\\w][\\w .()+-]{0,99}\\.(schem|schematic)", Pattern.CASE_INSENSITIVE);

  SchemRequest {
    if (file == null || !FILE.matcher(file).matches())
      throw new BridgeFailure("BAD_FILE", "Schematic file name is not allowed.");
    // -90 % 90 is 0, so negative turns and turns past 360 pass this check.
    if (rotate % 90 != 0)
      throw new BridgeFailure("BAD_ROTATE", "Rotation must be a multiple of 90 degrees.");
  }

  /** The request's fields from its JSON object; missing numbers are 0, a missing air is false. */
  static SchemRequest of(JsonObject json) {
    // getAsInt reads a numeric string such as "12" as 12. Other strings, arrays, objects and JSON
    // null throw one of the caught exceptions and become BAD_REQUEST.
    try {
      return new SchemRequest(
          text(json, "file"),
          text(json, "world"),
          number(json, "x"),
          number(json, "y"),
          number(json, "z"),
          number(json, "rotate"),
          json.has("air") && flag(json.get("air")));
    } catch (IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
      throw wrongType();
    }
  }

  /** A string field; missing or null is null, any other JSON type is BAD_REQUEST. */
  static String text(JsonObject json, String name) {
    JsonElement value = json.get(name);
    if (value == null || value.isJsonNull()) return null;
    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) throw wrongType();
    return value.getAsString();
  }

  private static boolean flag(JsonElement value) {
    // Unlike text, an explicit null air is a wrong type, not false.
    if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) throw wrongType();
    return value.getAsBoolean();
  }

  private static BridgeFailure wrongType() {
    return new BridgeFailure("BAD_REQUEST", "Request fields have the wrong type.");
  }

  private static int number(JsonObject json, String name) {
    // has is true for an explicit JSON null, so a null number is BAD_REQUEST, not 0.
    return json.has(name) ? json.get(name).getAsInt() : 0;
  }
}
