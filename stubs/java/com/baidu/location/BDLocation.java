// Stand-in for the Baidu location SDK (com.baidu.location): a plain stand-in of a location device.
// The fix is the last known one of Android's LocationManager; its address comes from android.location.Geocoder.
package com.baidu.location;

/** One fix: coordinates, accuracy radius in metres, and the address when it was asked for. */
public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final String addrStr;
	/** the address's parts, when there is an address */
	String province, city, district;

	BDLocation(double latitude, double longitude, float radius, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
