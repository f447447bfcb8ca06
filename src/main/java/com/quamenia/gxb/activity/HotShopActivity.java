/*
 * Shows a paged, pull-to-refresh list of shops for the area saved in preferences, fetched by POST
 * to the server's receive endpoint. initView builds the empty list and adapter and enables pulling
 * at both ends, and dataInit calls listView.start(). The refresh listener then drives getData:
 * pulling down clears the list and resets to page 1, and pulling up asks for the next page unless
 * a request is still out. Each parsed response is appended to shopList, which MyAdapter renders,
 * and tapping a row opens ShopActivity unless the shop is marked closed. All row images share one
 * Picasso tag, which is paused while the list scrolls and resumed when it goes idle.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.bean.Shop;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.BitmapFormation;
import com.quamenia.utils.PicassoUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

public class HotShopActivity extends BaseActivity {

	private PullToRefreshListView listView;
	/**
	 * Destination area read once in initView and sent with every page request.
	 */
	private String area;
	private ArrayList<Shop> shopList;
	private MyAdapter adapter;
	/**
	 * Next page to request. It advances only after a response parses, so a failed page is asked for
	 * again.
	 */
	private int pages = 1;
	/**
	 * Pixel size for row images, set whenever a row view is first inflated and used by every later
	 * Picasso resize; both always receive layoutParams.width.
	 */
	private int width;
	private int height;
	/**
	 * One shared Picasso tag, so the scroll listener can pause or resume every row image request
	 * together.
	 */
	private Object tag = new Object();

	/**
	 * Lets only one pull-up request be out at a time: cleared before getData and set true again in
	 * both callbacks. Pull-down does not check it.
	 */
	private boolean loadfinish = true;

	@Override
	protected void setAfterContentView() {
		
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_hot_shop);
	}

	@Override
	protected void registerListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id comes from MyAdapter.getItemId, which is the row's index in shopList, so
				// header rows added by the pull-to-refresh list do not shift the lookup the way
				// position would.
				Shop tempShop = shopList.get((int) id);

				// is_open 0 only shows a toast, and no screen is opened.
				if (tempShop.is_open == 0) {

					Toast.makeText(getApplicationContext(), "该店铺临时关店了",
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(HotShopActivity.this,
							ShopActivity.class);
					// The whole Shop object travels as an extra, so Shop must be Serializable or
					// Parcelable.
					intent.putExtra("shop", tempShop);
					startActivity(intent);
				}
			}
		});
		listView.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Image requests pause during touch scrolling or flinging and resume only when the
				// list is idle.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					PicassoUtils.getInstance(getApplicationContext())
							.resumeTag(tag);
					break;
				default:
					PicassoUtils.getInstance(getApplicationContext()).pauseTag(tag);
				break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (loadfinish) {
					loadfinish = false;
					getData();
				}

			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// shopList is null after onDestroy, so a late refresh skips the clear.
				if (shopList != null) {
					shopList.clear();
					adapter.notifyDataSetChanged();
				}
				// Reset before getData so the request is built with page 1.
				pages = 1;
				getData();

			}

		});
	}

	@Override
	public void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		ActivityManager.getInstance().pushActivity(this);
		area = PreferenceUtils.getInstance().getDstArea();
		shopList = new ArrayList<Shop>();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// Mode.BOTH enables both pull-down (reload) and pull-up (next page).
		listView.setMode(Mode.BOTH);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Nulling the list makes getCount return 0 and lets onSuccess skip a response that arrives
		// after destruction.
		shopList.clear();
		shopList = null;
		super.onDestroy();
	}

	@Override
	public void dataInit() {
		listView.start();
	}

	/**
	 * Sends the current page number and area as one jsonStr body parameter built by
	 * Shophelper.submit("hotShop", ...). pages is read here and changed only in onSuccess.
	 */
	private void getData() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");

		params.addBodyParameter("jsonStr",
				Shophelper.submit("hotShop", pages, area).toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/API/receive.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						dismiss();
						listView.onRefreshComplete();
						// Re-enables pull-up so the same page can be retried; pages is left
						// unchanged.
						loadfinish = true;
						Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The refresh indicator is hidden before parsing, so it also stops when
						// parsing throws.
						listView.onRefreshComplete();
						loadfinish = true;
						
						try {
							if (shopList != null) {
								// If parserList throws, nothing is appended and pages does not
								// advance. For example, when page 3 fails, the next pull-up asks
								// for page 3 again.
								shopList.addAll(Shophelper.parserList(responseInfo.result));
								adapter.notifyDataSetChanged();
								pages += 1;
							}
						} catch (Exception e) {
							// Only the exception message "没有更多" produces a toast; any other parse
							// failure is silent.
							if ("没有更多".equals(e.getMessage())) {
								Toast.makeText(getApplicationContext(), "没有了", Toast.LENGTH_SHORT)
										.show();
							}
						}

					}
				});
	}

	/**
	 * Reads shopList directly, so every change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shopList == null ? 0 : shopList.size();
		}

		@Override
		public Object getItem(int position) {
			return shopList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returning position here is what onItemClick relies on as its shopList index.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only newly inflated rows look up their views and size the image; recycled rows reuse
			// the ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.shop_collect_layout, null);
				holder = new ViewHolder();
				holder.shop_image = (ImageView) convertView
						.findViewById(R.id.image);
				holder.shop_name = (TextView) convertView.findViewById(R.id.name);
				holder.shop_dis = (TextView) convertView.findViewById(R.id.dis);
				holder.shop_address = (TextView) convertView
						.findViewById(R.id.address);
				holder.is_new = (ImageView) convertView.findViewById(R.id.is_new);
				holder.is_limit = (ImageView) convertView
						.findViewById(R.id.is_limit);
				holder.is_recommend = (ImageView) convertView
						.findViewById(R.id.is_recommend);
				holder.is_hot = (ImageView) convertView.findViewById(R.id.is_hot);
				holder.tv_new = (TextView) convertView.findViewById(R.id.has_new);
				holder.tv_discount = (TextView) convertView
						.findViewById(R.id.discount);

				ViewGroup.LayoutParams layoutParams = holder.shop_image.getLayoutParams();
				if (Tools.isSpecialPhone(getApplicationContext())) {
					// The image is sized as a square fraction of the screen width: on a
					// 1080-pixel-wide screen, round(0.26666668 × 1080) = 288 pixels.
					layoutParams.height = Math.round(0.26666668f
							* getResources().getDisplayMetrics().widthPixels);
					layoutParams.width = Math.round(0.26666668f
							* getResources().getDisplayMetrics().widthPixels);
					height = width = layoutParams.width;// 获取控件的宽高
				} else {
					// Here the size comes from the placeholder drawable, but the height field is
					// set from the width, so Picasso's resize is always square even if
					// layoutParams.height differs.
					layoutParams.height = Tools.getHeight(
							R.drawable.home_search_picture_loaing,
							getApplicationContext());
					layoutParams.width = Tools.getWidth(
							R.drawable.home_search_picture_loaing,
							getApplicationContext());
					height = width = layoutParams.width;
				}
				holder.shop_image.setLayoutParams(layoutParams);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Shop shop = shopList.get(position);
			// ----------------地址信息
			holder.shop_address.setText(shop.shopAddressProvince
					+ shop.shopAddressCity + shop.shopAddressArea + shop.address);
			// 店名
			holder.shop_name.setText(shop.shop_name);
			// ----------------距离信息--换算成公里
			if (shop.distance / 1000d > 1) {
				holder.shop_dis
						.setText(Tools.formatDistance(shop.distance / 1000d)
								+ "km");
			} else {
				holder.shop_dis.setText(Tools.formatDistance(shop.distance)
						+ "m");
			}

			// INVISIBLE rather than GONE keeps the label's space in the row.
			if (!TextUtils.isEmpty(shop.update)
					&& shop.update.equals("1")) {
				holder.tv_new.setVisibility(View.VISIBLE);
			} else {
				holder.tv_new.setVisibility(View.INVISIBLE);
			}

			// The discount is boxed into the view's tag and read back below as a Double. The first
			// block cannot hide every case, so the second block settles visibility on recycled
			// rows. The badge stays visible only when is_promotion is 1 and the discount is
			// neither 10.0 nor 0.0. For example, 8.5 shows "全场8.5折起", while 10.0 sets the text and
			// then hides it.
			holder.tv_discount.setTag(shop.discount);
			if (shop.is_promotion == 1) {
				holder.tv_discount.setVisibility(View.VISIBLE);
				holder.tv_discount.setText("全场" + shop.discount + "折起");
			} else if (shop.discount == 10.0) {
				holder.tv_discount.setVisibility(View.GONE);
			}

			if (((Double) holder.tv_discount.getTag()) == 10.0) {
				holder.tv_discount.setVisibility(View.GONE);
			} else if (((Double) holder.tv_discount.getTag()) == 0.0) {
				holder.tv_discount.setVisibility(View.GONE);
			} else if (shop.is_promotion == 0) {
				holder.tv_discount.setVisibility(View.GONE);
			}

			// 加载图片
			PicassoUtils.getInstance(getApplicationContext())
					.load(shop.url[0])
					.tag(tag)
					.placeholder(R.drawable.home_search_picture_loaing)
					.error(R.drawable.home_search_picture_loaing)
					.transform(
							new BitmapFormation(shop.url[0], width,
									height)).resize(width, height)
					.centerCrop().into(holder.shop_image);
			// new
			holder.is_new.setVisibility(shop.is_new == 1 ? View.VISIBLE
					: View.GONE);
			// 折扣
			holder.is_limit.setVisibility(shop.is_promotion == 1 ? View.VISIBLE
					: View.GONE);
			// 推荐
			holder.is_recommend
					.setVisibility(shop.is_recommand == 1 ? View.VISIBLE
							: View.GONE);
			// 热门
			holder.is_hot.setVisibility(shop.is_hot == 1 ? View.VISIBLE
					: View.GONE);
			return convertView;
		}
	}

	/**
	 * Caches one row's view lookups in the row's tag so getView avoids findViewById on recycled
	 * rows.
	 */
	class ViewHolder {
		ImageView shop_image;
		TextView shop_name;
		TextView shop_dis;
		TextView shop_address;
		ImageView is_new;
		ImageView is_limit;
		ImageView is_recommend, is_hot;
		TextView tv_new;
		TextView tv_discount;
	}

}
