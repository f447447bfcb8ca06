/*
 * Static helpers for account tests. user inserts a user row and its chat account into the running
 * BackendServer, and signIn writes that user into PreferenceUtils and logs into chat the way a
 * login would. The other methods type into, read and tap views, then let the main looper run until
 * an expected state or toast appears. Call user before signIn, because signIn reads the fields
 * that user built.
 */
package com.quamenia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quamenia.utils.PasswordUtils;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.utils.PreferenceUtils;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/**
 * What the account and profile tests share (issue 10): users put straight into the backend stand-in,
 * a device signed in as one of them, and typing, tapping and waiting on screens.
 */
public final class AccountScreens {

	private AccountScreens() {
	}

	public static BackendServer server() throws Exception {
		return BackendServer.running();
	}

	/** A user the backend knows, with its chat account; the stored password is the form the app sends. */
	public static JSONObject user(String phone, String password, String name) throws Exception {
		// The easemob name is "qm" plus the phone number, and the chat account gets the same name
		// and generated password that signIn later logs in with.
		JSONObject user = new JSONObject().put("easemob", "qm" + phone).put("phoneNumber", phone)
				.put("password", PasswordUtils.generatePassword(password)).put("user_name", name).put("photo", "")
				.put("sex", 1).put("shop_id", "0").put("province", "浙江省").put("city", "杭州市").put("lat", 0d).put("lng", 0d);
		server().table("users").add(user);
		server().chat.ensureAccount(user.getString("easemob"), user.getString("password"));
		return user;
	}

	/** The device as a login leaves it: the user's fields stored and chat signed in. */
	public static void signIn(JSONObject user) throws Exception {
		PreferenceUtils preference = PreferenceUtils.getInstance();
		preference.setEasemob(user.getString("easemob"));
		preference.setPassword(user.getString("password"));
		preference.setUserName(user.getString("user_name"));
		preference.setPhoto(user.getString("photo"));
		preference.setSex(user.getInt("sex"));
		preference.setMyProvince(user.getString("province"));
		preference.setMyCity(user.getString("city"));
		// The callback sets done, and the assertion right after the login call expects it already
		// set, so login must call back before it returns.
		final boolean[] done = new boolean[1];
		EMChatManager.getInstance().login(user.getString("easemob"), user.getString("password"), new EMCallBack() {
			public void onSuccess() {
				done[0] = true;
			}

			public void onError(int code, String message) {
			}

			public void onProgress(int progress, String status) {
			}
		});
		assertTrue(done[0]);
		FriendsHelper.register();
	}

	/** Lets time pass (for the main looper and for delayed work on other loopers) until the condition holds; fails after 5 s. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Checks the condition first, then asserts the deadline, advances the main looper's clock
		// 20 ms and sleeps 20 ms of real time for work on other threads. A condition that already
		// holds returns without idling.
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Waits for a toast with this text. */
	public static void awaitToast(final String text) throws InterruptedException {
		idleUntil(() -> ShadowToast.showedToast(text));
		// Clears recorded toasts so a later awaitToast cannot match this one again.
		ShadowToast.reset();
	}

	public static String toast() {
		// Runs pending main-looper work first so a toast posted by the last action is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the view showing this text, or the clickable row it sits in. */
	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertTrue("no button " + text, view != null);
		view.performClick();
		// Idles after the click so handlers it posted run before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search where the first TextView whose text matches exactly is tried. The walk up
	 * from it, the TextView included, returns the nearest view with a click listener and stops at
	 * the first parent that is not a View. If none is clickable, the search goes on to later
	 * views.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			for (Object tapped = view; tapped instanceof View; tapped = ((View) tapped).getParent()) {
				if (((View) tapped).hasOnClickListeners()) {
					return (View) tapped;
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
