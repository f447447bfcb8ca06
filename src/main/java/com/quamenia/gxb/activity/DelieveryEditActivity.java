/*
 * Lets the user change the delivery fee of one order, identified by the "trade_no" extra the
 * screen was launched with. Submit rejects an empty fee and otherwise posts an "updateOrder" JSON
 * request to the server. On result code 1 it hands the returned old total, new total and delivery
 * fee back to the caller, broadcasts a refresh to the seller screen and closes. Any other code
 * shows the server's message.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.utils.LogUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改配送费
 */
public class DelieveryEditActivity extends BaseActivity {

	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	@ViewInject(R.id.fee)
	private EditText et_price;

	private String trade_no;

	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_delievery_edit);
	}

	@Override
	protected void initView() {
		// The @ViewInject fields below stay null and the @OnClick handlers stay unbound until this
		// call, so it must run before the views are touched.
		ViewUtils.inject(this);

		// Kept for the request body as out_trade_no.
		trade_no=getIntent().getStringExtra("trade_no");

		tv_title.setText("付款金额修改");
		btn_submit.setText("确定");
		btn_submit.setTextColor(Color.parseColor("#ff9b34"));
	}

	@Override
	protected void registerListener() {

	}

	@Override
	protected void dataInit() {
	}

	@OnClick({R.id.navigation_btn_back})
	public void back(View view) {
		finish();
	}


	@OnClick({R.id.navigation_btn_right})
	public void submit(View view) {
		// Trimmed so that input made only of spaces counts as empty and is rejected.
		String total_fee = et_price.getText().toString().trim();
		if (TextUtils.isEmpty(total_fee)) {
			Toast.makeText(getApplicationContext(),"应付金额不能为空",Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog is opened before the request, and both callbacks dismiss it first, whatever
		// the outcome.
		showDialog();
		loadingDialog.setMessage("正在修改..");
		HttpUtils httpUtils=new HttpUtils();
		RequestParams params=new RequestParams("UTF-8");
		JSONObject json=new JSONObject();
		JSONObject data=new JSONObject();
		try {
			json.put("transCode", "updateOrder");
			data.put("out_trade_no", trade_no);
			data.put("delivery_fee",total_fee);
			json.put("data",data);
			// The whole envelope travels as one form field, for example
			// {"transCode":"updateOrder","data":{"out_trade_no":"…","delivery_fee":"5"}}, and the
			// fee is sent as the typed string.
			params.addBodyParameter("jsonStr", json.toString());
			LogUtils.logV("json:" + json.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
				@Override
				public void onFailure(HttpException error, String msg) {
					dismiss();
					Toast.makeText(getApplicationContext(), "修改失败，网络异常", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					dismiss();
					// For a status other than 200, the dialog is dismissed and nothing else
					// happens.
					if (responseInfo.statusCode == 200) {
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// getInt throws if resultCode is absent or not numeric. The catch
							// below then only prints it, so no result is set.
							int resultCode = json.getInt("resultCode"); // 1
							// 为成功
							if (resultCode == 1) {
								// Each getString throws if its key is missing, which skips
								// setResult, the broadcast and finish.
								JSONObject data = json.getJSONObject("data");
								String old_total_fee = data.getString("old_total_fee");
								String total_fee = data.getString("total_fee");
								String delivery_fee=data.getString("delivery_fee");
								Intent intent = new Intent();
								intent.putExtra("old_total_fee", old_total_fee);
								intent.putExtra("total_fee", total_fee);
								intent.putExtra("delivery_fee",delivery_fee);
								// The caller receives all three amounts as strings, exactly as the
								// server returned them.
								setResult(RESULT_OK, intent);
								//通知我的店铺刷新
								Intent in = new Intent("my_seller_activity_action");
								sendBroadcast(in);
								finish();
							} else {
								// On failure codes, Tools.getResultString turns the raw response
								// body into the message shown.
								Toast.makeText(getApplicationContext(), Tools.getResultString(responseInfo.result)
										, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Toast.makeText(getApplicationContext(), Tools.getResultString(responseInfo.result), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
