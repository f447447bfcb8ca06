// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search.geocode): a plain stand-in that
// reverse-geocodes through android.location.Geocoder.
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.List;

/**
 * Looks up the address of a point with android.location.Geocoder (in the context SDKInitializer
 * keeps) and tells the listener set at that time, on the main thread after the caller returns.
 */
public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(final ReverseGeoCodeOption option) {
		if (option.location == null) {
			return false;
		}
		// The lookup runs on the main thread through the platform Geocoder. A failed or empty
		// lookup still reaches the listener, with a null address instead of Baidu's error code.
		handler.post(new Runnable() {
			@Override
			public void run() {
				String address = null;
				if (SDKInitializer.getContext() != null && Geocoder.isPresent()) {
					try {
						List<Address> found = new Geocoder(SDKInitializer.getContext()).getFromLocation(
								option.location.latitude, option.location.longitude, 1);
						if (found != null && !found.isEmpty()) {
							address = found.get(0).getAddressLine(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(address));
				}
			}
		});
		return true;
	}
}
