// Stand-in for the Baidu location SDK (com.baidu.location): a plain stand-in of a location device.
// The fix is the last known one of Android's LocationManager; its address comes from android.location.Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Gets the device's fix for its listeners, on the main thread. With no fix yet nothing is delivered;
 * with a scan span of 1000 ms or more it asks again after that span until stopped.
 */
public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable request = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = locate();
			// Listeners hear nothing without a fix, whereas the SDK still calls back with a
			// location whose type marks the failure.
			if (location != null) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(request);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(request);
	}

	/** The most recent last known fix of any enabled provider, or null. */
	private BDLocation locate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			for (String provider : manager.getProviders(true)) {
				Location fix = manager.getLastKnownLocation(provider);
				if (fix != null && (best == null || fix.getTime() > best.getTime())) {
					best = fix;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		if (best == null) {
			return null;
		}
		String address = null;
		Address parts = null;
		if (option.needAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					parts = found.get(0);
					address = parts.getAddressLine(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BDLocation location = new BDLocation(best.getLatitude(), best.getLongitude(), best.getAccuracy(), address);
		if (parts != null) {
			location.province = parts.getAdminArea();
			location.city = parts.getLocality();
			location.district = parts.getSubLocality();
		}
		return location;
	}
}
