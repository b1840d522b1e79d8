// Stand-in for the Baidu map SDK's UiSettings: keeps the gestures switch.
package com.baidu.mapapi.map;

public class UiSettings {
	private boolean mAllGesturesEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		mAllGesturesEnabled = enabled;
	}

	public boolean isAllGesturesEnabled() {
		return mAllGesturesEnabled;
	}
}
