/*
 * Runs a shop certification form with name, ID number, address and four photos: it loads any saved
 * record from the server, then posts the edited form back. onCreate calls initView, which measures
 * the placeholder drawable and ties each photo view to its clear button through the view tag. It
 * then calls dataGet, which prefills the form and sets modify. The map field is the shared state:
 * each of its four keys holds either a local file path from onActivityResult or a server URL from
 * dataGet, and clear buttons remove keys. submit validates and builds the JSON, and dataSubmit
 * attaches only the entries that are local paths.
 */
package com.quamenia.lct.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.gxb.activity.MediaActivity;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopCertActivity extends MediaActivity {
	private EditText et_name;
	private EditText et_id;
	private EditText et_address;

	private ImageView iv_id_1;
	private ImageView iv_id_2;
	private ImageView iv_xuke;
	private ImageView iv_zhizhao;
	private ImageView iv_clear1;
	private ImageView iv_clear2;
	private ImageView iv_clear3;
	private ImageView iv_clear4;
	
	/**
	 * Photo per upload key (idCard_A, idCard_B, businessLicense, healthLicense). The value is a
	 * local file path after a pick, or the server base plus "/quamenia/" plus a relative path
	 * after dataGet. dataSubmit tells the two apart by that prefix alone.
	 */
	private ArrayMap<String, String> map = new ArrayMap<String, String>();
	
	/**
	 * Pixel size of uploadphoto_bg, measured in initView; every shown photo is scaled or resized
	 * to it so it fills the same box as the placeholder.
	 */
	private int width ;
	private int height;
	
	/**
	 * Photo view last passed to show_pop; onActivityResult draws the returned image into it and
	 * reads its tag to find the matching clear button.
	 */
	private ImageView targetImage;
	
	/**
	 * Becomes true only after getLicense returns resultCode 1. It selects updateLicense over
	 * upLicense in submit.
	 */
	private boolean modify = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shop_cert);
		ActivityManager.getInstance().pushActivity(this);
		
		initView();
		
		dataGet();
	}
	
	public void initView() {
		
		// Decodes the placeholder only to read its size, then recycles it because this bitmap is
		// never shown.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.uploadphoto_bg);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		bitmap.recycle();
		
		et_name = (EditText) findViewById(R.id.name);
		et_id = (EditText) findViewById(R.id.card_number);
		et_address = (EditText) findViewById(R.id.address);
		
		iv_id_1 = (ImageView) findViewById(R.id.image);
		iv_id_2 = (ImageView) findViewById(R.id.image1);
		iv_xuke = (ImageView) findViewById(R.id.image4);
		iv_zhizhao = (ImageView) findViewById(R.id.image2);
		
		iv_clear1 = (ImageView) findViewById(R.id.image_clear);
		iv_clear2 = (ImageView) findViewById(R.id.image_clear1);
		iv_clear3 = (ImageView) findViewById(R.id.image_clear2);
		iv_clear4 = (ImageView) findViewById(R.id.image_clear4);
		
		iv_clear1.setTag(1);
		iv_clear2.setTag(2);
		// Each photo view's tag is its clear button, so onActivityResult and dataGet can reveal
		// the right button from the photo view alone.
		iv_id_1.setTag(iv_clear1);
		iv_id_2.setTag(iv_clear2);
		iv_zhizhao.setTag(iv_clear3);
		iv_xuke.setTag(iv_clear4);
		
		TextView tv_main = (TextView) findViewById(R.id.navigation_title_bar);
		tv_main.setText("店铺认证");
		Button tv_right = (Button) findViewById(R.id.navigation_btn_right);
		tv_right.setText("完成");
		ImageView iv_back = (ImageView) findViewById(R.id.back);
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShopCertActivity.this.finish();
			}

		});
		tv_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				submit(v);
			}
		});
		
		iv_clear1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing puts the placeholder back, hides the button and drops the key, so
				// submit's checks and dataSubmit's upload no longer see that photo. The old
				// drawable's callback is detached before it is replaced.
				Drawable drawable = iv_id_1.getDrawable();
				if(drawable != null) {
					drawable.setCallback(null);
				}
				iv_id_1.setImageResource(R.drawable.uploadphoto_bg);
				iv_clear1.setVisibility(View.GONE);
				map.remove("idCard_A");
			}
			
		});
		
		iv_clear2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable drawable = iv_id_2.getDrawable();
				if(drawable != null) {
					drawable.setCallback(null);
				}
				iv_id_2.setImageResource(R.drawable.uploadphoto_bg);
				iv_clear2.setVisibility(View.GONE);
				map.remove("idCard_B");
			}
			
		});
				
		iv_clear3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable drawable = iv_zhizhao.getDrawable();
				if(drawable != null) {
					drawable.setCallback(null);
				}
				iv_zhizhao.setImageResource(R.drawable.uploadphoto_bg);
				iv_clear3.setVisibility(View.GONE);
				map.remove("businessLicense");
			}
			
		});
		
		iv_clear4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Drawable drawable = iv_xuke.getDrawable();
				if(drawable != null) {
					drawable.setCallback(null);
				}
				iv_xuke.setImageResource(R.drawable.uploadphoto_bg);
				iv_clear4.setVisibility(View.GONE);
				if(map.containsKey("healthLicense"))
					map.remove("healthLicense");
			}
			
		});
				
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Checks run in order and the first failure shows a toast and returns. It rejects a form where
	 * all three text fields and all four photos are empty, then an ID number Tools.IsIDcard
	 * refuses, then a single ID card side. For example, with only idCard_A picked, the first two
	 * checks pass and the idCard_A-without-idCard_B check stops it. Empty text fields are still
	 * sent as empty strings.
	 */
	public void submit(View view) {
		String name = et_name.getText().toString().trim();
		String address = et_address.getText().toString().trim();
		String id_number = et_id.getText().toString().trim();
		
		if(TextUtils.isEmpty(name) && TextUtils.isEmpty(address) && TextUtils.isEmpty(id_number)
				&& !map.containsKey("idCard_A")  && !map.containsKey("idCard_B")
				&& !map.containsKey("businessLicense") && !map.containsKey("healthLicense")
				) {
			Toast.makeText(getApplicationContext(), "信息不能全部为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// An empty ID number skips the format check, so the number is optional.
		if(!TextUtils.isEmpty(id_number)) {
			if(!Tools.IsIDcard(id_number)) {
				Toast.makeText(getApplicationContext(), "身份证号码格式不正确", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		if( map.containsKey("idCard_B") && !map.containsKey("idCard_A")) {
			Toast.makeText(getApplicationContext(), "身份正面照不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if( map.containsKey("idCard_A") && !map.containsKey("idCard_B")) {
			Toast.makeText(getApplicationContext(), "身份反面照不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			data.put("name", name);
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());

			data.put("address", address);
			data.put("idNumber", id_number);
			if(modify) {
				json.put("transCode", "updateLicense");
			} else {
				json.put("transCode", "upLicense");
			}
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		dataSubmit(json);
	}
	
	/**
	 * Records the tapped view as the target before calling showWindow, so onActivityResult writes
	 * the result into this view.
	 */
	public void show_pop(View view) {
		targetImage=(ImageView) view;
		showWindow(view);
	}

	/**
	 * Handles a returned photo with RESULT_OK. The image is read back through Tools.getimage with
	 * 480 and 800, written over the same file with Tools.save, and shown scaled to the placeholder
	 * size. super is called last, for every result code.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			// Request code 2 carries a content URI to resolve into a path; one that resolves to
			// none leaves no file. Every other code reuses the inherited file field as already set.
			if(requestCode == 2) {
				String path = getUriString(data.getData());
				file = TextUtils.isEmpty(path) ? null : new File(path);
				if(file != null) {
					Bitmap bitmap = Tools.getimage(file.getAbsolutePath(), 480, 800);
					Tools.save(file, bitmap);
					targetImage.setImageBitmap(Tools.scaleBitmap(bitmap, width, height));
				}
			} else {
				if (file.exists() && file.length() > 0) {
					Bitmap bitmap = Tools.getimage(file.getAbsolutePath(), 480, 800);
					Tools.save(file, bitmap);
					targetImage.setImageBitmap(Tools.scaleBitmap(bitmap, width, height));
				}
			}
			// Only a non-empty file is recorded and gets its clear button. The map key follows the
			// view id: image, image1, image2, image4 map to idCard_A, idCard_B, businessLicense,
			// healthLicense.
			if (file != null && file.exists() && file.length() > 0) {
				ImageView iv = (ImageView) targetImage.getTag();
				iv.setVisibility(View.VISIBLE);
				switch (targetImage.getId()) {
				case R.id.image:
					map.put("idCard_A", file.getAbsolutePath());
					break;
				case R.id.image1:
					map.put("idCard_B", file.getAbsolutePath());
					break;
				case R.id.image2:
					map.put("businessLicense", file.getAbsolutePath());
					break;
				case R.id.image4:
					map.put("healthLicense", file.getAbsolutePath());
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Posts a getLicense request as a single jsonStr form field carrying the easemob value, and
	 * shows a loading dialog that both callbacks dismiss. On resultCode 1 it fills each non-empty
	 * text field, and loads each non-empty photo path into its view at the placeholder size, with
	 * the server base prefixed.
	 */
	public void dataGet() {
		showDialog();
		loadingDialog.setMessage("正在初始化..");
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "getLicense");
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());

			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST,
				Tools.SERVER + "/quamenia/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(getApplicationContext(), "网络异常",
								Toast.LENGTH_SHORT).show();
						dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismiss();
						int statusCode = responseInfo.statusCode;
						// A non-200 status does nothing beyond closing the dialog; a resultCode
						// other than 1 shows the text from Tools.getResultString.
						JSONObject json = null;
						try {
							if (statusCode == 200) {
								json = new JSONObject(responseInfo.result);
								int code = json.getInt("resultCode");
								if (code == 1) {
									String dataString = json.getString("data");
									JSONObject data = new JSONObject(dataString);
									// data.getString throws JSONException when a key is absent.
									// That jumps to the catch, so later fields stay blank and
									// modify stays false.
									if(!TextUtils.isEmpty(data.getString("name"))){
										et_name.setText(data.getString("name"));
									}
									if(!TextUtils.isEmpty(data.getString("address"))){
										et_address.setText(data.getString("address"));
									}
									if(!TextUtils.isEmpty(data.getString("idNumber"))){
										et_id.setText(data.getString("idNumber"));
									}
									if(!TextUtils.isEmpty(data.getString("idCard_A"))){
										PicassoUtils
											.getInstance(getApplicationContext())
											.load(Tools.SERVER + "/quamenia/"+data.getString("idCard_A"))
											.resize(width, height)
											.centerCrop()
											.placeholder(R.drawable.uploadphoto_bg)
											.into(iv_id_1);
										((ImageView)iv_id_1.getTag()).setVisibility(View.VISIBLE);
										// Stored as a full URL rather than a path, so dataSubmit
										// recognises it by prefix and does not attach it as a
										// file.
										map.put("idCard_A", Tools.SERVER + "/quamenia/"+data.getString("idCard_A"));
									}
									if(!TextUtils.isEmpty(data.getString("idCard_B"))){
										map.put("idCard_B", Tools.SERVER + "/quamenia/"+data.getString("idCard_B"));
										PicassoUtils
										.getInstance(getApplicationContext())
										.load(Tools.SERVER + "/quamenia/"+data.getString("idCard_B"))
										.resize(width, height)
										.centerCrop()
										.placeholder(R.drawable.uploadphoto_bg)
										.into(iv_id_2);
										((ImageView)iv_id_2.getTag()).setVisibility(View.VISIBLE);
									}
									if(!TextUtils.isEmpty(data.getString("businessLicense"))){
										map.put("businessLicense", Tools.SERVER + "/quamenia/"+data.getString("businessLicense"));
										PicassoUtils
										.getInstance(getApplicationContext())
										.load(Tools.SERVER + "/quamenia/"+data.getString("businessLicense"))
										.resize(width, height)
										.centerCrop()
										.placeholder(R.drawable.uploadphoto_bg)
										.into(iv_zhizhao);
										((ImageView)iv_zhizhao.getTag()).setVisibility(View.VISIBLE);
									}
									String health_path = data.getString("healthLicense");
									if(!TextUtils.isEmpty(health_path)){
										PicassoUtils
										.getInstance(getApplicationContext())
										.load(Tools.SERVER + "/quamenia/"+health_path)
										.resize(width, height)
										.centerCrop()
										.placeholder(R.drawable.uploadphoto_bg)
										.into(iv_xuke);
										map.put("healthLicense", Tools.SERVER + "/quamenia/"+ health_path);
										((ImageView)iv_xuke.getTag()).setVisibility(View.VISIBLE);
									} else {
										((ImageView)iv_xuke.getTag()).setVisibility(View.GONE);
									}									
									// Reached only after every key was read without error; from
									// here submit sends updateLicense.
									modify = true;
								} else {
									Toast.makeText(
											getApplicationContext(),
											Tools.getResultString(responseInfo.result),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				});
	}
	
	/**
	 * Example: with idCard_A loaded from the server and idCard_B picked locally, the request
	 * carries jsonStr plus one file part named idCard_B.
	 */
	private void dataSubmit(JSONObject json) {
		showDialog();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		Set<Entry<String, String>> set = map.entrySet();
		params.addBodyParameter("jsonStr", json.toString());
		// Only locally picked images are uploaded; server-side ones are kept as URLs
		for(Iterator<Entry<String, String>> it = set.iterator(); it.hasNext();) {
			Entry<String, String> entry = it.next();
			if(!entry.getValue().startsWith(Tools.SERVER + "/quamenia/")) {
				params.addBodyParameter(entry.getKey(), new File(entry.getValue()));
			}
		}
		
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
			new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					dismiss();
					Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> rsp) {
					dismiss();
					int statusCode = rsp.statusCode;
					// A non-200 status or an unparsable body produces no toast; only the dialog is
					// dismissed.
					if(statusCode == 200) {
						try {
							JSONObject json = new JSONObject(rsp.result);
							int code = json.getInt("resultCode");
							if(code == 1) {
								Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getApplicationContext(), "上传失败，请重试", Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			
		});
	}
}
