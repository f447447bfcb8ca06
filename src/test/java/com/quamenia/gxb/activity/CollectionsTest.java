/*
 * Exercises collecting and uncollecting shops and goods, and the collections screen, against the
 * stub backend reached through BuyerStore. BuyerStore's static helpers create the shop, goods and
 * user records, sign in, and wait on the main looper. A shop at the buyer's own location and a
 * buyer are set up before every test, and the buyer is signed out after it. Each test acts on a
 * screen and waits for the toast that ends the request. It then checks the server's shopCollects
 * or goodsCollects table and the local ShopDao or GoodsDao. Lists held in private fragment fields
 * are read by reflection to compare names in order.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.gxb.activity.BuyerStore.goods;
import static com.quamenia.gxb.activity.BuyerStore.goodsBean;
import static com.quamenia.gxb.activity.BuyerStore.idleUntil;
import static com.quamenia.gxb.activity.BuyerStore.idleUntilListed;
import static com.quamenia.gxb.activity.BuyerStore.leaveBeforeTheAnswer;
import static com.quamenia.gxb.activity.BuyerStore.lookIn;
import static com.quamenia.gxb.activity.BuyerStore.pullUpAgainAfterAFailure;
import static com.quamenia.gxb.activity.BuyerStore.server;
import static com.quamenia.gxb.activity.BuyerStore.shop;
import static com.quamenia.gxb.activity.BuyerStore.shopBean;
import static com.quamenia.gxb.activity.BuyerStore.signIn;
import static com.quamenia.gxb.activity.BuyerStore.started;
import static com.quamenia.gxb.activity.BuyerStore.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;
import com.quamenia.dao.GoodsDao;
import com.quamenia.dao.ShopDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


/** D1-D3: collecting and uncollecting a shop or a goods item, and the lists of one's collections. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {

	/**
	 * lookIn and shop both use these coordinates, so the shop sits where the buyer is looking; its
	 * displayed distance comes from the separate distance argument.
	 */
	private static final double LAT = 31.230, LNG = 121.474;
	private JSONObject buyer;
	private JSONObject shop;

	@Before
	public void putAShopInShanghai() throws Exception {
		lookIn("上海市", "全城", LAT, LNG);
		shop = shop("静安书店", "上海市", "静安区", LAT, LNG, 600);
		buyer = user("读者");
	}

	@After
	public void signOut() {
		BuyerStore.signOut();
	}

	/**
	 * Looks for a row matching both the buyer's chat id and the item's value under key; it returns
	 * false when the table is empty or no row matches.
	 */
	private boolean collected(String table, String key, JSONObject item) throws Exception {
		for (JSONObject row : server().table(table)) {
			if (row.getString("easemob").equals(buyer.getString("easemob")) && row.getString(key).equals(item.getString(key))) {
				return true;
			}
		}
		return false;
	}

	private static void toasted(final String text) throws Exception {
		// Waits for the latest toast to match, then asserts it, so a wait that ends without a
		// match still fails with both the expected and the actual text.
		idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static List<String> names(Fragment fragment, String field) {
		List<String> names = new ArrayList<String>();
		// Rows are either Shop or Goods; anything that is not a Shop is cast to Goods, so another
		// row type would throw ClassCastException.
		for (Object row : (List<?>) ReflectionHelpers.getField(fragment, field)) {
			names.add(row instanceof Shop ? ((Shop) row).shop_name : ((Goods) row).goods_name);
		}
		return names;
	}

	private static PullToRefreshBase<?> pull(Fragment fragment) {
		return (PullToRefreshBase<?>) fragment.getView().findViewById(R.id.data_list);
	}

	private static View row(Fragment fragment, int position) {
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Adds the list's header count so position 0 is the first data row, and builds a fresh
		// view with no convertView.
		return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static void longPressAndConfirm(View row) {
		// The detached row from getView is given a throwaway parent before the long click is
		// performed on it.
		new FrameLayout(row.getContext()).addView(row);
		assertTrue("the long press is consumed, so no click follows", row.performLongClick());
		// The long press opens a confirm dialog, and clicking its comfirm button sends the delete.
		ShadowDialog.getLatestDialog().findViewById(R.id.comfirm).performClick();
	}

	@Test
	public void shopCheckboxCollectsAndUncollectsTheShopOnceSignedIn() throws Exception {
		ShopActivity page = Robolectric.buildActivity(ShopActivity.class, new Intent().putExtra("shop", shopBean(shop)))
				.setup().get();
		CheckBox box = (CheckBox) page.findViewById(R.id.ico);
		// Before sign-in, checking the box opens the login screen and the box is turned back off.
		box.setChecked(true);
		started(page, UserLoginActivity.class);
		assertFalse(box.isChecked());

		signIn(buyer);
		// The screen is built again after sign-in so it starts signed in; the controller is kept
		// for the pause and resume below.
		ActivityController<ShopActivity> shown = Robolectric.buildActivity(ShopActivity.class,
				new Intent().putExtra("shop", shopBean(shop))).setup();
		page = shown.get();
		box = (CheckBox) page.findViewById(R.id.ico);
		box.setChecked(true);
		toasted("收藏成功");
		// Toggling after a pause and resume checks that the box still sends requests once the
		// screen comes back.
		shown.pause().resume();
		box.setChecked(false);
		toasted("删除成功");
		box.setChecked(true);
		toasted("收藏成功");
		// After collect, uncollect and collect, the server holds the row and the shop record's
		// collec field reads 1.
		assertTrue(collected("shopCollects", "shop_id", shop) && shop.getInt("collec") == 1);
		assertTrue(new ShopDao(page).isCollection(shop.getString("shop_id"), buyer.getString("easemob")));

		// A newly built screen starts checked, so the collected state is read back rather than
		// taken from the previous screen.
		page = Robolectric.buildActivity(ShopActivity.class, new Intent().putExtra("shop", shopBean(shop))).setup().get();
		box = (CheckBox) page.findViewById(R.id.ico);
		assertTrue(box.isChecked());
		box.setChecked(false);
		toasted("删除成功");
		assertFalse(collected("shopCollects", "shop_id", shop));
		assertFalse(new ShopDao(page).isCollection(shop.getString("shop_id"), buyer.getString("easemob")));
	}

	@Test
	public void goodsButtonCollectsAndUncollectsTheGoodsOnceSignedIn() throws Exception {
		JSONObject goods = goods(shop, "诗集", 45);
		GoodsDetailActivity detail = Robolectric.buildActivity(GoodsDetailActivity.class,
				new Intent().putExtra("goods", goodsBean(goods))).setup().get();
		// collect is the button handler, called with a null view; while signed out it only starts
		// the login screen.
		detail.collect(null);
		started(detail, UserLoginActivity.class);

		signIn(buyer);
		detail.collect(null);
		toasted("收藏成功");
		assertTrue(collected("goodsCollects", "goods_id", goods));
		assertTrue(new GoodsDao(detail).isCollection(goods.getString("goods_id"), buyer.getString("easemob")));
		detail.collect(null);
		toasted("删除收藏成功");
		assertFalse(collected("goodsCollects", "goods_id", goods));
		List<Intent> sent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Uncollecting ends with a broadcast whose type extra is delete; only the most recent
		// broadcast is checked.
		assertEquals("delete", sent.get(sent.size() - 1).getStringExtra("type"));
	}

	@Test
	public void collectionsListTheShopsAndGoodsOpenThemAndLongPressDeletes() throws Exception {
		// Setting is_open on the returned object takes effect on the server, as tapping this
		// shop's row later shows the closed-shop toast.
		JSONObject closed = shop("闭门书店", "上海市", "黄浦区", LAT, LNG, 100).put("is_open", 0);
		JSONObject poems = goods(shop, "诗集", 45);
		JSONObject novel = goods(shop, "小说", 30);
		signIn(buyer);
		// Collections are written straight into the server tables, bypassing the app, so the list
		// screens must fetch them.
		for (JSONObject each : new JSONObject[] {shop, closed}) {
			server().table("shopCollects").add(new JSONObject().put("easemob", buyer.getString("easemob"))
					.put("shop_id", each.getString("shop_id")));
		}
		for (JSONObject each : new JSONObject[] {poems, novel}) {
			server().table("goodsCollects").add(new JSONObject().put("easemob", buyer.getString("easemob"))
					.put("goods_id", each.getString("goods_id")));
		}
		CollectsActivity collects = Robolectric.buildActivity(CollectsActivity.class).setup().get();
		Fragment shops = ReflectionHelpers.getField(collects, "scf");
		idleUntilListed(shops, "shopList", 2);
		// The newest collection comes first: the closed shop's row was added second, so it heads
		// the list.
		assertEquals("[闭门书店, 静安书店]", names(shops, "shopList").toString());
		// BuyerStore's retry helper is given the list field, the pull view and the server call
		// name getShopCollec, and checks that pulling up again after a failed page still works.
		pullUpAgainAfterAFailure(shops, "shopList", pull(shops), "getShopCollec");
		// Tapping the closed shop only toasts; tapping the open one starts ShopActivity with the
		// collect extra set to true.
		row(shops, 0).performClick();
		assertEquals("该店铺临时关店了", ShadowToast.getTextOfLatestToast());
		row(shops, 1).performClick();
		Intent opened = started(collects, ShopActivity.class);
		assertTrue(opened.getBooleanExtra("collect", false));

		JSONObject other = shop("外滩书店", "上海市", "黄浦区", LAT, LNG, 900);
		// Collecting another shop from its own screen while the collections screen is alive makes
		// that list grow to three without any reload by the test.
		ShopActivity page = Robolectric.buildActivity(ShopActivity.class, new Intent().putExtra("shop", shopBean(other)))
				.setup().get();
		((CheckBox) page.findViewById(R.id.ico)).setChecked(true);
		idleUntilListed(shops, "shopList", 3);
		assertEquals("a shop collected meanwhile shows up", "[外滩书店, 闭门书店, 静安书店]", names(shops, "shopList").toString());

		// Position 1 is the closed shop; deleting it removes it both from the list and from the
		// server table.
		longPressAndConfirm(row(shops, 1));
		toasted("删除成功");
		assertEquals("[外滩书店, 静安书店]", names(shops, "shopList").toString());
		assertFalse(collected("shopCollects", "shop_id", closed));

		// goods is the tab handler that switches to the goods fragment, which is held in field
		// gcf.
		collects.goods(null);
		Fragment goods = ReflectionHelpers.getField(collects, "gcf");
		idleUntilListed(goods, "goodsList", 2);
		assertEquals("[小说, 诗集]", names(goods, "goodsList").toString());
		pullUpAgainAfterAFailure(goods, "goodsList", pull(goods), "getGoodsCollec");
		row(goods, 1).performClick();
		Intent detail = started(collects, GoodsDetailActivity.class);
		assertEquals("诗集", ((Goods) detail.getParcelableExtra("goods")).goods_name);
		assertTrue(detail.getBooleanExtra("collect", false));
		// the buyer looks at the cart meanwhile, whose screen has a tips dialog of its own
		Robolectric.buildActivity(ShoppingCartActivity.class).setup();
		longPressAndConfirm(row(goods, 0));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		toasted("删除收藏成功");
		assertEquals("[诗集]", names(goods, "goodsList").toString());
		assertFalse(collected("goodsCollects", "goods_id", novel));
	}

	@Test
	public void leavingTheCollectionsBeforeTheyArriveStillSaysSo() throws Exception {
		signIn(buyer);
		// The screen is created, recreated and destroyed inside the block passed with the
		// getShopCollec call name; the toast is awaited only after the screen is gone.
		leaveBeforeTheAnswer("getShopCollec", () -> {
			ActivityController<CollectsActivity> screen = Robolectric.buildActivity(CollectsActivity.class).setup();
			// recreated, the screen shows the two restored lists, not two more
			assertEquals(2, ((ViewGroup) screen.recreate().get().findViewById(R.id.content)).getChildCount());
			screen.pause().stop().destroy();
		});
		toasted("没有了");
	}
}
