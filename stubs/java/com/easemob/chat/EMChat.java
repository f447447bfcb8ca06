/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMChat: starts the chat client and tells
 * whether a user is signed in to the chat server stand-in.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	/** Starts the client afresh: signed out, no listeners, default options. */
	public void init(Context context) {
		// The stub ignores the context, unlike Easemob's init, which sets up its SDK with it.
		EMChatManager.getInstance().reset();
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().isSignedIn();
	}
}
