// Stand-in for the outside web services the agent calls: the messages the services were sent.
package standin.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps every message a service delivered, so that a test can read what a user or a chat got. */
final class Outbox {
    private final List<Map<String, Object>> messages = new ArrayList<>();

    synchronized void add(String service, String to, Map<String, Object> message) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("service", service);
        entry.put("to", to);
        entry.putAll(message);
        messages.add(entry);
    }

    /** The messages of one service, oldest first; to == null gives every recipient's. */
    synchronized List<Map<String, Object>> list(String service, String to) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> message : messages) {
            if (message.get("service").equals(service) && (to == null || message.get("to").equals(to))) found.add(message);
        }
        return found;
    }
}
