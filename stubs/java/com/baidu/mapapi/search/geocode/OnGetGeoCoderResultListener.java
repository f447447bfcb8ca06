// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search.geocode): a plain stand-in that
// reverse-geocodes through android.location.Geocoder.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
