/*
 * Exercises the location picker, the shop map and the my-location screen under Robolectric.
 * PointGeocoder shadows Geocoder so that every address is just the formatted coordinates and can
 * be checked exactly. deviceFix seeds the GPS last-known location, tap sends a touch and runs the
 * main looper, and sent presses the picker's send and returns its result intent. Map positions are
 * read from the BaiduMap's target field by reflection, so a test can tell whether a screen moved
 * to the fix or stayed where it was.
 */
package com.quamenia.gxb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.quamenia.R;
import com.quamenia.bean.Shop;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The map screens, with a geocoder that names each point by its coordinates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreensTest.PointGeocoder.class)
public class MapScreensTest {

	@Implements(Geocoder.class)
	public static class PointGeocoder {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores max and always returns exactly one address, whose first line is name(latitude,
		 * longitude).
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.CHINA);
			address.setAddressLine(0, name(latitude, longitude));
			return Collections.singletonList(address);
		}
	}

	/**
	 * Locale.US fixes the decimal point and six places make the text exact: name(30.5, 114.3) is
	 * 30.500000,114.300000.
	 */
	static String name(double latitude, double longitude) {
		return String.format(Locale.US, "%.6f,%.6f", latitude, longitude);
	}

	/**
	 * A GPS fix at 30.5, 114.3 with accuracy 20, stamped with the current time and set as the last
	 * known location of the shadowed LocationManager.
	 */
	private static void deviceFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.5);
		fix.setLongitude(114.3);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Down and up at the same point and time make one tap; idling the main looper afterwards runs
	 * whatever the tap posted.
	 */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * send is the picker's button handler, called with no view; the result intent it sets carries
	 * lat, lng and address.
	 */
	private static Intent sent(LocationMessageActivity activity) {
		activity.send(null);
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void aSentPlaceIsTheDeviceFixUntilATapPicksAnother() {
		deviceFix();
		LocationMessageActivity activity = Robolectric.buildActivity(LocationMessageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent fix = sent(activity);
		assertEquals(30.5, fix.getDoubleExtra("lat", 0), 0);
		assertEquals(114.3, fix.getDoubleExtra("lng", 0), 0);
		assertEquals(name(30.5, 114.3), fix.getStringExtra("address"));

		activity = Robolectric.buildActivity(LocationMessageActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MapView map = (MapView) activity.findViewById(R.id.bmapView);
		// A tap 100 px right of centre moves only east, so the picked latitude stays 30.5 and the
		// longitude grows past 114.3.
		tap(map, map.getWidth() / 2f + 100, map.getHeight() / 2f);
		Intent picked = sent(activity);
		double lng = picked.getDoubleExtra("lng", 0);
		assertEquals(30.5, picked.getDoubleExtra("lat", 0), 0);
		assertTrue(lng > 114.3);
		assertEquals(name(30.5, lng), picked.getStringExtra("address"));
	}

	private static BaiduMap map(Activity activity) {
		return ((MapView) activity.findViewById(R.id.bmapView)).getMap();
	}

	private static double latitude(BaiduMap map) {
		return ReflectionHelpers.<LatLng>getField(map, "target").latitude;
	}

	@Test
	public void mapScreensStopLocatingOnceLeftPausedOrPickedOn() {
		// before any device fix: a picker left, the shop map and my location paused and resumed, a picker tapped
		ActivityController<LocationMessageActivity> left = Robolectric.buildActivity(LocationMessageActivity.class).setup();
		BaiduMap leftMap = map(left.get());
		// Destroyed before any fix exists; its map is checked at the end to be still at latitude
		// 0.
		left.pause().stop().destroy();
		Activity shop = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("shop", new Shop())).setup()
				.pause().resume().get();
		Activity mine = Robolectric.buildActivity(MyLocationActivity.class).setup().pause().resume().get();
		LocationMessageActivity picker = Robolectric.buildActivity(LocationMessageActivity.class).setup().get();
		MapView view = (MapView) picker.findViewById(R.id.bmapView);
		// Tapped before any fix, on a map that has not moved, so the picked point has latitude 0.
		tap(view, view.getWidth() / 2f + 100, view.getHeight() / 2f);

		deviceFix();
		// One second of looper time lets the screens take the new fix; the shop and my-location
		// maps, though paused and resumed before it, both move to 30.5.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(30.5, latitude(map(shop)), 0);
		assertEquals(30.5, latitude(map(mine)), 0);
		// moved away by hand, the maps stay
		map(shop).animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(1, 1)));
		map(mine).animateMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(1, 1)));
		// Two more seconds give later location handling time to pull the maps back; they stay at
		// 1, so the fix moves each map only once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, latitude(map(shop)), 0);
		assertEquals(1, latitude(map(mine)), 0);
		assertEquals(0, latitude(leftMap), 0);
		// The picker keeps its tapped point: lat is present and 0, not the default of -1 and not
		// the fix's 30.5.
		assertEquals(0, sent(picker).getDoubleExtra("lat", -1), 0);
	}

	@Test
	public void tappingTheShopShowsItsAddressAndTappingThatHidesIt() {
		Shop shop = new Shop();
		shop.lat = 30.6;
		shop.lng = 114.2;
		shop.shopAddressProvince = "湖北省";
		shop.shopAddressCity = "武汉市";
		shop.shopAddressArea = "洪山区";
		shop.address = "珞喻路1号";
		MapActivity activity = Robolectric.buildActivity(MapActivity.class,
				new Intent().putExtra("shop", shop)).setup().get();
		MapView map = (MapView) activity.findViewById(R.id.bmapView);
		// with no device fix the map stays on the shop
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f);
		// With the map on the shop, a tap at the centre adds one child to the map: a TextView
		// joining province, city, area and street with no separators. Clicking that view removes
		// it again.
		assertEquals(1, map.getChildCount());
		TextView bubble = (TextView) map.getChildAt(0);
		assertEquals("湖北省武汉市洪山区珞喻路1号", bubble.getText().toString());
		bubble.performClick();
		assertEquals(0, map.getChildCount());
	}
}
