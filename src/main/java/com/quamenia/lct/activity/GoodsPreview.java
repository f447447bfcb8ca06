/*
 * Shows one goods item from the intent's "goods" extra, together with its "shop", and fills in the
 * name, price, discount, recommend badge, description and an image pager. The owner header comes
 * from the stored easemob id. It is looked up first in the app's contact list, then in the cached
 * image map, and otherwise fetched by UserInfoGet, which stores its answer in that image map. For
 * a promotion that has started, an hours/minutes/seconds countdown is posted to a Handler, and
 * when it stops, the price display switches back to the regular price. Buying and adding to a
 * party only show a toast that the user's own goods can't be acted on.
 */
package com.quamenia.lct.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Friends;
import com.quamenia.bean.Goods;
import com.quamenia.bean.Image;
import com.quamenia.bean.Shop;
import com.quamenia.datahelper.UserHelper;
import com.quamenia.gxb.activity.BaseActivity;
import com.quamenia.gxb.activity.ShareActivity;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CircleImageView;
import com.quamenia.view.TimeLinearLayout;
import com.quamenia.view.TopView;

import java.util.Date;

import org.json.JSONObject;

public class GoodsPreview extends BaseActivity {
	
	private Goods goods;
	private CircleImageView iv_header;
	private TextView tv_username;
	private ImageView imageCollec;
	private String easemob;
	private TimeLinearLayout timeLayout;
	private TextView tv_name;
	private TextView tv_pro_price;
	private TextView tv_old_price;
	private ImageView iv_recommand;
	private TextView iv_limit;
	private TextView tv_des;
	private Handler handler = new Handler();
	/**
	 * Both maps come from the application singleton when the activity is built; UserInfoGet adds
	 * to imageMap, so later lookups find the fetched user there.
	 */
	private ArrayMap<String,Friends> map=QuameNiaApplication.getInstance().getContactList();
	private ArrayMap<String,Image> imageMap=QuameNiaApplication.getInstance().getImageList();
	private TopView topView;
	private Shop shop;

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_goods_detail);
	}

	@Override
	protected void initView() {
		topView = (TopView) findViewById(R.id.view_pager);
		
		shop = getIntent().getParcelableExtra("shop");
		ViewGroup.LayoutParams params = topView.getLayoutParams();
		// Pager height is taken from the loading drawable's height, and the same value is passed
		// to topView.initData below.
		params.height=Tools.getHeight(this, R.drawable.goods_pic_loading);
		topView.setLayoutParams(params);
		goods=getIntent().getParcelableExtra("goods");
		imageCollec = (ImageView) findViewById(R.id.goods_collect);
		tv_name = (TextView) findViewById(R.id.name);
		tv_pro_price = (TextView) findViewById(R.id.pro_price);
		tv_old_price = (TextView) findViewById(R.id.old_price);
		iv_recommand=(ImageView) findViewById(R.id.recommand);
		iv_limit = (TextView) findViewById(R.id.limit);
		tv_des = (TextView) findViewById(R.id.introduce);
		timeLayout=(TimeLinearLayout) findViewById(R.id.time);
		iv_header = (CircleImageView) findViewById(R.id.goods_touxiang);
		tv_username= (TextView) findViewById(R.id.user_name);
		easemob = PreferenceUtils.getInstance().getEasemob();
		ViewGroup.LayoutParams headerParams = iv_header.getLayoutParams();
		// The header drawable is decoded only to size the header view and is recycled right after.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.goods_touxiang);
		headerParams.width=bitmap.getWidth();
		headerParams.height=bitmap.getHeight();
		iv_header.setLayoutParams(headerParams);
		bitmap.recycle();
		iv_header.setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void registerListener() {
		
	}

	@Override
	protected void dataInit() {
		// Contacts come first; a contact with no photo gets the default contact head.
		if (map.containsKey(easemob)) {
			Friends friends = map.get(easemob);
			tv_username.setText(Tools.getDisplayName(friends));
			String path = friends.photo;
			if (!TextUtils.isEmpty(path)) {
				PicassoUtils.getInstance(this).load(path).placeholder(R.drawable.contact_head).into(iv_header);
			} else {
				PicassoUtils.getInstance(this).load(R.drawable.contact_head).placeholder(R.drawable.contact_head)
						.into(iv_header);
			}
		} else {
			if (imageMap.containsKey(easemob)) {
				Image image = imageMap.get(easemob);
				// With an empty cached path, the header keeps its current drawable, but the name
				// is still set.
				if(!TextUtils.isEmpty(image.path)){
					PicassoUtils.getInstance(this).load(image.path).placeholder(R.drawable.chat_head).into(iv_header);
				}
				tv_username.setText(image.user_name);
			}else{
				PicassoUtils.getInstance(this).load(R.drawable.contact_head).placeholder(R.drawable.contact_head)
				.into(iv_header);
		// The user is in neither map, so a default head is shown now and the name and photo are
		// fetched over the network.
		UserInfoGet task = new UserInfoGet(tv_username, iv_header,easemob);
		task.execute(UserHelper.submit("getUserPhoto", easemob));
			}	
		}
		tv_name.setText(goods.goods_name);
		if(goods.is_promotion==1){
			tv_pro_price.setText("￥"+Tools.formatPrice(goods.promotion_price));
			tv_old_price.setText("￥"+Tools.formatPrice(goods.goods_price));
			tv_old_price.getPaint().setFlags(tv_old_price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			iv_limit.setVisibility(View.VISIBLE);
			iv_limit.setText(""+goods.discount+"折");
			// Start and end times are seconds; the countdown runs only once the start time has
			// been reached.
			long end_time = Long.valueOf(goods.end_time);
			long start_time = Long.valueOf(goods.start_time);
			Date date = new Date();
			long currents = date.getTime()/1000;
			if(start_time<=currents){
				// Remaining seconds are split into parts, e.g. 5000 s left gives 1 h, 23 min and
				// 20 s.
				long mSeconds =end_time-date.getTime()/1000;
				long hour=mSeconds/3600;
				long minutes=mSeconds%3600/60;
				long seconds=mSeconds%3600%60;
				timeLayout.setTimes(new long[]{hour,minutes,seconds},handler);
				// timeLayout is posted as a Runnable only when isRun reports false.
				if(!timeLayout.isRun()){
					handler.post(timeLayout);
				}
				timeLayout.setOnStopListener(new TimeLinearLayout.OnStopListener() {
					
					@Override
					public boolean isStop(boolean isStop) {
						LogUtils.logV("isStop=="+isStop);
						if(isStop){
							// Marks the goods as no longer on promotion; share passes this same
							// object on, so it carries the change.
							goods.is_promotion=0;
							tv_old_price.setVisibility(View.GONE);
							tv_pro_price.setText("￥"+Tools.formatPrice(goods.goods_price));
							iv_limit.setVisibility(View.GONE);
						}
						return true;
					}
				});
			}else{
				// The promotion has not started yet, so the regular price shows with no discount
				// label and no countdown.
				tv_old_price.setVisibility(View.GONE);
				tv_pro_price.setText("￥"+Tools.formatPrice(goods.goods_price));
				iv_limit.setVisibility(View.GONE);
			}
		}else{
			tv_old_price.setVisibility(View.GONE);
			tv_pro_price.setText("￥"+Tools.formatPrice(goods.goods_price));
			iv_limit.setVisibility(View.GONE);
		}
		tv_name.setText(goods.goods_name);
		if(goods.is_recommand==1){
			iv_recommand.setVisibility(View.VISIBLE);
		}else{
			iv_recommand.setVisibility(View.GONE);
		}
		tv_des.setText(""+goods.introduction);
		topView.initData(shop, goods, goods.url,R.drawable.goods_pic_loading,Tools.getHeight(this, R.drawable.goods_pic_loading),true);
	}

	public void collect(View view){
		
	}
	
	public void contactOwner(View view){
		
	}
	
	public void addPart(View view){

	   Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
	     
	   
	}
	
	public void share(View view){
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("goods", goods);
		startActivity(intent);
	}
	
	public void enterShop(View view){
			finish();
	}
	
	public void back(View view){
		finish();
	}
	
	public void pay(View view){
	       Toast.makeText(getApplicationContext(), "不能操作自己的商品", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Posts the request JSON from UserHelper.submit on a background thread, then fills the given
	 * name and image views on the main thread and caches the parsed Image under easemob.
	 */
	class UserInfoGet extends AsyncTask<JSONObject, Void, String> {

		private TextView textView;
		private ImageView imageView;
		private String easemob;

		public UserInfoGet(TextView textView, ImageView imageView, String easemob) {
			this.textView = textView;
			this.imageView = imageView;
			this.easemob = easemob;
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply is treated as a network error, and the chat head default is shown.
			if (TextUtils.isEmpty(result)) {
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
				PicassoUtils.getInstance(GoodsPreview.this).load(R.drawable.chat_head).placeholder(R.drawable.chat_head)
						.into(imageView);
			} else {
				LogUtils.logV(result);
				try {
					Image image = Tools.getImage(result);
					if(!TextUtils.isEmpty(image.path)){
						PicassoUtils.getInstance(GoodsPreview.this).load(image.path).placeholder(R.drawable.chat_head).into(imageView);
					}else{
						PicassoUtils.getInstance(GoodsPreview.this).load(R.drawable.chat_head).placeholder(R.drawable.chat_head).into(imageView);
					}
					textView.setText(image.user_name);
					imageMap.put(easemob, image);
				} catch (Exception e) {
					// A parse exception whose message is "0" skips the error toast, but its stack
					// trace is still printed.
					if(!"0".equals(e.getMessage())){
					Toast.makeText(GoodsPreview.this, "网络异常", Toast.LENGTH_LONG).show();}
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}

}
