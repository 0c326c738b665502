/*
 * Moves server folders into a trash folder under the data directory, lists them, restores them and
 * deletes them for good. Every public method is synchronized, so only one trash operation runs at
 * a time per instance. deleteServer checks the confirmation and the folder, then works inside the
 * controller's stopped-server transaction, where it checks the path again before deleting or
 * moving it. A trash entry is named after the sanitized folder name plus a timestamp.
 * describeTrashEntry takes the name and path from that entry name and overrides them with the
 * metadata JSON written by moveToTrash. restoreServer uses that description to move the folder
 * back.
 */
package ru.obrevo.panel.agent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Корзина: список, восстановление, удаление
final class TrashManager {
  private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  /**
   * Group 1 is the sanitized name (at most 64 characters), group 2 the yyyyMMdd-HHmmss stamp, and
   * group 3 the optional collision suffix 1–49 from moveToTrash; e.g. "lobby-<8 digits>-<6
   * digits>-2".
   */
  private static final Pattern dirNamePattern =
      Pattern.compile("([A-Za-z0-9._-]{1,64})-([0-9]{8}-[0-9]{6})(?:-([0-9]{1,2}))?");

  private final PathGuard pathGuard;

  // Папка корзины внутри рабочей папки панели
  private final Path trashDir;

  private final ServerDiscovery servers;

  private final ServerController operations;

  private final WatchStateStore states;

  private final FileLogger logger;

  TrashManager(PathGuard pathGuard, Path dataDir, ServerDiscovery servers, ServerController operations, WatchStateStore states, FileLogger logger) {
    this.pathGuard = pathGuard;
    // The parent of this folder is treated as the panel's own folder in validateServerDir.
    this.trashDir = dataDir.resolve("trash").toAbsolutePath().normalize();
    this.servers = servers;
    this.operations = operations;
    this.states = states;
    this.logger = logger;
  }

  // Корзина: список перемещённых серверов
  final synchronized Map listTrash() throws IOException {
    List result = new ArrayList();
    // A missing trash folder, or one that is a link, yields an empty list.
    if (Files.isDirectory(this.trashDir, LinkOption.NOFOLLOW_LINKS)) {
      List<Path> dirs = new ArrayList();
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.trashDir)) {
        for (Path entry : stream) {
          if (dirNamePattern.matcher(entry.getFileName().toString()).matches() && Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
            dirs.add(entry);
          }
        }
      }

      // The stamp is converted to ISO-like text, so comparing strings orders entries by time;
      // reversed puts the newest first, and only the first 200 are described.
      dirs.sort(Comparator.comparing((Path dirPath) -> parseDeletedAt(dirPath.getFileName().toString())).reversed());

