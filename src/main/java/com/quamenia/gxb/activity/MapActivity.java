/*
 * Shows a shop's position on a Baidu map, read from the Shop parcel passed in the intent. Each
 * onResume centres the map on the shop, adds a marker and starts a LocationClient. The client's
 * first usable fix moves the camera to the device position and stops the client. Tapping the
 * marker shows an InfoWindow with the shop's full address, and tapping that window hides it.
 * onPause stops the client and onDestroy releases the MapView.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.quamenia.R;
import com.quamenia.bean.Shop;
import com.quamenia.utils.LogUtils;
import com.quamenia.utils.ScreenUtils;

public class MapActivity extends Activity {
	
	private static final String TAG = MapActivity.class.getSimpleName();
	private Shop shop;//商铺信息对象
	private LocationClient locationClient;
	private double lat,lng;
	private MapView mapView;
	private BaiduMap bMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_map);
		// Callers must supply a Shop under "shop"; onResume reads its lat, lng and address fields.
		shop = getIntent().getParcelableExtra("shop");
	}
	
	boolean useDefaultIcon = true;
	@Override
	protected void onResume() {
		LogUtils.logV(TAG + " is onResume");
		lat = shop.lat;
		lng = shop.lng;
		//初始化地图
		mapView = (MapView) findViewById(R.id.bmapView);
		bMap = mapView.getMap();
		initLocation();
		bMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		bMap.setMyLocationEnabled(true);
		LatLng latLng = new LatLng(lat, lng);
		// NORMAL mode with direction enabled; null keeps the SDK's default location icon.
		bMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(latLng);
		bMap.animateMapStatus(u);
		//商铺覆盖层
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.loc);
		OverlayOptions option = new MarkerOptions().position(latLng).icon(bitmap);
		bMap.addOverlay(option);
		// Forwards the lifecycle to the MapView after the overlay is set up.
		mapView.onResume();
		//点击商铺覆盖物，展示浮层
		bMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				//创建一个按钮
				TextView button = new TextView(getApplicationContext());
				button.setText(shop.shopAddressProvince + shop.shopAddressCity + shop.shopAddressArea + shop.address);
				button.setTextColor(Color.parseColor("#222222"));
				button.setTextSize(12);
				button.setMaxWidth(ScreenUtils.dp2px(200, getApplicationContext()));
				//给浮层button 创建事件
				 button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//点击浮层时隐藏浮层
						bMap.hideInfoWindow();
					}
				});
				  LatLng pt = new LatLng(lat, lng);
			        //the location of InfoWindow
				  InfoWindow mInfoWindow = new InfoWindow(button, pt, -120);
		          // The TextView was created just above and is not yet attached, so isShown()
		          // returns false and the InfoWindow is shown.
		          if(button.isShown()){
		        	  bMap.hideInfoWindow();
		          }else{
		        	  bMap.showInfoWindow(mInfoWindow);
		          }
		         
				return false;
			}
		});
		super.onResume();
	}
	
    public void back(View view){
    	finish();
    }

   public void initLocation(){
        locationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");//设置坐标类型
        // Asks for a fix every 1000 ms, but the listener stops the client after the first usable
        // location.
        option.setScanSpan(1000);//1000毫秒发起主动定位请求
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
			
			@Override
			public void onReceiveLocation(BDLocation location) {
				// Ignores callbacks that arrive with no location or before the map view exists.
				if (location == null || mapView == null)
		                return;
		            // Accuracy and position come from the fix; the direction is fixed at 100.
		            MyLocationData locData = new MyLocationData.Builder()
		                    .accuracy(location.getRadius())
		            .direction(100)
		                    .latitude(location.getLatitude())
		                    .longitude(location.getLongitude())
		                    .build();
		            bMap.setMyLocationData(locData);
		           LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
		       		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
		       		// Moves the camera away from the shop to the device position.
		       		bMap.animateMapStatus(u);
		       		locationClient.stop();
			}
		});
        locationClient.start();
    }
	@Override
	protected void onPause() {
		// Each resume starts a new client.
		locationClient.stop();
		super.onPause();
	}

	protected void onDestroy() {
		// locationClient is not stopped here because onPause has already stopped it.
		mapView.onDestroy();
		LogUtils.logV(TAG + " is onDestroy");
		super.onDestroy();
	}

}
