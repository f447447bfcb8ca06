/*
 * Helpers shared by the seller screen tests. signIn and openShop create a fresh user and shop in
 * BackendServer and store them in PreferenceUtils, and addGoods adds goods through the same API
 * the app calls. Other helpers build screens, fake picture picking, and return screen results the
 * way the system would. Because BackendServer answers on its own threads, waitFor idles the main
 * Robolectric looper in a loop until a condition holds or 5 s pass.
 */
package com.quamenia.lct.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.lct.adapter.MyGoodsListAdapter;
import com.quamenia.utils.PreferenceUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

/** What the seller's screen tests share: a signed-in seller, its shop in the stand-in, pictures, waiting. */
final class SellerKit {

	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private SellerKit() {
	}

	static BackendServer server() throws Exception {
		// Every helper gets the server through running() rather than keeping its own reference.
		return BackendServer.running();
	}

	/** Posts one call to the stand-in as the app does and returns the answer. */
	static JSONObject call(String transCode, JSONObject data) throws Exception {
		// Posts to the same receive.php endpoint the app uses, so this goes through the real
		// request handling.
		HttpURLConnection connection = (HttpURLConnection) new URL(server().base + "/quamenia/API/receive.php").openConnection();
		connection.setDoOutput(true);
		String envelope = new JSONObject().put("transCode", transCode).put("data", data).toString();
		// The body is form-encoded: one jsonStr field holding the URL-encoded transCode/data
		// envelope.
		connection.getOutputStream().write(("jsonStr=" + URLEncoder.encode(envelope, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		// Reading the input stream sends the request and waits for the answer; any error from the
		// server comes out as an exception here.
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A new user, signed in on the device, without a shop; the device is in Beijing. */
	static String signIn() throws Exception {
		// The time-based suffix keeps users from different tests apart in the same running server.
		String easemob = "seller" + System.nanoTime();
		// shop_id "0" marks a user without a shop; opening a shop replaces it.
		server().table("users").add(new JSONObject().put("easemob", easemob).put("user_name", "店主").put("photo", "").put("shop_id", "0")
				.put("lat", 0d).put("lng", 0d));
		PreferenceUtils preference = PreferenceUtils.getInstance();
		preference.setEasemob(easemob);
		// An empty shop id in preferences makes the app treat the seller as having no shop yet.
		preference.setShopId("");
		preference.setProvince("北京市");
		preference.setCurrentCity("北京市");
		preference.setUserArea("东城区");
		preference.setLat(39.915);
		preference.setLng(116.404);
		return easemob;
	}

	/** A shop of the signed-in user, opened through addShop, with two photos; its id is stored as the app stores it. */
	static JSONObject openShop() throws Exception {
		String easemob = signIn();
		// The shop gets one category, "14", which the edit test later looks for.
		String id = call("addShop", new JSONObject().put("easemob", easemob).put("shop_name", "老街花店").put("province", "北京市")
				.put("city", "北京市").put("district", "东城区").put("address", "东四大街1号").put("phoneNumber", "13800000000")
				.put("telNumber", "13800000000").put("Introduction", "鲜花").put("cat_id", new JSONArray().put("14"))
				.put("delivery_distance", 3d).put("delivery_limit", 20d).put("ali_pay", "shop@alipay")).getJSONObject("data")
				.getString("shop_id");
		// The shop row is looked up after creation so the caller can change it directly.
		JSONObject shop = server().find("shops", "shop_id", id);
		// Two stored files give the shop two photos, which the edit and preview tests count on.
		for (int i = 0; i < 2; i++) {
			shop.getJSONArray("shop_ad").put(server().storeFile("ad.png", new byte[] {1}));
		}
		// The shop id is stored only after the backend call, because screens read it from
		// preferences.
		PreferenceUtils.getInstance().setShopId(id);
		return shop;
	}

	/** A goods item of the shop, through addGoods, with one model of the price and stock given. */
	static JSONObject addGoods(JSONObject shop, String name, double price, int stock) throws Exception {
		// One model is sent in list; the length field is set to 0.
		JSONObject answer = call("addGoods", new JSONObject().put("shop_id", shop.getString("shop_id")).put("goods_name", name)
				.put("introduction", name + "，新鲜到店").put("is_recommend", 0).put("length", 0)
				.put("list", new JSONArray().put(new JSONObject().put("type", "一束").put("price", price).put("number", stock))));
		// The goods id comes from data.goodsinfo in the answer.
		JSONObject goods = server().find("goods", "goods_id", answer.getJSONObject("data").getJSONObject("goodsinfo").getString("goods_id"));
		// Each goods item gets one stored picture.
		goods.getJSONArray("goods_url").put(server().storeFile("goods.png", new byte[] {1}));
		return goods;
	}

	/** MyShop as the shop tab opens it, once it shows the shop and this many goods on sale. */
	static MyShop dashboard(JSONObject shop, int onSale) throws Exception {
		// Built with no intent, so MyShop loads everything from preferences and the backend.
		final MyShop dashboard = Robolectric.buildActivity(MyShop.class).setup().get();
		final String name = shop.getString("shop_name");
		// Both the name and the on-sale count must match, which shows both requests have finished.
		waitFor(() -> name.equals(text(header(dashboard), R.id.name)) && goods(dashboard).getCount() == onSale);
		return dashboard;
	}

	static View header(MyShop dashboard) {
		// headerView is private, so it is read by reflection; renaming the field breaks every test
		// that uses this.
		return ReflectionHelpers.getField(dashboard, "headerView");
	}

	static MyGoodsListAdapter goods(Activity screen) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The list has a header, so its adapter is a HeaderViewListAdapter wrapping the goods
		// adapter.
		return (MyGoodsListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Idles the main looper until the condition holds, for at most 5 s of real time (the stand-in answers on its own threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each idle, so a condition already true costs no waiting;
		// between tries the thread sleeps 20 ms so server threads can answer.
		for (long end = System.currentTimeMillis() + 5000; !condition.call() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle after the loop, so work posted during the last sleep still runs before the
		// final check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("waited 5 s in vain", condition.call());
	}

	/** Waits for a toast with this text. */
	static void waitForToast(final String text) throws Exception {
		// Only the latest toast counts; an identical earlier toast matches too, which is why tests
		// call ShadowToast.reset.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A 600x900 PNG picture in the app's files, as a gallery would hold it (the screens scale it down on upload). */
	static File picture() throws Exception {
		// The file goes in the app's files dir so the screen can open it by path.
		File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getFilesDir());
		// Writing a 600x900 image gives a real, decodable picture.
		ImageIO.write(new BufferedImage(600, 900, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/**
	 * Taps the view that opens the picture popup, chooses "local" there, and answers the picker the screen started with a
	 * new picture, as PictureFileListDisplay ("files") and the gallery (the data URI) answer.
	 */
	static void pickPicture(Activity screen, View tap) throws Exception {
		File picture = picture();
		ArrayList<String> files = new ArrayList<String>();
		files.add(picture.getAbsolutePath());
		// Supplies both a file URI and the "files" list, so either way the screen reads a pick
		// gives this file.
		pick(screen, tap, new Intent().setData(Uri.fromFile(picture)).putStringArrayListExtra("files", files));
	}

	/** Taps the view that opens the picture popup, chooses "local" there, lets the popup close, and answers the picker with this. */
	static void pick(Activity screen, View tap, Intent answer) {
		tap.performClick();
		// Chooses the local option in the latest popup; the popup is found through the application
		// shadow, not the screen.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.selectFromLocal).performClick();
		// Idles so the popup closes and the picker is started before the result is returned.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the answer as if the picker finished with RESULT_OK.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, answer);
	}

	/**
	 * Picks a picture through the add cell of a picture grid. The screen scales it on a worker thread, and the grid
	 * grows only on the main thread, when that thread is handed the picture.
	 */
	static void pickIntoGrid(Activity screen, GridView grid) throws Exception {
		// The last cell is the add cell, so count includes it.
		int count = grid.getAdapter().getCount();
		pickPicture(screen, grid.getAdapter().getView(count - 1, null, grid).findViewById(R.id.image));
		// Waits until the worker thread posts something to the main looper, for at most 5 s.
		for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		// The grid must not have grown yet, which shows it grows only when the main thread runs.
		assertEquals(count, grid.getAdapter().getCount());
		// After idling, the grid has one more cell for the new picture.
		waitFor(() -> grid.getAdapter().getCount() == count + 1);
	}

	/** With four pictures the grid hides its add cell; once one is removed, a cell recycled from that one shows again. */
	static void addCellComesBack(GridView grid) {
		// With four pictures, position 4 is the add cell, and it is hidden.
		View hidden = grid.getAdapter().getView(4, null, grid);
		assertEquals(View.GONE, hidden.getVisibility());
		// Removes the first picture, leaving three, so the add cell moves to position 3.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.image_clear).performClick();
		// Reusing the hidden view for position 3 must make it visible again, not keep the GONE
		// state.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(3, hidden, grid).getVisibility());
	}

	/**
	 * Opens the screen the caller started last, lets the test work on it, and hands its result back to the caller, as
	 * the system does for startActivityForResult.
	 */
	static <T extends Activity> T answer(Activity caller, Class<T> screenClass, Work<T> work) throws Exception {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		// The class name is the failure message, so a wrong screen is named in the test report.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screenClass.getName()));
		T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		work.on(screen);
		// The work must have finished the screen; otherwise its result would not be final.
		assertTrue(screen.isFinishing());
		// Passes the result code and intent back, so the caller's onActivityResult sees them.
		shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return screen;
	}

	/**
	 * Like Callable, but with no return value and allowed to throw, so lambdas can assert and call
	 * helpers that throw.
	 */
	interface Work<T> {
		void on(T screen) throws Exception;
	}

	/** Clicks the view with this text, or the row holding it that listens (buttons the layouts name by their onClick only). */
	static void clickText(View root, String text) {
		// Takes the first match in depth-first child order.
		View view = find(root, text);
		assertTrue(text, view != null);
		// Walks up from the matched text until it reaches a view that has a click listener.
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// contentEquals also compares non-String texts such as spans.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// Only ViewGroups are searched further; other views end the search here.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
