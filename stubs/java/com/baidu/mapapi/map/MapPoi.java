// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** A point of interest on the map. This stand-in has no POI data, so none is ever tapped. */
public class MapPoi {
	private LatLng position;

	public LatLng getPosition() {
		return position;
	}
}
