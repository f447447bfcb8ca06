// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
