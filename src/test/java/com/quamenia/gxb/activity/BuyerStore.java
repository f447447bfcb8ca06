/*
 * Test support for the buyer-side screen tests. Rows for users, shops, goods and promotions are
 * written straight into the server's tables, and the screens then fetch them over HTTP. Ids come
 * from nextId, and easemob ids are made unique with nanoTime, so rows written by different tests
 * stay apart. lookIn, signIn and signOut set the PreferenceUtils values and the chat session the
 * screens read, so they must run before a screen is built. The waiting helpers run the main
 * looper, where the screens' HTTP callbacks arrive; leaveBeforeTheAnswer and
 * pullUpAgainAfterAFailure swap one call's handler in server().calls and always restore it.
 */
package com.quamenia.gxb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/**
 * Issue 9's tests (home, discovery, shop and goods pages, collections): shops, goods and promotions put straight
 * into the backend stand-in's store, the place the buyer looks from, and waiting for the screens' HTTP callbacks.
 * Each test keeps to a city or district of its own, so the rows of other tests stay out of its lists.
 */
final class BuyerStore {

	/** A chat callback that ignores the outcome. */
	static final EMCallBack QUIET = new EMCallBack() {
		@Override
		public void onSuccess() {
		}

		@Override
		public void onError(int code, String message) {
		}

		@Override
		public void onProgress(int progress, String status) {
		}
	};

	private BuyerStore() {
	}

	static BackendServer server() throws Exception {
		return BackendServer.running();
	}

	/** Where the buyer looks: the destination city and district (or "全城") at this centre, located there too. */
	static void lookIn(String city, String district, double lat, double lng) {
		PreferenceUtils preference = PreferenceUtils.getInstance();
		preference.setCurrentCity(city);
		preference.setUserArea(district);
		preference.setLat(lat);
		preference.setLng(lng);
		preference.setDstCity(city);
		preference.setDstArea(district);
		preference.setDstLat(lat);
		preference.setDstLng(lng);
		preference.setMyLocationAddress("");
		// Clearing easemob leaves the buyer signed out until signIn sets it.
		preference.setEasemob("");
	}

	/** A new open shop of category 10, metresNorth of (lat, lng), owned by a new chat account. */
	static JSONObject shop(String name, String city, String district, double lat, double lng, int metresNorth)
			throws Exception {
		String id = server().nextId("shops");
		// The owner is a new user whose row is given this shop's id; the shop's easemob field
		// points back to that account.
		String owner = user(name + "老板").put("shop_id", id).getString("easemob");
		// Only latitude is moved, by metresNorth/111195 degrees. For example, 1000 metres gives
		// lat + 1000/111195, about lat + 0.00899, with the longitude unchanged.
		JSONObject shop = new JSONObject().put("shop_id", id).put("shop_name", name)
				.put("easemob", owner).put("Introduction", name + "的介绍").put("province", "")
				.put("city", city).put("district", district).put("address", name + "路1号")
				.put("latitude", lat + metresNorth / 111195d).put("longtitude", lng).put("telNumber", "01088886666")
				.put("phoneNumber", "01088886666").put("shop_ad", new JSONArray().put("seed/banner2.png"))
				.put("cat_id", new JSONArray().put("10")).put("is_open", 1).put("sale_start_time", "09:00:00")
				.put("sale_end_time", "21:00:00").put("delivery_distance", 3).put("delivery_limit", 20);
		server().table("shops").add(shop);
		return shop;
	}

	/** A new user with a chat account (password "pw") and a photo. */
	static JSONObject user(String name) throws Exception {
		// nanoTime keeps each easemob id unique. The password "pw" is the one signIn sends.
		JSONObject user = new JSONObject().put("easemob", "u" + System.nanoTime()).put("password", "pw")
				.put("user_name", name).put("photo", server().url("seed/banner6.png")).put("sex", 1).put("shop_id", "0")
				.put("province", "").put("city", "").put("lat", 0d).put("lng", 0d);
		// The chat account is created before the row is added, so the user can sign in to the chat
		// as soon as the row exists.
		server().chat.ensureAccount(user.getString("easemob"), "pw");
		server().table("users").add(user);
		return user;
	}

	/** Signs the user in as the app keeps it: the stored easemob and the chat session. */
	static void signIn(JSONObject user) {
		PreferenceUtils.getInstance().setEasemob(user.optString("easemob"));
		// QUIET ignores the result, so the chat sign-in may not have finished when this returns.
		EMChatManager.getInstance().login(user.optString("easemob"), "pw", QUIET);
	}

	static void signOut() {
		PreferenceUtils.getInstance().setEasemob("");
		EMChatManager.getInstance().logout(QUIET);
	}

	/** A new goods item on sale in the shop, with one model at the price. */
	static JSONObject goods(JSONObject shop, String name, double price) throws Exception {
		String id = server().nextId("goods");
		// The goods item gets a single model with id "t" plus the goods id, a stock of 5 and the
		// same price as the item.
		JSONObject goods = new JSONObject().put("goods_id", id).put("shop_id", shop.getString("shop_id"))
				.put("goods_name", name).put("introduction", name + "的介绍").put("goods_price", price)
				.put("goods_url", new JSONArray().put("seed/banner3.png")).put("is_sale", 1).put("is_recommend", 0)
				.put("type", new JSONArray().put(new JSONObject().put("id", "t" + id).put("number", 5)
						.put("price", price).put("type", "标准")))
				.put("collec", 0).put("add_time", "2024-01-01");
		server().table("goods").add(goods);
		return goods;
	}

