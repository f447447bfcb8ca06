/*
 * Runs the sign-in screen, which offers three routes: phone number and password, WeChat
 * authorization and QQ authorization. Each route sends a request to the server and hands the reply
 * to UserHelper.parser. It then calls UserHelper.userLogin with the account and password read back
 * from PreferenceUtils. The WeChat route is split in two: wechat_login only sends the
 * authorization request, and the returned code arrives later as a broadcast that CodeReciever
 * turns into a server request. A loading dialog is shown before each request and dismissed on
 * every failure branch. The OnLoginListener set in registerListener dismisses it on success or
 * error and closes the screen on success.
 */
package com.quamenia.gxb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.datahelper.FriendsHelper;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity{
	private EditText et_username;
	private EditText et_password;
	private ImageView imageView;
	//微信相关
	private IWXAPI wxApi;
	/**
	 * Broadcast action that CodeReciever is registered for in initView; whatever delivers the
	 * WeChat authorization code must send an intent with this exact action.
	 */
	public static final String WX_LOGIN_ACTION = "wechat_login";
	private CodeReciever reciever;
	
	//QQ相关
	private Tencent mTencent;
	private UserInfo userInfo;
	
	private UserHelper userHelper;
	
	/**
	 * Request code for the registration screen; onActivityResult finishes this screen when
	 * registration returns RESULT_OK with this code.
	 */
	private static final int REQUEST_FINISH = 1;
	/**
	 * Both flags are read from the launching intent in initView, forwarded to registration, and on
	 * successful login decide whether QuameniaActivity is opened before this screen finishes.
	 */
	private boolean confilct = false;
	private boolean exit = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded to the QQ SDK first so its login flow can report to
		// BaseUiListener; mTencent is created in initView, so it is set before any result arrives.
		mTencent.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == REQUEST_FINISH){
			finish();
		}
	}
	
	public void back(View view){
		finish();
	}
	
	public void register(View view){
		Intent intent = new Intent(getApplicationContext(), UserRegisterActivity.class);
		intent.putExtra("confilct", confilct);
		intent.putExtra("exit", exit);
		startActivityForResult(intent, REQUEST_FINISH);
	}
	
	public void passwordForget(View view){
		Intent intent = new Intent(getApplicationContext(), PassWordForgetActivity.class);
		startActivity(intent);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Pressing Enter runs the same checks in the same order as login(View): empty name,
		// non-digits, length other than 11, then empty password. For example, a 10-digit name
		// stops at the length toast. The event still goes on to super either way.
		if(event.getAction() == KeyEvent.ACTION_DOWN && 
			event.getKeyCode() == KeyEvent.KEYCODE_ENTER	){
			String username = et_username.getText().toString();
			String pwd = et_password.getText().toString();
			if(TextUtils.isEmpty(username)){
				Toast.makeText(this, "用户名不能为空", Toast.LENGTH_LONG).show();
			}else if(!TextUtils.isDigitsOnly(username)){
				Toast.makeText(this, "手机号不能为非数字", Toast.LENGTH_LONG).show();
			}else if(username.length() != 11){
				Toast.makeText(this, "手机号位数不正确", Toast.LENGTH_LONG).show();
			}else if(TextUtils.isEmpty(pwd)){
				Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
			}else{
				login(username, pwd);
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	public void login(View view){
		String username = et_username.getText().toString();
		String pwd = et_password.getText().toString();
		if(TextUtils.isEmpty(username)){
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_LONG).show();
		}else if(!TextUtils.isDigitsOnly(username)){
			Toast.makeText(this, "手机号不能为非数字", Toast.LENGTH_LONG).show();
		}else if(username.length() != 11){
			Toast.makeText(this, "手机号位数不正确", Toast.LENGTH_LONG).show();
		}else if(TextUtils.isEmpty(pwd)){
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_LONG).show();
		}else{
			login(username, pwd);
		}
	}
	
	
	public void login(final String username, final String pwd){
		showDialog();
		loadingDialog.setMessage("正在登录");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		// The server expects a single form field, jsonStr, holding the JSON built by
		// UserHelper.loginJson.
		params.addBodyParameter("jsonStr", UserHelper.loginJson(username, pwd).toString());
		LogUtils.logV("正在登录:" + username);
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException error, String msg) {
				dismiss();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> response) {
				// A non-200 reply only closes the dialog and shows no message.
				if(response.statusCode == 200){
					try {
						// The account and password read next from PreferenceUtils are what
						// userLogin uses. Any exception from parsing or from userLogin ends here,
						// with its message shown as a toast.
						UserHelper.parser(response.result);
						String username = PreferenceUtils.getInstance().getEasemob();
						String password = PreferenceUtils.getInstance().getPassword();
						UserHelper.userLogin(username, password, UserLoginActivity.this);
					} catch (Exception e) {
						dismiss();
						Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}else{
					dismiss();
				}
			}
		});
	}
	
	
	public void wechat_login(View view){
		// The API object is rebuilt and registered on every tap, before the install and version
		// checks.
		wxApi = WXAPIFactory.createWXAPI(UserLoginActivity.this, "YOUR_WX_APP_ID");
		wxApi.registerApp("YOUR_WX_APP_ID");
		if (!wxApi.isWXAppInstalled()) {
			Toast.makeText(getApplicationContext(), "请先安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!wxApi.isWXAppSupportAPI()) {
			Toast.makeText(getApplicationContext(), "请下载最新微信版本", Toast.LENGTH_SHORT).show();
			return;
		}
		final SendAuth.Req req = new SendAuth.Req(); 
		req.scope = "snsapi_userinfo";  
		req.state = "weixin_quamenia_login";
		// Nothing is returned here; the authorization code comes back later through the
		// WX_LOGIN_ACTION broadcast handled by CodeReciever.
		wxApi.sendReq(req);
	}	
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one rather than the
		// intent that first started the screen.
		this.setIntent(intent);
	}
	
	public void qq_login(View view){
		// Replaces the instance made in initView. If the session is still valid, the tap does
		// nothing.
		mTencent =  Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		
		/**
		 * 如果session无效，就登录
		 */
		if (!mTencent.isSessionValid())
		{
			// userInfo is built from the token before login starts, and BaseUiListener later uses
			// it to fetch the profile.
			userInfo = new UserInfo(getApplicationContext(), mTencent.getQQToken());
			mTencent.login(this, "all", new BaseUiListener());
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			// The try block keeps super.onDestroy running even if unregistering or clearing the
			// listener throws.
			unregisterReceiver(reciever);
			userHelper.setOnLoginListener(null);
			userHelper = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object o) {
			// After authorization, the openid is kept and the profile is fetched. The profile
			// fields plus stored province, city and clientId form a qqLogin request for the
			// server.
			JSONObject json = (JSONObject) o;
			System.out.println("返回信息:" + json.toString());
			try {
				showDialog();
				loadingDialog.setMessage("正在登录");
				final String openid = json.getString("openid");
				userInfo.getUserInfo(new IUiListener() {
					@Override
					public void onError(UiError uiError) {
						Toast.makeText(getApplicationContext(), "qq登录失败", Toast.LENGTH_SHORT).show();
						dismiss();
					}
					
					@Override
					public void onComplete(Object obj) {
						JSONObject json = (JSONObject) obj;
						System.out.println("返回信息:onComplete：" + json.toString());	
						try {
							String nickname = json.getString("nickname");
							String gender = json.getString("gender");
							String image_url = json.getString("figureurl_qq_2");
							JSONObject data  = new JSONObject();
							data.put("user_name", nickname);
							data.put("qqAccount", openid);
							data.put("province", PreferenceUtils.getInstance().getMyProvince());
							data.put("city", PreferenceUtils.getInstance().getMyCity());
							// A gender string equal to "男" maps to sex 1; any other value maps to
							// 0.
							if(gender.equals("男")){
								data.put("sex", 1);
							}else{
								data.put("sex", 0);
							}
							data.put("photo", image_url);
							data.put("clientId", PreferenceUtils.getInstance().getClientId());
							JSONObject req  = new JSONObject();
							req.put("transCode", "qqLogin");
							req.put("data", data);
							//给服务器发送
							new AsyncTask<JSONObject, Void, String>(){
								protected String doInBackground(JSONObject... params) {
									return  Tools.doHttpPost(params[0]);
								};
								
								@Override
								protected void onPostExecute(String result) {
									LogUtils.logV("result" + result);
									if(TextUtils.isEmpty(result)){
										dismiss();
										Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
									}else{
										LogUtils.logV(result);
										try {
											UserHelper.parser(result);
											String username = PreferenceUtils.getInstance().getEasemob();
											String password = PreferenceUtils.getInstance().getPassword();
											UserHelper.userLogin(username, password,  UserLoginActivity.this);
										} catch (Exception e) {
											dismiss();
											Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
											e.printStackTrace();
										}
										super.onPostExecute(result);
									}
								}
								
							}.execute(req);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "获取用户信息失败，请重试", Toast.LENGTH_SHORT).show();
						}
					}
					
					
					@Override
					public void onCancel() {
						Toast.makeText(getApplicationContext(), "qq登录失败", Toast.LENGTH_SHORT).show();
						dismiss();
					}
					
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onError(UiError uiError) {
			// No dialog has been shown yet on this path, so there is nothing to dismiss here or in
			// onCancel.
			System.out.println("出错了:" + uiError);
		}

		@Override
		public void onCancel() {
			
		}
		
	}

	/**
	 * Receives the WeChat authorization code, builds a weixinLogin request with stored province,
	 * city and clientId, and posts it in the background. It then follows the same parse and
	 * userLogin steps as the other routes.
	 */
	class CodeReciever extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			showDialog();
			loadingDialog.setMessage("正在登录");
			String code = intent.getStringExtra("code");
			// The literal text "null" is rejected the same way as a missing or empty code.
			if(!TextUtils.isEmpty(code) && !code.equals("null")){
				JSONObject json = new JSONObject();
				try {
					json.put("transCode", "weixinLogin");
					JSONObject data = new JSONObject();
					data.put("code", code);
					data.put("province", PreferenceUtils.getInstance().getMyProvince());
					data.put("city", PreferenceUtils.getInstance().getMyCity());
					data.put("clientId", PreferenceUtils.getInstance().getClientId());
					json.put("data", data);
				} catch (JSONException e) {
					// If building the JSON fails, the request is still sent with whatever fields
					// were added before the failure.
					e.printStackTrace();
				}
				
				//访问服务器获取用户信息
				new AsyncTask<JSONObject, Void, String>(){
					protected String doInBackground(JSONObject... params) {
						return Tools.doHttpPost(params[0]);
					};
					
					@Override
					protected void onPostExecute(String result) {
						if(TextUtils.isEmpty(result)){
							dismiss();
							Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
						}else{
							LogUtils.logV(result);
							try {
								UserHelper.parser(result);
								String username = PreferenceUtils.getInstance().getEasemob();
								String password = PreferenceUtils.getInstance().getPassword();
								UserHelper.userLogin(username, password,  UserLoginActivity.this);
							} catch (Exception e) {
								dismiss();
								Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}
					}
					
				}.execute(json);
			}else{
				dismiss();
				Toast.makeText(getApplicationContext(), "登录失败，请重试", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_user_login);
	}

	@Override
	protected void initView() {
		et_username = (EditText) findViewById(R.id.username);
		et_password = (EditText) findViewById(R.id.password);
		imageView = (ImageView) findViewById(R.id.header);
		ActivityManager.getInstance().pushActivity(this);
		userHelper = new UserHelper();
		mTencent =  Tencent.createInstance("YOUR_QQ_APP_ID_2", getApplicationContext());
		et_username.requestFocusFromTouch();
		et_password.requestFocusFromTouch();
		
		// Reads the extras that decide where a successful login leads; both default to false when
		// the launching intent lacks them.
		confilct = getIntent().getBooleanExtra("conflict", false);
		exit = getIntent().getBooleanExtra("exit", false);
		
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		reciever = new CodeReciever();
		IntentFilter intentFilter = new IntentFilter(WX_LOGIN_ACTION);
		// Because a permission is required, only senders holding that permission can deliver the
		// code broadcast.
		registerReceiver(reciever, intentFilter, getPackageName() + ".permission.WECHAT_LOGIN", null);
		
		String phoneNumber = Tools.getPhoneNumber(this);
		if(!TextUtils.isEmpty(phoneNumber)){
			if(phoneNumber.startsWith("+86")){
				// Strips the country prefix by cutting at the first "1". For example,
				// "+8612345678901" has its first "1" at index 3, which gives "12345678901".
				int index = phoneNumber.indexOf("1");
				phoneNumber = phoneNumber.substring(index);
			}
			et_username.setText(phoneNumber);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
    	 // A new helper is created only when none exists, and the listener is attached only if
    	 // none is set, so an existing listener is never replaced.
    	 if (userHelper == null) {
    	 	userHelper = new UserHelper();
		}
    	 if ((userHelper.getOnLoginListener() == null)) {
 	 		registerListener();
		}
	}
	
	@Override
	protected void registerListener() {
		userHelper.setOnLoginListener(new UserHelper.OnLoginListener() {
			@Override
			public void onSuccess() {
				System.out.println("成功回调。。");
				// Dismissing the dialog, changing the contact list and starting activities are
				// posted to the UI thread instead of running on the callback's thread.
				UserLoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismiss();
						// 清空全局变量
						QuameNiaApplication.getInstance().getContactList().clear();
						// 自己和"新的朋友"两项，资料和新朋友页面要读
						FriendsHelper.register();
						// After a conflict or exit, the main screen is started before closing;
						// otherwise closing simply returns to the previous screen.
						if ((confilct || exit)) {
							Intent intent = new Intent(UserLoginActivity.this, QuameniaActivity.class);
							startActivity(intent);
							finish();
						}else{
							finish();
						}
					}
				});
				// 更新定位
				UserHelper.sendLocation();

			}
			
			@Override
			public void onError(final int errorCode, final String msg) {
				UserLoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismiss();
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
								.show();
						// Both branches clear the stored easemob account; only the else branch
						// also logs the message.
						if (errorCode == 1) {
							PreferenceUtils.getInstance().setEasemob("");
						} else {
							LogUtils.logV(msg);
							PreferenceUtils.getInstance().setEasemob("");
						}
					}
				});
			}
		});
	}

	@Override
	protected void dataInit() {
		// Focus is requested for the username field and then the password field, so the password
		// field ends up focused.
		et_username.requestFocusFromTouch();
		et_password.requestFocusFromTouch();
	}
}
