/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMGroupManager. Nothing in the app creates or
 * joins a chat group, so no group exists and each group call is refused.
 */
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

public class EMGroupManager {

	private static final EMGroupManager instance = new EMGroupManager();

	public static EMGroupManager getInstance() {
		return instance;
	}

	public void changeGroupName(String groupId, String name) throws EaseMobException {
		throw new EaseMobException(404, "no such group: " + groupId);
	}

	public void acceptApplication(String username, String groupId) throws EaseMobException {
		throw new EaseMobException(404, "no such group: " + groupId);
	}
}
