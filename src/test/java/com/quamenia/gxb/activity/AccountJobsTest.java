/*
 * Drives the login, registration, password-reset and log-out screens as a user would, typing into
 * fields and clicking buttons through the AccountScreens helpers. It then checks the toasts, the
 * started screens, the chat session, PreferenceUtils and the server's tables. Each test creates
 * its users on the server and uses its own phone numbers, so rows don't collide. Answers to
 * network requests arrive on the main looper, so outcomes are awaited with idleUntil or awaitToast
 * rather than read at once. setUp initialises EMChat before each test because the screens sign in
 * to and out of the chat.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.AccountScreens.awaitToast;
import static com.quamenia.AccountScreens.click;
import static com.quamenia.AccountScreens.idleUntil;
import static com.quamenia.AccountScreens.server;
import static com.quamenia.AccountScreens.signIn;
import static com.quamenia.AccountScreens.toast;
import static com.quamenia.AccountScreens.type;
import static com.quamenia.AccountScreens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.easemob.chat.EMChat;
import com.quamenia.R;
import com.quamenia.lbj.activity.MySetActivity;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (issue 10, jobs.md §A) through their screens, against the backend and chat stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Builds a fresh login screen from the intent, fills both fields and clicks the login button.
	 * The caller waits for the outcome itself.
	 */
	private static UserLoginActivity login(Intent intent, String phone, String password) {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, intent).setup().get();
		type(login, R.id.username, phone);
		type(login, R.id.password, password);
		click(login, "登录");
		return login;
	}

	/** The screens started so far. */
	private static List<String> started(Activity activity) {
		List<String> names = new ArrayList<String>();
		// Each getNextStartedActivity call removes one intent from the queue, so a later call to
		// started returns only screens started since.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	@Before
	public void setUp() {
		// as the app starts its chat client
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void loginChecksThePhoneAndPasswordBeforeSending() {
		// Each row holds a phone, a password and the expected toast. These checks fail before
		// anything is sent, so toast() can read the message without waiting.
		String[][] cases = { { "", "x", "用户名不能为空" }, { "1380000abcd", "x", "手机号不能为非数字" },
				{ "1380000", "x", "手机号位数不正确" }, { "13810000000", "", "密码不能为空" } };
		for (String[] input : cases) {
			login(new Intent(), input[0], input[1]);
			assertEquals(input[2], toast());
		}
	}

	@Test
	public void loginWithPhoneAndPassword() throws Exception {
		JSONObject user = user("13810000001", "secret1", "小明");
		PreferenceUtils preference = PreferenceUtils.getInstance();
		// The location is set before login. The checks below find it copied into the server's user
		// row.
		preference.setLat(30.25);
		preference.setLng(120.16);

		UserLoginActivity wrong = login(new Intent(), "13810000001", "secret");
		awaitToast("用户名或者密码不正确");
		assertFalse(wrong.isFinishing());
		// A rejected password leaves the screen open and starts no chat session.
		assertFalse(EMChat.getInstance().isLoggedIn());

		UserLoginActivity login = login(new Intent(), "13810000001", "secret1");
		// Waits for the server's row to receive the location before waiting for the screen to
		// finish, so the row is not read too early.
		idleUntil(() -> user.optDouble("lat") == 30.25);
		idleUntil(login::isFinishing);
		// A login from a plain intent starts no other screen; after a log-out, it opens the home
		// screen.
		assertTrue(started(login).isEmpty());
		assertTrue(EMChat.getInstance().isLoggedIn());
		// The easemob id comes from the server, and for this account it is "qm" plus the phone
		// number.
		assertEquals("qm13810000001", preference.getEasemob());
		assertEquals("小明", preference.getUserName());
		assertEquals("杭州市", preference.getMyCity());
		assertEquals(120.16, user.getDouble("lng"), 0);
		// the profile screens edit the user's own entry of the contact cache
		assertEquals("小明", QuameNiaApplication.getInstance().getContactList().get("qm13810000001").name);
	}

	/** WeChat's "not installed" message is tested in PayAndShareTest. */
	@Test
	public void qqLoginWithoutItsApp() {
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		// QQ's stand-in refuses the sign-in; the code only logs that
		click(login, "QQ登录");
		// No toast is shown and no chat session is started.
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(login.isFinishing());
		assertFalse(EMChat.getInstance().isLoggedIn());
	}

	@Test
	public void registerANewPhoneAfterALogOut() throws Exception {
		// The "exit" extra is the one MySetActivity's log-out passes to this screen, as
		// logOutThenLogInAgainOpensTheHome checks.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, new Intent().putExtra("exit", true))
				.setup().get();
		click(login, "注册");
		// Registration is started for a result. The login screen finishes only once it receives
		// RESULT_OK, which is checked below.
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class, intent).setup().get();
		type(register, R.id.phone, "13810000003");
		click(register, "获取验证码");
		awaitToast("验证码已发送");
		// The code is read from the server's codes table, where the verification request stored it
		// for this number.
		type(register, R.id.veri, server().find("codes", "phoneNumber", "13810000003").getString("code"));
		type(register, R.id.password, "secret3");
		type(register, R.id.name, "新用户");
		click(register, "注册");
		idleUntil(register::isFinishing);

		JSONObject user = server().find("users", "phoneNumber", "13810000003");
		assertEquals("新用户", user.getString("user_name"));
		// The stored easemob id is the one the server assigned to the new row.
		assertEquals(user.getString("easemob"), PreferenceUtils.getInstance().getEasemob());
		assertTrue(EMChat.getInstance().isLoggedIn());
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// The registration screen opens QuameniaActivity itself.
		assertTrue(started(register).contains(QuameniaActivity.class.getName()));
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());

		// The new account can sign in with the password chosen at registration.
		UserLoginActivity again = login(new Intent(), "13810000003", "secret3");
		idleUntil(again::isFinishing);
	}

	@Test
	public void resetAForgottenPassword() throws Exception {
		user("13810000004", "old4", "忘了");
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		click(login, "忘记密码？");
		PassWordForgetActivity forget = Robolectric.buildActivity(PassWordForgetActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(forget, R.id.username, "13810000004");
		forget.findViewById(R.id.vericode).performClick();
		awaitToast("验证码已发送");
		String code = server().find("codes", "phoneNumber", "13810000004").getString("code");
		// the code counts only for the number it was sent to
		user("13810000006", "other6", "别人");
		type(forget, R.id.username, "13810000006");
		type(forget, R.id.veri, code);
		click(forget, "下一步");
		assertEquals("验证码不正确", toast());
		type(forget, R.id.username, "13810000004");
		// A code with an extra digit appended is rejected too.
		type(forget, R.id.veri, code + "1");
		click(forget, "下一步");
		assertEquals("验证码不正确", toast());
		type(forget, R.id.veri, code);
		click(forget, "下一步");

		// The reset screen is started for a result, and the forget screen finishes on RESULT_OK,
		// checked below.
		Intent intent = shadowOf(forget).getNextStartedActivityForResult().intent;
		PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, intent).setup().get();
		// On the reset screen, the R.id.username field takes the new password.
		type(reset, R.id.username, "new4");
		click(reset, "确定");
		idleUntil(reset::isFinishing);
		assertEquals("密码修改成功", toast());
		shadowOf(forget).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(forget.isFinishing());

		// The old password now fails and the new one signs in.
		login(new Intent(), "13810000004", "old4");
		awaitToast("用户名或者密码不正确");
		UserLoginActivity fresh = login(new Intent(), "13810000004", "new4");
		idleUntil(fresh::isFinishing);
	}

	@Test
	public void logOutThenLogInAgainOpensTheHome() throws Exception {
		signIn(user("13810000005", "secret5", "再见"));
		PreferenceUtils preference = PreferenceUtils.getInstance();
		// These values are set before log-out. Log-out clears the shop id but keeps the city, as
		// checked below.
		preference.setShopId("9");
		preference.setProvince("广东省");
		preference.setCurrentCity("深圳市");

		MySetActivity set = Robolectric.setupActivity(MySetActivity.class);
		set.findViewById(R.id.exit_Btn).performClick();
		idleUntil(set::isFinishing);
		assertFalse(EMChat.getInstance().isLoggedIn());
		assertEquals("", preference.getEasemob());
		assertEquals("", preference.getShopId());
		// getMyCity still returns the current city set above.
		assertEquals("深圳市", preference.getMyCity());
		// Log-out sends an "action_close" broadcast.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "action_close".equals(sent.getAction())));
		Intent intent = shadowOf(set).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("exit", false));

		// A login from the intent that log-out started opens QuameniaActivity, which a plain login
		// does not.
		UserLoginActivity login = login(intent, "13810000005", "secret5");
		idleUntil(login::isFinishing);
		assertTrue(started(login).contains(QuameniaActivity.class.getName()));
	}
}
