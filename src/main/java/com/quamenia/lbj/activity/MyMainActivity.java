/*
 * Shows the "me" tab: the header photo, name and account id from PreferenceUtils, plus entries
 * that open the QR code, settings, about and profile screens. initView sizes the header once from
 * the wo_touxiang drawable. onResume reloads the name and photo at that size, so changes made in
 * MyInfoActivity show on return. A long press on the account id copies it to the clipboard, and
 * the back key must be pressed twice to exit.
 */
package com.quamenia.lbj.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.gxb.activity.AboutUsActivity;
import com.quamenia.gxb.activity.BarCodeActivity;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;

/**
 * 我的界面
 * 
 */
public class MyMainActivity extends Activity {

	/****************
	 * 控件
	 ***************/
	private ImageView headerView;				// 头像
	private TextView tv_easemob;				// 环信号
	private TextView tv_name;					// 姓名
	/******************
	 * 工具类
	 *****************/
	private ClipboardManager clipboard;
	/*****************
	 * 其他
	 *****************/
	private int height;
	private int width;
	/**
	 * Back-press countdown: 2 until the first press shows the hint and drops it to 1; the next
	 * press closes the activity stack and finishes. It is never reset, so every later press exits.
	 */
	private int backPressesToExit = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();
		initView();
		// The label appends a "long press to copy" hint, but the clipboard gets only the bare id
		// at the long press.
		tv_easemob.setText(PreferenceUtils.getInstance().getEasemob()+"(长按复制)");
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
		tv_easemob.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clipboard.setText(PreferenceUtils.getInstance().getEasemob());
			    Toast.makeText(getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});
	}

	/**
	 * 连续点击两次退出程序
	 * 
	 */
	@Override
	public void onBackPressed() {
		if(backPressesToExit == 2){
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
			backPressesToExit--;
		}else{
			ActivityManager.getInstance().popAllActivityExceptOne(null);
			finish();
			super.onBackPressed();
		}
	}
	/**
	 * 显示信息
	 */
	protected void onResume() {
		super.onResume();
		tv_name.setText(PreferenceUtils.getInstance().getUserName());
		if(!TextUtils.isEmpty(PreferenceUtils.getInstance().getPhoto())){
			// The photo is resized to the drawable's width and height, then center-cropped, so it
			// fills the header without distortion.
			PicassoUtils.getInstance(this).load(PreferenceUtils.getInstance().getPhoto()).placeholder(R.drawable.wo_touxiang).resize(width, height).centerCrop().into(headerView);
		}
	};
	/**
	 * 生成二维码
	 */
	public void barCode(View view){
		// 环信号，生成二维码
		Intent intent = new Intent(this, BarCodeActivity.class);
		startActivity(intent);
	}
	/**
	 * 进入设置页面
	 */
	public void userSet(View view){
		Intent intent = new Intent(this, MySetActivity.class);
		startActivity(intent);
	}
	/**
	 * 关于我们
	 * 
	 */
	public void aboutUs(View view){
		Intent intent = new Intent(this, AboutUsActivity.class);
		startActivity(intent);
	}
	/**
	 * 个人信息
	 */
	public void personInfo(View view){
		Intent intent = new Intent(this, MyInfoActivity.class);
		startActivity(intent);
	}
	/**
	 * 设置View
	 */
	protected void setContentView(){
		this.setContentView(R.layout.activity_my_main);
	}
	/**
	 * 初始化控件
	 */
	protected void initView(){
		headerView = (ImageView) findViewById(R.id.header);
		tv_easemob = (TextView) findViewById(R.id.easemob);
		tv_name = (TextView) findViewById(R.id.name);
		// Decoded only to read its size, which sets the header layout and the Picasso resize
		// target in onResume.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wo_touxiang);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		bitmap.recycle();
		ViewGroup.LayoutParams params = headerView.getLayoutParams();
		params.width = width;
		params.height = height;
		headerView.setLayoutParams(params);
	}
}
