/*
 * Shows one order from the seller's side, chosen by the trade number in the launching intent.
 * getData posts a request to the server, runs on pull-down refresh and when a matching
 * "paymentFee" event arrives, and fills every view from the parsed order. The order status picks
 * the action on offer: an unpaid order offers price and delivery-fee edits through child
 * activities, whose results come back in onActivityResult and update total_money. An order in
 * trade offers shipment confirmation through confirmSend. The buyer's display name comes from the
 * contact map, then the image cache, else from a background UserInfoGet task that fills that
 * cache.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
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
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Image;
import com.quamenia.bean.ShopCart;
import com.quamenia.datahelper.ShopCartHelper;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.gxb.adapter.ItemAdapter;
import com.quamenia.gxb.intef.QuameniaEventListener;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.DateUtil;
import com.quamenia.utils.LogUtils;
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

/**
 * Implementing QuameniaEventListener lets the shared ActivityManager push order events to this
 * screen between registerListener and onDestroy.
 */
public class TraddingSellerActivity extends BaseActivity implements QuameniaEventListener{
	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	@ViewInject(R.id.link)
	private ImageButton button;
	@ViewInject(R.id.remark)
	private EditText editText;
	@ViewInject(R.id.mylistView)
	private MyListView listView;
	@ViewInject(R.id.tradeNo)
	private TextView tv_tradeno;
	@ViewInject(R.id.timestamp)
	private TextView tv_buytime;
	@ViewInject(R.id.yunfei)
	private TextView tv_fee;
	@ViewInject(R.id.shop_name)
	private TextView tv_owner;
	@ViewInject(R.id.name)
	private TextView tv_name;
	@ViewInject(R.id.phone)
	private TextView tv_phone;
	@ViewInject(R.id.address)
	private TextView tv_address;
	@ViewInject(R.id.cb_of)
	private CheckBox cb_off;
	@ViewInject(R.id.cb_on)
	private CheckBox cb_on;
	@ViewInject(R.id.addressview)
	private RelativeLayout addressView;
	@ViewInject(R.id.total)
	private TextView tv_total;
	@ViewInject(R.id.heji_money)
	private TextView tv_heji_money;
	@ViewInject(R.id.hiddenView)
	private TextView tv_hidden;
	@ViewInject(R.id.scrollView)
	private PullToRefreshScrollView scrollView;
	@ViewInject(R.id.tv_send_way)
	private TextView tv_send_way;
	@ViewInject(R.id.tijiao)
	private Button btn_tijiao;
	@ViewInject(R.id.bottomView)
	private RelativeLayout bottomView;
	@ViewInject(R.id.old_fee)
	private TextView tv_old_fee;
	@ViewInject(R.id.yunfei_now)
	private TextView tv_yunfei_old;
	@ViewInject(R.id.yunfei_eidt)
	private TextView tv_yunfei_edit;
	
