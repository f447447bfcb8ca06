/*
 * Runs the home screen, which has a two-page ViewPager and an ImageCycleView carousel. The
 * carousel's items are fetched by HTTP POST on a background thread, and the response string is
 * passed through the main-thread Handler, which parses it and binds it with the click listener.
 * Tapping a carousel item branches on its type: types 2 and 3 run an AsyncTask that fetches a shop
 * or goods record and opens its detail screen, and types 4 to 7 open list screens directly.
 * onResume restarts the carousel, rebuilds the city label from preferences and fetches the images
 * again if the refresh flag is set. The click handlers named in the layout open the search,
 * category and list screens.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.ScrollImage;
import com.quamenia.bean.Shop;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.datahelper.ScrollImageHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.gxb.adapter.ViewPagerAdapter;
import com.quamenia.lct.view.ImageCycleView;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.CustomDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity{
	private ViewPager viewPager;
	private ArrayList<View> viewList;
	private ViewPagerAdapter adapter;
	private ImageView im_dot_de,im_dot_se;
	private TextView tv_city;
	/**
	 * Replaced as a whole by each successful parse; starts empty, so the carousel has nothing to
	 * bind until the first response arrives.
	 */
	private ArrayList<ScrollImage> infos = new ArrayList<ScrollImage>();
	private ImageCycleView lunboPager;
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch the carousel view. String.valueOf turns a null response into the text "null". Any
	 * parse or bind exception is only printed, which leaves the old images in place.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			try {
				lunboPager.requestFocus();
				infos = ScrollImageHelper.parserStr(String.valueOf(msg.obj));
				lunboPager.setImageResources(infos, mAdCycleViewListener);
				// Cleared only after parse and bind both succeed; if either throws, the flag stays
				// set and the next onResume fetches again.
				PreferenceUtils.getInstance().setRefresh(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		};
	};
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

		@Override
		public void onImageClick(ScrollImage scrollImage,
				int position, View imageView) {
			// The item type picks the target: 2 shop, 3 goods detail, 4 time-limited sale, 5
			// recommendations, 6 new shops, 7 hot-shop ranking. Any other value does nothing.
			switch (scrollImage.type) {
			case 2:
				//跳转至店铺
			  ShopGetAsyncTask shopTask = new ShopGetAsyncTask(MainActivity.this);
			  // The task shows a progress dialog, posts the request off the main thread and opens
			  // ShopActivity only if the reply parses to a non-null Shop.
			  shopTask.execute(Shophelper.submit("getShopInfo", scrollImage.shopId));
				break;
			case 3:
				//跳转至商品详情
				 GoodsGetSyncTask task = new GoodsGetSyncTask(MainActivity.this);
				 task.execute(GoodsHelper.submit("getGoodsInfo", scrollImage.goods_id));
				break;
			case 4:
				//限时抢购
				Intent liIntent = new Intent(MainActivity.this,TimeLimitActivity.class);
				startActivity(liIntent);
				break;
			case 5:
				// 推荐
				Intent reIntent = new Intent(MainActivity.this,GoodsRecommendActivity.class);
				startActivity(reIntent);
				break;
			case 6:
				//跳转到新店
				Intent newIntent = new Intent(MainActivity.this,NewShopOpenActivity.class);
				startActivity(newIntent);
				break;
			case 7:
				// 跳转到热店排行
				Intent hotIntent = new Intent(MainActivity.this,HotShopActivity.class);
				startActivity(hotIntent);
				break;
			default:
				break;
			}
		}

		@Override
		public void displayImage(ScrollImage ad, ImageView imageView) {
			// The loading drawable shows until Picasso delivers the banner image.
			PicassoUtils.getInstance(MainActivity.this).load(ad.image_url).placeholder(R.drawable.home_loading).into(imageView);
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android throws if a window feature is requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();
		setAfterContentView();
		initView();
	}
	/**
	 * Starts at 2: the first back press only shows a toast and drops it to 1. Every later press on
	 * this instance takes the exit branch.
	 */
	private int backPressesToExit = 2;
	@Override
	public void onBackPressed() {
		if(backPressesToExit==2){
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
			backPressesToExit--;
		}else{
			// Calls popAllActivityExceptOne with null, then finishes this activity as well.
			ActivityManager.getInstance().popAllActivityExceptOne(null);
			finish();
			super.onBackPressed();
		}
	}
	public void initView() {
		viewList = new ArrayList<View>();
		viewPager = (ViewPager) findViewById(R.id.home_page);
		im_dot_de = (ImageView)findViewById(R.id.dot_de);
		im_dot_se = (ImageView)findViewById(R.id.dot_se);
		tv_city = (TextView)findViewById(R.id.city);
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		View pageOne = getLayoutInflater().inflate(R.layout.home_page_one, null);
		View pageTwo = getLayoutInflater().inflate(R.layout.home_page_two, null);
		viewList.add(pageOne);
		viewList.add(pageTwo);
		iv_down = (ImageView)findViewById(R.id.citySelect);
		// The network call cannot run on the main thread, so the result travels back through a
		// Message. lunboPager is assigned a few lines further on, which is early enough: the
		// Handler cannot process the message until the main thread has finished onCreate.
		new Thread(){
			public void run() {
				android.os.Message msg = handler.obtainMessage();
				msg.obj = Tools.doHttpPost(ScrollImageHelper.submit());
				handler.sendMessage(msg);
			};
		}.start();
		lunboPager = (ImageCycleView)findViewById(R.id.home_slideView);
		int sWidth = getResources().getDisplayMetrics().widthPixels;
		// The pager height is a share of the screen height: 27.5% when the width is exactly 480
		// px, otherwise 27%. For example, 800 px gives 220 and 1920 px gives 518 (518.4,
		// truncated).
		if(sWidth==480){
			ViewGroup.LayoutParams viewpagerParams = viewPager.getLayoutParams();
			viewpagerParams.height = (int) (getResources().getDisplayMetrics().heightPixels*0.275);
			viewPager.setLayoutParams(viewpagerParams);
		}else{
			ViewGroup.LayoutParams viewpagerParams = viewPager.getLayoutParams();
			viewpagerParams.height = (int) (getResources().getDisplayMetrics().heightPixels*0.27);
			viewPager.setLayoutParams(viewpagerParams);
		}
		// The carousel spans the full screen width; its height comes from Tools.getHeight for the
		// banner1 drawable.
		ViewGroup.LayoutParams params = lunboPager.getLayoutParams();
		params.width = sWidth;
		params.height = Tools.getHeight(this, R.drawable.banner1);
		lunboPager.setLayoutParams(params);
		/**ViewPager适配器*/
		adapter = new ViewPagerAdapter(viewList);
	    viewPager.setAdapter(adapter);
	    viewPager.setOnPageChangeListener(new PageListener());
	    // Scrolls back to the top in case the ScrollView opened further down.
	    scrollView.fullScroll(ScrollView.FOCUS_UP);
	}
	
	/*-----------跳转到搜索的点击事件----------*/
	public void search(View view){
		Intent intent = new Intent(this,QuameniaSearchActivity.class);
		startActivity(intent);
	}
	private ScrollView scrollView;
	private ImageView iv_down;
	protected void onResume() {
		super.onResume();
		lunboPager.startImageCycle();
		String city = PreferenceUtils.getInstance().getDstCity(); 
		String area = PreferenceUtils.getInstance().getDstArea(); 
		String myAddress = PreferenceUtils.getInstance().getMyLocationAddress();
		// When a located address is stored and the area is not the fixed whole-city value, the
		// trimmed address is shown with -7 px padding. Otherwise the label shows city plus area,
		// with 7 dp of padding scaled by density (density 2.0 gives 14 px).
		if(!TextUtils.isEmpty(myAddress) && !area.equals("全城")){
			tv_city.setText("" + myAddress.trim());
			iv_down.setPadding(-7, 0, 0, 0);
		}else{
			tv_city.setText(city + area);
			float density = getResources().getDisplayMetrics().density;
			iv_down.setPadding(Math.round(7 * density), 0, 0, 0);
		}
		
		// pushImageCycle is called before the new fetch starts; the Handler clears the flag once
		// the new images are bound.
		if(PreferenceUtils.getInstance().getRefresh()){
			lunboPager.pushImageCycle();
			new Thread(){
				public void run() {
					android.os.Message msg = handler.obtainMessage();
					msg.obj = Tools.doHttpPost(ScrollImageHelper.submit());
					handler.sendMessage(msg);
				};
			}.start();
		}
	}
	
	public void click(View view){
		int id = view.getId();
		// The category id is looked up from the clicked view's id in the map that
		// setAfterContentView built during onCreate. The title comes from the view's tag; a
		// missing tag becomes the text "null".
		int cat_id = ActivityManager.getInstance().getCatId(id);
		Intent intent = new Intent(this,ShopListActivity.class);
		intent.putExtra("cat_id", cat_id);
		intent.putExtra("title", String.valueOf(view.getTag()));
		startActivity(intent);
	}
	
	public void newShop(View view){
		Intent intent = new Intent(this, NewShopOpenActivity.class);
		startActivity(intent);
	}
	public void recommand(View view){
		Intent intent = new Intent(this, GoodsRecommendActivity.class);
		startActivity(intent);
	}
	public void hotShop(View view){
		Intent intent = new Intent(this, HotShopActivity.class);
		startActivity(intent);
	}
	public void timeLimit(View view){
		Intent intent = new Intent(this, TimeLimitActivity.class);
		startActivity(intent);
	}
	public void citySelect(View view){
		Intent intent  = new Intent(this, AreaSelectActivity.class);
		startActivity(intent);
	}
	
	/**
	 * ViewPage监听器
	 */
	private final class PageListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Two pages only: page 0 gives the first dot the dot_icon_de image and the second the
		 * dot_icon_se image, and any other page swaps them.
		 */
		public void onPageSelected(int position) {
			if (position == 0) {
				im_dot_de.setImageResource(R.drawable.dot_icon_de);
				im_dot_se.setImageResource(R.drawable.dot_icon_se);
			} else {
				im_dot_se.setImageResource(R.drawable.dot_icon_de);
				im_dot_de.setImageResource(R.drawable.dot_icon_se);
			}
		}

	}
	@Override
	protected void onPause() {
		super.onPause();
		lunboPager.pushImageCycle();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		lunboPager.pushImageCycle();
	}

	protected void setAfterContentView() {
		ActivityManager.getInstance().initMap();
	}

	protected void setContentView() {
		getWindow().setBackgroundDrawable(null);
		setContentView(R.layout.activity_main);
	}
	
	/**
	 * An alternative refresh path: it clears the list and calls onRefresh on the carousel before
	 * binding the parsed images.
	 */
	class ScrollImageGetAsyncTask extends AsyncTask<JSONObject, Void, String>{

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				infos.clear();
				//移除slide gallery
				lunboPager.onRefresh();
				infos = ScrollImageHelper.parserStr(result);
				lunboPager.setImageResources(infos, mAdCycleViewListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Static, so it keeps no implicit reference to MainActivity; it holds only the Context passed
	 * to its constructor and opens the shop screen through it.
	 */
	static class ShopGetAsyncTask extends AsyncTask<JSONObject, Void, String>{
		 
		private CustomDialog dialog ;
		private Context context;
		public ShopGetAsyncTask(Context context) {
			dialog = CustomDialog.createDialog(context);
		    this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			 dialog.setMessage("正在获取商铺数据..");
			 dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Dismissed before parsing, so the dialog closes even when parsing throws. A null Shop
			// opens nothing and shows no message.
			dialog.dismiss();
			LogUtils.logV("result=" + result);
			try {
				Shop shop = Shophelper.parser(result);
				LogUtils.logV("shop=" + shop);
				if(shop!=null){
					Intent intent = new Intent(context,ShopActivity.class);
					intent.putExtra("shop",shop);
					context.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	 static class GoodsGetSyncTask extends AsyncTask<JSONObject, Void, String>{
		private CustomDialog dialog;
		private Context context;
		 public GoodsGetSyncTask(Context context) {
			 dialog = CustomDialog.createDialog(context);
		     this.context = context;
		}
		@Override
		protected void onPreExecute() {
			  dialog.setMessage("正在获取商品数据..");
		      dialog.show(); 
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			LogUtils.logV("result==" + result);
			try {
			  // Unlike the shop task, a parse failure here is reported to the user in a long toast
			  // showing the exception message.
			  Goods goods = GoodsHelper.parser(result);
			  if(goods!=null){
				  Intent intent = new Intent(context,GoodsDetailActivity.class);
				  intent.putExtra("goods", goods);
				  context.startActivity(intent);
			   }
		    } catch (Exception e) {
	        	Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
	             e.printStackTrace();
		    }
			super.onPostExecute(result);
		}
		
	}
}
