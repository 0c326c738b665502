/*
 * Finds a mysqldump or mariadb-dump executable on PATH and runs it to write one database into a
 * backup folder. dumpDatabase validates the database name and builds the command line from host,
 * port (defaulting to 3306) and user. It sends the output to <name>.sql and the errors to
 * <name>.log, then waits up to ten minutes. On failure it deletes the partial dump and throws an
 * ApiException carrying a shortened error line; the log file is removed on both success and
 * failure.
 */
package ru.obrevo.panel.agent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Дамп базы MySQL или MariaDB через mysqldump. Пароль передаётся дочернему процессу
 * переменной окружения MYSQL_PWD, а не аргументом.
 */
final class MysqlDumper {

  private static final List<String> DUMP_TOOL_NAMES =
      List.of("mysqldump", "mariadb-dump", "mysqldump.exe", "mariadb-dump.exe");

  /**
   * Walks the PATH entries in order and, inside each, the names in DUMP_TOOL_NAMES order; the
   * first executable found wins. Returns null when PATH is unset or nothing matches.
   */
  static String findMysqldump() {
    final String path = System.getenv("PATH");
    if (path == null) {
      return null;
    }
    for (String dir : path.split(File.pathSeparator)) {
      for (String tool : DUMP_TOOL_NAMES) {
        try {
          // Quote characters are stripped from each entry, and entries that still form no valid
          // path are skipped.
          final Path candidate = Path.of(dir.replace("\"", ""), tool);
          if (Files.isExecutable(candidate)) {
            return candidate.toString();
          }
        } catch (InvalidPathException ignored) {
          // некорректный элемент PATH
        }
      }
    }
    return null;
  }

  /** Дамп базы — в папку резервной копии рядом с копиями файлов. */
  static Path dumpDatabase(Map command, Path backupDir)
      throws IOException, InterruptedException {
    final String name = JsonValues.requireString(command, "database", true);
    // The first character must be a letter, digit, _ or $, and later ones may also be '-'. So the
    // name cannot begin like an option and has no separators or dots, which keeps name.sql inside
    // backupDir.
    if (!name.matches("[A-Za-z0-9_$][A-Za-z0-9_$-]*")) {
      throw ApiException.badRequest("Неверное имя базы");
    }
    final String tool = findMysqldump();
    if (tool == null) {
      throw new ApiException(400, "no_tool", "На сервере нет mysqldump");
    }
    final Object portValue = command.get("port");
    final String port =
        portValue instanceof Number ? String.valueOf(((Number) portValue).intValue()) : "3306";
    final Object passwordValue = command.get("password");
    final String password = passwordValue instanceof String ? (String) passwordValue : "";
    final Path dump = backupDir.resolve(name + ".sql");
    final Path errorLog = backupDir.resolve(name + ".log");
    final ProcessBuilder builder = new ProcessBuilder(
            tool,
            "--single-transaction",
            "--quick",
            "--no-tablespaces",
            "--protocol=TCP",
            "-h", JsonValues.requireString(command, "host", true),
            "-P", port,
            "-u", JsonValues.requireString(command, "user", true),
            name)
        .redirectOutput(dump.toFile())
        .redirectError(errorLog.toFile());
    builder.environment().put("MYSQL_PWD", password);
    final Process process = builder.start();
    // Closing stdin right away gives the tool end-of-input, so it never waits for console input.
    process.getOutputStream().close();
    final boolean finished = process.waitFor(10, TimeUnit.MINUTES);
    if (!finished) {
      process.destroyForcibly();
    }
    // The short-circuit skips exitValue after a timeout, where the process may not have exited
    // yet.
    final boolean success = finished && process.exitValue() == 0;
    // Текст ошибки читается до удаления журнала.
    final String stderr = success ? "" : readDumpError(errorLog, password);
    Files.deleteIfExists(errorLog);
    if (!success) {
      Files.deleteIfExists(dump);
      throw new ApiException(
          502,
          "dump",
          finished
              ? "Копия базы не сделана: " + stderr
              : "Копия базы не успела за 10 минут");
    }
    return dump;
  }

  /** Последняя строка ошибки mysqldump, пароль в ней заменяется на ***. */
  private static String readDumpError(Path errorLog, String password) throws IOException {
    final String text =
        new String(Files.readAllBytes(errorLog), StandardCharsets.UTF_8).strip();
    if (text.contains("Access denied for user")) {
      return "неверный логин или пароль";
    }
    String last = text.substring(text.lastIndexOf('\n') + 1).strip();
    if (!password.isEmpty()) {
      last = last.replace(password, "***");
    }
    if (last.isEmpty()) {
      return "программа завершилась с ошибкой";
    }
    return last.length() > 300 ? last.substring(last.length() - 300) : last;
  }

}