	@ViewInject(R.id.heji_tips)
	private TextView tv_heji;
	/**
	 * Read once from the intent in setAfterContentView; every detail request and the match in
	 * onEvent use it.
	 */
	private String trade_no;
	/**
	 * Current payable total: set from each server load and from edit results, and sent to
	 * PriceEditActivity as a double extra.
	 */
	private double total_money;
	/**
	 * Last parsed order; it stays null until a load succeeds, which is why click checks it before
	 * opening chat.
	 */
	private ShopCart shopCart;
	private ItemAdapter adapter;
	/**
	 * Request codes tell onActivityResult which edit screen returned, though both branches update
	 * the same views in the same way.
	 */
	private static final int REQUEST_YUNFEE_EDIT = 1;//运费修改
	private static final int REQUEST_TOTAL_EDIT = 2;//总价修改
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results with data change the screen. The extras "total_fee",
		// "old_total_fee" and "delivery_fee" must be numeric strings, or Double.valueOf throws.
		if(resultCode == Activity.RESULT_OK){
	        	if(requestCode == REQUEST_TOTAL_EDIT){
	        		if(data != null){
	        			total_money = Double.valueOf(data.getStringExtra("total_fee"));
						tv_old_fee.setText("￥"+Tools.formatPrice(Double.valueOf(data.getStringExtra("old_total_fee"))));
						tv_heji_money.setText("￥"+ Tools.formatPrice(total_money));
						// OR-ing the strike-through bit into the existing paint flags keeps the
						// other flags, and setting it again is harmless.
						tv_old_fee.getPaint().setFlags(tv_old_fee.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
						tv_total.setText("￥"+ Tools.formatPrice(total_money));
						tv_yunfei_old.setText("￥"+Tools.formatPrice(Double.valueOf(data.getStringExtra("delivery_fee"))));
	        		}
	        		
	        	}else if(requestCode == REQUEST_YUNFEE_EDIT){
	        		if(data != null){
	        			total_money = Double.valueOf(data.getStringExtra("total_fee"));
						tv_old_fee.setText("￥"+Tools.formatPrice(Double.valueOf(data.getStringExtra("old_total_fee"))));
						tv_heji_money.setText("￥"+ Tools.formatPrice(total_money));
						tv_old_fee.getPaint().setFlags(tv_old_fee.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
						tv_total.setText("￥"+ Tools.formatPrice(total_money));
						tv_yunfei_old.setText("￥"+Tools.formatPrice(Double.valueOf(data.getStringExtra("delivery_fee"))));
	        		}
	        	}
	        
	    }   
		// The superclass still receives every result, cancelled ones included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@OnClick(R.id.top_btnBack)
	public void back(View view){
		finish();
	}
	
	@OnClick(R.id.link)
	public void click(View view){
		Intent intent = new Intent(getApplicationContext(), ChattingActivity.class);
		intent.putExtra("chatType", 1);
		// The chat opens only after an order has loaded and the buyer has a chat id; otherwise the
		// tap does nothing.
		if(shopCart!=null && !TextUtils.isEmpty(shopCart.buyer_easemob)){
			intent.putExtra("userId", shopCart.buyer_easemob);
			startActivity(intent);
		}
	}
	
	@Override
	protected void setAfterContentView() {
		trade_no = this.getIntent().getStringExtra("trade_no");
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_tradding_seller);
		
	}

	@Override
	protected void initView() {
		// Injection must run before any annotated field is touched, or those fields stay null.
		ViewUtils.inject(this);
		tv_title.setText("订单详情");
		// The right button stays blank until getData sets a label for the order status.
		btn_submit.setText("");
		btn_submit.setTextColor(Color.parseColor("#ff9b34"));
		// Remark and payment checkboxes only display values, so they are disabled.
		editText.setEnabled(false);
		button.setBackgroundResource(R.drawable.shoppingcart_btn_lianxi);
		// The bottom action bar stays hidden until an ON_TRADING order shows it.
		bottomView.setVisibility(View.GONE);
		cb_on.setEnabled(false);
		cb_off.setEnabled(false);
		tv_yunfei_old.setVisibility(View.GONE);
		tv_yunfei_edit.setVisibility(View.GONE);
	}

	@Override
	protected void registerListener() {
		// Only pull-down is enabled, so the empty pull-up handler is never reached.
		scrollView.setMode(Mode.PULL_FROM_START);
		scrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getData(trade_no);
			}
			
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				
			}
		});
		//注册监听订单状态
		ActivityManager.getInstance().addQuameniaEventListener(this);
		
	}
	
	@Override
	protected void onDestroy() {
		//移除监听
		ActivityManager.getInstance().removeQuameniaEventListener(this);
		super.onDestroy();
	}

	@Override
	protected void dataInit() {
		// onEvent makes this same call when an order's payment changes, to reload the order.
		scrollView.start();
	}

	@Override
	public void onEvent(Intent Data,String action) {
		// Only "paymentFee" events are handled; any other action is ignored.
		if(action.equals("paymentFee")){
			//调用刷新数据
			String number = Data.getStringExtra("trade_no");
			// An event for trade "A" while this screen shows trade "B" is ignored.
			if(trade_no.equals(number)){
				scrollView.start();
			}
		}		
	}
	
	/**
	 * Sends the shipment confirmation to the same endpoint as getData, with the action inside the
	 * JSON. On HTTP 200 it shows the server's message, broadcasts a change and closes the screen.
	 * Other status codes only dismiss the dialog.
	 */
	private void confirmSend(JSONObject json){
		showDialog();
		loadingDialog.setMessage("正在进行发货确认..");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		
		params.addBodyParameter("jsonStr",json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php",params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				dismiss();
				Toast.makeText(getApplicationContext(), "确认发货失败，网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> res) {
				dismiss();
				if(res.statusCode==200){
					try {
						Toast.makeText(getApplicationContext(), Tools.getResultString(res.result), Toast.LENGTH_SHORT).show();
						// Receivers registered for this action can react to the shipped order
						// before this screen finishes.
						Intent intent = new Intent("my_seller_activity_action");
						sendBroadcast(intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		});
	}
	/**
	 * Loads one order's details and rebuilds the screen from them. Both callbacks end the
	 * pull-to-refresh animation first, so the spinner stops on success and on failure.
	 */
	public void getData(String trade_no){
		HttpUtils httpUtils = new  HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		// The endpoint is shared, so the action name "getOrderDetail" inside the JSON selects what
		// the server does.
		JSONObject json = ShopCartHelper.submit(trade_no,"getOrderDetail");
		params.addBodyParameter("jsonStr", json.toString());
		System.out.println("request_json:" + json);
		
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException e, String res) {
				scrollView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> res) {
				scrollView.onRefreshComplete();
				if(res.statusCode== 200){
					String result =  res.result;
					System.out.println("result:"+result);
					try {
						JSONObject json = new JSONObject(result);
						// A resultCode of 1 means success; any other value is shown through the
						// server message that getResultString extracts.
						if(json.getInt("resultCode")==1){
							shopCart = ShopCartHelper.parserShopCart(json.getString("data"));
							ArrayMap<String, Friends> map = QuameNiaApplication.getInstance().getContactList();
							ArrayMap<String, Image> imageMap = QuameNiaApplication.getInstance().getImageList();
							// Name lookup goes to the contact map first, then the image cache,
							// then the network. The network task stores its answer in the image
							// cache, so a later load takes the second branch.
							if(map.containsKey(shopCart.buyer_easemob)){
								Friends friends = map.get(shopCart.buyer_easemob);
								if(friends!=null && !TextUtils.isEmpty(friends.username)){
									tv_owner.setText(friends.username);
								}else{
									tv_owner.setText(friends.easemob);
								}
							}else if(imageMap.containsKey(shopCart.buyer_easemob)){
								Image image = imageMap.get(shopCart.buyer_easemob);
								if(image!=null && !TextUtils.isEmpty(image.user_name)){
									tv_owner.setText(image.user_name);
								}else{
									tv_owner.setText(shopCart.buyer_easemob);
								}
							}else{
								// The name is filled in asynchronously, after the rest of the
								// screen is already populated.
								UserInfoGet task = new UserInfoGet(tv_owner,shopCart.buyer_easemob);
								task.execute(UserHelper.submit("getUserPhoto",shopCart.buyer_easemob));
							}
							// A new adapter on each load replaces the whole item list.
							adapter = new ItemAdapter(shopCart.list, TraddingSellerActivity.this);
							listView.setAdapter(adapter);
							// An order without an address hides the address block and shows the
							// hint view. Nothing here makes addressView visible again, so it stays
							// hidden on later loads.
							if(shopCart.address != null){
								tv_name.setText(shopCart.address.linkman);
								tv_phone.setText(shopCart.address.phoneNumber);
								tv_address.setText(shopCart.address.toString());
								tv_hidden.setVisibility(View.GONE);
							}
							else{
								addressView.setVisibility(View.GONE);
								tv_hidden.setVisibility(View.VISIBLE);
							}
							// payment_type 1 checks cb_on, and any other value checks cb_off.
							if(shopCart.payment_type==1){
								cb_on.setChecked(true);
								cb_off.setChecked(false);
							}else{
								cb_off.setChecked(true);
								cb_on.setChecked(false);
							}
							// The server may send the literal text "null", which is treated like
							// an empty remark.
							if(!TextUtils.isEmpty(shopCart.introduction) && !shopCart.introduction.equals("null")){
								editText.setText("备注："+shopCart.introduction);
							}else{
								editText.setText("备注：无");
							}
							tv_tradeno.setText(shopCart.trade_no);
							tv_buytime.setText(DateUtil.date2Str(shopCart.trade_time));
							// delivery_number 1 means the seller delivers; any other value means
							// the buyer picks up.
							if(shopCart.delivery_number ==1){
								tv_send_way.setText("卖家配送");
							}else{
								tv_send_way.setText("买家自提");
							}
							tv_fee.setText("￥"+Tools.formatPrice(shopCart.yun_fee));
							// A non-empty old_total_fee means the price was changed. For example,
							// old 100.0 and total 80.0 show the 100.0 struck through and 80.0 in
							// both total fields; otherwise the old-price label is cleared.
							if(!TextUtils.isEmpty(shopCart.old_total_fee) && !shopCart.old_total_fee.equals("null")){
								total_money =Double.valueOf(shopCart.total_fee);
								tv_old_fee.setText("￥"+Tools.formatPrice(Double.valueOf(shopCart.old_total_fee)));
								tv_heji_money.setText("￥"+Tools.formatPrice(total_money));
								tv_old_fee.getPaint().setFlags(tv_old_fee.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
								tv_total.setText("￥"+Tools.formatPrice(total_money));
							}else{
								tv_old_fee.setText("");
								total_money =Double.valueOf(shopCart.total_fee);
								tv_total.setText("￥"+Tools.formatPrice(total_money));
								tv_heji_money.setText("￥"+Tools.formatPrice(total_money));
							}
							
							//动态添加
								// Only an unpaid order (status 1) shows the fee edit and keeps the
								// price-edit handler.
								tv_yunfei_old.setVisibility(View.GONE);
								tv_yunfei_edit.setVisibility(View.GONE);
								btn_submit.setOnClickListener(null);
								// A status that matches no case keeps the reset views and whatever
								// titles and labels were set before.
								switch(shopCart.status){
								case ShopCartHelper.Status.NOT_PAY:
									btn_tijiao.setText("修改金额");
									tv_heji.setText("应付金额");
									tv_title.setText("未付款");
									tv_yunfei_old.setVisibility(View.VISIBLE);
									tv_yunfei_edit.setVisibility(View.VISIBLE);
									// This label shows yun_fee as given, without the formatPrice
									// used for tv_fee.
									tv_yunfei_old.setText("￥"+shopCart.yun_fee);
									tv_fee.setVisibility(View.GONE);
									bottomView.setVisibility(View.GONE);
									btn_submit.setText("改价");
									btn_submit.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(getApplicationContext(),PriceEditActivity.class);
											intent.putExtra("trade_no", trade_no);
											intent.putExtra("total_money", total_money);
											// The result comes back as REQUEST_TOTAL_EDIT, and
											// onActivityResult redraws the totals from it.
											startActivityForResult(intent, REQUEST_TOTAL_EDIT);
										}
									});
									tv_yunfei_edit.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(getApplicationContext(),DelieveryEditActivity.class);
											intent.putExtra("trade_no", trade_no);
											intent.putExtra("yun_fee",shopCart.yun_fee);
											startActivityForResult(intent, REQUEST_YUNFEE_EDIT);
										}
									});
									break;
								case ShopCartHelper.Status.ON_TRADING:
									tv_fee.setVisibility(View.VISIBLE);
									btn_tijiao.setText("确认发货");
									tv_heji.setText("已付金额");
									tv_title.setText("交易中");
									bottomView.setVisibility(View.VISIBLE);
									btn_submit.setText("等待发货");
									// A successful confirmation finishes this screen, so the
									// button is not reached again after that.
									btn_tijiao.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											//确认发货接口
											confirmSend(ShopCartHelper.submit(shopCart.trade_no, "confirmSend"));
										}
									});
									break;
								case ShopCartHelper.Status.DELIVERED:
									tv_fee.setVisibility(View.VISIBLE);
									btn_tijiao.setText("已发货");
									tv_heji.setText("已付金额");
									// Delivered and finished orders disable the action button,
									// which leaves only the labels.
									btn_tijiao.setEnabled(false);
									tv_title.setText("交易中");
									bottomView.setVisibility(View.GONE);
									btn_submit.setText("等待收货");
									break;
								case ShopCartHelper.Status.FINISHED:
									tv_fee.setVisibility(View.VISIBLE);
									btn_tijiao.setText("交易完成");
									tv_heji.setText("已付金额");
									tv_title.setText("交易完成");
									bottomView.setVisibility(View.GONE);
									btn_submit.setText("");
									btn_tijiao.setEnabled(false);
									break;
								case ShopCartHelper.Status.TRADE_CLOSE:
									tv_fee.setVisibility(View.VISIBLE);
									tv_title.setText("交易关闭");
									bottomView.setVisibility(View.GONE);
									btn_submit.setText("");
									break;
								}
							//动态添加End
							try{
								// The inner ScrollView is looked up by id, and the scroll is
								// posted so it runs after the new content is laid out. Any failure
								// is caught, so the loaded data stays on screen.
								final ScrollView sv = (ScrollView) scrollView.findViewById(R.id.scrollview);
								sv.post(new Runnable() {
								     @Override
								     public void run() {
								     sv.fullScroll(ScrollView.FOCUS_UP);
								     }
								});
							}catch(Exception e){
								e.printStackTrace();
							}
							
						}else{
							String response = Tools.getResultString(result);
							Toast.makeText(getApplicationContext(), response, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException | RuntimeException e) {
						e.printStackTrace();
					}
					
				}
				
			}
			});
		
	}
	
	/**
	 * Fetches a buyer profile off the main thread with Tools.doHttpPost. It then sets the name on
	 * the given TextView and caches the parsed Image under the chat id.
	 */
	class UserInfoGet extends AsyncTask<JSONObject, Void, String>{
		private TextView textView;
		private String easemob;
		public UserInfoGet(TextView textView,String easemob){
			this.textView = textView;
			this.easemob = easemob;
		}
		@Override
		protected String doInBackground(JSONObject... params) {
			//http请求内容
			return Tools.doHttpPost(params[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// An empty result does nothing: no name, no cache entry, no toast.
			if(!TextUtils.isEmpty(result)){
				ArrayMap<String, Image> imageMap = QuameNiaApplication.getInstance().getImageList();
				LogUtils.logV(result);
				try {
					Image image = Tools.getImage(result);
					textView.setText(image.user_name);
					imageMap.put(easemob, image);
				} catch (Exception e) {
					// An exception whose message is "0" is logged without the network-error toast.
					if(!e.getMessage().equals("0")){
						Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
					}
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}
}
