/*
 * Exercises chat, sending a map location, centring on the device fix, followed-shop news with
 * paging, and starting the push client when the network changes. Tests set up users and shops in
 * the backend tables through server(), sign one user in, then open screens with open() and wait
 * with idleUntil for asynchronous loads. Chat delivery is checked from the receiving side by
 * polling that user's events, while server().chat.send injects incoming messages. signOut runs
 * after every test so the next one starts with no signed-in user.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.AccountScreens.idleUntil;
import static com.quamenia.gxb.activity.SocialScreens.befriend;
import static com.quamenia.gxb.activity.SocialScreens.chat;
import static com.quamenia.gxb.activity.SocialScreens.server;
import static com.quamenia.gxb.activity.SocialScreens.signIn;
import static com.quamenia.gxb.activity.SocialScreens.started;
import static com.quamenia.gxb.activity.SocialScreens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.easemob.util.DateUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.quamenia.R;
import com.quamenia.ShadowLocalActivityManager;
import com.quamenia.bean.Message;
import com.quamenia.bean.MessageDetail;
import com.quamenia.bean.Shop;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Chat, sending a location, my location, shop news and the push client's start (jobs.md §K6-K10, P2). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class ChatNewsJobsTest {

	/**
	 * Application context shared by the location and push tests for system services and
	 * broadcasts.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void signOut() {
		SocialScreens.signOut();
	}

	/**
	 * Sets the target class on the given intent, so a captured started intent or a bare one can
	 * both open the screen.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent starter) {
		return Robolectric.buildActivity(screen, starter.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** The messages that reach the user, waited for. */
	private static List<JSONObject> received(JSONObject user, int count) throws Exception {
		// Polls the user's chat events for up to five seconds, keeping only events that carry a
		// message, and idles the main looper each round so the sending side's callbacks run; if
		// one poll brings more than count messages, the final assert fails.
		List<JSONObject> messages = new ArrayList<JSONObject>();
		for (long end = System.currentTimeMillis() + 5000; messages.size() < count && System.currentTimeMillis() < end; ) {
			JSONArray events = chat(user, "poll").getJSONArray("events");
			for (int i = 0; i < events.length(); i++) {
				if (events.getJSONObject(i).has("message")) {
					messages.add(events.getJSONObject(i).getJSONObject("message"));
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(count, messages.size());
		return messages;
	}

	/**
	 * Makes the two users friends before signing in, so the chat screen opens on an existing
	 * friend; chatType 1 selects a one-to-one chat with other's account.
	 */
	private ChattingActivity chatWith(JSONObject me, JSONObject other) throws Exception {
		befriend(me, other);
		signIn(me);
		return open(ChattingActivity.class, new Intent().putExtra("chatType", 1).putExtra("userId", other.getString("easemob")));
	}

	@Test
	public void chatSendsTextToTheFriendAndShowsWhatTheyWrite() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三");
		ChattingActivity chatting = chatWith(me, zhang);
		((TextView) chatting.findViewById(R.id.content)).setText("你好");
		// send takes a view only as a click argument, so null is passed; the text comes from the
		// content field set above.
		chatting.send(null);
		JSONObject sent = received(zhang, 1).get(0);
		assertEquals(me.getString("easemob"), sent.getString("from"));
		assertEquals("你好", sent.getString("text"));

		// A message pushed from zhang to me must reach the open screen without a reload; its id is
		// made unique with the nanosecond clock.
		server().chat.send(zhang.getString("easemob"), me.getString("easemob"), new JSONObject().put("id", "m" + System.nanoTime())
				.put("type", "TXT").put("chatType", "Chat").put("time", System.currentTimeMillis())
				.put("attributes", new JSONObject()).put("text", "在吗"));
		final ListView list = (ListView) chatting.findViewById(R.id.listView);
		idleUntil(() -> list.getAdapter().getCount() == 2);
		TextView mine = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text);
		TextView his = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text);
		assertEquals("你好", mine.getText().toString());
		// Own messages align right and received ones left; the mask strips vertical bits from the
		// gravity before comparing.
		assertEquals(Gravity.RIGHT, mine.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals("在吗", his.getText().toString());
		assertEquals(Gravity.LEFT, his.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void aPlacePickedOnTheMapIsSentToTheFriend() throws Exception {
		JSONObject me = user("王五"), zhang = user("张三");
		ChattingActivity chatting = chatWith(me, zhang);
		// Starting the location picker is read from the started intent, and its result is fed back
		// as if the user had chosen a place.
		chatting.location(null);
		Intent map = shadowOf(chatting).getNextStartedActivity();
		assertEquals(LocationMessageActivity.class.getName(), map.getComponent().getClassName());
		// The result's latitude, longitude and address must reach the friend unchanged in a
		// LOCATION message.
		shadowOf(chatting).receiveResult(map, Activity.RESULT_OK,
				new Intent().putExtra("lat", 30.52).putExtra("lng", 114.31).putExtra("address", "武汉市洪山区珞喻路"));
		JSONObject sent = received(zhang, 1).get(0);
		assertEquals("LOCATION", sent.getString("type"));
		assertEquals("武汉市洪山区珞喻路", sent.getString("address"));
		assertEquals(30.52, sent.getDouble("lat"), 0);
		assertEquals(114.31, sent.getDouble("lng"), 0);
	}

	@Test
	public void myLocationCentresTheMapOnTheDeviceFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.3);
		fix.setTime(System.currentTimeMillis());
		// The fix is put in place before the activity starts, so its first location read finds it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Object map = ((MapView) activity.findViewById(R.id.bmapView)).getMap();
		// The map's target field and its location data are read by reflection, as the map object
		// exposes neither.
		LatLng centre = ReflectionHelpers.getField(map, "target");
		assertEquals(30.5, centre.latitude, 0);
		assertEquals(114.3, centre.longitude, 0);
		assertTrue(ReflectionHelpers.getField(map, "myLocationData") != null);
	}

	/**
	 * A followed shop with two news items shows one inbox entry, its newest; opening it lists
	 * both, then the test checks the detail page, pulling newer items, entering the shop,
	 * messaging the seller and unfollowing.
	 */
	@Test
	public void followedShopsNewsOpensTheShopTheSellerAndUnfollows() throws Exception {
		JSONObject me = user("王五"), seller = user("张三");
		// The suffix makes this shop's id differ from the one the paging test builds from the same
		// counter.
		String shopId = server().nextId("shops") + "n";
		server().table("shops").add(new JSONObject().put("shop_id", shopId).put("easemob", seller.getString("easemob"))
				.put("shop_name", "张三小店").put("shop_ad", new JSONArray().put("seed/banner4.png")).put("Introduction", "")
				.put("telNumber", "").put("province", "湖北省").put("city", "武汉市").put("district", "洪山区")
				.put("address", "").put("latitude", 30.5).put("longtitude", 114.3));
		// add_time is in seconds as a string; the detail page later shows it multiplied by 1000 as
		// milliseconds.
		server().table("messages").add(new JSONObject().put("shop_id", shopId).put("title", "旧品").put("content", "旧")
				.put("img_url", new JSONArray()).put("add_time", "1700000000"));
		server().table("messages").add(new JSONObject().put("shop_id", shopId).put("title", "新品").put("content", "<b>上新</b>")
				.put("img_url", new JSONArray().put("seed/banner4.png")).put("add_time", "1700000600"));
		server().table("shopCollects").add(new JSONObject().put("easemob", me.getString("easemob")).put("shop_id", shopId));
		signIn(me);

		QuameniaActivity home = Robolectric.setupActivity(QuameniaActivity.class);
		home.tab(home.findViewById(R.id.tab_msg));
		final ListView inbox = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.msg_container).getView()
				.findViewById(android.R.id.list);
		idleUntil(() -> inbox.getAdapter().getCount() > 0);
		MessageDetail latest = (MessageDetail) inbox.getAdapter().getItem(0);
		// The inbox shows one entry for the shop holding its newest item, not one per news item.
		assertEquals(1, inbox.getAdapter().getCount());
		assertEquals("新品", latest.title);
		assertEquals("张三小店", latest.shop_name);
		// The item click starts the news screen; its intent is reused below to open
		// GuanZhuActivity for real.
		inbox.performItemClick(null, 0, 0);

		final GuanZhuActivity news = open(GuanZhuActivity.class, started(home));
		final ListView items = (ListView) news.findViewById(android.R.id.list);
		idleUntil(() -> items.getAdapter().getCount() == 2);
		// the oldest on top
		View newest = items.getAdapter().getView(1, null, items);
		assertEquals("新品", ((TextView) newest.findViewById(R.id.title)).getText().toString());
		// The content is shown as text with the HTML tags removed.
		assertEquals("上新", ((TextView) newest.findViewById(R.id.content)).getText().toString());
		items.performItemClick(newest, 1, 1);
		MessageDetailActivity detail = open(MessageDetailActivity.class, started(news));
		assertEquals("张三小店", ((TextView) detail.findViewById(R.id.navigation_title_bar)).getText().toString());
		assertEquals("新品", ((TextView) detail.findViewById(R.id.title)).getText().toString());
		assertEquals(DateUtils.getTimestampString(new Date(1700000600000L)),
				((TextView) detail.findViewById(R.id.time)).getText().toString());
		// The image carousel is visible because this item has an image URL.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.cycleView).getVisibility());

		// news published since, on a pull up
		server().table("messages").add(new JSONObject().put("shop_id", shopId).put("title", "更新").put("content", "")
				.put("img_url", new JSONArray()).put("add_time", "1700001200"));
		// Pull up asks only for items newer than those shown and appends them at the bottom.
		ReflectionHelpers.callInstanceMethod(news, "pullUpToRefresh");
		idleUntil(() -> items.getAdapter().getCount() == 3);
		assertEquals("更新", ((Message) items.getAdapter().getItem(2)).title);

		// enterShop and link start the shop page and a chat with the shop's seller, read from the
		// started intents.
		news.enterShop(null);
		assertEquals(shopId, ((Shop) started(news).getParcelableExtra("shop")).shop_id);
		news.link(null);
		assertEquals(seller.getString("easemob"), started(news).getStringExtra("userId"));

		news.show(news.findViewById(R.id.navigation_btn_right));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.seller_send).performClick();
		// Unfollowing from the popup closes the screen, shows the success toast and removes the
		// follow row.
		idleUntil(() -> news.isFinishing());
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertNull(server().find("shopCollects", "shop_id", shopId));
	}

	/**
	 * Adds a news item with no content or images at the given time in seconds.
	 */
	private static void publish(String shopId, String title, long time) throws Exception {
		server().table("messages").add(new JSONObject().put("shop_id", shopId).put("title", title).put("content", "")
				.put("img_url", new JSONArray()).put("add_time", String.valueOf(time)));
	}

	/**
	 * Eleven old items give one full page of ten plus one older; two pulls up must each add
	 * exactly one newer item, and a pull down then loads the older page at the top.
	 */
	@Test
	public void shopNewsPullsEachNewerItemOnceAndAnOlderPageAboveAfterThose() throws Exception {
		MessageDetail shop = new MessageDetail();
		shop.shop_id = server().nextId("shops") + "p";
		shop.shop_name = "张三小店";
		// a page of ten and one older
		for (int i = 0; i <= 10; i++) {
			// Times 1700000000 to 1700000010 leave 旧0 as the oldest, outside the first page of ten
			// newest.
			publish(shop.shop_id, "旧" + i, 1700000000 + i);
		}
		final GuanZhuActivity news = open(GuanZhuActivity.class, new Intent().putExtra("msgDetail", shop));
		final ListView items = (ListView) news.findViewById(android.R.id.list);
		idleUntil(() -> items.getAdapter().getCount() == 10);
		publish(shop.shop_id, "新1", 1700000100);
		ReflectionHelpers.callInstanceMethod(news, "pullUpToRefresh");
		idleUntil(() -> items.getAdapter().getCount() == 11);
		publish(shop.shop_id, "新2", 1700000200);
		ReflectionHelpers.callInstanceMethod(news, "pullUpToRefresh");
		idleUntil(() -> items.getAdapter().getCount() > 11);
		// Exactly 12 after the second pull shows 新1 was not fetched again; 新2 goes at the bottom.
		assertEquals(12, items.getAdapter().getCount());
		assertEquals("新2", ((Message) items.getAdapter().getItem(11)).title);

		final PullToRefreshListView pull = (PullToRefreshListView) news.findViewById(R.id.list);
		// Pull down loads the page older than what is shown and puts it above, so 旧0 becomes the
		// first item.
		pull.start();
		idleUntil(() -> !pull.isRefreshing());
		assertEquals("旧0", ((Message) items.getAdapter().getItem(0)).title);
	}

	@Test
	public void theNetworkComingUpStartsThePushClientOnlyWithTheAppInTheBackground() {
		// the registration at start
		shadowOf(Looper.getMainLooper()).idle();
		// The startup registration has run by now, so clearing the stored id makes any later write
		// visible.
		PreferenceUtils.getInstance().setClientId("");
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
		process.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// With the process reported in the foreground, the connectivity broadcast must leave the
		// client id untouched.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", PreferenceUtils.getInstance().getClientId());

		process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		shadowOf(Looper.getMainLooper()).idle();
		// With the process cached, the same broadcast starts the push client and stores its
		// registration ID as the client id.
		assertEquals(JPushInterface.getRegistrationID(app), PreferenceUtils.getInstance().getClientId());
	}
}
