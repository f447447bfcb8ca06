/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMContactListener: told of each friend
 * invitation that arrives for the signed-in user (when invitations are not accepted always).
 */
package com.easemob.chat;

public interface EMContactListener {
	void onContactInvited(String username, String reason);
}
