/*
 * Covers the seller's goods, model, promotion and shop news flows through the MyShop dashboard and
 * the screens it starts, using the SellerKit helpers and the server's tables. Each test opens a
 * new shop and acts on a screen. It follows each started intent by building the next activity from
 * shadowOf(...).getNextStartedActivity(), and answer passes the child screen of the given class to
 * the lambda. Saves finish asynchronously, so the tests wait for their toast or a list change
 * before checking server rows. The rows returned by addGoods are edited in place (extra pictures,
 * an extra model, a removed field) to shape what the screens then load.
 */
package com.quamenia.lct.activity;

import static com.quamenia.lct.activity.SellerKit.addCellComesBack;
import static com.quamenia.lct.activity.SellerKit.answer;
import static com.quamenia.lct.activity.SellerKit.call;
import static com.quamenia.lct.activity.SellerKit.clickText;
import static com.quamenia.lct.activity.SellerKit.dashboard;
import static com.quamenia.lct.activity.SellerKit.goods;
import static com.quamenia.lct.activity.SellerKit.header;
import static com.quamenia.lct.activity.SellerKit.pickIntoGrid;
import static com.quamenia.lct.activity.SellerKit.server;
import static com.quamenia.lct.activity.SellerKit.text;
import static com.quamenia.lct.activity.SellerKit.waitFor;
import static com.quamenia.lct.activity.SellerKit.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.gxb.activity.MessagePublishActivity;
import com.quamenia.gxb.activity.ShareActivity;
import com.quamenia.gxb.activity.TypeEditActivity;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Calendar;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 14: goods, promotions and shop news, through the seller's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoodsJobsTest {

	/** Fills TypeEditActivity and confirms it. */
	private static void model(TypeEditActivity edit, String price, String stock, String name) {
		((EditText) edit.findViewById(R.id.goods_price)).setText(price);
		((EditText) edit.findViewById(R.id.goods_count)).setText(stock);
		((EditText) edit.findViewById(R.id.type_count)).setText(name);
		// The confirm button runs the checks. Each failed rule leaves its message as the latest
		// toast and keeps the screen open.
		edit.findViewById(R.id.navigation_btn_right).performClick();
	}

	@Test
	public void uploadsAGoodsItemWithPictureModelAndRecommendationThenReplacesThePicture() throws Exception {
		JSONObject shop = SellerKit.openShop();
		MyShop dashboard = dashboard(shop, 0);
		header(dashboard).findViewById(R.id.new_goods).performClick();
		GoodsUploadActivity upload = Robolectric.buildActivity(GoodsUploadActivity.class, shadowOf(dashboard).getNextStartedActivity())
				.setup().get();
		pickIntoGrid(upload, (GridView) upload.findViewById(R.id.gridView));
		((EditText) upload.findViewById(R.id.goods_name)).setText("向日葵");
		((EditText) upload.findViewById(R.id.des)).setText("三枝一束");
		// Saving before any model has been added is refused with a toast.
		upload.findViewById(R.id.navigation_btn_right).performClick();
		assertEquals("请添加商品型号", ShadowToast.getTextOfLatestToast());
		// Ticks the checkbox whose effect shows up below as is_recommend 1 in the stored row.
		upload.findViewById(R.id.cb).performClick();
		clickText(upload.getWindow().getDecorView(), "添加型号");
		answer(upload, TypeEditActivity.class, edit -> {
			StringBuilder checks = new StringBuilder();
			// Seven inputs, each breaking one rule: an empty price, the leading-zero price "012",
			// a price above a million, an empty stock, a stock containing a non-digit, an 11-digit
			// stock, and an empty model name. Each toast is joined with a trailing space, so the
			// order is checked along with the text.
			for (String[] wrong : new String[][] {{"", "5", "一束"}, {"012", "5", "一束"}, {"1000001", "5", "一束"},
					{"25.5", "", "一束"}, {"25.5", "5个", "一束"}, {"25.5", "12345678901", "一束"}, {"25.5", "5", ""}}) {
				model(edit, wrong[0], wrong[1], wrong[2]);
				checks.append(ShadowToast.getTextOfLatestToast()).append(' ');
			}
			assertEquals("商品价格不能为空 商品价格格式不能有非数字 商品价格不能超过100万元 商品库存不能为空 商品库存不能包含非数字 商品库存不能超过9位数 商品型号不能为空 ",
					checks.toString());
			model(edit, "25.5", "5", "一束");
		});
		upload.findViewById(R.id.navigation_btn_right).performClick();

		waitForToast("上传成功");
		waitFor(() -> goods(dashboard).getCount() == 1);
		assertEquals("向日葵", goods(dashboard).getItem(0).goods_name);
		JSONObject goods = server().find("goods", "goods_id", goods(dashboard).getItem(0).goods_id);
		JSONObject model = goods.getJSONArray("type").getJSONObject(0);
		// The row's goods_price is 25.5, the price of its only model, and it has a single picture.
		assertEquals("向日葵 三枝一束 1 1 25.5 一束 25.5 5", goods.getString("goods_name") + " " + goods.getString("introduction") + " "
				+ goods.getInt("is_recommend") + " " + goods.getJSONArray("goods_url").length() + " " + goods.getDouble("goods_price") + " "
				+ model.getString("type") + " " + model.getDouble("price") + " " + model.getInt("number"));
		// the picture was scaled to fit the 480x360 of the goods pictures
		BufferedImage stored = ImageIO.read(new URL(server().url(goods.getJSONArray("goods_url").getString(0))));
		assertEquals("240x360", stored.getWidth() + "x" + stored.getHeight());
		// what the buyers' recommendations of the district then show
		JSONObject recommended = call("getRecommend", new JSONObject().put("city", "北京市").put("district", "东城区").put("pages", 1)
				.put("lat", 39.9).put("lng", 116.4));
		// The check is a plain text search for the new goods_id in the JSON of the recommendation
		// data.
		assertTrue(recommended.getJSONArray("data").toString().contains("\"goods_id\":\"" + goods.getString("goods_id") + "\""));

		// the new goods item's picture is one of the server's in its editor: replacing it replaces it there
		String uploaded = goods.getJSONArray("goods_url").getString(0);
		goods(dashboard).getView(0, null, (ListView) dashboard.findViewById(android.R.id.list)).findViewById(R.id.edit).performClick();
		GoodsUploadActivity edit = Robolectric.buildActivity(GoodsUploadActivity.class, shadowOf(dashboard).getNextStartedActivity())
				.setup().get();
		GridView shown = (GridView) edit.findViewById(R.id.gridView);
		shown.getAdapter().getView(0, null, shown).findViewById(R.id.image_clear).performClick();
		pickIntoGrid(edit, shown);
		edit.findViewById(R.id.navigation_btn_right).performClick();
		waitForToast("商品修改成功");
		// After the edit there is still exactly one picture, and its path differs from the one
		// uploaded first.
		assertEquals(1, goods.getJSONArray("goods_url").length());
		assertTrue(!uploaded.equals(goods.getJSONArray("goods_url").getString(0)));
	}

	@Test
	public void editsAGoodsItemsModelsAndNameThenDeletesIt() throws Exception {
		JSONObject shop = SellerKit.openShop();
		JSONObject rose = SellerKit.addGoods(shop, "玫瑰", 39, 10);
		JSONArray picture = rose.getJSONArray("goods_url");
		// Three more pictures and a second model (一盒 at 99 with stock 2) are added to the stored
		// row before the editor opens, so the editor loads two models.
		for (int i = 0; i < 3; i++) {
			picture.put(server().storeFile("goods.png", new byte[] {1}));
		}
		rose.getJSONArray("type").put(new JSONObject().put("id", server().nextId("types")).put("type", "一盒").put("price", 99d)
				.put("number", 2));
		MyShop dashboard = dashboard(shop, 1);
		ListView list = (ListView) dashboard.findViewById(android.R.id.list);
		goods(dashboard).getView(0, null, list).findViewById(R.id.edit).performClick();
		Intent editing = shadowOf(dashboard).getNextStartedActivity();
		GoodsUploadActivity edit = Robolectric.buildActivity(GoodsUploadActivity.class, editing).setup().get();
		assertEquals("修改商品 玫瑰", text(edit.getWindow().getDecorView(), R.id.navigation_title_bar) + " "
				+ text(edit.getWindow().getDecorView(), R.id.goods_name));
		ListView models = (ListView) edit.findViewById(R.id.myListView);
		View box = models.getAdapter().getView(1, null, models);
		// A long click on model index 1 opens a confirm dialog. Confirming removes that model from
		// the screen's list and from the server row.
		models.getOnItemLongClickListener().onItemLongClick(models, box, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.comfirm).performClick();
		waitForToast("删除成功");
		assertEquals(1, models.getAdapter().getCount());
		assertEquals(1, rose.getJSONArray("type").length());
		models.getAdapter().getView(0, null, models).findViewById(R.id.edit).performClick();
		// The model left at index 0 is edited to price 35, stock 8, name 一束.
		answer(edit, TypeEditActivity.class, model -> model(model, "35", "8", "一束"));
		((EditText) edit.findViewById(R.id.goods_name)).setText("红玫瑰");
		edit.findViewById(R.id.navigation_btn_right).performClick();

		waitForToast("商品修改成功");
		waitFor(() -> "红玫瑰".equals(goods(dashboard).getItem(0).goods_name));
		JSONObject model = rose.getJSONArray("type").getJSONObject(0);
		// goods_price follows the edited model to 35.0, and the picture list must print the same
		// as the array read before the edit.
		assertEquals("红玫瑰 35.0 一束 35.0 8 " + picture, rose.getString("goods_name") + " " + rose.getDouble("goods_price") + " "
				+ model.getString("type") + " " + model.getDouble("price") + " " + model.getInt("number") + " "
				+ rose.getJSONArray("goods_url"));
		// an answer whose goods item lacks a field is a failure, not a saved edit
		rose.remove("add_time");
		goods(dashboard).getView(0, null, list).findViewById(R.id.edit).performClick();
		GoodsUploadActivity unread = Robolectric.buildActivity(GoodsUploadActivity.class, shadowOf(dashboard).getNextStartedActivity())
				.setup().get();
		unread.findViewById(R.id.navigation_btn_right).performClick();
		// The toast is the JSON error message for the missing add_time field, and the screen stays
		// open, so nothing counts as saved.
		waitForToast("No value for add_time");
		assertTrue(!unread.isFinishing());

		goods(dashboard).getView(0, null, list).findViewById(R.id.edit).performClick();
		GoodsUploadActivity delete = Robolectric.buildActivity(GoodsUploadActivity.class, shadowOf(dashboard).getNextStartedActivity())
				.setup().get();
		addCellComesBack((GridView) delete.findViewById(R.id.gridView));
		clickText(delete.getWindow().getDecorView(), "删除商品");
		Dialog sure = ShadowDialog.getLatestDialog();
		// Deleting asks for confirmation first. After confirming, the row is gone from the goods
		// table and the dashboard list is empty.
		assertEquals("确定删除此商品吗?", text(sure.getWindow().getDecorView(), R.id.message));
		sure.findViewById(R.id.comfirm).performClick();
		waitForToast("商品删除成功");
		waitFor(() -> goods(dashboard).getCount() == 0);
		assertEquals(null, server().find("goods", "goods_id", rose.getString("goods_id")));
	}

	@Test
	public void previewOfOwnGoodsRefusesBuyingAndShares() throws Exception {
		JSONObject shop = SellerKit.openShop();
		SellerKit.addGoods(shop, "玫瑰", 39, 10);
		MyShop dashboard = dashboard(shop, 1);
		ListView list = (ListView) dashboard.findViewById(android.R.id.list);
		// ListView positions count header views, so the first goods row sits at position
		// getHeaderViewsCount().
		list.performItemClick(goods(dashboard).getView(0, null, list), list.getHeaderViewsCount(), 0);
		GoodsPreview preview = Robolectric.buildActivity(GoodsPreview.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		assertEquals("玫瑰 ￥39.00 玫瑰，新鲜到店", text(preview.getWindow().getDecorView(), R.id.name) + " "
				+ text(preview.getWindow().getDecorView(), R.id.pro_price) + " " + text(preview.getWindow().getDecorView(), R.id.introduce));
		for (String button : new String[] {"加入购物车", "立即购买"}) {
			// The toast is reset so that each button is judged by its own toast, not by the
			// previous one.
			ShadowToast.reset();
			clickText(preview.getWindow().getDecorView(), button);
			assertEquals("不能操作自己的商品", ShadowToast.getTextOfLatestToast());
		}
		clickText(preview.getWindow().getDecorView(), "分享");
		Intent share = shadowOf(preview).getNextStartedActivity();
		// Sharing starts ShareActivity with the previewed Goods as a parcel under "goods".
		assertEquals(ShareActivity.class.getName() + " 玫瑰", share.getComponent().getClassName() + " "
				+ ((Goods) share.getParcelableExtra("goods")).goods_name);
	}

	/** Sets a date picker of LimitTimeSeting to today plus this many days. */
	private static void pickDate(LimitTimeSeting screen, int id, int days) {
		// Clicking the field opens the date dialog, the date is set relative to today, and the
		// positive button is pressed. Idling then runs whatever the dialog's listener posted.
		screen.findViewById(id).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void promotionsAreListedDeletedAndAddedWithTheirTimesAndDiscount() throws Exception {
		JSONObject shop = SellerKit.openShop();
		JSONObject rose = SellerKit.addGoods(shop, "玫瑰", 40, 10);
		JSONObject lily = SellerKit.addGoods(shop, "百合", 20, 10);
		// Times are in epoch seconds. The rose's promotion started a minute ago and ends in an
		// hour, and a 9 discount on 40 gives the 36.00 shown next to the old 40.00.
		long now = System.currentTimeMillis() / 1000;
		server().table("promotions").add(new JSONObject().put("goods_id", rose.getString("goods_id")).put("shop_id", shop.getString("shop_id"))
				.put("discount", 9d).put("start_time", now - 60).put("end_time", now + 3600));
		MyShop dashboard = dashboard(shop, 2);
		header(dashboard).findViewById(R.id.add_parts).performClick();
		AddParty party = Robolectric.buildActivity(AddParty.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		clickText(party.getWindow().getDecorView(), "限时特价");
		ActivityController<PartyIntroduction> controller = Robolectric.buildActivity(PartyIntroduction.class,
				shadowOf(party).getNextStartedActivity()).setup();
		PartyIntroduction running = controller.get();
		ListView promoted = (ListView) running.findViewById(R.id.goods_list);
		View row = promoted.getAdapter().getView(0, null, promoted);
		assertEquals("玫瑰 ￥36.00 ￥40.00", text(row, R.id.goods_name) + " " + text(row, R.id.goods_price) + " " + text(row, R.id.old_goods_price));
		row.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.comfirm).performClick();
		waitForToast("操作成功");
		assertEquals(0, promoted.getAdapter().getCount());
		assertEquals(null, server().find("promotions", "goods_id", rose.getString("goods_id")));

		// Adding opens GoodsList. Clicking the row that shows 百合 selects it, and the edit button
		// then opens LimitTimeSeting for it.
		clickText(running.getWindow().getDecorView(), "添加");
		GoodsList choice = Robolectric.buildActivity(GoodsList.class, shadowOf(running).getNextStartedActivity()).setup().get();
		ListView goodsList = (ListView) choice.findViewById(R.id.goods_list);
		for (int i = 0; i < goodsList.getAdapter().getCount(); i++) {
			View goods = goodsList.getAdapter().getView(i, null, goodsList);
			if ("百合".equals(text(goods, R.id.goods_name))) {
				goods.performClick();
			}
		}
		choice.findViewById(R.id.edit).performClick();
		answer(choice, LimitTimeSeting.class, limit -> {
			// A start date of yesterday is refused. A start date of tomorrow with the default end
			// is refused as a bad range. An end two days ahead is then accepted. Index 14 of the
			// discount wheel shows 8.5 once the wheel's OK button is pressed.
			pickDate(limit, R.id.start_date, -1);
			limit.findViewById(R.id.navigation_btn_right).performClick();
			assertEquals("开始时间必须大于当前时间", ShadowToast.getTextOfLatestToast());
			pickDate(limit, R.id.start_date, 1);
			limit.findViewById(R.id.navigation_btn_right).performClick();
			assertEquals("限时时间范围设置不正确", ShadowToast.getTextOfLatestToast());
			pickDate(limit, R.id.end_date, 2);
			((WheelView) limit.findViewById(R.id.number)).setCurrentItem(14);
			limit.findViewById(R.id.wheel_ok).performClick();
			assertEquals("8.5", ((TextView) limit.findViewById(R.id.party_price)).getText().toString());
			limit.findViewById(R.id.navigation_btn_right).performClick();
			waitForToast("添加成功");
		});
		// Saving the promotion also finishes the goods choice screen.
		assertTrue(choice.isFinishing());
		JSONObject promotion = server().find("promotions", "goods_id", lily.getString("goods_id"));
		Calendar start = Calendar.getInstance();
		// The stored start time is in seconds, so it is multiplied by 1000 for Calendar. Its day
		// of year must be tomorrow's.
		start.setTimeInMillis(promotion.getLong("start_time") * 1000);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR) + " 8.5", start.get(Calendar.DAY_OF_YEAR) + " " + promotion.getDouble("discount"));
		// a day later, at the end time's default hour, one after the start's
		assertEquals(25 * 3600, promotion.getLong("end_time") - promotion.getLong("start_time"));
		// Cycling pause and resume makes the running promotion list show the newly added
		// promotion.
		controller.pause().resume();
		// drawn in the row the running promotion had: the lily's starts tomorrow, so it shows no countdown
		row = promoted.getAdapter().getView(0, row, promoted);
		// An 8.5 discount on 20 gives the lily's 17.00. Its time view is GONE because the
		// promotion has not started yet.
		assertEquals("百合 ￥17.00 " + View.GONE, text(row, R.id.goods_name) + " " + text(row, R.id.goods_price) + " "
				+ row.findViewById(R.id.time).getVisibility());
	}

	@Test
	public void promotionsNeedGoods() throws Exception {
		// A shop with no goods is told it cannot join a promotion, and no screen opens.
		MyShop dashboard = dashboard(SellerKit.openShop(), 0);
		header(dashboard).findViewById(R.id.add_parts).performClick();
		assertEquals("您还没有上传商品，不能参加活动", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void publishesShopNewsWithAPicture() throws Exception {
		JSONObject shop = SellerKit.openShop();
		// nothing in the program starts this screen
		MessagePublishActivity publish = Robolectric.buildActivity(MessagePublishActivity.class).setup().get();
		((EditText) publish.findViewById(R.id.title)).setText("母亲节花束");
		((EditText) publish.findViewById(R.id.msg)).setText("康乃馨到店");
		publish.findViewById(R.id.navigation_btn_right).performClick();
		// Publishing without a picture is refused with a toast.
		assertEquals("请上产图片", ShadowToast.getTextOfLatestToast());
		GridView pictures = (GridView) publish.findViewById(R.id.gridView);
		// Four pictures are picked, but the stored news keeps three, as the assertion below shows.
		for (int i = 0; i < 4; i++) {
			pickIntoGrid(publish, pictures);
		}
		addCellComesBack(pictures);
		publish.findViewById(R.id.navigation_btn_right).performClick();
		waitForToast("发布成功");
		assertTrue(publish.isFinishing());
		JSONObject news = null;
		// Keeps the last message in the table that belongs to this shop.
		for (JSONObject message : server().table("messages")) {
			news = message.getString("shop_id").equals(shop.getString("shop_id")) ? message : news;
		}
		JSONArray images = news.getJSONArray("img_url");
		assertEquals("母亲节花束 3 " + shop.getString("easemob"), news.getString("title") + " " + images.length() + " " + news.getString("easemob"));
		// The content is stored as HTML, so it is checked after stripping the tags with
		// Html.fromHtml. The raw content serves as the failure message.
		assertTrue(news.getString("content"), Html.fromHtml(news.getString("content")).toString().contains("康乃馨到店"));
	}
}
