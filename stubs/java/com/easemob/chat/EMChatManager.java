/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatManager (the chat service can't be had
 * here): a working chat client. It signs in to the chat part of the server stand-in over HTTP
 * (<quamenia.server>/chat/...), sends messages there, keeps the conversations of the signed-in user
 * in memory, and while signed in polls the server for what arrived: messages go to the registered
 * EMEventListeners, invitations to the EMContactListener (or are accepted, as the options say), and so do
 * the contacts added on either side.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

	/** How long the poll thread waits between two polls. */
	static final long POLL_MILLIS = 300;

	private static final EMChatManager instance = new EMChatManager();

	private volatile String user;
	private String password;
	private EMChatOptions options = new EMChatOptions();
	private final List<EMEventListener> listeners = new CopyOnWriteArrayList<EMEventListener>();
	private final Hashtable<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
	private volatile Thread poller;

	public static EMChatManager getInstance() {
		return instance;
	}

	/** Signs in (on the calling thread) and, once callback.onSuccess has returned, starts polling for what arrives. */
	public void login(String user, String password, EMCallBack callback) {
		// The sign-in request and the callback both run on the calling thread, unlike Easemob,
		// whose login returns at once and calls back on a thread of its own. A refused or failed
		// request leaves the previous user signed in and their poller running.
		try {
			call("login", "user", user, "password", password);
		} catch (EaseMobException e) {
			callback.onError(e.getErrorCode(), e.getMessage());
			return;
		}
		synchronized (this) {
			stopPolling();
			this.user = user;
			this.password = password;
			conversations.clear();
		}
		callback.onSuccess();
		startPolling();
	}

	public void logout(EMCallBack callback) {
		synchronized (this) {
			stopPolling();
			user = null;
			password = null;
			conversations.clear();
		}
		callback.onSuccess();
	}

	boolean isSignedIn() {
		return user != null;
	}

	/** Signed out, no listeners, default options: the state of a freshly started client. */
	synchronized void reset() {
		stopPolling();
		user = null;
		password = null;
		conversations.clear();
		listeners.clear();
		options = new EMChatOptions();
		EMContactManager.getInstance().setContactListener(null);
	}

	/** Loads the delivered messages of the signed-in user from the server into the conversations. */
	public void loadAllConversations() {
		// The history is read from the chat server, and any failure is printed and swallowed.
		// Easemob instead loads the conversations from its local database.
		try {
			JSONArray history = call("history").getJSONArray("messages");
			synchronized (this) {
				for (int i = 0; i < history.length(); i++) {
					EMMessage message = EMMessage.fromJson(history.getJSONObject(i), user);
					conversation(message.getPeer()).addMessage(message, false);
				}
				for (EMConversation conversation : conversations.values()) {
					conversation.keepLatest(options.getNumberOfMessagesLoaded());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized EMConversation getConversation(String username) {
		return conversation(username);
	}

	private EMConversation conversation(String username) {
		EMConversation conversation = conversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			conversations.put(username, conversation);
		}
		return conversation;
	}

	/** Adds the message to its conversation and sends it on a background thread. */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		message.setFrom(user);
		getConversation(message.getTo()).addMessage(message, false);
		new Thread("EMChat send") {
			public void run() {
				try {
					call("send", "to", message.getTo(), "message", message.toJson().toString());
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e instanceof EaseMobException ? ((EaseMobException) e).getErrorCode() : -1, e.getMessage());
					}
					return;
				}
				if (callback != null) {
					callback.onSuccess();
				}
			}
		}.start();
	}

	/** Deletes the conversation with username here and on the server. */
	public boolean clearConversation(String username) {
		conversations.remove(username);
		try {
			call("clear", "peer", username);
			return true;
		} catch (EaseMobException e) {
			return false;
		}
	}

	/** Accepts the invitation; the contact listener hears of the new contact (the inviter hears of it at its next poll). */
	public void acceptInvitation(String username) throws EaseMobException {
		call("accept", "from", username);
		contactAdded(username);
	}

	private void contactAdded(String username) {
		EMContactListener contactListener = EMContactManager.getInstance().getContactListener();
		if (contactListener != null) {
			contactListener.onContactAdded(Collections.singletonList(username));
		}
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public void setChatOptions(EMChatOptions options) {
		this.options = options;
	}

	public void registerEventListener(EMEventListener listener) {
		listeners.add(listener);
	}

	public void unregisterEventListener(EMEventListener listener) {
		listeners.remove(listener);
	}

	/** A message that asks for no notification (attribute em_ignore_notification). */
	public boolean isSlientMessage(EMMessage message) {
		return message.getBooleanAttribute("em_ignore_notification", false);
	}

	/** There are no voice calls here, so there is never a call to end. */
	public void endCall() {
	}

	private void startPolling() {
		Thread thread = new Thread("EMChat poll") {
			public void run() {
				while (poller == this) {
					try {
						poll();
					} catch (Exception e) {
						// the server could not be reached: try again at the next turn
					}
					try {
						Thread.sleep(POLL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		poller = thread;
		thread.start();
	}

	private void stopPolling() {
		Thread thread = poller;
		poller = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	/**
	 * Fetches what arrived for the signed-in user. The messages that were waiting when the user signed in come as
	 * one EventOfflineMessage, the others each as an EventNewMessage.
	 */
	private void poll() throws EaseMobException, JSONException {
		String self = user;
		JSONArray events = call("poll").getJSONArray("events");
		List<EMMessage> offline = new ArrayList<EMMessage>();
		List<EMMessage> arrived = new ArrayList<EMMessage>();
		for (int i = 0; i < events.length(); i++) {
			JSONObject event = events.getJSONObject(i);
			if ("message".equals(event.getString("kind"))) {
				EMMessage message = EMMessage.fromJson(event.getJSONObject("message"), self);
				getConversation(message.getPeer()).addMessage(message, true);
				(event.optBoolean("offline") ? offline : arrived).add(message);
			} else if ("invite".equals(event.getString("kind"))) {
				String from = event.getString("from");
				EMContactListener contactListener = EMContactManager.getInstance().getContactListener();
				if (options.getAcceptInvitationAlways()) {
					try {
						acceptInvitation(from);
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
				} else if (contactListener != null) {
					contactListener.onContactInvited(from, event.optString("reason", null));
				}
			} else if ("added".equals(event.getString("kind"))) {
				contactAdded(event.getString("user"));
			}
		}
		if (!offline.isEmpty()) {
			fire(new EMNotifierEvent(EMNotifierEvent.Event.EventOfflineMessage, offline));
		}
		for (EMMessage message : arrived) {
			fire(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
		}
	}

	private void fire(EMNotifierEvent event) {
		for (EMEventListener listener : listeners) {
			listener.onEvent(event);
		}
	}

	/** Posts a chat request for the signed-in user: the server root is the quamenia.server setting. */
	JSONObject call(String op, String... fields) throws EaseMobException {
		String self = user;
		if (self == null && !op.equals("login")) {
			throw new EaseMobException(401, "not logged in");
		}
		try {
			StringBuilder form = new StringBuilder();
			if (!op.equals("login")) {
				form.append("user=").append(URLEncoder.encode(self, "UTF-8"))
						.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
			}
			for (int i = 0; i < fields.length; i += 2) {
				form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=')
						.append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
			}
			String root = System.getProperty("quamenia.server", "https://203.0.113.10");
			HttpURLConnection connection = (HttpURLConnection) new URL(root + "/chat/" + op).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			if (in != null) {
				in.close();
			}
			JSONObject answer = new JSONObject(body.size() == 0 ? "{}" : body.toString("UTF-8"));
			if (status != 200) {
				throw new EaseMobException(status, answer.optString("error", "chat server error " + status));
			}
			return answer;
		} catch (IOException e) {
			throw new EaseMobException(-1, "chat server not reachable: " + e.getMessage());
		} catch (JSONException e) {
			throw new EaseMobException(-1, "bad chat server answer: " + e.getMessage());
		}
	}
}
