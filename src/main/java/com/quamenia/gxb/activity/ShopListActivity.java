/*
 * Lists the shops of one category, taking cat_id from the Intent, for the currently chosen area,
 * and loads them a page at a time through pull-to-refresh. Pulling down clears the list and
 * restarts at page 1. Pulling up requests the next page, and the loadFinish flag keeps two pull-up
 * requests from overlapping. Each successful page is appended to shopList and advances pages. The
 * area toggle opens a grid of areas for the city, taken from the application-wide cache or else
 * fetched by AreaDataGet, which then caches and saves them. Picking an area stores it in
 * preferences, empties the list and reloads through dataInit.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.Shop;
import com.quamenia.dao.CityDao;
import com.quamenia.datahelper.CityHelper;
import com.quamenia.datahelper.Shophelper;
import com.quamenia.gxb.adapter.AreaAdapter;
import com.quamenia.gxb.adapter.ShopListAdapter;
import com.quamenia.utils.LogUtils;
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

public class ShopListActivity extends BaseActivity {
	
	private ImageView iv_concel;
	private TextView title,cur_area;
	private CheckBox tv_area;
	private PullToRefreshListView listView;
	private ShopListAdapter adapter;
	private ArrayList<Shop> shopList;
	/**
	 * pages is the next page to request and starts at 1. cat_id defaults to 0 when the Intent
	 * lacks it.
	 */
	private int pages = 1,cat_id;
	/**
	 * loadFinish is false while a pull-up request is in flight, and both response callbacks reset
	 * it to true.
	 */
	private boolean loadFinish = true;
	private RelativeLayout area_container;
	private GridView gridView;
	private String area,cityName;
	/**
	 * map is the application's cache from city name to that city's area list.
	 */
	private ArrayMap<String, ArrayList<String>> map;
	private ArrayList<String> areaList;
	
	public void back(View view) {
		finish();

	}
	@Override
	public void initView() {
		pages = 1;
		area = PreferenceUtils.getInstance().getDstArea();
		iv_concel = (ImageView) findViewById(R.id.iv);
		cityName = PreferenceUtils.getInstance().getDstCity();
		shopList = new ArrayList<Shop>();
		title = (TextView) findViewById(R.id.title);
		tv_area = (CheckBox) findViewById(R.id.area);
		listView = (PullToRefreshListView) findViewById(R.id.list);
		cat_id = this.getIntent().getIntExtra("cat_id", 0);
		title.setText(this.getIntent().getStringExtra("title"));
		tv_area.setText(Tools.ellipsize(area,4));
		adapter = new ShopListAdapter(listView.getListView(),ShopListActivity.this,shopList);
		listView.setAdapter(adapter);
		// BOTH enables pulling in either direction, which routes to the two callbacks set in
		// registerListener.
		listView.setMode(Mode.BOTH);
		// Screens exactly 480 pixels wide cap the area label at 6 ems.
		if(this.getResources().getDisplayMetrics().widthPixels==480){
			tv_area.setMaxEms(6);
		}
		// The area toggle and the area panel both start hidden.
		tv_area.setVisibility(View.GONE);
		area_container = (RelativeLayout) findViewById(R.id.area_container);
		gridView = (GridView) findViewById(R.id.gridView);
		cur_area = (TextView) findViewById(R.id.curr_city);
		area_container.setVisibility(View.GONE);
		cur_area.setText("当前城市:"+PreferenceUtils.getInstance().getCurrentCity());
		
	}
	@Override
	protected void onDestroy() {
		// onSuccess checks shopList for null, so a response that arrives after this point is
		// dropped.
		shopList.clear();
		shopList = null;
		super.onDestroy();
	}
	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_shop_list);

	}

	@Override
	protected void registerListener() {
	listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				if(loadFinish){
					// The flag is cleared before the request is sent, so further pull-ups are
					// ignored until a callback sets it back.
					loadFinish = false;
					getData();
				}	
			}

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Pull-down does not check loadFinish; it empties the list and resets to page 1
				// before requesting.
				shopList.clear();
				adapter.notifyDataSetChanged();
				pages = 1;
				getData();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtils.logV("postition=="+position);
				// The row id, not position (which is only logged), is used as the index into
				// shopList.
				Shop shop = shopList.get((int) id);
				// A shop with is_open equal to 0 only shows a toast and is not opened.
				if(shop.is_open==0){
					Toast.makeText(getApplicationContext(), "该店铺临时关店了", Toast.LENGTH_LONG).show();
					
				}else {
					Intent intent = new Intent();
					intent.setClass(ShopListActivity.this, ShopActivity.class);
					intent.putExtra("shop", shop);
					startActivity(intent);
				}
				
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				area_container.setVisibility(View.GONE);
				Drawable drawable = getResources().getDrawable(R.drawable.shop_btn_area_de);
				tv_area.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
				// Choosing an area clears the stored location address, saves the area as the
				// destination area and sets the refresh flag. It then reloads from page 1 through
				// dataInit.
				PreferenceUtils.getInstance().setMyLocationAddress("");
				area = areaList.get(position);
				
				if(shopList!=null){
					shopList.clear();
					adapter.notifyDataSetChanged();
				}
				tv_area.setText(Tools.ellipsize(area,4));
				PreferenceUtils.getInstance().setRefresh(true);
				pages = 1;
				PreferenceUtils.getInstance().setDstArea(area);
				dataInit();
			}
		});
	
			iv_concel.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				area_container.setVisibility(View.GONE);
				Drawable drawable = getResources().getDrawable(R.drawable.shop_btn_area_de);
				tv_area.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			
				// Returning true consumes every touch on this view.
				return true;
			}
		});
			tv_area.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						Drawable drawable = getResources().getDrawable(R.drawable.shop_btn_area_se);
						tv_area.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
						area_container.setVisibility(View.VISIBLE);
						map = QuameNiaApplication.getInstance().getAreaList(); 
						// use cached areas for this city, otherwise fetch them
						if(map.containsKey(cityName)){
							// The cached list is changed in place, and the contains check puts
							// "全城" at index 0 only once across repeated openings.
							areaList = map.get(cityName);
							if(!areaList.contains("全城")){
								areaList.add(0, "全城");
							}
							AreaAdapter areaAdapter = new AreaAdapter(ShopListActivity.this,areaList);
							gridView.setAdapter(areaAdapter);
						}else {
							AreaDataGet getTask = new AreaDataGet();
							// On a cache miss, the request body comes from CityHelper.getArea()
							// and the list is filled when the task finishes.
							getTask.execute(CityHelper.getArea());						
						}
					
					}else {
						Drawable drawable = getResources().getDrawable(R.drawable.shop_btn_area_de);
						tv_area.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
						area_container.setVisibility(View.GONE);
						
					}
					
				}
			});
	
	}
	public void getData() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		// The body combines the method name, cat_id, the current page and the area, and is posted
		// as the form field jsonStr.
		JSONObject json = Shophelper.submit("getShopByCatId", cat_id, pages, area);
		params.addBodyParameter("jsonStr", json.toString());
		LogUtils.logV(json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/shopapp/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				// On failure pages is left unchanged, so the next pull-up asks for the same page
				// again.
				listView.onRefreshComplete();
				loadFinish = true;
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();				
				
			}
			@Override
			public void onSuccess(ResponseInfo<String> res) {
				loadFinish = true;
				listView.onRefreshComplete();
				LogUtils.logV(res.result);
				// A status other than 200 only ends the refresh animation; nothing is added.
				if(res.statusCode==200){
					try {
						if(shopList!=null){
							// pages advances only after parserList returns. If it throws, nothing
							// is added and the same page is requested next time.
							shopList.addAll(Shophelper.parserList(res.result));
							pages++;
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						// Only an exception with this exact message shows a toast; any other parse
						// failure is swallowed.
						if("没有更多".equals(e.getMessage())){
							Toast.makeText(getApplicationContext(), "没有了", Toast.LENGTH_SHORT).show();
						}
							
					}
				}
			}
		});
	}
	
	/**
	 * The loading dialog is shown on the UI thread, the POST runs in the background, and the
	 * result is bound back on the UI thread.
	 */
	class AreaDataGet extends AsyncTask<JSONObject,Void,String>{

		@Override
		protected void onPreExecute() {
			showDialog();
			loadingDialog.setMessage("正在获取区域数据..");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			return Tools.doHttpPost(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			dismiss();
			// An empty or null result shows a network error and returns early, skipping
			// super.onPostExecute.
			if(TextUtils.isEmpty(result)){
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
				return;
			}else {
				try {
					LogUtils.logV(result);
					// The parsed list is shown in the grid, cached under cityName so later
					// openings skip the fetch, and saved through CityDao. A failure here is only
					// printed.
					areaList = CityHelper.parserArea(result);
					if(!areaList.contains("全城")){
						areaList.add(0, "全城");
					}
					LogUtils.logV("size=="+areaList.size());
					AreaAdapter areaAdapter = new AreaAdapter(ShopListActivity.this,areaList);
					gridView.setAdapter(areaAdapter);
					QuameNiaApplication.getInstance().getAreaList().put(cityName, areaList);
					CityDao dao = new CityDao(ShopListActivity.this);
					dao.saveArea(areaList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}
			super.onPostExecute(result);
		}
		
	}
	@Override
	protected void dataInit() {
		// The area grid click handler also calls this after it clears the list and sets pages to
		// 1.
		listView.start();
	
	}

}
