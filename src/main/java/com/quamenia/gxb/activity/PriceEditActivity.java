/*
 * Lets the user enter a new goods amount for an order and sends it to the server as an updateOrder
 * request. submit rejects blank input and amounts below the delivery fee passed in as "yunfei",
 * then posts the order number and the typed amount. On success the server's old total, new total
 * and delivery fee go back to the caller through setResult, a seller refresh broadcast is sent,
 * and the screen closes.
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

public class PriceEditActivity extends BaseActivity {

	@ViewInject(R.id.navigation_title_bar) 
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	@ViewInject(R.id.name)
	private EditText et_price;
	/**
	 * Defaults to 0.0 when the extra is missing, which lets any non-negative amount pass the
	 * lower-bound check.
	 */
	private double yunfei;
	private String trade_no;
	
	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_price_edit);

	}

	@Override
	protected void initView() {
		ViewUtils.inject(this);
		trade_no = getIntent().getStringExtra("trade_no");
		yunfei = getIntent().getDoubleExtra("yunfei", 0.0);
		tv_title.setText("改价");
		btn_submit.setText("确定");
		btn_submit.setTextColor(Color.parseColor("#ff9b34"));
	}

	@Override
	protected void registerListener() {
		
	}

	@Override
	protected void dataInit() {

	}
	@OnClick(R.id.navigation_btn_back)
	public void back(View v){
		finish();
	}
	
	@OnClick(R.id.navigation_btn_right)
	public void submit(View v){
		final String total_fee = et_price.getText().toString().trim();
		// A lone "." is rejected here because Double.valueOf(".") would throw
		// NumberFormatException.
		if(TextUtils.isEmpty(total_fee) || total_fee.equals(".")){
			Toast.makeText(getApplicationContext(), "应付金额不能为空", Toast.LENGTH_SHORT).show();
		}else {
			// With yunfei 10, an input of "8" is rejected while "10" is accepted, because equality
			// passes.
			if(Double.valueOf(total_fee)<yunfei){
				Toast.makeText(getApplicationContext(), "应付金额不能小于运费", Toast.LENGTH_SHORT).show();
			}else{
				showDialog();
				loadingDialog.setMessage("正在修改..");
				HttpUtils httpUtils = new HttpUtils();
				RequestParams params = new RequestParams("UTF-8");
				JSONObject json = new JSONObject();
				JSONObject data = new JSONObject();
				try {
					json.put("transCode", "updateOrder");
					data.put("out_trade_no",trade_no);
					// The amount is sent as the trimmed text the user typed, not as the parsed
					// number.
					data.put("goods_fee",total_fee);
					json.put("data", data);
					params.addBodyParameter("jsonStr",json.toString());
					LogUtils.logV("json:"+json.toString());
					httpUtils.send(HttpRequest.HttpMethod.POST,Tools.SERVER + "/app/API/receive.php", params, new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							dismiss();
							Toast.makeText(getApplicationContext(),"修改失败，网络异常",Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onSuccess(ResponseInfo<String> res) {
							dismiss();
							if(res.statusCode == 200){
								try {
									JSONObject json = new JSONObject(res.result);
									int code = json.getInt("resultCode");
									if(code == 1){
										// Unlike the prepay response, "data" here is read directly
										// as a JSON object.
										JSONObject data = json.getJSONObject("data");
										String old_total_fee = data.getString("old_total_fee");
										String total_fee = data.getString("total_fee");
										String delivery_fee = data.getString("delivery_fee");
										Intent intent = new Intent();
										intent.putExtra("old_total_fee", old_total_fee);
										intent.putExtra("total_fee", total_fee);
										intent.putExtra("delivery_fee", delivery_fee);
										// The result is set before finish so the calling activity
										// receives the three values as the server's strings.
										setResult(RESULT_OK, intent);
										Intent in = new Intent("my_seller_activity_action");
										sendBroadcast(in);
										//刷新数据。。
										finish();
										// The toast still appears after finish because it uses the
										// application context.
										Toast.makeText(getApplicationContext(),"修改成功..",Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(getApplicationContext(),Tools.getResultString(res.result),Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									// A malformed response is only logged; the dialog is already
									// closed and no message is shown.
									e.printStackTrace();
								}
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
