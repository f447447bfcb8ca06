// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search.geocode): a plain stand-in that
// reverse-geocodes through android.location.Geocoder.
package com.baidu.mapapi.search.geocode;

/** The address found for a point; null when none was found. */
public class ReverseGeoCodeResult {
	private final String address;

	ReverseGeoCodeResult(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
