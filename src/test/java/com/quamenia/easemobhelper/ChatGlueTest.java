/*
 * Drives the app's Easemob glue (DemoHXSDKHelper, its event handling and its contact handling)
 * against the chat server that BackendServer runs. It checks which incoming messages raise
 * notifications and how an invitation reaches the database and the contact cache. Each test
 * creates three accounts whose ids are made unique with nanoTime, signs one in with EMChatManager,
 * sends messages from the server side and then polls, because delivery happens on other threads.
 * Preferences, the database and the chat session are shared by the whole process, so signOut turns
 * notifications back on, logs out and closes the database after every test.
 */
package com.quamenia.easemobhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.InviteMessage;
import com.quamenia.dao.DisableDao;
import com.quamenia.dao.InviteMessgeDao;
import com.quamenia.db.DBOperator;
import com.quamenia.lbj.activity.MySetActivity;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.view.Switch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.BackendServer;
import stubserver.ChatServer;

/** The chat jobs through the app's chat glue, against the chat part of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatGlueTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ChatServer chat;
	// chat ids of this test, unique in the process-wide server stand-in
	private final String alice = "alice" + System.nanoTime(), bob = "bob" + System.nanoTime(), carol = "carol" + System.nanoTime();

	@Before
	public void createChatAccounts() throws Exception {
		// The server is shared by all tests. ensureAccount creates each account, with the password
		// "pw-" plus its id, which is what signIn sends.
		chat = BackendServer.running().chat;
		for (String user : new String[] { alice, bob, carol }) {
			chat.ensureAccount(user, "pw-" + user);
		}
	}

	@After
	public void signOut() {
		// Turns back on the notification setting that
		// withNotificationsSwitchedOffAMessageGivesNone switches off, so later tests still get
		// notifications.
		PreferenceUtils.getInstance().setSettingMsgNotification(true);
		EMChatManager.getInstance().logout(new SignIn());
		// Closing the database here means the next test's DAOs start from a fresh connection.
		DBOperator.getInstance(app).closeDBDataBase();
	}

	@Test
	public void messageFromMutedUserGivesNoNotificationAndFromAnotherUserOne() throws Exception {
		// carol is muted by alice (SingleSettingActivity's switch); the app starts with alice signed in
		PreferenceUtils.getInstance().setEasemob(alice);
		new DisableDao(app).saveUser(carol, alice);
		DemoHXSDKHelper helper = QuameNiaApplication.getInstance().getHXInstance();
		// sdkInited is cleared and onInit called again, so the helper is set up with alice's
		// easemob preference and the muted row already in place.
		helper.sdkInited = false;
		helper.onInit(app);
		signIn(alice);
		// Reports this process to ActivityManager as a cached one, the background state in which
		// the tests expect a message to raise a notification.
		inBackground();

		chat.send(carol, alice, text("hello"));
		chat.send(bob, alice, text("hello"));

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> notifications = shadowOf(manager).getAllNotifications();
		// Polls up to 200 times at 50 ms, about 10 s, because messages are delivered off the test
		// thread.
		for (int i = 0; i < 200 && notifications.isEmpty(); i++) {
			Thread.sleep(50);
			notifications = shadowOf(manager).getAllNotifications();
		}
		// Exactly one notification, and it is bob's.
		assertEquals(1, notifications.size());
		assertEquals(bob + ": hello", notifications.get(0).tickerText.toString());
		// carol's message, which came first, was not counted either
		assertEquals("1个好友，发来了1条消息", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void withNotificationsSwitchedOffAMessageGivesNone() throws Exception {
		signIn(alice);
		inBackground();
		MySetActivity settings = Robolectric.setupActivity(MySetActivity.class);
		((Switch) settings.findViewById(R.id.switch1)).setChecked(false);
		// a listener registered after the app's one hears of the message once the app's one is done with it
		final List<EMNotifierEvent> heard = new CopyOnWriteArrayList<EMNotifierEvent>();
		EMChatManager.getInstance().registerEventListener(new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				heard.add(event);
			}
		});

		chat.send(bob, alice, text("hello"));
		// Waits up to about 10 s for the test's own listener to hear the message.
		for (int i = 0; i < 200 && heard.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(1, heard.size());
		// The event did arrive, yet no notification was posted.
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	@Test
	public void invitationIsStoredForTheInvitedUserAndAcceptingMakesThemContacts() throws Exception {
		Friends newFriends = new Friends();
		// The contact cache's "new_friends" entry is where the app counts unread invitations, so
		// the test installs its own Friends there to read unReaderMsg.
		QuameNiaApplication.getInstance().getContactList().put("new_friends", newFriends);
		signIn(bob);
		// bob sends the invitation while alice is not signed in; it reaches her when she signs in
		// next.
		EMContactManager.getInstance().addContact(alice, "我是" + bob);
		signIn(alice);

		// Waits up to about 10 s for the app to count the invitation.
		for (int i = 0; i < 200 && newFriends.unReaderMsg == 0; i++) {
			Thread.sleep(50);
		}
		ArrayList<InviteMessage> invitations = new InviteMessgeDao(app).getMessagesList();
		assertEquals(1, newFriends.unReaderMsg);
		assertEquals(1, invitations.size());
		assertEquals(bob, invitations.get(0).from);
		assertEquals("我是" + bob, invitations.get(0).reason);
		assertEquals(InviteMessage.InviteMesageStatus.BEINVITEED, invitations.get(0).status);

		EMChatManager.getInstance().acceptInvitation(bob);
		// Accepting adds each user to the other's contact list on the server.
		assertEquals(Collections.singletonList(bob), chat.contacts(alice));
		assertEquals(Collections.singletonList(alice), chat.contacts(bob));
	}

	private void inBackground() {
		// The process is identified by this package name and the current pid.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	private void signIn(String user) {
		SignIn result = new SignIn();
		EMChatManager.getInstance().login(user, "pw-" + user, result);
		// This check passes only if login called onSuccess before it returned; an error leaves
		// done false and fails the test.
		assertTrue(result.done);
	}

	private static JSONObject text(String text) throws Exception {
		// Each message gets a random id, so two sends of the same text are distinct messages.
		return new JSONObject().put("id", UUID.randomUUID().toString()).put("type", "TXT").put("chatType", "Chat")
				.put("time", System.currentTimeMillis()).put("attributes", new JSONObject()).put("text", text);
	}

	private static class SignIn implements EMCallBack {
		/**
		 * Set only by onSuccess; errors and progress are ignored.
		 */
		boolean done;

		@Override
		public void onSuccess() {
			done = true;
		}

		@Override
		public void onError(int code, String message) {
		}

		@Override
		public void onProgress(int progress, String status) {
		}
	}
}
