/*
 * Lets the user search cities by name and pick one as the destination. initView copies the cached
 * city and hot-city lists from the application object and adds a text watcher that rebuilds the
 * shown rows on each edit. dataInit asks the server for both lists only when the cached city list
 * is empty, then parses, filters and sorts them and caches them back. Picking a row writes the
 * city's name, coordinates and code to preferences, returns RESULT_OK and closes the screen. A
 * failed request sets networkException, so the next touch on the list tries again.
 */
package com.quamenia.gxb.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.City;
import com.quamenia.datahelper.CityHelper;
import com.quamenia.gxb.adapter.SearchAdapter;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitySearchActivity extends BaseActivity {
	@ViewInject(R.id.navigation_title_bar)
	private TextView tv_title;
	@ViewInject(R.id.clear)
	private ImageView iv_clear;
	@ViewInject(R.id.content)
	private EditText et_search;
	@ViewInject(R.id.listview)
	private ListView listView;
	@ViewInject(R.id.navigation_btn_right)
	private Button btn_submit;
	private SearchAdapter adapter;
	/**
	 * Rows the adapter shows, filled in place by the text watcher and indexed directly by item
	 * clicks, so it must stay the same object the adapter was built with.
	 */
	private List<City> list;
	
	/**
	 * Non-hot cities, sorted by header after a fetch; a city whose cityCode is already in hotList
	 * is left out.
	 */
	private ArrayList<City> cityList;
	private ArrayList<City> hotList;
	/**
	 * setText("") fires the text watcher first, which matches every city because any name contains
	 * the empty string; the list.clear() after it is what leaves the results empty, so swapping
	 * the two would leave all cities shown.
	 */
	public void clear(View view){
		iv_clear.setVisibility(View.GONE);
		et_search.setText("");
		list.clear();
		adapter.notifyDataSetChanged();
	}
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return super.onTouchEvent(event);
	}
	@OnClick(R.id.navigation_btn_left)
	public void back(View view){
		this.finish();
	}
	/*
	 * (non-Javadoc)
	 * @see com.quamenia.gxb.activity.BaseActivity#setAfterContentView()
	 */
	@Override
	protected void setAfterContentView() {		
		
	}
	/*
	 * @see com.quamenia.gxb.activity.BaseActivity#setContentView()
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_city_search);		
	}
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.quamenia.gxb.activity.BaseActivity#initView()
	 */
	@Override
	protected void initView() {
		ViewUtils.inject(this);
		tv_title.setText("城市搜索");
		list=new ArrayList<City>();
		cityList=new ArrayList<City>();
		hotList=new ArrayList<City>();
		btn_submit.setVisibility(View.GONE);
		try
		{
			// Any exception is only printed and leaves the lists as far as they got; an empty
			// cityList makes dataInit fetch from the server.
			cityList.addAll(QuameNiaApplication.getInstance().getCityList());
			hotList.addAll(QuameNiaApplication.getInstance().getHotList());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		et_search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {
				// Matching uses the trimmed field text rather than s, so surrounding spaces are
				// ignored; it is a case-sensitive substring test on cityName.
				String str=et_search.getText().toString().trim();
				list.clear();
				adapter.notifyDataSetChanged();
				// cityList matches come first, then hot matches; the contains check, which relies
				// on City's equals, keeps a city found in both lists from being added twice.
				for(int i=0;i<cityList.size();i++){
					if(cityList.get(i).cityName.contains(str)&&!list.contains(cityList.get(i))){
						list.add(cityList.get(i));
					}
				}
				for(int i=0;i<hotList.size();i++){
					if(hotList.get(i).cityName.contains(str)&&!list.contains(hotList.get(i))){
						list.add(hotList.get(i));
					}
				}
				// An empty result was already shown by the notify before the loops.
				if(list.size()>0)
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only while the field holds text.
				if(TextUtils.isEmpty(s)){
					iv_clear.setVisibility(View.GONE);
				}else{
					iv_clear.setVisibility(View.VISIBLE);
				}
			}
		});
		iv_clear.setVisibility(View.GONE);
		// The adapter wraps list itself, so the in-place changes made by the watcher show up after
		// notifyDataSetChanged.
		adapter=new SearchAdapter(this, list);
		listView.setAdapter(adapter);
	}
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.quamenia.gxb.activity.BaseActivity#registerListener()
	 */
	@Override
	protected void registerListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is used as an index into list, the collection the adapter was built on.
				City city=list.get(position);
				LogUtils.logV("OnIemClickListener  "+ city.cityName);
				PreferenceUtils.getInstance().setDstCity(city.cityName);//dest城市
				PreferenceUtils.getInstance().setDstLat(city.center_lat);//dest纬度
				PreferenceUtils.getInstance().setDstLng(city.center_lng);//dest经度
				// Besides the chosen city, the area is reset to the whole city, the saved location
				// address is emptied and the refresh flag is set in preferences.
				PreferenceUtils.getInstance().setDstArea("全城");
				PreferenceUtils.getInstance().setCityCode(city.cityCode);//对应城市code
				PreferenceUtils.getInstance().setMyLocationAddress("");
				PreferenceUtils.getInstance().setRefresh(true);
				setResult(RESULT_OK);
				finish();				
			}		
		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// After a failed fetch, the first touch on the list clears the flag and calls
				// dataInit again; returning false lets the list handle the touch as usual.
				if(networkException){
					networkException=false;
					dataInit();
				}				
				return false;
			}
		});
	}
	/*
	 * 
	 * (non-Javadoc)
	 * @see com.quamenia.gxb.activity.BaseActivity#dataInit()
	 */
	private boolean networkException = false;//设置网络异常变量
	@Override
	protected void dataInit() {
		// Requests only when no cities are cached, so lists loaded earlier in the app are reused
		// without a request.
		if(cityList==null||cityList.size()==0)
		{
			cityGet(CityHelper.submit());
		}
		
	}
	/**
	 * Posts the request JSON as the jsonStr form field and shows a loading dialog that each
	 * callback dismisses. A response is parsed only with HTTP 200 and resultCode 1; its data field
	 * is a JSON string holding hot and city arrays.
	 */
	private void cityGet(JSONObject json){
		showDialog();
		loadingDialog.setMessage("正在初始化城市列表");
		HttpUtils httpUtils = new HttpUtils();
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("jsonStr", json.toString());
		System.out.println("request:" + json.toString());
		httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/app/API/receive.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException exception, String msg) {
				dismiss();
				// Read by the list's touch listener to retry.
				networkException = true;
				Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_LONG).show();								
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dismiss();
				int statusCode = responseInfo.statusCode;
				try {
					if (statusCode == 200) {
						JSONObject json = new JSONObject(responseInfo.result);
						int resultCode = json.getInt("resultCode");
						String data = json.getString("data");
						if (resultCode == 1) {
							//success
							boolean contains=false;
							JSONObject jo=new JSONObject(data);
							JSONArray hotArray=jo.getJSONArray("hot");//热门
							for(int i=0;i<hotArray.length();i++){
								City city=new City();
								JSONObject cityJson=new JSONObject(hotArray.getString(i));
								city.cityName=cityJson.getString("cityName");
								city.center_lat=cityJson.getDouble("center_lat");
								city.center_lng=cityJson.getDouble("center_lng");
								city.area=cityJson.getString("center_district");
								city.cityCode=cityJson.getString("cityCode");
								city.header=Tools.getHeader(city.cityName);
								hotList.add(city);
							}
							JSONArray cityArray=jo.getJSONArray("city");
							for(int i=0;i<cityArray.length();i++){
								City city=new City();
								JSONObject cityJson=new JSONObject(cityArray.getString(i));
								city.cityName=cityJson.getString("cityName");
								city.center_lat=cityJson.getDouble("center_lat");
								city.center_lng=cityJson.getDouble("center_lng");
								city.area=cityJson.getString("center_district");
								city.cityCode=cityJson.getString("cityCode");
								city.header=Tools.getHeader(city.cityName);
								// skip cities already present in the hot list
								for(int j=0;j<hotList.size();j++){
									if(hotList.get(j).cityCode.equals(city.cityCode)){
										contains=true;
										break;
									}
								}
								// contains is set by the scan above and reset here, so each city
								// starts from false; for example, hot codes A and B with city
								// codes B and C add only C to cityList.
								if(!contains){
									cityList.add(city);
								}else{
									contains=false;
								}
							}
						}
						// Runs on any HTTP 200 response, even when resultCode is not 1, so the
						// lists cached below are then whatever they already held.
						if(cityList.size()>0){
							Collections.sort(cityList, new Comparator<City>() {
								@Override
								public int compare(City lhs, City rhs) {
									return lhs.header.compareTo(rhs.header);
								}
							});
						}							
						// initView reads these on the next open, so dataInit then skips the
						// request.
						QuameNiaApplication.getInstance().setCityList(cityList);
						QuameNiaApplication.getInstance().setHotList(hotList);
					}					
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		});			
	}
}
