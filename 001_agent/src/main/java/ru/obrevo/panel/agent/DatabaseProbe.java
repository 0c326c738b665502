/*
 * Tests from this machine whether a database endpoint is reachable and whether a login works, and
 * reports the outcome in a result map. probeDatabase validates the type, host and port, connects
 * with a 3-second timeout and sets a 3-second read timeout. checkLogin then either runs the
 * MySQL/MariaDB handshake through AuthClient or does a short Redis RESP exchange. Network and
 * protocol failures are not thrown; they become a message whose wording depends on whether the
 * connection had already succeeded. The keys reachable, login and version are filled in first, so
 * they are present even when the probe stops early.
 */
package ru.obrevo.panel.agent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Проверяет доступность базы (MySQL, MariaDB, Redis) и вход в неё с машины сервера.
 */
final class DatabaseProbe {

  static Map probeDatabase(Map command) {
    final String type = JsonValues.requireString(command, "type", true);
    final String host = JsonValues.requireString(command, "host", true);
    final Object portValue = command.get("port");
    // The port must be a Number from 1 to 65535 after intValue, so 3306.9 becomes 3306 while the
    // string "3306" is rejected.
    if (!(portValue instanceof Number)
        || ((Number) portValue).intValue() <= 0
        || ((Number) portValue).intValue() > 65535) {
      throw ApiException.badRequest("Неверный порт");
    }
    // Timing starts before connect, so millis includes host resolution and the TCP handshake.
    final long started = System.currentTimeMillis();
    final Map result = new LinkedHashMap();
    result.put("reachable", Boolean.FALSE);
    result.put("login", "not_checked");
    result.put("version", "");
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, ((Number) portValue).intValue()), 3000);
      socket.setSoTimeout(3000);
      // reachable is set before the login check, so a later timeout or garbled reply is worded as
      // "port open but ..." rather than as unreachable.
      result.put("reachable", Boolean.TRUE);
      result.put("message", "Порт открыт, база слушает");
      result.put("millis", System.currentTimeMillis() - started);
      checkLogin(socket, type, command, result);
    } catch (UnknownHostException e) {
      result.put("message", "Такой адрес не найден");
    } catch (ConnectException e) {
      result.put("message", "Порт закрыт: база выключена или слушает другой адрес");
    } catch (SocketTimeoutException e) {
      // Connect timeouts and read timeouts both land here; the reachable flag tells the two apart.
      result.put(
          "message",
          Boolean.TRUE.equals(result.get("reachable"))
              ? "Порт открыт, но база молчит"
              : "Адрес не отвечает");
    } catch (IOException | GeneralSecurityException | IndexOutOfBoundsException e) {
      result.put(
          "message",
          Boolean.TRUE.equals(result.get("reachable"))
              ? "Порт открыт, но ответ не похож на базу"
              : "Нет связи с базой");
    }
    return result;
  }

  /** Проверяет вход по протоколу самой базы. */
  private static void checkLogin(Socket socket, String type, Map command, Map result)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException,
          InvalidKeySpecException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    // Each value is null when absent or not a string.
    final String user = getStringValue(command, "user");
    final String password = getStringValue(command, "password");
    // Any other type leaves login as "not_checked" with the port-open message.
    if (type.equals("mysql") || type.equals("mariadb")) {
      final LoginResult login =
          AuthClient.authenticate(socket, user, password, getStringValue(command, "database"));
      result.put("login", login.status());
      result.put("message", login.message());
      result.put("version", login.version());
    } else if (type.equals("redis")) {
      checkRedisAuth(socket, user, password, result);
    }
  }

  private static void checkRedisAuth(Socket socket, String user, String password, Map result)
      throws IOException {
    final OutputStream out = socket.getOutputStream();
    final BufferedReader in = new BufferedReader(
        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    // AUTH is sent only for a non-empty password. With a user it becomes the 3-element AUTH user
    // password, otherwise the 2-element AUTH password.
    if (password != null && !password.isEmpty()) {
      final String authUser = user == null || user.isEmpty() ? "" : toBulkString(user);
      final String auth =
          "*" + (authUser.isEmpty() ? 2 : 3) + "\r\n"
              + toBulkString("AUTH") + authUser + toBulkString(password);
      out.write(auth.getBytes(StandardCharsets.UTF_8));
      // String.valueOf turns a null line from a closed connection into "null", which fails the
      // check and counts as a denied login.
      if (!String.valueOf(in.readLine()).startsWith("+OK")) {
        result.put("login", "denied");
        result.put("message", "Неверный логин или пароль");
        return;
      }
    }
    // PING tells whether the server accepts commands. An error reply instead of +PONG, such as one
    // demanding authentication, is reported as a password being required.
    out.write(("*1\r\n" + toBulkString("PING")).getBytes(StandardCharsets.UTF_8));
    final boolean pong = String.valueOf(in.readLine()).startsWith("+PONG");
    result.put("login", pong ? "ok" : "denied");
    result.put("message", pong ? "Вход выполнен" : "База требует пароль");
  }

  /**
   * The length is the UTF-8 byte count, not the character count; for example, "пароль" is 6
   * characters but is sent as $12.
   */
  private static String toBulkString(String value) {
    final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    return "$" + bytes.length + "\r\n" + value + "\r\n";
  }

  private static String getStringValue(Map data, String key) {
    final Object value = data.get(key);
    return value instanceof String ? (String) value : null;
  }
}