	/** A promotion of the goods at the discount (折), from and to these offsets in seconds from now. */
	static void promote(JSONObject goods, double discount, long from, long to) throws Exception {
		// Times are seconds since the epoch. For example, from -60 and to 3600 give a promotion
		// that began a minute ago and ends in an hour.
		long now = System.currentTimeMillis() / 1000;
		server().table("promotions").add(new JSONObject().put("goods_id", goods.getString("goods_id"))
				.put("shop_id", goods.getString("shop_id")).put("discount", discount).put("start_time", now + from)
				.put("end_time", now + to));
	}

	/** The shop as a buyer's screen gets it (getShopInfo through the app's parser). */
	static Shop shopBean(JSONObject shop) throws Exception {
		// Same request and parser a buyer's screen uses, so the test sees the shop exactly as the
		// app would.
		return Shophelper.parser(Tools.doHttpPost(Shophelper.submit("getShopInfo", shop.getString("shop_id"))));
	}

	/** The goods item as a buyer's screen gets it (getGoodsInfo through the app's parser). */
	static Goods goodsBean(JSONObject goods) throws Exception {
		return GoodsHelper.parser(Tools.doHttpPost(GoodsHelper.submit("getGoodsInfo", goods.getString("goods_id"))));
	}

	/** Idles the main looper until the condition holds or 5 s pass. */
	static void idleUntil(Callable<Boolean> done) throws Exception {
		// Tries for up to 5 s: it idles the looper, checks the condition, then sleeps 20 ms. On
		// timeout it returns without failing, and the caller's own assertions report the problem.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
		}
	}

	/** Waits for the screen's list field to reach the size. */
	static void idleUntilListed(final Object screen, final String field, final int size) throws Exception {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Uses >= so a list that has grown past the size also counts. The field must hold
				// a List, or the cast throws.
				return ((java.util.List<?>) ReflectionHelpers.getField(screen, field)).size() >= size;
			}
		});
	}

	/** Pulls the list up for its next page, as the pull-to-refresh widget does at the list's end. */
	static void pullUp(PullToRefreshBase<?> list) {
		// Calls the listener stored in the widget's mOnRefreshListener2 field directly, so no
		// scroll gesture is needed.
		com.handmark.pulltorefresh.library.OnRefreshListener2 listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
		listener.onPullUpToRefresh(list);
	}

	/** Runs leave while the backend holds its answers to the call, then lets them through. */
	static void leaveBeforeTheAnswer(String transCode, Runnable leave) throws Exception {
		// The original handler is kept, both to answer once released and to be put back.
		BackendServer.Call call = server().calls.get(transCode);
		boolean[] left = {false};
		// The replacement blocks the server's request thread on the server's monitor until left is
		// set, then answers as the original would.
		server().calls.put(transCode, request -> {
			synchronized (server()) {
				// Waits in a loop so that a wake-up before left is set goes back to waiting.
				while (!left[0]) {
					server().wait();
				}
			}
			return call.answer(request);
		});
		// The finally block releases held requests and restores the handler even if leave throws.
		try {
			leave.run();
		} finally {
			synchronized (server()) {
				// left is set and notifyAll called under the same lock as the wait, so no waiting
				// request misses the release.
				left[0] = true;
				server().notifyAll();
			}
			server().calls.put(transCode, call);
		}
	}

	/**
	 * Pulls the list up while the backend gives no answer to the call (a call answering null closes the connection:
	 * "网络异常"), then again once it answers: the page that failed comes next, which is past the end here ("没有了"),
	 * and no rows are added.
	 */
	static void pullUpAgainAfterAFailure(Object screen, String field, PullToRefreshBase<?> list, String transCode)
			throws Exception {
		// The list's size before the failed pull, which must not change.
		int size = ((java.util.List<?>) ReflectionHelpers.getField(screen, field)).size();
		BackendServer.Call call = server().calls.get(transCode);
		// A null answer makes the server close the connection, which the screen reports as a
		// network error.
		server().calls.put(transCode, request -> null);
		try {
			// Clears earlier toasts, so the wait below sees only the toast from this pull.
			ShadowToast.reset();
			pullUp(list);
			idleUntil(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored before the second pull, so that pull gets a real answer.
			server().calls.put(transCode, call);
		}
		pullUp(list);
		idleUntil(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("网络异常"));
		// Toast and size are compared as one string, so a failure shows both at once.
		assertEquals("没有了 " + size, ShadowToast.getTextOfLatestToast() + " "
				+ ((java.util.List<?>) ReflectionHelpers.getField(screen, field)).size());
	}

	/** Taps the list's row at the position (headers counted). */
	static void tapRow(ListView list, int position) {
		// No row view is passed, and the position counts header rows. The idle afterwards runs
		// whatever the click posted.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next screen the activity started, which must be of that class. */
	static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// When nothing was started, the name reads as null and fails the comparison with the class
		// name.
		assertEquals(screen.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** Idles until the activity has started a screen, which must be of that class. */
	static Intent awaitStarted(final Activity activity, Class<?> screen) throws Exception {
		final Intent[] intent = new Intent[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Each call takes the intent off the queue, so the first one found is kept in
				// intent[0].
				intent[0] = shadowOf(activity).getNextStartedActivity();
				return intent[0] != null;
			}
		});
		assertEquals(screen.getName(), intent[0] == null ? null : intent[0].getComponent().getClassName());
		return intent[0];
	}

	/** The texts the view shows, each followed by "|". */
	static String texts(View view) {
		StringBuilder shown = new StringBuilder();
		// Only visible views add text, and the loop below also requires visibility, so a hidden
		// group hides its whole subtree.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			shown.append(((TextView) view).getText()).append('|');
		}
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
				&& i < ((ViewGroup) view).getChildCount(); i++) {
			shown.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return shown.toString();
	}
}
