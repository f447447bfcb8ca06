/*
 * Builds shared fixtures for the trade screen tests by putting rows into the running BackendServer
 * tables (shops, goods with two models, promotions, addresses, cart lines, orders) and storing the
 * preferences the app reads after login. It also drives Robolectric view trees by their visible
 * text. A test usually calls signIn first, then goods or ownGoods, and then address, cartLine or
 * order. It then starts a screen and acts on it with click, tap, row and texts, using waitFor to
 * idle the main looper until HTTP answers have arrived. ownGoods and order change rows found in
 * the server tables in place, and signIn resets the lists shared through the ActivityManager
 * singleton.
 */
package com.quamenia.gxb.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsType;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/** Test data and waiting shared by the cart, checkout, address and order tests. */
final class Trade {

	private Trade() {
	}

	static BackendServer server() throws Exception {
		return BackendServer.running();
	}

	/** Idles the main looper, where the HTTP answers arrive, until the condition holds; fails after 5 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each round, so a condition that already holds returns
		// without idling. The deadline is wall-clock time, and each round takes at least 20 ms of
		// real time, so there are at most about 250 rounds before the AssertionError.
		for (long end = System.currentTimeMillis() + 5000; !condition.call();) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in 5 s");
			}
			// Advances the paused main looper's clock by 20 ms, which runs the posted and delayed
			// tasks that have become due, including HTTP callbacks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The real sleep gives work on other threads time to finish and post its result to the
			// main looper before the next check.
			Thread.sleep(20);
		}
	}

	/**
	 * A new user signed in as the login screen leaves one (preferences and chat); returns the easemob id. The order
	 * badges and push listeners that earlier tests left in the app's ActivityManager are dropped.
	 */
	static String signIn() throws Exception {
		// Clears the badge lists first, so that trade numbers pushed in earlier tests do not show
		// up in this test's counts.
		ActivityManager.getInstance().buyerList.clear();
		ActivityManager.getInstance().sellerList.clear();
		ActivityManager.getInstance().eventList.clear();
		// The id comes from a fresh value of the "test-users" sequence, so each call signs in a
		// user no earlier test has used, for example "buyer" plus the next number.
		String user = "buyer" + server().nextId("test-users");
		// The chat account has to exist before login, or login reports an error.
		server().chat.ensureAccount(user, "pw");
		EMChatManager.getInstance().login(user, "pw", new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String message) {
				// A failed login raises an AssertionError from inside the callback.
				throw new AssertionError(message);
			}

			public void onProgress(int progress, String status) {
			}
		});
		// Stores the chat name the way login does. The shop id is set to empty so that one left by
		// an earlier test is not kept; ownGoods sets it again when the user should own a shop.
		PreferenceUtils.getInstance().setEasemob(user);
		PreferenceUtils.getInstance().setShopId("");
		return user;
	}

	/** A new seller's shop with one goods item in two models (20.00 with stock 5, 10.00 with stock 1), at 8.5折 if promoted; the goods row. */
	static JSONObject goods(boolean promoted) throws Exception {
		// One shop id is used for the seller's chat name and the shop name as well, so all rows of
		// one shop share that suffix.
		String shopId = server().nextId("shops");
		String seller = "seller" + shopId;
		server().table("shops").add(new JSONObject().put("shop_id", shopId).put("easemob", seller).put("shop_name", "小店" + shopId).put("telNumber", "01012345678"));
		// The order of the models matters: cartLine and order pick a model by its index in this
		// "type" array, where index 0 is 大包 at 20.00 with stock 5 and index 1 is 小包 at 10.00 with
		// stock 1.
		JSONObject goods = new JSONObject().put("goods_id", server().nextId("goods")).put("shop_id", shopId)
				.put("goods_name", "茶叶" + shopId).put("introduction", "明前茶").put("goods_url", new JSONArray().put("seed/banner4.png")).put("is_sale", 1)
				.put("type", new JSONArray()
						.put(new JSONObject().put("id", server().nextId("types")).put("type", "大包").put("price", 20d).put("number", 5))
						.put(new JSONObject().put("id", server().nextId("types")).put("type", "小包").put("price", 10d).put("number", 1)));
		server().table("goods").add(goods);
		if (promoted) {
			// The promotion runs from epoch second 0 until an hour from now, counted in seconds,
			// so it is active for the whole test.
			server().table("promotions").add(new JSONObject().put("goods_id", goods.getString("goods_id")).put("shop_id", shopId)
					.put("discount", 8.5).put("start_time", 0L).put("end_time", System.currentTimeMillis() / 1000 + 3600));
		}
		return goods;
	}

	/** Goods of a new shop that the user owns, the user's shop id stored as login stores it. */
	static JSONObject ownGoods(String user) throws Exception {
		JSONObject goods = goods(false);
		// Changes the stored shop row so that its chat owner is the signed-in user, which makes
		// the goods the user's own.
		server().find("shops", "shop_id", goods.getString("shop_id")).put("easemob", user);
		PreferenceUtils.getInstance().setShopId(goods.getString("shop_id"));
		return goods;
	}

	/** The goods as the goods page gets it. */
	static Goods bean(JSONObject row) throws Exception {
		Goods goods = new Goods();
		goods.goods_id = row.getString("goods_id");
		goods.goods_name = row.getString("goods_name");
		goods.shop_id = row.getString("shop_id");
		// The shop name and chat name are looked up from the shops row, not taken from the goods
		// row.
		goods.shop_name = server().find("shops", "shop_id", goods.shop_id).getString("shop_name");
		goods.easemob = server().find("shops", "shop_id", goods.shop_id).getString("easemob");
		// The picture URL is Tools.SERVER followed by "/shop/" and the goods row's first picture
		// path.
		goods.url = new String[] { Tools.SERVER + "/shop/" + row.getJSONArray("goods_url").getString(0) };
		JSONObject promotion = server().find("promotions", "goods_id", goods.goods_id);
		// is_promotion is 1 only when a promotion row exists for this goods id. With no promotion
		// the discount is 10, the full-price value on the same scale as 8.5.
		goods.is_promotion = promotion == null ? 0 : 1;
		goods.discount = promotion == null ? 10 : promotion.getDouble("discount");
		// goods_price and promotion_price are set to fixed values, not read from the models.
		goods.goods_price = 10;
		goods.promotion_price = 8.5;
		goods.start_time = "0";
		goods.end_time = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
		goods.introduction = "";
		// Models are copied in array order, and each row's "number" becomes the bean's count.
		for (int i = 0; i < row.getJSONArray("type").length(); i++) {
			JSONObject model = row.getJSONArray("type").getJSONObject(i);
			GoodsType type = new GoodsType();
			type.id = model.getString("id");
			type.type = model.getString("type");
			type.price = model.getDouble("price");
			type.count = model.getInt("number");
			goods.list.add(type);
		}
		return goods;
	}

	/** A default address of the user; its row. */
	static JSONObject address(String user) throws Exception {
		JSONObject address = new JSONObject().put("id", server().nextId("addresses")).put("easemob", user).put("linkman", "王五")
				.put("phoneNumber", "13800000000").put("province", "北京市").put("city", "北京市").put("district", "东城区")
				.put("address", "长安街1号").put("status", 1);
		server().table("addresses").add(address);
		return address;
	}

	/** Puts a model of the goods into the user's cart and returns the cart line. */
	static JSONObject cartLine(String user, JSONObject goods, int model, int count) throws Exception {
		// type_id is the id of the model at the given index. An index beyond the array makes the
		// JSON read throw.
		JSONObject line = new JSONObject().put("id", server().nextId("carts")).put("easemob", user).put("count_no", count)
				.put("goods_id", goods.getString("goods_id")).put("type_id", goods.getJSONArray("type").getJSONObject(model).getString("id"));
		server().table("carts").add(line);
		return line;
	}

	/** An order the user submitted for count of the first model, delivered to a new default address, moved to status. */
	static JSONObject order(String user, JSONObject goods, int count, int status) throws Exception {
		// The order always uses the first model (index 0) and a newly added default address.
		JSONObject item = new JSONObject().put("goods_id", goods.getString("goods_id")).put("number", count)
				.put("type_id", goods.getJSONArray("type").getJSONObject(0).getString("id"));
		JSONObject data = new JSONObject().put("buyer_easemob", user).put("delivery_type", 1).put("payment_type", 1)
				.put("delivery_address", address(user).getString("id")).put("list", new JSONArray().put(item)).put("introduction", "");
		// The order is submitted through the app's own HTTP helper, so the server creates it. The
		// row is then found in the orders table by the out_trade_no that the answer's data
		// returns.
		String answer = Tools.doHttpPost(new JSONObject().put("transCode", "ordersubmit").put("data", data));
		JSONObject order = server().find("orders", "out_trade_no", new JSONObject(answer).getJSONObject("data").getString("out_trade_no"));
		// The status is written straight into the stored row, which skips the steps that would
		// normally lead to it.
		return order.put("status", status);
	}

	/** An order notification as the push service brings it to the app's receiver. */
	static void push(String msg, String tradeNo) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Setting the package and adding the category to the app's package makes the broadcast
		// reach the app's receiver. The extra carries the msg kind and the trade number as JSON
		// text.
		context.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).setPackage(context.getPackageName())
				.addCategory(context.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("msg", msg).put("out_trade_no", tradeNo).toString()));
		// Idling runs the receiver's onReceive, which is delivered on the main looper, before the
		// caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of a screen's fragment held in the given field. */
	static View fragment(Activity activity, String field) {
		// Reads the screen's private field by reflection. A field holding null makes this throw
		// before getView is called.
		return ((Fragment) ReflectionHelpers.getField(activity, field)).getView();
	}

	/** The texts of the views under a view, depth first. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Only TextViews that are shown are collected, and buttons count because they are
		// TextViews. Children of a hidden group are visited but yield nothing, because isShown is
		// false for them.
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	/** Clicks the shown view under root whose text this is, or the clickable view that holds it. */
	static void click(View root, String text) {
		// find returns the first shown TextView whose whole text equals the given text, searching
		// depth first.
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no " + text + " in " + texts(root));
		}
		// Climbs to the nearest clickable ancestor, so text inside a clickable layout clicks the
		// layout.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The row of a list (or of a list within a row) that shows this text. */
	static View row(View root, String text) {
		View view = find(root, text);
		// Climbs until the parent is an AdapterView, so the view returned is a direct child row.
		// For nested lists this is the innermost list that holds the text.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Taps the row of a list that shows this text. */
	static void tap(View root, String text) {
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// The position comes from the list and the id from its adapter. performItemClick then
		// calls the list's item click listener the same way a real tap would.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static View find(View view, String text) {
		// The match is exact equality on the full text, so a partial text never matches.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
