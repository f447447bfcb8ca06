/*
 * Drives the seller's screens under Robolectric against the BackendServer and checks what each
 * flow leaves in its tables: opening a shop from the form, editing it, the payout account screen,
 * uploading certificates, taking goods off sale and previewing the shop. Every test first sets up
 * a fresh seller through SellerKit, so no test depends on another's rows. Replies come back on
 * other threads, so the tests use waitFor and waitForToast rather than asserting right after a
 * click. Screens opened for a result are answered through SellerKit.answer, which returns each
 * result to the form that started it.
 */
package com.quamenia.lct.activity;

import static com.quamenia.lct.activity.SellerKit.addCellComesBack;
import static com.quamenia.lct.activity.SellerKit.answer;
import static com.quamenia.lct.activity.SellerKit.call;
import static com.quamenia.lct.activity.SellerKit.clickText;
import static com.quamenia.lct.activity.SellerKit.dashboard;
import static com.quamenia.lct.activity.SellerKit.goods;
import static com.quamenia.lct.activity.SellerKit.header;
import static com.quamenia.lct.activity.SellerKit.pick;
import static com.quamenia.lct.activity.SellerKit.pickIntoGrid;
import static com.quamenia.lct.activity.SellerKit.pickPicture;
import static com.quamenia.lct.activity.SellerKit.server;
import static com.quamenia.lct.activity.SellerKit.text;
import static com.quamenia.lct.activity.SellerKit.waitFor;
import static com.quamenia.lct.activity.SellerKit.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Type;
import com.quamenia.gxb.activity.AccountSettingActivity;
import com.quamenia.gxb.activity.FeeEditActivity;
import com.quamenia.gxb.activity.ShareActivity;
import com.quamenia.utils.PreferenceUtils;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 13: opening a shop and running it, through the seller's screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyShopJobsTest {

	@Test
	public void opensAShopFromTheFormWithItsCategoriesDeliveryAndPayoutAccount() throws Exception {
		// The easemob value returned here is the only key the test has for finding this seller's
		// user row at the end.
		String easemob = SellerKit.signIn();
		// as the shop tab starts it for a user without a shop
		final OpenShopActivity form = Robolectric.buildActivity(OpenShopActivity.class).setup().get();
		// The title proves the form opened in its create mode; in the edit test the same activity
		// shows a different title.
		assertEquals("我要开店", ((TextView) form.findViewById(R.id.navigation_title_bar)).getText().toString());
		// One picture goes into the photo grid, so the shop is saved with exactly one shop_ad
		// entry (the trailing 1 in the later assert).
		pickIntoGrid(form, (GridView) form.findViewById(R.id.gridView));
		((EditText) form.findViewById(R.id.name)).setText("街角书屋");
		((TextView) form.findViewById(R.id.province)).performClick();
		((WheelView) form.findViewById(R.id.id_province)).setCurrentItem(1);
		((WheelView) form.findViewById(R.id.id_district)).setCurrentItem(2);
		// The wheel picks at indexes 1 and 2 must give the city and district asserted after
		// saving.
		form.findViewById(R.id.wheel_ok).performClick();
		((EditText) form.findViewById(R.id.detail)).setText("静安寺路8号");

		// Opens the category chooser; answer() must run after this click because it reads the next
		// started activity.
		form.findViewById(R.id.style).performClick();
		// Collects the ids actually accepted, each followed by a space, so the string lines up
		// with the joined cat_id plus the separator in the final assert.
		final StringBuilder chosen = new StringBuilder();
		answer(form, ShopType.class, types -> {
			GridView grid = (GridView) types.findViewById(R.id.gridView);
			// Four ticks when at most three are allowed: positions 0, 13 and 14 are accepted and
			// the fourth, 3, is refused, so its id is never appended.
			for (int position : new int[] {0, 13, 14, 3}) {
				// The row's image view carries the tick listener; a fresh row is built each time,
				// so the tick must live in the adapter's state and not in the view.
				grid.getAdapter().getView(position, null, grid).findViewById(R.id.image).performClick();
				chosen.append(position == 3 ? "" : ((Type) grid.getAdapter().getItem(position)).id + " ");
			}
			// The refusal of the fourth category shows as this toast.
			assertEquals("最多不能超过三个", ShadowToast.getTextOfLatestToast());
			clickText(types.getWindow().getDecorView(), "完成");
		});
		((EditText) form.findViewById(R.id.des)).setText("二手书与咖啡");
		// The shipping fee button is found by its text because the layout gives it no id.
		clickText(form.getWindow().getDecorView(), "编辑运费");
		answer(form, FeeEditActivity.class, fee -> {
			((EditText) fee.findViewById(R.id.route)).setText("5");
			((EditText) fee.findViewById(R.id.money)).setText("30");
			// Saves the fee screen, which must finish so answer() can pass distance 5 and limit 30
			// back to the form.
			fee.findViewById(R.id.navigation_btn_right).performClick();
		});
		// The first submit has no payout account yet and must be refused before anything is sent.
		form.findViewById(R.id.navigation_btn_right).performClick();
		// The toast says the payout account cannot be empty.
		assertEquals("收款账号不能为空", ShadowToast.getTextOfLatestToast());
		// Fills the payout account through its own screen, whose result the form copies into its
		// field.
		clickText(form.getWindow().getDecorView(), "账号设置");
		answer(form, AccountSettingActivity.class, account -> {
			((EditText) account.findViewById(R.id.ali_account)).setText("books@alipay");
			// The account screen returns the text as the ali_account extra (checked directly in
			// payoutAccountScreenShowsTheStoredAccountsAndWantsOne).
			account.findViewById(R.id.navigation_btn_right).performClick();
		});
		((EditText) form.findViewById(R.id.phone)).setText("1391234567");
		// A ten-digit phone number is refused locally.
		form.findViewById(R.id.navigation_btn_right).performClick();
		// The toast says the phone number format is wrong.
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.phone)).setText("13912345678");
		// With eleven digits the form is complete and the shop is sent.
		form.findViewById(R.id.navigation_btn_right).performClick();

		// Success is the only signal that the asynchronous addShop call came back.
		waitForToast("店铺注册成功");
		// The new shop id is read from preferences, so this also checks that the form stored it
		// there.
		String shopId = PreferenceUtils.getInstance().getShopId();
		// The saved row is looked up by that id, which ties the preference to the backend record.
		JSONObject shop = server().find("shops", "shop_id", shopId);
		// After success the form starts the shop dashboard.
		assertEquals(MyShop.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// The user row now points at the new shop instead of the "0" that signIn gave it.
		assertEquals(shopId, server().find("users", "easemob", easemob).getString("shop_id"));
		assertEquals("街角书屋 上海市 静安区 静安寺路8号 13912345678", shop.getString("shop_name") + " " + shop.getString("city") + " "
				+ shop.getString("district") + " " + shop.getString("address") + " " + shop.getString("telNumber"));
		// Expected string: the three accepted category ids, distance 5.0, limit 30.0, the account,
		// and one photo.
		assertEquals(chosen + "5.0 30.0 books@alipay 1", shop.getJSONArray("cat_id").join(" ").replace("\"", "") + " "
				+ shop.getDouble("delivery_distance") + " " + shop.getDouble("delivery_limit") + " " + shop.getString("ali_pay")
				+ " " + shop.getJSONArray("shop_ad").length());
		// the shop is the one the buyers' category list of its district finds
		JSONObject list = call("getShopByCatId", new JSONObject().put("cat_id", shop.getJSONArray("cat_id").get(0)).put("city", "上海市")
				.put("district", "静安区").put("lat", 31.22).put("lng", 121.45).put("pages", 1));
		// The shop is expected in the first page of results for its first category in its own
		// district.
		assertTrue(list.getJSONArray("data").toString().contains("\"shop_id\":\"" + shopId + "\""));
	}

	/**
	 * Edits a shop that openShop created and checks that both the saved row and the open dashboard
	 * show the change.
	 */
	@Test
	public void editsTheShopsPhotosNameHoursAndStateAndTheDashboardReloadsIt() throws Exception {
		// openShop leaves two photos in shop_ad.
		JSONObject shop = SellerKit.openShop();
		// Index 1 is kept because index 0 is removed later; after that it becomes index 0.
		String kept = shop.getJSONArray("shop_ad").getString(1);
		// Two more photos make four, the count at which the grid hides its add cell, which
		// addCellComesBack relies on.
		shop.getJSONArray("shop_ad").put(server().storeFile("ad.png", new byte[] {1})).put(server().storeFile("ad.png", new byte[] {1}));
		// The dashboard is ready once it shows the shop name and no goods on sale.
		MyShop dashboard = dashboard(shop, 0);
		// The settings button in the list header opens the form in edit mode.
		header(dashboard).findViewById(R.id.shop_setting).performClick();
		// The form is built from the dashboard's intent, so it receives whatever shop data that
		// intent carries.
		OpenShopActivity form = Robolectric.buildActivity(OpenShopActivity.class, shadowOf(dashboard).getNextStartedActivity())
				.setup().get();
		// Edit mode shows its own title and fills the name and area from the shop.
		assertEquals("店铺信息修改 老街花店 东城区", text(form.getWindow().getDecorView(), R.id.navigation_title_bar) + " "
				+ text(form.getWindow().getDecorView(), R.id.name) + " " + text(form.getWindow().getDecorView(), R.id.area));
		// Removes photo 0, so the expected count becomes 3.
		addCellComesBack((GridView) form.findViewById(R.id.gridView));
		((EditText) form.findViewById(R.id.name)).setText("老街花店东四店");
		// Opens the category chooser, which starts with the shop's current category, id "14".
		form.findViewById(R.id.style).performClick();
		// Receives the id of the category that replaces "14", which is the only id expected in
		// cat_id.
		final StringBuilder other = new StringBuilder();
		answer(form, ShopType.class, types -> {
			GridView grid = (GridView) types.findViewById(R.id.gridView);
			// Finds the position of id "14" by scanning the items, because its index in the list
			// is not fixed.
			int flowers = 0;
			while (!"14".equals(((Type) grid.getAdapter().getItem(flowers)).id)) {
				flowers++;
			}
			// Chooses any other position: 1 if "14" is first, otherwise 0.
			int next = flowers == 0 ? 1 : 0;
			other.append(((Type) grid.getAdapter().getItem(next)).id);
			// rows recycled between an unticked type and the shop's own, which the seller unticks for another
			View row = grid.getAdapter().getView(flowers, grid.getAdapter().getView(next, null, grid), grid);
			// Clicking the recycled row for "14" must untick that category, not the one the view
			// was built for.
			row.findViewById(R.id.image).performClick();
			// The reverse recycling: a view last used for "14" is rebound to the other category,
			// and clicking it must tick that category.
			row = grid.getAdapter().getView(next, grid.getAdapter().getView(flowers, row, grid), grid);
			row.findViewById(R.id.image).performClick();
			clickText(types.getWindow().getDecorView(), "完成");
		});
		((RadioButton) form.findViewById(R.id.close)).setChecked(true);
		// The start-time field opens a TimePickerDialog; 9:30 must be saved as "09:30" with a
		// leading zero.
		form.findViewById(R.id.start_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(9, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		form.findViewById(R.id.navigation_btn_right).performClick();

		// The success toast only confirms the reply; the dashboard refresh is checked separately.
		waitForToast("修改成功");
		// Waits for the dashboard header to reload with the new name, without reopening the
		// dashboard.
		waitFor(() -> "老街花店东四店".equals(text(header(dashboard), R.id.name)));
		// The asserts read the shop object after the edit, so they rely on it being the row the
		// backend updates. Expected: 3 photos with the kept one first, closed, the new start time,
		// the unchanged end time and account, and only the replacement category.
		assertEquals("3 " + kept + " 0 09:30 24:00 shop@alipay [\"" + other + "\"]", shop.getJSONArray("shop_ad").length() + " "
				+ shop.getJSONArray("shop_ad").getString(0) + " " + shop.getInt("is_open")
				+ " " + shop.getString("sale_start_time") + " " + shop.getString("sale_end_time") + " " + shop.getString("ali_pay")
				+ " " + shop.getJSONArray("cat_id"));
	}

	/**
	 * The account screen loads the stored payout account and refuses an empty one.
	 */
	@Test
	public void payoutAccountScreenShowsTheStoredAccountsAndWantsOne() throws Exception {
		SellerKit.openShop();
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		EditText alipay = (EditText) account.findViewById(R.id.ali_account);
		// The field is filled asynchronously from the shop that openShop stored.
		waitFor(() -> "shop@alipay".equals(alipay.getText().toString()));
		// WeChat is not installed here: binding sends nothing and no openid arrives
		clickText(account.getWindow().getDecorView(), "绑定");
		alipay.setText("");
		// Saving with the field cleared must be refused and the screen stays open.
		account.findViewById(R.id.navigation_btn_right).performClick();
		// Combines the refusal toast and the bound-account label, which still reads as not bound.
		assertEquals("账号不能为空 未绑定", ShadowToast.getTextOfLatestToast() + " " + text(account.getWindow().getDecorView(), R.id.wx_account));
		alipay.setText("new@alipay");
		account.findViewById(R.id.navigation_btn_right).performClick();
		// A valid account is returned to the caller as the ali_account extra.
		assertEquals("new@alipay", shadowOf(account).getResultIntent().getStringExtra("ali_account"));
	}

	/**
	 * Uploads identity and licence pictures, then checks that reopening the screen refills the
	 * form and that a second save keeps the pictures.
	 */
	@Test
	public void uploadsTheCertificatesAndFillsTheFormWithThemAgain() throws Exception {
		String easemob = SellerKit.signIn();
		ShopCertActivity cert = Robolectric.buildActivity(ShopCertActivity.class).setup().get();
		// A seller with no certificates is told so when the screen opens, which also shows the
		// first load has finished.
		waitForToast("您还没有上传证件");
		((EditText) cert.findViewById(R.id.name)).setText("李四");
		((EditText) cert.findViewById(R.id.address)).setText("东四大街1号");
		((EditText) cert.findViewById(R.id.card_number)).setText("110105194912310021");
		// Four of the picture slots are filled: the ones saved as idCard_A, idCard_B,
		// businessLicense and healthLicense.
		for (int id : new int[] {R.id.image, R.id.image1, R.id.image2, R.id.image4}) {
			pickPicture(cert, cert.findViewById(id));
		}
		cert.findViewById(R.id.navigation_btn_right).performClick();
		// The first ID number, ending in 1, is refused with a format toast before any upload.
		assertEquals("身份证号码格式不正确", ShadowToast.getTextOfLatestToast());
		((EditText) cert.findViewById(R.id.card_number)).setText("11010519491231002X");
		cert.findViewById(R.id.navigation_btn_right).performClick();
		waitForToast("上传成功");
		JSONObject licence = server().find("licences", "easemob", easemob);
		String pictures = licence.getString("idCard_A") + licence.getString("idCard_B") + licence.getString("businessLicense")
				+ licence.getString("healthLicense");
		// Each stored picture path contains "upload/" once, so splitting the joined paths gives 5
		// pieces: 4 pictures.
		assertEquals(4, pictures.split("upload/").length - 1);

		// Clears the toast so the later wait cannot match the earlier success toast.
		ShadowToast.reset();
		ShopCertActivity again = Robolectric.buildActivity(ShopCertActivity.class).setup().get();
		// Waiting for the stored ID number shows the second screen loaded the saved licence.
		waitFor(() -> "11010519491231002X".equals(text(again.getWindow().getDecorView(), R.id.card_number)));
		((EditText) again.findViewById(R.id.name)).setText("李四一");
		// Only the name changes, so the upload must send the existing picture paths again.
		again.findViewById(R.id.navigation_btn_right).performClick();
		waitForToast("上传成功");
		// The name is updated while all four picture paths stay exactly as before.
		assertEquals("李四一 " + pictures, licence.getString("name") + " " + licence.getString("idCard_A") + licence.getString("idCard_B")
				+ licence.getString("businessLicense") + licence.getString("healthLicense"));
	}

	/**
	 * A picture that was cleared, or picked without a file path, must not reach the licence row.
	 */
	@Test
	public void aClearedPhotoOrAPickWithoutAPathIsNotUploaded() throws Exception {
		String easemob = SellerKit.signIn();
		ShopCertActivity cert = Robolectric.buildActivity(ShopCertActivity.class).setup().get();
		waitForToast("您还没有上传证件");
		// A picture is picked and then removed with its clear button.
		pickPicture(cert, cert.findViewById(R.id.image));
		cert.findViewById(R.id.image_clear).performClick();
		// a gallery picture whose path the device cannot tell
		pick(cert, cert.findViewById(R.id.image1), new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The clear button stays hidden because no picture was accepted into that slot.
		assertEquals(View.GONE, cert.findViewById(R.id.image_clear1).getVisibility());
		((EditText) cert.findViewById(R.id.name)).setText("李四");
		// The screen accepts this save with only the name filled; the ID number and other fields
		// are left empty.
		cert.findViewById(R.id.navigation_btn_right).performClick();
		waitForToast("上传成功");
		JSONObject licence = server().find("licences", "easemob", easemob);
		// optString turns the missing fields into empty strings, giving the name followed by a
		// single space.
		assertEquals("李四 ", licence.getString("name") + " " + licence.optString("idCard_A") + licence.optString("idCard_B"));
	}

	/**
	 * Takes goods off sale from the dashboard list after a confirm dialog, then puts them back
	 * from the off-sale tab.
	 */
	@Test
	public void dashboardTakesGoodsOffSaleAndPutsThemBack() throws Exception {
		JSONObject shop = SellerKit.openShop();
		JSONObject rose = SellerKit.addGoods(shop, "玫瑰", 39, 10);
		// Lily is marked off sale in its row, so the on-sale list starts with rose only (onSale
		// 1).
		SellerKit.addGoods(shop, "百合", 29, 5).put("is_sale", 0);
		MyShop dashboard = dashboard(shop, 1);
		ListView list = (ListView) dashboard.findViewById(android.R.id.list);
		View row = goods(dashboard).getView(0, null, list);
		// The price is shown with two decimals, and the button offers to take the item off sale.
		assertEquals("玫瑰 ￥39.00 下架", text(row, R.id.name) + " " + text(row, R.id.price) + " " + text(row, R.id.sale));
		row.findViewById(R.id.sale).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定下架此宝贝?", text(dialog.getWindow().getDecorView(), R.id.message));
		// The confirm button's id is spelled comfirm in the layout.
		dialog.findViewById(R.id.comfirm).performClick();
		waitForToast("操作成功");
		// The shared row now has is_sale 0, and the on-sale list is reloaded empty.
		assertEquals(0, rose.getInt("is_sale"));
		assertEquals(0, goods(dashboard).getCount());

		// The off-sale tab is found by its text inside the header.
		clickText(header(dashboard), "已下架");
		// Reset so that the wait below does not match the success toast from taking rose off sale.
		ShadowToast.reset();
		// The off-sale list now holds lily first, then rose.
		assertEquals("百合 玫瑰", goods(dashboard).getItem(0).goods_name + " " + goods(dashboard).getItem(1).goods_name);
		row = goods(dashboard).getView(1, null, list);
		// For goods off sale the button offers to put them back on sale.
		assertEquals("上架", text(row, R.id.sale));
		// Putting an item back needs no confirm dialog: the test waits for the toast directly.
		row.findViewById(R.id.sale).performClick();
		waitForToast("操作成功");
		assertEquals(1, rose.getInt("is_sale"));
		// The off-sale list reloads without rose.
		assertEquals(1, goods(dashboard).getCount());
	}

	/**
	 * Previews the shop as buyers see it, with a running and a not-yet-started promotion, then
	 * opens it without a goods list.
	 */
	@Test
	public void previewsTheShopWithItsGoods() throws Exception {
		JSONObject shop = SellerKit.openShop();
		JSONObject rose = SellerKit.addGoods(shop, "玫瑰", 39, 10);
		SellerKit.addGoods(shop, "百合", 29, 5);
		JSONObject tulip = SellerKit.addGoods(shop, "郁金香", 19, 5);
		// The promotion times are in seconds: rose's promotion started 60 s ago and tulip's starts
		// in an hour; both end in two hours.
		long now = System.currentTimeMillis() / 1000;
		for (JSONObject goods : new JSONObject[] {rose, tulip}) {
			server().table("promotions").add(new JSONObject().put("goods_id", goods.getString("goods_id")).put("shop_id", shop.getString("shop_id"))
					.put("discount", 9d).put("start_time", goods == rose ? now - 60 : now + 3600).put("end_time", now + 7200));
		}
		// a shop without photos
		shop.put("shop_ad", new JSONArray());
		// All three goods are on sale.
		MyShop dashboard = dashboard(shop, 3);
		// The publish button in the header starts ShopPreview with the goods in the intent.
		header(dashboard).findViewById(R.id.msg_publish).performClick();
		ShopPreview preview = Robolectric.buildActivity(ShopPreview.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
		ListView list = (ListView) preview.findViewById(android.R.id.list);
		// The last header view is the shop page, showing name, description and phone.
		View page = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
		assertEquals("老街花店 鲜花 13800000000", text(page, R.id.shop_name) + " " + text(page, R.id.des) + " " + text(page, R.id.phone_number));
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The rows come from the wrapped adapter, so position 0 is the first item, not a header.
		View row = rows.getView(0, null, list);
		// A promotion that is running shows its countdown view.
		assertEquals("玫瑰 " + View.VISIBLE, text(row, R.id.goods_name) + " " + row.findViewById(R.id.time1).getVisibility());
		// Tapping the goods image starts a screen with that goods item passed as a parcelable.
		row.findViewById(R.id.goods_image).performClick();
		assertEquals("玫瑰", ((Goods) shadowOf(preview).getNextStartedActivity().getParcelableExtra("goods")).goods_name);
		clickText(preview.getWindow().getDecorView(), "分享");
		assertEquals(ShareActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
		// the row recycled for goods whose promotion starts later shows no countdown
		row = rows.getView(1, row, list);
		assertEquals("郁金香 " + View.GONE, text(row, R.id.goods_name) + " " + row.findViewById(R.id.time1).getVisibility());

		header(dashboard).findViewById(R.id.msg_publish).performClick();
		// A second start intent from the same button, modified below.
		Intent withoutGoods = shadowOf(dashboard).getNextStartedActivity();
		withoutGoods.removeExtra("goodslist");
		// The preview must build and be destroyed without throwing when the goodslist extra is
		// missing.
		Robolectric.buildActivity(ShopPreview.class, withoutGoods).setup().destroy();
	}
}
