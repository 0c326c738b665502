// Stand-in for the outside web services the agent calls: one family of hosts (VK, and later others) of the stand-in.
package standin.web;

import java.io.IOException;
import java.util.List;

/** One outside service: the host names it answers and how it answers them. */
interface Service {
    /** Short name, used for the messages it keeps ({@code GET /standin/messages}). */
    String name();

    /** The host names this service answers; the certificate and the hosts file list them. */
    List<String> hosts();

    /** Answers one request to one of its hosts; its own stand-in-only requests come under {@code /standin/}. */
    void handle(Request request) throws IOException;
}
