/*
 * Lets the user pick a province and a city on two linked wheels, then saves the pair on the server
 * and in local preferences. onCreate runs setContentView, initView, registerListener and dataInit
 * in that order, so the views exist before listeners attach and the wheels are filled last.
 * Turning the province wheel reloads the city wheel from the per-province city map, while turning
 * the city wheel only updates the shown city name. The two TextViews hold the current choice and
 * are what submitAddress sends and stores.
 */
package com.quamenia.gxb.activity;

import com.quamenia.utils.Tools;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenia.R;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.PreferenceUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONObject;

public class AddressActivity extends com.quamenia.lct.activity.BaseActivity implements
		OnWheelChangedListener {
	private TextView tv_title;
	private TextView tv_pro;
	private TextView tv_city;
	private RelativeLayout addressContainer;
	private WheelView pro_view;
	private WheelView city_view;
	private Button btn_submit;
	private ImageView iv_back;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView();
		initView();
		registerListener();
		dataInit();
	}

	protected void setContentView() {
		setContentView(R.layout.activity_address);
	}

	protected void initView() {
		tv_title = (TextView) findViewById(R.id.navigation_title_bar);
		btn_submit = (Button) findViewById(R.id.navigation_btn_right);
		addressContainer = (RelativeLayout) findViewById(R.id.address_select);
		pro_view = (WheelView) findViewById(R.id.id_province);
		city_view = (WheelView) findViewById(R.id.id_city);
		tv_pro = (TextView) findViewById(R.id.province);
		tv_city = (TextView) findViewById(R.id.city);
		iv_back = (ImageView) findViewById(R.id.back);

		btn_submit.setText("确定");
		tv_title.setText("地址设置");
		addressContainer.setVisibility(View.VISIBLE);
	}

	protected void registerListener() {
		pro_view.addChangingListener(this);
		city_view.addChangingListener(this);
		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submitAddress();
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			finish();	
			}
		});
	}

	protected void dataInit() {
		pro_view.setViewAdapter(new ArrayWheelAdapter<String>(this,

		mProvinceDatas));

		pro_view.setVisibleItems(7);
		city_view.setVisibleItems(7);

		// Restores the stored province and city as the starting selection. The province wheel is
		// filled just above so that initshuju can move it.
		initshuju(PreferenceUtils.getInstance().getMyProvince(),
				PreferenceUtils.getInstance().getMyCity(),
				PreferenceUtils.getInstance().getDstArea());
	}

	public void confrim(View view) {
	}

	/**
	 * Matches the stored province by exact equality against the province array; if none matches,
	 * the wheels and labels keep their defaults. On a match it scans that province's cities for
	 * the trimmed city. On a hit it calls updateCities first, which resets the city wheel to 0,
	 * and then moves to index j; for example, a stored city at index 4 goes to 0 and then to 4.
	 */
	private void initshuju(String province, String city, String area) {
		for (int i = 0; i < mProvinceDatas.length; i++) {
			if (mProvinceDatas[i].equals(province)) {
				pro_view.setCurrentItem(i);
				tv_pro.setText(province);
				for (int j = 0; j < mCitisDatasMap.get(province.trim()).length; j++) {
					if (mCitisDatasMap.get(province)[j].equals(city.trim())) {
						updateCities();
						city_view.setCurrentItem(j);
						tv_city.setText(city.trim());
					}
				}
			}
		}
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		int pCurrent = pro_view.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		tv_pro.setText(mCurrentProviceName);
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		// A province with no entry in the map gets a one-item list holding an empty string, so the
		// adapter and cities[0] below still have an element.
		if (cities == null) {
			cities = new String[] { "" };
		}
		city_view.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		// Each province change resets the city to the first entry of the new list.
		city_view.setCurrentItem(0);
		mCurrentCityName = cities[0];
		tv_city.setText(mCurrentCityName);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == pro_view) {
			updateCities();
		} else {
			int pCurrent = city_view.getCurrentItem();
			// Looks up the map with the province name last set by updateCities, so the index
			// refers to the list the city wheel currently shows.
			mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
			tv_city.setText(mCurrentCityName);
		}
	}

	public void submitAddress() {

		try {
			showDialog();
			JSONObject json = new JSONObject();
			JSONObject data = new JSONObject();

			// Sends the label texts, not the wheel indices, as province and city in an
			// upDateUserInfo request keyed by the user's chat id.
			json.put("transCode", "upDateUserInfo");
			data.put("easemob", PreferenceUtils.getInstance().getEasemob());

			data.put("province", tv_pro.getText().toString().trim());
			data.put("city", tv_city.getText().toString().trim());
			json.put("data", data);
			HttpUtils httpUtils = new HttpUtils();
			RequestParams params = new RequestParams();

			params.addBodyParameter("jsonStr", json.toString());
			LogUtils.logV("json:"+json.toString());
			httpUtils.send(HttpRequest.HttpMethod.POST, Tools.SERVER + "/quamenia/API/receive.php",

			params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException arg0, String arg1) {

					dismiss();
					Toast.makeText(getApplicationContext(), "网络异常",
							Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					dismiss();
					// Any success callback saves the shown province and city locally and closes
					// the screen, whatever the reply body says. A failure only shows a toast and
					// leaves the choice unsaved.
					PreferenceUtils
							.getInstance()
							.setMyProvince(tv_pro.getText().toString().trim());
					PreferenceUtils.getInstance().setMyCity(
							tv_city.getText().toString().trim());
					finish();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();

		}

	}
}
