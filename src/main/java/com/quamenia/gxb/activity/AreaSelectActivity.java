/*
 * Shows the destination city held in preferences and a grid of its areas. The areas come from an
 * app-wide map of city name to area list, or from the server when that map has none. onResume
 * re-reads the city, drops the previous areaList and calls gridView.start(); the pull-down handler
 * calls getData. getData shows cached areas or calls AreaGet, which parses the reply, shows it and
 * stores it in the cache. The right-hand button copies the current located position into the
 * destination preferences and closes the screen.
 */
package com.quamenia.gxb.activity;

import com.quamenia.utils.Tools;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.datahelper.CityHelper;
import com.quamenia.gxb.adapter.AreaAdapter;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.handmark.pulltorefresh.library.Mode;
import com.handmark.pulltorefresh.library.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

public class AreaSelectActivity extends BaseActivity {

	private Button btn_submit;
	private TextView tv_cur;
	private ImageView iv_back;
	private PullToRefreshGridView gridView;
	private AreaAdapter areaAdapter;
	private String cityName;
	/** 根据城市选择区域名称 */
	private ArrayList<String> areaList;
	private ArrayMap<String, ArrayList<String>> map;
	private static final int REQUEST_REFRESH = 100;
	private TextView tv_title;

	@Override
	protected void setAfterContentView() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_area_select);
	}

	@Override
	protected void initView() {
		gridView = (PullToRefreshGridView) findViewById(R.id.gridView);
		tv_cur = (TextView) findViewById(R.id.curr_city);
		tv_title = (TextView) findViewById(R.id.navigation_title_bar);
		btn_submit = (Button) findViewById(R.id.navigation_btn_right);
		iv_back = (ImageView) findViewById(R.id.back);
		
		tv_title.setText("切换地址");
		btn_submit.setText("定位");
		gridView.setMode(Mode.PULL_FROM_START);
	}

	/**
	 * Opens CityActivity; on return, onResume re-reads the destination city from preferences.
	 */
	public void change(View v) {
		Intent intent = new Intent(this, CityActivity.class);
		this.startActivityForResult(intent, REQUEST_REFRESH);
	}

	@Override
	protected void registerListener() {
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 定位操作
				// Copies city, area, coordinates and address from the current-location preferences
				// into the destination ones and sets the refresh flag before finishing.
				String city = PreferenceUtils.getInstance().getCurrentCity();
				String area = PreferenceUtils.getInstance().getUserArea();
				String address = PreferenceUtils.getInstance().getAddress();
				double lat = PreferenceUtils.getInstance().getLat();
				double lng = PreferenceUtils.getInstance().getLng();
				PreferenceUtils.getInstance().setDstCity(city);
				PreferenceUtils.getInstance().setDstArea(area);
				PreferenceUtils.getInstance().setDstLat(lat);
				PreferenceUtils.getInstance().setDstLng(lng);
				PreferenceUtils.getInstance().setMyLocationAddress(address);
				PreferenceUtils.getInstance().setRefresh(true);
				finish();// 中止该页面
			}
		});
		gridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				getData();
			}
		});
	}

	@Override
	protected void dataInit() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so a destination city changed elsewhere is shown.
		cityName = PreferenceUtils.getInstance().getDstCity();
		tv_cur.setText(cityName);
		map = QuameNiaApplication.getInstance().getAreaList();
		// The old list is emptied and the adapter notified before areaList is dropped, so the grid
		// stops showing the previous city's areas.
		if(areaList != null){
			areaList.clear();
			if(areaAdapter != null){
				areaAdapter.notifyDataSetChanged();
			}
		}
		areaList = null;
		gridView.start();
	}

	public void getData() {
		// A cached non-empty list is shown at once and the pull indicator ended here. A missing
		// key or a null or empty entry falls through to AreaGet, which ends the indicator in its
		// callbacks.
		if (map.containsKey(cityName)) {
			areaList = map.get(cityName);
			if (areaList != null && !areaList.isEmpty()) {
				areaAdapter = new AreaAdapter(this, areaList);
				gridView.setAdapter(areaAdapter);
				gridView.onRefreshComplete();
			} else if (areaList == null || areaList.isEmpty()) {
				AreaGet();
			}
		} else {
			AreaGet();
		}
	}

	private void AreaGet() {
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("jsonStr", CityHelper.getArea().toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				gridView.onRefreshComplete();
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				gridView.onRefreshComplete();
				if (responseInfo.statusCode == 200) {
					try {
						LogUtils.logV(responseInfo.result);
						areaList = CityHelper.parserArea(responseInfo.result);
						// A null parse result becomes an empty list, which is cached too; the next
						// getData for that city sees it empty and fetches again.
						if(areaList == null){
							areaList = new ArrayList<String>();
						}
						// The cache key is re-read from preferences when the reply arrives, not
						// taken from the cityName field.
						String cityName = PreferenceUtils.getInstance().getDstCity();
						areaAdapter = new AreaAdapter(AreaSelectActivity.this, areaList);
						gridView.setAdapter(areaAdapter);
						QuameNiaApplication.getInstance().getAreaList().put(cityName, areaList);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
