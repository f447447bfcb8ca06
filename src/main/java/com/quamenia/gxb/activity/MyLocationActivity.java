/*
 * Shows a Baidu map and moves it to the device's current position. onCreate only inflates the
 * layout and records the activity with ActivityManager. The map setup happens in onResume: it
 * resumes the MapView, fetches the BaiduMap, turns on the location layer and zooms. It then calls
 * initLocation, whose listener puts the first fix on the map, pans there and stops the client.
 * onPause and onDestroy pass the lifecycle on to the MapView, and onPause also stops the current
 * client.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.quamenia.R;
import com.quamenia.utils.ActivityManager;
import com.quamenia.utils.LogUtils;

/**
 * 我的位置
 */
public class MyLocationActivity extends Activity {

    /**
     * Set to null in onDestroy, so the listener's null check drops any fix that arrives after the
     * map is torn down.
     */
    private MapView mapView;
    /**
     * Assigned only in onResume; the location listener reads it, so it must be set before any fix
     * arrives.
     */
    private BaiduMap bMap;
    /**
     * A new client replaces this one on every onResume, and onPause stops whichever one is
     * current.
     */
    private LocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_my_location);
        mapView = (MapView) findViewById(R.id.bmapView);
        ActivityManager.getInstance().pushActivity(this);
    }

    /**
     * 定位到当前位置
     */
    public void initLocation() {
        // 定位初始化
        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // Asks for a fix every 1000 ms, but the listener stops the client after the first fix it
        // accepts, so each resume yields one map update.
        option.setScanSpan(1000);
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);

        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {

                // A null location or a destroyed map view ends the callback without touching bMap.
                if (location == null || mapView == null) {
                    return;
                }
                // Accuracy comes from the fix's radius, but the direction is the constant 100
                // degrees, not a measured heading.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        // 方向信息，顺时针0-360
                        .direction(100).latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                bMap.setMyLocationData(locData);

                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());

                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                bMap.animateMapStatus(u);
                //将地图移到定位点中心,并停止定位
                locationClient.stop();

            }
        });
        locationClient.start();
    }

    @Override
    protected void onRestart() {
        // Looks the view up again after a restart; onResume, which runs next, dereferences mapView
        // straight away.
        mapView = (MapView) findViewById(R.id.bmapView);
        LogUtils.logV("MyLocationActivity is onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        mapView.onResume();
        bMap = mapView.getMap();
        // 开启定位图层
        bMap.setMyLocationEnabled(true);
        // zoomBy changes the zoom by 19 levels relative to the current level; it does not set an
        // absolute level.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomBy(19);
        bMap.animateMapStatus(mapStatusUpdate);
        // NORMAL mode leaves the camera where it is, true shows the direction arrow, and the null
        // marker uses the SDK's default icon.
        bMap.setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null));
        // Runs after bMap is assigned, because the listener this call registers writes the
        // location data to bMap.
        initLocation();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        // Each resume starts a new client.
        locationClient.stop();
        LogUtils.logV("MyLocationActivity is onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LogUtils.logV("MyLocationActivity is onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 在activity执行onDestroy时执行mapView.onDestroy()，实现地图生命周期管理
        mapView.onDestroy();
        mapView = null;
        ActivityManager.getInstance().popActivity(this);
        LogUtils.logV("MyLocationActivity is onDestroy()");
        super.onDestroy();
    }

}
