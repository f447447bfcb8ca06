// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi.map;

/** How the my-location layer shows the device. */
public class MyLocationConfiguration {
	public enum LocationMode {
		NORMAL
	}

	/**
	 * The stub drops all three arguments, unlike Baidu's class, which keeps them.
	 */
	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor customMarker) {
	}
}
