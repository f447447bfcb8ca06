/*
 * Edits a shop's payout accounts and returns them to the caller as an activity result. The current
 * WeChat and ali values are pulled from the server whenever the scroll view is pulled down.
 * Binding WeChat sends an authorization request, and the code comes back as a broadcast to
 * CodeReciever. That code is exchanged on the server for the value stored in openId, which submit
 * then returns. The receiver is registered in registerListener and removed in onDestroy.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户信息类
 *
 *
 */
public class AccountSettingActivity extends BaseActivity {
	private EditText et_ali;
	private TextView tv_wx,tv_title;
	private ImageView iv_back;
	private Button btn_right;
	private PullToRefreshScrollView scrollView;
	
	private CodeReciever reciever;//接受来自微信的广播
	
	/**
	 * openId is set only after a successful code exchange; the WeChat value shown by getData is
	 * not copied here, so submit returns null for wx_account unless binding ran.
	 */
	private String openId;

	/**
	 * CodeReciever only receives broadcasts with this action.
	 */
	public static final String WX_LOGIN_ACTION = "wechat_login";
	private IWXAPI wxApi;
	@Override
	public void initView() {
		tv_title = (TextView) findViewById(R.id.navigation_title_bar);
		scrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
		btn_right = (Button) findViewById(R.id.navigation_btn_right);
		et_ali = (EditText) findViewById(R.id.ali_account);
		tv_wx = (TextView) findViewById(R.id.wx_account);
		iv_back = (ImageView) findViewById(R.id.back);
		
		tv_title.setText("账号设置");
		btn_right.setText("完成");
		btn_right.setTextColor(Color.parseColor("#ff9b34"));
		scrollView.setMode(Mode.PULL_FROM_START);
	}
	
	/**
	 * 绑定到微信
	 * @param v
	 */
	public void wx(View v){
		//移动应用调用
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// The state value travels with the request and can be checked against the authorization
		// response.
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		final SendAuth.Req req = new SendAuth.Req();
		//授权读取用户信息
		req.scope = "snsapi_userinfo";
		//自定义信息, 用于当做cookie查看授权状态
		req.state = "weixin_quamenia_login";
		//向微信发送请求
		wxApi.sendReq(req);
	}
	
	public void submit(View v){
		String ali_account = et_ali.getText().toString().trim();
		// Submission is rejected only when both values are empty; either one alone is enough.
		if (TextUtils.isEmpty(openId)&&TextUtils.isEmpty(ali_account)) {
			Toast.makeText(this, "账号不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("ali_account", ali_account);
		intent.putExtra("wx_account", openId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		 // This removes the receiver registered in registerListener.
		 unregisterReceiver(reciever);
	}

	@Override
	protected void registerListener() {
		
		//微信回调广播
		reciever = new CodeReciever();
		IntentFilter intentFilter = new IntentFilter(WX_LOGIN_ACTION);
		// Only senders that hold this app-specific permission can deliver the broadcast.
		registerReceiver(reciever, intentFilter, getPackageName() + ".permission.WECHAT_LOGIN", null);
		
		scrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
			}
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// The pull-down refresh is the only path that calls getData.
				getData();
			}
		});
		
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit(v);
			}
		});
	}

	@Override
	protected void dataInit() {
		scrollView.start();
	}
	
	private void getData(){
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			// The body is sent as the form field jsonStr, shaped as
			// {"transCode":"getPayInfo","data":{"shop_id":...}}.
			json.put("transCode", "getPayInfo");
			data.put("shop_id", PreferenceUtils.getInstance().getShopId());
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/service/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// The refresh indicator is stopped on both the failure and the success path.
				scrollView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> resInfo) {
				scrollView.onRefreshComplete();
				if(resInfo.statusCode == 200){
					try {
						JSONObject json = new JSONObject(resInfo.result);
						// Only resultCode 1 updates the views; any other code is ignored without a
						// message.
						if (json.getInt("resultCode")==1) {
							// data is itself a JSON string and is parsed again; if wchat_pay or
							// ali_pay is missing, a JSONException is thrown before either view is
							// set.
							String data = json.getString("data");
							JSONObject js=new JSONObject(data);
							
							String wx_pay = js.getString("wchat_pay");
							String ali_pay = js.getString("ali_pay");
							
							// An empty value leaves the field's current text in place.
							if (!TextUtils.isEmpty(wx_pay)) {
								tv_wx.setText(""+wx_pay);
							}
							if (!TextUtils.isEmpty(ali_pay)) {
								et_ali.setText(""+ali_pay);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		
	}
	
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_account_setting);
	}


	@Override
	protected void setAfterContentView() {
		
	}
	
	//这里是微信广播
	class CodeReciever extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String code = intent.getStringExtra("code");
			// The literal text "null" is treated the same as a missing code.
			if (TextUtils.isEmpty(code)||code.equals("null")) {
				Toast.makeText(getApplicationContext(),"获取失败，请重试",Toast.LENGTH_LONG).show();
				return;
			}
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams("UTF-8");
			params.addBodyParameter("jsonStr", UserHelper.submit(code).toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/service/API/receive.php", params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> res) {
					int statusCode = res.statusCode;
						try {
							// A non-200 status, or a JSON parse error, leaves openId unchanged and
							// shows nothing.
							if(statusCode==200){
								JSONObject json = new JSONObject(res.result);
								int code = json.getInt("resultCode");
								if(code == 1){
									String data = json.getString("data");
									// The response data string becomes openId, and submit later
									// returns it as wx_account.
									openId=data;
									tv_wx.setText(data);
								}else{
									Toast.makeText(getApplicationContext(), Tools.getResultString(res.result), Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		}
	}
}
