package com.quamenia.bean;

/**
 * A friend invitation (groupId null) or group application, a row of new_friends_msgs.
 */
public class InviteMessage {
	public int id;
	public String from;
	public String reason;
	public String groupId;
	public String groupName;
	public InviteMesageStatus status;

	/**
	 * Stored by ordinal, so the order of the constants must not change.
	 */
	public enum InviteMesageStatus {
		BEINVITEED, BEAPPLYED, BEAGREED, AGREED, REFUSED
	}
}
