// Stand-in for the Baidu map SDK's MarkerOptions: the icon, position and anchor of a marker to add.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions {
	BitmapDescriptor mIcon;
	LatLng mPosition;
	float mAnchorX = 0.5f;
	float mAnchorY = 1.0f;

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions anchor(float x, float y) {
		mAnchorX = x;
		mAnchorY = y;
		return this;
	}
}
