/*
 * Settings screen whose five switches control chat notification options. Each toggle changes the
 * EMChatOptions read in setAfterContentView, sends them back to EMChatManager, and saves the
 * choice in PreferenceUtils; initView reads those saved values to set the switches. Clear cache
 * deletes the app's gallery images on a worker thread and reports back through a Handler. Logout
 * calls EMChatManager.logout and, on success, clears the session data and opens UserLoginActivity.
 */
package com.quamenia.lbj.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.gxb.activity.BaseActivity;
import com.quamenia.gxb.activity.UserLoginActivity;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.Switch;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

/**
 * 设置页面 我的消息通知，声音通知，震动通知，扬声器通知，清除缓存，加好友自动同意，退出登陆
 * 
 */
public class MySetActivity extends BaseActivity implements Switch.OnCheckedChangeListener {

	/********************
	 * 控件
	 *******************/
	private ImageView backMyMain;
	private Switch notificationSwitch;
	private Switch soundSwitch;
	private Switch vibrateSwitch;
	private Switch speakerSwitch;
	private Switch addFriendsSwitch;
	private LinearLayout clearCache;
	private Button exitBtn;
	/********************
	 * 工具类
	 *******************/
	private PreferenceUtils mPreferenceUtils;
	/*******************
	 * 其他
	 ******************/
	private EMChatOptions chatOptions;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can close the dialog and show a Toast after the worker thread finishes.
	 */
	private Handler hanlder = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			dismiss();
			Toast.makeText(getApplicationContext(), "缓存已清除", Toast.LENGTH_SHORT).show();
		};
	};
	/**
	 * Stays 1 until the logout succeeds, then becomes -1, so the cleanup inside onSuccess runs at
	 * most once.
	 */
	private int loggedIn = 1;

	/**
	 * Deletes every external MediaStore image row whose bucket display name is "quamenia".
	 */
	public void findFile() {
		ContentResolver resolver = getContentResolver();
		String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
		// The "=?" placeholder binds this single argument, so only rows in the quamenia bucket
		// match.
		String selectionArgs[] = { "quamenia" };
		resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs);
	}

	@Override
	public void onCheckedChanged(Switch buttonView, boolean isChecked) {
		// switch1 to switch4 control notification, sound, vibrate and speaker; switch5 controls
		// auto-accepting friend invitations. Every case sets the options object and pushes it back
		// with setChatOptions so the chat SDK applies it.
		switch (buttonView.getId()) {
		case R.id.switch1:
			chatOptions.setNotificationEnable(isChecked);
			EMChatManager.getInstance().setChatOptions(chatOptions);
			mPreferenceUtils.setSettingMsgNotification(isChecked);
			break;
		case R.id.switch2:
			chatOptions.setNoticeBySound(isChecked);
			EMChatManager.getInstance().setChatOptions(chatOptions);
			mPreferenceUtils.setSettingMsgSound(isChecked);
			break;
		case R.id.switch3:
			chatOptions.setNoticedByVibrate(isChecked);
			EMChatManager.getInstance().setChatOptions(chatOptions);
			mPreferenceUtils.setSettingMsgVibrate(isChecked);
			break;
		case R.id.switch4:
			chatOptions.setUseSpeaker(isChecked);
			EMChatManager.getInstance().setChatOptions(chatOptions);
			mPreferenceUtils.setSettingMsgSpeaker(isChecked);
			break;
		case R.id.switch5:
			// Saves the preference before the options update; the order does not change the
			// result.
			mPreferenceUtils.setSettingAddFriends(isChecked);
			chatOptions.setAcceptInvitationAlways(isChecked);
			EMChatManager.getInstance().setChatOptions(chatOptions);
			break;
		default:
			break;
		}
	}

	@Override
	protected void setAfterContentView() {
		chatOptions = EMChatManager.getInstance().getChatOptions();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.activity_my_set);
	}

	@Override
	protected void initView() {
		mPreferenceUtils = PreferenceUtils.getInstance();
		backMyMain = (ImageView) findViewById(R.id.back_my_main);
		notificationSwitch = (Switch) findViewById(R.id.switch1);
		soundSwitch = (Switch) findViewById(R.id.switch2);
		vibrateSwitch = (Switch) findViewById(R.id.switch3);
		speakerSwitch = (Switch) findViewById(R.id.switch4);
		addFriendsSwitch = (Switch) findViewById(R.id.switch5);
		exitBtn = (Button) findViewById(R.id.exit_Btn);
		clearCache = (LinearLayout) findViewById(R.id.clear_cache);
		notificationSwitch.setChecked(mPreferenceUtils.getSettingMsgNotification());
		soundSwitch.setChecked(mPreferenceUtils.getSettingMsgSound());
		vibrateSwitch.setChecked(mPreferenceUtils.getSettingMsgVibrate());
		speakerSwitch.setChecked(mPreferenceUtils.getSettingMsgSpeaker());
		addFriendsSwitch.setChecked(mPreferenceUtils.getSettingAddFriends());

	}

	@Override
	protected void dataInit() {
	}

	@Override
	protected void registerListener() {
		backMyMain.setOnClickListener(new MyOnClickListener());
		notificationSwitch.setOnCheckedChangeListener(MySetActivity.this);
		soundSwitch.setOnCheckedChangeListener(MySetActivity.this);
		vibrateSwitch.setOnCheckedChangeListener(MySetActivity.this);
		speakerSwitch.setOnCheckedChangeListener(MySetActivity.this);
		addFriendsSwitch.setOnCheckedChangeListener(MySetActivity.this);
		exitBtn.setOnClickListener(new MyOnClickListener());
		clearCache.setOnClickListener(new MyOnClickListener());
	}

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back_my_main:
				MySetActivity.this.finish();
				break;
			case R.id.clear_cache:
				showDialog();
				// Deletion and the done message happen only when Tools.isExitsSdcard() returns
				// true.
				if (Tools.isExitsSdcard()) {
					// 删除sd卡 缓存
					new Thread() {
						public void run() {
							findFile();
							// The message carries no data; only its arrival on the Handler
							// matters.
							Message msg = hanlder.obtainMessage();
							hanlder.sendMessage(msg);
							super.run();
						};
					}.start();
				}
				break;
			case R.id.exit_Btn:
				showDialog();
				// loadingDialog comes from BaseActivity and is the dialog showDialog just opened.
				loadingDialog.setMessage("正在退出..");
				EMChatManager.getInstance().logout(new EMCallBack() {

					@Override
					public void onSuccess() {
						// The logout callbacks switch to the UI thread with runOnUiThread because
						// they close the dialog, show Toasts and start activities.
						runOnUiThread(new Runnable() {
							public void run() {
								dismiss();
								if (loggedIn == 1) {
									LogUtils.logV("退出登录成功");
									// Broadcasts action_close so any receiver registered for it
									// can react to the logout.
									Intent closeIntent = new Intent("action_close");
									sendBroadcast(closeIntent);
									PreferenceUtils.getInstance().setShopId("");
									// Resets the user's chosen province and city to the values
									// returned by getProvince and getCurrentCity.
									PreferenceUtils.getInstance().setMyProvince(PreferenceUtils.getInstance().getProvince());
									PreferenceUtils.getInstance().setMyCity(PreferenceUtils.getInstance().getCurrentCity());
									UserHelper.unBindAilias(getApplicationContext());
									// Clears the account id and the shared contact map so the next
									// login starts with no leftover contacts.
									PreferenceUtils.getInstance().setEasemob("");
									QuameNiaApplication.getInstance().getContactList().clear();
									Intent intent = new Intent(MySetActivity.this, UserLoginActivity.class);
									// The exit extra tells UserLoginActivity it was opened by a
									// logout.
									intent.putExtra("exit", true);
									startActivity(intent);
									loggedIn = -1;
									ActivityManager.getInstance().clearNumberOnExit();
									// Reports RESULT_OK to whichever activity started this one for
									// a result.
									MySetActivity.this.setResult(RESULT_OK);
									MySetActivity.this.finish();
								}
							}
						});

					}

					@Override
					public void onProgress(int code, String msg) {

					}

					@Override
					public void onError(int code, String msg) {
						// On error the user stays logged in; only the dialog is closed and a retry
						// message is shown.
						runOnUiThread(new Runnable() {
							public void run() {
								dismiss();
								Toast.makeText(getApplicationContext(), "退出失败，请重试", Toast.LENGTH_LONG).show();
							}
						});
					}
				});
				break;
			default:
				break;
			}

		}
	}
}
