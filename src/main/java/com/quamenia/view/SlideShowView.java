/*
 * Banner carousel that loads image entries over HTTP and shows them in an endlessly scrolling
 * ViewPager with indicator dots. A background scheduler drives the handler, which advances one
 * page on the UI thread every four seconds. Touching an image pauses playback and tapping one
 * fetches its shop or goods and opens the matching screen. The fetched items, their image views
 * and their dots live in three parallel lists. initData empties these lists and the async task
 * refills them, and the adapter and page listener read them by position modulo their size.
 */
package com.quamenia.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.bean.ScrollImage;
import com.quamenia.bean.Shop;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.datahelper.ScrollImageHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.gxb.activity.GoodsDetailActivity;
import com.quamenia.gxb.activity.ShopActivity;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.Tools;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SlideShowView extends LinearLayout implements View.OnClickListener {

	private ViewPager viewPager;
	private LinearLayout dotContainer;
	/**
	 * Holds one ImageView per fetched item, in data order.
	 */
	private ArrayList<ImageView> viewPagerList;
	private ArrayList<ImageView> dotViewList;
	private ScheduledExecutorService ses;
	/**
	 * Stays null until the first request returns.
	 */
	private ArrayList<ScrollImage> dataList;

	/**
	 * The handler is bound to the looper of the thread that constructs the view, so the page
	 * change runs there. The timer thread only sends an empty message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// With the adapter's near-endless count, adding one moves forward, and the modulo
			// mapping wraps through the images.
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			super.handleMessage(msg);
		};
	};

	public SlideShowView(Context context) {
		super(context);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LogUtils.logV("init SlideShowView");
		init();
	}

	public void init() {
		viewPagerList = new ArrayList<ImageView>();
		dotViewList = new ArrayList<ImageView>();

		initUI();
		initData();

	}

	public void startPlay() {
		// stop a previous schedule so only one timer advances the pager
		if (ses != null) {
			ses.shutdown();
		}
		// A shut-down executor cannot be scheduled again, so each start creates a new one.
		ses = Executors.newScheduledThreadPool(1);
		// The first advance comes after one second, then one every four seconds.
		ses.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}, 1, 4, TimeUnit.SECONDS);
	}

	public void stopPlay() {
		ses.shutdown();
	}

	/**
	 * The lists are emptied before the request. They are refilled in
	 * ScrollImageGetAsyncTask.onPostExecute, which sets a new adapter; until then the pager has
	 * none, so neither the timer nor a swipe reads the empty lists.
	 */
	public void initData() {
		viewPager.setAdapter(null);
		if (dotViewList.size() > 0) {
			dotViewList.clear();
		}
		if (viewPagerList.size() > 0) {
			viewPagerList.clear();
		}
		if (dataList != null && dataList.size() > 0) {
			dataList.clear();
		}
		ScrollImageGetAsyncTask task = new ScrollImageGetAsyncTask();
		// The request body comes from ScrollImageHelper.submit and is posted off the UI thread.
		task.execute(ScrollImageHelper.submit());

	}

	public void initUI() {
		LogUtils.logV("init UI");
		View view = View.inflate(getContext(), R.layout.main_scroll, null);
		addView(view);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		dotContainer = (LinearLayout) findViewById(R.id.dot_container);
		ViewGroup.LayoutParams params = viewPager.getLayoutParams();
		// Pager height comes from Tools.getHeight with the banner1 drawable, using the overload
		// chosen by Tools.isSpecialPhone. onPostExecute makes the same choice when resizing
		// images, so they match the pager.
		if (Tools.isSpecialPhone(getContext())) {
			params.height = Tools.getHeight(getContext(), R.drawable.banner1);
		} else {
			params.height = Tools.getHeight(R.drawable.banner1, getContext());
		}

		viewPager.setLayoutParams(params);
	}

	public void onRefresh() {
		initData();
	}

	class ScrollImageGetAsyncTask extends AsyncTask<JSONObject, Void, String> {

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// This runs on the UI thread. A null or empty list sets no new adapter and starts
				// no playback.
				dataList = ScrollImageHelper.parserStr(result);
				if (dataList != null && dataList.size() != 0) {
					// Dots from an earlier load are removed before the new ones are added.
					dotContainer.removeAllViews();
					int width = getResources().getDisplayMetrics().widthPixels;
					int height = 0;
					if (Tools.isSpecialPhone(getContext())) {
						height = Tools.getHeight(getContext(), R.drawable.banner1);
					} else {
						height = Tools.getHeight(R.drawable.banner1, getContext());
					}
					for (int i = 0; i < dataList.size(); i++) {
						ImageView imageView = new ImageView(getContext());
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
						viewPagerList.add(imageView);
						String url = dataList.get(i).image_url;

						// The tag carries the item, so onClick can read its type and ids.
						imageView.setTag(dataList.get(i));
						PicassoUtils.getInstance(getContext().getApplicationContext()).load(url)
								.placeholder(R.drawable.home_loading).resize(width, height).into(imageView);
						// 添加轮播指示图标
						ImageView dotView = new ImageView(getContext());
						// The first dot starts selected; later dots get 10px of left padding as
						// spacing.
						if (i == 0) {
							dotView.setImageResource(R.drawable.dot_icon_se);
						} else {
							dotView.setImageResource(R.drawable.dot_icon_de);
							dotView.setPadding(10, 0, 0, 0);
						}
						dotViewList.add(dotView);
						dotContainer.addView(dotView);
						// Auto-play pauses on finger down and resumes on release, or on cancel when
						// the pager takes the swipe. Returning false lets the click and pager swipe
						// still receive the event.
						imageView.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								int action = event.getAction();
								switch (action) {
								case MotionEvent.ACTION_DOWN:
									LogUtils.logV("ACTION_DOWN:");
									stopPlay();
									break;
								case MotionEvent.ACTION_UP:
								case MotionEvent.ACTION_CANCEL:
									startPlay();
									LogUtils.logV("ACTION_UP:");
									break;
								default:
									break;
								}
								return false;
							}
						});
						imageView.setOnClickListener(SlideShowView.this);
					}
					ViewPagerAdapter adapter = new ViewPagerAdapter();
					viewPager.setAdapter(adapter);
					viewPager.setCurrentItem(0);

					viewPager.setOnPageChangeListener(new PagerListener());
					// startPlay shuts down any timer from an earlier load, so a refresh leaves
					// only one running.
					startPlay();
				}
			} catch (Exception e) {
				// Parse or view errors are shown as a toast with the exception message.
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Shows a progress dialog during the request, then opens ShopActivity with the parsed Shop
	 * under the extra "shop". A null result or an exception opens nothing.
	 */
	static class ShopGetAsyncTask extends AsyncTask<JSONObject, Void, String> {
		private CustomDialog dialog;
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
			dialog.dismiss();
			LogUtils.logV("result=" + result);
			try {
				Shop shop = Shophelper.parser(result);
				LogUtils.logV("shop=" + shop);
				if (null != shop) {
					Intent intent = new Intent(context, ShopActivity.class);
					intent.putExtra("shop", shop);
					context.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	public class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

		}

	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// The near-endless count lets the pager scroll forward indefinitely over the few real
			// images.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Positions map to images by modulo: with 3 images, position 7 uses index 1. One
			// ImageView serves many positions, so it is first detached from the container, because
			// adding a view that already has a parent throws. destroyItem leaves views attached,
			// so this step does the removal.
			ImageView imageView = viewPagerList.get(position % viewPagerList.size());
			for (int i = 0; i < container.getChildCount(); i++) {
				View view = container.getChildAt(i);
				if (view == imageView) {
					container.removeView(view);
					break;
				}
			}
			container.addView(viewPagerList.get(position % viewPagerList.size()));
			return viewPagerList.get(position % viewPagerList.size());
		}

	}

	class PagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Maps the page to its item and highlights only that dot; for example, page 5 with 3
			// images selects dot 2.
			position = position % viewPagerList.size();
			for (int i = 0; i < dotViewList.size(); i++) {
				ImageView dot = dotViewList.get(i);
				if (i == position) {
					dot.setImageResource(R.drawable.dot_icon_se);
				} else {
					dot.setImageResource(R.drawable.dot_icon_de);
				}
			}

		}

	}

	@Override
	public void onClick(View v) {
		// Only image views built in onPostExecute use this listener, and each carries its
		// ScrollImage as its tag.
		ScrollImage imager = (ScrollImage) v.getTag();
		LogUtils.logV(imager.subject);
		// Type 2 loads the item's shop and type 3 its goods; other types do nothing on tap.
		switch (imager.type) {
		case 2:
			ShopGetAsyncTask shopTask = new ShopGetAsyncTask(getContext());
			shopTask.execute(Shophelper.submit("getShopInfo", imager.shopId));
			break;
		case 3:
			GoodsGetSyncTask task = new GoodsGetSyncTask(getContext());
			task.execute(GoodsHelper.submit("getGoodsInfo", imager.goods_id));
			break;
		default:
			break;
		}

	}

	/**
	 * Follows the same flow as ShopGetAsyncTask but for goods, opening GoodsDetailActivity with
	 * the extra "goods". Unlike it, an exception also shows a toast.
	 */
	static class GoodsGetSyncTask extends AsyncTask<JSONObject, Void, String> {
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
				Goods goods = GoodsHelper.parser(result);
				if (null != goods) {
					Intent intent = new Intent(context, GoodsDetailActivity.class);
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
