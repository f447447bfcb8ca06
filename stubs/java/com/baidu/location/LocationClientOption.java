// Stand-in for the Baidu location SDK (com.baidu.location): a plain stand-in of a location device.
// The fix is the last known one of Android's LocationManager; its address comes from android.location.Geocoder.
package com.baidu.location;

/** What a LocationClient is asked for. Only the scan span and the address request change what it does. */
public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;
	boolean needAddress;

	/**
	 * Ignored here; in the SDK it lets GPS be used for fixes.
	 */
	public void setOpenGps(boolean openGps) {
	}

	/** Coordinates are passed on as the device gives them, whatever the type named. */
	public void setCoorType(String coorType) {
	}

	/** Under 1000 ms: one fix per start; otherwise a fix every scanSpan ms until stop. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}
}
