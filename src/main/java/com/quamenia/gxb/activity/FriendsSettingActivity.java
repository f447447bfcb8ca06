/*
 * Shows settings for one contact received in the "friends" extra: a remark editor and a switch
 * that adds the contact to or removes it from the chat SDK's blacklist. initView must run before
 * registerListener and the dialog handlers, because they read friends and checkBox. Each
 * successful change broadcasts "chat_action" with action "new_friends" so listeners can reload.
 * Remark edits also update the application's contact map and post to the server through
 * RemarkUpdateAsync. Leaving reopens FriendsMsgActivity with the possibly edited friends object.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CustomDialog;
import com.quamenia.view.QuameniaTipsDialog;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.HanziToPinyin;

import org.json.JSONObject;

/**
 * 好友设置页面
 */
public class FriendsSettingActivity extends BaseActivity {

	private CheckBox checkBox;
	private Friends friends;

	/**
	 * 返回
	 */
	public void back(View view) {
		// Passes friends back so the previous screen shows a new remark, and finish keeps this
		// screen from staying on the back stack.
		Intent intent = new Intent(this, FriendsMsgActivity.class);
		intent.putExtra("friends", friends);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, FriendsMsgActivity.class);
		intent.putExtra("friends", friends);
		startActivity(intent);
		finish();
		super.onBackPressed();

	}

	/**
	 * 修改备注
	 * 
	 * @param view
	 */
	public void setRemark(View view) {
		final QuameniaTipsDialog dialog = QuameniaTipsDialog.modeEditAble(this);
		dialog.show();
		// The field is prefilled with username, not with the current remark name.
		dialog.setText(friends.username);
		dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {

			@Override
			public void onConfirm(View view, QuameniaTipsDialog dialog) {
				final String remark = dialog.getEditText();
				if (!TextUtils.isEmpty(remark)) {
					// The header is the contact's index letter. For a remark such as "9abc", the
					// digit gives "#". A pinyin target starting with 'z' gives "Z".
					friends.name = remark;
					// A first character with no pinyin token, such as a space, gets "#" too.
					if (Character.isDigit(remark.charAt(0)) || HanziToPinyin.getInstance().get(remark.substring(0, 1)).isEmpty()) {
						friends.header = "#";
					} else {
						friends.header = HanziToPinyin.getInstance().get(remark.substring(0, 1)).get(0).target
								.substring(0, 1).toUpperCase();
						// A target whose first character is outside a to z, in either case, falls
						// back to "#".
						char header = friends.header.toLowerCase().charAt(0);
						if (header < 'a' || header > 'z') {
							friends.header = "#";
						}
					}
					// Replaces the entry keyed by the SDK id, so the shared contact map sees the
					// new name and header at once.
					QuameNiaApplication.getInstance().getContactList().put(friends.easemob, friends);
					Intent intent = new Intent("chat_action");
					intent.putExtra("action", "new_friends");
					intent.putExtra("from", "FriendsSettingActivity");
					sendBroadcast(intent);
					// This toast appears before the server call. The server's own reply is shown
					// later by onPostExecute.
					Toast.makeText(FriendsSettingActivity.this, "备注添加成功!", Toast.LENGTH_SHORT).show();
					RemarkUpdateAsync mAsync = new RemarkUpdateAsync();
					// The JSON request is built here on the UI thread. Only the HTTP post runs in
					// the background.
					mAsync.execute(FriendsHelper.submit("updateRemark", friends.easemob, remark));
				}
				// The dialog closes in every case. An empty remark leaves friends unchanged.
				dialog.dismiss();
			}

			@Override
			public void onCancel(View view, QuameniaTipsDialog dialog) {
				dialog.dismiss();

			}
		});
	}

	private void moveToBlacklist(final String username) {
		final CustomDialog pd = CustomDialog.createDialog(this);
		pd.setMessage("正在加入黑名单");
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		// The SDK call blocks, so it runs on its own thread. The dialog and toasts are handled
		// back on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// 加入到黑名单
					EMContactManager.getInstance().addUserToBlackList(username, false);
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(FriendsSettingActivity.this, "加入黑名单成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent("chat_action");
							intent.putExtra("action", "new_friends");
							intent.putExtra("from", "FriendsSettingActivity");
							sendBroadcast(intent);
						}
					});
				} catch (EaseMobException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							Toast.makeText(FriendsSettingActivity.this, "加入黑名单失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 把环信id移出黑名单
	 * 
	 * @param tobeRemoveUser
	 */
	void removeOutBlacklist(final String tobeRemoveUser) {
		// This runs on the caller's thread, which is a worker thread when the switch calls it.
		try {
			// 移出黑民单
			EMContactManager.getInstance().deleteUserFromBlackList(tobeRemoveUser);
			// The broadcast is sent only when removal succeeded. The failure path only shows a
			// toast.
			Intent intent = new Intent("chat_action");
			intent.putExtra("action", "new_friends");
			intent.putExtra("from", "FriendsSettingActivity");
			sendBroadcast(intent);
		} catch (EaseMobException e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "移出失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	class RemarkUpdateAsync extends AsyncTask<JSONObject, Void, String> {
		@Override
		protected String doInBackground(JSONObject... params) {
			// Only the first JSON object is posted.
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty or null reply shows no toast.
			if (!TextUtils.isEmpty(result)) {
				Toast.makeText(getApplicationContext(), Tools.getResultString(result), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_friends_setting);
	}

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void initView() {
		friends = getIntent().getParcelableExtra("friends");
		checkBox = (CheckBox) findViewById(R.id.custom_switch);
		// The switch is disabled when the contact is the logged-in account, so the user cannot
		// blacklist themself.
		if (friends.easemob.equals(PreferenceUtils.getInstance().getEasemob())) {
			checkBox.setEnabled(false);
		}
	}

	@Override
	protected void registerListener() {
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means blacklisted. The switch background is swapped by hand to match its
				// state.
				if (isChecked) {
					checkBox.setBackgroundResource(R.drawable.switch_on);
					moveToBlacklist(friends.easemob);
				} else {
					checkBox.setBackgroundResource(R.drawable.switch_off);
					// A new thread is started here because removeOutBlacklist does its work on
					// whatever thread calls it.
					new Thread(new Runnable() {
						public void run() {
							removeOutBlacklist(friends.easemob);
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Nothing is loaded here. All data comes from the intent in initView.
	 */
	@Override
	protected void dataInit() {

	}
}
