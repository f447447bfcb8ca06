/*
 * Tests the buyer's browsing lists: category shops, search, hot and new shops, recommended goods
 * and time-limited offers. Each is opened the way the home screen opens it, against stub data
 * built with BuyerStore. A test seeds shops and goods at a location, builds the screen from the
 * intent the home screen started, waits until the list field has the expected size, and compares
 * names in order. It then taps rows and checks the started intent or the toast. Paging and retries
 * after failure go through the shared pull-up helpers, and requests are awaited by list size, by
 * toast, or by draining the HTTP executor.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.gxb.activity.BuyerStore.goods;
import static com.quamenia.gxb.activity.BuyerStore.idleUntilListed;
import static com.quamenia.gxb.activity.BuyerStore.leaveBeforeTheAnswer;
import static com.quamenia.gxb.activity.BuyerStore.lookIn;
import static com.quamenia.gxb.activity.BuyerStore.promote;
import static com.quamenia.gxb.activity.BuyerStore.pullUp;
import static com.quamenia.gxb.activity.BuyerStore.pullUpAgainAfterAFailure;
import static com.quamenia.gxb.activity.BuyerStore.shop;
import static com.quamenia.gxb.activity.BuyerStore.started;
import static com.quamenia.gxb.activity.BuyerStore.tapRow;
import static com.quamenia.gxb.activity.BuyerStore.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.HttpUtils;
import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.gxb.fragment.GoodsSearchFragment;
import com.quamenia.gxb.fragment.ShopSearchFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** B2 and B5-B9: the lists a buyer browses from home, each from its starter, paged, and a tap on a row. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryListsTest {

	private static final double XIAN_LAT = 34.341, XIAN_LNG = 108.940;

	/**
	 * Reads the private list field by reflection; rows that are not Shop are cast to Goods.
	 */
	private static List<String> names(Object screen, String field) {
		List<String> names = new ArrayList<String>();
		for (Object row : (List<?>) ReflectionHelpers.getField(screen, field)) {
			names.add(row instanceof Shop ? ((Shop) row).shop_name : ((Goods) row).goods_name);
		}
		return names;
	}

	/** Opens the screen with the home button's handler, as its onClick does. */
	private static <T extends Activity> T startFromHome(String button, Class<T> screen) {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home screen's handler is invoked by name through reflection with a null View
		// argument.
		ReflectionHelpers.callInstanceMethod(home, button, ReflectionHelpers.ClassParameter.from(View.class, null));
		// started returns the intent the home screen launched, which becomes the new screen's
		// starting intent.
		return Robolectric.buildActivity(screen, started(home, screen)).setup().get();
	}

	private static AbsListView rows(Activity screen) {
		// R.id.list is a pull-to-refresh wrapper; the actual list or grid is its refreshable view.
		return (AbsListView) ((PullToRefreshBase<?>) screen.findViewById(R.id.list)).getRefreshableView();
	}

	private static PullToRefreshBase<?> pull(Activity screen) {
		return (PullToRefreshBase<?>) screen.findViewById(R.id.list);
	}

	/** Idles until every request the app sent has been answered and its callback has run. */
	private static void idleUntilAnswered() throws Exception {
		// xUtils HttpUtils runs requests on this static executor. Zero active threads means no
		// request is in flight, and idling the looper afterwards delivers the callbacks they
		// posted.
		ThreadPoolExecutor http = ReflectionHelpers.getStaticField(HttpUtils.class, "EXECUTOR");
		BuyerStore.idleUntil(() -> http.getActiveCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void categoryButtonListsItsShopsNearestFirstPageByPageAndAClosedShopDoesNotOpen() throws Exception {
		lookIn("西安市", "全城", XIAN_LAT, XIAN_LNG);
		// Shops 11 down to 1 at i × 100 m are created farthest first, so the nearest-first order
		// comes from sorting, not from insertion; shop 2 is closed.
		for (int i = 11; i >= 1; i--) {
			shop("动漫店" + i, "西安市", "雁塔区", XIAN_LAT, XIAN_LNG, i * 100).put("cat_id", new JSONArray().put("15"))
					.put("is_open", i == 2 ? 0 : 1);
		}
		// One shop in the same district lacks cat_id 15, and one category shop is in another city,
		// so neither may appear.
		shop("茶铺", "西安市", "雁塔区", XIAN_LAT, XIAN_LNG, 50);
		shop("上海动漫店", "上海市", "黄浦区", XIAN_LAT, XIAN_LNG, 10).put("cat_id", new JSONArray().put("15"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.click(home.findViewById(R.id.cat_dongman));
		Intent intent = started(home, ShopListActivity.class);
		// The button passes category id 15, which matches the seeded cat_id.
		assertEquals(15, intent.getIntExtra("cat_id", 0));
		ShopListActivity list = Robolectric.buildActivity(ShopListActivity.class, intent).setup().get();
		// The first page holds 10 shops, from 100 m to 1000 m.
		idleUntilListed(list, "shopList", 10);
		assertTrue(texts(list.findViewById(R.id.title)).startsWith("动漫游戏|"));
		assertEquals("[动漫店1, 动漫店2, 动漫店3, 动漫店4, 动漫店5, 动漫店6, 动漫店7, 动漫店8, 动漫店9, 动漫店10]",
				names(list, "shopList").toString());

		// Pulling up loads page two with the single remaining shop at 1100 m; a further pull
		// returns nothing and toasts instead of adding.
		pullUp((PullToRefreshBase<?>) list.findViewById(R.id.list));
		idleUntilListed(list, "shopList", 11);
		assertEquals("动漫店11", names(list, "shopList").get(10));
		pullUp((PullToRefreshBase<?>) list.findViewById(R.id.list));
		BuyerStore.idleUntil(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, names(list, "shopList").size());
		pullUpAgainAfterAFailure(list, "shopList", pull(list), "getShopByCatId");

		// Row 1 is shop 2, which is closed, so nothing starts; row 0 opens ShopActivity with
		// distance 100, within a tolerance of 1.
		tapRow((ListView) rows(list), 1);
		assertEquals("该店铺临时关店了", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
		tapRow((ListView) rows(list), 0);
		Shop shop = started(list, ShopActivity.class).getParcelableExtra("shop");
		assertEquals("动漫店1", shop.shop_name);
		assertEquals(100, shop.distance, 1);
	}

	@Test
	public void searchFindsShopsAndGoodsByKeyWordInTheDistrictAndAnEmptySearchKeepsTheResults() throws Exception {
		// The district is chosen rather than the whole city, so the shop in another district is
		// left out of the results.
		lookIn("西安市", "碑林区", XIAN_LAT, XIAN_LNG);
		JSONObject teaHouse = shop("老茶馆", "西安市", "碑林区", XIAN_LAT, XIAN_LNG, 300);
		JSONObject teaShop = shop("茶叶铺", "西安市", "碑林区", XIAN_LAT, XIAN_LNG, 100);
		shop("雁塔茶社", "西安市", "雁塔区", XIAN_LAT, XIAN_LNG, 10);
		goods(teaHouse, "红茶", 30);
		goods(teaShop, "绿茶", 25);
		// The tea cup is not on sale, the teapot is renamed so its name lacks the keyword, and the
		// bookmark matches only the first keyword typed below; none of them may appear.
		goods(teaShop, "茶杯", 9).put("is_sale", 0);
		goods(teaShop, "茶壶", 50).put("goods_name", "紫砂壶");
		goods(teaShop, "叶子书签", 5);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.search(null);
		ActivityController<QuameniaSearchActivity> screen = Robolectric.buildActivity(QuameniaSearchActivity.class,
				started(home, QuameniaSearchActivity.class)).setup();
		QuameniaSearchActivity search = screen.get();
		Object shops = ReflectionHelpers.getField(search, "shopFragment");
		Object goods = ReflectionHelpers.getField(search, "goodsFragment");
		((EditText) search.findViewById(R.id.key_words)).setText("叶");
		((EditText) search.findViewById(R.id.key_words)).setText("茶");
		// Waits for every request, including the superseded first search, rather than for a list
		// size.
		idleUntilAnswered();
		// Nearest first: the shop at 100 m comes before the one at 300 m, and the goods follow
		// their shops' distances.
		assertEquals("[茶叶铺, 老茶馆]", names(shops, "shopList").toString());
		assertEquals("[绿茶, 红茶]", names(goods, "goodsList").toString());

		((EditText) search.findViewById(R.id.key_words)).setText("");
		// Clearing the keyword leaves the two shop results in place.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, names(shops, "shopList").size());
		tapRow((ListView) ((ShopSearchFragment) shops).getView().findViewById(android.R.id.list), 1);
		assertEquals("老茶馆", ((Shop) started(search, ShopActivity.class).getParcelableExtra("shop")).shop_name);
		// right and left switch between the goods and shop tabs.
		search.right(null);
		tapRow((ListView) ((GoodsSearchFragment) goods).getView().findViewById(android.R.id.list), 0);
		Goods green = started(search, GoodsDetailActivity.class).getParcelableExtra("goods");
		assertEquals("绿茶 25.0 茶叶铺", green.goods_name + " " + green.goods_price + " " + green.shop_name);
		pullUpAgainAfterAFailure(goods, "goodsList", (PullToRefreshBase<?>) ((GoodsSearchFragment) goods).getView()
				.findViewById(R.id.data_list), "search");
		search.left(null);
		pullUpAgainAfterAFailure(shops, "shopList", (PullToRefreshBase<?>) ((ShopSearchFragment) shops).getView()
				.findViewById(R.id.data_list), "search");
		// After recreation, the container holds the two restored fragments rather than two more.
		assertEquals(2, ((ViewGroup) screen.recreate().get().findViewById(R.id.container)).getChildCount());
		ShadowToast.reset();
		// A search typed and then abandoned by destroying the screen must still end with the
		// no-more toast, which is awaited afterwards.
		leaveBeforeTheAnswer("search", () -> {
			((EditText) screen.get().findViewById(R.id.key_words)).setText("咖啡");
			screen.pause().stop().destroy();
		});
		BuyerStore.idleUntil(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void hotShopsAreTheHotOnesOfTheCity() throws Exception {
		lookIn("成都市", "全城", 30.573, 104.066);
		// Only shops flagged is_hot are listed, nearest first, across districts of the city.
		shop("火锅店", "成都市", "锦江区", 30.573, 104.066, 500).put("is_hot", 1);
		shop("串串店", "成都市", "武侯区", 30.573, 104.066, 200).put("is_hot", 1);
		shop("冷清店", "成都市", "武侯区", 30.573, 104.066, 100);
		HotShopActivity hot = startFromHome("hotShop", HotShopActivity.class);
		idleUntilListed(hot, "shopList", 2);
		assertEquals("[串串店, 火锅店]", names(hot, "shopList").toString());
		tapRow((ListView) rows(hot), 1);
		assertEquals("火锅店", ((Shop) started(hot, ShopActivity.class).getParcelableExtra("shop")).shop_name);
		pullUpAgainAfterAFailure(hot, "shopList", pull(hot), "hotShop");
	}

	@Test
	public void newShopsAreTheNewOnesOfTheCity() throws Exception {
		lookIn("成都市", "全城", 30.573, 104.066);
		shop("新开面馆", "成都市", "成华区", 30.573, 104.066, 700).put("is_new", 1);
		shop("老面馆", "成都市", "成华区", 30.573, 104.066, 100);
		// A closed new shop is still listed, but tapping it only toasts.
		shop("新开茶馆", "成都市", "青羊区", 30.573, 104.066, 900).put("is_new", 1).put("is_open", 0);
		NewShopOpenActivity fresh = startFromHome("newShop", NewShopOpenActivity.class);
		idleUntilListed(fresh, "shopList", 2);
		assertEquals("[新开面馆, 新开茶馆]", names(fresh, "shopList").toString());
		tapRow((ListView) rows(fresh), 1);
		assertEquals("该店铺临时关店了", ShadowToast.getTextOfLatestToast());
		tapRow((ListView) rows(fresh), 0);
		assertEquals("新开面馆", ((Shop) started(fresh, ShopActivity.class).getParcelableExtra("shop")).shop_name);
		pullUpAgainAfterAFailure(fresh, "shopList", pull(fresh), "getNewShopList");
	}

	@Test
	public void recommendedGoodsAreTheRecommendedOnesOnSaleInTheCity() throws Exception {
		lookIn("武汉市", "全城", 30.593, 114.305);
		JSONObject shop = shop("汉口百货", "武汉市", "江岸区", 30.593, 114.305, 1500);
		// Offsets are seconds from now: this offer starts an hour ahead, and the next one started
		// 60 s ago. Both are recommended, so both are listed; the snack that is not on sale and
		// the unflagged lotus root are not.
		promote(goods(shop, "热干面礼盒", 58).put("is_recommend", 1), 8, 3600, 9000);
		promote(goods(shop, "武昌鱼", 80).put("is_recommend", 1), 9, -60, 9000);
		goods(shop, "鸭脖", 20).put("is_recommend", 1).put("is_sale", 0);
		goods(shop, "莲藕", 8);
		GoodsRecommendActivity recommend = startFromHome("recommand", GoodsRecommendActivity.class);
		idleUntilListed(recommend, "goodsList", 2);
		// The test leaves the order of the two open, so the index of one gives the other as 1 -
		// fish.
		int fish = names(recommend, "goodsList").indexOf("武昌鱼");
		assertEquals("热干面礼盒", names(recommend, "goodsList").get(1 - fish));
		AbsListView grid = rows(recommend);
		// the row of the running offer, bound again to the offer that has not started: its plain price only
		String row = texts(grid.getAdapter().getView(1 - fish, grid.getAdapter().getView(fish, null, grid), grid));
		// The 1500 m distance shows as 1.5km.
		assertTrue(row, row.contains("热干面礼盒|￥58.0|1.5km|"));
		// With a null view, the position is passed as the id as well.
		grid.performItemClick(null, 1 - fish, 1 - fish);
		assertEquals("热干面礼盒", ((Goods) started(recommend, GoodsDetailActivity.class).getParcelableExtra("goods")).goods_name);
		pullUpAgainAfterAFailure(recommend, "goodsList", pull(recommend), "getRecommend");
	}

	@Test
	public void timeLimitedOffersShowTheirPricesAndCountDownToTheEnd() throws Exception {
		lookIn("武汉市", "全城", 30.593, 114.305);
		JSONObject shop = shop("武昌鞋店", "武汉市", "武昌区", 30.593, 114.305, 300);
		// A running offer at 8 gives 200 × 0.8 = 160 and ends 9000 s from now. The other offer
		// ended 60 s ago and the sandals have none, so only the running shoes are listed.
		promote(goods(shop, "跑鞋", 200), 8, -60, 9000);
		promote(goods(shop, "拖鞋", 30), 5, -9000, -60);
		goods(shop, "凉鞋", 90);
		TimeLimitActivity offers = startFromHome("timeLimit", TimeLimitActivity.class);
		idleUntilListed(offers, "goodsList", 1);
		assertEquals("[跑鞋]", names(offers, "goodsList").toString());
		AbsListView grid = rows(offers);
		View row = grid.getAdapter().getView(0, null, grid);
		// Idling lets the countdown's first tick fill in the remaining-time text.
		shadowOf(Looper.getMainLooper()).idle();
		// 9000 s is 2 h 30 min; the minutes may already read 29 by the time the row is drawn.
		assertTrue(texts(row), texts(row).matches("跑鞋\\|￥160.00\\|￥200.00\\|300m\\|还剩2时(30|29)分\\|"));
		grid.performItemClick(null, 0, 0);
		Goods offer = started(offers, GoodsDetailActivity.class).getParcelableExtra("goods");
		// The detail intent carries the promotion price, 160.
		assertEquals(160, offer.promotion_price, 0.001);
		pullUpAgainAfterAFailure(offers, "goodsList", pull(offers), "getSpecialOfferGoods");
	}
}
