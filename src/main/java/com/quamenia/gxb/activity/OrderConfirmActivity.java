/*
 * Shows an order summary for cart items passed in by intent and submits the order to the server.
 * initView reads the items, totals and seller id from the intent, and dataInit then starts
 * DefaultTask to fetch the buyer's default address. Choosing an address in AddressManagerActivity
 * replaces that address through onActivityResult. The payment checkboxes, send-way selector and
 * remark all feed tijiao, which builds one JSON request and hands it to OrderSubmitTask; on
 * success that task opens TradingDetailActivity and closes this screen. The address field is
 * shared state, and tijiao refuses to submit while it is null and the delivery type is 1.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Address;
import com.quamenia.bean.GoodsCarts;
import com.quamenia.gxb.adapter.ListAdapter;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.SendWaySelector;
import com.quamenia.utils.Tools;
import com.quamenia.view.MyListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends BaseActivity
		implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Items to order; replaced in initView by the intent's selectList, and each entry becomes one
	 * element of the submitted list and one cart id.
	 */
	private ArrayList<GoodsCarts> selectList = new ArrayList<GoodsCarts>();

	/**
	 * Goods total from the intent plus the delivery fee parsed from tv_fee; sent unchanged as
	 * total_fee.
	 */
	private double total_money;

	/**
	 * Item count from the intent's totalNumber, sent as count_no.
	 */
	private int number;

	/**
	 * Seller's easemob id from the intent, used both as the chat target and as seller_easemob in
	 * the order.
	 */
	private String easemob;

	@ViewInject(value = R.id.navigation_title_bar)
	private TextView tv_title;

	@ViewInject(value = R.id.navigation_btn_right)
	private Button btn_submit;
	// 店铺名称
	@ViewInject(value = R.id.shop_name)
	private TextView tv_owner;
	// 运费
	@ViewInject(value = R.id.yunfei)
	private TextView tv_fee;
	// 商品列表
	@ViewInject(value = R.id.mylistView)
	private MyListView listView;
	// 总计
	@ViewInject(value = R.id.total)
	private TextView tv_total;

	@ViewInject(value = R.id.scrollView)
	private ScrollView scrollView;

	private ListAdapter adapter;

	/**
	 * Request code for AddressManagerActivity; onActivityResult does not compare it.
	 */
	private static final int REQUEST_CODE_ADDRESS = 1;
	// 备注
	@ViewInject(value = R.id.remark)
	private EditText editText;

	/**
	 * Delivery address; null until DefaultTask or the address picker fills it, and tijiao requires
	 * it when delevery_number is 1.
	 */
	private Address address;

	private String shopname;

	// 在线付款
	@ViewInject(value = R.id.cb_on)
	private CheckBox cb_on;
	// 到付
	@ViewInject(value = R.id.cb_of)
	private CheckBox cb_off;

	@ViewInject(value = R.id.address_detail)
	private TextView tv_address;

	@ViewInject(value = R.id.phone)
	private TextView tv_phone;

	@ViewInject(value = R.id.name)
	private TextView tv_name;

	@ViewInject(value = R.id.address)
	private TextView tv_address_tips;

	@ViewInject(value = R.id.locationContainer)
	private RelativeLayout addressContainer;

    @ViewInject(value = R.id.heji_money)
    private TextView tv_heji;

    @ViewInject(value = R.id.tv_send_way)
    private TextView tv_send_way;

    /**
     * Delivery type sent as delivery_type; starts at 1, the value that makes an address mandatory,
     * and changes only through the send-way selector.
     */
    private int delevery_number = 1;


	@Override
	protected void onResume() {
		if (scrollView != null) {
			// Posting defers the scroll until the view has been laid out, so fullScroll acts on
			// the measured content rather than an empty layout.
			scrollView.post(new Runnable() {
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_UP);
				}
			});
		}
		super.onResume();
	}



	/**
	 * Bound to these view ids by the ViewUtils.inject call in initView.
	 */
	@OnClick(value = { R.id.address, R.id.back, R.id.send_way,
            R.id.locationContainer, R.id.link })
	public void click(View v) {
		switch (v.getId()) {
		case R.id.address:
		case R.id.locationContainer:
			Intent intent = new Intent(this, AddressManagerActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADDRESS);
			break;
		case R.id.back:
			finish();
			break;
            case R.id.link:
                Intent link = new Intent(getApplicationContext() , ChattingActivity.class);
                link.putExtra("chatType" , 1);
                link.putExtra("userId", easemob);
                startActivity(link);
                break;
		case R.id.send_way:
            SendWaySelector sendWaySelector = new SendWaySelector(this , v);
            // The callback stores the chosen label and its number; until something is picked,
            // delevery_number stays 1.
            sendWaySelector.setOnSubmitListener(new SendWaySelector.OnSubmitiListener() {
                @Override
                public void OnSelected(String selected , int number) {
                    tv_send_way.setText(selected);
                    delevery_number = number;
                }
            });
			break;
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK is handled whatever the request code: an Intent carrying an address
		// replaces and shows it, while a null Intent refetches the default address from the
		// server.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				addressContainer.setVisibility(View.VISIBLE);
				tv_address_tips.setVisibility(View.GONE);
				address = null;
				address = data.getParcelableExtra("address");
				tv_address.setText(address.province + address.city
                        + address.district + address.address);
				tv_name.setText(address.linkman);
				tv_phone.setText(address.phoneNumber);
			}else{
            DefaultTask task = new DefaultTask();
            task.execute();
        }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Click targets for the payment options; setting both boxes explicitly also triggers
	 * onCheckedChanged, which leaves the same state.
	 */
	public void online(View view) {
		cb_on.setChecked(true);
		cb_off.setChecked(false);
	}

	public void offline(View view) {
		cb_on.setChecked(false);
		cb_off.setChecked(true);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (cb_on.isChecked()) {
			cb_off.setChecked(false);
		} else if (cb_off.isChecked()) {
			cb_on.setChecked(false);
		}
	}

	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_order_confirm);
	}

	@Override
	protected void initView() {
		// Injection must run first, since every line below uses the injected views.
		ViewUtils.inject(this);
		tv_title.setText("订单的确认");
		btn_submit.setVisibility(View.GONE);
		// 获取intent中的参数,price,count,easemob,商户用户名
		selectList = getIntent().getParcelableArrayListExtra("selectList");
		total_money = getIntent().getDoubleExtra("totalMoney", 0);
		number = getIntent().getIntExtra("totalNumber", 0);
		easemob = getIntent().getStringExtra("easemob");
		shopname = getIntent().getStringExtra("shopName");
		tv_owner.setText(shopname);
		tv_fee.setText("￥0");
		// The fee text is always "￥0" at this point, so substring(1) drops the currency sign and
		// adds 0.0; for example, a totalMoney of 25.5 stays 25.5.
		total_money += Double.valueOf(tv_fee.getText().toString().trim()
                .substring(1));
		tv_total.setText("￥" + Tools.formatPrice(total_money));
        // The summary line repeats the formatted total exactly.
        tv_heji.setText(tv_total.getText().toString().trim());

		// Online payment is the default, which sends payment_type 1 unless the user switches.
		cb_on.setChecked(true);
		cb_off.setChecked(false);

		adapter = new ListAdapter(selectList, this);
		listView.setAdapter(adapter);

	}

	@Override
	protected void registerListener() {
		cb_on.setOnCheckedChangeListener(this);
		cb_off.setOnCheckedChangeListener(this);
	}

	@Override
	protected void dataInit() {
		// Loads the default address as soon as the screen opens.
		DefaultTask task = new DefaultTask();
		task.execute();
	}

	// 请求用户的默认地址的异步任务
	class DefaultTask extends AsyncTask<Void, Void, String> {
		/**
		 * Posts a getDefaultAddress request for the logged-in user's easemob id; Tools.doHttpPost
		 * returns the reply text, which onPostExecute handles on the main thread.
		 */
		@Override
		protected String doInBackground(Void... params) {
			JSONObject request = new JSONObject();
			JSONObject data = new JSONObject();
			try {
				request.put("transCode", "getDefaultAddress");
				data.put("easemob", PreferenceUtils.getInstance().getEasemob());
				request.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return Tools.doHttpPost(request);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply, or a resultCode other than 1, shows the add-address hint instead of
			// the address block.
			if (TextUtils.isEmpty(result)) {
                tv_address_tips.setVisibility(View.VISIBLE);
                addressContainer.setVisibility(View.GONE);
            } else {
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("resultCode");
                    if (code == 1) {
                        String data = json.getString("data");
                        JSONObject res = new JSONObject(data);
                        // Builds a fresh Address from the reply so that tijiao can send its id.
                        address = new Address();
                        address.id = res.getString("id");
                        address.easemob = PreferenceUtils.getInstance().getEasemob();
                        address.phoneNumber = res.getString("phoneNumber");
                        address.province = res.getString("province");
                        address.city = res.getString("city");
                        address.district = res.getString("district");
                        address.address = res.getString("address");

                        tv_address_tips.setVisibility(View.GONE);
                        addressContainer.setVisibility(View.VISIBLE);
                        tv_name.setText(res.getString("linkman"));
                        tv_address.setText(res.getString("province")
                                + res.getString("city")
                                + res.getString("district")
                                + res.getString("address"));
                        tv_phone.setText(res.getString("phoneNumber"));
                    } else {
                        tv_address_tips.setVisibility(View.VISIBLE);
                        addressContainer.setVisibility(View.GONE);
                    }
                    // Scrolls back to the top after the address block changes height.
                    if (scrollView != null) {
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                    }

                } catch (JSONException e) {
                    // A malformed reply leaves the views and the address as they were.
                    e.printStackTrace();
                }
            }
        }
	}

	// 提交订单的异步任务
    class OrderSubmitTask extends AsyncTask<JSONObject, Void, String>{

		@Override
		protected void onPreExecute() {
			    // The dialog is shown before loadingDialog is used, and onPostExecute closes it
			    // again with dismiss.
			    showDialog();
				loadingDialog.setMessage("正在提交订单..");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog closes before parsing, so it never stays open on an error.
			dismiss();
			try {
				if (TextUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(),
							"提交订单失败，网络异常", Toast.LENGTH_SHORT).show();
				} else {
					LogUtils.logV("提交订单返回的结果:" + result);
					JSONObject json=new JSONObject(result);
					// Both success and failure replies carry a data string: on code 1 it holds
					// out_trade_no, and otherwise its resultString becomes the toast.
					String data = json.getString("data");
					int code=json.getInt("resultCode");
					if (code==1) {
						JSONObject ds = new JSONObject(data);
						Toast.makeText(getApplicationContext(), "提交订单成功",
								Toast.LENGTH_SHORT).show();
						String trade_no = ds.getString("out_trade_no");
						Intent intent = new Intent(
								getApplicationContext(),
								TradingDetailActivity.class);
						intent.putExtra("trade_no", trade_no);
						// Passes 1 when online payment is checked, the same value sent as
						// payment_type in the request.
						intent.putExtra("is_pay_now", cb_on.isChecked()?1:0);
						startActivity(intent);
						// Closes the confirmation screen so that going back does not return to an
						// order that was already submitted.
						finish();
					}else{
						String res = new JSONObject(data).getString("resultString");
						Toast.makeText(getApplicationContext(), res,
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * Builds the ordersubmit request from the screen state and starts OrderSubmitTask; an address
	 * is required only for delivery type 1.
	 */
	public void tijiao(View v){
		if (address == null &&delevery_number==1) {
			Toast.makeText(getApplicationContext(), "请设置收货地址", Toast.LENGTH_SHORT)
					.show();
		    }else{
                JSONObject json =new JSONObject();
                JSONObject data =new JSONObject();
                try {
                    // Sends the address id whenever one is known, even for delivery types that
                    // don't need it; the type-1 block writes the same key again, and the guard
                    // above ensures address is non-null there.
                    if (address != null&&!TextUtils.isEmpty(address.id)) {
                        data.put("delivery_address", address.id);
                    }
                    if (delevery_number==1) {
                        data.put("delivery_address", address.id);
                    }
                    json.put("transCode", "ordersubmit");
                    data.put("buyer_easemob", PreferenceUtils.getInstance().getEasemob());
                    data.put("seller_easemob", easemob);
                    data.put("introduction", editText.getText().toString().trim());
                    data.put("delivery_type", delevery_number);
                    JSONArray js=new JSONArray();
                    JSONArray cartId=new JSONArray();
                    for (int i = 0; i < selectList.size(); i++) {
                        JSONObject listItem =new JSONObject();
                        GoodsCarts carts=selectList.get(i);
                        listItem.put("goods_id", carts.goods_id);
                        listItem.put("number", carts.count_no);
                        listItem.put("type_id", carts.type_id);
                        // Removes the server's /shop/ prefix so the image path is sent relative;
                        // an image_url without that prefix is sent unchanged.
                        listItem.put("goods_url", carts.image_url.replace(Tools.SERVER + "/shop/", ""));

                        listItem.put("type_name",carts.type);
                        listItem.put("price", carts.price);
                        // Promoted items send discount times ten, so 0.8 becomes 8.0; all other
                        // items send 10.
                        if (carts.is_promotion==1) {
                            listItem.put("discount", carts.discount*10.0);
                        }else{
                            listItem.put("discount", 10);
                        }
                        js.put(listItem);
                        // Cart row ids go in a separate array, in the same order as the item list.
                        cartId.put(carts.id);
                    }
                    data.put("cartList", cartId);
                    data.put("list", js);
                    data.put("count_no", number);
                    data.put("delivery_fee", 0);
                    data.put("payment_type", cb_on.isChecked()?1:0);
                    // This second put replaces the 0 written above with the fee text minus its
                    // first character, the string "0" here.
                    data.put("delivery_fee", tv_fee.getText().toString().trim().substring(1));
                    data.put("total_fee", total_money);
                    json.put("data", data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                OrderSubmitTask task = new OrderSubmitTask();
                task.execute(json);
                // Logging happens after execute, which returns at once; the request itself runs in
                // the background.
                LogUtils.logV(json.toString());
            }
	}
}
