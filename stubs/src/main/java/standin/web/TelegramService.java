// Stand-in for the Telegram Bot API (api.telegram.org): the methods the agent's alerts call, plus stand-in-only
// requests with which a test registers a bot and writes to it as a user.
package standin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bots are registered by a test ({@code POST /standin/bot token}); a call with any other token answers 401
 * Unauthorized as Telegram does. A user writes to a bot with {@code POST /standin/write token, chat_id, text}, which
 * adds an update and opens that chat to the bot. {@code sendMessage} to a chat nobody opened answers "chat not found";
 * delivered messages are kept in the outbox ({@code GET /standin/messages?to=<chat>}).
 */
final class TelegramService implements Service {
    static final String API = "api.telegram.org";

    private final Outbox outbox;
    /** Bots by token: their updates, oldest first, and the chats that wrote to them. Guarded by this object. */
    private final Map<String, Bot> bots = new HashMap<>();

    private static final class Bot {
        final List<Map<String, Object>> updates = new ArrayList<>();
        final Set<Long> chats = new HashSet<>();
        long nextMessageId = 1;
    }

    TelegramService(Outbox outbox) {
        this.outbox = outbox;
    }

    @Override
    public String name() {
        return "telegram";
    }

    @Override
    public List<String> hosts() {
        return List.of(API);
    }

    @Override
    public synchronized void handle(Request request) throws IOException {
        String path = request.path();
        Map<String, String> params = request.params();
        if (path.startsWith("/standin/") && request.method().equals("POST")) {
            standIn(request, path.substring("/standin/".length()), params);
            return;
        }
        int slash = path.indexOf('/', 1);
        Bot bot = path.startsWith("/bot") && slash > 0 ? bots.get(path.substring(4, slash)) : null;
        if (bot == null) {
            request.json(401, Map.of("ok", false, "error_code", 401, "description", "Unauthorized"));
            return;
        }
        switch (path.substring(slash + 1)) {
            // Offset, limit and timeout are ignored here, so every update is answered at once.
            // Telegram drops updates below the offset and waits up to timeout seconds for new
            // ones.
            case "getUpdates" -> request.json(200, Map.of("ok", true, "result", bot.updates));
            case "sendMessage" -> sendMessage(request, bot, params);
            default -> request.json(404, Map.of("ok", false, "error_code", 404, "description", "Not Found"));
        }
    }

    private void sendMessage(Request request, Bot bot, Map<String, String> params) throws IOException {
        long chat;
        try {
            // A chat_id given as @username, which Telegram accepts for channels, becomes chat 0
            // here and so "chat not found".
            chat = Long.parseLong(String.valueOf(params.get("chat_id")));
        } catch (NumberFormatException e) {
            chat = 0;
        }
        String text = params.get("text");
        if (!bot.chats.contains(chat)) {
            request.json(400, Map.of("ok", false, "error_code", 400, "description", "Bad Request: chat not found"));
        } else if (text == null || text.isEmpty()) {
            request.json(400, Map.of("ok", false, "error_code", 400, "description", "Bad Request: message text is empty"));
        } else {
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("message_id", bot.nextMessageId++);
            message.put("chat", Map.of("id", chat));
            message.put("text", text);
            outbox.add(name(), String.valueOf(chat), message);
            request.json(200, Map.of("ok", true, "result", message));
        }
    }

    private void standIn(Request request, String action, Map<String, String> params) throws IOException {
        String token = params.get("token");
        switch (action) {
            case "bot" -> bots.putIfAbsent(token, new Bot());
            case "write" -> {
                Bot bot = bots.get(token);
                if (bot == null) {
                    request.send(404, "text/plain", "no such bot".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                long chat = Long.parseLong(params.get("chat_id"));
                bot.chats.add(chat);
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("message_id", bot.nextMessageId++);
                message.put("chat", Map.of("id", chat, "type", "private"));
                message.put("text", params.get("text"));
                bot.updates.add(Map.of("update_id", bot.updates.size() + 1, "message", message));
            }
            default -> {
                request.send(404, "text/plain", "unknown stand-in request".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        request.json(200, Map.of("ok", true));
    }
}
