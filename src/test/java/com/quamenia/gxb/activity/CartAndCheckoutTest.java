/*
 * Drives the cart, checkout, payment and address screens through Robolectric and checks each
 * outcome in the backend tables reached through server(). Each test signs a user in with
 * Trade.signIn(), seeds goods, cart lines, orders or addresses with Trade helpers, then builds the
 * activity under test and waits with waitFor for the asynchronous loads to show. The JSONObjects
 * the helpers return are the rows the backend keeps, so assertions read updates straight off them
 * without fetching again. started(...) takes the intent an activity launched, and several tests
 * feed it into the next activity to follow a flow across screens.
 */
package com.quamenia.gxb.activity;

import static com.quamenia.gxb.activity.Trade.server;
import static com.quamenia.gxb.activity.BuyerStore.started;
import static com.quamenia.gxb.activity.Trade.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quamenia.R;
import com.quamenia.bean.Address;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.bean.ShopCart;
import com.quamenia.datahelper.ShopCartHelper;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cart, checkout, payment and delivery addresses (jobs E, F and I) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class CartAndCheckoutTest {

	/**
	 * Builds and runs the goods page to resumed for one Goods bean passed as the "goods" extra;
	 * each call makes a new activity, so changes to the bean show only on the next call.
	 */
	private static GoodsDetailActivity goodsPage(Goods goods) {
		return Robolectric.buildActivity(GoodsDetailActivity.class, new Intent().putExtra("goods", goods)).setup().get();
	}

	/** Picks a model in the goods page's popup, adds one to the count and submits. */
	private static void choose(int model) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = popup.getContentView();
		GridView grid = (GridView) content.findViewById(R.id.gridView);
		// The size cell is a view the adapter builds fresh, not the one on screen, so the click
		// counts only through the listener the adapter attaches; plus then raises the count from
		// its default, which later asserts read as 2.
		grid.getAdapter().getView(model, null, grid).findViewById(R.id.size).performClick();
		content.findViewById(R.id.plus).performClick();
		content.findViewById(R.id.submit).performClick();
	}

	/**
	 * First tap signed out opens the login screen, the second as owner of the goods is refused,
	 * the third on a fresh bean adds a line to the cart.
	 */
	@Test
	public void addToCartFromTheGoodsPage() throws Exception {
		JSONObject row = Trade.goods(true);
		Goods goods = Trade.bean(row);
		// Clearing the stored account leaves the page with no signed-in user, which is what sends
		// the tap to UserLoginActivity.
		PreferenceUtils.getInstance().setEasemob("");
		GoodsDetailActivity page = goodsPage(goods);
		Trade.click(page.getWindow().getDecorView(), "加入购物车");
		started(page, UserLoginActivity.class);

		String user = Trade.signIn();
		// Making the signed-in user the goods' owner triggers the own-goods refusal; the bean is
		// rebuilt from row afterwards so the next page sees the real owner again.
		goods.easemob = user;
		page = goodsPage(goods);
		Trade.click(page.getWindow().getDecorView(), "加入购物车");
		assertEquals("不能操作自己的商品", ShadowToast.getTextOfLatestToast());

		goods = Trade.bean(row);
		page = goodsPage(goods);
		Trade.click(page.getWindow().getDecorView(), "加入购物车");
		choose(0);
		// The add request runs off the main thread, so the success toast is polled for before the
		// cart row is read.
		waitFor(() -> "加入购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("加入购物车成功", ShadowToast.getTextOfLatestToast());
		JSONObject line = server().find("carts", "easemob", user);
		// The count is 2 because choose clicks plus once; type_id must match the first model, the
		// one choose(0) picked.
		assertEquals(2, line.getInt("count_no"));
		assertEquals(row.getJSONArray("type").getJSONObject(0).getString("id"), line.getString("type_id"));
	}

	/**
	 * Two models of the discounted tea and one line of other goods give two shop groups, which
	 * exercise the one-shop-per-checkout rule, count changes, deletion and the totals.
	 */
	@Test
	public void theCartByShopWithCountsDeletionTotalsAndCheckout() throws Exception {
		String user = Trade.signIn();
		JSONObject tea = Trade.goods(true);
		JSONObject other = Trade.goods(false);
		JSONObject big = Trade.cartLine(user, tea, 0, 1);
		JSONObject small = Trade.cartLine(user, tea, 1, 1);
		Trade.cartLine(user, other, 0, 3);
		// Shop rows are found by their visible title, which the list builds as the prefix plus the
		// shop id.
		String teaShop = "小店" + tea.getString("shop_id");
		String otherShop = "小店" + other.getString("shop_id");
		ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class).setup().get();
		View screen = cart.getWindow().getDecorView();
		waitFor(() -> Trade.texts(screen).contains(other.getString("goods_name")));
		View teaItem = Trade.row(Trade.row(screen, teaShop), "大包").findViewById(R.id.cb_item);
		// Two clicks select and then clear the tea item, so the only selection left is the other
		// shop's item once the next line runs.
		teaItem.performClick();
		teaItem.performClick();
		Trade.row(Trade.row(screen, otherShop), "大包").findViewById(R.id.cb_item).performClick();
		// Selecting tea while another shop's item is selected is refused with a toast, leaving tea
		// unselected, which is why the tea shop's checkout then asks for a selection.
		teaItem.performClick();
		assertEquals("不是同一家店铺的商品不能一起结算", ShadowToast.getTextOfLatestToast());
		Trade.row(screen, teaShop).findViewById(R.id.submit).performClick();
		assertEquals("请选择要结算的商品", ShadowToast.getTextOfLatestToast());
		// a refresh drops the selection the rows no longer show
		((PullToRefreshListView) cart.findViewById(R.id.listView)).start();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> Trade.texts(screen).contains(other.getString("goods_name")));
		Trade.row(screen, otherShop).findViewById(R.id.submit).performClick();
		// After the refresh, the other shop's earlier selection is gone, so its checkout starts no
		// activity.
		assertNull(shadowOf(cart).getNextStartedActivity());

		Trade.row(Trade.row(screen, teaShop), "大包").findViewById(R.id.plus).performClick();
		waitFor(() -> server().find("carts", "id", big.getString("id")).getInt("count_no") == 2);
		// big is the backend's own row, so the count written by the plus request shows on it
		// directly.
		assertEquals(2, big.getInt("count_no"));

		Trade.row(Trade.row(screen, teaShop), "小包").findViewById(R.id.delete).performClick();
		// The dialog's second text is its message; the first is taken by the dialog's title or
		// another view ahead of it.
		assertEquals("要从购物车中删除这件商品吗?", Trade.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(1));
		ShadowDialog.getLatestDialog().findViewById(R.id.comfirm).performClick();
		waitFor(() -> !server().table("carts").contains(small));
		assertTrue(!server().table("carts").contains(small));

		Trade.row(screen, teaShop).findViewById(R.id.cb_all).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With the small model deleted, cb_all selects only the large line, now count 2, and the
		// shop total becomes ￥34.00, which also shows that one unit of that model is 17.
		assertEquals("￥34.00", ((TextView) Trade.row(screen, teaShop).findViewById(R.id.total_money)).getText().toString());
		Trade.row(screen, otherShop).findViewById(R.id.cb_all).performClick();
		assertEquals("不是同一家店铺的商铺不能合并结算", ShadowToast.getTextOfLatestToast());
		// the list rebinds the tea row for the other shop, of as many goods, and back, as scrolling does
		View teaRow = Trade.row(screen, teaShop);
		ListView shops = (ListView) teaRow.getParent();
		int teaAt = shops.getPositionForView(teaRow);
		// Rebinding the tea row's view at the other shop's position checks that the adapter clears
		// the total and drops the count from the button when a reused view shows a shop with
		// nothing selected; the next getView restores the tea binding before the checkout tap.
		shops.getAdapter().getView(shops.getPositionForView(Trade.row(screen, otherShop)), teaRow, shops);
		assertEquals("|去结算", ((TextView) teaRow.findViewById(R.id.total_money)).getText() + "|"
				+ ((TextView) teaRow.findViewById(R.id.submit)).getText());
		shops.getAdapter().getView(teaAt, teaRow, shops);

		// The button label carries the selected quantity, 2 units of the one large line, which
		// must match totalNumber below while selectList holds one line.
		Trade.click(Trade.row(screen, teaShop), "去结算(2)");
		Intent confirm = started(cart, OrderConfirmActivity.class);
		// The confirm screen receives the seller's account as the prefix "seller" plus the shop
		// id, the total 34.0 and only the selected cart line.
		assertEquals("seller" + tea.getString("shop_id"), confirm.getStringExtra("easemob"));
		assertEquals(34.0, confirm.getDoubleExtra("totalMoney", 0), 0.001);
		assertEquals(2, confirm.getIntExtra("totalNumber", 0));
		ArrayList<GoodsCarts> chosen = confirm.getParcelableArrayListExtra("selectList");
		assertEquals(big.getString("id"), chosen.get(0).id);
		assertEquals(1, chosen.size());
	}

	/**
	 * A cart order from one shop with a discounted and an undiscounted item is confirmed against
	 * the default address and becomes an unpaid order.
	 */
	@Test
	public void confirmACartOrderWithTheDefaultAddress() throws Exception {
		String user = Trade.signIn();
		JSONObject tea = Trade.goods(true);
		Trade.address(user);
		JSONObject line = Trade.cartLine(user, tea, 0, 2);
		// an undiscounted item of the same shop, listed after the discounted one
		JSONObject plain = Trade.goods(false).put("shop_id", tea.getString("shop_id"));
		Trade.cartLine(user, plain, 0, 1);
		// The shop group is fetched and parsed the way the cart screen would, so the confirm
		// screen gets the same ShopCart list it would get from the cart; 54.0 and 3 are passed in
		// by the test, not computed by the screen.
		JSONObject getCart = new JSONObject().put("transCode", "getShopCart").put("data", new JSONObject().put("easemob", user).put("pages", 1));
		ShopCart shop = ShopCartHelper.listParserCarts(new JSONObject(Tools.doHttpPost(getCart))).get(0);
		OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class, new Intent().putExtra("easemob", shop.easemob)
				.putExtra("shopName", shop.shop_name).putExtra("selectList", shop.list).putExtra("totalMoney", 54.0)
				.putExtra("totalNumber", 3)).setup().get();
		View screen = confirm.getWindow().getDecorView();
		waitFor(() -> Trade.texts(screen).contains("王五"));
		assertTrue(Trade.texts(screen).toString(), Trade.texts(screen).contains("北京市北京市东城区长安街1号"));
		assertTrue(Trade.texts(screen).contains("￥54.00"));
		// one row view reused for each item, as the list does: only the discounted price is struck through
		ListView items = (ListView) confirm.findViewById(R.id.mylistView);
		List<Integer> struck = new ArrayList<Integer>();
		View row = null;
		// Passing the previous row back as convertView makes the adapter rebind one view for every
		// item, so a strike-through left over from the discounted row would show on the plain one.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			row = items.getAdapter().getView(i, row, items);
			struck.add(((TextView) row.findViewById(R.id.price)).getPaintFlags() & (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG));
		}
		// Masking keeps only the strike and anti-alias bits; the first row must have both, the
		// second only anti-alias, proving the adapter clears the strike flag it set before.
		assertEquals(Arrays.asList(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG), struck);

		((EditText) confirm.findViewById(R.id.remark)).setText("请敲门");
		Trade.click(screen, "提交订单");
		waitFor(() -> confirm.isFinishing());
		assertEquals("提交订单成功", ShadowToast.getTextOfLatestToast());
		// The order is found by the trade number the confirm screen hands to
		// TradingDetailActivity; status 1 and total_fee "54.00" show the passed total was stored
		// with two decimals.
		JSONObject order = server().find("orders", "out_trade_no", started(confirm, TradingDetailActivity.class).getStringExtra("trade_no"));
		assertEquals(1, order.getInt("status"));
		assertEquals("54.00", order.getString("total_fee"));
		assertEquals("请敲门", order.getString("introduction"));
		assertEquals("王五", order.getJSONObject("consigneeAddress").getString("linkman"));
		assertEquals("seed/banner4.png", order.getJSONArray("list").getJSONObject(0).getString("goods_url"));
		// Submitting removes the ordered line from the cart table.
		assertTrue(!server().table("carts").contains(line));
		// The first model's stock is read after the order, confirming that the ordered count of 2
		// was taken off it.
		assertEquals(3, tea.getJSONArray("type").getJSONObject(0).getInt("number"));
	}

	/**
	 * Buying one item straight from the goods page checks the popup's stock and empty-count rules,
	 * then a pickup order paid on delivery that needs no address.
	 */
	@Test
	public void buyOneItemNowForPickupAndPaymentOnDelivery() throws Exception {
		String user = Trade.signIn();
		JSONObject tea = Trade.goods(true);
		GoodsDetailActivity page = goodsPage(Trade.bean(tea));
		Trade.click(page.getWindow().getDecorView(), "立即购买");
		// Model 1 with the count raised by plus exceeds its stock, so the popup stays open with a
		// toast instead of starting checkout.
		choose(1);
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		View popup = window.getContentView();
		EditText count = (EditText) popup.findViewById(R.id.et_number);
		// An empty count is refused on submit; plus on an empty field starts again from 1 rather
		// than failing to parse.
		count.setText("");
		popup.findViewById(R.id.submit).performClick();
		assertEquals("请输入购买数量", ShadowToast.getTextOfLatestToast());
		popup.findViewById(R.id.plus).performClick();
		assertEquals("1", count.getText().toString());
		Trade.click(page.getWindow().getDecorView(), "立即购买");
		// The second tap reopens the popup, so choose(0) again finds a fresh popup; the started
		// intent is then used to build the confirm screen.
		choose(0);
		SingleOrderComfirmActivity confirm = Robolectric.buildActivity(SingleOrderComfirmActivity.class,
				started(page, SingleOrderComfirmActivity.class)).setup().get();
		View screen = confirm.getWindow().getDecorView();
		// With no default address for this user, the screen shows the prompt to set one, and
		// submitting with seller delivery is refused with the same text.
		waitFor(() -> Trade.texts(screen).contains("请设置收货地址"));
		assertTrue(Trade.texts(screen).contains("￥34.00"));
		Trade.click(screen, "提交订单");
		assertEquals("请设置收货地址", ShadowToast.getTextOfLatestToast());

		// Choosing self pickup in the delivery popup lifts the address requirement, which the
		// submit below relies on.
		confirm.findViewById(R.id.send_way).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.self_send).performClick();
		Trade.click(screen, "货到付款");
		Trade.click(screen, "提交订单");
		waitFor(() -> confirm.isFinishing());
		JSONObject order = server().find("orders", "out_trade_no", started(confirm, TradingDetailActivity.class).getStringExtra("trade_no"));
		// Payment on delivery creates the order at status 2 with delivery_type 0 and no consignee
		// address, unlike the status 1 of the paid flow.
		assertEquals(2, order.getInt("status"));
		assertEquals(0, order.getInt("delivery_type"));
		assertTrue(!order.has("consigneeAddress"));
		assertEquals(user, order.getString("buyer_easemob"));
		assertEquals("seed/banner4.png", order.getJSONArray("list").getJSONObject(0).getString("goods_url"));
	}

	/**
	 * Opens an order's detail screen as if paying now and returns once its trade number is shown,
	 * which marks the order loaded.
	 */
	private static TradingDetailActivity orderPage(JSONObject order) throws Exception {
		TradingDetailActivity page = Robolectric.buildActivity(TradingDetailActivity.class,
				new Intent().putExtra("trade_no", order.getString("out_trade_no")).putExtra("is_pay_now", 1)).setup().get();
		waitFor(() -> Trade.texts(page.getWindow().getDecorView()).contains(order.getString("out_trade_no")));
		return page;
	}

	/**
	 * The third and fourth arguments of Trade.order act as count and status: count 1 at status 2
	 * shows awaiting shipment, count 2 at status 1 shows unpaid at ￥40.00.
	 */
	@Test
	public void theNewOrderShowsAndCanBeCancelled() throws Exception {
		String user = Trade.signIn();
		JSONObject tea = Trade.goods(false);
		JSONObject paid = Trade.order(user, tea, 1, 2);
		assertTrue(Trade.texts(orderPage(paid).getWindow().getDecorView()).contains("等待发货"));

		JSONObject order = Trade.order(user, tea, 2, 1);
		TradingDetailActivity page = orderPage(order);
		List<String> texts = Trade.texts(page.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("未付款", "撤销订单", "结算", "王五", "卖家配送", "￥40.00")));
		// Stock of the first model drops to 2 once two units are ordered, and cancelling brings it
		// back to 4.
		assertEquals(2, tea.getJSONArray("type").getJSONObject(0).getInt("number"));

		Trade.click(page.getWindow().getDecorView(), "撤销订单");
		waitFor(() -> page.isFinishing());
		assertEquals("订单已撤销", ShadowToast.getTextOfLatestToast());
		// Cancelling sets status 5, restores the stock and broadcasts the refresh action for the
		// buyer's order list.
		assertEquals(5, order.getInt("status"));
		assertEquals(4, tea.getJSONArray("type").getJSONObject(0).getInt("number"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> "my_buyer_activity_refresh_action".equals(sent.getAction())));
	}

	/**
	 * Once the order turns paid, resuming the screen reloads it, and the right navigation button
	 * no longer cancels or closes it.
	 */
	@Test
	public void afterPaymentTheOrderCanNoLongerBeCancelled() throws Exception {
		JSONObject order = Trade.order(Trade.signIn(), Trade.goods(false), 1, 1);
		ActivityController<TradingDetailActivity> page = Robolectric.buildActivity(TradingDetailActivity.class,
				new Intent().putExtra("trade_no", order.getString("out_trade_no"))).setup();
		View screen = page.get().getWindow().getDecorView();
		waitFor(() -> Trade.texts(screen).contains("撤销订单"));
		order.put("status", 2);
		// The paySuccess flag together with the pause and resume makes the screen fetch the order
		// again and show the new status.
		PreferenceUtils.getInstance().setPaySuccess(true);
		page.pause().resume();
		waitFor(() -> Trade.texts(screen).contains("等待发货"));
		// Tapping the right button on a paid order must leave the screen open, which the
		// isFinishing check below proves after the next reload.
		page.get().findViewById(R.id.navigation_btn_right).performClick();
		order.put("introduction", "请敲门");
		page.pause().resume();
		waitFor(() -> Trade.texts(screen).contains("备注：请敲门"));
		assertTrue(!page.get().isFinishing());
		page.pause().stop().destroy();
	}

	/**
	 * An unpaid order at 20.0 goes to the payment screen; WeChat is refused as not installed and
	 * the Alipay attempt fails, leaving status 1.
	 */
	@Test
	public void payingWithAlipayFailsThroughItsStandInAndTheOrderStaysUnpaid() throws Exception {
		JSONObject order = Trade.order(Trade.signIn(), Trade.goods(false), 1, 1);
		TradingDetailActivity page = orderPage(order);
		Trade.click(page.getWindow().getDecorView(), "结算");
		Intent intent = started(page, PaywayActivity.class);
		// The total passed to PaywayActivity is the order's 20.0, and the screen prints it with
		// one decimal, not two.
		assertEquals(20.0, intent.getDoubleExtra("total", 0), 0.001);
		PaywayActivity pay = Robolectric.buildActivity(PaywayActivity.class, intent).setup().get();
		assertTrue(Trade.texts(pay.getWindow().getDecorView()).contains("￥20.0"));
		Trade.click(pay.getWindow().getDecorView(), "微信支付");
		assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());
		Trade.click(pay.getWindow().getDecorView(), "确认付款");
		// The payment result comes back asynchronously, so the failure toast is polled for before
		// the activity is checked to still be open.
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertTrue(!pay.isFinishing());
		assertEquals(1, order.getInt("status"));
	}

	/**
	 * Two addresses are seeded, 王五 as default and 李四 with status 0; the test checks the default's
	 * mark, picking, the refresh reset, deletion and the picked address returned.
	 */
	@Test
	public void manageAddressesPickOneAndDeleteOne() throws Exception {
		String user = Trade.signIn();
		JSONObject home = Trade.address(user);
		JSONObject office = Trade.address(user).put("status", 0).put("linkman", "李四").put("address", "西街2号");
		AddressManagerActivity manager = Robolectric.buildActivity(AddressManagerActivity.class).setup().get();
		View screen = manager.getWindow().getDecorView();
		waitFor(() -> Trade.texts(screen).contains("李四"));
		// The default is both marked and preselected when the list first loads.
		assertTrue(Trade.row(screen, "王五").findViewById(R.id.iv_status).isShown());
		assertTrue(((CheckBox) Trade.row(screen, "王五").findViewById(R.id.cb_select)).isChecked());

		// Tapping an address's content moves the selection to it and clears the other.
		Trade.row(screen, "李四").findViewById(R.id.content).performClick();
		waitFor(() -> !((CheckBox) Trade.row(screen, "王五").findViewById(R.id.cb_select)).isChecked());
		assertTrue(!((CheckBox) Trade.row(screen, "王五").findViewById(R.id.cb_select)).isChecked());
		// a refresh chooses the default again
		((PullToRefreshListView) manager.findViewById(R.id.listView)).start();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> Trade.texts(screen).contains("李四"));
		assertTrue(((CheckBox) Trade.row(screen, "王五").findViewById(R.id.cb_select)).isChecked());
		assertTrue(!((CheckBox) Trade.row(screen, "李四").findViewById(R.id.cb_select)).isChecked());
		Trade.row(screen, "李四").findViewById(R.id.content).performClick();
		// After picking 李四, a long click on 王五 asks to delete it; once confirmed, its row leaves
		// the list and the table, and the selection stays on 李四.
		Trade.row(screen, "王五").findViewById(R.id.content).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.comfirm).performClick();
		waitFor(() -> !Trade.texts(screen).contains("王五"));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(server().find("addresses", "id", home.getString("id")));
		assertTrue(((CheckBox) Trade.row(screen, "李四").findViewById(R.id.cb_select)).isChecked());

		// Back returns the picked address as a Parcelable result, here the office entry with its
		// own id and street.
		manager.findViewById(R.id.back).performClick();
		Address picked = shadowOf(manager).getResultIntent().getParcelableExtra("address");
		assertEquals(office.getString("id"), picked.id);
		assertEquals("西街2号", picked.address);
	}

	/**
	 * A new address is built with the region wheels and saved as default, demoting the old
	 * default; it is then edited to be non-default and saved again untouched.
	 */
	@Test
	public void addAnAddressWithTheWheelsAsDefaultThenEditIt() throws Exception {
		String user = Trade.signIn();
		JSONObject old = Trade.address(user);
		AddressEditActivity add = Robolectric.buildActivity(AddressEditActivity.class).setup().get();
		((EditText) add.findViewById(R.id.name)).setText("赵六");
		((EditText) add.findViewById(R.id.phone)).setText("1390000");
		((EditText) add.findViewById(R.id.detail)).setText("体育西路3号");
		// The region picker opens from the province field; wheel index 2 on province and district
		// gives the region asserted below.
		add.findViewById(R.id.province).performClick();
		((WheelView) add.findViewById(R.id.id_province)).setCurrentItem(2);
		((WheelView) add.findViewById(R.id.id_district)).setCurrentItem(2);
		Trade.click(add.getWindow().getDecorView(), "确定");
		Trade.click(add.getWindow().getDecorView(), "完成");
		// A seven-digit phone number is refused; eleven digits pass.
		assertEquals("手机号码输入不正确", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.phone)).setText("13900000000");
		Trade.click(add.getWindow().getDecorView(), "完成");
		waitFor(() -> add.isFinishing());
		Address added = shadowOf(add).getResultIntent().getParcelableExtra("address");
		JSONObject row = server().find("addresses", "id", added.id);
		assertEquals("广东省广州市天河区体育西路3号13900000000",
				row.getString("province") + row.getString("city") + row.getString("district") + row.getString("address") + row.getString("phoneNumber"));
		assertEquals(1, row.getInt("status"));
		// Saving the new default sets the earlier one to status 0 in its row.
		assertEquals(0, old.getInt("status"));

		AddressEditActivity edit = Robolectric.buildActivity(AddressEditActivity.class, new Intent().putExtra("address", added)).setup().get();
		((EditText) edit.findViewById(R.id.phone)).setText("13911111111");
		((CheckBox) edit.findViewById(R.id.cb)).setChecked(false);
		Trade.click(edit.getWindow().getDecorView(), "完成");
		waitFor(() -> edit.isFinishing());
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("update", false));
		assertEquals("13911111111", row.getString("phoneNumber"));
		assertEquals("天河区", row.getString("district"));
		assertEquals(0, row.getInt("status"));
		// saved again untouched, a non-default address stays so
		AddressEditActivity again = Robolectric.buildActivity(AddressEditActivity.class, shadowOf(edit).getResultIntent()).setup().get();
		// Opening the editor from the previous result and saving with no change must keep status
		// 0.
		Trade.click(again.getWindow().getDecorView(), "完成");
		waitFor(() -> again.isFinishing());
		assertEquals(0, row.getInt("status"));
	}
}
