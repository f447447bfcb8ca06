/*
 * Shows the amount due for an existing order and pays it either through the Alipay SDK or through
 * WeChat after asking the server for a prepay order. initView reads the total, trade number and
 * either one Goods or a list of cart items from the launching Intent, and registers a receiver for
 * ACTION. tijiao picks the channel from the checked box; aliUtils and wxUtils choose a title and
 * description from whichever goods source is present, then call singleAliPay or singleGoods.
 * Alipay results come back in an AsyncTask, while a WeChat payment only closes this screen when a
 * broadcast with ACTION arrives; onDestroy removes that receiver.
 */
package com.quamenia.gxb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.gxb.alipay.AlipayConstants;
import com.quamenia.gxb.alipay.PayResult;
import com.quamenia.gxb.alipay.SignUtils;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PaywayActivity extends BaseActivity {

	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.heji_money)
	private TextView tv_all;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_right;
	@ViewInject(R.id.cb_ali)
	private CheckBox cb_ali;
	@ViewInject(R.id.cb_wx)
	private CheckBox cb_wx;
	/**
	 * Created in initView without an app id; registerApp is called just before each sendReq.
	 */
	private IWXAPI msgApi;
	private PayReq req;
	private double total;
	/**
	 * Replaced in initView by the cart list size, or 0 when there is no list, and used only in the
	 * composed title and description.
	 */
	private int number = 1;
	private String order_no;
	private ArrayList<GoodsCarts> selectList;
	private Goods goods;
	private MessageReciever reciever;
	/**
	 * Any broadcast with this action reaches MessageReciever and closes the screen, whatever
	 * extras it carries.
	 */
	public final static String ACTION = "wx_pay_success_action";
	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_payway);

	}

	@Override
	protected void initView() {
		ViewUtils.inject(this);
		tv_title.setText("付款");
		msgApi = WXAPIFactory.createWXAPI(this, null);
		btn_right.setVisibility(View.GONE);
		// Falls back to 0 when the extra is missing; the same value is shown with a currency
		// prefix and later passed to Alipay as String.valueOf(total), so 12.5 becomes "12.5".
		total = getIntent().getDoubleExtra("total", 0);
		order_no = getIntent().getStringExtra("trade_no");
		tv_all.setText("￥" + total);
		// Alipay starts selected and both boxes are disabled, so the selection changes only
		// through the alipay and wxpay handlers.
		cb_ali.setChecked(true);
		cb_ali.setEnabled(false);
		cb_wx.setEnabled(false);
		goods = getIntent().getParcelableExtra("goods");
		selectList = getIntent().getParcelableArrayListExtra("goodsList");
		number = selectList == null ? 0 : selectList.size();
		reciever = new MessageReciever();
		IntentFilter intentFilter = new IntentFilter(ACTION);
		// Paired with the unregisterReceiver call in onDestroy; each registration here needs
		// exactly that one removal.
		registerReceiver(reciever, intentFilter);
	}

	@Override
	protected void registerListener() {

	}

	@Override
	protected void dataInit() {

	}

	@OnClick(R.id.navigation_btn_back)
	public void back(View v) {
		finish();
	}

	public void tijiao(View view) {
		// Alipay wins if both boxes are somehow checked; the toast appears only when neither is.
		if (cb_ali.isChecked()) {
			aliUtils();
		} else if (cb_wx.isChecked()) {
			wxUtils();
		} else {
			Toast.makeText(getApplicationContext(), "请选择支付方式",
					Toast.LENGTH_SHORT).show();
		}
		// 提交。。
	}

	public void alipay(View view) {
		cb_ali.setChecked(true);
		cb_wx.setChecked(false);
	}

	public void wxpay(View v) {
		// WeChat can be selected only when its app is installed; otherwise the choice is forced
		// back to Alipay.
		if (msgApi.isWXAppInstalled()) {
			cb_wx.setChecked(true);
			cb_ali.setChecked(false);
		} else {
			Toast.makeText(getApplicationContext(),"没有安装微信",Toast.LENGTH_SHORT).show();
			cb_ali.setChecked(true);
			cb_wx.setChecked(false);
		}
	}

	public void wxUtils() {
		// A single Goods takes precedence over the cart list; when goods is null and the list is
		// null or empty, nothing is sent and no message is shown.
		if (this.goods != null) {// 多少件宝贝等待付款，来源于代忙网
			singleGoods(goods.goods_name, goods.introduction);
		} else {
			if (selectList != null && selectList.size() > 0) {
				// For a list of three items whose first is named "A", the title becomes "A等3件商品".
				singleGoods(selectList.get(0).goods_name + "等" + number + "件商品",
						number + "件宝贝等待付款，信息来源于代忙网");
			}
		}
	}

	/**
	 * Builds {"transCode":"getPrepayId","data":{"out_trade_no":order_no}} and posts it, so the
	 * prepay request carries only the order number.
	 */
	private void singleGoods(String goodsName, String des) {
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "getPrepayId");
			data.put("out_trade_no", order_no);
			json.put("data", data);
		} catch (JSONException e) {
			// A JSON error here is only logged and the request is still sent with whatever was put
			// before it.
			e.printStackTrace();
		}
		wxDataGetTask(json);
	}

	// 支付宝
	public void aliUtils() {
		if (this.goods != null) {// 多少件宝贝等待付款，来源于代忙网
			singleAliPay(goods.goods_name, goods.introduction);
		} else {
			if (selectList != null && selectList.size() > 0) {
				singleAliPay(selectList.get(0).goods_name + "等" + number + "件商品",
						number + "件宝贝等待付款，信息来源于代忙网");
			}
		}

	}

	/**
	 * Builds the order string from AlipayConstants, signs it with SignUtils, URL-encodes only the
	 * signature, then appends it in quotes together with the sign type.
	 */
	private void singleAliPay(String goodsName, String des) {
		String orderInfo = AlipayConstants.getOrderInfo(goodsName, order_no,
				des, String.valueOf(total));
		String sign = SignUtils.sign(orderInfo);
		try {
			// 仅需对sign 做URL编码
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 encoding fails, the raw signature is kept and used as is.
			e.printStackTrace();
		}
		// 完整的符合支付宝参数规范的订单信息
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ SignUtils.getSignType();
		// 异步调起支付
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... v) {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PaywayActivity.this);
				// 调用支付借口，获取支付结果
				String result = alipay.pay(payInfo);
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// An empty or null result leaves the screen open so the user can try again.
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(), "支付失败,网络异常",
							Toast.LENGTH_SHORT).show();
				} else {
					LogUtils.logV("result:" + result);
					PayResult payResult = new PayResult(result);
					// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签做验签
					String resultInfo = payResult.getResult();
					LogUtils.logV("resultInfo:" + resultInfo);
					// 同步返回需要验证的信息
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
					if (TextUtils.equals(resultStatus, "9000")) {
						// The success flag is stored and the buyer list refresh broadcast is sent
						// before finishing.
						PreferenceUtils.getInstance().setPaySuccess(true);
						Toast.makeText(getApplicationContext(), "支付成功",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent("my_buyer_activity_refresh_action");
						sendBroadcast(intent);
						// 进入到订单列表中进行刷新。。
						finish();
					} else if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(getApplicationContext(), "支付结果确认中",
								Toast.LENGTH_SHORT).show();
						// The pending case also refreshes the buyer list and closes, but does not
						// set the pay-success flag.
						Intent intent = new Intent("my_buyer_activity_refresh_action");
						sendBroadcast(intent);
						finish();
					} else {
						// 判断resultStatus 为非“9000”则代表可能支付失败
						// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
						Toast.makeText(getApplicationContext(), "支付失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			};
		}.execute();
	}

	public void wxDataGetTask(JSONObject json) {
		// Shows the loading dialog; both callbacks dismiss it before doing anything else.
		showDialog();
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						dismiss();
						Toast.makeText(getApplicationContext(), "网络异常",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismiss();
						// Any status other than 200 closes the dialog without a message.
						if (responseInfo.statusCode == 200) {
							try {
								LogUtils.logV("result:" + responseInfo.result);
								JSONObject json = new JSONObject(
										responseInfo.result);
								int code = json.getInt("resultCode");
								// resultCode 1 means the server returned prepay fields, and "data"
								// is itself a JSON string that is parsed a second time; any other
								// code shows the server's message through Tools.getResultString.
								if (code == 1) {
									// The request is kept in the req field; nonce, package, prepay
									// id, timestamp and sign come from the server, while app id
									// and partner id are fixed in the code.
									req = new PayReq();
									String ds = json.getString("data");
									JSONObject data = new JSONObject(ds);
									req.appId = "YOUR_WX_APP_ID";
									req.nonceStr = data.getString("noncestr");
									req.partnerId = "YOUR_WX_PARTNER_ID";
									req.packageValue = data
											.getString("package");
									req.prepayId = data.getString("prepayid");
									req.timeStamp = data.getString("timestamp");
									req.sign = data.getString("sign");
									msgApi.registerApp("YOUR_WX_APP_ID");
									// sendReq hands control to the WeChat app; its result is not
									// read here, and only the ACTION broadcast closes this screen.
									msgApi.sendReq(req);
								} else {
									Toast.makeText(getApplicationContext(),
											Tools.getResultString(responseInfo.result),
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								// A malformed response or a missing key is only logged; the user
								// sees no message.
								e.printStackTrace();
							}
						}
					}
				});
	}

	class MessageReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// Must match the registerReceiver call in initView, otherwise the receiver outlives the
		// activity.
		unregisterReceiver(reciever);
		super.onDestroy();
	}
}
