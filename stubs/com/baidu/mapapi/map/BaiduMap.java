// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays added and the last zoom and centre, for tests to read.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private float mZoom = 12;
	private LatLng mCenter;

	BaiduMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.zoom != null) {
			mZoom = update.zoom;
		}
		if (update.target != null) {
			mCenter = update.target;
		}
	}

	// No animation here: the map takes the new status at once.
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public Overlay addOverlay(MarkerOptions options) {
		Marker marker = new Marker(this, options.mIcon, options.mPosition);
		mOverlays.add(marker);
		return marker;
	}

	void removeOverlay(Overlay overlay) {
		mOverlays.remove(overlay);
	}

	/** The overlays now on the map, oldest first (a copy). */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(mOverlays);
	}

	public float getZoom() {
		return mZoom;
	}

	/** The last centre set, or null if none was. */
	public LatLng getCenter() {
		return mCenter;
	}
}
