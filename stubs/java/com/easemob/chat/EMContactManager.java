/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMContactManager: friend invitations,
 * contacts and the blacklist of the signed-in user, kept by the chat part of the server stand-in.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class EMContactManager {

	private static final EMContactManager instance = new EMContactManager();
	private volatile EMContactListener contactListener;

	public static EMContactManager getInstance() {
		return instance;
	}

	/** Invites username to be a contact; the invitation reaches them at their next poll. */
	public void addContact(String username, String reason) throws EaseMobException {
		EMChatManager.getInstance().call("invite", "to", username, "reason", reason);
	}

	public void deleteContact(String username) throws EaseMobException {
		EMChatManager.getInstance().call("delete", "contact", username);
	}

	/** Messages from username are no longer delivered; with both, messages to them neither. */
	public void addUserToBlackList(String username, boolean both) throws EaseMobException {
		EMChatManager.getInstance().call("block", "target", username, "both", String.valueOf(both));
	}

	public void deleteUserFromBlackList(String username) throws EaseMobException {
		EMChatManager.getInstance().call("unblock", "target", username);
	}

	public List<String> getBlackListUsernames() throws EaseMobException {
		JSONArray users = EMChatManager.getInstance().call("blacklist").optJSONArray("users");
		List<String> list = new ArrayList<String>();
		for (int i = 0; users != null && i < users.length(); i++) {
			list.add(users.optString(i));
		}
		return list;
	}

	public void setContactListener(EMContactListener listener) {
		contactListener = listener;
	}

	EMContactListener getContactListener() {
		return contactListener;
	}
}
