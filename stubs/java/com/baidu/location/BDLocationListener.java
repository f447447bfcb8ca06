// Stand-in for the Baidu location SDK (com.baidu.location): a plain stand-in of a location device.
// The fix is the last known one of Android's LocationManager; its address comes from android.location.Geocoder.
package com.baidu.location;

/** Told each fix a started LocationClient gets, on the main thread. */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
