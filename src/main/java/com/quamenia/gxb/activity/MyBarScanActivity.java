/*
 * Picks a picture from the gallery, decodes a QR code in it with ZXing, and fetches the user the
 * code names. onActivityResult reads the picked image into a bitmap, and decode binarizes it and
 * returns the code's text. That text is sent as the easemob id in a getUserInfo request run by
 * UserGetTask. Its answer is parsed into a Friends and opened in FriendsMsgActivity.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Friends;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.Tools;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads a user's QR code (the easemob id that BarCodeActivity shows) from a picture the user picks,
 * there being no camera scanner, and opens that user's profile.
 */
public class MyBarScanActivity extends BaseActivity {

	private static final int REQUEST_PICTURE = 2;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_my_bar_scan);
	}

	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void registerListener() {
	}

	@Override
	protected void dataInit() {
	}

	public void back(View view) {
		finish();
	}

	public void pick(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Anything but a successful pick with data under this request code is ignored.
		if (requestCode != REQUEST_PICTURE || resultCode != RESULT_OK || data == null) {
			return;
		}
		String easemob = null;
		// Any failure leaves easemob null and shows the toast, whether the stream cannot be read
		// or the picture holds no code and ZXing throws.
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			easemob = decode(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (easemob == null) {
			Toast.makeText(this, "未识别到二维码", Toast.LENGTH_LONG).show();
		} else {
			new UserGetTask().execute(UserHelper.submit("getUserInfo", easemob));
		}
	}

	/**
	 * The text of the QR code in the picture. Transparent pixels count as white, as the app's
	 * own codes have no background.
	 */
	private static String decode(Bitmap bitmap) throws Exception {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			// >>> 24 takes the alpha byte. A fully transparent pixel such as 0x00000000 would read
			// as black, so it becomes opaque white 0xffffffff.
			if ((pixels[i] >>> 24) == 0) {
				pixels[i] = 0xffffffff;
			}
		}
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		// Tries every format MultiFormatReader knows and throws when no code is found.
		return new MultiFormatReader().decode(binaryBitmap).getText();
	}

	class UserGetTask extends AsyncTask<JSONObject, Void, String> {
		@Override
		protected void onPreExecute() {
			showDialog();
			loadingDialog.setMessage("正在查询联系人..");
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			dismiss();
			// Any parse failure shows the exception's message. On success this screen finishes, so
			// back returns past it.
			try {
				Friends friends = FriendsHelper.friendsParser(result);
				Intent intent = new Intent(MyBarScanActivity.this, FriendsMsgActivity.class);
				intent.putExtra("friends", friends);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}
}
