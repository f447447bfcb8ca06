/*
 * Shows a pull-to-refresh grid of recommended goods for the area saved in preferences, and opens a
 * detail screen for a tapped item. initView builds the list, adapter and refresh listener. Pulling
 * down empties the list and requests page 1; pulling up requests the current page. getData posts
 * each request and, on success, appends the parsed goods and advances the page counter. The
 * adapter renders the shared goodsList, giving items with an active promotion a countdown that
 * falls back to the regular price when it stops.
 */
package com.quamenia.gxb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Goods;
import com.quamenia.datahelper.GoodsHelper;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.TimeLimitLayout;
import com.quamenia.view.TimeLimitLayout.OnStopListener;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * 推荐商品列表
 */
public class GoodsRecommendActivity extends BaseActivity{
	
	private PullToRefreshGridView gridView;
	/**
	 * Next page to request: reset to 1 on pull-down and raised only after a response parses
	 * without error.
	 */
	private int pages = 1;
	/**
	 * Shared by the adapter, the click listener and the network callback; onDestroy sets it to
	 * null, which is why onSuccess checks for null before adding.
	 */
	private ArrayList<Goods> goodsList;
	private GridViewAdapter adapter;
	private String area;
	/**
	 * Image target size, set when a row is first inflated and then used by Picasso's resize for
	 * every row.
	 */
	private int width, height;
	private boolean loadfinish = true;
	
	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_goods_recommend);
	}

	@Override
	protected void registerListener() {
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes goodsList directly, the same list the adapter shows;
				// passing the Goods as an extra requires it to be Serializable or Parcelable.
				Goods goods = goodsList.get(position);
				Intent it = new Intent(GoodsRecommendActivity.this, GoodsDetailActivity.class);
				it.putExtra("goods", goods);
				startActivity(it);
			}
		});
	}

	@Override
	protected void dataInit() {
		gridView.start();
	}

	@Override
	public void initView() {
		gridView = (PullToRefreshGridView) findViewById(R.id.list);
		
		ActivityManager.getInstance().pushActivity(this);
		
		goodsList = new ArrayList<Goods>();
		area = PreferenceUtils.getInstance().getDstArea();
		adapter = new GridViewAdapter();
		gridView.setAdapter(adapter);
		gridView.setMode(Mode.BOTH);
		gridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				if (loadfinish) {
					getData(GoodsHelper.submit("getRecommend", pages, area));
				}
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Clearing and notifying first empties the grid at once, so old rows are not shown
				// while page 1 loads again.
				if (goodsList != null) {
					goodsList.clear();
					adapter.notifyDataSetChanged();
				}
				pages = 1;
				getData(GoodsHelper.submit("getRecommend", pages, area));
			}
		});
	}
	
	public void back(View v){
		finish();
	}
	
	@Override
	protected void onDestroy() {
		goodsList.clear();
		goodsList = null;
		System.gc();
		super.onDestroy();
	}
	
	public class GridViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return goodsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.goods_recommand_adapter, null);
				holder.goods_image = (ImageView) convertView.findViewById(R.id.image);
				holder.tv_dis = (TextView) convertView.findViewById(R.id.distance);
				holder.tv_name = (TextView) convertView.findViewById(R.id.name);
				holder.tv_old = (TextView) convertView.findViewById(R.id.old_price);
				holder.tv_pro = (TextView) convertView.findViewById(R.id.pro_price);
				holder.time = (TimeLimitLayout) convertView.findViewById(R.id.time);
				if (Tools.isSpecialPhone(getApplicationContext())) {
					// Square image of half the screen width minus 20 px, so a 1080 px wide screen
					// gives 520 x 520.
					int w = (getResources().getDisplayMetrics().widthPixels)/2 - 20;
					LayoutParams params = holder.goods_image.getLayoutParams();
					height = w;
					width = w;
					params.height = w;
					holder.goods_image.setLayoutParams(params);
				}else{
					// The placeholder's width is used for both sides of the resize, while the
					// view's height comes from Tools.getHeight.
					LayoutParams params = holder.goods_image.getLayoutParams();
					width = height = 
							Tools.getWidth(R.drawable.waiter_pic_loading, GoodsRecommendActivity.this);
					params.height = Tools.getHeight(R.drawable.waiter_pic_loading, GoodsRecommendActivity.this);
					holder.goods_image.setLayoutParams(params);
				}
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final Goods goods = goodsList.get(position);
			PicassoUtils.getInstance(GoodsRecommendActivity.this)
			.load(goods.url[0])
			.placeholder(R.drawable.waiter_pic_loading)
			.error(R.drawable.waiter_pic_loading)
			.resize(width, height)
			.centerCrop()
			.into(holder.goods_image);
			// The distance is treated as metres: only values that exceed 1 after dividing by 1000
			// are shown as kilometres.
			if (goods.distance/1000 > 1) {
				holder.tv_dis.setText(Tools.formatDistance(goods.distance/1000)+"km");
			}else{
				holder.tv_dis.setText(Tools.formatDistance(goods.distance)+"m");
			}
			holder.tv_name.setText(goods.goods_name);
			if (goods.is_promotion == 1) {
				// Long.valueOf throws on null or non-numeric strings, so a
				// promotion item needs numeric times.
				long end_time = Long.valueOf(goods.end_time);
				long start_time = Long.valueOf(goods.start_time);
				Date d = new Date();
				// Current time in seconds, so start_time and end_time are compared as epoch
				// seconds.
				long currents = d.getTime()/1000;
				
				// Promotion already started: show the promotion price, the struck-out original
				// price and a countdown to end_time.
				if (start_time <= currents) {
					holder.tv_pro.setText("￥"+Tools.formatPrice(goods.promotion_price));
					holder.tv_old.setText("￥"+Tools.formatPrice(goods.goods_price));
					holder.tv_old.setVisibility(View.VISIBLE);
					// OR-ing in the strike-through flag keeps the paint's other flags.
					holder.tv_old.getPaint().setFlags(holder.tv_old.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setTimes(end_time);
					holder.time.post(holder.time);
					// Final copies of the holder and the goods let the anonymous listener reach
					// them after getView returns.
					final ViewHolder holder1 = holder;
					holder.time.setOnStopListener(new OnStopListener() {
						
						@Override
						public void stop(boolean stop) {
							// When the countdown ends, the row shows the regular price; tv_old
							// becomes INVISIBLE rather than GONE, so it keeps its space.
							if (stop) {
								holder1.time.setVisibility(View.GONE);
								holder1.time.removeCallbacks(null);
								holder1.tv_old.setVisibility(View.INVISIBLE);
								holder1.tv_pro.setText("￥"+Tools.formatPrice(goods.goods_price));
							}
						}
					});
				} else {
					// Not started yet: the plain price, as for goods without a promotion. A recycled
					// row's countdown no longer reports to the previous item's listener.
					holder.tv_old.setVisibility(View.GONE);
					holder.tv_pro.setText("￥"+goods.goods_price);
					holder.time.setVisibility(View.GONE);
					holder.time.setOnStopListener(null);
				}
			}else{
				holder.tv_old.setVisibility(View.GONE);
				holder.tv_pro.setText("￥"+goods.goods_price);
				holder.time.setVisibility(View.GONE);
				holder.time.setOnStopListener(null);
			}
			// The stop listener sets tv_old to INVISIBLE; if that has already happened, the
			// countdown stays hidden.
			if (holder.tv_old.getVisibility() == View.INVISIBLE) {
				holder.time.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Caches a row's child views so findViewById runs once per inflated row, not on every
		 * bind.
		 */
		class ViewHolder{
			ImageView goods_image;
			TextView tv_dis;
			TextView tv_distance;
			TextView tv_name;
			TextView tv_old;
			TextView tv_pro;
			TimeLimitLayout time;
		}
	}
	
	/**
	 * Sends the request JSON as a single form field, jsonStr, in a POST to the server endpoint.
	 */
	public void getData(JSONObject json){
		HttpUtils utils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", json.toString());
		System.out.println(json.toString());
		// Both callbacks set loadfinish and end the refresh animation, so the grid never stays
		// stuck in the refreshing state.
		utils.send(HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				dismiss();
				loadfinish = true;
				gridView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				gridView.onRefreshComplete();
				loadfinish = true;
				// A response whose status is not 200 only ends the refresh; the list and page
				// number stay unchanged.
				if (responseInfo.statusCode == 200) {
					try {
						if (goodsList != null) {
							goodsList.addAll(GoodsHelper.listParser(responseInfo.result));
						}
						adapter.notifyDataSetChanged();
						// The page advances only after a parse succeeds, so a page that fails is
						// requested again on the next pull-up.
						pages +=1;
					} catch (Exception e) {
						// listParser reports the end of the data by throwing an exception with
						// this exact message; any other exception is dropped without notice.
						if ("没有更多".equals(e.getMessage())) {
							Toast.makeText(getApplicationContext(), "没有了", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

}
