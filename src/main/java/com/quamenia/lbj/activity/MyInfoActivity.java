/*
 * Shows the signed-in user's profile (photo, name, account id, province and city, sex) read from
 * PreferenceUtils, and lets the user replace the profile photo. onResume calls showMessage, so
 * values changed in the screens opened by sexChange, location and nameUpdate appear on return. A
 * new photo arrives through onActivityResult, which sets or reuses the file field from
 * MediaActivity and calls imageUpload. imageUpload shrinks the image to a 100x100 thumbnail and
 * posts it with a JSON request. On success it stores the returned photo URL in preferences and in
 * the application's shared contact map.
 */
package com.quamenia.lbj.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.gxb.activity.AddressActivity;
import com.quamenia.gxb.activity.MediaActivity;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CircleImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends MediaActivity {

	private TextView tv_name;
	private EditText tv_account;
	private TextView tv_address;
	private TextView tv_sex;
	private CircleImageView iv_header;
	/**
	 * Contact map held by the application and keyed by account id; after an upload the user's own
	 * entry gets the new photo URL, so other screens reading this map see it.
	 */
	private ArrayMap<String,Friends> map = QuameNiaApplication.getInstance().getContactList();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_info);
		ActivityManager.getInstance().pushActivity(this);
		iv_header = (CircleImageView) findViewById(R.id.showUserIcon);
		tv_name = (TextView) findViewById(R.id.show_user_name);
		tv_account = (EditText) findViewById(R.id.phone_number);
		tv_address = (TextView) findViewById(R.id.user_area);
		tv_sex = (TextView) findViewById(R.id.show_sex);
		// Sizes the header view to the pixel size of the user_photo_se drawable; the bitmap is
		// decoded only to read its size and is recycled at once.
		ViewGroup.LayoutParams params = iv_header.getLayoutParams();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_photo_se);
		params.width = bitmap.getWidth();
		params.height = bitmap.getHeight();
		iv_header.setLayoutParams(params);
		bitmap.recycle();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * 显示信息
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, not just in onCreate, so edits made in the launched screens
		// show when the user comes back.
		showMessage();
	}
	/**
	 * 显示信息
	 */
	public void showMessage(){
		// A photo is loaded only when a URL is stored; otherwise the header keeps the image the
		// layout gives it.
		if(!TextUtils.isEmpty(PreferenceUtils.getInstance().getPhoto())){
			PicassoUtils.getInstance(this).load(PreferenceUtils.getInstance().getPhoto()).placeholder(R.drawable.user_photo_de).into(iv_header);
		}
		tv_name.setText(PreferenceUtils.getInstance().getUserName());
		tv_account.setText(PreferenceUtils.getInstance().getEasemob());
		// Province and city are joined by two spaces, for example "Guangdong  Shenzhen".
		tv_address.setText(PreferenceUtils.getInstance().getMyProvince() + "  " + PreferenceUtils.getInstance().getMyCity());
		// Makes the account text selectable so the user can copy it.
		tv_account.setTextIsSelectable(true);
		// Sex value 1 shows 男 (male); any other value, including 0, shows 女 (female).
		if(PreferenceUtils.getInstance().getSex() == 1){
			tv_sex.setText("男");
		}else{
			tv_sex.setText("女");
		}
		
	}
	/**
	 * 上传头像
	 */
	public void imageUpdate(View view){
		// showWindow comes from MediaActivity; its result returns through onActivityResult below.
		showWindow(view);
	}
	/**
	 * 修改性别
	 */
	public void sexChange(View view){
		Intent intent = new Intent(this, MySetSexActivity.class);
		startActivity(intent);
	}
	/**
	 * 设置地址
	 */
	public void location(View view){
		Intent intent = new Intent(this, AddressActivity.class);
		startActivity(intent);
	}
	/**
	 * 设置昵称
	 */
	public void nameUpdate(View view){
		Intent intent = new Intent(this, MySetNameActivity.class);
		startActivity(intent);
	}
	public void back(View view){
		this.finish();
	}
	/**
	 * 拍照(1)或相册选图(2)返回后上传头像
	 * 
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; on a cancel nothing is uploaded, but super is still called at
		// the end.
		if (resultCode == RESULT_OK){
			try{
				String path;
				switch (requestCode) {
				case 2:
					// Request code 2: the returned Uri is resolved to a path, and an upload starts
					// only if that path is non-empty and names an existing file with non-zero
					// length.
					path = getUriString(data.getData());
					if(!TextUtils.isEmpty(path)){
						file = new File(path);
						if(file.exists() && file.length() > 0){
							imageUpload();
						}
					}
					break;
				case 1:
					// Request code 1: no Uri is read; the file field must already point at the
					// capture target, and an empty file (length 0) is not uploaded.
					if(file.length() != 0){
						imageUpload();
					}
					break;
				default:
					break;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void imageUpload(){
		showDialog();
		// Builds the request body {"transCode":"updateUserInfo","data":{"easemob":<account id>}},
		// sent next to the image as jsonStr.
		JSONObject msg = new JSONObject();
		JSONObject json = new JSONObject();
		try {
			msg.put("transCode", "updateUserInfo");
			json.put("easemob", PreferenceUtils.getInstance().getEasemob());
			msg.put("data", json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Decodes within 480x800 bounds, then crops and scales to a 100x100 thumbnail; Tools.save
		// returns the file that is actually sent, and the field is replaced with it.
		Bitmap bitmap = Tools.getimage(file.getAbsolutePath(), 480, 800);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
		file = Tools.save(file, bitmap);
		bitmap.recycle();
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("imageFile", file);
		params.addBodyParameter("jsonStr", msg.toString());
		// Multipart POST to Tools.SERVER plus the receive.php path, with the image as imageFile
		// and the JSON as jsonStr.
		http.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Both callbacks close the dialog opened by showDialog at the start of
				// imageUpload.
				dismiss();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				dismiss();
				try {
					JSONObject json = new JSONObject(response.result);
					int resultCode = json.getInt("resultCode");
					String data = json.getString("data");
					// resultCode 0 means failure; any other value makes data a JSON object whose
					// photo field holds the new URL.
					if(resultCode == 0){
						Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
					} else {
						JSONObject obj = new JSONObject(data);
						String url = obj.getString("photo");
						PreferenceUtils.getInstance().setPhoto(url);
						PicassoUtils.getInstance(getApplicationContext()).load(PreferenceUtils.getInstance().getPhoto()).placeholder(R.drawable.user_photo_de).into(iv_header);
						//更新列表好友的数据
						Friends fd = map.get(PreferenceUtils.getInstance().getEasemob());
						fd.photo = url;
						map.put(PreferenceUtils.getInstance().getEasemob(), fd);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
	}
	
	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	/**
	 * Alternative to imageUpload that runs the same request on a background thread through
	 * Tools.uploadFile. It decodes within 500x500 bounds before the same 100x100 thumbnail step.
	 */
	class ImageHeaderAsynTask extends AsyncTask<File, Void, String>{

		@Override
		protected void onPreExecute() {
			showDialog();
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(File... params) {
			JSONObject msg = new JSONObject();
			JSONObject json = new JSONObject();
			try {
				msg.put("transCode", "updateUserInfo");
				json.put("easemob", PreferenceUtils.getInstance().getEasemob());
				msg.put("data", json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = Tools.getimage(file.getAbsolutePath(), 500, 500);
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
			file = Tools.save(file, bitmap);
			bitmap.recycle();
			return Tools.uploadFile(msg, file);
		}
		
		@Override
		protected void onPostExecute(String result) {
			dismiss();
			if(TextUtils.isEmpty(result)){
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}else{
				LogUtils.logV("result:"+result);
				// Drops anything before the first '{' so the rest parses as JSON; for example
				// "ok{...}" becomes "{...}".
				int index = result.indexOf("{");
				result = result.substring(index);
				try {
					JSONObject json = new JSONObject(result);
					int resultCode = json.getInt("resultCode");
					String data = json.getString("data");
					if(resultCode == 0){
						Toast.makeText(getApplicationContext(), "图片上传失败", Toast.LENGTH_LONG).show();
					} else {
						JSONObject obj = new JSONObject(data);
						String url = obj.getString("photo");
						PreferenceUtils.getInstance().setPhoto(url);
						PicassoUtils.getInstance(getApplicationContext()).load(PreferenceUtils.getInstance().getPhoto()).placeholder(R.drawable.user_photo_de).into(iv_header);
						//更新列表好友的数据
						Friends fd = map.get(PreferenceUtils.getInstance().getEasemob());
						fd.photo = url;
						map.put(PreferenceUtils.getInstance().getEasemob(), fd);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
		
	}
}
