/*
 * Runs the settings screen for a one-to-one chat with the user whose id comes in the "easemob"
 * extra. initView reads the helper's list of users with notifications disabled and sets the switch
 * image and is_block from it. The switch listener then adds or removes that user in the same list,
 * pushes the list into the chat options and mirrors the change in DisableDao under the current
 * user's id. Clearing history and both exit paths send broadcasts so other screens can refresh.
 * UserInfoGet loads an avatar and caches it in the application-wide image map.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Image;
import com.quamenia.dao.DisableDao;
import com.quamenia.easemobhelper.DemoHXSDKHelper;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;

import java.util.List;

import org.json.JSONObject;

/**
 * 单聊设置
 */
public class SingleSettingActivity extends BaseActivity {

	private String username;
	private DisableDao dao;
	private List<String> list;
	private boolean is_block;
	private int width;
	private int height ;
	private ImageView iv_cb;
	public DemoHXSDKHelper hxSDKHelper;
	/**
	 * Application-wide map shared with other screens; UserInfoGet stores the loaded Image in it
	 * under username.
	 */
	private ArrayMap<String, Image> imageMap=QuameNiaApplication.getInstance().getImageList();//取出所有的

	public void select(View view){
	}
	
	/**
	 * invite_and_leave
	 * @param view
	 */
	public void invite(View view){
		// Only sets the result and does not finish, so the screen stays open.
		setResult(RESULT_OK);
	}
	
	/**
	 * back
	 * @param view
	 */
	public void back(View view){
		Intent rIntent=new Intent("msg_adapter_refresh");
		sendBroadcast(rIntent);
		finish();
	}
	/**
	 * 物理的返回键
	 */
	@Override
	public void onBackPressed() {
		// Sends the refresh broadcast before finishing, as the on-screen back button does.
		Intent rIntent=new Intent("msg_adapter_refresh");
		sendBroadcast(rIntent);
		finish();
		super.onBackPressed();
	}
	
	/**
	 * 清空聊天记录
	 * @param view
	 */
	public void clear(View view){
		LogUtils.logV("点击清空聊天记录....");
		EMChatManager.getInstance().clearConversation(username);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), "消息删除成功！", Toast.LENGTH_LONG).show();
			}
		});
		// Tells the chat screen to hide its new-message indicator (show false), then asks message
		// lists to refresh.
		Intent intent=new Intent("chat_action");//聊天界面的广播
		intent.putExtra("action", "new_msg_action");
		intent.putExtra("show", false);
		sendBroadcast(intent);
		Intent rIntent=new Intent("msg_adapter_refresh");
		sendBroadcast(rIntent);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	@Override
	protected void setAfterContentView() {
		// initView compares the blocked list against username, and only this method sets it.
		username=getIntent().getStringExtra("easemob");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_single_setting);
	}

	@Override
	protected void initView() {
		iv_cb=(ImageView)findViewById(R.id.custom_switch);
		iv_cb.setImageResource(R.drawable.switch_off);
		dao=new DisableDao(this);
		width=Tools.getWidth(R.drawable.chat_detail_head, this);
		height=Tools.getHeight(R.drawable.chat_detail_head, this);
		hxSDKHelper=(QuameNiaApplication.getInstance()).getHXInstance();
		// This is the helper's own list object, so the add and remove calls in the switch listener
		// change it in place.
		list = hxSDKHelper.getDisableUsersList();
		
		// is_block becomes true only when username appears in the list; otherwise the switch stays
		// off.
		for(int i=0;i<list.size();i++){
			String id=list.get(i);
			if(id.equals(username)){
				iv_cb.setImageResource(R.drawable.switch_on);
				is_block=true;
				break;
			}
		}
	}

	@Override
	protected void registerListener() {
		iv_cb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Unblocking removes the first matching entry, pushes the shorter list into the
				// chat options and deletes the stored record; return skips the blocking branch.
				if(is_block){
					
					for(int i=0;i<list.size();i++){
						String id=list.get(i);
						if(id.equals(username)){
							list.remove(i);
							iv_cb.setImageResource(R.drawable.switch_off);
							EMChatOptions options= EMChatManager.getInstance().getChatOptions();
							options.setUsersOfNotificationDisabled(list);
							EMChatManager.getInstance().setChatOptions(options);
							dao.deleteUser(username,PreferenceUtils.getInstance().getEasemob());
							is_block=false;
							break;
						}
					}
					
					return;
				}
				// Blocking appends username without checking for duplicates, then pushes the list
				// and saves the record.
				list.add(username);
				iv_cb.setImageResource(R.drawable.switch_on);
				EMChatOptions options= EMChatManager.getInstance().getChatOptions();
				options.setUsersOfNotificationDisabled(list);
				EMChatManager.getInstance().setChatOptions(options);
				dao.saveUser(username,PreferenceUtils.getInstance().getEasemob());
				is_block=true;
			}
		});
	}

	@Override
	protected void dataInit() {
		
	}
	
	/**
	 * Posts the given JSON off the UI thread, parses an Image from the reply, and loads it into
	 * the supplied view at the size of the default head drawable.
	 */
	class UserInfoGet extends AsyncTask<JSONObject, Void, String>{
		private ImageView imageView;
		
		public UserInfoGet(ImageView imageView) {
			this.imageView=imageView;
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(TextUtils.isEmpty(result)){
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}else{
				LogUtils.logV(result);//用户信息;
				try {
					Image image=Tools.getImage(result);
					if(!TextUtils.isEmpty(image.path)){
						PicassoUtils.getInstance(SingleSettingActivity.this).load(image.path)
						.resize(width, height)
						.placeholder(R.drawable.chat_detail_head).into(imageView);
					}else{
						PicassoUtils.getInstance(SingleSettingActivity.this).load(R.drawable.chat_detail_head)
						.placeholder(R.drawable.chat_detail_head)
						.resize(width, height).into(imageView);
					}
					//将图片的对象放到集合中
					imageMap.put(username, image);
				} catch (Exception e) {
					// An exception whose message is "0" is not shown as a toast; any other failure
					// is.
					if(!"0".equals(e.getMessage())){
						Toast.makeText(SingleSettingActivity.this, "网络异常", Toast.LENGTH_LONG).show();
					}
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}

}
