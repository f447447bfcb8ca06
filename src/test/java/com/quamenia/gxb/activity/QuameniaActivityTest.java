/*
 * Exercises the tabbed main screen against a running backend server, built with Robolectric. The
 * shadowed local activity manager exposes the child screen that is currently hosted in the tab
 * content area. setUp resets the singletons that outlive a test, the listener list and the stored
 * location, so every test starts from the same district. Work done off the main thread only takes
 * effect once the main looper is idled, which is why idleUntil and the polling loops keep idling
 * while wall-clock time passes.
 */
package com.quamenia.gxb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;

import com.quamenia.R;
import com.quamenia.ShadowLocalActivityManager;
import com.quamenia.bean.MessageDetail;
import com.quamenia.bean.ScrollImage;
import com.quamenia.lbj.activity.MyMainActivity;
import com.quamenia.lct.activity.MyShop;
import com.quamenia.lct.activity.OpenShopActivity;
import com.quamenia.utils.ActivityManager;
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
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubserver.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalActivityManager.class)
public class QuameniaActivityTest {

	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.running();
		// listeners of the screens of earlier tests
		ActivityManager.getInstance().eventList.clear();
		// where an earlier start located the device
		PreferenceUtils preference = PreferenceUtils.getInstance();
		preference.setCurrentCity("北京市");
		preference.setUserArea("朝阳区");
		preference.setLat(39.92);
		preference.setLng(116.44);
		preference.setDstArea("");
		preference.setMyLocationAddress("");
	}

	private static void idleUntil(long millis) throws InterruptedException {
		// Idles the main looper every 50 ms until millis of wall-clock time have passed; it uses
		// the wall clock rather than the paused looper clock, because what it waits for arrives
		// from outside the looper.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static Object contentOf(QuameniaActivity activity) {
		// The first child of the tab content area; a hosted child screen appears here as its
		// window's decor view.
		return ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(0);
	}

	@Test
	public void opensOnHomeWithTheBannersServedForTheStoredDistrict() throws Exception {
		// Adds the two district banners only when the first is absent, so a second run against the
		// same server adds no duplicates.
		if (server.find("activities", "activity_id", 101) == null) {
			server.table("activities").add(new JSONObject().put("activity_id", 101).put("type", 4).put("jump_id", "")
					.put("content", "朝阳特价").put("image_url", "seed/banner4.png").put("district", "朝阳区"));
			server.table("activities").add(new JSONObject().put("activity_id", 102).put("type", 4).put("jump_id", "")
					.put("content", "海淀特价").put("image_url", "seed/banner4.png").put("district", "海淀区"));
		}
		QuameniaActivity activity = Robolectric.setupActivity(QuameniaActivity.class);
		MainActivity home = (MainActivity) ShadowLocalActivityManager.currentChild();
		assertSame(home.getWindow().getDecorView(), contentOf(activity));

		List<String> banners = new ArrayList<String>();
		// Polls for up to 10 s, 100 ms of idling at a time, reading the home screen's infos list;
		// it stops as soon as one poll finds any banner.
		for (long end = System.currentTimeMillis() + 10000; banners.isEmpty() && System.currentTimeMillis() < end; ) {
			idleUntil(100);
			for (ScrollImage image : (ArrayList<ScrollImage>) ReflectionHelpers.getField(home, "infos")) {
				banners.add(image.subject);
			}
		}
		// The banner for the stored district 朝阳区 and 限时特价 must both appear, and the 海淀区 banner
		// must not, so the banners follow the stored district.
		assertTrue(banners.toString(), banners.contains("朝阳特价") && banners.contains("限时特价"));
		assertTrue(banners.toString(), !banners.contains("海淀特价"));
	}

	@Test
	public void eachTabShowsItsScreen() throws Exception {
		QuameniaActivity activity = Robolectric.setupActivity(QuameniaActivity.class);
		MainActivity home = (MainActivity) ShadowLocalActivityManager.currentChild();

		activity.tab(activity.findViewById(R.id.tab_order));
		assertTrue(ShadowLocalActivityManager.currentChild() instanceof OrderActivity);
		assertSame(ShadowLocalActivityManager.currentChild().getWindow().getDecorView(), contentOf(activity));

		activity.tab(activity.findViewById(R.id.tab_me));
		assertTrue(ShadowLocalActivityManager.currentChild() instanceof MyMainActivity);
		assertSame(ShadowLocalActivityManager.currentChild().getWindow().getDecorView(), contentOf(activity));

		activity.tab(activity.findViewById(R.id.tab_msg));
		// The message tab shows a fragment instead of a child screen; idling lets the fragment
		// transaction run before visibility is checked.
		idleUntil(100);
		assertEquals(View.GONE, activity.findViewById(R.id.tab_content).getVisibility());
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.msg_container).isVisible());

		activity.tab(activity.findViewById(R.id.tab_home));
		// Going back to home reuses the same MainActivity instance created at start-up instead of
		// building a new one.
		assertSame(home, ShadowLocalActivityManager.currentChild());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_content).getVisibility());
	}

	@Test
	public void shopTabOpensTheShopOrTheScreenToOpenOne() {
		QuameniaActivity activity = Robolectric.setupActivity(QuameniaActivity.class);
		// The stored shop id is read at each tap: empty opens OpenShopActivity, while 7 opens
		// MyShop.
		PreferenceUtils.getInstance().setShopId("");
		activity.tab(activity.findViewById(R.id.tab_shop));
		assertEquals(OpenShopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		PreferenceUtils.getInstance().setShopId("7");
		activity.tab(activity.findViewById(R.id.tab_shop));
		assertEquals(MyShop.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void pushShopMessage(String shopId) {
		// Broadcasts a push-library custom message, with the package set as both category and
		// package. It carries a shop_msg JSON whose shop name, chat id and shop_id come from
		// shopId, e.g. 7 gives 店7 and e7. Idling the looper then runs the receivers.
		Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
		intent.addCategory("com.quamenia");
		intent.setPackage("com.quamenia");
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, "{\"msg\":\"shop_msg\",\"data\":{\"shop_name\":\"店" + shopId
				+ "\",\"title\":\"新品\",\"add_time\":\"1433116800\",\"easemob\":\"e" + shopId + "\",\"shop_id\":\"" + shopId
				+ "\",\"shop_ad\":\"ad.jpg\"}}");
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shopMessagePushesGoToTheMessagesListNewestShopFirst() {
		QuameniaActivity activity = Robolectric.setupActivity(QuameniaActivity.class);
		pushShopMessage("7");
		pushShopMessage("8");
		// Shop 7 is pushed again after 8, so it moves to the top and its earlier entry is not
		// kept: two entries, 7 and then 8.
		pushShopMessage("7");
		List<MessageDetail> list = ReflectionHelpers.getField(
				activity.getSupportFragmentManager().findFragmentById(R.id.msg_container), "list");
		assertEquals(2, list.size());
		assertEquals("7", list.get(0).shop_id);
		assertEquals("8", list.get(1).shop_id);
	}

	@Test
	public void logOutsCloseBroadcastFinishesIt() {
		QuameniaActivity activity = Robolectric.setupActivity(QuameniaActivity.class);
		// Once idling runs the receiver, the action_close broadcast finishes the screen.
		activity.sendBroadcast(new Intent("action_close"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
