/*
 * Runs the buyer and seller order screens end to end against orders seeded through Trade. Each
 * order is a JSONObject whose fields the tests change in place, status above all, before a
 * pull-to-refresh or a Trade.push makes a screen reload. Screens are opened with a trade_no extra,
 * polled with waitFor until the texts of a view show the expected label, and driven by Trade.click
 * on a labelled control. The asserts bear out these statuses: 1 unpaid, 2 paid, 3 shipped, 4
 * received and 5 cancelled. The h1500dp qualifier on the class gives every screen a 1500dp-high
 * display.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.gxb.activity.BuyerStore.started;
import static com.quamenia.gxb.activity.Trade.texts;
import static com.quamenia.gxb.activity.Trade.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.gxb.fragment.AllOrderFragment;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Buyer and seller orders (jobs G, H and the order pushes of P1) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class OrdersTest {

	/**
	 * True if the application has sent any broadcast with this action so far in the test.
	 */
	private static boolean broadcast(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(sent -> action.equals(sent.getAction()));
	}

	/**
	 * Opens an order screen for one trade number, the only extra each order detail screen here is
	 * given.
	 */
	private static <T extends Activity> T open(Class<T> screen, String tradeNo) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("trade_no", tradeNo)).setup().get();
	}

	@Test
	public void ordersHomeShowsTheTotalsAndBadgesAndOpensItsScreens() throws Exception {
		String user = Trade.signIn();
		JSONObject tea = Trade.goods(false);
		Trade.order(user, tea, 2, 2);
		Trade.order(user, tea, 1, 4);
		JSONObject unpaid = Trade.order(user, tea, 1, 1);
		OrderActivity home = Robolectric.buildActivity(OrderActivity.class).setup().get();
		View screen = home.getWindow().getDecorView();
		// Only orders past unpaid count: the first two orders give 2 + 1 = 3 items at 20.00 each,
		// so 共买到3件商品 and 60.00, while the unpaid order is left out and nothing has been sold yet.
		waitFor(() -> texts(screen).contains("共买到3件商品"));
		assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("60.00", "共卖出0件商品")));
		// A user with no shop of their own gets a toast instead of the sales screen.
		Trade.click(screen, "我卖出的");
		assertEquals("您还不是代忙网卖家", ShadowToast.getTextOfLatestToast());

		// Once the user owns goods, one order placed on them by the shop's customer shows as one
		// item sold for 20.00 on a freshly built screen.
		JSONObject mine = Trade.ownGoods(user);
		Trade.order("customer" + mine.getString("shop_id"), mine, 1, 3);
		home = Robolectric.buildActivity(OrderActivity.class).setup().get();
		View shop = home.getWindow().getDecorView();
		waitFor(() -> texts(shop).contains("共卖出1件商品"));
		assertTrue(texts(shop).contains("20.00"));
		// Each order push raises a badge: orderSubmit on the seller side and confirmSend on the
		// buyer side, each showing 1.
		Trade.push("orderSubmit", "T1");
		Trade.push("confirmSend", unpaid.getString("out_trade_no"));
		assertTrue(texts(home.findViewById(R.id.msg_seller)).equals(Collections.singletonList("1")));
		assertTrue(texts(home.findViewById(R.id.msg_buyer)).equals(Collections.singletonList("1")));
		// Marking the unpaid order paid and pushing paymentFee makes home reload, giving 4 items
		// and 80.00.
		unpaid.put("status", 2);
		Trade.push("paymentFee", unpaid.getString("out_trade_no"));
		waitFor(() -> texts(shop).contains("共买到4件商品"));
		assertTrue(texts(shop).contains("80.00"));

		// Buttons and screens are paired by index, and each click is checked against the screen at
		// the same position.
		String[] buttons = { "购物车", "我的收藏", "提现规则", "我买到的", "我卖出的" };
		Class<?>[] screens = { ShoppingCartActivity.class, CollectsActivity.class, RuleActivity.class, MyBuyerActivity.class, MySellerActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			Trade.click(shop, buttons[i]);
			started(home, screens[i]);
		}
	}

	@Test
	public void myPurchasesByStatusWithPaymentAndReceipt() throws Exception {
		String user = Trade.signIn();
		JSONObject tea = Trade.goods(false);
		JSONObject unpaid = Trade.order(user, tea, 1, 1);
		JSONObject shipped = Trade.order(user, tea, 2, 3);
		Trade.order(user, tea, 1, 4);
		MyBuyerActivity buyer = Robolectric.buildActivity(MyBuyerActivity.class).setup().get();
		View all = Trade.fragment(buyer, "allFragment");
		// The all tab lists every status; the shipped order of 2 items at 20.00 shows ￥40.00 and
		// offers 收货确认.
		waitFor(() -> texts(all).contains("收货确认"));
		assertTrue(texts(all).toString(), texts(all).containsAll(Arrays.asList("交易完成", "交易中", "待付款", "￥40.00", "金额合计（运费0.00元)")));
		// Confirming receipt sets the shipped order's status to 4, and the button leaves the list
		// after the reload.
		Trade.click(all, "收货确认");
		waitFor(() -> "已确认收货".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, shipped.getInt("status"));
		waitFor(() -> !texts(all).contains("收货确认"));

		buyer.findViewById(R.id.ing).performClick();
		View trading = Trade.fragment(buyer, "tradingFragment");
		// With the shipped order now received and the other one unpaid, the trading tab starts
		// empty; paying the unpaid order and pushing paymentFee fills it with 等待发货.
		waitFor(() -> texts(trading).contains("未查询到您的订单信息"));
		unpaid.put("status", 2);
		Trade.push("paymentFee", unpaid.getString("out_trade_no"));
		waitFor(() -> texts(trading).contains("等待发货"));

		buyer.findViewById(R.id.finish).performClick();
		View finished = Trade.fragment(buyer, "finishedFragment");
		waitFor(() -> texts(finished).contains("交易完成"));
		// Two finished orders: the one seeded at 4 and the one just received; tapping the ￥40.00
		// row opens the detail of the received order.
		assertEquals(texts(finished).toString(), 2, Collections.frequency(texts(finished), "交易完成"));
		Trade.tap(finished, "￥40.00");
		assertEquals(shipped.getString("out_trade_no"), started(buyer, TradingActivity.class).getStringExtra("trade_no"));

		// Set back to unpaid, so the waiting tab lists it with a pay button that opens
		// PaywayActivity for its trade number.
		unpaid.put("status", 1);
		buyer.findViewById(R.id.waiting).performClick();
		View notPaid = Trade.fragment(buyer, "notPayFragment");
		waitFor(() -> texts(notPaid).contains("去结算"));
		Trade.click(notPaid, "去结算");
		assertEquals(unpaid.getString("out_trade_no"), started(buyer, PaywayActivity.class).getStringExtra("trade_no"));
	}

	@Test
	public void buyerOrderDetailReceivesContactsOpensTheGoodsAndCancels() throws Exception {
		String user = Trade.signIn();
		JSONObject tea = Trade.goods(false);
		JSONObject shipped = Trade.order(user, tea, 2, 3);
		JSONObject line = shipped.getJSONArray("list").getJSONObject(0);
		// The order gets two lines, a copy of its line with nowprice 17 and then the original, so
		// the adapter has one discounted row and one plain row.
		shipped.put("list", new JSONArray().put(new JSONObject(line.toString()).put("nowprice", 17)).put(line));
		TradingActivity detail = open(TradingActivity.class, shipped.getString("out_trade_no"));
		View screen = detail.getWindow().getDecorView();
		waitFor(() -> texts(screen).contains("等待确认收货"));
		// one row view bound to the discounted line, then to the plain one: only the first is struck through
		ListView lines = (ListView) detail.findViewById(R.id.mylistView);
		View row = lines.getAdapter().getView(0, null, lines);
		int struck = ((TextView) row.findViewById(R.id.price)).getPaintFlags();
		int plain = ((TextView) lines.getAdapter().getView(1, row, lines).findViewById(R.id.price)).getPaintFlags();
		// The flags of a new TextView are the baseline, so the check turns only on the
		// strike-through bit.
		int usual = new TextView(detail).getPaintFlags();
		assertEquals(Arrays.asList(usual | Paint.STRIKE_THRU_TEXT_FLAG, usual), Arrays.asList(struck, plain));
		assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("北京市北京市东城区长安街1号", "x2", "已付金额", "￥40.00")));
		// Confirming receipt from the detail sets status 4 and also sends the
		// my_buyer_activity_refresh_action broadcast.
		Trade.click(screen, "确认收货");
		waitFor(() -> "已确认收货".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, shipped.getInt("status"));
		assertTrue(broadcast("my_buyer_activity_refresh_action"));

		// The service row opens a chat with the seller_easemob id taken from the order.
		detail.findViewById(R.id.rl_kefu).performClick();
		assertEquals(shipped.getString("seller_easemob"), started(detail, ChattingActivity.class).getStringExtra("userId"));
		Trade.click(screen, tea.getString("goods_name"));
		// The goods screen starts only after a background load, so the test waits before reading
		// the started intent.
		waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Goods goods = started(detail, GoodsDetailActivity.class).getParcelableExtra("goods");
		assertEquals(tea.getString("goods_id"), goods.goods_id);

		JSONObject unpaid = Trade.order(user, tea, 1, 1);
		TradingActivity cancel = open(TradingActivity.class, unpaid.getString("out_trade_no"));
		waitFor(() -> texts(cancel.getWindow().getDecorView()).contains("未付款"));
		// Cancelling an unpaid order sets status 5 and finishes the detail.
		Trade.click(cancel.getWindow().getDecorView(), "撤销订单");
		waitFor(() -> cancel.isFinishing());
		assertEquals(5, unpaid.getInt("status"));
	}

	@Test
	public void aRefreshedBuyerOrderDetailTakesTheButtonsOfItsNewStatus() throws Exception {
		JSONObject order = Trade.order(Trade.signIn(), Trade.goods(false), 1, 1);
		TradingActivity detail = open(TradingActivity.class, order.getString("out_trade_no"));
		View screen = detail.getWindow().getDecorView();
		PullToRefreshScrollView pull = (PullToRefreshScrollView) detail.findViewById(R.id.scrollView);
		waitFor(() -> texts(screen).contains("未付款"));
		// Each status change shows only after a pull-to-refresh reloads the order, and the labels
		// follow it: 未付款, then 等待发货, then 等待确认收货 with the submit button enabled.
		order.put("status", 2);
		pull.start();
		waitFor(() -> texts(screen).contains("等待发货"));
		detail.findViewById(R.id.navigation_btn_right).performClick();
		order.put("status", 3);
		pull.start();
		waitFor(() -> texts(screen).contains("等待确认收货"));
		assertTrue(detail.findViewById(R.id.tijiao).isEnabled());
		Trade.click(screen, "确认收货");
		waitFor(() -> order.getInt("status") == 4);
		// Unlike cancelling, confirming receipt leaves the detail open.
		assertTrue(!detail.isFinishing());
	}

	@Test
	public void orderDetailsWithoutATotalStillOpen() throws Exception {
		// With total_fee set to JSON null, each of the three detail screens must still load and
		// show the trade number.
		JSONObject order = Trade.order(Trade.signIn(), Trade.goods(false), 1, 1).put("total_fee", JSONObject.NULL);
		for (Class<? extends Activity> screen : Arrays.asList(TradingDetailActivity.class, TradingActivity.class, TraddingSellerActivity.class)) {
			View page = open(screen, order.getString("out_trade_no")).getWindow().getDecorView();
			waitFor(() -> texts(page).contains(order.getString("out_trade_no")));
		}
	}

	@Test
	public void mySalesPagedAndShippedFromTheListAndTheDetail() throws Exception {
		JSONObject mine = Trade.ownGoods(Trade.signIn());
		// Sets the number of the goods' first type to 100 before twelve orders are placed on it.
		mine.getJSONArray("type").getJSONObject(0).put("number", 100);
		String customer = "customer" + mine.getString("shop_id");
		List<JSONObject> paid = new ArrayList<JSONObject>();
		for (int i = 0; i < 11; i++) {
			paid.add(Trade.order(customer, mine, 1, 2));
		}
		JSONObject unpaid = Trade.order(customer, mine, 2, 1);
		MySellerActivity sales = Robolectric.buildActivity(MySellerActivity.class).setup().get();
		AllOrderFragment fragment = ReflectionHelpers.getField(sales, "allFragment");
		List<?> rows = ReflectionHelpers.getField(fragment, "list");
		View all = fragment.getView();
		waitFor(() -> texts(all).contains("确认发货"));
		// Paging goes by 10: the first load shows 10 of the 12 orders, one more load brings all
		// 12, and a further load finds none and shows the toast 没有了.
		assertEquals(10, rows.size());
		fragment.loadOrders(false);
		waitFor(() -> rows.size() == 12);
		fragment.loadOrders(false);
		waitFor(() -> "没有了".equals(ShadowToast.getTextOfLatestToast()));

		// The first 确认发货 on the list belongs to the newest paid order, paid.get(10), which becomes
		// 3 and shows 等待收货. The unpaid order's 待付款 opens PriceEditActivity, and tapping its trade
		// number opens the seller detail.
		Trade.click(all, "确认发货");
		waitFor(() -> "已确认发货".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, paid.get(10).getInt("status"));
		assertTrue(texts(all).contains("等待收货"));
		Trade.click(all, "待付款");
		Intent price = started(sales, PriceEditActivity.class);
		assertEquals(unpaid.getString("out_trade_no"), price.getStringExtra("trade_no"));
		Trade.tap(all, unpaid.getString("out_trade_no"));
		assertEquals(unpaid.getString("out_trade_no"), started(sales, TraddingSellerActivity.class).getStringExtra("trade_no"));

		// Shipping paid.get(9) from its detail finishes the detail, and after the reload the list
		// shows 等待收货 twice.
		TraddingSellerActivity detail = open(TraddingSellerActivity.class, paid.get(9).getString("out_trade_no"));
		waitFor(() -> texts(detail.getWindow().getDecorView()).contains("确认发货"));
		Trade.click(detail.getWindow().getDecorView(), "确认发货");
		waitFor(() -> detail.isFinishing());
		assertEquals(3, paid.get(9).getInt("status"));
		waitFor(() -> Collections.frequency(texts(all), "等待收货") == 2);
	}

	@Test
	public void changeAnUnpaidOrdersDeliveryFeeThenItsPriceNotBelowIt() throws Exception {
		JSONObject mine = Trade.ownGoods(Trade.signIn());
		JSONObject unpaid = Trade.order("customer" + mine.getString("shop_id"), mine, 2, 1);
		// The buyer's detail is kept open to check later that the seller's price change reaches it
		// through a push.
		View buyer = open(TradingDetailActivity.class, unpaid.getString("out_trade_no")).getWindow().getDecorView();
		waitFor(() -> texts(buyer).contains("￥40.00"));
		TraddingSellerActivity detail = open(TraddingSellerActivity.class, unpaid.getString("out_trade_no"));
		View screen = detail.getWindow().getDecorView();
		waitFor(() -> texts(screen).contains("改价"));
		// A fee of 5 on the 40.00 order gives total_fee 45.00. The edit screen's result is then
		// handed back to the seller detail by hand, which shows ￥45.00, ￥40.00 and ￥5.00.
		detail.findViewById(R.id.yunfei_eidt).performClick();
		Intent edit = started(detail, DelieveryEditActivity.class);
		DelieveryEditActivity fee = Robolectric.buildActivity(DelieveryEditActivity.class, edit).setup().get();
		((EditText) fee.findViewById(R.id.fee)).setText("5");
		Trade.click(fee.getWindow().getDecorView(), "确定");
		waitFor(() -> fee.isFinishing());
		assertEquals("45.00", unpaid.getString("total_fee"));
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(fee).getResultIntent());
		assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("￥45.00", "￥40.00", "￥5.00")));

		MySellerActivity sales = Robolectric.buildActivity(MySellerActivity.class).setup().get();
		View all = Trade.fragment(sales, "allFragment");
		waitFor(() -> texts(all).contains("待付款"));
		Trade.click(all, "待付款");
		PriceEditActivity price = Robolectric.buildActivity(PriceEditActivity.class, started(sales, PriceEditActivity.class)).setup().get();
		((EditText) price.findViewById(R.id.name)).setText(".");
		Trade.click(price.getWindow().getDecorView(), "确定");
		assertEquals("应付金额不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) price.findViewById(R.id.name)).setText("3");
		Trade.click(price.getWindow().getDecorView(), "确定");
		assertEquals("应付金额不能小于运费", ShadowToast.getTextOfLatestToast());
		((EditText) price.findViewById(R.id.name)).setText("30");
		Trade.click(price.getWindow().getDecorView(), "确定");
		waitFor(() -> price.isFinishing());
		assertEquals("30.00", unpaid.getString("total_fee"));
		assertEquals("40.00", unpaid.getString("old_total_fee"));
		waitFor(() -> texts(all).contains("￥30.00"));
		// The buyer's detail changes only after the updateFee push, and then shows ￥30.00 next to
		// ￥40.00.
		Trade.push("updateFee", unpaid.getString("out_trade_no"));
		waitFor(() -> texts(buyer).contains("￥30.00"));
		assertTrue(texts(buyer).contains("￥40.00"));

		// paid, the seller's detail no longer offers fee and price changes
		unpaid.put("status", 2);
		Trade.push("paymentFee", unpaid.getString("out_trade_no"));
		waitFor(() -> texts(screen).contains("确认发货"));
		// Once the order is paid, the fee edit control is hidden and the right navigation button
		// starts no screen.
		assertTrue(!detail.findViewById(R.id.yunfei_eidt).isShown());
		detail.findViewById(R.id.navigation_btn_right).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
