// Stand-in for the Baidu map SDK's Overlay: something laid on a BaiduMap; remove() takes it off.
package com.baidu.mapapi.map;

public abstract class Overlay {
	private BaiduMap mMap;

	Overlay(BaiduMap map) {
		mMap = map;
	}

	public void remove() {
		if (mMap != null) {
			mMap.removeOverlay(this);
			mMap = null;
		}
	}

	/** True until remove() is called. */
	public boolean isOnMap() {
		return mMap != null;
	}
}
