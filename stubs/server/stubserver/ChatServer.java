/*
 * Stand-in for the Easemob chat service's server side (a server that can't be had here): the chat part of the
 * backend stand-in, in the same process. It keeps the chat accounts that the backend hands out at registration
 * and login; the chat client stand-in in stubs/java/com/easemob talks to it over HTTP under /chat/.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {

    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, List<String>> contacts = new HashMap<String, List<String>>();

    /** Creates the chat account, or sets its password. */
    public synchronized void ensureAccount(String user, String password) {
        passwords.put(user, password);
        if (!contacts.containsKey(user)) contacts.put(user, new ArrayList<String>());
    }

    /** The chat contacts of a user: the backend's friend list. */
    public synchronized List<String> contacts(String user) {
        List<String> list = contacts.get(user);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /** Answers a request under /chat/. */
    public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
    }
}
