/*
 * Stand-in for the Easemob chat SDK's com.easemob.chat.EMChatOptions: the chat settings of the
 * signed-in user (notifications, sound, vibration, speaker, accepting invitations, muted users).
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMChatOptions {

	private boolean acceptInvitationAlways = true;
	private boolean noticeBySound = true;
	private boolean noticedByVibrate = true;
	private boolean useSpeaker = true;
	private boolean notificationEnable = true;
	private boolean useRoster;
	private boolean requireAck;
	private int numberOfMessagesLoaded = 20;
	private List<String> usersOfNotificationDisabled = new ArrayList<String>();

	/** When true an invitation is accepted as it arrives; else the contact listener is told of it. */
	public void setAcceptInvitationAlways(boolean value) {
		acceptInvitationAlways = value;
	}

	public boolean getAcceptInvitationAlways() {
		return acceptInvitationAlways;
	}

	public void setNoticeBySound(boolean value) {
		noticeBySound = value;
	}

	public boolean getNoticedBySound() {
		return noticeBySound;
	}

	public void setNoticedByVibrate(boolean value) {
		noticedByVibrate = value;
	}

	public boolean getNoticedByVibrate() {
		return noticedByVibrate;
	}

	/** Kept only: no voice is played here. */
	public void setUseSpeaker(boolean value) {
		useSpeaker = value;
	}

	public void setNotificationEnable(boolean value) {
		notificationEnable = value;
	}

	public boolean getNotificationEnable() {
		return notificationEnable;
	}

	/** Kept only: contacts always come from the chat server here. */
	public void setUseRoster(boolean value) {
		useRoster = value;
	}

	/** Kept only: there are no read receipts here. */
	public void setRequireAck(boolean value) {
		requireAck = value;
	}

	/** How many of the latest messages of each conversation loadAllConversations keeps. */
	public void setNumberOfMessagesLoaded(int value) {
		numberOfMessagesLoaded = value;
	}

	int getNumberOfMessagesLoaded() {
		return numberOfMessagesLoaded;
	}

	/** Kept only: the app itself skips the users it muted. */
	public void setUsersOfNotificationDisabled(List<String> users) {
		usersOfNotificationDisabled = users;
	}
}
