/*
 * City picker: a pull-to-refresh list of all cities with a side letter bar, topped by a header
 * holding a search box and a grid of hot cities. When the application-wide cache is filled, the
 * lists come from it. Otherwise they come from getCity, which the pull-down handler calls; it
 * fills hotList and cityList, caches both and enables search. Picking a city in either view writes
 * the destination city, coordinates, area and city code to PreferenceUtils, sets a refresh flag
 * and closes the screen.
 */
package com.quamenia.gxb.activity;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.application.QuameNiaApplication;
import com.quamenia.bean.City;
import com.quamenia.datahelper.CityHelper;
import com.quamenia.gxb.adapter.CityAdapter;
import com.quamenia.gxb.adapter.HotCityAdapter;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.quamenia.utils.Tools;
import com.quamenia.view.ExpandGridView;
import com.quamenia.view.HeaderBar;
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
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityActivity extends BaseActivity {

    /**
     * Request code for the search screen. onActivityResult ignores it and acts on the result code
     * alone.
     */
    private static final int REQUEST_FINISH = 1;
    private ArrayList<City> cityList;
    private PullToRefreshListView listView;

    private CityAdapter cityAdapter;
    private HeaderBar cityBar;
    private TextView tv_header;
    private ExpandGridView gridView;

    private EditText et_search;

    private HotCityAdapter hotAdapter;
    private ArrayList<City> hotList;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_city);
    }

    @Override
    protected void setAfterContentView() {

    }

    @Override
    public void initView() {

        tv_header = (TextView) findViewById(R.id.header);
        cityList = new ArrayList<>();
        hotList = new ArrayList<>();

        listView = (PullToRefreshListView) findViewById(R.id.listView);
        cityBar = (HeaderBar) findViewById(R.id.sideBar);

        // The header is added before any adapter is set, because ListView before Android 4.4
        // rejects headers added after setAdapter.
        listView.getListView().addHeaderView(headerView());

        cityAdapter = new CityAdapter(this,cityList);
        listView.setAdapter(cityAdapter);

        cityBar.setListView(listView.getListView());

        listView.setMode(Mode.PULL_FROM_START);

        tv_header.setVisibility(View.GONE);

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning with no cities loaded, dataInit runs again.
        if(cityList == null || cityList.size() == 0){
            dataInit();
        }
    }

    private View headerView(){
        View view = getLayoutInflater().inflate(R.layout.city_header_view,null);
        et_search = (EditText) view.findViewById(R.id.content);

        gridView = (ExpandGridView) view.findViewById(R.id.gridView);

        // the search box only opens the search screen; it stays disabled until the list is loaded
        et_search.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the down event opens the search screen. Returning true consumes every
                // touch, so touching does not focus the field.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    Intent intent = new Intent(getApplicationContext(),CitySearchActivity.class);
                    startActivityForResult(intent,REQUEST_FINISH);
                }

                return true;
            }
        });

        et_search.setEnabled(false);

        return view;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the search screen closes this picker as well; any other result code
        // leaves it open.
        if(resultCode == RESULT_OK){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void registerListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row id, not the position, indexes cityList, so the header rows above the
                // cities are not counted. This relies on the adapter's item ids being cityList
                // indexes.
                City city = cityList.get((int) id);
                PreferenceUtils.getInstance().setDstCity(city.cityName);
                PreferenceUtils.getInstance().setDstLat(city.center_lat);
                PreferenceUtils.getInstance().setDstLng(city.center_lng);
                // The area resets to the whole-city value. The refresh flag is set and the stored
                // location address cleared on every pick.
                PreferenceUtils.getInstance().setDstArea("全城");
                PreferenceUtils.getInstance().setCityCode(city.cityCode);

                PreferenceUtils.getInstance().setRefresh(true);
                PreferenceUtils.getInstance().setMyLocationAddress("");

                finish();

            }
        });
        // Writes the same preferences as a list pick.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid item id is used as the index into hotList.
                City city = hotList.get((int) id);
                PreferenceUtils.getInstance().setDstCity(city.cityName);
                PreferenceUtils.getInstance().setDstLat(city.center_lat);
                PreferenceUtils.getInstance().setDstLng(city.center_lng);
                PreferenceUtils.getInstance().setDstArea("全城");
                PreferenceUtils.getInstance().setCityCode(city.cityCode);

                PreferenceUtils.getInstance().setRefresh(true);
                PreferenceUtils.getInstance().setMyLocationAddress("");

                finish();
            }
        });
        listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // getCity appends to both lists, so they are emptied and their adapters notified
                // before the request. Without this, each refresh would show every city twice.
                cityList.clear();
                hotList.clear();

                if(cityAdapter != null){
                    cityAdapter.notifyDataSetChanged();
                }

                if(hotAdapter != null){
                    hotAdapter.notifyDataSetChanged();
                }

                getCity(CityHelper.submit());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });
    }

    @Override
    protected void dataInit() {


        // The cached lists are copied in and new adapters built, so no request is made. The search
        // box is enabled here or after a successful getCity.
        if(QuameNiaApplication.getInstance().getCityList() != null && QuameNiaApplication.getInstance().getCityList().size() > 0){
            cityList.addAll(QuameNiaApplication.getInstance().getCityList());

            cityAdapter = new CityAdapter(this,cityList);
            listView.setAdapter(cityAdapter);

            cityBar.setListView(listView.getListView());

            hotList.addAll(QuameNiaApplication.getInstance().getHotList());
            hotAdapter = new HotCityAdapter(this,hotList);
            gridView.setAdapter(hotAdapter);

            et_search.setEnabled(true);

        }else{
            listView.start();
        }

    }

    public void back(View view){
        finish();
    }

    /**
     * Sends the request JSON as the jsonStr form field in a POST to the server's receive.php and
     * handles the answer in the callback. Only HTTP 200 is parsed; any other status just ends the
     * refresh indicator.
     */
    private void getCity(JSONObject object){
        HttpUtils httpUtils = new HttpUtils();
        RequestParams requestParams = new RequestParams("UTF-8");
        requestParams.addBodyParameter("jsonStr", object.toString());

        LogUtils.logV("request:" + object.toString());

        httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/api/receive.php", requestParams, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                // A failure ends the refresh indicator and leaves both lists as they were when the
                // request was sent.
                listView.onRefreshComplete();
                Toast.makeText(getApplicationContext(),"网络异常", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                listView.onRefreshComplete();
                System.out.println("cityList:" + responseInfo.result);
                int code = responseInfo.statusCode;

                if (code == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo.result);
                        // resultCode 1 means data holds the hot and city arrays. For any other
                        // value nothing is parsed, but the empty lists are still cached and the
                        // search box enabled.
                        int result = jsonObject.getInt("resultCode");
                        String data = jsonObject.getString("data");
                        if (result == 1) {

                            JSONObject jo = new JSONObject(data);
                            JSONArray hotArray = jo.getJSONArray("hot");

                            for(int i = 0;i < hotArray.length(); i++){
                                City city = new City();
                                // Each entry is read as a string and parsed again. Its header
                                // comes from Tools.getHeader, and the sort below uses it.
                                JSONObject cityJson = new JSONObject(hotArray.getString(i));
                                city.cityName = cityJson.getString("cityName");
                                city.center_lat = cityJson.getDouble("center_lat");
                                city.center_lng = cityJson.getDouble("center_lng");
                                city.area = cityJson.getString("center_district");
                                city.cityCode = cityJson.getString("cityCode");

                                city.header = Tools.getHeader(city.cityName);

                                hotList.add(city);
                            }


                            JSONArray cityArray = jo.getJSONArray("city");

                            // Set when the current city's code matches a hot city, and reset after
                            // the skip, so each city is tested afresh. Example: hot [001] and city
                            // [001, 002] leave cityList holding only 002.
                            boolean equal = false;

                            // cities already shown as hot cities are left out of the full list
                            for (int i = 0; i < cityArray.length(); i++) {
                                City city = new City();
                                JSONObject cityJson = new JSONObject(cityArray.getString(i));
                                city.cityName = cityJson.getString("cityName");
                                city.center_lat = cityJson.getDouble("center_lat");
                                city.center_lng = cityJson.getDouble("center_lng");
                                city.area = cityJson.getString("center_district");
                                city.cityCode = cityJson.getString("cityCode");

                                city.header = Tools.getHeader(city.cityName);

                                for(int m = 0;m < hotList.size(); m++){
                                    if(hotList.get(m).cityCode.equals(city.cityCode)){
                                        equal = true;
                                        break;
                                    }
                                }

                                if(!equal){
                                    cityList.add(city);
                                }else{
                                    equal = false;
                                }

                            }

                        }

                        // Sorted ascending by header using String.compareTo.
                        if(cityList.size() > 0){
                            Collections.sort(cityList, new Comparator<City>() {
                                @Override
                                public int compare(City o1, City o2) {
                                    return o1.header.compareTo(o2.header);
                                }
                            });
                        }


                        // Caching both lists lets dataInit skip the request on a later visit.
                        QuameNiaApplication.getInstance().setCityList(cityList);
                        QuameNiaApplication.getInstance().setHotList(hotList);

                        // The existing list adapter is notified, while the hot grid gets a new
                        // adapter over hotList.
                        cityAdapter.notifyDataSetChanged();

                        hotAdapter = new HotCityAdapter(CityActivity.this,hotList);
                        gridView.setAdapter(hotAdapter);

                        et_search.setEnabled(true);

                    } catch (Exception e) {
                        // Any parse error, such as a missing field, only shows a retry toast.
                        // Cities parsed before the error stay in the lists, unsorted and uncached,
                        // and the search box stays as it was.
                        Toast.makeText(getApplicationContext(),"获取城市列表失败，请重试",Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }
}
