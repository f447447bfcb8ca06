/*
 * Shows one order's details to the buyer and offers the action its status allows: cancel or pay
 * while unpaid, or confirm receipt once delivered. initView injects the views, reads the order
 * number from the launching intent and locks the remark box and payment checkboxes.
 * registerListener makes a pull-down from the top run getData and subscribes to app events, while
 * dataInit and matching updateFee events call start on the scroll view. getData posts a
 * getOrderDetail request, fills the views from the parsed order and rebuilds the status-specific
 * buttons. The shopCart, trade_no and total_money fields are shared between that load and the
 * click handlers it installs.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.ShopCart;
import com.quamenia.datahelper.ShopCartHelper;
import com.quamenia.gxb.adapter.ItemAdapter;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.DateUtil;
import com.quamenia.utils.Tools;
import com.quamenia.view.MyListView;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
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

public class TradingActivity extends BaseActivity implements QuameniaEventListener{

	/**
	 * Latest parsed order, replaced on each successful load and null before the first one;
	 * click(), the pay handler and the confirm handler read it.
	 */
	private ShopCart shopCart;
	@ViewInject(R.id.address)
	private TextView tv_address;
	@ViewInject(R.id.name)
	private TextView tv_name;
	@ViewInject(R.id.phone)
	private TextView tv_phone;
	@ViewInject(R.id.tradeNo)
	private TextView tv_tradeno;
	@ViewInject(R.id.mylistView)
	private MyListView listView;
	private ItemAdapter adapter;
	@ViewInject(R.id.shop_name)
	private TextView tv_owner;
	@ViewInject(R.id.timestamp)
	private TextView tv_buytime;
	@ViewInject(R.id.yunfei)
	private TextView tv_fee;
	@ViewInject(R.id.total)
	private TextView tv_total;
	@ViewInject(R.id.remark)
	private EditText editText;
	@ViewInject(R.id.cb_on)
	private CheckBox cb_on;
	@ViewInject(R.id.cb_of)
	private CheckBox cb_off;
	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.tijiao)
	private Button btn_tijiao;
	@ViewInject(R.id.addressview)
	private RelativeLayout addressView;
	@ViewInject(R.id.hiddenView)
	private TextView tv_hidden;
	/**
	 * Order number taken from the "trade_no" intent extra in initView; every request is keyed by
	 * it, so it must be set before any load.
	 */
	private String trade_no;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	@ViewInject(R.id.old_fee)
	private TextView tv_old_fee;
	@ViewInject(R.id.heji_tips)
	private TextView tv_heji;
	@ViewInject(R.id.heji_money)
	private TextView tv_heji_money;
	@ViewInject(R.id.bottomView)
	private RelativeLayout bottomView;
	@ViewInject(R.id.scrollView)
	private PullToRefreshScrollView scrollView;
	@ViewInject(R.id.link)
	private ImageButton button;
	@ViewInject(R.id.tv_send_way)
	private TextView tv_send_way;
	/**
	 * Parsed from total_fee on each load and sent to PaywayActivity as the "total" extra.
	 */
	private double total_money;
	@OnClick(R.id.back)
	public void back(View v){
		this.finish();
	}
	/**
	 * Opens a chat with the seller only once an order has loaded and its seller_easemob is
	 * non-empty; otherwise the tap does nothing.
	 */
	@OnClick(R.id.rl_kefu)
	public void click(View v){
		if (!(this.shopCart==null||TextUtils.isEmpty(this.shopCart.seller_easemob))){
		Intent intent = new Intent(this.getApplicationContext(), ChattingActivity.class);
		intent.putExtra("chatType", 1);
		intent.putExtra("userId",this.shopCart.seller_easemob);
		this.startActivity(intent);}
	}
	
	@Override
	protected void setAfterContentView() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.activity_trading);
	}

	@Override
	protected void initView() {
		ViewUtils.inject(this);
		tv_title.setText("订单详情");
		// Left blank here; only the unpaid status gives this button a label and a listener.
		btn_submit.setText("");
		btn_submit.setTextColor(Color.parseColor("#ff9b34"));
		this.editText.setEnabled(false);
		this.trade_no = this.getIntent().getStringExtra("trade_no");
		this.button.setBackgroundResource(R.drawable.shoppingcart_btn_lianximaijia);
		bottomView.setVisibility(View.GONE);
		
		// Both checkboxes only display the payment type chosen by the server, so the user cannot
		// toggle them.
		this.cb_on.setEnabled(false);
		this.cb_off.setEnabled(false);
	}

	@Override
	protected void registerListener() {
		// Only the pull-down gesture is enabled, which is why the pull-up callback below is empty.
		scrollView.setMode(Mode.PULL_FROM_START);
		scrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>(){

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getData();
			}
		});
		// Paired with the removal in onDestroy, so this activity is subscribed only while it
		// exists.
		ActivityManager.getInstance().addQuameniaEventListener(this);
	}
	
	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().removeQuameniaEventListener(this);
		super.onDestroy();
	}
	
	
	/**
	 * Sends the order number with action "getOrderDetail" as a "jsonStr" form field; the JSON is
	 * built a second time just for the log line. Only a 200 reply whose resultCode is 1 updates
	 * the screen.
	 */
	public void getData(){
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");	
		params.addBodyParameter("jsonStr", ShopCartHelper.submit(this.trade_no, "getOrderDetail").toString());
		System.out.println("json:"+ShopCartHelper.submit(this.trade_no, "getOrderDetail").toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>(){


			@Override
			public void onFailure(HttpException arg0, String arg1) {
				// Stopping the refresh indicator on failure as well as on success keeps the
				// pull-down gesture usable again.
				scrollView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> res) {
				scrollView.onRefreshComplete();
				// Any other HTTP status is dropped with no message to the user.
				if (res.statusCode == 200){
					String result = res.result;
					System.out.println("result:"+result);
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("resultCode");
						if (code == 1){
							shopCart = ShopCartHelper.parserShopCart(json.getString("data"));
							tv_owner.setText(shopCart.shop_name);
							adapter = new ItemAdapter(shopCart.list,TradingActivity.this);
							listView.setAdapter(adapter);
							// Without an address the address block is hidden and tv_hidden is
							// shown in its place.
							if (shopCart.address != null){
								tv_name.setText(shopCart.address.linkman);
								tv_phone.setText(shopCart.address.phoneNumber);
								tv_address.setText(shopCart.address.toString());
								tv_hidden.setVisibility(View.GONE);
							}else{
								addressView.setVisibility(View.GONE);
								tv_hidden.setVisibility(View.VISIBLE);
							}
							
							// A payment_type of 1 checks cb_on; any other value, including 0,
							// checks cb_off.
							if (shopCart.payment_type == 1){
								cb_on.setChecked(true);
								cb_off.setChecked(false);							
							}else{
								cb_off.setChecked(true);
								cb_on.setChecked(false);
							}
							// The literal text "null" counts as no remark, so an introduction of
							// "null" shows 备注：无 just as an empty one does.
							if (TextUtils.isEmpty(shopCart.introduction) || shopCart.introduction.equals("null")){
								editText.setText("备注：无");
							}else{
								editText.setText("备注："+shopCart.introduction);
							}
							tv_tradeno.setText(shopCart.trade_no);
							tv_buytime.setText(DateUtil.date2Str(shopCart.trade_time));
							
							// Only delivery_number 1 shows seller delivery; every other value
							// shows buyer pickup.
							if (shopCart.delivery_number == 1){
								tv_send_way.setText("卖家配送");
							}else{
								tv_send_way.setText("买家自提");
							}
							
							tv_fee.setText("￥"+Tools.formatPrice(shopCart.yun_fee));
							// With an original price present, it is shown struck through beside
							// the current total, e.g. old_total_fee "120" and total_fee "99.5"
							// show formatPrice(120) crossed out and formatPrice(99.5) as both
							// totals. A non-numeric fee throws NumberFormatException, which the
							// catch below absorbs, leaving the remaining views unchanged.
							if(!TextUtils.isEmpty(shopCart.old_total_fee) && !shopCart.old_total_fee.equals("null")){
								total_money = Double.valueOf(shopCart.total_fee);
								tv_old_fee.setText("￥"+Tools.formatPrice(Double.valueOf(shopCart.old_total_fee)));
								tv_heji_money.setText("￥"+Tools.formatPrice(total_money));
								// OR-ing keeps the paint's existing flags and only adds the
								// strike-through.
								tv_old_fee.getPaint().setFlags(tv_old_fee.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//中间划线
								tv_total.setText("￥"+Tools.formatPrice(total_money));
							}else{
								tv_old_fee.setText("");
								total_money = Double.valueOf(shopCart.total_fee);
								tv_total.setText("￥"+Tools.formatPrice(total_money));
								tv_heji_money.setText("￥"+Tools.formatPrice(total_money));
							}
							
							// The bottom bar and buttons are reset for each status on every load.
							// Only status 1 offers cancelling, so any other status drops that
							// listener; values outside 1 to 5 change nothing else.
							btn_submit.setOnClickListener(null);
							switch (shopCart.status) {
							// Unpaid: the bar shows both a cancel action in the title bar and a
							// pay button.
							case ShopCartHelper.Status.NOT_PAY:
								//待付款(买家)
								
								btn_tijiao.setText("结算");
								tv_heji.setText("应付金额");
								tv_title.setText("未付款");
								btn_submit.setText("撤销订单");
								bottomView.setVisibility(View.VISIBLE);
								// Cancelling posts "closeOrder". On a 200 reply it broadcasts the
								// buyer refresh action, shows the server's message and closes this
								// screen; on a non-200 reply only the dialog is dismissed.
								btn_submit.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										showDialog();
										HttpUtils httpUtils = new HttpUtils();
										RequestParams params = new RequestParams("UTF-8");	
										params.addBodyParameter("jsonStr",ShopCartHelper.submit(trade_no, "closeOrder").toString());
										httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>(){

											@Override
											public void onFailure(HttpException arg0, String arg1) {
												dismiss();
												Toast.makeText(getApplicationContext(), "撤销失败，网络异常", Toast.LENGTH_SHORT).show();
											}

											@Override
											public void onSuccess(ResponseInfo<String> res) {
												dismiss();
												try {												
													{
														if (res.statusCode == 200){
															Intent intent = new Intent("my_buyer_activity_refresh_action");
															sendBroadcast(intent);
															Toast.makeText(getApplicationContext(), Tools.getResultString(res.result), Toast.LENGTH_SHORT).show();
															TradingActivity.this.finish();
														}
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										});
									}
								});
								
								// Hands the payment screen the amount from this load together with
								// the order number and goods list.
								btn_tijiao.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(getApplicationContext(), PaywayActivity.class);
										intent.putExtra("total", total_money);
										intent.putExtra("trade_no",trade_no);
										intent.putExtra("goodsList",shopCart.list);
										startActivity(intent);
									}
								});
								
								
								
								break;
							// Paid but not yet shipped: the button is disabled and the bar hidden,
							// so nothing can be done here.
							case ShopCartHelper.Status.ON_TRADING:
								//待发货
								btn_tijiao.setText("等待发货");
								
								
								tv_heji.setText("已付金额");
								tv_title.setText("等待发货");
								btn_submit.setText("");
								btn_tijiao.setEnabled(false);
								bottomView.setVisibility(View.GONE);
								
								
								break;
							// Delivered: the bar is shown with an enabled confirm-receipt button.
							case ShopCartHelper.Status.DELIVERED:
								//待收货
								btn_tijiao.setText("确认收货");
								tv_heji.setText("已付金额");
								tv_title.setText("等待确认收货");
								btn_submit.setText("");
								bottomView.setVisibility(View.VISIBLE);
								btn_tijiao.setEnabled(true);
								
								// Confirmation posts "confirmOrder" with the order number from the
								// loaded order rather than the intent. After a 200 reply it
								// broadcasts the refresh action and shows the server's message but
								// keeps this screen open.
								btn_tijiao.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										showDialog();
										HttpUtils httpUtils = new HttpUtils();
										RequestParams params = new RequestParams("UTF-8");	
										params.addBodyParameter("jsonStr",ShopCartHelper.submit(shopCart.trade_no,"confirmOrder").toString());
										httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shop/API/receive.php", params, new RequestCallBack<String>(){

											@Override
											public void onFailure(HttpException arg0, String arg1) {
												dismiss();
												Toast.makeText(getApplicationContext(), "确认收货失败，网络异常", Toast.LENGTH_SHORT).show();												
											}

											@Override
											public void onSuccess(ResponseInfo<String> res) {
												dismiss();
												if (res.statusCode == 200){
													try {
														Intent intent = new Intent("my_buyer_activity_refresh_action");
														sendBroadcast(intent);
														Toast toast = Toast.makeText(getApplicationContext(), Tools
																.getResultString(res.result), Toast.LENGTH_SHORT);
														toast.show();
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
										
										});
									}								
									
								});
								break;
							// Finished and closed orders hide the bar, disable the button and
							// clear the original-price text set above.
							case ShopCartHelper.Status.FINISHED:
								//完成订单
								btn_tijiao.setText("交易完成");
								tv_heji.setText("已付金额");
								
								tv_title.setText("交易完成");
								
								tv_old_fee.setText("");
								btn_submit.setText("");
								bottomView.setVisibility(View.GONE);
								btn_tijiao.setEnabled(false);
								break;
							case ShopCartHelper.Status.TRADE_CLOSE:
								//交易关闭
								btn_tijiao.setText("等待发货");
								tv_heji.setText("已付金额");
								tv_title.setText("交易关闭");
								btn_submit.setText("");
								tv_old_fee.setText("");
								btn_tijiao.setEnabled(false);
								bottomView.setVisibility(View.GONE);
								break;
								
								
							default:
								break;
							}
							// The inner ScrollView is looked up by id, and the scroll is posted so
							// that it runs after the new list content has been laid out, returning
							// the page to the top. A failed lookup or cast is only logged.
							try {
								final ScrollView sv = (ScrollView) scrollView.findViewById(R.id.scrollview);
								sv.post(new Runnable(){

									@Override
									public void run() {
										sv.fullScroll(View.FOCUS_UP);
									}
									
								});} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// A resultCode other than 1 shows the server's message and leaves the
							// current views as they were.
							String response = Tools.getResultString(result);
							Toast.makeText(getApplicationContext(), response,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException | RuntimeException e) {
						e.printStackTrace();
					}
				}
			}});
	}
	
	@Override
	protected void dataInit() {
		scrollView.start();
	}
	/**
	 * Reacts only to "updateFee" events whose "trade_no" extra matches this order; events for
	 * other orders are ignored.
	 */
	@Override
	public void onEvent(Intent Data,String action) {
		if (action.equals("updateFee")){
			String number = Data.getStringExtra("trade_no");
			if (number.equals(this.trade_no)){
				this.trade_no = number;
				scrollView.start();
			}
			
		}
	}
}