      for (Path dir : dirs) {
        if (result.size() >= 200) {
          break;
        }

        result.add(describeTrashEntry(dir));
      }
    }

    return Map.of("servers", result);
  }

  // Удаление: в корзину (по умолчанию) или насовсем
  final synchronized Map deleteServer(Map request) throws IOException, InterruptedException {
    String name = JsonValues.requireString(request, "server", true);
    Object confirmed = request.get("confirm");
    // The confirmation must equal the server name exactly, and "permanent" must be absent or a
    // boolean.
    if (confirmed instanceof String && ((String) confirmed).equals(name)) {
      if (!request.containsKey("permanent") || request.get("permanent") instanceof Boolean) {
        boolean permanent = Boolean.TRUE.equals(request.get("permanent"));
        ServerInfo info = this.servers.findServer(name);
        // The folder is checked once before the server is stopped, and again inside the
        // transaction against this value, so a folder that changed meanwhile is refused with
        // state_unknown.
        Path expectedDir = this.validateServerDir(info.directory());
        // Servers nested inside this folder block deletion, since removing it would take them too.
        if (!this.servers.findStrayDirs(info).isEmpty()) {
          throw new ApiException(409, "nested", "Внутри папки «" + name + "» лежат другие серверы. Сначала удалите или перенесите их.");
        }
        return (Map) this.operations.runWithStoppedTransaction(name, List.of(), () -> {
          Path realPath = this.validateServerDir(this.servers.findServer(name).directory());
          if (!realPath.equals(expectedDir)) {
            throw new ApiException(409, "state_unknown", "Папка сервера изменилась. Обновите список и повторите");
          }
          this.states.setDesired(name, false);
          Map result = new LinkedHashMap();
          result.put("server", name);
          if (permanent) {
            deleteTree(realPath);
            this.logger.appendLine("Сервер " + name + " удалён насовсем: " + this.pathGuard.relativize(info.directory()));
            result.put("permanent", Boolean.TRUE);
            return result;
          } else {
            Path trashPath = this.moveToTrash(info, realPath);
            this.logger.appendLine("Сервер " + name + " перенесён в корзину: " + trashPath.getFileName());
            result.put("permanent", Boolean.FALSE);
            result.put("trash", trashPath.getFileName().toString());
            return result;
          }
        });
      } else {
        throw ApiException.badRequest("Неверный режим удаления");
      }
    } else {
      throw new ApiException(409, "confirm", "Для удаления введите имя сервера точно как в списке: " + name);
    }
  }

  // Корзина: восстановить сервер
  final synchronized Map restoreServer(Map request) throws IOException {
    String id = JsonValues.requireString(request, "id", true);
    Path entryDir = this.resolveTrashEntry(id);
    // This is the metadata path when it passes isSafeRelativePath, and otherwise just the name
    // from the entry name.
    String originalPath = (String) this.describeTrashEntry(entryDir).get("path");
    Path target;
    try {
      // A path the guard rejects becomes a 409, so the entry stays in the trash.
      target = this.pathGuard.resolveRelative(originalPath);
    } catch (ApiException e) {
      throw new ApiException(409, "restore", "Вернуть сервер на старое место нельзя: " + e.getMessage());
    }

    if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      throw new ApiException(409, "restore_exists", "На месте сервера уже есть папка «" + originalPath + "». Переименуйте её и повторите.");
    } else {
      Path parent = target.getParent();
      // The parent must exist before checkInside and getFileStore can inspect it.
      Files.createDirectories(parent);
      this.pathGuard.checkInside(parent);
      // Restoring needs the same file store, so a move across disks is never attempted.
      if (!Files.getFileStore(entryDir).equals(Files.getFileStore(parent))) {
        throw new ApiException(409, "restore", "Корзина и папка серверов на разных дисках. Перенесите папку вручную.");
      } else {
        Files.move(entryDir, target);
        // The metadata file is only meaningful inside the trash and is removed once the folder is
        // back.
        Files.deleteIfExists(target.resolve(".cloud-panel-deleted.json"));
        this.logger.appendLine("Сервер восстановлен из корзины: " + originalPath);
        return Map.of("restored", originalPath, "name", target.getFileName().toString());
      }
    }
  }

  // Корзина: удалить насовсем (по сохранённому имени)
  final synchronized Map purgeServer(Map request) throws IOException {
    String id = JsonValues.requireString(request, "id", true);
    Path entryDir = this.resolveTrashEntry(id);
    // The name is the one from metadata if present, so the confirmation must match what listTrash
    // showed.
    String name = String.valueOf(this.describeTrashEntry(entryDir).get("name"));
    Object confirmed = request.get("confirm");
    if (!(confirmed instanceof String) || !((String) confirmed).equals(name)) {
      throw new ApiException(409, "confirm", "Для удаления насовсем введите имя сервера: " + name);
    } else {
      // The resolved entry must sit directly in the real trash folder, which refuses entries
      // reached through links.
      Path realPath = entryDir.toRealPath();
      if (!realPath.getParent().equals(this.trashDir.toRealPath())) {
        throw new ApiException(403, "path", "Путь закрыт");
      } else {
        deleteTree(realPath);
        this.logger.appendLine("Из корзины удалён насовсем сервер " + name + " (" + id + ")");
        return Map.of("purged", id);
      }
    }
  }

  // Проверка: папка сервера без ссылок, внутри корня серверов, не сам корень и не папка панели
  private Path validateServerDir(Path serverDir) throws IOException {
    // Refuses links, folders whose real path differs from the parent's real path plus the same
    // name, the root itself, anything outside it, and anything overlapping the panel folder; it
    // returns the real path.
    Path rootReal = this.pathGuard.root.toRealPath();
    Path dir = serverDir.toAbsolutePath().normalize();
    if (Files.isSymbolicLink(dir)) {
      throw new ApiException(409, "link",
          "Папка сервера — ссылка. Удалите её вручную, панель не пойдёт по ссылке.");
    }
    Path realPath = dir.toRealPath();
    if (!realPath.equals(dir.getParent().toRealPath().resolve(dir.getFileName().toString()))) {
      throw new ApiException(409, "link",
          "Папка сервера ведёт в другое место. Удалите её вручную.");
    }
    if (!realPath.equals(rootReal) && realPath.startsWith(rootReal)) {
      Path panelDir = this.trashDir.getParent();
      if (Files.exists(panelDir)) {
        Path panelReal = panelDir.toRealPath();
        // Overlap either way is refused: a server folder inside the panel folder, or one that
        // contains it, e.g. a panel folder at root/srv/panel when deleting root/srv.
        if (realPath.startsWith(panelReal) || panelReal.startsWith(realPath)) {
          throw new ApiException(403, "path",
              "В этой папке лежат служебные файлы панели. Удалить её из панели нельзя.");
        }
      }
      pathGuard.checkInside(realPath);
      return realPath;
    }
    throw new ApiException(403, "path", "Удалять можно только сервер внутри папки серверов, не саму папку.");
  }

  // Перемещение: папка сервера → корзина
  private Path moveToTrash(ServerInfo info, Path serverDir) throws IOException {
    Files.createDirectories(this.trashDir);
    Path trashReal = this.trashDir.toRealPath();
    if (!Files.getFileStore(trashReal).equals(Files.getFileStore(serverDir))) {
      throw new ApiException(409, "trash_disk", "Корзина панели на другом диске, перенести сервер туда нельзя. Отметьте «Удалить насовсем» или перенесите папку вручную.");
    } else {
      // E.g. "My Server!" becomes "My_Server_-" plus the current local stamp, which matches
      // dirNamePattern.
      String baseName = sanitizeName(serverDir.getFileName().toString()) + "-" + LocalDateTime.now().format(timestampFormat);

      // Tries the base name, then base-1 to base-49, matching the one- or two-digit suffix that
      // dirNamePattern accepts.
      for (int attempt = 0; attempt < 50; ++attempt) {
        Path target = trashReal.resolve(attempt == 0 ? baseName : baseName + "-" + attempt);
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
          Files.move(serverDir, target);
          Map meta = new LinkedHashMap();
          meta.put("name", info.name());
          meta.put("path", this.pathGuard.relativize(info.directory()));
          meta.put("kind", info.type());
          meta.put("software", info.software());
          meta.put("port", info.port());
          meta.put("deletedAt", Instant.now().toString());

          // A failed metadata write is ignored; the entry is still listed using the values read
          // from its name.
          try {
            Files.writeString(target.resolve(".cloud-panel-deleted.json"), Json.serialize(meta), StandardCharsets.UTF_8);
          } catch (IOException e) {
          }

          return target;
        }
      }

      throw new IOException("Не удалось подобрать имя в корзине");
    }
  }

  private static String sanitizeName(String name) {
    String sanitized = name.replaceAll("[^A-Za-z0-9._-]", "_");
    if (sanitized.length() > 64) {
      sanitized = sanitized.substring(0, 64);
    }

    // An empty result or one made only of dots, e.g. "..", becomes "server", so the entry never
    // resolves to . or ..
    return sanitized.isEmpty() || sanitized.matches("\\.+") ? "server" : sanitized;
  }

  private Path resolveTrashEntry(String id) {
    // Matching the pattern rules out separators, so the resolved entry stays a direct child of the
    // trash folder.
    if (id != null && dirNamePattern.matcher(id).matches()) {
      Path entryDir = this.trashDir.resolve(id);
      if (!Files.isDirectory(entryDir, LinkOption.NOFOLLOW_LINKS)) {
        throw new ApiException(404, "not_found", "В корзине нет такого сервера. Обновите список.");
      } else {
        return entryDir;
      }
    } else {
      throw ApiException.badRequest("Неверная запись корзины");
    }
  }

  private static Map describeTrashEntry(Path path) {
    String fileName = path.getFileName().toString();
    Matcher matcher = dirNamePattern.matcher(fileName);
    // matches() is called to fill the groups; callers pass only names already matched against the
    // pattern.
    matcher.matches();
    Map entry = new LinkedHashMap();
    entry.put("id", fileName);
    entry.put("name", matcher.group(1));
    entry.put("path", matcher.group(1));
    entry.put("deletedAt", parseDeletedAt(fileName));
    Path metaFile = path.resolve(".cloud-panel-deleted.json");

    try {
      // Metadata is read only from a regular file under 64 KiB, and any read or parse error leaves
      // the values taken from the entry name.
      if (Files.isRegularFile(metaFile, LinkOption.NOFOLLOW_LINKS) && Files.size(metaFile) < 65536L) {
        Map meta = JsonValues.toJsonObject(Json.parse(Files.readString(metaFile, StandardCharsets.UTF_8)));
        if (meta.get("name") instanceof String nameStr && !nameStr.isBlank())
          entry.put("name", nameStr);

        if (meta.get("path") instanceof String pathStr && isSafeRelativePath(pathStr))
          entry.put("path", pathStr);

        for (String key : List.of("kind", "software", "port", "deletedAt"))
          if (meta.get(key) != null)
            entry.put(key, meta.get(key));
      }
    } catch (IOException | RuntimeException e) {
    }
    return entry;
  }

  /**
   * Accepts only relative paths with "/" separators; e.g. "servers/lobby" passes, while "/x",
   * "C:x", "a\\b", "a//b" and "a/../b" fail.
   */
  private static boolean isSafeRelativePath(String path) {
    if (path.isEmpty() || path.length() > 512 || path.startsWith("/") || path.indexOf('\\') >= 0 || path.indexOf(0) >= 0 || path.matches("^[A-Za-z]:.*"))
      return false;

    for (String segment : path.split("/"))
      if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
        return false;

    return true;
  }

  /**
   * Turns the 8+6 digit stamp into "yyyy-MM-ddTHH:mm:ss" (local time, no zone); names that do not
   * match give "".
   */
  private static String parseDeletedAt(String name) {
    Matcher matcher = dirNamePattern.matcher(name);
    if (!matcher.matches())
      return "";
    String stamp = matcher.group(2);
    return stamp.substring(0, 4) + "-" + stamp.substring(4, 6) + "-" + stamp.substring(6, 8) + "T" + stamp.substring(9, 11) + ":" + stamp.substring(11, 13) + ":" + stamp.substring(13, 15);
  }

  // Удаление дерева без перехода по ссылкам
  private static void deleteTree(Path path) throws IOException {
    // Attributes are read without following links, so a link is deleted as itself and its target
    // is left alone.
    BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    if (attributes.isDirectory() && !attributes.isSymbolicLink()) {
      deleteContents(path, path);
      Files.delete(path);
    } else {
      Files.delete(path);
    }
  }

  // Внутрь заходим, только если реальный путь папки совпадает с ожидаемым и диск тот же
  private static void deleteContents(Path path, Path realDir) throws IOException {
    // Children are collected first so that the stream is not read while entries are being deleted.
    List<Path> children = new ArrayList();
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
      for (Path child : stream) {
        children.add(child);
      }
    }

    for (Path child : children) {
      BasicFileAttributes attributes = Files.readAttributes(child, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      if (attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther()) {
        // The walk goes into a folder only when its real path equals the parent's real path plus
        // its name; otherwise, including when toRealPath fails and real stays null, the child goes
        // straight to Files.delete.
        Path expected = realDir.resolve(child.getFileName().toString());
        Path real = null;
        try {
          real = child.toRealPath();
        } catch (IOException e) {
        }
        if (expected.equals(real)) {
          // A different file store means another disk is mounted here, and deletion stops rather
          // than walking into it.
          if (!Files.getFileStore(child).equals(Files.getFileStore(path)))
            throw new IOException("Внутри папки сервера подключён другой диск: "
                + child.getFileName() + ". Отключите его и повторите.");
          deleteContents(child, real);
        }
      }
      Files.delete(child);
    }
  }
}
