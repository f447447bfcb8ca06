/*
 * Shows an order confirmation screen for one goods item and one goods type, both taken from the
 * launching Intent. It works out the total from quantity, unit price, an optional discount and the
 * shipping fee shown on screen, then posts the order as JSON. DefaultTask fetches the user's
 * default address in the background when the screen is built, and again when the address picker
 * returns OK with no data; an address returned by the picker replaces it. tijiao reads state
 * shared across these steps (address, delevery_number, number, total) and hands the request to
 * dataSubmit, which opens TradingDetailActivity with the trade number on success. initView injects
 * the views and reads the extras, so the other methods depend on it having run.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Address;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsType;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.SendWaySelector;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单确认界面activity
 */
public class SingleOrderComfirmActivity extends BaseActivity implements android.widget.CompoundButton.OnCheckedChangeListener{

	@ViewInject(R.id.cb_on)private CheckBox cb_on;//在线支付
	@ViewInject(R.id.cb_of)private CheckBox cb_off;//线下支付
	@ViewInject(R.id.address_detail)private TextView tv_address;// 详细地址，显示在第一个布局中，用户添加了默认地址的情况下，取出来填充这个控件的内容
	@ViewInject(R.id.name)private TextView tv_name;//收货人的姓名
	@ViewInject(R.id.phone)private TextView tv_phone;//收货人的电话
	@ViewInject(R.id.number)private TextView tv_number;//货物的订货数量
	@ViewInject(R.id.heji_money)private TextView tv_heji;// 合计的价格
	@ViewInject(R.id.total)private TextView tv_total;//合计的价格
	@ViewInject(R.id.yunfei)private TextView tv_fee;// 运费
	@ViewInject(R.id.price)private TextView tv_price;// 价格
	@ViewInject(R.id.shop_name)private TextView tv_owner;//店铺名称
	@ViewInject(R.id.type)private TextView tv_type;//货物类型
	@ViewInject(R.id.image)private ImageView iv_image;// 货物图片
	@ViewInject(R.id.remark)private EditText editText;// 用户备注
	@ViewInject(R.id.locationContainer)private RelativeLayout addressContainer;// 用户设置的发送地址的条目，包含收货人的信息 可以点击添加新的地址
	@ViewInject(R.id.address)private TextView tv_address_tips;// 默认收货地址提示
	@ViewInject(R.id.navigation_title_bar)private TextView tv_title;//标题
	@ViewInject(R.id.goods_name)private TextView tv_goods_name;//货物的名称
	@ViewInject(R.id.tv_send_way)private TextView tv_send_way;//发货方式
	@ViewInject(R.id.navigation_btn_right)private Button btn_submit;
	@ViewInject(R.id.scrollView)private ScrollView scrollView;
	private Goods goods;// 用户上一个界面传递过来的Goods对象，用于获取信息填充显示的布局
	private GoodsType type;// 用户上一个界面传递过来的type对象，用于获取相关属性价格，决定购买的价格
	private int number;//订货的数量
	private Address address;// 收货地址
	private static final int REQUEST_CODE_ADDRESS=1;
	/**
	 * Delivery type chosen through SendWaySelector, starting at 1; with 1, tijiao refuses to
	 * submit without an address.
	 */
	private int delevery_number=1;
	/**
	 * Order total in currency units, added up only once, in initView, and sent as total_fee.
	 */
	private double total=0;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_single_order_comfirm);
	}
	
	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	public void initView() {
		// Every @ViewInject field stays null until this injection, so it must come before any view
		// access below.
		ViewUtils.inject(this);
		tv_title.setText("订单的确认");
		btn_submit.setVisibility(View.GONE);
		goods=getIntent().getParcelableExtra("goods");
		number=getIntent().getIntExtra("number", 1);
		type=getIntent().getParcelableExtra("type");
		// The task runs asynchronously, so address is still null for the rest of initView and
		// until onPostExecute fills it.
		DefaultTask task=new DefaultTask();
		task.execute();
		cb_on.setOnCheckedChangeListener(this);
		cb_off.setOnCheckedChangeListener(this);
		// Checking cb_on fires onCheckedChanged, which unchecks cb_off, so online payment starts
		// out selected.
		cb_on.setChecked(true);
		
		// The placeholder bitmap is decoded only for its size, which sets the image view's bounds
		// and the Picasso resize; it is recycled at the end of initView.
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.orderconfirm_pic_jiazai);
		ViewGroup.LayoutParams params=iv_image.getLayoutParams();
		params.width=bitmap.getWidth();
		params.height=bitmap.getHeight();
		iv_image.setLayoutParams(params);
		tv_number.setText("x"+number);
		tv_goods_name.setText(goods.goods_name);
		tv_type.setText(type.type);
		tv_fee.setText("￥0");
		tv_owner.setText(goods.shop_name);
		// Discount is on a 10-point scale: price 50, discount 8 and number 2 give a shown unit
		// price of 40 and add 80 to total.
		if(goods.is_promotion==1){
			tv_price.setText("￥"+Tools.formatPrice(type.price*goods.discount/10.0));
			total+=number*type.price*goods.discount/10.0;
		}else{
			tv_price.setText("￥"+Tools.formatPrice(type.price));
			total+=number*type.price;
		}
		// The fee is read back from its label by dropping the leading currency sign, so "￥0" adds
		// 0 and total equals the goods amount.
		total+=Double.valueOf(tv_fee.getText().toString().trim().substring(1));
		tv_total.setText("￥"+Tools.formatPrice(total));
		tv_heji.setText("￥"+Tools.formatPrice(total));
		
		try{
			// Any exception here, such as an empty url array, is swallowed and the view keeps
			// whatever it showed; the recycle below still runs.
			PicassoUtils.getInstance(this).load(goods.url[0])
			.placeholder(R.drawable.orderconfirm_pic_jiazai)
			.error(R.drawable.orderconfirm_pic_jiazai)
			.resize(bitmap.getWidth(), bitmap.getHeight()).centerCrop().into(iv_image);
		}catch(Exception e){
			
		}
		bitmap.recycle();
	}

	@Override
	protected void registerListener() {

	}

	@Override
	protected void dataInit() {
		
	}

	@Override
	protected void onResume() {
		// Posted so the scroll runs after layout, returning the page to the top every time the
		// screen resumes.
		scrollView.post(new Runnable() { 
            public void run() { 
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            } 
        });
		super.onResume();
	}

	/**
	 * 
	 * @param view
	 * @throws JSONException 
	 * void
	 * @TODO: 提交用户的订单
	 */
	public void tijiao(View view) throws JSONException{
		// An address is required only for delivery type 1; other types may submit without one.
		if (address==null&&delevery_number==1) {
			Toast.makeText(getApplicationContext(), "请设置收货地址", Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject json=new JSONObject();
		JSONObject data=new JSONObject();
			try {
				json.put("transCode", "ordersubmit");
				if (address!=null&&!TextUtils.isEmpty(address.id)) {
					data.put("delivery_address", address.id);
				}
				// For type 1 the guard above has already ensured address is non-null, so this
				// rewrites the same key with the same id.
				if(delevery_number==1){
					data.put("delivery_address", address.id);
				}
				data.put("buyer_easemob", PreferenceUtils.getInstance().getEasemob());
				data.put("seller_easemob", goods.easemob);
				data.put("delivery_type", delevery_number);//发货方式
				data.put("introduction", editText.getText().toString().trim());
				JSONArray js=new JSONArray();
				JSONObject listItem=new JSONObject();
				listItem.put("goods_id", goods.goods_id);
				listItem.put("number", number);
				listItem.put("type_id", type.id);
				// Sends the image path relative to the shop directory by stripping the server
				// prefix.
				listItem.put("goods_url", goods.url[0].replace(Tools.SERVER + "/shop/", ""));
				listItem.put("type_name", type.type);
				listItem.put("price", type.price);
				if(goods.is_promotion==1){
					listItem.put("discount", goods.discount);
				}else{
					// Items without a promotion are sent with discount 10, which means full price
					// on the same 10-point scale.
					listItem.put("discount", 10);
				}
				js.put(listItem);
				data.put("list", js);
				data.put("count_no", number);
				// The put on the delivery_fee line below replaces this 0, so the server receives
				// the fee label's text without its currency sign, as a string.
				data.put("delivery_fee",0);
				data.put("payment_type", cb_on.isChecked()?1:0);
				data.put("delivery_fee", tv_fee.getText().toString().trim().substring(1));
				data.put("total_fee", total);
				json.put("data", data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			dataSubmit(json);
			LogUtils.logV(json.toString());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked. OK with data means a chosen address; OK without data
		// triggers a new default-address fetch.
		if(resultCode==RESULT_OK){
			if(data!=null){
				addressContainer.setVisibility(View.VISIBLE);
				tv_address_tips.setVisibility(View.GONE);
				address=null;
				address=data.getParcelableExtra("address");
				// The address parts are joined with no separators.
				tv_address.setText(address.province+address.city+address.district+address.address);
				tv_name.setText(address.linkman);
				tv_phone.setText(address.phoneNumber);
			}else{
				DefaultTask task=new DefaultTask();
				task.execute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 
	 * @param view
	 * void
	 * @TODO: 用户选择在线支付
	 */
	public void online(View view){
		cb_on.setChecked(true);
		cb_off.setChecked(false);
	}
	
	/**
	 * 
	 * @param view
	 * void
	 * @TODO: 用户选择线下支付
	 */
	public void offline(View view){
		cb_on.setChecked(false);
		cb_off.setChecked(true);
	}
	
	/**
	 * Both the address row and the empty-address tip open the same picker, whose result arrives in
	 * onActivityResult.
	 */
	@OnClick({R.id.locationContainer,R.id.address,R.id.back,R.id.link,R.id.send_way})
	public void click(View view){
		switch (view.getId()) {
		case R.id.locationContainer:
			Intent intent=new Intent(this,AddressManagerActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADDRESS);
			break;
		case R.id.address:
			Intent addressIntent=new Intent(this,AddressManagerActivity.class);
			startActivityForResult(addressIntent, REQUEST_CODE_ADDRESS);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.link:
			Intent link=new Intent(this,ChattingActivity.class);
			// The seller's chat id comes from the launching Intent's "easemob" extra, not from
			// goods.easemob.
			link.putExtra("userId", getIntent().getStringExtra("easemob"));//sellereasemob
			link.putExtra("chatType", 1);
			link.putExtra("goods_id", goods.goods_id);
			link.putExtra("url", goods.url[0]);
			startActivity(link);
			break;
		case R.id.send_way:
			SendWaySelector sendWaySelector=new SendWaySelector(this, view);
			sendWaySelector.setOnSubmitListener(new SendWaySelector.OnSubmitiListener() {
				
				@Override
				public void OnSelected(String ways,int number) {
					tv_send_way.setText(ways);
					// The selector's number becomes delevery_number, which tijiao uses both for
					// the address check and as delivery_type.
					delevery_number=number;
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps at most one box checked: whichever box is still checked after a change clears the
		// other. Unchecking the checked box leaves both empty, and payment_type is then sent as 0.
		if (cb_on.isChecked()) {
			cb_off.setChecked(false);
		}else if(cb_off.isChecked()){
			cb_on.setChecked(false);
		}
	}
	
	/**
	 * 提交订单
	 * @param json  void
	 */
	public void dataSubmit(JSONObject json){
		// The dialog is dismissed in both callbacks; a non-200 success only dismisses it, with no
		// message.
		showDialog();
		loadingDialog.setMessage("正在提交订单");
		HttpUtils httpUtils=new HttpUtils();
		RequestParams params=new RequestParams("UTF-8");
		// The whole order travels as a single form field, jsonStr.
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,new RequestCallBack<String>(){

			@Override
			public void onFailure(HttpException error, String msg) {
				dismiss();
				Toast.makeText(getApplicationContext(), "提交订单失败，网络异常", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismiss();
				if(responseInfo.statusCode==200){
					try {
						LogUtils.logV("提交订单返回的结果:"+responseInfo.result);
						JSONObject json=new JSONObject(responseInfo.result);
						String data=json.getString("data");
						int code=json.getInt("resultCode");
						// resultCode 1 means success, and data is itself a JSON string holding
						// out_trade_no; otherwise data carries a resultString shown as a toast.
						if(code==1){
							JSONObject ds=new JSONObject(data);
							Toast.makeText(getApplicationContext(), "提交订单成功", Toast.LENGTH_SHORT).show();
							String trade_no=ds.getString("out_trade_no");
							Intent intent=new Intent(getApplicationContext(),TradingDetailActivity.class);
							intent.putExtra("trade_no", trade_no);
							// Passes whether online payment was chosen, 1 or 0, to the detail
							// screen.
							intent.putExtra("is_pay_now", cb_on.isChecked()?1:0);
							startActivity(intent);
							finish();
						}else{
							JSONObject js=new JSONObject(data);
							String res=js.getString("resultString");
							Toast.makeText(getApplicationContext(), res, Toast.LENGTH_SHORT).show();
						}
							
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	
	/**
	 * 获取用户的默认地址，显示在第一个条目中
	 */
	class DefaultTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... params) {
			// Builds a getDefaultAddress request keyed by the current user's easemob id; the
			// blocking post runs off the UI thread.
			JSONObject request=new JSONObject();
			JSONObject data=new JSONObject();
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
			// An empty result shows the tip and hides the address row, but leaves any earlier
			// address in place.
			if(TextUtils.isEmpty(result)){
				tv_address_tips.setVisibility(View.VISIBLE);
				addressContainer.setVisibility(View.GONE);
			}else{
				LogUtils.logV("address:"+result);
				try {
					JSONObject json=new JSONObject(result );
					int code=json.getInt("resultCode");
					if (code==1) {
						String data=json.getString("data");
						JSONObject res=new JSONObject(data);
						// The linkman is shown in tv_name but is not stored in the new Address.
						address=new Address();
						address.id=res.getString("id");
						address.easemob=PreferenceUtils.getInstance().getEasemob();
						address.phoneNumber=res.getString("phoneNumber");
						address.province=res.getString("province");
						address.city=res.getString("city");
						address.district=res.getString("district");
						address.address=res.getString("address");
						tv_address_tips.setVisibility(View.GONE);
						addressContainer.setVisibility(View.VISIBLE);
						tv_name.setText(res.getString("linkman"));
						tv_address.setText(res.getString("province")+res.getString("city")+res.getString("district")+res.getString("address"));
						tv_phone.setText(res.getString("phoneNumber"));
					}else{
						tv_address_tips.setVisibility(View.VISIBLE);
						addressContainer.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		
	}

}
