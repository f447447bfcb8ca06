/*
 * Lets the user pick a point on a Baidu map and returns its coordinates and address to the calling
 * activity. onCreate reads lat/lng extras (0.0 when absent) and creates a GeoCoder. onResume sets
 * up the map: if both coordinates are positive it marks them, otherwise initLocation starts a
 * device fix whose first non-null result sets lat, lng and address. Tapping the map or a POI stops
 * any location client, moves the marker there and asks for a reverse geocode that fills address
 * later. send hands lat, lng and address back with RESULT_OK and finishes.
 */
package com.quamenia.gxb.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.quamenia.R;
import com.quamenia.utils.ActivityManager;

public class LocationMessageActivity extends Activity {

	private MapView mapView;
	private BaiduMap bMap;
	/**
	 * Current chosen point, taken from the intent, a device fix or a tap, and returned by send.
	 */
	private double lat, lng;
	/**
	 * Null until a device fix or a reverse-geocode result arrives, so send can return a null
	 * address.
	 */
	private String address;
	private GeoCoder mSearch;
	/**
	 * Created only when onResume finds no positive coordinates, which is why every stop call
	 * checks for null.
	 */
	private LocationClient locationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉默认的标题栏
		getWindow().setBackgroundDrawable(null);
		// Must come before setContentView, or Android throws when the window feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location_message);

		ActivityManager.getInstance().pushActivity(this);
		// A missing extra becomes 0.0, which onResume treats as no location and so locates the
		// device instead.
		lat = getIntent().getDoubleExtra("lat", 0.0);
		lng = getIntent().getDoubleExtra("lng", 0.0);
		mSearch = GeoCoder.newInstance();
	}

	/**
	 * 发送地理位置经纬度
	 */
	public void send(View view) {
		Intent i = new Intent();
		i.putExtra("lat", lat);
		i.putExtra("lng", lng);
		i.putExtra("address", address);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * 默认自动获取当前经纬度
	 */
	public void initLocation() {

		locationClient = new LocationClient(
				getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setIsNeedAddress(true);// 返回详细地址信息
		option.setOpenGps(true);
		// Fixes are requested every 1000 ms, but the listener stops the client after the first
		// non-null one.
		option.setScanSpan(1000);// 定位时间间隔
		// bd09ll coordinates match the Baidu map, so a fix can be placed on it without conversion.
		option.setCoorType("bd09ll");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {

					LatLng p = new LatLng(location.getLatitude(),
							location.getLongitude());
					MapStatusUpdate mapbm = MapStatusUpdateFactory.newLatLng(p);
					bMap.animateMapStatus(mapbm);

					lat = location.getLatitude();
					lng = location.getLongitude();
					// The address string is filled because setIsNeedAddress(true) was set above.
					address = location.getAddrStr();

					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.loc);
					OverlayOptions option = new MarkerOptions().position(p)
							.icon(bitmap);
					bMap.addOverlay(option);
					locationClient.stop();
				}

			}
		});
		locationClient.start();

	}

	@Override
	protected void onResume() {
		// The map is found in onResume, so mapView stays null until the first resume.
		mapView = (MapView) findViewById(R.id.bmapView);
		bMap = mapView.getMap();
		bMap.setMyLocationEnabled(true);
		// zoomBy changes the zoom relative to the current level; it does not set an absolute
		// level.
		MapStatusUpdate zoom = MapStatusUpdateFactory.zoomBy(19.0f);
		bMap.animateMapStatus(zoom);
		// Both values must be above zero, so a default of 0.0 or a southern or western coordinate
		// takes the device-location path. For example, 39.9/116.4 is marked directly, while lat
		// 0.0 calls initLocation.
		if (lat > 0 && lng > 0) {

			LatLng p = new LatLng(lat, lng);
			MapStatusUpdate mapbm = MapStatusUpdateFactory.newLatLng(p);

			bMap.animateMapStatus(mapbm);

			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.loc);
			OverlayOptions option = new MarkerOptions().position(p)
					.icon(bitmap);
			bMap.addOverlay(option);
		} else {
			// If the activity was paused before any fix arrived, lat and lng are still not
			// positive and a fresh client is created here.
			initLocation();
		}

		// 设置地图mark点监听事件
		bMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng point) {
				if (point != null) {
					// A place picked by hand is not replaced by a later device fix.
					if (locationClient != null) {
						locationClient.stop();
					}

					lat = point.latitude;
					lng = point.longitude;

					LatLng p = new LatLng(lat, lng);
					MapStatusUpdate mapbm = MapStatusUpdateFactory.newLatLng(p);

					bMap.animateMapStatus(mapbm);

					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.loc);
					// Unlike the POI path, the map is not cleared first, so earlier markers stay
					// visible.
					OverlayOptions option = new MarkerOptions().position(point)
							.icon(bitmap);
					bMap.addOverlay(option);

					// address keeps its previous value until this asynchronous result returns, and
					// the listener registered just after replaces the one from the last tap.
					mSearch.reverseGeoCode((new ReverseGeoCodeOption())
							.location(point));

					mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

						@Override
						public void onGetReverseGeoCodeResult(
								ReverseGeoCodeResult result) {
							if (result != null) {
								address = result.getAddress();
							}
						}

						@Override
						public void onGetGeoCodeResult(GeoCodeResult result) {

						}
					});
				}

			}

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				if (poi != null) {
					if (locationClient != null) {
						locationClient.stop();
					}

					lat = poi.getPosition().latitude;
					lng = poi.getPosition().longitude;

					LatLng p = new LatLng(lat, lng);
					MapStatusUpdate mapbm = MapStatusUpdateFactory.newLatLng(p);
					bMap.animateMapStatus(mapbm);
					// Earlier markers, including a device-fix marker, are removed before the POI
					// marker is added.
					bMap.clear();

					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.loc);
					OverlayOptions option = new MarkerOptions().position(
							poi.getPosition()).icon(bitmap);
					bMap.addOverlay(option);

					mSearch.reverseGeoCode((new ReverseGeoCodeOption())
							.location(poi.getPosition()));
					mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

						@Override
						public void onGetReverseGeoCodeResult(
								ReverseGeoCodeResult result) {

							if (result != null) {
								address = result.getAddress();
							}
						}

						@Override
						public void onGetGeoCodeResult(GeoCodeResult result) {

						}
					});

				}
				// Returns false for the POI click.
				return false;
			}
		});

		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// A fix still awaited is asked for again by onResume.
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Matches the pushActivity call in onCreate.
		ActivityManager.getInstance().popActivity(this);
		mapView.onDestroy();
		mapView = null;
		super.onDestroy();
	}

}
