// Stand-in for the Baidu map SDK's Marker: an overlay keeping its icon, position and anchor.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private BitmapDescriptor mIcon;
	private LatLng mPosition;
	private final float mAnchorX;
	private final float mAnchorY;

	Marker(BaiduMap map, BitmapDescriptor icon, LatLng position, float anchorX, float anchorY) {
		super(map);
		mIcon = icon;
		mPosition = position;
		mAnchorX = anchorX;
		mAnchorY = anchorY;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public float getAnchorX() {
		return mAnchorX;
	}

	public float getAnchorY() {
		return mAnchorY;
	}
}
