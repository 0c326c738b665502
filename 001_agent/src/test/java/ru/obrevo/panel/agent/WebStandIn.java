package ru.obrevo.panel.agent;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;
import standin.web.WebServices;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

/**
 * Test helper: starts the web services stand-in (stubs, standin.web) on 127.0.0.1:443 once per test JVM, before the
 * first test, writing its trust store where surefire's argLine points javax.net.ssl.trustStore, serving the files of
 * an emptied folder ({@link #files()}: plugin jars, core builds, runtime archives); and plays VK's and Telegram's users
 * through the stand-in's own requests.
 */
public final class WebStandIn implements LauncherSessionListener {
    private static WebServices services;
    private static Exception failure;
    private static HttpClient client;
    private static Path files;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        // JUnit may open more than one launcher session in a JVM, and only the first one starts
        // the services.
        synchronized (WebStandIn.class) {
            if (services != null) return;
            try {
                // The trust store path must come from the system property. If it is unset, the
                // exception lands in "failure".
                Path trust = Path.of(System.getProperty("javax.net.ssl.trustStore"));
                files = trust.resolveSibling("files");
                // Files left by an earlier run are deleted so that only what the tests put there
                // is served.
                if (Files.isDirectory(files)) {
                    try (Stream<Path> old = Files.list(files)) {
                        for (Path file : old.toList()) Files.delete(file);
                    }
                }
                services = WebServices.start(new InetSocketAddress("127.0.0.1", 443), Files.createDirectories(files),
                        trust.resolveSibling("web-standin.p12"), trust);
            } catch (Exception e) {
                // The error is kept, and files() and request() rethrow it with this cause.
                failure = e; // only the tests that need the stand-in fail
            }
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        synchronized (WebStandIn.class) {
            if (services != null) services.close();
            services = null;
        }
    }

    /** The folder whose files the stand-in serves (jars, runtime archives). */
    static Path files() {
        // Fails with the start-up error as the cause when the services never started.
        if (services == null) throw new AssertionError("the web services stand-in is not running", failure);
        return files;
    }

    /** The stand-in sends the file of that name at that many bytes per second from now on (0: at once again). */
    static void throttle(String name, int bytesPerSecond) throws Exception {
        // The name goes into the query as it is, without URL encoding.
        request(HttpRequest.newBuilder(URI.create("https://fill-data.papermc.io/standin/throttle?name=" + name
                + "&bytesPerSecond=" + bytesPerSecond)).POST(HttpRequest.BodyPublishers.noBody()));
    }

    /** A VK community with this key. */
    static void community(int groupId, String key) throws Exception {
        vk("community", "group_id", groupId, "key", key);
    }

    /** User from writes text to the community in the conversation peer (from itself, or a chat). */
    static void write(int groupId, long from, long peer, String text) throws Exception {
        vk("write", "group_id", groupId, "from_id", from, "peer_id", peer, "text", text);
    }

    /** messages.send to peer answers VK error code from now on (0: delivered again). */
    static void refuse(int groupId, long peer, int code) throws Exception {
        vk("refuse", "group_id", groupId, "peer_id", peer, "code", code);
    }

    /** The messages VK delivered to peer ({message, attachment, ...}), oldest first. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> messages(long peer) throws Exception {
        return (List<Map<String, Object>>) Json.parse(
                request(HttpRequest.newBuilder(URI.create("https://api.vk.com/standin/messages?to=" + peer)).GET()));
    }

    /** The texts VK delivered to peer, oldest first. */
    static List<String> texts(long peer) throws Exception {
        return messages(peer).stream().map(m -> (String) m.get("message")).toList();
    }

    /** A Telegram bot with this token, which the users' chats below write to. */
    static void telegramBot(String token) throws Exception {
        standIn("api.telegram.org", "bot", "token", token);
    }

    /** A user in chat writes text to the bot. */
    static void telegramWrite(String token, long chat, String text) throws Exception {
        standIn("api.telegram.org", "write", "token", token, "chat_id", chat, "text", text);
    }

    /** The texts Telegram delivered to chat, oldest first. */
    @SuppressWarnings("unchecked")
    static List<String> telegramTexts(long chat) throws Exception {
        return ((List<Map<String, Object>>) Json.parse(request(HttpRequest.newBuilder(
                URI.create("https://api.telegram.org/standin/messages?to=" + chat)).GET())))
                .stream().map(m -> (String) m.get("text")).toList();
    }

    private static void vk(String action, Object... pairs) throws Exception {
        standIn("api.vk.com", action, pairs);
    }

    private static void standIn(String host, String action, Object... pairs) throws Exception {
        StringJoiner form = new StringJoiner("&");
        // Pairs alternate key, value. An odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            // Only values are URL-encoded (UTF-8). Keys are expected to be plain words.
            form.add(pairs[i] + "=" + URLEncoder.encode(String.valueOf(pairs[i + 1]), StandardCharsets.UTF_8));
        }
        request(HttpRequest.newBuilder(URI.create("https://" + host + "/standin/" + action))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    /**
     * Synchronized so the lazily created client is made only once across test threads.
     */
    private static synchronized String request(HttpRequest.Builder request) throws Exception {
        if (services == null) throw new AssertionError("the web services stand-in is not running", failure);
        if (client == null) client = HttpClient.newHttpClient();
        HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 becomes an IOException carrying the response body.
        if (response.statusCode() != 200) throw new IOException("stand-in answered " + response.statusCode() + ": " + response.body());
        return response.body();
    }
}
