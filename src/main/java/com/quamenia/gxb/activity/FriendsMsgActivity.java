/*
 * Shows one person's profile, taken from the Parcelable "friends" extra, and lets the user add
 * them as a contact, open a chat, set a remark or open their shop. initView fills the view fields,
 * friends, map and shop_id, and registerListener and dataInit dereference these, so initView must
 * run before both. Whether the person counts as a contact depends on two things: membership of
 * their easemob id in the application's contact map, and friends.isFriends. For people in the map,
 * sex, region, shop id and shop images are re-fetched from the server by UserDataInit. A
 * "chat_action" receiver relabels the send button while the screen is open, and update()
 * broadcasts on that same action.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Shop;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.QuameniaTipsDialog;
import com.easemob.chat.EMContactManager;
import com.easemob.util.HanziToPinyin;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsMsgActivity extends BaseActivity {

	private ImageView iv_header;
	private TextView tv_name;
	private TextView tv_remark;
	private ImageView iv_sex;
	private TextView tv_account;
	/**
	 * Profile being shown, read from the intent in initView; update() changes its name and header
	 * in place.
	 */
	private Friends friends;
	private TextView tv_address;
	private TextView tv_send;
	private ImageView iv_update;
	/**
	 * Application-wide contact list keyed by easemob id; a key's presence is what marks an
	 * existing contact throughout this class.
	 */
	private ArrayMap<String, Friends> map;
	private FriendsFreshReciever reciever;
	private ImageView iv_1;
	private ImageView iv_2;
	private ImageView iv_3;
	private LinearLayout shop_enter;
	/**
	 * Starts as the parcel's shopId and is replaced by the shopId from the UserDataInit response;
	 * shopEnter refuses to run while it is empty.
	 */
	private String shop_id;
	private ClipboardManager clipboard;  
	
	
	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_friends_msg);
		// The android.text ClipboardManager variant is used, so the long-press copy stores plain
		// text through setText.
		clipboard =  (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	protected void registerListener() {
		tv_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows the add-contact dialog only when the id is absent from the map and
				// isFriends is not 1; every other case opens a chat.
				if (!map.containsKey(friends.easemob)&&friends.isFriends!=1) {
					final QuameniaTipsDialog dialog = QuameniaTipsDialog
							.modeEditAble(FriendsMsgActivity.this);
					dialog.setTitle("验证信息");
					dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
						
						@Override
						public void onConfirm(View view, final QuameniaTipsDialog dialog) {
							dialog.dismiss();
							final String reason = dialog.getEditText();
							// addContact runs on a worker thread, and both outcomes reach the user
							// through runOnUiThread so the toasts are shown from the UI thread.
							new Thread(){
								public void run() {
									try {
										LogUtils.logV("添加好友:"+reason);
										LogUtils.logV("添加好友:"+friends.easemob);
										// The ""+ concatenation turns a null reason into the text
										// "null" instead of passing null.
										EMContactManager.getInstance().addContact(friends.easemob, ""+reason);
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(getApplicationContext(), "发送请求成功,等待对方验证", Toast.LENGTH_LONG).show();
											}
										});
									} catch (final Exception e) {
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(getApplicationContext(), "请求添加好友失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
											}
										});
									}
								};
							}.start();
						}
						
						@Override
						public void onCancel(View view, QuameniaTipsDialog dialog) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}else {
					// Compares against the logged-in user's own easemob id from preferences, so a
					// person cannot open a chat with themselves.
					if (!friends.easemob.equals(PreferenceUtils.getInstance().getEasemob())) {
						// Finishes at most one activity, the first in the stack whose toString
						// contains "ChattingActivity", before a new chat is started for this user.
						for (int i = 0; i < ActivityManager.getInstance().activityStack.size(); i++) {
							Activity activity = ActivityManager.getInstance().activityStack.get(i);
							if (activity.toString().contains("ChattingActivity")) {
								activity.finish();
								break;
							}
						}
						Intent intent = new Intent(FriendsMsgActivity.this,ChattingActivity.class);
						intent.putExtra("userId", friends.easemob);
						startActivity(intent);
						FriendsMsgActivity.this.finish();
					}else {
						Toast.makeText(getApplicationContext(), "不能和自己聊天", Toast.LENGTH_LONG).show();
					}
					
				}
			}
		});

		tv_account.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Copies only when an id exists; returning true consumes the long press even when
				// nothing was copied.
				if (friends != null
						&& !TextUtils.isEmpty(friends.easemob)) {
					clipboard.setText(friends.easemob);
					Toast.makeText(getApplicationContext(), "复制成功",
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		// onDestroy unregisters this receiver, so the unregister call relies on the registration
		// made here.
		reciever = new FriendsFreshReciever();
		IntentFilter intentFilter = new IntentFilter("chat_action");
		registerReceiver(reciever, intentFilter);
	}

	@Override
	protected void dataInit() {
		// A blank photo URL loads the default head drawable directly; otherwise the same drawable
		// serves as both placeholder and error image.
		if (!TextUtils.isEmpty(friends.photo)) {
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.photo).placeholder(R.drawable.detail_head).error(R.drawable.detail_head).into(iv_header);
		}else {
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(R.drawable.detail_head).placeholder(R.drawable.detail_head).error(R.drawable.detail_head).into(iv_header);
		}
		
		// tv_remark always shows username, while tv_name shows the remark (friends.name) and falls
		// back to username when the remark is empty.
		tv_remark.setText(""+friends.username);
		if (TextUtils.isEmpty(friends.name)) {
			tv_name.setText(""+friends.username);
		}else {
			tv_name.setText(""+friends.name);
		}
		
		LogUtils.logV("sex=="+friends.sex);
		// sex 1 selects the male icon and 0 the female icon; any other value leaves the icon set
		// in the layout.
		if (friends.sex==1) {
			iv_sex.setImageResource(R.drawable.detail_male);
		}
		if (friends.sex==0) {
			iv_sex.setImageResource(R.drawable.detail_female);
		}
		tv_account.setText(friends.easemob+"(长按复制)");
		// Three cases: isFriends 0 and not in the map is a stranger with an add label; isFriends 1
		// and not in the map gets a chat label and the remark button, with details from the
		// parcel; anything else, including every id in the map, loads details from the server.
		if (!map.containsKey(friends.easemob)&&friends.isFriends==0) {
			tv_send.setText("加为好友");
			if (!TextUtils.isEmpty(friends.province)) {
				tv_address.setText(friends.province+"  "+friends.city);
			}
			LogUtils.logV("shop_url:"+friends.url);
			// A shopId of "0" hides the shop entry even when the url array is non-empty, although
			// the images are still loaded into the hidden views.
			if (!TextUtils.isEmpty(friends.shopId) &&friends.shopId.equals("0")) {
				shop_enter.setVisibility(View.GONE);
			}
			// An empty url array hides the shop entry, a non-empty one fills the images, and a
			// null array leaves the entry as laid out.
			if (friends.url!=null&&friends.url.length==0) {
				shop_enter.setVisibility(View.GONE);
			}else if(friends.url!=null){
				initShopImage(friends.url.length, friends);
			}
		}else if(!map.containsKey(friends.easemob)&&friends.isFriends==1){
			tv_send.setText("发送消息");
			iv_update.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(friends.province)) {
				tv_address.setText(friends.province+"  "+friends.city);
			}
			System.out.println("shop_url:"+friends.url);
			if (!TextUtils.isEmpty(friends.shopId)&&friends.shopId.equals("0")) {
				shop_enter.setVisibility(View.GONE);
			}
			if (friends.url!=null&&friends.url.length==0) {
				shop_enter.setVisibility(View.GONE);
			}else if(friends.url!=null){
				initShopImage(friends.url.length, friends);
			}
		}else {
			tv_send.setText("发送消息");
			iv_update.setVisibility(View.VISIBLE);
			// Builds {"transCode":"getUserInfoByPhoneNumber","data":{"phoneNumber":<easemob
			// id>,"easemob":<own id>}}, sending the person's easemob id as the phone number.
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				json.put("transCode", "getUserInfoByPhoneNumber");
				data.put("phoneNumber", friends.easemob);
				data.put("easemob", PreferenceUtils.getInstance().getEasemob());
				json.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UserDataInit(json);
			LogUtils.logV("json:request:"+json.toString());
		}

	
	}

	@Override
	public void initView() {
		iv_header = (ImageView) findViewById(R.id.header_view);
		tv_name = (TextView) findViewById(R.id.name);
		tv_remark = (TextView) findViewById(R.id.nick_name);
		iv_sex = (ImageView) findViewById(R.id.sex);
		tv_account = (TextView) findViewById(R.id.ac_number);
		// A missing "friends" extra leaves friends null, and reading shopId below would then
		// throw.
		friends = getIntent().getParcelableExtra("friends");
		tv_address = (TextView) findViewById(R.id.address);
		tv_send = (TextView) findViewById(R.id.send);
		iv_update = (ImageView) findViewById(R.id.update);
		iv_update.setVisibility(View.GONE);
		map = QuameNiaApplication.getInstance().getContactList();
		iv_1 = (ImageView) findViewById(R.id.first);
		iv_2 = (ImageView) findViewById(R.id.second);
		iv_3 = (ImageView) findViewById(R.id.third);
		shop_enter = (LinearLayout) findViewById(R.id.shop_enter);
		shop_id = friends.shopId;
		
		
		// size the header and shop images like the default head drawable
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.detail_head);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		bitmap.recycle();
		ViewGroup.LayoutParams layoutParams = iv_header.getLayoutParams();
		layoutParams.height = height;
		layoutParams.width = width;
		iv_header.setLayoutParams(layoutParams);
		
		ViewGroup.LayoutParams params_iv1 = iv_1.getLayoutParams();
		params_iv1.height = height;
		params_iv1.width = width;
		iv_1.setLayoutParams(params_iv1);
		
		ViewGroup.LayoutParams params_iv2 = iv_2.getLayoutParams();
		params_iv2.height = height;
		params_iv2.width = width;
		iv_2.setLayoutParams(params_iv2);
		
		ViewGroup.LayoutParams params_iv3 = iv_3.getLayoutParams();
		params_iv3.height = height;
		params_iv3.width = width;
		iv_3.setLayoutParams(params_iv3);
		
		
	
	}

	/**
	 * Fails with a toast while shop_id is empty, for example when the parcel carried no shop id
	 * and the server reply has not yet arrived.
	 */
	public void shopEnter(View view){
		if (TextUtils.isEmpty(shop_id)) {
			Toast.makeText(getApplicationContext(), "请稍后再试", Toast.LENGTH_SHORT).show();
		}else {
			ShopDataInit(Shophelper.submit("getShopInfo", shop_id));
		}
	}
	
	
	public void update(View view){
		final QuameniaTipsDialog dialog = QuameniaTipsDialog
				.modeEditAble(FriendsMsgActivity.this);
		dialog.setTitle("设置备注");
		// The edit field starts with username rather than the current remark.
		dialog.setText(friends.username);
		dialog.setOnTextViewClickListener(new QuameniaTipsDialog.OnTextViewOnClickListener() {
			
			@Override
			public void onConfirm(View view, QuameniaTipsDialog dialog) {
				String remark = dialog.getEditText();
				// An empty remark keeps the dialog open and only shows a toast.
				if (!TextUtils.isEmpty(remark)) {
					dialog.dismiss();
					friends.name = remark;
					tv_name.setText(""+friends.name);
					// index letter of the contact: pinyin initial, or "#" for digits and other characters
					String headerName = null;
					// Picks the contact's index letter. A remark starting with a digit, for
					// example "9 Lee", gives "#". Otherwise the first pinyin token of the first
					// character is upper-cased, and a letter outside a–z after lower-casing also
					// becomes "#".
					if (Character.isDigit(remark.charAt(0)) || HanziToPinyin.getInstance().get(remark.substring(0, 1)).isEmpty()) {
						headerName = "#";
					}else {
						headerName = HanziToPinyin.getInstance().get(remark.substring(0, 1)).get(0).target.substring(0, 1).toUpperCase();
						char header = headerName.toLowerCase().charAt(0);
						
						if (header < 'a' || header > 'z') {
							headerName = "#";
						}
					}
					friends.header = headerName;
					// The local contact list and the broadcast are updated before the server
					// confirms the remark. The broadcast carries no "msg" extra, so this
					// activity's own receiver, which defaults msg to false, leaves the button
					// unchanged.
					QuameNiaApplication.getInstance().getContactList().put(friends.easemob, friends);
					Intent intent = new Intent("chat_action");
					intent.putExtra("action", "new_friends");
					intent.putExtra("from", "FriendsSettingActivity");
					sendBroadcast(intent);
					Toast.makeText(getApplicationContext(), "备注添加成功!", Toast.LENGTH_SHORT).show();
					RemarkUpdateAsync task = new RemarkUpdateAsync();
					// The remark is sent to the server off the UI thread; the outcome appears only
					// as a toast and the local change is not undone.
					task.execute(FriendsHelper.submit("updateRemark", friends.easemob, remark));
				}else {
					Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onCancel(View view, QuameniaTipsDialog dialog) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	public void back(View view){
		finish();
	}
	
	/**
	 * Lengths 1 to 3 load that many images and hide the rest. Length 4 loads only the first three,
	 * 0 hides all three, and any larger length matches no case and changes nothing. INVISIBLE
	 * keeps the hidden slots' space in the row.
	 */
	public void initShopImage(int length,Friends friends){
		LogUtils.logV("length=="+length);
		switch (length) {
		case 0:
			iv_1.setVisibility(View.INVISIBLE);
			iv_2.setVisibility(View.INVISIBLE);
			iv_3.setVisibility(View.INVISIBLE);
			break;
		case 1:
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[0]).into(iv_1);
			iv_2.setVisibility(View.INVISIBLE);
			iv_3.setVisibility(View.INVISIBLE);
			break;
		case 2:
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[0]).into(iv_1);
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[1]).into(iv_2);
			iv_3.setVisibility(View.INVISIBLE);
			break;
		case 3:
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[0]).into(iv_1);
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[1]).into(iv_2);
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[2]).into(iv_3);
			break;
		case 4:
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[0]).into(iv_1);
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[1]).into(iv_2);
			PicassoUtils.getInstance(FriendsMsgActivity.this).load(friends.url[2]).into(iv_3);
			break;

		default:
			break;
		}
	}
	
	public void setting(View view){
		// Opens settings only for ids in the contact map and closes this screen; for others the
		// tap does nothing.
		if (map.containsKey(friends.easemob)) {
			Intent intent = new Intent(FriendsMsgActivity.this,FriendsSettingActivity.class);
			intent.putExtra("friends", friends);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		 unregisterReceiver(reciever);
		super.onDestroy();
	}
	
	/**
	 * Shows the loading dialog, then POSTs the request as the form field "jsonStr". On HTTP 200
	 * with a parsable Shop it opens ShopActivity and finishes. A non-200 reply, a null shop or a
	 * parse exception only closes the dialog.
	 */
	public void ShopDataInit(JSONObject json){
		showDialog();
		loadingDialog.setMessage("正在初始化..");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String response) {
				dismiss();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismiss();
				int status = responseInfo.statusCode;
				if (status == 200) {
					try {
						String content = responseInfo.result;
						Shop shop = Shophelper.parser(content);
						LogUtils.logV("shop="+shop);
						if (shop != null) {
							Intent intent = new Intent(getApplicationContext(),ShopActivity.class);
							intent.putExtra("shop", shop);
							startActivity(intent);
							FriendsMsgActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
		});
	}
	
	/**
	 * Posts to the same endpoint as ShopDataInit but without a loading dialog.
	 */
	public void UserDataInit(JSONObject json){
		HttpUtils httpUtils = new HttpUtils();
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String response) {
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				int status = responseInfo.statusCode;
				try {
					if (status == 200) {
						String content = responseInfo.result;
						// This local Friends shadows the field, so friends, the name and the
						// remark text keep their parcel values; only shop_id and the views below
						// take the server's data.
						Friends friends = FriendsHelper.friendsParser(content);
						shop_id = friends.shopId;
						if (friends.sex==1) {
							iv_sex.setImageResource(R.drawable.detail_male);
						}else if(friends.sex==0){
							iv_sex.setImageResource(R.drawable.detail_female);
						}
						if (!TextUtils.isEmpty(friends.province)) {
							tv_address.setText(friends.province+" "+friends.city);
						}
						// A null url array throws here and is swallowed by the catch below,
						// leaving the shop views as they were.
						if (friends.url.length==0) {
							shop_enter.setVisibility(View.GONE);
						}else {
							initShopImage(friends.url.length, friends);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * Acts only on broadcasts whose action extra is "new_friends" and whose msg extra is true,
	 * then relabels the send button from the current contact-map membership.
	 */
	class FriendsFreshReciever extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getStringExtra("action");
			boolean msg = intent.getBooleanExtra("msg", false);
			if (action.equals("new_friends")) {
				if (msg && map.containsKey(friends.easemob)) {
					tv_send.setText("发送消息");
				}else if (msg && !map.containsKey(friends.easemob)) {
					tv_send.setText("加为好友");
				}
			}
		}
	}
	
	class RemarkUpdateAsync extends AsyncTask<JSONObject, Void,String>{

		@Override
		protected String doInBackground(JSONObject... params) {
			// Only the first JSONObject passed to execute is sent; the blocking POST runs on the
			// AsyncTask's background thread.
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty or null result shows nothing; otherwise Tools.getResultString turns the
			// response into the toast text.
			if (!TextUtils.isEmpty(result)) {
				Toast.makeText(getApplicationContext(),Tools.getResultString(result), Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
		
	}
	

}
