/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMContactListener: told of each friend
 * invitation that arrives for the signed-in user (when invitations are not accepted always), and of
 * each new contact, on both sides (the user who accepts and the user who invited).
 */
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {
	void onContactInvited(String username, String reason);

	void onContactAdded(List<String> usernames);
}
