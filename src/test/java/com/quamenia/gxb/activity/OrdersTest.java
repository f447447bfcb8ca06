package com.quamenia.gxb.activity;

import static com.quamenia.gxb.activity.Trade.server;
import static com.quamenia.gxb.activity.Trade.started;
import static com.quamenia.gxb.activity.Trade.texts;
import static com.quamenia.gxb.activity.Trade.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.quamenia.R;
import com.quamenia.utils.PreferenceUtils;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Buyer and seller orders (jobs G, H and the order pushes of P1) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class OrdersTest {

	private static boolean broadcast(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(sent -> action.equals(sent.getAction()));
	}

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
		waitFor(() -> texts(screen).contains("共买到3件商品"));
		assertTrue(texts(screen).toString(), texts(screen).containsAll(Arrays.asList("60.00", "共卖出0件商品")));
		Trade.click(screen, "我卖出的");
		assertEquals("您还不是代忙网卖家", ShadowToast.getTextOfLatestToast());

		JSONObject mine = Trade.ownGoods(user);
		Trade.order("customer" + mine.getString("shop_id"), mine, 1, 3);
		home = Robolectric.buildActivity(OrderActivity.class).setup().get();
		View shop = home.getWindow().getDecorView();
		waitFor(() -> texts(shop).contains("共卖出1件商品"));
		assertTrue(texts(shop).contains("20.00"));
		Trade.push("orderSubmit", "T1");
		Trade.push("confirmSend", unpaid.getString("out_trade_no"));
		assertTrue(texts(home.findViewById(R.id.msg_seller)).equals(Collections.singletonList("1")));
		assertTrue(texts(home.findViewById(R.id.msg_buyer)).equals(Collections.singletonList("1")));
		unpaid.put("status", 2);
		Trade.push("paymentFee", unpaid.getString("out_trade_no"));
		waitFor(() -> texts(shop).contains("共买到4件商品"));
		assertTrue(texts(shop).contains("80.00"));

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
		waitFor(() -> texts(all).contains("收货确认"));
		assertTrue(texts(all).toString(), texts(all).containsAll(Arrays.asList("交易完成", "交易中", "待付款", "￥40.00", "金额合计（运费0.00元)")));
		Trade.click(all, "收货确认");
		waitFor(() -> "已确认收货".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(4, shipped.getInt("status"));
		waitFor(() -> !texts(all).contains("收货确认"));

		buyer.findViewById(R.id.ing).performClick();
		View trading = Trade.fragment(buyer, "tradingFragment");
		waitFor(() -> texts(trading).contains("未查询到您的订单信息"));
		unpaid.put("status", 2);
		Trade.push("paymentFee", unpaid.getString("out_trade_no"));
		waitFor(() -> texts(trading).contains("等待发货"));

		buyer.findViewById(R.id.finish).performClick();
		View finished = Trade.fragment(buyer, "finishedFragment");
		waitFor(() -> texts(finished).contains("交易完成"));
		assertEquals(texts(finished).toString(), 2, Collections.frequency(texts(finished), "交易完成"));
		Trade.tap(finished, "￥40.00");
		assertEquals(shipped.getString("out_trade_no"), started(buyer, TradingActivity.class).getStringExtra("trade_no"));

		unpaid.put("status", 1);
		buyer.findViewById(R.id.waiting).performClick();
		View notPaid = Trade.fragment(buyer, "notPayFragment");
		waitFor(() -> texts(notPaid).contains("去结算"));
		Trade.click(notPaid, "去结算");
		assertEquals(unpaid.getString("out_trade_no"), started(buyer, PaywayActivity.class).getStringExtra("trade_no"));
	}
}
