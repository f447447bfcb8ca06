/*
 * Drives the profile screens (me page, profile details, nickname, sex, photo, settings, home area,
 * QR code and rules) through Robolectric, using the AccountScreens helpers and the server. Each
 * test signs in its own user with a different phone number, so no test reads another test's rows.
 * After a screen sends an edit, the test checks the user row returned at sign-in. Pictures are
 * JPEG bytes built in memory by jpeg(). MediaStoreProvider is registered only by the settings
 * test, which uses it to capture the delete that clearing the cache makes.
 */
package com.quamenia.lbj.activity;

import static com.quamenia.AccountScreens.click;
import static com.quamenia.AccountScreens.idleUntil;
import static com.quamenia.AccountScreens.server;
import static com.quamenia.AccountScreens.signIn;
import static com.quamenia.AccountScreens.text;
import static com.quamenia.AccountScreens.toast;
import static com.quamenia.AccountScreens.type;
import static com.quamenia.AccountScreens.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quamenia.R;
import com.quamenia.gxb.activity.AddressActivity;
import com.quamenia.gxb.activity.BarCodeActivity;
import com.quamenia.gxb.activity.RuleActivity;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.view.Switch;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The profile, settings, home area, QR code and about jobs (issue 10, jobs.md §L, §I3, §N1, §O) through their screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	private static JSONObject signedIn(String phone) throws Exception {
		// The display name is "用户" plus the phone number from index 9 onward. For "13900000001"
		// that is "01", giving "用户01".
		JSONObject user = user(phone, "pw" + phone, "用户" + phone.substring(9));
		signIn(user);
		return user;
	}

	/** The device's media store, which the test device lacks: it keeps the selection of the last delete. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so that the test can read it after the provider instance has handled the call. It
		 * holds the arguments of the latest delete, stays null until one happens, and keeps its
		 * value into later tests.
		 */
		static String[] deleted;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		public int delete(Uri uri, String selection, String[] args) {
			deleted = args;
			// Reports one deleted row to the caller no matter what the selection was.
			return 1;
		}
	}

	/** A small solid picture in a format the device reads. */
	private static byte[] jpeg() throws Exception {
		// A 300x200 picture in one solid colour, encoded as JPEG with ImageIO on the JVM side so
		// the app can decode it as an ordinary photo file.
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 200; y++) {
				image.setRGB(x, y, 0x3366cc);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** True once Picasso has put a loaded picture (not the placeholder) into the view. */
	private static boolean loaded(Activity activity, int id) {
		// Compares the drawable's class only by its simple name. A view that has no drawable yet
		// makes the check throw instead of returning false.
		return ((ImageView) activity.findViewById(id)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
	}

	@Test
	public void mePageShowsTheUserAndCopiesTheId() throws Exception {
		signedIn("13900000001");
		// The photo URL is stored before the activity is set up, because the me page reads it
		// while it starts.
		PreferenceUtils.getInstance().setPhoto(server().url(server().storeFile("me.jpg", jpeg())));
		MyMainActivity me = Robolectric.setupActivity(MyMainActivity.class);
		assertEquals("用户01", text(me, R.id.name));
		// The shown id is "qm" plus the phone number with a 长按复制 hint added. The long click copies
		// the id without the hint.
		assertEquals("qm13900000001(长按复制)", text(me, R.id.easemob));
		idleUntil(() -> loaded(me, R.id.header));

		me.findViewById(R.id.easemob).performLongClick();
		assertEquals("复制成功", toast());
		ClipboardManager clipboard = (ClipboardManager) me.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("qm13900000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void myProfileShowsTheStoredFields() throws Exception {
		signedIn("13900000002");
		// Sex 0 is shown as 女, and a fresh user's area shows 浙江省 and 杭州市 separated by two spaces.
		PreferenceUtils.getInstance().setSex(0);
		MyInfoActivity info = Robolectric.setupActivity(MyInfoActivity.class);
		assertEquals("用户02", text(info, R.id.show_user_name));
		assertEquals("qm13900000002", text(info, R.id.phone_number));
		assertEquals("浙江省  杭州市", text(info, R.id.user_area));
		assertEquals("女", text(info, R.id.show_sex));
	}

	@Test
	public void nicknameIsCheckedThenSent() throws Exception {
		JSONObject user = signedIn("13900000003");
		MySetNameActivity name = Robolectric.setupActivity(MySetNameActivity.class);
		assertEquals("用户03", text(name, R.id.update_user_name));
		// Each rejected input shows its own toast: a blank name, 13 characters (ten Chinese
		// characters plus "abc") against the 12-character limit, and a name containing a
		// punctuation mark.
		String[][] cases = { { "  ", "用户名不能为空" }, { "一二三四五六七八九十abc", "用户名不多于12个字" }, { "小明!", "用户名只能由汉字、数字与字母组成" } };
		for (String[] input : cases) {
			type(name, R.id.update_user_name, input[0]);
			click(name, "保存");
			assertEquals(input[1], toast());
		}
		// The spaces around the name are trimmed before it is checked and sent, so "小明2号" is what
		// ends up in the server row and in the preferences.
		type(name, R.id.update_user_name, " 小明2号 ");
		click(name, "保存");
		// The screen finishes only after the server answers, so the wait must come before checking
		// the row.
		idleUntil(name::isFinishing);
		assertEquals("修改成功", toast());
		assertEquals("小明2号", user.getString("user_name"));
		assertEquals("小明2号", PreferenceUtils.getInstance().getUserName());
	}

	@Test
	public void sexIsStoredAndSent() throws Exception {
		JSONObject user = signedIn("13900000004");
		MySetSexActivity sex = Robolectric.setupActivity(MySetSexActivity.class);
		// The click stores the preference at once, but the server row changes only when the
		// request completes, which is why there is a wait.
		sex.findViewById(R.id.woman_layout).performClick();
		assertEquals(0, PreferenceUtils.getInstance().getSex());
		idleUntil(() -> user.optInt("sex") == 0);
		assertTrue(sex.findViewById(R.id.woman_select).isShown());
		assertFalse(sex.findViewById(R.id.man_select).isShown());
	}

	@Test
	public void aPickedPhotoIsCroppedAndUploaded() throws Exception {
		JSONObject user = signedIn("13900000005");
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		java.nio.file.Files.write(picked.toPath(), jpeg());
		MyInfoActivity info = Robolectric.setupActivity(MyInfoActivity.class);
		click(info, "头像");
		// Picking from the gallery goes through the popup's selectFromLocal item. The ACTION_PICK
		// request is then answered with the file's URI, as a gallery app would answer it.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.selectFromLocal).performClick();
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		idleUntil(() -> !PreferenceUtils.getInstance().getPhoto().isEmpty());
		assertEquals(user.getString("photo"), PreferenceUtils.getInstance().getPhoto());
		Bitmap uploaded = android.graphics.BitmapFactory.decodeStream(new URL(user.getString("photo")).openStream());
		// The 300x200 picture comes back as a 100x100 square, so the screen cropped it and scaled
		// it before uploading.
		assertEquals(100, uploaded.getWidth());
		assertEquals(100, uploaded.getHeight());
		idleUntil(() -> loaded(info, R.id.showUserIcon));
	}

	@Test
	public void settingsSwitchesChangeChatOptionsAndClearCache() throws Exception {
		signedIn("13900000006");
		MySetActivity set = Robolectric.setupActivity(MySetActivity.class);
		((Switch) set.findViewById(R.id.switch1)).setChecked(false);
		((Switch) set.findViewById(R.id.switch2)).setChecked(false);
		((Switch) set.findViewById(R.id.switch5)).setChecked(false);
		// Turning off switches 1, 2 and 5 clears the three chat options and the three stored
		// settings, and switch 3, which was left alone, is still on when the screen is set up
		// again.
		assertFalse(EMChatManager.getInstance().getChatOptions().getNotificationEnable());
		assertFalse(EMChatManager.getInstance().getChatOptions().getNoticedBySound());
		assertFalse(EMChatManager.getInstance().getChatOptions().getAcceptInvitationAlways());
		assertFalse(PreferenceUtils.getInstance().getSettingMsgNotification());
		assertFalse(PreferenceUtils.getInstance().getSettingMsgSound());
		assertFalse(PreferenceUtils.getInstance().getSettingAddFriends());
		// the next visit shows them as left
		MySetActivity again = Robolectric.setupActivity(MySetActivity.class);
		assertFalse(((Switch) again.findViewById(R.id.switch1)).isChecked());
		assertTrue(((Switch) again.findViewById(R.id.switch3)).isChecked());

		// Clearing the cache reaches the media store only while external storage is mounted. The
		// provider is registered under MediaStore.AUTHORITY so the delete arrives there, with
		// "quamenia" as its only selection argument.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		set.findViewById(R.id.clear_cache).performClick();
		idleUntil(() -> "缓存已清除".equals(toast()));
		assertEquals("[quamenia]", Arrays.toString(MediaStoreProvider.deleted));
	}

	@Test
	public void homeAreaFromTheWheels() throws Exception {
		JSONObject user = signedIn("13900000007");
		AddressActivity area = Robolectric.setupActivity(AddressActivity.class);
		// A fresh user starts at 浙江省 and 杭州市. Moving the province wheel to index 2 resets the city
		// to 广东省's first city, and city index 1 is 深圳市.
		assertEquals("浙江省", text(area, R.id.province));
		assertEquals("杭州市", text(area, R.id.city));
		WheelView provinces = (WheelView) area.findViewById(R.id.id_province);
		provinces.setCurrentItem(2);
		assertEquals("广东省", text(area, R.id.province));
		assertEquals("广州市", text(area, R.id.city));
		((WheelView) area.findViewById(R.id.id_city)).setCurrentItem(1);
		assertEquals("深圳市", text(area, R.id.city));
		// The right navigation button sends the area and finishes the screen after the answer. The
		// server row and the stored city are then checked.
		area.findViewById(R.id.navigation_btn_right).performClick();
		idleUntil(area::isFinishing);
		assertEquals("广东省", user.getString("province"));
		assertEquals("深圳市", user.getString("city"));
		assertEquals("深圳市", PreferenceUtils.getInstance().getMyCity());
	}

	@Test
	public void myQrCodeDecodesToMyChatId() throws Exception {
		signedIn("13900000008");
		BarCodeActivity code = Robolectric.setupActivity(BarCodeActivity.class);
		assertEquals("我的二维码", text(code, R.id.navigation_title_bar));
		assertEquals("用户08", text(code, R.id.name));
		// Reads the QR bitmap's pixels so zxing can decode them as an RGB image.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.qr)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// the code is drawn black on transparent: show it on white
			pixels[i] = pixels[i] == 0 ? 0xffffffff : pixels[i];
		}
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// The decoded text is the chat id, "qm" followed by the phone number.
		assertEquals("qm13900000008", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	/** The about page is tested in AboutUsActivityTest. */
	@Test
	public void rulesPageOpensWithItsTitle() {
		assertEquals("提现规则", text(Robolectric.setupActivity(RuleActivity.class), R.id.navigation_title_bar));
	}
}
