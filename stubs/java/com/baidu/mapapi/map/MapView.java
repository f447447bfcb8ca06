// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A plain view holding one BaiduMap: a tap on it goes to the map, and shown info windows are its children. */
public class MapView extends FrameLayout {
	private BaiduMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		if (map == null) {
			map = new BaiduMap(this);
		}
		return map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lift is acted on; drags and pinches don't move or zoom the map as the SDK's
		// gestures do.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			getMap().tap(event.getX(), event.getY());
		}
		return true;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		getMap().clear();
	}
}
