/*
 * Lists schematic files in the WorldEdit and FastAsyncWorldEdit schematics folders, reports their
 * size and volume, and pastes them into a loaded world with a one-step undo. Before blocks are
 * placed, the paste's box is computed from the rotated clipboard corners and checked against world
 * height. That box is then copied into a snapshot schematic and described in a JSON record under
 * the plugin's schem-undo folder. Undo reads both files back, pastes the snapshot over the place
 * with air included, and deletes them. Each successful paste then removes records beyond the
 * thirty newest.
 */
package ru.obrevo.panel.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardWriter;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.session.ClipboardHolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

/** WorldEdit schematic listing, info, paste, and one-step undo snapshots. */
final class Schematics {
  /**
   * Ids are 32 lowercase hex digits, the form of a random UUID with its dashes removed; undo and
   * listing reject anything else, so an id cannot carry path characters into resolve.
   */
  private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");
  private static final Gson JSON = new Gson();
  /**
   * Number of newest undo snapshots that prune keeps.
   */
  private static final int KEEP = 30;
  /**
   * Largest clipboard volume, in blocks, that paste accepts.
   */
  static final long MAX_VOLUME = 2_000_000;

  private final JavaPlugin plugin;
  private final Path undoFolder;

  Schematics(JavaPlugin plugin) {
    this.plugin = plugin;
    // Snapshots and their records sit side by side here as id.schem and id.json.
    this.undoFolder = plugin.getDataFolder().toPath().resolve("schem-undo");
    WorldEdit.getInstance();
  }

  /**
   * For each of the two plugin names, uses the installed plugin's data folder, or a sibling folder
   * of that name next to this plugin's data folder when the plugin is absent. A folder is kept
   * only if its schematics subfolder is a real directory, not a symlink, and duplicates are
   * dropped, so the result holds zero, one or two paths in that order.
   */
  List<Path> folders() {
    List<Path> out = new ArrayList<>();
    for (String name : new String[] {"FastAsyncWorldEdit", "WorldEdit"}) {
      var p = Bukkit.getPluginManager().getPlugin(name);
      Path base =
          p != null
              ? p.getDataFolder().toPath()
              : plugin.getDataFolder().toPath().getParent().resolve(name);
      Path folder = base.resolve("schematics");
      if (Files.isDirectory(folder, LinkOption.NOFOLLOW_LINKS) && !out.contains(folder))
        out.add(folder);
    }
    return out;
  }

