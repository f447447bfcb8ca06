/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMMessage: one chat message, sent or
 * received. It travels to and from the chat server stand-in as JSON.
 */
package com.easemob.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class EMMessage {

	public enum Type {
		/**
		 * Unlike the Easemob SDK, this stub has no CMD type for command messages.
		 */
		TXT, IMAGE, VOICE, VIDEO, LOCATION, FILE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum ChatType {
		/**
		 * This stub has only one-to-one chat, unlike the Easemob SDK, whose ChatType also has
		 * GroupChat.
		 */
		Chat
	}

	public Direct direct;
	private final Type type;
	private String msgId = UUID.randomUUID().toString();
	private ChatType chatType = ChatType.Chat;
	private String from;
	private String to;
	private long msgTime = System.currentTimeMillis();
	private MessageBody body;
	private JSONObject attributes = new JSONObject();

	private EMMessage(Type type) {
		this.type = type;
	}

	/** A new message for sendMessage. */
	public static EMMessage createSendMessage(Type type) {
		EMMessage message = new EMMessage(type);
		message.direct = Direct.SEND;
		return message;
	}

	public void setReceipt(String to) {
		this.to = to;
	}

	public void addBody(MessageBody body) {
		this.body = body;
	}

	public String getMsgId() {
		return msgId;
	}

	public Type getType() {
		return type;
	}

	public ChatType getChatType() {
		return chatType;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public long getMsgTime() {
		return msgTime;
	}

	public MessageBody getBody() {
		return body;
	}

	public boolean getBooleanAttribute(String name, boolean defaultValue) {
		return attributes.optBoolean(name, defaultValue);
	}

	public void setAttribute(String name, String value) {
		try {
			attributes.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	void setFrom(String from) {
		this.from = from;
	}

	/** The user on the other side of the message, seen from the signed-in user. */
	String getPeer() {
		return direct == Direct.SEND ? to : from;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", msgId).put("type", type.name()).put("chatType", chatType.name()).put("from", from)
				.put("to", to).put("time", msgTime).put("attributes", attributes);
		if (body instanceof TextMessageBody) {
			json.put("text", ((TextMessageBody) body).getMessage());
		} else if (body instanceof ImageMessageBody) {
			json.put("fileName", ((ImageMessageBody) body).getFileName());
		} else if (body instanceof LocationMessageBody) {
			LocationMessageBody location = (LocationMessageBody) body;
			json.put("address", location.getAddress()).put("lat", location.latitude).put("lng", location.longitude);
		}
		return json;
	}

	/** A message from the server, as seen by the signed-in user self. */
	static EMMessage fromJson(JSONObject json, String self) throws JSONException {
		EMMessage message = new EMMessage(Type.valueOf(json.getString("type")));
		message.msgId = json.getString("id");
		message.chatType = ChatType.valueOf(json.getString("chatType"));
		message.from = json.getString("from");
		message.to = json.getString("to");
		message.msgTime = json.getLong("time");
		message.attributes = json.getJSONObject("attributes");
		message.direct = self.equals(message.from) ? Direct.SEND : Direct.RECEIVE;
		if (json.has("text")) {
			message.body = new TextMessageBody(json.getString("text"));
		} else if (json.has("fileName")) {
			message.body = new ImageMessageBody(json.getString("fileName"));
		} else if (json.has("lat")) {
			message.body = new LocationMessageBody(json.optString("address"), json.getDouble("lat"), json.getDouble("lng"));
		}
		return message;
	}
}
