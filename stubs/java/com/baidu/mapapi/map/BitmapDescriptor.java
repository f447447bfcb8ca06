// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi.map;

/** An icon for a marker: a drawable resource of the app. */
public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
