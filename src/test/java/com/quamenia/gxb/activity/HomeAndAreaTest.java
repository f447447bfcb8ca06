/*
 * Drives the home, area, city and city-search screens under Robolectric and checks what each
 * choice writes to the PreferenceUtils instance. Each test first seeds a location with lookIn and,
 * for banners, rows in the server's activities table. It then builds screens in the order a user
 * reaches them, feeding the intent that started() returns into the next buildActivity. Results are
 * read back through reflection on private fields, adapter views and the preferences. Background
 * loads are waited on with idleUntil or idleUntilListed before any assert reads them.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.gxb.activity.BuyerStore.awaitStarted;
import static com.quamenia.gxb.activity.BuyerStore.goods;
import static com.quamenia.gxb.activity.BuyerStore.idleUntil;
import static com.quamenia.gxb.activity.BuyerStore.idleUntilListed;
import static com.quamenia.gxb.activity.BuyerStore.lookIn;
import static com.quamenia.gxb.activity.BuyerStore.server;
import static com.quamenia.gxb.activity.BuyerStore.shop;
import static com.quamenia.gxb.activity.BuyerStore.started;
import static com.quamenia.gxb.activity.BuyerStore.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quamenia.R;
import com.quamenia.bean.City;
import com.quamenia.bean.Goods;
import com.quamenia.bean.ScrollImage;
import com.quamenia.bean.Shop;
import com.quamenia.lct.view.ImageCycleView;
import com.quamenia.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** B1, B3, B4: the home screen's banners and header, choosing a city, choosing a district or one's own place. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndAreaTest {

	/**
	 * A single instance shared by all tests: the screens' choices land here and the tests both
	 * seed and check through it, so values set in one test stay until overwritten.
	 */
	private static final PreferenceUtils PREFERENCES = PreferenceUtils.getInstance();

	/**
	 * Reads a private List<City> field of a screen by reflection and returns the city names in
	 * list order, so an assert can compare the whole list as one string.
	 */
	private static List<String> cityNames(Object screen, String field) {
		List<String> names = new ArrayList<String>();
		for (City city : (List<City>) ReflectionHelpers.getField(screen, field)) {
			names.add(city.cityName);
		}
		return names;
	}

	/**
	 * Text of the home screen's city header: city and district joined, or the user's full address
	 * once their own place is the destination.
	 */
	private static String header(MainActivity home) {
		return ((TextView) home.findViewById(R.id.city)).getText().toString();
	}

	@Test
	public void bannersOfTheDistrictOpenTheirShopGoodsOrListAndTheHeaderShowsCityAndDistrict() throws Exception {
		lookIn("北京市", "西城区", 39.915, 116.404);
		JSONObject shop = shop("西单商场", "北京市", "西城区", 39.915, 116.404, 800);
		JSONObject goods = goods(shop, "围巾", 99);
		// Both seeded rows carry district 西城区, matching lookIn; type 2 points jump_id at the shop
		// and type 3 at the goods, by their ids.
		server().table("activities").add(new JSONObject().put("activity_id", 901).put("type", 2)
				.put("jump_id", shop.getString("shop_id")).put("content", "西单商场开业").put("image_url", "seed/banner2.png")
				.put("district", "西城区"));
		server().table("activities").add(new JSONObject().put("activity_id", 902).put("type", 3)
				.put("jump_id", goods.getString("goods_id")).put("content", "围巾特卖").put("image_url", "seed/banner3.png")
				.put("district", "西城区"));
		final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// City and district are joined with no separator: 北京市 + 西城区.
		assertEquals("北京市西城区", header(home));
		// Banners arrive in the background; waiting for at least 8 in infos keeps the loops below
		// from running over a partial list.
		idleUntil(() -> ((List<?>) ReflectionHelpers.getField(home, "infos")).size() >= 8);
		List<ScrollImage> banners = ReflectionHelpers.getField(home, "infos");
		ImageCycleView.ImageCycleViewListener tap = ReflectionHelpers.getField(home, "mAdCycleViewListener");
		Class<?>[] lists = {TimeLimitActivity.class, GoodsRecommendActivity.class, NewShopOpenActivity.class,
				HotShopActivity.class};
		// Banner types 4 to 7 open list screens, picked by type - 4: type 4 gives
		// TimeLimitActivity and type 7 gives HotShopActivity.
		for (ScrollImage banner : banners) {
			if (banner.type >= 4) {
				tap.onImageClick(banner, 0, null);
				started(home, lists[banner.type - 4]);
			}
		}
		// Banner 901 must hand over the whole Shop, including the 800 given to shop(), which comes
		// back as the double 800.0; banner 902 must hand over the Goods together with its shop's
		// name.
		for (ScrollImage banner : banners) {
			if (banner.activity_id == 901) {
				tap.onImageClick(banner, 0, null);
				Shop opens = awaitStarted(home, ShopActivity.class).getParcelableExtra("shop");
				assertEquals("西单商场 800.0", opens.shop_name + " " + opens.distance);
			} else if (banner.activity_id == 902) {
				tap.onImageClick(banner, 0, null);
				Goods opens = awaitStarted(home, GoodsDetailActivity.class).getParcelableExtra("goods");
				assertEquals("围巾 西单商场", opens.goods_name + " " + opens.shop_name);
			}
		}
	}

	@Test
	public void aCityPickedFromTheListTheHotGridOrTheSearchBecomesTheDestinationAndHomeReloads() throws Exception {
		lookIn("北京市", "东城区", 39.915, 116.404);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// citySelect and change are click handlers called directly with no view; each starts the
		// next screen, and the intent that started() returns is used to build that screen.
		home.get().citySelect(null);
		AreaSelectActivity area = Robolectric.buildActivity(AreaSelectActivity.class,
				started(home.get(), AreaSelectActivity.class)).setup().get();
		area.change(null);
		final CityActivity cities = Robolectric.buildActivity(CityActivity.class, started(area, CityActivity.class))
				.setup().get();
		// Waits for the four cities of cityList; the hot grid holds the other four, and no city is
		// in both lists.
		idleUntilListed(cities, "cityList", 4);
		assertEquals("[北京市, 上海市, 广州市, 深圳市]", cityNames(cities, "hotList").toString());
		assertEquals("[成都市, 杭州市, 武汉市, 西安市]", cityNames(cities, "cityList").toString());
		ListView list = (ListView) ((PullToRefreshBase<?>) cities.findViewById(R.id.listView)).getRefreshableView();
		// Row 2 after the headers is 武汉市, the third entry of cityList, and its view shows the
		// letter W before the name.
		assertEquals("W|武汉市|", texts(list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list)));

		// Choosing a city stores its coordinates and code, resets the area to 全城, sets the refresh
		// flag and finishes the screen.
		BuyerStore.tapRow(list, list.getHeaderViewsCount() + 2);
		assertEquals("武汉市 30.593 114.305 全城 218", PREFERENCES.getDstCity() + " " + PREFERENCES.getDstLat() + " "
				+ PREFERENCES.getDstLng() + " " + PREFERENCES.getDstArea() + " " + PREFERENCES.getCityCode());
		assertTrue(cities.isFinishing() && PREFERENCES.getRefresh());
		GridView hot = (GridView) ReflectionHelpers.getField(cities, "gridView");
		// Position 1 of the hot grid is 上海市, the second hot city; picking it overwrites the Wuhan
		// choice in the same way.
		hot.performItemClick(null, 1, 1);
		assertEquals("上海市 31.23 全城 289", PREFERENCES.getDstCity() + " " + PREFERENCES.getDstLat() + " "
				+ PREFERENCES.getDstArea() + " " + PREFERENCES.getCityCode());

		// opened again, the list comes from the application's copy; a pull-down empties the list shown, then refills it
		CityActivity again = Robolectric.buildActivity(CityActivity.class).setup().get();
		ListView shown = (ListView) ((PullToRefreshBase<?>) again.findViewById(R.id.listView)).getRefreshableView();
		// Counted without idling, so all four rows must be there as soon as setup returns.
		assertEquals(shown.getHeaderViewsCount() + 4, shown.getCount());
		((PullToRefreshBase<?>) again.findViewById(R.id.listView)).start();
		// Right after the pull starts only header rows remain; the refill comes later, which is
		// why the count is taken again after waiting on cityList.
		assertEquals(shown.getHeaderViewsCount(), shown.getCount());
		idleUntilListed(again, "cityList", 4);
		assertEquals(shown.getHeaderViewsCount() + 4, shown.getCount());

		// A single ACTION_DOWN on the first city screen's search box is enough to start
		// CitySearchActivity.
		EditText box = (EditText) ReflectionHelpers.getField(cities, "et_search");
		long now = SystemClock.uptimeMillis();
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		CitySearchActivity search = Robolectric.buildActivity(CitySearchActivity.class,
				started(cities, CitySearchActivity.class)).setup().get();
		EditText typed = (EditText) search.findViewById(R.id.content);
		// The list is filtered on each change of text by the characters typed: 州 matches 杭州市 and
		// 广州市 in that order, and 杭 leaves only 杭州市 at position 0.
		typed.setText("州");
		assertEquals("[杭州市, 广州市]", cityNames(search, "list").toString());
		typed.setText("杭");
		AbsListView found = (AbsListView) ReflectionHelpers.getField(search, "listView");
		found.performItemClick(null, 0, 0);
		// Besides writing the preferences, the search screen reports RESULT_OK to its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		assertEquals("杭州市 120.155 全城 179", PREFERENCES.getDstCity() + " " + PREFERENCES.getDstLng() + " "
				+ PREFERENCES.getDstArea() + " " + PREFERENCES.getCityCode());

		// After a pause and resume, home shows the last pick as 杭州市全城, and the refresh flag set by
		// the picks is cleared once home has reloaded.
		home.pause().resume();
		assertEquals("杭州市全城", header(home.get()));
		idleUntil(() -> !PREFERENCES.getRefresh());
		assertFalse(PREFERENCES.getRefresh());
	}

	@Test
	public void aDistrictOfTheCityOrOnesOwnPlaceBecomesTheDestination() throws Exception {
		// The destination starts as the whole of 深圳市, while the user's own district, address and
		// coordinates are set to different values so the two kinds of choice can be told apart.
		lookIn("深圳市", "全城", 22.543, 114.058);
		PREFERENCES.setUserArea("福田区");
		PREFERENCES.setAddress("深圳市福田区深南大道1号");
		PREFERENCES.setLat(22.54);
		PREFERENCES.setLng(114.05);
		ActivityController<AreaSelectActivity> area = Robolectric.buildActivity(AreaSelectActivity.class).setup();
		assertEquals("深圳市", ((TextView) area.get().findViewById(R.id.curr_city)).getText().toString());
		final GridView grid = (GridView) ((PullToRefreshBase<?>) area.get().findViewById(R.id.gridView))
				.getRefreshableView();
		// Districts load in the background, and the grid has no adapter until they do.
		idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("南山区|", texts(grid.getAdapter().getView(2, null, grid)));
		// A district pick keeps the city's latitude from lookIn, 22.543, not the user's 22.54, and
		// finishes the screen with the refresh flag set.
		grid.getAdapter().getView(2, null, grid).performClick();
		assertEquals("深圳市 南山区 22.543", PREFERENCES.getDstCity() + " " + PREFERENCES.getDstArea() + " "
				+ PREFERENCES.getDstLat());
		assertTrue(area.get().isFinishing() && PREFERENCES.getRefresh());

		// With the current city set to 深圳市, the own-place button gives the user's district and
		// coordinates, 22.54 and 114.05, instead of the city's.
		PREFERENCES.setCurrentCity("深圳市");
		AreaSelectActivity again = Robolectric.buildActivity(AreaSelectActivity.class).setup().get();
		again.findViewById(R.id.navigation_btn_right).performClick();
		assertEquals("深圳市 福田区 22.54 114.05", PREFERENCES.getDstCity() + " " + PREFERENCES.getDstArea() + " "
				+ PREFERENCES.getDstLat() + " " + PREFERENCES.getDstLng());
		assertTrue(again.isFinishing());
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the own place chosen, the header shows the stored full address rather than city
		// plus district.
		assertEquals("深圳市福田区深南大道1号", header(home));
		// Runs whatever home posted during setup, so that it finishes within this test.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
