/*
 * Stand-in for the Easemob chat service's server side (a server that can't be had here): the chat part of the
 * backend stand-in, in the same process. It keeps the chat accounts that the backend hands out at registration
 * and login; the chat client stand-in in stubs/java/com/easemob talks to it over HTTP under /chat/.
 * It keeps, in memory, each account's contacts, the friend invitations waiting for an answer, blacklists, the
 * delivered messages of each user, and what waits to be fetched by the user's next poll.
 *
 * Requests: POST /chat/<op>, a form with user and password (every op checks them) and the op's fields; the answer
 * is JSON, with status 200, or an error status and {"error": text}. Ops: login; send (to, message: the message
 * JSON); poll (answers {"events": [{"kind": "message", "message": {...}, "offline": waiting at the
 * last login}, {"kind": "invite", "from", "reason"} or {"kind": "added", "user": who accepted the user's invitation}]}
 * and empties the queue); history ({"messages": [...]}: the delivered messages, oldest first); clear (peer);
 * invite (to, reason); accept (from); delete (contact); block (target, both); unblock (target); blacklist
 * ({"users": [...]}).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatServer {

    /**
     * Accounts and all chat state live only in these maps, so they are gone when the process
     * stops, unlike the Easemob service, which keeps registered accounts on its servers.
     */
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, List<String>> contacts = new HashMap<String, List<String>>();
    /** invited user -> the users whose invitation waits for an answer */
    private final Map<String, Set<String>> invitations = new HashMap<String, Set<String>>();
    /** user -> blocked user -> whether the block goes both ways */
    private final Map<String, Map<String, Boolean>> blacklists = new HashMap<String, Map<String, Boolean>>();
    /** user -> events not fetched yet */
    private final Map<String, List<JSONObject>> inbox = new HashMap<String, List<JSONObject>>();
    /** user -> the messages sent by or delivered to the user */
    private final Map<String, List<JSONObject>> history = new HashMap<String, List<JSONObject>>();

    /** Refused request: an HTTP status and its reason. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Creates the chat account, or sets its password. */
    public synchronized void ensureAccount(String user, String password) {
        // A name that already has an account just gets the new password here, with no error,
        // whereas the Easemob service refuses to register a user name that already exists.
        passwords.put(user, password);
        if (!contacts.containsKey(user)) {
            contacts.put(user, new ArrayList<String>());
            invitations.put(user, new LinkedHashSet<String>());
            blacklists.put(user, new HashMap<String, Boolean>());
            inbox.put(user, new ArrayList<JSONObject>());
            history.put(user, new ArrayList<JSONObject>());
        }
    }

    /** The chat contacts of a user: the backend's friend list. */
    public synchronized List<String> contacts(String user) {
        List<String> list = contacts.get(user);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    /** Answers a request under /chat/. */
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            answer = answer(path.substring(path.indexOf("/chat/") + 6), BackendServer.form(exchange.getRequestBody().readAllBytes()));
        } catch (Refusal e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        byte[] body = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Sends a message from one account to another: what the send op does once the sender is checked. */
    public synchronized void send(String from, String to, JSONObject message) throws Refusal, JSONException {
        account(to);
        if (blacklists.get(to).containsKey(from) || Boolean.TRUE.equals(blacklists.get(from).get(to))) {
            throw new Refusal(403, "blocked");
        }
        message.put("from", from).put("to", to);
        history.get(from).add(message);
        inbox.get(to).add(new JSONObject().put("kind", "message").put("message", message));
    }

    private synchronized JSONObject answer(String op, Map<String, String> form) throws Refusal, JSONException {
        String user = form.get("user");
        if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(form.get("password"))) {
            throw new Refusal(401, "wrong user name or password");
        }
        JSONObject answer = new JSONObject();
        if (op.equals("login")) {
            // the messages waiting now reach the user as offline messages
            for (JSONObject event : inbox.get(user)) {
                event.put("offline", event.getString("kind").equals("message"));
            }
        } else if (op.equals("send")) {
            send(user, form.get("to"), new JSONObject(form.get("message")));
        } else if (op.equals("poll")) {
            List<JSONObject> events = inbox.get(user);
            for (JSONObject event : events) {
                if (event.getString("kind").equals("message")) {
                    history.get(user).add(event.getJSONObject("message"));
                }
            }
            answer.put("events", new JSONArray(events));
            events.clear();
        } else if (op.equals("history")) {
            answer.put("messages", new JSONArray(history.get(user)));
        } else if (op.equals("clear")) {
            String peer = form.get("peer");
            for (Iterator<JSONObject> i = history.get(user).iterator(); i.hasNext(); ) {
                JSONObject message = i.next();
                if (peer.equals(message.getString("from")) || peer.equals(message.getString("to"))) {
                    i.remove();
                }
            }
        } else if (op.equals("invite")) {
            String to = form.get("to");
            account(to);
            if (to.equals(user) || contacts.get(user).contains(to)) {
                throw new Refusal(409, to + " is already a contact");
            }
            if (blacklists.get(to).containsKey(user)) {
                throw new Refusal(403, "blocked");
            }
            invitations.get(to).add(user);
            inbox.get(to).add(new JSONObject().put("kind", "invite").put("from", user).put("reason", form.get("reason")));
        } else if (op.equals("accept")) {
            String from = form.get("from");
            if (!invitations.get(user).remove(from)) {
                throw new Refusal(404, "no invitation from " + from);
            }
            contacts.get(user).add(from);
            contacts.get(from).add(user);
            inbox.get(from).add(new JSONObject().put("kind", "added").put("user", user));
        } else if (op.equals("delete")) {
            String contact = form.get("contact");
            if (!contacts.get(user).remove(contact)) {
                throw new Refusal(404, contact + " is not a contact");
            }
            contacts.get(contact).remove(user);
        } else if (op.equals("block")) {
            account(form.get("target"));
            blacklists.get(user).put(form.get("target"), Boolean.valueOf(form.get("both")));
        } else if (op.equals("unblock")) {
            blacklists.get(user).remove(form.get("target"));
        } else if (op.equals("blacklist")) {
            answer.put("users", new JSONArray(blacklists.get(user).keySet()));
        } else {
            throw new Refusal(404, "unknown chat request " + op);
        }
        return answer;
    }

    private void account(String user) throws Refusal {
        if (user == null || !passwords.containsKey(user)) {
            throw new Refusal(404, "no chat account " + user);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", String.valueOf(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
