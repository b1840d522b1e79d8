// Stand-in for the Baidu map SDK's MarkerOptions: the icon and position of a marker to add (the anchor only matters to drawing).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions {
	BitmapDescriptor mIcon;
	LatLng mPosition;

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions anchor(float x, float y) {
		return this;
	}
}
