/*
 * Checks a shop's page and a goods page against shop and goods rows put into the backend through
 * BuyerStore helpers. Setup points the location at Guangzhou and creates one shop there. Each test
 * then opens pages with Robolectric from Shop and Goods beans built from those rows. Assertions
 * read the visible texts joined with bars, the intents a page starts, toasts, and fields of the
 * page's adapter.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.gxb.activity.BuyerStore.awaitStarted;
import static com.quamenia.gxb.activity.BuyerStore.goods;
import static com.quamenia.gxb.activity.BuyerStore.goodsBean;
import static com.quamenia.gxb.activity.BuyerStore.idleUntil;
import static com.quamenia.gxb.activity.BuyerStore.idleUntilListed;
import static com.quamenia.gxb.activity.BuyerStore.lookIn;
import static com.quamenia.gxb.activity.BuyerStore.promote;
import static com.quamenia.gxb.activity.BuyerStore.shop;
import static com.quamenia.gxb.activity.BuyerStore.shopBean;
import static com.quamenia.gxb.activity.BuyerStore.signIn;
import static com.quamenia.gxb.activity.BuyerStore.started;
import static com.quamenia.gxb.activity.BuyerStore.texts;
import static com.quamenia.gxb.activity.BuyerStore.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Shop;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** C1-C6 and M: a shop's page with its goods, introduction, map, phone and chat; a goods page; sharing. */
@RunWith(RobolectricTestRunner.class)
public class ShopAndGoodsPageTest {

	/**
	 * The location and the shop share these coordinates, and the map test expects them back
	 * unchanged.
	 */
	private static final double LAT = 23.129, LNG = 113.264;
	private JSONObject shop;

	@Before
	public void putAShopInGuangzhou() throws Exception {
		lookIn("广州市", "全城", LAT, LNG);
		// Marked hot and new; the page shows the hot badge but hides the recommend one.
		shop = shop("天河鞋城", "广州市", "天河区", LAT, LNG, 800).put("is_hot", 1).put("is_new", 1);
	}

	@After
	public void signOut() {
		BuyerStore.signOut();
	}

	private static ShopActivity open(Shop shop) {
		return Robolectric.buildActivity(ShopActivity.class, new Intent().putExtra("shop", shop)).setup().get();
	}

	/**
	 * With a null shop the goods page gets no shop extra, and the seller's name appears only after
	 * idling. With a shop it acts as opened from that shop, where entering the shop just finishes
	 * the page.
	 */
	private static GoodsDetailActivity open(Goods goods, Shop shop) {
		Intent intent = new Intent().putExtra("goods", goods);
		return Robolectric.buildActivity(GoodsDetailActivity.class, shop == null ? intent : intent.putExtra("shop", shop))
				.setup().get();
	}

