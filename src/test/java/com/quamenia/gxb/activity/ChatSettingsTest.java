/*
 * Drives the friend-settings and single-chat-settings screens against a running stub backend whose
 * chat server holds accounts for alice and bob. Alice is signed in before each test and signed out
 * after. Each test builds its activity through Robolectric, acts on views or calls handler methods
 * directly, then checks the app's contact cache, the chat SDK's blacklist, the disable table or
 * the conversation. Background work is awaited by polling, either for a broadcast count or for a
 * message to arrive, while idling the main looper so posted callbacks run.
 */
package com.quamenia.gxb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.dao.DisableDao;
import com.quamenia.db.DBOperator;
import com.quamenia.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import stubserver.BackendServer;
import stubserver.ChatServer;

/**
 * Alice's chat settings for bob: in his friend settings the remark's index letter (HanziToPinyin) and the
 * blacklist switch; in the single-chat settings the mute switch and clearing the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The nanoTime suffix keeps both names unique per test instance, so state that other tests
	 * left on the shared stub chat server never applies here.
	 */
	private final String alice = "alice" + System.nanoTime(), bob = "bob" + System.nanoTime();
	private ChatServer chat;

	@Before
	public void signInAsAlice() throws Exception {
		// BackendServer.running() is the shared stub backend; only its chat part is kept, because
		// the mute test later sends through it.
		chat = BackendServer.running().chat;
		chat.ensureAccount(alice, "pw");
		chat.ensureAccount(bob, "pw");
		// The current chat id in preferences is set to alice before login, so app code that reads
		// it from preferences sees alice as the user.
		PreferenceUtils.getInstance().setEasemob(alice);
		// Done ignores the outcome, so a failed login shows up only as a later failed assertion.
		EMChatManager.getInstance().login(alice, "pw", new Done());
	}

	private FriendsSettingActivity openFriendsSetting() {
		Friends friends = new Friends();
		friends.easemob = bob;
		friends.username = bob;
		// The Friends carries only bob's chat id and username, and reaches the activity through
		// the "friends" extra.
		Intent intent = new Intent(app, FriendsSettingActivity.class).putExtra("friends", friends);
		return Robolectric.buildActivity(FriendsSettingActivity.class, intent).setup().get();
	}

	@After
	public void signOut() {
		EMChatManager.getInstance().logout(new Done());
		// The DBOperator singleton's database is closed after each test so it is not left open
		// into the next test's application.
		DBOperator.getInstance(app).closeDBDataBase();
	}

	private String headerAfterRemark(FriendsSettingActivity activity, String remark) {
		// Calling the click handler directly with a null view shows the remark dialog, which
		// ShadowDialog.getLatestDialog then picks up.
		activity.setRemark(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText(remark);
		dialog.findViewById(R.id.comfirm).performClick();
		// The header is read from the application's in-memory contact map right after confirming,
		// with no wait, so the update must happen synchronously on the click.
		return QuameNiaApplication.getInstance().getContactList().get(bob).header;
	}

	@Test
	public void remarkFilesTheContactUnderThePinyinInitialOfItsFirstCharacter() {
		FriendsSettingActivity activity = openFriendsSetting();
		// A Chinese first character gives its pinyin initial in upper case, so 张 gives Z; a first
		// character that is not a letter, such as @, gives #.
		assertEquals("Z", headerAfterRemark(activity, "张三"));
		assertEquals("#", headerAfterRemark(activity, "@三"));
	}

	@Test
	public void switchPutsTheFriendOnTheChatBlacklistAndTakesHimOff() throws Exception {
		FriendsSettingActivity activity = openFriendsSetting();
		// The first click blacklists bob on a worker thread; sent records how many chat_action
		// broadcasts were seen before, so the loop can wait for exactly one more.
		activity.findViewById(R.id.custom_switch).performClick();
		int sent = chatActions();
		// Waits at most 100 × 50 ms = 5 s, idling the main looper each round so a broadcast posted
		// from the worker is delivered.
		for (int i = 0; i < 100 && chatActions() == sent; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Collections.singletonList(bob), EMContactManager.getInstance().getBlackListUsernames());

		activity.findViewById(R.id.custom_switch).performClick();
		// The second click must produce a second broadcast, so this loop waits while the count is
		// still sent + 1.
		for (int i = 0; i < 100 && chatActions() == sent + 1; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(EMContactManager.getInstance().getBlackListUsernames().isEmpty());
	}

	/** The worker threads of the switch end with a chat_action broadcast; waiting for it lets none outlive the test. */
	private int chatActions() {
		// Counts every chat_action broadcast sent during the test, so the value only grows and
		// callers compare it against an earlier count.
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("chat_action".equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void muteSwitchKeepsTheUserMutedAndClearDeletesTheConversation() throws Exception {
		// The stub chat server pushes a text message from bob to alice, built from the JSON fields
		// it expects for a message.
		chat.send(bob, alice, new JSONObject().put("id", "m-" + bob).put("type", "TXT").put("chatType", "Chat")
				.put("time", System.currentTimeMillis()).put("attributes", new JSONObject()).put("text", "hi"));
		EMConversation conversation = EMChatManager.getInstance().getConversation(bob);
		// Waits up to 5 s for the SDK to receive the message, so the clear step below has
		// something to delete.
		for (int i = 0; i < 100 && conversation.getMsgCount() == 0; i++) {
			Thread.sleep(50);
		}
		Intent intent = new Intent(app, SingleSettingActivity.class).putExtra("easemob", bob);
		SingleSettingActivity activity = Robolectric.buildActivity(SingleSettingActivity.class, intent).setup().get();

		activity.findViewById(R.id.custom_switch).performClick();
		// Muting both stores a row for (bob, alice) in DisableDao and adds bob to the chat
		// helper's list of disabled users.
		assertTrue(new DisableDao(app).isDisabled(bob, alice));
		assertTrue(QuameNiaApplication.getInstance().getHXInstance().getDisableUsersList().contains(bob));

		// clear is called directly with a null view; the count is checked in memory, then again
		// after reloading all conversations, which shows the messages are gone from storage as
		// well.
		activity.clear(null);
		assertEquals(0, EMChatManager.getInstance().getConversation(bob).getMsgCount());
		EMChatManager.getInstance().loadAllConversations();
		assertEquals(0, EMChatManager.getInstance().getConversation(bob).getMsgCount());
	}

	/**
	 * Callback that ignores success, error and progress, so login and logout here are
	 * fire-and-forget.
	 */
	private static class Done implements EMCallBack {
		@Override
		public void onSuccess() {
		}

		@Override
		public void onError(int code, String message) {
		}

		@Override
		public void onProgress(int progress, String status) {
		}
	}
}
