/*
 * Static helpers for the social tests. user() adds a users row and a chat account, signIn() and
 * signOut() set and clear the device's session, chat() acts for any user over HTTP on the server's
 * chat endpoint, and started() waits for a screen. A test calls user(), optionally befriend(),
 * then signIn() before opening a screen, and signOut() afterwards. Each call fetches the running
 * server again through server().
 */
package com.quamenia.gxb.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.easemob.chat.EMChatManager;
import com.quamenia.AccountScreens;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.db.DBOperator;
import com.quamenia.utils.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubserver.BackendServer;

/**
 * What the friends, chat and shop news tests share (issue 15): users put straight into the backend stand-in, the
 * other user's side through the chat stand-in's own requests, a device signed in as one user, and waiting.
 */
final class SocialScreens {

	/**
	 * Counter appended to each id, so users made with the same nanoTime remainder still differ.
	 */
	private static int users;

	private SocialScreens() {
	}

	/** This sandbox's backend. */
	static BackendServer server() throws Exception {
		return BackendServer.running();
	}

	/** A user the backend knows, with a chat account whose password is "pw". */
	static JSONObject user(String name) throws Exception {
		// For example, a remainder of 12345678 and a counter of 3 give id 123456783, so easemob
		// u123456783 and phone 139123456783.
		String id = System.nanoTime() % 100000000 + "" + users++;
		JSONObject user = new JSONObject().put("easemob", "u" + id).put("phoneNumber", "139" + id).put("password", "pw")
				.put("user_name", name).put("photo", "").put("sex", 0).put("shop_id", "0").put("province", "湖北省")
				.put("city", "武汉市").put("lat", 30.5).put("lng", 114.3);
		server().table("users").add(user);
		// The chat account gets the same password pw that signIn and chat() send.
		server().chat.ensureAccount(user.getString("easemob"), "pw");
		return user;
	}

	/** The device as a login leaves it: the user's fields stored, the contact cache the own and requests rows, chat signed in. */
	static void signIn(JSONObject user) throws Exception {
		PreferenceUtils preference = PreferenceUtils.getInstance();
		preference.setEasemob(user.getString("easemob"));
		preference.setPassword("pw");
		preference.setUserName(user.getString("user_name"));
		preference.setPhoto("");
		// Drops the cached contacts of an earlier user before FriendsHelper.register() runs.
		QuameNiaApplication.getInstance().getContactList().clear();
		FriendsHelper.register();
		EMChatManager.getInstance().login(user.getString("easemob"), "pw", BuyerStore.QUIET);
	}

	static void signOut() {
		EMChatManager.getInstance().logout(BuyerStore.QUIET);
		// Closes the app's database after the chat logout.
		DBOperator.getInstance(RuntimeEnvironment.getApplication()).closeDBDataBase();
	}

	/** A request to the chat stand-in as the user (the other side of a job): op and its fields. */
	static JSONObject chat(JSONObject user, String op, String... fields) throws Exception {
		// Only the field values are URL-encoded; the easemob id goes in as it is.
		StringBuilder form = new StringBuilder("user=" + user.getString("easemob") + "&password=pw");
		// fields alternate between name and value; an odd count throws
		// ArrayIndexOutOfBoundsException on fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server().base + "/chat/" + op).openConnection();
		// setDoOutput(true) makes HttpURLConnection send a POST with the form as its body.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		// An error status is read from the error stream, and that body must also be JSON or new
		// JSONObject throws.
		InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int n; (n = in.read()) >= 0; ) {
			body.write(n);
		}
		return new JSONObject(body.toString("UTF-8"));
	}

	/** a asks b to be friends and b accepts. */
	static void befriend(JSONObject a, JSONObject b) throws Exception {
		// The invite is sent as a and then accepted as b, both through chat().
		chat(a, "invite", "to", b.getString("easemob"), "reason", "");
		chat(b, "accept", "from", a.getString("easemob"));
	}

	/** The next screen the activity starts, waited for. */
	static Intent started(final Activity activity) throws InterruptedException {
		// Peeks while waiting so the intent is not consumed; getNextStartedActivity then takes it
		// off the queue.
		AccountScreens.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