	@Test
	public void shopPageShowsTheShopAndItsGoodsOnSaleAndATapOpensOne() throws Exception {
		// Four goods: a 300 pair on a running 9 offer, an 80 pair at full price, one taken off
		// sale, and a 500 pair whose offer has not started; only three are listed, which is what
		// idleUntilListed waits for.
		promote(goods(shop, "皮鞋", 300), 9, -60, 3600);
		goods(shop, "布鞋", 80);
		goods(shop, "旧鞋", 10).put("is_sale", 0);
		promote(goods(shop, "雪地靴", 500), 9, 3600, 7200);
		ShopActivity page = open(shopBean(shop));
		idleUntilListed(page, "goodsList", 3);
		String header = texts(((PullToRefreshBase<?>) page.findViewById(R.id.list)).getRefreshableView());
		// The header joins the lowest discount (全场 9.0折起), the name, the distance 800m, the
		// address, the introduction and the phone.
		assertTrue(header, header.contains("全场 9.0折起|天河鞋城|800m|广州市天河区天河鞋城路1号|天河鞋城的介绍|01088886666|"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.is_hot).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.is_limit).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.is_recommend).getVisibility());
		ListView rows = (ListView) ((PullToRefreshBase<?>) page.findViewById(R.id.list)).getRefreshableView();
		// Each row holds two goods, so row 0 carries 皮鞋 and 布鞋; idling runs whatever the binding
		// posted before the texts are read.
		View row = ((ShopActivity.GoodsAdapter) ReflectionHelpers.getField(page, "adapter")).getView(0, null, rows);
		shadowOf(Looper.getMainLooper()).idle();
		// The offer price is 300 × 0.9 = 270.00, shown beside the full 300.00 and followed by one
		// free field, the countdown. 布鞋 has no offer, so only its price shows.
		assertTrue(texts(row), texts(row).matches("皮鞋\\|￥270.00\\|￥300.00\\|[^|]*\\|布鞋\\|￥80.00\\|"));
		// The row's second image opens the second goods, 布鞋, and passes the shop along with it.
		row.findViewById(R.id.goods_image1).performClick();
		Intent detail = started(page, GoodsDetailActivity.class);
		assertEquals("布鞋", ((Goods) detail.getParcelableExtra("goods")).goods_name);
		assertEquals("天河鞋城", ((Shop) detail.getParcelableExtra("shop")).shop_name);
		// the same row view bound to the boots whose offer has not started: both prices, no countdown
		row = ((ShopActivity.GoodsAdapter) ReflectionHelpers.getField(page, "adapter")).getView(1, row, rows);
		// 500 × 0.9 = 450.00 beside 500.00, with no second goods in this row.
		assertEquals("雪地靴|￥450.00|￥500.00|", texts(row));
	}

	@Test
	public void introductionShowsTheTextAndOpeningHoursOrTheLazyOwnersLine() throws Exception {
		ShopActivity page = open(shopBean(shop));
		page.findViewById(R.id.des).performClick();
		ShopIntroductionActivity intro = Robolectric.buildActivity(ShopIntroductionActivity.class,
				started(page, ShopIntroductionActivity.class)).setup().get();
		assertTrue(texts(intro.getWindow().getDecorView()),
				texts(intro.getWindow().getDecorView()).contains("天河鞋城|营业时间：09:00:00 - 21:00:00|天河鞋城的介绍|"));
		// An empty Introduction makes the screen fall back to the line saying the owner wrote
		// nothing.
		shop.put("Introduction", "");
		intro = Robolectric.buildActivity(ShopIntroductionActivity.class, new Intent().putExtra("shop", shopBean(shop)))
				.setup().get();
		assertTrue(texts(intro.getWindow().getDecorView()).contains("这家店老板很懒，什么也没写|"));
	}

	@Test
	public void mapRowShowsTheShopOnTheMap() throws Exception {
		ShopActivity page = open(shopBean(shop));
		page.findViewById(R.id.show_map).performClick();
		Shop onMap = started(page, MapActivity.class).getParcelableExtra("shop");
		// Latitude comes back as stored in the row, and longitude as the LNG the shop was created
		// with.
		assertEquals(shop.getDouble("latitude"), onMap.lat, 1e-9);
		assertEquals(LNG, onMap.lng, 1e-9);
	}

	@Test
	public void callDialsTheShopOrSaysThereIsNoPhone() throws Exception {
		ShopActivity page = open(shopBean(shop));
		page.tel(null);
		Intent call = shadowOf(page).getNextStartedActivity();
		// A call intent straight to the shop's number, not a dial intent.
		assertEquals(Intent.ACTION_CALL + " tel:01088886666", call.getAction() + " " + call.getData());
		shop.put("telNumber", "");
		page = open(shopBean(shop));
		// An empty telNumber changes the shown number to 暂未提供联系方式, and tel() then only shows a
		// toast and starts nothing.
		assertEquals("暂未提供联系方式", ((TextView) page.findViewById(R.id.phone_number)).getText().toString());
		page.tel(null);
		assertEquals("没有提供电话哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	@Test
	public void contactOpensTheChatWithTheShopsOwnerUnlessNotSignedInOrOwnShopOrNoChatId() throws Exception {
		Shop bean = shopBean(shop);
		ShopActivity page = open(bean);
		// When signed out, contacting the owner starts the login screen instead of a chat.
		page.contactOwner(null);
		started(page, UserLoginActivity.class);
		signIn(user("买家"));
		page.contactOwner(null);
		Intent chat = started(page, ChattingActivity.class);
		// Signed in as a buyer, the chat opens with the shop's easemob id and chatType 1.
		assertEquals(shop.getString("easemob") + " 1", chat.getStringExtra("userId") + " " + chat.getIntExtra("chatType", 0));

		// Signing in under the shop's own easemob id counts as the owner: a toast appears and no
		// screen starts.
		signIn(new JSONObject().put("easemob", shop.getString("easemob")));
		page.contactOwner(null);
		assertEquals("不能操作自己的商品", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());

		signIn(user("买家"));
		// With no chat id on the bean, the page sends a text message to the shop's phone instead,
		// and the test has to wait for it to be sent.
		bean.easemob = "";
		open(bean).contactOwner(null);
		idleUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		assertEquals("01088886666", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
	}

	@Test
	public void goodsPageShowsPricesCountsDownToTheFullPriceNamesTheSellerAndEntersTheShop() throws Exception {
		JSONObject boots = goods(shop, "靴子", 200);
		// An 8 offer on 200 shows 160.00, 200.00 and 8.0折 at first, and it ends a few seconds
		// after the page opens.
		promote(boots, 8, -60, 3);
		GoodsDetailActivity detail = open(goodsBean(boots), null);
		String shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("￥160.00|￥200.00|8.0折|"));
		idleUntil(() -> texts(detail.getWindow().getDecorView()).contains("天河鞋城老板|"));
		// Four seconds of looper time go past the end of the offer, leaving only the full price.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		shown = texts(detail.getWindow().getDecorView());
		assertTrue(shown, shown.contains("|￥200.00|") && !shown.contains("￥160.00") && !shown.contains("8.0折|"));

		signIn(user("买家"));
		// As a signed-in buyer, addPart opens a popup window whose grid lists the models; the
		// first is 标准.
		detail.addPart(detail.findViewById(R.id.name));
		GridView models = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.gridView);
		assertEquals("标准|", texts(models.getAdapter().getView(0, null, models)));
		shop.put("shop_ad", new JSONArray()); // a shop without photos is entered too
		detail.enterShop(null);
		Shop entered = awaitStarted(detail, ShopActivity.class).getParcelableExtra("shop");
		assertEquals("天河鞋城", entered.shop_name);
		// Opened with the shop it came from, the goods page closes on enterShop instead of
		// starting another shop page.
		GoodsDetailActivity fromShop = open(goodsBean(boots), entered);
		fromShop.enterShop(null);
		assertTrue(fromShop.isFinishing());
	}

	@Test
	public void goodsPageCountdownTakesAnHourOffOnlyWhenMinutesAndSecondsAreOut() throws Exception {
		JSONObject boots = goods(shop, "雨靴", 90);
		// 3610 s is 1:00:10. After 15 s it is 3595 s, shown as 00:59:55, so the hour drops only
		// once the minutes and seconds run out. The regex allows any seconds up to 59 because
		// ticks can lag.
		promote(boots, 8, -60, 3610);
		GoodsDetailActivity detail = open(goodsBean(boots), null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		String shown = texts(detail.findViewById(R.id.time));
		assertTrue(shown, shown.matches("0\\|0\\|:\\|5\\|9\\|:\\|[0-5]\\|\\d\\|"));
	}

	@Test
	public void sharingAShopOrGoodsAnswersWithTheAppsMessageForAMissingApp() throws Exception {
		ShopActivity page = open(shopBean(shop));
		page.shopShare(null);
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, started(page, ShareActivity.class))
				.setup().get();
		share.wechat_space(null);
		assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
		share.q_zone(null);
		// The space-zone share gives the same error text as the plain share screen, two trailing
		// spaces included.
		assertEquals("分享错误  ", ShadowToast.getTextOfLatestToast());
		GoodsDetailActivity detail = open(goodsBean(goods(shop, "拖鞋", 20)), null);
		detail.share(null);
		// Sharing from the goods page passes the goods itself to ShareActivity.
		assertEquals("拖鞋", ((Goods) started(detail, ShareActivity.class).getParcelableExtra("goods")).goods_name);
	}
}
