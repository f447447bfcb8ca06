/*
 * Shows one product's detail page and lets the user call, message, favourite, add to cart, buy,
 * share or open the shop for it. The Goods and optional Shop arrive as intent extras in initView,
 * and dataInit then fills the views, resolves the seller's name and avatar, and starts any
 * promotion countdown. User actions are guarded by the logged-in user's id from PreferenceUtils,
 * and each server call posts a "jsonStr" body with a transCode to the same receive.php endpoint.
 * The easemob field (the seller's id) and the shared contact and image maps link the seller lookup
 * in dataInit to the network fallback in getSellerInfo.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Goods;
import com.quamenia.bean.GoodsType;
import com.quamenia.bean.Image;
import com.quamenia.bean.Shop;
import com.quamenia.dao.GoodsDao;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.utils.GoodsDesPopView;
import com.quamenia.utils.GoodsDesPopView.OnSubmitListener;
import com.quamenia.utils.MessageUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CircleImageView;
import com.quamenia.view.TimeLinearLayout;
import com.quamenia.view.TimeLinearLayout.OnStopListener;
import com.quamenia.view.TopView;
import com.easemob.chat.EMChat;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends BaseActivity {

	private TopView topView;
	private TextView tv_old_price;
	private TextView tv_pro_price;
	private GoodsDao dao;
	private Shop shop;
	private Goods goods;
	private ImageView iv_recommand;
	private TextView tv_limit;
	private TextView tv_name;
	private TextView tv_des;
	private CircleImageView iv_header;
	private TextView tv_username;
	private TimeLinearLayout timeLayout;
	private ImageButton ib_contact;
	/**
	 * Application-wide contact cache keyed by chat id, checked first when resolving the seller's
	 * display name and photo.
	 */
	private ArrayMap<String, Friends> map = QuameNiaApplication.getInstance().getContactList();
	private String easemob;
	/**
	 * Main-thread handler that drives the countdown: timeLayout is posted to it as a Runnable and
	 * also receives it through setTimes.
	 */
	private Handler handler=new Handler();
	private ImageView imageCollec;
	/**
	 * Favourite flag passed in by the caller; it is ORed with the local DAO check, so either
	 * source marks the goods as collected.
	 */
	private boolean collect=false;
	/**
	 * Application-wide cache of seller avatars and names keyed by chat id; getSellerInfo adds
	 * entries so that later pages find the seller here without a request.
	 */
	private ArrayMap<String, Image> imageMap=QuameNiaApplication.getInstance().getImageList();
	
	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_goods_detail);
	}

	@Override
	protected void initView() {
		// The pager's height is set to the height returned by Tools.getHeight for the loading
		// drawable, so the image area has a fixed size before any image loads.
		topView = (TopView) findViewById(R.id.view_pager);
		ViewGroup.LayoutParams params = topView.getLayoutParams();
		params.height = Tools.getHeight(this, R.drawable.goods_pic_loading);
		topView.setLayoutParams(params);

		// goods must be present: when no shop is passed, the seller id is read from goods, and
		// later code dereferences goods without a check.
		goods = getIntent().getParcelableExtra("goods");
		shop = getIntent().getParcelableExtra("shop");
		collect=getIntent().getBooleanExtra("collect", false);
		imageCollec=(ImageView)findViewById(R.id.goods_collect);
		tv_name = (TextView) findViewById(R.id.name);
		tv_pro_price = (TextView) findViewById(R.id.pro_price);
		tv_old_price = (TextView) findViewById(R.id.old_price);
		iv_recommand = (ImageView) findViewById(R.id.recommand);
		tv_limit = (TextView) findViewById(R.id.limit);
		tv_des = (TextView) findViewById(R.id.introduce);
		timeLayout=(TimeLinearLayout)findViewById(R.id.time);
		iv_header=(CircleImageView)findViewById(R.id.goods_touxiang);
		tv_username=(TextView)findViewById(R.id.user_name);
		ib_contact=(ImageButton)findViewById(R.id.phone_contact);
		
		// The seller id comes from the shop when one was passed, otherwise from the goods itself;
		// dataInit and getSellerInfo use it as the cache key.
		if(shop!=null){
			easemob=shop.easemob;
		}else{
			easemob=goods.easemob;
		}
		if(TextUtils.isEmpty(easemob)){
			tv_username.setText("商家暂时不存在");
		}else{
			tv_username.setText(easemob);
		}
		
		// The avatar view takes the pixel size of the bundled placeholder image, so downloaded
		// photos are center-cropped into that size.
		ViewGroup.LayoutParams headerParams = iv_header.getLayoutParams();
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.goods_touxiang);
		headerParams.width = bitmap.getWidth();
		headerParams.height = bitmap.getHeight();
		iv_header.setLayoutParams(headerParams);
		// The bitmap was decoded only to read its dimensions, so it is recycled at once to free
		// its pixel memory.
		bitmap.recycle();
		iv_header.setScaleType(ScaleType.CENTER_CROP);

	}

	@Override
	protected void registerListener() {
		ib_contact.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty phone number only shows a toast; otherwise ACTION_CALL dials directly
				// instead of opening the dialer.
				if(TextUtils.isEmpty(goods.phoneNumber)){
					Toast.makeText(getApplicationContext(), "没有提供电话哦", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent=new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+goods.phoneNumber));
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Runs after initView, which has already set goods, shop and the seller id; the DAO is created
	 * here and the collect, addCollect and removeCollect methods depend on it.
	 */
	@Override
	protected void dataInit() {
		
		// Seller lookup order: the contact list first, then the avatar cache, and only if both
		// miss a network request for the seller's photo.
		if(map.containsKey(easemob)){
			Friends friends=map.get(easemob);
			tv_username.setText(Tools.getDisplayName(friends));
			String path=friends.photo;
			if(!TextUtils.isEmpty(path)){
				PicassoUtils.getInstance(this).load(path).placeholder(R.drawable.contact_head)
				.error(R.drawable.contact_head).into(iv_header);
			}else{
				PicassoUtils.getInstance(this).load(R.drawable.contact_head).placeholder(R.drawable.contact_head)
				.error(R.drawable.contact_head).into(iv_header);
			}
		}else if(imageMap.containsKey(easemob)){
			// A cached image without a path leaves the avatar as it was, but the cached user name
			// is still shown.
			Image image=imageMap.get(easemob);
			if(!TextUtils.isEmpty(image.path)){
				PicassoUtils.getInstance(this).load(image.path).placeholder(R.drawable.chat_head).error(R.drawable.contact_head).into(iv_header);
			}
			tv_username.setText(image.user_name);
		}else{
			// Shows the default head image while getSellerInfo fetches the real one without
			// blocking the page.
			PicassoUtils.getInstance(this).load(R.drawable.contact_head).placeholder(R.drawable.contact_head).error(R.drawable.contact_head).into(iv_header);
			getSellerInfo(UserHelper.submit("getUserPhoto", easemob));
		}
		dao = new GoodsDao(this);
		// From here on, easemob is the logged-in user's id, not the seller's; it shadows the field
		// for the rest of the method.
		String easemob=PreferenceUtils.getInstance().getEasemob();
		if(!TextUtils.isEmpty(easemob)){
			// The icon shows as collected if the local DAO has this goods for this user or the
			// caller passed collect=true; without a logged-in user it always shows as not
			// collected.
			if(dao.isCollection(goods.goods_id,easemob)||collect){
				imageCollec.setImageResource(R.drawable.goods_btn_collect_se);
			}else{
				imageCollec.setImageResource(R.drawable.goods_btn_collect_de);
			}
		}else{
			imageCollec.setImageResource(R.drawable.goods_btn_collect_de);
		}
		
		
		tv_name.setText(goods.goods_name);
		// A promotion shows both prices, with the original one struck through, plus the discount
		// label; start and end times are Unix seconds stored as strings.
		if(goods.is_promotion==1){
			tv_pro_price.setText("￥"+Tools.formatPrice(goods.promotion_price));
			tv_old_price.setText("￥"+Tools.formatPrice(goods.goods_price));
			// ORing the flag in keeps the paint's existing flags, such as anti-aliasing, and only
			// adds the strikethrough.
			tv_old_price.getPaint().setFlags(tv_old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			tv_limit.setVisibility(View.VISIBLE);
			tv_limit.setText(goods.discount+"折");
			//设置时间
			long end_time = Long.valueOf(goods.end_time);//结束时间
			long start_time=Long.valueOf(goods.start_time);//开始时间
			Date date = new Date();
			long currents=date.getTime()/1000;
			// The countdown runs only once the promotion has started; before that, the promotional
			// prices are shown with no timer.
			if(start_time<=currents){
				// Splits the remaining seconds into h/m/s; for example, 7384 seconds left gives
				// 7384/3600 = 2 hours, 184/60 = 3 minutes and 184%60 = 4 seconds.
				long secondsLeft = end_time - date.getTime()/1000;
				long hour = secondsLeft / 3600;
				long minutes = secondsLeft % 3600 / 60;
				long seconds = secondsLeft % 3600 % 60;
				long[] times=new long[]{hour,minutes,seconds};
				
				timeLayout.setTimes(times,handler);
				// Posting only when the layout reports that it is not running keeps the Runnable
				// from being queued twice.
				if(!timeLayout.isRun()){
					handler.post(timeLayout);
				}
				
				// When the countdown reports that it has stopped, the page falls back to the
				// regular price and clears is_promotion on the same goods object that share and
				// pay later pass on.
				timeLayout.setOnStopListener(new OnStopListener() {
					
					@Override
					public boolean isStop(boolean isStop) {
						if(isStop){
							goods.is_promotion=0;
							tv_old_price.setVisibility(View.GONE);
							tv_pro_price.setText("￥"+Tools.formatPrice(goods.goods_price));
							tv_limit.setVisibility(View.GONE);
						}
						return true;
					}
				});
			}
		}else{
			// Non-promotional goods show only the regular price, with the old-price and discount
			// labels hidden.
			tv_old_price.setVisibility(View.GONE);
			tv_pro_price.setText("￥"+Tools.formatPrice(goods.goods_price));
			tv_limit.setVisibility(View.GONE);
		}
		tv_name.setText(goods.goods_name);
		if(goods.is_recommand==1){
			iv_recommand.setVisibility(View.VISIBLE);
		}else{
			iv_recommand.setVisibility(View.GONE);
		}
		tv_des.setText(""+goods.introduction);
		
		// The pager receives the image URLs, the placeholder and the same computed height that
		// initView set on its layout.
		topView.initData(shop,goods,goods.url,R.drawable.goods_pic_loading,Tools.getHeight(this, R.drawable.goods_pic_loading),true);
		
	}
	
	/**
	 * Toggles the favourite. A user who is not logged in is sent to login; otherwise the current
	 * state decides between addCollect and removeCollect.
	 */
	public void collect(View view){
		String easemob=PreferenceUtils.getInstance().getEasemob();
		if(TextUtils.isEmpty(easemob)){
			Intent intent=new Intent(GoodsDetailActivity.this,UserLoginActivity.class);
			startActivity(intent);
		}else{
			// Adds only when neither the DAO nor the intent flag says collected. Clearing the flag
			// before removing lets the next tap rely on the DAO alone, which removeCollect updates
			// on success.
			if(!dao.isCollection(goods.goods_id,easemob)&&!collect){
				addCollect();
			}else{
				collect=false;
				removeCollect();
			}
		}
	}
	
	/**
	 * Needs both a stored user id and a logged-in chat session. A seller with no chat id but a
	 * phone number gets a message through MessageUtils instead of a chat; with neither, the chat
	 * screen still opens.
	 */
	public void contactOwner(View view) {
		String easemob=PreferenceUtils.getInstance().getEasemob();
		if (TextUtils.isEmpty(easemob)||!EMChat.getInstance().isLoggedIn()) {
			Intent intent = new Intent(GoodsDetailActivity.this,UserLoginActivity.class);
			startActivity(intent);
		} else {
			if(shop==null&&TextUtils.isEmpty(goods.easemob)){
				if(!TextUtils.isEmpty(goods.phoneNumber)){
					MessageUtils.sendMessage(goods.phoneNumber);
					Toast.makeText(getApplicationContext(), "该店铺目前只能通过电话联系店家", Toast.LENGTH_LONG).show();
					return;
				}
			}else if(shop!=null&&TextUtils.isEmpty(shop.easemob)){
				if(!TextUtils.isEmpty(goods.phoneNumber)){
					MessageUtils.sendMessage(goods.phoneNumber);
					Toast.makeText(getApplicationContext(), "该店铺目前只能通过电话联系店家", Toast.LENGTH_LONG).show();
					return;
				}
			}
			Intent intent = new Intent(GoodsDetailActivity.this,
					ChattingActivity.class);
			intent.putExtra("chatType", 1);
			intent.putExtra("goods_id", goods.goods_id);
			// Only the first product image is passed to the chat, so goods.url must hold at least
			// one entry.
			intent.putExtra("url", goods.url[0]);
			
			// The shop's id, when present, overwrites the goods owner's id, and in either case
			// chatting with yourself is refused before the chat starts.
			if(goods!=null&&!TextUtils.isEmpty(goods.easemob)){
				if(goods.easemob.equals(easemob)){
					Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
					return;
				}else{
					intent.putExtra("userId", goods.easemob);
				}
			}
			if(shop!=null){
				if(easemob.equals(shop.easemob)){
					Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
					return;
				}else{
					intent.putExtra("userId", shop.easemob);
				}
			}
			startActivity(intent);
		}
	}

	/**
	 * Same login and own-goods guards as pay; the popup collects a quantity and a GoodsType, which
	 * are then sent by addShopCart.
	 */
	public void addPart(View view) {
		String easemob=PreferenceUtils.getInstance().getEasemob();
		if (TextUtils.isEmpty(easemob)||!EMChat.getInstance().isLoggedIn()) {
			Intent intent = new Intent(GoodsDetailActivity.this,UserLoginActivity.class);
			startActivity(intent);
		} else {
			if(goods!=null&&!TextUtils.isEmpty(goods.easemob)&&goods.easemob.equals(easemob)){
				Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
			}else if(shop!=null&&easemob.equals(shop.easemob)){
				Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
			}else{
				final GoodsDesPopView popView = new GoodsDesPopView(this, view,goods);
				popView.setOnSubmitListener(new OnSubmitListener() {
	
					@Override
					public void onSubmit(int number, GoodsType type) {
						addShopCart(type, number);
					}
				});
			}
		}
	}

	public void share(View view) {
		Intent intent = new Intent(GoodsDetailActivity.this,
				ShareActivity.class);
		intent.putExtra("goods", goods);
		startActivity(intent);
	}

	/**
	 * When a shop was passed in, this page just closes; otherwise the shop is fetched by
	 * goods.shop_id, and ShopActivity opens on success.
	 */
	public void enterShop(View view) {
		if(shop!=null){
			this.finish();
		}else{
			getShopInfo(Shophelper.submit("getShopInfo", goods.shop_id));
		}
	}

	public void back(View view) {
		finish();
	}
	
	/**
	 * After the guards, the popup's choice is passed to the order confirmation screen along with
	 * the seller id, taken from the shop if present or else from the goods.
	 */
	public void pay(View view){
		String easemob=PreferenceUtils.getInstance().getEasemob();
		if (TextUtils.isEmpty(easemob)||!EMChat.getInstance().isLoggedIn()) {
			Intent intent = new Intent(GoodsDetailActivity.this,UserLoginActivity.class);
			startActivity(intent);
		} else {
			if(goods!=null&&!TextUtils.isEmpty(goods.easemob)&&goods.easemob.equals(easemob)){
				Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
			}else if(shop!=null&&easemob.equals(shop.easemob)){
				Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
			}else{
				GoodsDesPopView popView = new GoodsDesPopView(this, view,goods);
				popView.setOnSubmitListener(new OnSubmitListener() {
	
					@Override
					public void onSubmit(int number, GoodsType type) {
						Intent intent=new Intent(GoodsDetailActivity.this,SingleOrderComfirmActivity.class);
						intent.putExtra("goods", goods);
						intent.putExtra("type", type);
						intent.putExtra("number", number);
						if(shop!=null){
							intent.putExtra("easemob",shop.easemob);
						}
						if(shop==null&&goods!=null){
							intent.putExtra("easemob", goods.easemob);
						}
						startActivity(intent);
					}
				});
			}
		}
	}
	
	/**
	 * 添加商品收藏
	 */
	public void addCollect(){
		// showDialog, loadingDialog and dismiss come from the base activity; every callback branch
		// dismisses the dialog.
		showDialog();
		loadingDialog.setMessage("正在收藏..");
		JSONObject json=new JSONObject();
		JSONObject data=new JSONObject();
		final String easemob=PreferenceUtils.getInstance().getEasemob();
		try {
			json.put("transCode", "addGoodsCollec");
			data.put("goods_id", goods.goods_id);
			data.put("easemob", easemob);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils=new HttpUtils();
		RequestParams params=new RequestParams();
		// The request is a single form field "jsonStr" holding {transCode, data}; a JSONException
		// is only logged, and the request is still sent.
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				dismiss();
				Toast.makeText(getApplicationContext(), "收藏失败，网络异常", Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismiss();
				// Success is judged by the HTTP status alone; the response body is not read. The
				// icon, the local DAO and a "goods_refresh" broadcast are then updated together.
				if(responseInfo.statusCode==200){
					Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_LONG).show();
					imageCollec.setImageResource(R.drawable.goods_btn_collect_se);
					dao.saveGoods(goods.goods_id, easemob);
					Intent intent=new Intent("goods_refresh");
					sendBroadcast(intent);
				}
			}
		});
	}
	
	/**
	 * 删除商品收藏
	 */
	public void removeCollect(){
		// Mirror of addCollect with transCode delGoodsCollec; the DAO row is deleted only after a
		// 200 response.
		showDialog();
		loadingDialog.setMessage("取消收藏..");
		JSONObject json=new JSONObject();
		JSONObject data=new JSONObject();
		final String easemob=PreferenceUtils.getInstance().getEasemob();
		try {
			json.put("transCode", "delGoodsCollec");
			data.put("easemob", easemob);
			data.put("goods_id", goods.goods_id);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils=new HttpUtils();
		RequestParams params=new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params, new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException error, String msg) {
				dismiss();
				Toast.makeText(getApplicationContext(), "取消失败，网络异常", Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismiss();
				if(responseInfo.statusCode==200){
					Toast.makeText(getApplicationContext(), "删除收藏成功", Toast.LENGTH_LONG).show();
					dao.deleteGoods(goods.goods_id, easemob);
					Intent intent=new Intent("goods_refresh");
					// The broadcast carries the goods id and type "delete" so receivers can tell a
					// removal from the plain refresh sent by addCollect.
					intent.putExtra("goods_id", goods.goods_id);
					intent.putExtra("type", "delete");
					sendBroadcast(intent);
					imageCollec.setImageResource(R.drawable.goods_btn_collect_de);
				}
			}
		});
	}
	
	/**
	 * 添加到购物车
	 * 
	 * @param type
	 * @param number
	 */
	public void addShopCart(GoodsType type, int number) {
		// Sends the chosen GoodsType id, the user id and the quantity; unlike the favourite calls,
		// the response body's resultCode decides what the user sees.
		showDialog();
		loadingDialog.setMessage("正在加入购物车..");
		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		try {
			json.put("transCode", "addShopCart");
			data.put("type_id", type.id);
			data.put("easemob",PreferenceUtils.getInstance().getEasemob());
			data.put("count_no", number);
			json.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						dismiss();
						Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismiss();
						if (responseInfo.statusCode == 200) {
							try {
								JSONObject json = new JSONObject(responseInfo.result);
								// resultCode 1 means added; any other code shows the server's
								// data.resultString, and a malformed body is only logged.
								if (json.getInt("resultCode") == 1) {
									Toast.makeText(getApplicationContext(),
											"加入购物车成功", Toast.LENGTH_SHORT).show();
								} else {
									JSONObject data = json
											.getJSONObject("data");
									String res = data.getString("resultString");
									Toast.makeText(getApplicationContext(),
											res, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * Takes a request already built by Shophelper.submit; a body that Shophelper.parser turns into
	 * null, or any parse exception, leaves the user on this page with no message.
	 */
	public void getShopInfo(JSONObject json) {
		showDialog();
		loadingDialog.setMessage("正在初始化..");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						dismiss();
						Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						dismiss();
						if (responseInfo.statusCode == 200) {
							try {
								Shop shop = Shophelper.parser(responseInfo.result);
								if (shop != null) {
									Intent intent = new Intent(
											GoodsDetailActivity.this,
											ShopActivity.class);
									intent.putExtra("shop", shop);
									startActivity(intent);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * 获取发布商品的卖家头像url
	 * 
	 * @param json
	 */
	public void getSellerInfo(JSONObject json) {
		// Runs with no loading dialog, because dataInit has already shown a default avatar that
		// this request only replaces.
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", json.toString());
		httpUtils.send(HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT)
								.show();
						// On network failure the avatar is reset to the chat head image, replacing
						// the contact head set in dataInit.
						PicassoUtils.getInstance(GoodsDetailActivity.this).load(R.drawable.chat_head)
								.placeholder(R.drawable.chat_head)
								.error(R.drawable.contact_head)
								.into(iv_header);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (responseInfo.statusCode == 200) {
							System.out.println("arg0:" + responseInfo.result);
							try {
								// Every exception here, including a null image, is silently
								// swallowed, so the default avatar and the seller id already shown
								// stay in place.
								Image image=Tools.getImage(responseInfo.result);
								if(!TextUtils.isEmpty(image.path)){
									PicassoUtils.getInstance(GoodsDetailActivity.this).load(image.path)
											.placeholder(R.drawable.chat_head)
											.error(R.drawable.contact_head)
											.into(iv_header);
								}else{
									PicassoUtils.getInstance(GoodsDetailActivity.this).load(R.drawable.chat_head)
										.placeholder(R.drawable.chat_head)
										.error(R.drawable.contact_head)
										.into(iv_header);
								}
								tv_username.setText(image.user_name);
								// Caches the result under the seller id field, so the next detail
								// page for this seller takes the imageMap branch in dataInit.
								imageMap.put(easemob, image);
							} catch (Exception e) {

							}
						}

					}
				});
	}
}