  Map<String, Object> list() {
    List<Map<String, Object>> items = new ArrayList<>();
    for (Path folder : folders()) {
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
        int count = 0;
        for (Path p : stream) {
          // Caps each folder at 4,096 directory entries, counted before the name filter, so a huge
          // folder cannot stall the listing.
          if (++count > 4_096) break;
          String name = p.getFileName().toString();
          if (SchemRequest.FILE.matcher(name).matches()
              && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
            // The folder is reported relative to the parent of this plugin's data folder, with
            // forward slashes, for example WorldEdit/schematics.
            items.add(
                object(
                    "file",
                    name,
                    "folder",
                    plugin
                        .getDataFolder()
                        .toPath()
                        .getParent()
                        .relativize(folder)
                        .toString()
                        .replace('\\', '/'),
                    "bytes",
                    Files.size(p)));
          }
        }
      } catch (IOException e) {
        throw new BridgeFailure("IO_FAILED", "Could not list schematics.");
      }
    }
    return object("v", 1, "schematics", items);
  }

  Map<String, Object> info(SchemRequest request) {
    Clipboard clip = read(find(request.file()));
    // The offset is the minimum corner relative to the clipboard origin; a minimum of (10,64,10)
    // with origin (12,64,12) reports offset (-2,0,-2).
    BlockVector3 size = clip.getDimensions(), min = clip.getMinimumPoint(), origin = clip.getOrigin();
    return object(
        "v",
        1,
        "file",
        request.file(),
        "size",
        vec(size),
        "offset",
        vec(min.subtract(origin)),
        "volume",
        volume(size));
  }

  Map<String, Object> paste(SchemRequest request) {
    World bw = Bukkit.getWorld(request.world());
    if (bw == null) throw new BridgeFailure("NO_WORLD", "World is not loaded.");
    Clipboard clip = read(find(request.file()));
    long volume = volume(clip.getDimensions());
    if (volume > MAX_VOLUME)
      throw new BridgeFailure(
          "TOO_LARGE", "Schematic has " + volume + " blocks; the panel pastes at most " + MAX_VOLUME + ".");

    var world = BukkitAdapter.adapt(bw);
    // The requested angle is negated before rotating about the Y axis.
    var transform = new AffineTransform().rotateY(-request.rotate());
    BlockVector3 at = BlockVector3.at(request.x(), request.y(), request.z());
    // World-space minimum and maximum corners of the rotated paste placed at the target.
    BlockVector3[] bounds = bounds(clip, transform, at);
    // The highest usable Y is one below getMaxHeight, so the check allows floor through ceiling
    // inclusive.
    int floor = bw.getMinHeight(), ceiling = bw.getMaxHeight() - 1;
    if (bounds[0].getBlockY() < floor || bounds[1].getBlockY() > ceiling)
      throw new BridgeFailure(
          "OUT_OF_WORLD",
          "Schematic would reach outside the world height " + floor + ".." + ceiling + ".");

    // Undo snapshot first. A failed snapshot must leave the world untouched.
    String id = UUID.randomUUID().toString().replace("-", "");
    // The snapshot covers the whole box the rotated paste can touch, with its origin set to the
    // minimum corner so restore can place it from the recorded min.
    var region = new CuboidRegion(world, bounds[0], bounds[1]);
    var before = new BlockArrayClipboard(region);
    before.setOrigin(bounds[0]);
    try (EditSession session = WorldEdit.getInstance().newEditSession(world)) {
      // Copies the live blocks into before; entities are excluded here and in the paste, so undo
      // only concerns blocks.
      var copy = new ForwardExtentCopy(session, region, before, bounds[0]);
      copy.setCopyingEntities(false);
      Operations.complete(copy);
    } catch (Exception e) {
      throw new BridgeFailure(
          "SNAPSHOT_FAILED", "Could not save the place before pasting: " + e.getClass().getSimpleName());
    }
    // Both the snapshot schematic and its record are written before any block changes; if either
    // write throws, paste stops with the world as it was.
    write(before, undoFolder.resolve(id + ".schem"));

    Map<String, Object> meta =
        object(
            "id",
            id,
            "file",
            request.file(),
            "world",
            request.world(),
            "at",
            vec(at),
            "rotate",
            request.rotate(),
            "air",
            request.air(),
            "min",
            vec(bounds[0]),
            "max",
            vec(bounds[1]),
            "createdAt",
            System.currentTimeMillis());
    writeText(undoFolder.resolve(id + ".json"), JSON.toJson(meta));

    try (EditSession session = WorldEdit.getInstance().newEditSession(world)) {
      var holder = new ClipboardHolder(clip);
      holder.setTransform(transform);
      Operations.complete(
          holder.createPaste(session)
              .to(at)
              .ignoreAirBlocks(!request.air())
              .copyEntities(false)
              .build());
    } catch (Exception e) {
      // Undoing rolls back any blocks that WorldEdit placed before it failed, and forgets the
      // snapshot, so a rolled-back paste is no longer one to undo.
      try {
        undo(id);
      } catch (RuntimeException ignored) {
        // The snapshot file remains for manual recovery; do not hide the original failure.
      }
      throw new BridgeFailure("PASTE_FAILED", "WorldEdit could not paste: " + e.getClass().getSimpleName());
    }
    // Pruning runs only after a successful paste. A failed paste throws before reaching it, and
    // its snapshot has already been restored and removed.
    prune();
    Map<String, Object> out = object("v", 1, "action", "schem.paste");
    // The response repeats the stored record, including the id the caller needs for undo.
    out.putAll(meta);
    return out;
  }

  /**
   * Checks the id's shape, restores the place, then deletes both files, so a second undo of the
   * same id fails with NO_PASTE. If restore throws, both files stay.
   */
  Map<String, Object> undo(String id) {
    if (!ID.matcher(id).matches()) throw new BridgeFailure("BAD_ID", "Unknown paste id.");
    Map<String, Object> meta = restore(id);
    delete(undoFolder.resolve(id + ".schem"));
    delete(undoFolder.resolve(id + ".json"));
    return object("v", 1, "action", "schem.undo", "id", id, "world", meta.get("world"));
  }

  /**
   * Lists records that have a matching snapshot, newest first by createdAt; values are read back
   * through Gson as Number, and a record without createdAt sorts as 0, that is last.
   */
  Map<String, Object> pastes() {
    List<Map<String, Object>> list = new ArrayList<>();
    if (Files.isDirectory(undoFolder)) {
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(undoFolder, "*.json")) {
        for (Path p : stream) {
          // Stripping .json yields the id; file names that do not then match the id pattern are
          // skipped.
          String id = p.getFileName().toString().replace(".json", "");
          if (ID.matcher(id).matches() && Files.isRegularFile(undoFolder.resolve(id + ".schem")))
            list.add(meta(id));
        }
      } catch (IOException e) {
        throw new BridgeFailure("IO_FAILED", "Could not list pastes.");
      }
    }
    list.sort(
        Comparator.<Map<String, Object>>comparingLong(
                m -> ((Number) m.getOrDefault("createdAt", 0)).longValue())
            .reversed());
    return object("v", 1, "pastes", list);
  }

  private Map<String, Object> restore(String id) {
    Path schem = undoFolder.resolve(id + ".schem");
    if (!Files.isRegularFile(schem, LinkOption.NOFOLLOW_LINKS))
      throw new BridgeFailure("NO_PASTE", "This paste was already undone or is too old.");
    Map<String, Object> meta = meta(id);
    World bw = Bukkit.getWorld(String.valueOf(meta.get("world")));
    if (bw == null) throw new BridgeFailure("NO_WORLD", "World of this paste is not loaded.");
    Clipboard clip = read(schem);
    var world = BukkitAdapter.adapt(bw);
    // A paste puts the clipboard origin at the target, so shifting the recorded min by origin
    // minus minimum lands the snapshot's minimum corner exactly on the recorded min; with the
    // origin at the minimum, the target is the recorded min itself.
    BlockVector3 at =
        corner(meta.get("min")).add(clip.getOrigin().subtract(clip.getMinimumPoint()));
    try (EditSession session = WorldEdit.getInstance().newEditSession(world)) {
      Operations.complete(
          new ClipboardHolder(clip)
              .createPaste(session)
              .to(at)
              .ignoreAirBlocks(false)
              .copyEntities(false)
              .build());
    } catch (Exception e) {
      throw new BridgeFailure("UNDO_FAILED", "WorldEdit could not restore the place: " + e.getClass().getSimpleName());
    }
    return meta;
  }

  /**
   * Accepts the x, y, z map written by vec and read back from JSON; a missing or non-numeric
   * coordinate counts as a damaged record.
   */
  private static BlockVector3 corner(Object o) {
    if (o instanceof Map<?, ?> m
        && m.get("x") instanceof Number x
        && m.get("y") instanceof Number y
        && m.get("z") instanceof Number z)
      return BlockVector3.at(x.intValue(), y.intValue(), z.intValue());
    throw new BridgeFailure("NO_PASTE", "Paste record is missing or damaged.");
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> meta(String id) {
    try {
      // An unreadable file and malformed JSON both surface as NO_PASTE.
      JsonObject o = JSON.fromJson(Files.readString(undoFolder.resolve(id + ".json"), StandardCharsets.UTF_8), JsonObject.class);
      return JSON.fromJson(o, LinkedHashMap.class);
    } catch (IOException | RuntimeException e) {
      throw new BridgeFailure("NO_PASTE", "Paste record is missing or damaged.");
    }
  }

  /**
   * Transforms the eight corners of the clipboard box, taken relative to its origin, rounds each,
   * takes the component-wise minimum and maximum, then shifts both by the target. A box 5 long in
   * X and 3 in Z, turned a quarter around Y, comes out 3 long in X and 5 in Z.
   */
  static BlockVector3[] bounds(Clipboard clip, AffineTransform transform, BlockVector3 at) {
    BlockVector3 min = clip.getMinimumPoint().subtract(clip.getOrigin());
    BlockVector3 max = clip.getMaximumPoint().subtract(clip.getOrigin());
    int minX = Integer.MAX_VALUE,
        minY = Integer.MAX_VALUE,
        minZ = Integer.MAX_VALUE,
        maxX = Integer.MIN_VALUE,
        maxY = Integer.MIN_VALUE,
        maxZ = Integer.MIN_VALUE;
    // Bits 0, 1 and 2 of i choose min or max for X, Y and Z, visiting each corner once.
    for (int i = 0; i < 8; i++) {
      Vector3 p =
          transform.apply(
              Vector3.at(
                  (i & 1) == 0 ? min.getX() : max.getX(),
                  (i & 2) == 0 ? min.getY() : max.getY(),
                  (i & 4) == 0 ? min.getZ() : max.getZ()));
      // Rounding removes floating error left by the rotation, such as 3.9999 for 4.
      int x = (int) Math.round(p.getX()), y = (int) Math.round(p.getY()), z = (int) Math.round(p.getZ());
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      minZ = Math.min(minZ, z);
      maxX = Math.max(maxX, x);
      maxY = Math.max(maxY, y);
      maxZ = Math.max(maxZ, z);
    }
    return new BlockVector3[] {at.add(minX, minY, minZ), at.add(maxX, maxY, maxZ)};
  }

  /**
   * Resolves and normalizes the name in each folder in order and accepts it only if it stays
   * directly inside that folder as a regular non-symlink file, so names with separators or .. are
   * rejected; the first folder wins when both hold the name.
   */
  private Path find(String file) {
    for (Path folder : folders()) {
      Path p = folder.resolve(file).normalize();
      if (p.getParent().equals(folder) && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) return p;
    }
    throw new BridgeFailure("NO_FILE", "Schematic file not found in WorldEdit or FastAsyncWorldEdit schematics folder.");
  }

  private static Clipboard read(Path source) {
    // WorldEdit picks the format from the file; an unrecognised one fails before opening the
    // stream.
    ClipboardFormat format = ClipboardFormats.findByFile(source.toFile());
    if (format == null) throw new BridgeFailure("BAD_FORMAT", "WorldEdit does not recognise this schematic format.");
    try (InputStream in = Files.newInputStream(source);
         ClipboardReader reader = format.getReader(in)) {
      return reader.read();
    } catch (IOException | RuntimeException e) {
      throw new BridgeFailure("BAD_FORMAT", "Could not read the schematic: " + e.getClass().getSimpleName());
    }
  }

  /**
   * Tries the aliases in order and returns the first format WorldEdit knows.
   */
  private static ClipboardFormat sponge() {
    for (String alias : new String[] {"sponge", "schem", "fast"}) {
      ClipboardFormat format = ClipboardFormats.findByAlias(alias);
      if (format != null) return format;
    }
    throw new BridgeFailure("BAD_FORMAT", "WorldEdit has no schematic writer.");
  }

  private void write(Clipboard clip, Path target) {
    try {
      Files.createDirectories(target.getParent());
      // Writes to a .tmp sibling and then moves it over the target atomically, so readers see
      // either no id.schem or a complete one.
      Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
      try (OutputStream out = Files.newOutputStream(tmp);
           ClipboardWriter writer = sponge().getWriter(out)) {
        writer.write(clip);
      }
      Files.move(
          tmp,
          target,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException | RuntimeException e) {
      throw new BridgeFailure("SNAPSHOT_FAILED", "Could not save the place before pasting: " + e.getClass().getSimpleName());
    }
  }

  private static void writeText(Path target, String value) {
    try {
      // Same temporary-file and atomic-move pattern as write, for the JSON record.
      Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
      Files.writeString(tmp, value, StandardCharsets.UTF_8);
      Files.move(
          tmp,
          target,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new BridgeFailure("SNAPSHOT_FAILED", "Could not save the paste record.");
    }
  }

  /**
   * pastes returns records newest first, so entries from index KEEP on are the oldest; with 33
   * records, the three oldest lose both files.
   */
  private void prune() {
    List<Map<String, Object>> list = new ArrayList<>();
    for (Object o : (List<?>) pastes().get("pastes")) list.add(cast(o));
    for (int i = KEEP; i < list.size(); i++) {
      String id = String.valueOf(list.get(i).get("id"));
      delete(undoFolder.resolve(id + ".schem"));
      delete(undoFolder.resolve(id + ".json"));
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> cast(Object o) {
    return (Map<String, Object>) o;
  }

  /**
   * Deletion errors are swallowed, so cleanup does not turn a finished paste or undo into a
   * failure.
   */
  private static void delete(Path p) {
    try {
      Files.deleteIfExists(p);
    } catch (IOException ignored) {
    }
  }

  private static long volume(BlockVector3 v) {
    // Casting the first factor to long makes the whole product long, so 2000 × 2000 × 2000 =
    // 8,000,000,000 does not overflow int.
    return (long) v.getX() * v.getY() * v.getZ();
  }

  private static Map<String, Object> vec(BlockVector3 v) {
    return object("x", v.getBlockX(), "y", v.getBlockY(), "z", v.getBlockZ());
  }

  private static Map<String, Object> object(Object... values) {
    Map<String, Object> map = new LinkedHashMap<>();
    // Arguments alternate key and value, and insertion order is kept in the output; an odd count
    // throws on the missing value.
    for (int i = 0; i < values.length; i += 2) map.put((String) values[i], values[i + 1]);
    return map;
  }
}
