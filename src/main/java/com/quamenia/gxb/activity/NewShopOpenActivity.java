/*
 * Shows a paged, pull-to-refresh list of shops for the area saved in preferences, and opens a shop
 * when its row is tapped. Pulling down clears the list and reloads from page 1. Pulling up asks
 * for the next page, and loadfinish keeps a second pull-up from starting while a request is still
 * running. getData posts the page and area to the server, and its callbacks append the parsed
 * shops to shopList, which MyAdapter draws. The page counter only moves forward after a successful
 * parse.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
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

import org.json.JSONObject;

public class NewShopOpenActivity extends BaseActivity {

	private PullToRefreshListView listView;
	/**
	 * Next page to request: it is reset to 1 on pull-down and goes up by one after each page is
	 * parsed.
	 */
	private int pages = 1;
	private ArrayList<Shop> shopList;
	private MyAdapter adapter;
	private String area;
	/**
	 * Image size in pixels for every row. It is set when the first row view is inflated and then
	 * reused for each image load.
	 */
	private int width;
	private int height;
	/**
	 * Set to false when a pull-up load starts, and back to true in both the failure and success
	 * callbacks.
	 */
	private boolean loadfinish = true;

	@Override
	public void initView() {
		listView = (PullToRefreshListView) findViewById(R.id.list);
		ActivityManager.getInstance().pushActivity(NewShopOpenActivity.this);
		// The area is read once here, so a later change in preferences only takes effect when the
		// activity is recreated.
		area = PreferenceUtils.getInstance().getDstArea();
		shopList = new ArrayList<Shop>();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		// BOTH turns on both gestures: pull-down refreshes and pull-up loads more.
		listView.setMode(Mode.BOTH);
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// The list is set to null after clearing, so getCount and the pull-down handler check for
		// null before using it.
		shopList.clear();
		shopList = null;
		super.onDestroy();
	}

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_new_shop_open);

	}

	@Override
	protected void registerListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id comes from getItemId, which is the data index. So it still points at the
				// right shop even though the pull-to-refresh list adds a header row that shifts
				// position.
				Shop shop = shopList.get((int) id);
				// A shop with is_open equal to 0 is not opened; only a toast is shown.
				if (shop.is_open == 0) {
					Toast.makeText(getApplicationContext(), "该店铺临时关店了", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(NewShopOpenActivity.this, ShopActivity.class);
					intent.putExtra("shop", shop);
					startActivity(intent);
				}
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
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The list is cleared and the adapter told before the reload, so old rows are gone
				// while the first page is loading.
				if (shopList != null) {
					shopList.clear();
					adapter.notifyDataSetChanged();
				}
				pages = 1;
				getData();
			}
		});
	}

	@Override
	protected void dataInit() {
		listView.start();
	}

	public void getData(){
		// The transaction name, page and area are packed into one JSON object, which is sent as
		// the single form field jsonStr.
		JSONObject jsonObject = Shophelper.submit("getNewShopList",pages,area);
		HttpUtils httpUtils = new HttpUtils();
		RequestParams requestParams = new RequestParams("UTF-8");
		requestParams.addBodyParameter("jsonStr", jsonObject.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", requestParams,new RequestCallBack<String>() {
			
			@Override
			public void onFailure(HttpException e, String msg) {
				loadfinish = true;
				listView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> res) {
				loadfinish = true;
				listView.onRefreshComplete();
				// Any other status counts as success but leaves the list and the page number
				// unchanged.
				if(res.statusCode == 200){
					try {
						shopList.addAll(Shophelper.parserList(res.result));
						adapter.notifyDataSetChanged();
						// The page number only moves forward when parsing worked, so a failed or
						// empty page is asked for again on the next pull-up.
						pages ++;
					} catch (Exception e) {
						// The parser signals the end of the data with an exception carrying this
						// message. Any other parse error is dropped without a message.
						if("没有更多".equals(e.getMessage())){
							Toast.makeText(getApplicationContext(), "没有了", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.shop_collect_layout, null);
				holder = new ViewHolder();
				holder.shop_image = (ImageView) convertView.findViewById(R.id.image);
				holder.shop_name = (TextView) convertView.findViewById(R.id.name);
				holder.shop_dis = (TextView) convertView.findViewById(R.id.dis);
				holder.shop_address = (TextView) convertView.findViewById(R.id.address);
				holder.is_new = (ImageView) convertView.findViewById(R.id.is_new);
				holder.is_limit = (ImageView) convertView.findViewById(R.id.is_limit);
				holder.is_recommend = (ImageView) convertView.findViewById(R.id.is_recommend);
				holder.is_hot = (ImageView) convertView.findViewById(R.id.is_hot);
				holder.tv_new = (TextView) convertView.findViewById(R.id.has_new);
				holder.tv_discount = (TextView) convertView.findViewById(R.id.discount);

				ViewGroup.LayoutParams params = holder.shop_image.getLayoutParams();
				if (Tools.isSpecialPhone(getApplicationContext())) {
					// The image is a square about 27% of the screen width. For example, on a
					// 1080-pixel-wide screen it is Math.round(288.00001) = 288.
					params.height = Math.round(0.26666668F * getResources().getDisplayMetrics().widthPixels);
					params.width = Math.round(0.26666668F * getResources().getDisplayMetrics().widthPixels);
					width = params.width;
					// Height is copied from width in both branches, so the image is always loaded
					// as a square.
					height = width;
				} else {
					params.height = Tools.getHeight(R.drawable.home_search_picture_loaing, getApplicationContext());
					params.width = Tools.getWidth(R.drawable.home_search_picture_loaing, getApplicationContext());
					width = params.width;
					height = width;
				}
				holder.shop_image.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Shop item = shopList.get(position);
			holder.shop_address.setText(item.shopAddressProvince + item.shopAddressCity + item.shopAddressArea + item.address);
			holder.shop_name.setText(item.shop_name);
			// Distance is compared after dividing by 1000. For example, 2500 shows
			// formatDistance(2.5) plus km, while 800 shows formatDistance(800) plus m.
			if((item.distance / 1000.0) > 1.0){
				holder.shop_dis.setText(Tools.formatDistance(item.distance / 1000.0) + "km");
			}else {
				holder.shop_dis.setText(Tools.formatDistance(item.distance) + "m");
			}
			if(!TextUtils.isEmpty(item.update) && item.update.equals("1")){
				holder.tv_new.setVisibility(View.VISIBLE);
			} else {
				holder.tv_new.setVisibility(View.INVISIBLE);
			}
			
			// The discount is stored as the tag so the check below can read it back as a Double.
			holder.tv_discount.setTag(item.discount);
			// For example, discount 8.5 with is_promotion 1 shows 全场8.5折起.
			if(item.discount>0 && item.discount <10 && item.is_promotion == 1){
				holder.tv_discount.setVisibility(View.VISIBLE);
				holder.tv_discount.setText("全场"+item.discount+"折起");
			}else if(item.discount == 10){
				holder.tv_discount.setVisibility(View.GONE);
			} 
			
			// This second check hides the label when the discount is 0 or 10, or when there is no
			// promotion, whatever the branch above did.
			if((Double)holder.tv_discount.getTag() == 10 || (Double)holder.tv_discount.getTag() == 0 || item.is_promotion == 0){
				holder.tv_discount.setVisibility(View.GONE);
			}
			
			
			// Only the first URL is loaded. It is resized and centre-cropped to the shared width
			// and height, with the loading drawable as both placeholder and error image.
			PicassoUtils.getInstance(getApplicationContext()).load(item.url[0]).placeholder(R.drawable.home_search_picture_loaing)
			.error(R.drawable.home_search_picture_loaing).transform(new BitmapFormation(item.url[0],width, height))
			.resize(width, height).centerCrop().into(holder.shop_image);

			holder.is_new.setVisibility(item.is_new == 1 ? View.VISIBLE : View.GONE);
			holder.is_limit.setVisibility((item.is_promotion == 1) ? View.VISIBLE : View.GONE);
			holder.is_recommend.setVisibility(item.is_recommand == 1 ? View.VISIBLE : View.GONE);
			holder.is_hot.setVisibility(item.is_hot == 1 ? View.VISIBLE : View.GONE);
			return convertView;
		}

	}

	class ViewHolder {
		ImageView shop_image;
		TextView shop_name;
		TextView shop_dis;
		TextView shop_address;
		ImageView is_new;
		ImageView is_limit;
		ImageView is_recommend;
		ImageView is_hot;
		TextView tv_new;
		TextView tv_discount;
	}
}
