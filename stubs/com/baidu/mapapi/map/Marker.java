// Stand-in for the Baidu map SDK's Marker: an overlay keeping its icon and position.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
	private BitmapDescriptor mIcon;
	private LatLng mPosition;

	Marker(BaiduMap map, BitmapDescriptor icon, LatLng position) {
		super(map);
		mIcon = icon;
		mPosition = position;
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
}
