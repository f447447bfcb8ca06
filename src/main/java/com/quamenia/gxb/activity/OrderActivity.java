/*
 * Home screen for orders. It shows buyer and seller totals fetched from the server and badge
 * counts for unread messages, buyer items and seller items. Each resume refreshes the badges from
 * shared lists and starts DataInitTask. The task posts a getTotalInfo request off the main thread
 * and fills in the labels when resultCode is 1. The activity registers itself for app events in
 * initView and unregisters in onDestroy, and a back press only exits the app on the second press.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends Activity implements QuameniaEventListener {

	@ViewInject(R.id.order_home_pic_bg)
	private RelativeLayout topRelative;

	@ViewInject(R.id.has_shop)
	private LinearLayout has_shop;

	@ViewInject(R.id.buyer_total_lable)
	private TextView tv_buyer_lable;

	@ViewInject(R.id.buyer_total)
	private TextView tv_buyer_all;

	@ViewInject(R.id.seller_total_label)
	private TextView tv_seller_label;

	@ViewInject(R.id.seller_total)
	private TextView tv_seller_all;

	@ViewInject(R.id.msg_seller)
	private TextView tv_seller;

	@ViewInject(R.id.msg_buyer)
	private TextView tv_buyer;

	@ViewInject(R.id.msg_pub)
	private TextView tv_pubble;

	/**
	 * Back-press counter: it starts at 2 and is never reset, so the first press warns and any
	 * later press exits.
	 */
	private int index = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before the content view is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();
		initView();
		registerListener();
		dataInit();
	}

	public void shop_cart(View view) {
		Intent intent = new Intent(this, ShoppingCartActivity.class);
		startActivity(intent);
	}

	public void my_collec(View view) {
		Intent intent = new Intent(this, CollectsActivity.class);
		startActivity(intent);
	}

	public void rule(View view) {
		Intent intent = new Intent(this, RuleActivity.class);
		startActivity(intent);
	}

	public void my_buyer(View view) {
		// The buyer list is cleared before opening, so the buyer badge is hidden when onResume
		// calls updateMsg on return.
		ActivityManager.getInstance().buyerList.clear();
		Intent intent = new Intent(this, MyBuyerActivity.class);
		startActivity(intent);
	}

	public void my_seller(View view) {
		// Users without a stored shop id get a toast instead of the seller screen.
		if (TextUtils.isEmpty(PreferenceUtils.getInstance().getShopId())) {
			Toast.makeText(getApplicationContext(), "您还不是代忙网卖家", Toast.LENGTH_SHORT).show();
		} else {
			ActivityManager.getInstance().sellerList.clear();
			Intent intent = new Intent(this, MySellerActivity.class);
			startActivity(intent);
		}
	}

	public void updateMsg() {
		int unReadMsg = QuameNiaApplication.getInstance().getGetuiStack().size();
		// Each badge is shown only when its count is above zero and an easemob id is stored.
		if (unReadMsg > 0 && !TextUtils.isEmpty(PreferenceUtils.getInstance().getEasemob())) {
			tv_pubble.setVisibility(View.VISIBLE);
			tv_pubble.setText("" + unReadMsg);
		} else {
			tv_pubble.setVisibility(View.GONE);
		}

		if (ActivityManager.getInstance().buyerList.size() > 0 && !TextUtils.isEmpty(PreferenceUtils.getInstance().getEasemob())) {
			tv_buyer.setVisibility(View.VISIBLE);
			tv_buyer.setText("" + ActivityManager.getInstance().buyerList.size());
		} else {
			tv_buyer.setVisibility(View.GONE);
		}

		if (ActivityManager.getInstance().sellerList.size() > 0 && !TextUtils.isEmpty(PreferenceUtils.getInstance().getEasemob())) {
			tv_seller.setVisibility(View.VISIBLE);
			tv_seller.setText("" + ActivityManager.getInstance().sellerList.size());
		} else {
			tv_seller.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		if(index == 2){
			Toast.makeText(OrderActivity.this, "再按一次退出程序", Toast.LENGTH_LONG).show();
			index --;
		} else {
			// Closes every activity tracked by the manager before this one finishes.
			ActivityManager.getInstance().popAllActivityExceptOne(null);
			finish();
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateMsg();
		// A new task is created on each resume, because an AsyncTask instance can only be executed
		// once.
		DataInitTask task = new DataInitTask();
		task.execute();
	}

	@Override
	public void onEvent(Intent Data, String action) {
		// Listed actions refresh the badges. Only paymentFee also fetches the totals again.
		if (action.equals("add_promotion") || action.equals("new_goods_upload")
				|| action.equals("paymentFee") || action.equals("orderSubmit")
				|| action.equals("confirmSend") || action.equals("paymentFee")) {
			updateMsg();
			if (action.equals("paymentFee")) {
				DataInitTask task = new DataInitTask();
				task.execute();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.getInstance().removeQuameniaEventListener(this);
	}

	protected void setContentView() {
		// Clears the window background drawable before the layout is set.
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_order);
	}

	protected void initView() {
		ActivityManager.getInstance().addQuameniaEventListener(this);
		ViewUtils.inject(this);
		ViewGroup.LayoutParams params = topRelative.getLayoutParams();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.order_home_pic_bg);
		// The header is sized to the pixel height of the decoded background drawable, so the image
		// fits it without stretching.
		params.height = bitmap.getHeight();
		topRelative.setLayoutParams(params);
	}

	protected void registerListener() {

	}

	protected void dataInit() {
		// Placeholder totals of 0.00 are shown until DataInitTask returns.
		has_shop.setVisibility(View.VISIBLE);
		tv_buyer_all.setText("0.00");
		tv_seller_all.setText("0.00");
	}

	class DataInitTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// The request body is built as {"transCode":"getTotalInfo","data":{"easemob":...}}. A
			// JSON error is only printed, and the object is posted anyway.
			JSONObject jsonobj = new JSONObject();
			JSONObject jsondata = new JSONObject();
			try {
				jsonobj.put("transCode", "getTotalInfo");
				jsondata.put("easemob", PreferenceUtils.getInstance().getEasemob());
				jsonobj.put("data", jsondata);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return Tools.doHttpPost(jsonobj);
		}

		@Override
		protected void onPostExecute(String result) {

			if (!TextUtils.isEmpty(result)) {
				LogUtils.logV("result:" + result);
				try {
					JSONObject json = new JSONObject(result);
					// Labels change only when resultCode is 1. Any other code or a JSON error
					// leaves the current values in place.
					if (json.getInt("resultCode") == 1) {
						tv_buyer_lable.setText("共买到" + json.getJSONObject("data").getInt("buyer_count_no") + "件商品");
						tv_buyer_all.setText(""
								+ Tools.formatPrice(Double.valueOf(json.getJSONObject("data")
										.getDouble("buyer_count_fee"))));
						// Seller totals are filled in only when a shop id is stored, so
						// non-sellers keep 0.00.
						if (!TextUtils.isEmpty(PreferenceUtils.getInstance().getShopId())) {
							tv_seller_label.setText("共卖出" + json.getJSONObject("data").getInt("seller_count_no") + "件商品");
							tv_seller_all.setText(""
									+ Tools.formatPrice(Double.valueOf(json.getJSONObject("data")
											.getDouble("seller_count_fee"))));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}

	}
}
