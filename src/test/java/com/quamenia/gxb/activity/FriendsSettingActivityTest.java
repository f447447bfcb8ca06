package com.quamenia.gxb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.utils.PreferenceUtils;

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

/** A friend's settings: the remark's index letter (HanziToPinyin) and the chat blacklist switch. */
@RunWith(RobolectricTestRunner.class)
public class FriendsSettingActivityTest {

	private final String alice = "alice" + System.nanoTime(), bob = "bob" + System.nanoTime();
	private FriendsSettingActivity activity;

	@Before
	public void openBobsSettingsAsAlice() throws Exception {
		BackendServer.running().chat.ensureAccount(alice, "pw");
		BackendServer.running().chat.ensureAccount(bob, "pw");
		PreferenceUtils.getInstance().setEasemob(alice);
		EMChatManager.getInstance().login(alice, "pw", new Done());
		Friends friends = new Friends();
		friends.easemob = bob;
		friends.username = bob;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsSettingActivity.class).putExtra("friends", friends);
		activity = Robolectric.buildActivity(FriendsSettingActivity.class, intent).setup().get();
	}

	@After
	public void signOut() {
		EMChatManager.getInstance().logout(new Done());
	}

	private String headerAfterRemark(String remark) {
		activity.setRemark(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText(remark);
		dialog.findViewById(R.id.comfirm).performClick();
		return QuameNiaApplication.getInstance().getContactList().get(bob).header;
	}

	@Test
	public void remarkFilesTheContactUnderThePinyinInitialOfItsFirstCharacter() {
		assertEquals("Z", headerAfterRemark("张三"));
		assertEquals("#", headerAfterRemark("@三"));
	}

	@Test
	public void switchPutsTheFriendOnTheChatBlacklistAndTakesHimOff() throws Exception {
		activity.findViewById(R.id.custom_switch).performClick();
		for (int i = 0; i < 100 && EMContactManager.getInstance().getBlackListUsernames().isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals(Collections.singletonList(bob), EMContactManager.getInstance().getBlackListUsernames());
		shadowOf(Looper.getMainLooper()).idle();

		activity.findViewById(R.id.custom_switch).performClick();
		assertTrue(EMContactManager.getInstance().getBlackListUsernames().isEmpty());
	}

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
