// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi.map;

import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map status (centre and zoom), the markers, the shown info window and the my-location
 * data of one MapView. A tap on the view is turned into coordinates through the map status (a plain
 * equirectangular scale of 360 degrees over 256 * 2^zoom pixels): on a marker it goes to the marker
 * click listener, elsewhere to the map click listener.
 */
public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView view;
	private final List<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 12;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private InfoWindow infoWindow;
	private OnMarkerClickListener markerClickListener;
	private OnMapClickListener mapClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	/** Only the normal map is drawn (no tiles here either way). */
	public void setMapType(int mapType) {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/**
	 * Ignored here; in the SDK it sets how the my-location layer is drawn and whether the map
	 * follows it.
	 */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
	}

	/** Kept only while the my-location layer is on. */
	public void setMyLocationData(MyLocationData data) {
		if (myLocationEnabled) {
			myLocationData = data;
		}
	}

	/** Moves the centre and changes the zoom (kept within levels 3 to 21). */
	public void animateMapStatus(MapStatusUpdate update) {
		// The status changes at once; the SDK moves the map there through an animation.
		if (update.target != null) {
			target = update.target;
		}
		zoom = Math.max(3, Math.min(21, zoom + update.zoomBy));
	}

	public Marker addOverlay(OverlayOptions options) {
		// Only MarkerOptions get past this cast, while the SDK's addOverlay also takes other
		// overlay types, such as polylines and text.
		MarkerOptions marker = (MarkerOptions) options;
		Marker added = new Marker(marker.position, marker.icon);
		markers.add(added);
		return added;
	}

	/** Removes the markers and the info window. */
	public void clear() {
		markers.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		float[] p = toScreen(window.position);
		view.addView(window.view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		window.view.setTranslationX(p[0]);
		window.view.setTranslationY(p[1] + window.yOffset);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	private double degreesPerPixel() {
		return 360.0 / (256 * Math.pow(2, zoom));
	}

	private float[] toScreen(LatLng point) {
		double scale = degreesPerPixel();
		return new float[] { (float) (view.getWidth() / 2.0 + (point.longitude - target.longitude) / scale),
				(float) (view.getHeight() / 2.0 - (point.latitude - target.latitude) / scale) };
	}

	void tap(float x, float y) {
		float slop = 24 * view.getResources().getDisplayMetrics().density;
		for (int i = markers.size() - 1; i >= 0; i--) {
			float[] p = toScreen(markers.get(i).position);
			if (Math.abs(p[0] - x) <= slop && Math.abs(p[1] - y) <= slop) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(markers.get(i));
				}
				return;
			}
		}
		if (mapClickListener != null) {
			double scale = degreesPerPixel();
			mapClickListener.onMapClick(new LatLng(target.latitude - (y - view.getHeight() / 2.0) * scale,
					target.longitude + (x - view.getWidth() / 2.0) * scale));
		}
	}
}
