// Stand-in for VK: the API methods the agent's community bot calls (api.vk.com), the bots long poll server
// (lp.vk.com) and the photo upload server (pu.vk.com), plus stand-in-only requests with which a test plays the users.
package standin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Communities are registered by a test ({@code POST https://api.vk.com/standin/community group_id, key}); an API call
 * whose access_token is no community's key gets error 5. Users write to a community with
 * {@code POST /standin/write group_id, from_id[, peer_id], text} (a new long-poll event, and the conversation the
 * community may then write to); {@code POST /standin/refuse group_id, peer_id, code} makes messages.send to that peer
 * answer VK error {@code code} (0 clears it). Delivered messages are kept in the outbox ({@code GET /standin/messages}).
 */
final class VkService implements Service {
    static final String API = "api.vk.com";
    static final String LONG_POLL = "lp.vk.com";
    static final String UPLOAD = "pu.vk.com";
    private static final long CHAT_PEERS = 2_000_000_000L;

    private final Outbox outbox;
    private final SecureRandom random = new SecureRandom();
    /** Every field below and the communities' state are guarded by this object. */
    private final Map<Integer, Community> communities = new HashMap<>();
    private long nextPhotoId = 457239017;

    private static final class Community {
        final int id;
        String key;
        final String pollKey;
        /** Peers with a conversation, by the id of their last message, oldest first. */
        final Map<Long, Long> conversations = new LinkedHashMap<>();
        final Map<Long, Integer> refusals = new HashMap<>();
        /** "peer:random_id" of delivered messages, to their message id: VK sends a repeated random_id once. */
        final Map<String, Long> delivered = new HashMap<>();
        /** Long-poll events; an event's number is its index + 1. */
        final List<Map<String, Object>> events = new ArrayList<>();
        /** Upload hash to the photo text the upload server answered. */
        final Map<String, String> uploads = new HashMap<>();
        final Set<String> photos = new HashSet<>();
        long nextMessageId = 1;

        Community(int id, String pollKey) {
            this.id = id;
            this.pollKey = pollKey;
        }
    }

    /** An error as VK answers it: {"error": {"error_code", "error_msg", "request_params"}}. */
    private static final class VkError extends Exception {
        final int code;

        VkError(int code) {
            this(code, message(code));
        }

        VkError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    VkService(Outbox outbox) {
        this.outbox = outbox;
    }

    @Override
    public String name() {
        return "vk";
    }

    @Override
    public List<String> hosts() {
        return List.of(API, LONG_POLL, UPLOAD);
    }

    @Override
    public void handle(Request request) throws IOException {
        String host = request.host();
        String path = request.path();
        if (host.equals(API) && path.startsWith("/method/")) {
            api(request, path.substring("/method/".length()));
        } else if (host.equals(API) && path.startsWith("/standin/") && request.method().equals("POST")) {
            standIn(request, path.substring("/standin/".length()));
        } else if (host.equals(LONG_POLL) && path.startsWith("/wh")) {
            longPoll(request, path.substring("/wh".length()));
        } else if (host.equals(UPLOAD) && path.startsWith("/upload/") && request.method().equals("POST")) {
            upload(request, path.substring("/upload/".length()));
        } else {
            request.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // --- api.vk.com/method/<name> ---

    private void api(Request request, String method) throws IOException {
        Map<String, String> params = request.params();
        try {
            Object response;
            synchronized (this) {
                response = call(method, params);
            }
            request.json(200, Map.of("response", response));
        } catch (VkError e) {
            List<Map<String, String>> echo = new ArrayList<>();
            echo.add(Map.of("key", "method", "value", method));
            echo.add(Map.of("key", "oauth", "value", "1"));
            if (params.get("v") != null) echo.add(Map.of("key", "v", "value", params.get("v")));
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error_code", e.code);
            error.put("error_msg", e.getMessage());
            error.put("request_params", echo);
            request.json(200, Map.of("error", error));
        }
    }

    /**
     * No request rate is counted in this stub, so a call never gets VK error 6 for too many
     * requests per second; error codes come only from bad parameters, an unknown token or method,
     * or a refusal a test sets for messages.send.
     */
    private Object call(String method, Map<String, String> params) throws VkError {
        if (params.get("v") == null) throw new VkError(8, "Invalid request: v (version) is required");
        Community community = null;
        for (Community c : communities.values()) {
            if (c.key.equals(params.get("access_token"))) community = c;
        }
        if (community == null) throw new VkError(5);
        return switch (method) {
            case "messages.getConversations" -> conversations(community, params);
            case "messages.send" -> send(community, params);
            case "groups.getLongPollServer" -> longPollServer(community, params);
            case "photos.getMessagesUploadServer" -> uploadServer(community);
            case "photos.saveMessagesPhoto" -> savePhoto(community, params);
            default -> throw new VkError(3, "Unknown method passed");
        };
    }

    /** Conversations, the latest first: {count, items: [{conversation: {peer, can_write, ...}, last_message}]}. */
    private Object conversations(Community community, Map<String, String> params) throws VkError {
        long offset = number(params, "offset", 0);
        long count = number(params, "count", 20);
        String filter = params.getOrDefault("filter", "all");
        // Only filter "all" passes in this stub; VK also accepts unread, important and unanswered,
        // which here fail with error 100.
        if (!filter.equals("all")) throw invalid("filter is invalid");
        if (offset < 0 || count < 0 || count > 200) throw invalid("count should be from 0 to 200");
        List<Map.Entry<Long, Long>> latestFirst = new ArrayList<>(community.conversations.entrySet());
        java.util.Collections.reverse(latestFirst);
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = (int) Math.min(offset, latestFirst.size()); i < latestFirst.size() && items.size() < count; i++) {
            long peer = latestFirst.get(i).getKey();
            long last = latestFirst.get(i).getValue();
            Map<String, Object> conversation = new LinkedHashMap<>();
            conversation.put("peer", Map.of("id", peer, "type", peer >= CHAT_PEERS ? "chat" : "user",
                    "local_id", peer >= CHAT_PEERS ? peer - CHAT_PEERS : peer));
            conversation.put("last_message_id", last);
            conversation.put("in_read", last);
            conversation.put("out_read", last);
            // Every conversation is shown as writable in this stub, while VK answers allowed false
            // with a reason for peers the community may not write to.
            conversation.put("can_write", Map.of("allowed", true));
            items.add(Map.of("conversation", conversation, "last_message", Map.of("id", last, "peer_id", peer)));
        }
        return Map.of("count", latestFirst.size(), "items", items);
    }

    /** Delivers a message to a peer with a conversation; answers its id. */
    private Object send(Community community, Map<String, String> params) throws VkError {
        if (params.get("peer_id") == null) throw invalid("peer_id is undefined");
        long peer = number(params, "peer_id", 0);
        if (params.get("random_id") == null) throw invalid("random_id is undefined");
        long randomId = number(params, "random_id", 0);
        String message = params.getOrDefault("message", "");
        String attachment = params.getOrDefault("attachment", "");
        if (message.isEmpty() && attachment.isEmpty()) throw invalid("message is empty or invalid");
        for (String item : attachment.isEmpty() ? new String[0] : attachment.split(",")) {
            if (!community.photos.contains(item.strip())) throw invalid("attachment is invalid: " + item);
        }
        Integer refusal = community.refusals.get(peer);
        if (refusal != null) throw new VkError(refusal);
        if (!community.conversations.containsKey(peer)) throw new VkError(peer >= CHAT_PEERS ? 917 : 901);
        String sentKey = peer + ":" + randomId;
        if (randomId != 0 && community.delivered.containsKey(sentKey)) return community.delivered.get(sentKey);
        long id = touch(community, peer);
        if (randomId != 0) community.delivered.put(sentKey, id);
        Map<String, Object> delivered = new LinkedHashMap<>();
        delivered.put("id", id);
        delivered.put("group_id", community.id);
        delivered.put("peer_id", peer);
        delivered.put("message", message);
        delivered.put("attachment", attachment);
        delivered.put("random_id", randomId);
        outbox.add(name(), String.valueOf(peer), delivered);
        return id;
    }

    private Object longPollServer(Community community, Map<String, String> params) throws VkError {
        if (number(params, "group_id", 0) != community.id) throw invalid("group_id is invalid");
        return Map.of("key", community.pollKey, "server", "https://" + LONG_POLL + "/wh" + community.id,
                "ts", String.valueOf(community.events.size() + 1));
    }

    private Object uploadServer(Community community) {
        return Map.of("album_id", -3, "upload_url", "https://" + UPLOAD + "/upload/" + community.id + "?act=do_add",
                "user_id", 0, "group_id", community.id);
    }

    /** Saves an uploaded photo: [{id, owner_id, access_key, ...}]; attachments name it as photo{owner}_{id}_{key}. */
    private Object savePhoto(Community community, Map<String, String> params) throws VkError {
        String photo = params.getOrDefault("photo", "");
        if (photo.isEmpty() || photo.equals("[]")) throw invalid("photos_list is invalid");
        String uploaded = community.uploads.remove(params.getOrDefault("hash", ""));
        if (uploaded == null || !uploaded.equals(photo)) throw new VkError(121, "Invalid hash");
        long id = nextPhotoId++;
        String accessKey = token(9);
        community.photos.add("photo-" + community.id + "_" + id);
        community.photos.add("photo-" + community.id + "_" + id + "_" + accessKey);
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("album_id", -3);
        saved.put("date", System.currentTimeMillis() / 1000);
        saved.put("id", id);
        saved.put("owner_id", -community.id);
        saved.put("access_key", accessKey);
        // The saved photo carries no sizes here, whereas VK lists the stored sizes of the photo
        // with their URLs.
        saved.put("sizes", List.of());
        saved.put("text", "");
        return List.of(saved);
    }

    // --- pu.vk.com/upload/<group> ---

    /** Takes the "photo" file of a multipart form: {server, photo (text to pass on), hash}; no image gives photo "[]". */
    private void upload(Request request, String groupId) throws IOException {
        Request.Part part = request.part("photo");
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (this) {
            Community community = communities.get(parseInt(groupId));
            String hash = token(16);
            String photo = "[]";
            if (community != null && part != null && isImage(part.data())) {
                photo = JsonText.write(List.of(Map.of("photo", token(16), "sizes", List.of(), "kid", token(8))));
                community.uploads.put(hash, photo);
            }
            reply.put("server", 1);
            reply.put("photo", photo);
            reply.put("hash", hash);
        }
        request.json(200, reply);
    }

    /**
     * Only PNG and JPEG headers count as images in this stub, so a GIF, which the VK upload server
     * also takes, gets photo "[]" and fails later at saveMessagesPhoto.
     */
    private static boolean isImage(byte[] data) {
        boolean png = data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        boolean jpeg = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        return png || jpeg;
    }

    // --- lp.vk.com/wh<group>?act=a_check&key=&ts=&wait= ---

    private void longPoll(Request request, String groupId) throws IOException {
        Map<String, String> params = request.params();
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (this) {
            Community community = communities.get(parseInt(groupId));
            int ts = parseInt(params.getOrDefault("ts", ""));
            int next = community == null ? 0 : community.events.size() + 1;
            if (community == null || !community.pollKey.equals(params.get("key")) || !"a_check".equals(params.get("act"))) {
                reply.put("failed", 2);
            } else if (ts < 1 || ts > next) {
                reply.put("failed", 1);
                reply.put("ts", String.valueOf(next));
            } else {
                long deadline = System.currentTimeMillis() + 1000L * Math.min(90, Math.max(0, parseInt(params.getOrDefault("wait", "25"))));
                try {
                    while (community.events.size() + 1 <= ts && System.currentTimeMillis() < deadline) {
                        wait(Math.max(1, deadline - System.currentTimeMillis()));
                    }
                } catch (InterruptedException e) {
                    return; // the stand-in is stopping
                }
                reply.put("ts", String.valueOf(community.events.size() + 1));
                reply.put("updates", new ArrayList<>(community.events.subList(ts - 1, community.events.size())));
            }
        }
        request.json(200, reply);
    }

    // --- stand-in-only: api.vk.com/standin/<action> ---

    private void standIn(Request request, String action) throws IOException {
        Map<String, String> params = request.params();
        Object reply;
        synchronized (this) {
            int groupId = parseInt(params.getOrDefault("group_id", ""));
            Community community = communities.get(groupId);
            if (action.equals("community") && groupId > 0 && params.get("key") != null) {
                if (community == null) communities.put(groupId, community = new Community(groupId, token(16)));
                community.key = params.get("key");
                reply = Map.of("group_id", groupId);
            } else if (action.equals("write") && community != null && params.get("from_id") != null) {
                long from = Long.parseLong(params.get("from_id"));
                long peer = Long.parseLong(params.getOrDefault("peer_id", params.get("from_id")));
                reply = Map.of("message_id", write(community, from, peer, params.getOrDefault("text", "")));
            } else if (action.equals("refuse") && community != null && params.get("peer_id") != null) {
                long peer = Long.parseLong(params.get("peer_id"));
                int code = parseInt(params.getOrDefault("code", "0"));
                if (code == 0) community.refusals.remove(peer);
                else community.refusals.put(peer, code);
                reply = Map.of("peer_id", peer, "code", code);
            } else {
                reply = null;
            }
        }
        if (reply == null) request.send(400, "text/plain", ("bad stand-in request " + action).getBytes(StandardCharsets.UTF_8));
        else request.json(200, reply);
    }

    /** A user's message to the community: a conversation, and a message_new event for the long poll. */
    private long write(Community community, long from, long peer, String text) {
        long id = touch(community, peer);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("date", System.currentTimeMillis() / 1000);
        message.put("from_id", from);
        message.put("id", id);
        message.put("out", 0);
        message.put("attachments", List.of());
        message.put("conversation_message_id", id);
        message.put("fwd_messages", List.of());
        message.put("important", false);
        message.put("is_hidden", false);
        message.put("peer_id", peer);
        message.put("random_id", 0);
        message.put("text", text);
        Map<String, Object> clientInfo = new LinkedHashMap<>();
        clientInfo.put("button_actions", List.of("text"));
        clientInfo.put("keyboard", true);
        clientInfo.put("inline_keyboard", true);
        clientInfo.put("carousel", true);
        clientInfo.put("lang_id", 0);
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("group_id", community.id);
        event.put("type", "message_new");
        event.put("event_id", token(20));
        // The event's version is fixed in this stub; in VK it follows the API version chosen in
        // the community's long poll settings.
        event.put("v", "5.199");
        event.put("object", Map.of("message", message, "client_info", clientInfo));
        community.events.add(event);
        notifyAll();
        return id;
    }

    /** A new message id in the peer's conversation, which becomes the latest one. */
    private static long touch(Community community, long peer) {
        long id = community.nextMessageId++;
        community.conversations.remove(peer);
        community.conversations.put(peer, id);
        return id;
    }

    private static long number(Map<String, String> params, String name, long fallback) throws VkError {
        String value = params.get(name);
        if (value == null || value.isEmpty()) return fallback;
        try {
            return Long.parseLong(value.strip());
        } catch (NumberFormatException e) {
            throw invalid(name + " not integer");
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.strip());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static VkError invalid(String what) {
        return new VkError(100, "One of the parameters specified was missing or invalid: " + what);
    }

    private String token(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    private static String message(int code) {
        return switch (code) {
            case 5 -> "User authorization failed: invalid access_token (4).";
            case 6 -> "Too many requests per second";
            case 7 -> "Permission to perform this action is denied";
            case 9 -> "Flood control";
            case 10 -> "Internal server error";
            case 29 -> "Rate limit reached";
            case 900 -> "Can't send messages for users from blacklist";
            case 901 -> "Can't send messages for users without permission";
            case 902 -> "Can't send messages to this user due to their privacy settings";
            case 917 -> "You don't have access to this chat";
            default -> "Unknown error occurred";
        };
    }
}
