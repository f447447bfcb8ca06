/*
 * Shows one order fetched by its trade number and, for an unpaid order, lets the buyer cancel it
 * or go on to payment. dataInit reads the "trade_no" extra and asks for a load through
 * scrollView.start(). A pull-down reaches getData through the refresh listener, and onResume and
 * the "updateFee" event ask for reloads the same way. getData posts the request, fills the views
 * from the parsed ShopCart and picks the bottom-bar actions by order status. The shopCart and
 * total_money fields are written there and read later by the chat, cancel and pay handlers, so
 * those handlers act on the last loaded response.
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
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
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

public class TradingDetailActivity extends BaseActivity implements
		QuameniaEventListener {

	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	@ViewInject(R.id.scrollView)
	private PullToRefreshScrollView scrollView;// 商品列表
	@ViewInject(R.id.shop_name)
	private TextView tv_owner;// 商店
	@ViewInject(R.id.mylistView)
	private MyListView listView;

	@ViewInject(R.id.addressview)
	private RelativeLayout addressView;

	@ViewInject(R.id.name)
	private TextView tv_name;
	@ViewInject(R.id.phone)
	private TextView tv_phone;
	@ViewInject(R.id.address)
	private TextView tv_address;

	@ViewInject(R.id.link)
	private ImageButton button;

	/**
	 * Opens a chat with the seller only once an order has loaded and it carries a seller chat id;
	 * a tap before that, or with an empty id, does nothing.
	 */
	@OnClick(R.id.link)
	public void click(View view) {
		if (shopCart != null && !TextUtils.isEmpty(shopCart.seller_easemob)) {
			Intent intent = new Intent(getApplicationContext(),
					ChattingActivity.class);
			intent.putExtra("chatType", 1);
			intent.putExtra("userId", shopCart.seller_easemob);
			startActivity(intent);
		}
	}

	@ViewInject(R.id.tradeNo)
	private TextView tv_tradeno;
	@ViewInject(R.id.timestamp)
	private TextView tv_buytime;
	@ViewInject(R.id.yunfei)
	private TextView tv_fee;
	@ViewInject(R.id.total)
	private TextView tv_total;
	@ViewInject(R.id.old_fee)
	private TextView tv_old_fee;
	@ViewInject(R.id.heji_money)
	private TextView tv_heji_money;
	@ViewInject(R.id.heji_tips)
	private TextView tv_heji;

	@ViewInject(R.id.bottomView)
	private RelativeLayout bottomView;
	@ViewInject(R.id.remark)
	private EditText editText;

	@ViewInject(R.id.cb_on)
	private CheckBox cb_on;
	@ViewInject(R.id.cb_of)
	private CheckBox cb_off;
	/**
	 * Rebuilt from the new item list on every successful load.
	 */
	private ItemAdapter adapter;
	/**
	 * Null until the first successful load, and replaced whole by each later one.
	 */
	private ShopCart shopCart;

	/**
	 * Parsed from total_fee on each load and passed to PaywayActivity as "total", so payment uses
	 * the amount last shown.
	 */
	private double total_money;

	@ViewInject(R.id.hiddenView)
	private TextView tv_hidden;

	@ViewInject(R.id.tijiao)
	private Button btn_tijiao;

	/**
	 * Read once in dataInit; the pull-down listener passes it to getData on every reload.
	 */
	private String trade_no;

	@ViewInject(R.id.tv_send_way)
	private TextView tv_send_way;

	@OnClick(R.id.navigation_btn_back)
	public void back(View view) {
		finish();
	}

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_trading_detail);
	}

	@Override
	protected void onResume() {
		// The pay-success flag is set outside this class and cleared in onDestroy. While it is
		// true, every resume reloads the order so its new status shows; otherwise only the pay
		// button text is reset.
		if(PreferenceUtils.getInstance().getSuccess()){
			scrollView.start();
		}else{
			btn_tijiao.setText("结算");
		}
		super.onResume();
	}

	@Override
	protected void initView() {
		// Fills the @ViewInject fields and binds the @OnClick methods; every field use elsewhere
		// needs this to have run first.
		ViewUtils.inject(this);
		tv_title.setText("订单详情");
		btn_submit.setText("");
		btn_submit.setTextColor(Color.parseColor("#ff9b34"));
		// The remark box and both payment checkboxes only display the order, so they are disabled;
		// getData still sets their text and checked state.
		editText.setEnabled(false);
		button.setBackgroundResource(R.drawable.shoppingcart_btn_lianximaijia);
		cb_on.setEnabled(false);
		cb_off.setEnabled(false);
	}

	@Override
	protected void registerListener() {
		// Only pull-down is enabled, so the empty pull-up callback is not reached.
		scrollView.setMode(Mode.PULL_FROM_START);
		scrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
					}

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						getData(trade_no);
					}
				});
		// Registered here and removed in onDestroy; between the two, onEvent receives the
		// manager's events.
		ActivityManager.getInstance().addQuameniaEventListener(this);
	}

	@Override
	protected void dataInit() {
		trade_no = getIntent().getStringExtra("trade_no");
		scrollView.start();
	}

	@Override
	public void onEvent(Intent Data, String action) {
		// Only the "updateFee" action triggers a reload; any other action is ignored.
		if (action.equals("updateFee")) {
			String number = getIntent().getStringExtra("trade_no");
			if (trade_no.equals(number)) {
				scrollView.start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		ActivityManager.getInstance().removeQuameniaEventListener(this);
		// Clears the flag that onResume reads, so it no longer forces a reload on resume.
		PreferenceUtils.getInstance().setPaySuccess(false);
		super.onDestroy();
	}

	/**
	 * 加载订单详情
	 **/
	public void getData(final String trade_no) {
		// Posts the "getOrderDetail" request built from trade_no as the "jsonStr" form field. A
		// non-200 status changes nothing but the refresh indicator, and a resultCode other than 1
		// only shows a toast.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter(
				"jsonStr",
				ShopCartHelper.submit(trade_no, "getOrderDetail").toString());
		// Logs the request body, which ShopCartHelper.submit builds a second time here.
		LogUtils.logV("getOrderDetail:"
				+ ShopCartHelper.submit(trade_no, "getOrderDetail").toString());

		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// Both callbacks call onRefreshComplete first, so the pull-to-refresh
						// header stops whether the request fails or is answered.
						scrollView.onRefreshComplete();
						Toast.makeText(getApplicationContext(), "网络异常",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> res) {
						scrollView.onRefreshComplete();
						if (res.statusCode == 200) {
							String result = res.result;
							System.out.println("result:" + result);
							try {
								JSONObject json = new JSONObject(result);
								int code = json.getInt("resultCode");
								// resultCode 1 marks success; the "data" string is parsed into a
								// new ShopCart that replaces the previous one.
								if (code == 1) {
									shopCart = ShopCartHelper
											.parserShopCart(json
													.getString("data"));
									tv_owner.setText(shopCart.shop_name);
									adapter = new ItemAdapter(shopCart.list,
											TradingDetailActivity.this);
									listView.setAdapter(adapter);

									// 支付方式
									if (shopCart.payment_type == 1) {
										cb_on.setChecked(true);
										cb_off.setChecked(false);
									} else {
										cb_off.setChecked(true);
										cb_on.setChecked(false);
									}

									// 收货地址
									if (shopCart.address != null) {
										tv_name.setText(shopCart.address.linkman);
										tv_phone.setText(shopCart.address.phoneNumber);
										tv_address
												.setText(shopCart.address.toString());
										tv_hidden.setVisibility(View.GONE);
									} else {
										addressView
												.setVisibility(View.GONE);
										tv_hidden.setVisibility(View.VISIBLE);
									}

									// The literal text "null" is treated like an empty remark, so
									// both show as "备注：无".
									if (TextUtils
											.isEmpty(shopCart.introduction)
											|| shopCart.introduction
													.equals("null")) {
										editText.setText("备注：无");
									} else {
										editText.setText("备注："
												+ shopCart.introduction);
									}
									tv_tradeno.setText(shopCart.trade_no);
									tv_buytime.setText(DateUtil
											.date2Str(shopCart.trade_time));
									
									// Only delivery_number 1 means seller delivery; every other
									// value is shown as buyer pickup.
									if(shopCart.delivery_number==1){
										tv_send_way.setText("卖家配送");
									}else{
										tv_send_way.setText("买家自提");
									}

									// total_fee and old_total_fee must parse as numbers.
									// Double.valueOf throws on null or on non-numeric text, which
									// the catch below takes like bad JSON.
									tv_fee.setText("￥"
											+ Tools.formatPrice(shopCart.yun_fee));
									// With an old total, e.g. old_total_fee "120" and total_fee
									// "99.5", the old-price label shows 120.0 struck through and
									// both total labels show 99.5. With it empty or "null", the
									// old-price label is emptied and both totals show total_fee.
									if (!TextUtils
											.isEmpty(shopCart.old_total_fee)
											&& !shopCart.old_total_fee
													.equals("null")) {
										total_money = Double
												.valueOf(shopCart.total_fee);
										tv_old_fee.setText("￥"
												+ Tools.formatPrice(Double
														.valueOf(shopCart.old_total_fee)));
										tv_heji_money.setText("￥"
												+ Tools.formatPrice(total_money));
										// The strike-through joins the paint's other flags. The else
										// branch leaves the flag set but empties the text.
										tv_old_fee.getPaint().setFlags(tv_old_fee.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);// 删除线
										tv_total.setText("￥"
												+ Tools.formatPrice(total_money));
									} else {
										tv_old_fee.setText("");
										total_money = Double
												.valueOf(shopCart.total_fee);
										tv_total.setText("￥"
												+ Tools.formatPrice(total_money));
										tv_heji_money.setText("￥"
												+ Tools.formatPrice(total_money));
									}

									// Status 1 (unpaid) offers cancel and pay; status 2 (paid)
									// hides the bottom bar. Only status 1 keeps the cancel listener;
									// any other status leaves the other views as they were.
									btn_submit.setOnClickListener(null);
									switch (shopCart.status) {
									case ShopCartHelper.Status.NOT_PAY:
										// 未付款
										btn_tijiao.setText("结算");
										tv_heji.setText("应付金额");
										tv_title.setText("未付款");
										btn_submit.setText("撤销订单");
										bottomView
												.setVisibility(View.VISIBLE);
										// The cancel request uses getData's trade_no parameter,
										// which shadows the field. A 200 response, whatever its
										// resultCode, broadcasts the buyer-list refresh action,
										// shows the response message and closes this screen;
										// failures and other statuses leave it open.
										btn_submit
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(
															View v) {
														// Matched by dismiss() in both request callbacks.
														showDialog();
														HttpUtils httpUtils = new HttpUtils();
														RequestParams params = new RequestParams(
																"UTF-8");
														params.addBodyParameter(
																"jsonStr",
																ShopCartHelper
																		.submit(
																				trade_no,
																				"closeOrder")
																		.toString());

														httpUtils
																.send(HttpRequest.HttpMethod.POST,
																		Tools.SERVER + "/app/API/receive.php",
																		params,
																		new RequestCallBack<String>() {

																			@Override
																			public void onFailure(
																					HttpException error,
																					String msg) {
																				dismiss();
																				Toast.makeText(
																						getApplicationContext(),
																						"撤销失败，网络异常",
																						Toast.LENGTH_SHORT)
																						.show();
																			}

																			@Override
																			public void onSuccess(
																					ResponseInfo<String> response) {
																				dismiss();
																				try {
																					if (response.statusCode == 200) {
																						// 发送刷新界面广播
																						Intent intent = new Intent(
																								"my_buyer_activity_refresh_action");
																						sendBroadcast(intent);

																						Toast.makeText(
																								getApplicationContext(),
																								Tools.getResultString(response.result),
																								Toast.LENGTH_SHORT)
																								.show();
																						finish();
																					}
																				} catch (Exception e) {
																					e.printStackTrace();
																				}
																			}
																		});
													}
												});

										// Set only in the unpaid branch; passes total_money, the
										// trade number and the item list to PaywayActivity.
										btn_tijiao
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(
															View v) {
														Intent intent = new Intent(
																getApplicationContext(),
																PaywayActivity.class);
														intent.putExtra(
																"total",
																total_money);
														intent.putExtra(
																"trade_no",
																trade_no);
														intent.putExtra(
																"goodsList",
																shopCart.list);
														startActivity(intent);
													}
												});

										break;
									case ShopCartHelper.Status.ON_TRADING:
										// 已付款等发货
										btn_tijiao.setText("等待发货");
										tv_heji.setText("已付金额");
										tv_title.setText("等待发货");
										btn_submit.setText("");
										// Disabled so a paid order cannot be sent to payment again
										// from this button.
										btn_tijiao.setEnabled(false);
										bottomView.setVisibility(View.GONE);
										break;

									}
									// The scroll is posted so that it runs after the new list is
									// laid out, leaving the page at its top; a missing or
									// differently typed inner view is caught and only logged.
									try {
										final ScrollView sv = (ScrollView) scrollView
												.findViewById(R.id.scrollview);
										sv.post(new Runnable() {
											public void run() {
												sv.fullScroll(ScrollView.FOCUS_UP);
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									// Shows the message that Tools.getResultString takes from the
									// raw response.
									String response = Tools
											.getResultString(result);
									Toast.makeText(getApplicationContext(),
											response, Toast.LENGTH_SHORT)
											.show();
								}
							} catch (JSONException | RuntimeException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
}
