// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi;

import android.content.Context;

/** Keeps the application context the map SDK works with (the geocoder needs it). */
public class SDKInitializer {
	private static Context context;

	public static void initialize(Context appContext) {
		context = appContext.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
