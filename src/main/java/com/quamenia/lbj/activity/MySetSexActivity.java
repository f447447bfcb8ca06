/*
 * Shows and changes the user's sex, stored as 1 for man and 0 otherwise. onCreate registers the
 * screen with ActivityManager, which onDestroy pops again. It then runs findView, showUserSex and
 * setListener in that order. Tapping a row moves the check mark and calls submit. submit saves the
 * value in PreferenceUtils, writes it into the application's contact-list entry for the user's
 * easemob id, and starts SexUpdateAsynTask to post it in the background.
 */
package com.quamenia.lbj.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.User;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料里的性别设置界面
 * 		
 * @ClassName: MySetSexActivity
 */
public class MySetSexActivity extends Activity{

	//返回按钮
	private ImageView backMyInfo;
	private ImageView manTrue,womanTure;
	private LinearLayout manLayout,womanLayout;
	
	private PreferenceUtils mPreferenceUtils;
	
	/**
	 * sex is the value read once at start-up; updateSex holds the row tapped last.
	 */
	private int sex;
	private int updateSex = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_set_sex);
		ActivityManager.getInstance().pushActivity(this);
		findView();
		showUserSex();
		setListener();
	}
	
	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().popActivity(this);
		super.onDestroy();
	}
	
	private void findView(){
		mPreferenceUtils = PreferenceUtils.getInstance();
		// The stored sex is read here, so findView must run before showUserSex, which uses it.
		sex = mPreferenceUtils.getSex();
		backMyInfo = (ImageView) findViewById(R.id.back_my_info);
		manTrue = (ImageView) findViewById(R.id.man_select);
		womanTure = (ImageView) findViewById(R.id.woman_select);
		manLayout = (LinearLayout) findViewById(R.id.man_layout);
		womanLayout = (LinearLayout) findViewById(R.id.woman_layout);
	}
	
	private void setListener(){
		backMyInfo.setOnClickListener(new MyOnClickListener() );
		manTrue.setOnClickListener(new MyOnClickListener());
		womanTure.setOnClickListener(new MyOnClickListener());
		manLayout.setOnClickListener(new MyOnClickListener());
		womanLayout.setOnClickListener(new MyOnClickListener());
	}
	
	private class MyOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Only the back button and the two rows have cases. A tap on a check image itself
			// reaches default and does nothing.
			switch (v.getId()) {
			case R.id.back_my_info:
				finish();
				break;
			case R.id.man_layout:
				// 1 means man and 0 means woman, matching showUserSex.
				updateSex = 1;
				manTrue.setVisibility(View.VISIBLE);
		        womanTure.setVisibility(View.GONE);
		        // submit runs on every tap, even when the already selected row is tapped again.
		        submit(updateSex);
				break;
			case R.id.woman_layout:
				updateSex = 0;
				manTrue.setVisibility(View.GONE);
				womanTure.setVisibility(View.VISIBLE);
				submit(updateSex);
				break;
				default:
					break;
			}
		}
	}
	
	private void showUserSex(){
		// Any stored value other than 1, such as 0, shows the woman mark.
		if(sex==1){
	       manTrue.setVisibility(View.VISIBLE);
	       womanTure.setVisibility(View.GONE);
		}else{
			manTrue.setVisibility(View.GONE);
			womanTure.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 提交方法
	 * 
	 * @param sex_num
	 */
	public void submit(int sex_num) {
		//存入本地
		if(sex_num==1){
			PreferenceUtils.getInstance().setSex(1);
		}else{
			PreferenceUtils.getInstance().setSex(0);
		}
		
		//发送修改请求
		Friends friends = QuameNiaApplication.getInstance().getContactList().get(PreferenceUtils.getInstance().getEasemob());
		// The cached contact is edited in place and stored back before the request starts, so
		// local data changes whatever the server answers.
		friends.sex=sex_num;
		QuameNiaApplication.getInstance().getContactList().put(PreferenceUtils.getInstance().getEasemob(),friends);

		// The value goes both to the constructor and to execute; doInBackground reads it from
		// params[0].
		SexUpdateAsynTask task = new SexUpdateAsynTask(sex_num);
		task.execute(sex_num);
	}

	class SexUpdateAsynTask extends AsyncTask<Integer, Void, String> {
		private int sex;

		public SexUpdateAsynTask(int sex){
			this.sex = sex;
		}
		@Override
		protected String doInBackground(Integer... params) {
			JSONObject json = new JSONObject();
			try {
				json.put("transCode", "upDateUserInfo");
				User user = new User();
				user.easemob = PreferenceUtils.getInstance().getEasemob();
				// params[0] is the single value given to execute in submit.
				user.sex = params[0];
				json.put("data", user.toJsonChangeUserSex());
				LogUtils.logV("请求数据："+json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// doInBackground runs off the main thread, so Tools.doHttpPost is called there; its
			// string becomes the task's result.
			return Tools.doHttpPost(json);
		}
	}
}
