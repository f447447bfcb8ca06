/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMConversation: the messages exchanged with
 * one user, oldest first, and how many received ones are unread.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private final String userName;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private int unread;

	EMConversation(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public synchronized int getUnreadMsgCount() {
		return unread;
	}

	public synchronized void resetUnreadMsgCount() {
		unread = 0;
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	public synchronized EMMessage getLastMessage() {
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	public synchronized List<EMMessage> getAllMessages() {
		return new ArrayList<EMMessage>(messages);
	}

	synchronized void keepLatest(int count) {
		while (messages.size() > count) {
			messages.remove(0);
		}
	}

	/** Adds the message in time order, unless the conversation holds it already; an arriving one counts as unread. */
	synchronized void addMessage(EMMessage message, boolean arriving) {
		int at = messages.size();
		boolean held = false;
		for (int i = messages.size() - 1; i >= 0; i--) {
			held |= messages.get(i).getMsgId().equals(message.getMsgId());
			if (messages.get(i).getMsgTime() > message.getMsgTime()) {
				at = i;
			}
		}
		if (!held) {
			messages.add(at, message);
		}
		if (arriving) {
			unread++;
		}
	}
}
