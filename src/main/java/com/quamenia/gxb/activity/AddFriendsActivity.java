/*
 * Screen with two modes, picked by the integer "type" extra: mode 1 adds a friend, and mode 2
 * renames a chat group whose id comes in the "groupId" extra. In mode 1, initView shows the user's
 * name, chat id and avatar, and draws a QR code of the chat id sized to a bundled drawable. In
 * that mode ok posts the typed number through dataGet, which opens FriendsMsgActivity with the
 * parsed reply. In mode 2, ok renames the group directly through EMGroupManager. registerListener
 * keeps the clear icon in step with the input and lets a long press copy the chat id.
 */
package com.quamenia.gxb.activity;

import com.quamenia.utils.Tools;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Friends;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendsActivity extends BaseActivity {

	/**
	 * Mode from the "type" extra, default 0. With any value other than 1 or 2, initView skips both
	 * mode setups and ok does nothing after its empty check.
	 */
	private int type;
	private EditText et_content;
	private TextView tv_title, right_tv, tv_name, tv_number;
	private ImageView iv_code, iv_head, clear;
	private RelativeLayout my_content;
	private ClipboardManager clipboard;
	private String groupId;// 修改群名时使用的群ID

	@Override
	public void initView() {

		tv_title = (TextView) findViewById(R.id.title);
		et_content = (EditText) findViewById(R.id.phone);
		right_tv = (TextView) findViewById(R.id.tip);
		clear = (ImageView) findViewById(R.id.clear);
		my_content = (RelativeLayout) findViewById(R.id.my_content);// 整个布局
		iv_head = (ImageView) findViewById(R.id.head);
		tv_name = (TextView) findViewById(R.id.name);
		tv_number = (TextView) findViewById(R.id.number);
		iv_code = (ImageView) findViewById(R.id.qr);
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		type = this.getIntent().getIntExtra("type", 0);
		groupId = this.getIntent().getStringExtra("groupId");

		// Stays hidden until afterTextChanged sees non-blank text.
		clear.setVisibility(View.GONE);

		if (type == 1) {
			tv_title.setText("添加好友");
			tv_title.setSingleLine(true);
			et_content.setHint("请输入手机号码或者代忙号");
			right_tv.setVisibility(View.VISIBLE);
			tv_name.setText(PreferenceUtils.getInstance().getUserName());
			// The suffix is for display only; the long-press handler copies the bare id from
			// preferences instead of this text.
			tv_number.setText(PreferenceUtils.getInstance().getEasemob()
					+ "(长按复制)");
			tv_number.setTextIsSelectable(true);
			// The placeholder drawable is decoded only to read its pixel size, which becomes the
			// avatar view's size; it is then recycled at once.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.head_portrait);
			ViewGroup.LayoutParams layoutParams = iv_head.getLayoutParams();
			layoutParams.height = bitmap.getHeight();
			layoutParams.width = bitmap.getWidth();
			iv_head.setLayoutParams(layoutParams);
			bitmap.recycle();
			iv_head.setScaleType(ImageView.ScaleType.CENTER_CROP);

			try {
				Bitmap qrBitmap = BitmapFactory.decodeResource(
						getResources(), R.drawable.qr);
				ViewGroup.LayoutParams qrParams = iv_code.getLayoutParams();
				qrParams.width = qrBitmap.getWidth();
				qrParams.height = qrBitmap.getHeight();
				// These fields must be set before qr_code runs, because it asks the encoder for a
				// matrix of this size; for example, a 300x300 drawable requests a 300x300 matrix.
				width = qrBitmap.getWidth();
				height = qrBitmap.getHeight();
				qrBitmap.recycle();
				iv_code.setLayoutParams(qrParams);
				qr_code(PreferenceUtils.getInstance().getEasemob(),
						BarcodeFormat.QR_CODE);
				iv_code.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			// Only a non-empty photo URL is loaded; a load that fails shows a light grey fill in
			// place of the avatar.
			if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getPhoto())) {
				PicassoUtils
						.getInstance(getApplicationContext())
						.load(PreferenceUtils.getInstance().getPhoto())
						.placeholder(new ColorDrawable(Color.parseColor("#f5f5f5")))
						.error(new ColorDrawable(Color.parseColor("#f5f5f5")))
						.into(iv_head);
			}

			right_tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddFriendsActivity.this,
							MyBarScanActivity.class);
					startActivity(intent);
				}
			});
		}
		if (type == 2) {
			tv_title.setText("修改群名");
			et_content.setHint("请输入新的群名");
			right_tv.setVisibility(View.GONE);
			my_content.setVisibility(View.GONE);
		}
	}
	
	public void clear(View view){
		et_content.setText("");
	}

	public void back(View view) {

		finish();
	}

	public void ok(View view) {
		String content = et_content.getText().toString();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "内容不能为空", Toast.LENGTH_LONG).show();
		} else {
			// Newlines are removed before use, while other whitespace is sent exactly as typed.
			if (content.contains("\n")) {
				content = content.replace("\n", "");
			}
			if (type == 1) {
				dataGet(content);
			} else if (type == 2) {
				try {
					// Runs on the calling thread. If it throws, only the stack trace is printed
					// and the screen stays open with no message to the user.
					EMGroupManager.getInstance().changeGroupName(groupId,
							content);
					Toast.makeText(this, "修改成功!", Toast.LENGTH_LONG).show();
					finish();
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Requested QR size in pixels, filled from the qr drawable in initView. qr_code reads these
	 * before its locals of the same names shadow them.
	 */
	private int width, height;

	/**
	 * Encodes the string as UTF-8 into a bit matrix and turns each set module into an opaque black
	 * pixel. It shows the bitmap in iv_code and also returns it. Unset pixels keep the int array's
	 * default 0, which is fully transparent in ARGB_8888, so the view background shows between
	 * modules.
	 */
	public Bitmap qr_code(String string, BarcodeFormat format)
			throws WriterException {

		MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
		Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
		hst.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = multiFormatWriter.encode(string, format, width,
				height, hst);
		System.out.println("easemob:" + string);
		System.out.println("width:" + width);
		System.out.println("height:" + height);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Row-major layout: the pixel at (x, y) is stored at y * width + x, matching the stride
		// that setPixels is given.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					pixels[y * width + x] = 0xff000000;
				}
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		iv_code.setImageBitmap(bitmap);
		return bitmap;
	}

	/**
	 * 通过网络查询是否有此人
	 */
	public void dataGet(String num) {
		// The request body is one form field, jsonStr, holding
		// {"transCode":"getUserInfoByPhoneNumber","data":{"phoneNumber":num,"easemob":own chat
		// id}}.
		showDialog();
		loadingDialog.setMessage("正在查询联系人..");
		JSONObject paramsObject = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			paramsObject.put("transCode", "getUserInfoByPhoneNumber");
			data.put("phoneNumber", num);
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());
			paramsObject.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", paramsObject.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php",

		params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				dismiss();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG)
						.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismiss();
				// Only a 200 reply is handled; any other status just closes the dialog. A parse
				// error from FriendsHelper shows its message as a toast and keeps this screen
				// open. On success this screen finishes, so pressing back skips past it.
				if (responseInfo.statusCode == 200) {

					try {
						Friends friends = FriendsHelper
								.friendsParser(responseInfo.result);
						Intent intent = new Intent(AddFriendsActivity.this,
								FriendsMsgActivity.class);
						intent.putExtra("friends", friends);
						startActivity(intent);
						finish();
					} catch (Exception e) {
						Toast.makeText(AddFriendsActivity.this,
								e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void dataInit() {

	}

	@Override
	protected void registerListener() {

		et_content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so input made only of whitespace keeps the clear icon
				// hidden.
				String str = et_content.getText().toString().trim();
				if (!TextUtils.isEmpty(str)) {
					clear.setVisibility(View.VISIBLE);
				} else {
					clear.setVisibility(View.GONE);
				}
			}
		});
		tv_number.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Copies the raw chat id without the on-screen suffix; returning true consumes the
				// long press.
				clipboard.setText(PreferenceUtils.getInstance().getEasemob());
				Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_add_friends);
	}

	@Override
	protected void setAfterContentView() {

	}

}
