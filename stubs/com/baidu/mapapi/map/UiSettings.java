// Stand-in for the Baidu map SDK's UiSettings: the map is not drawn, so gestures need nothing.
package com.baidu.mapapi.map;

public class UiSettings {
	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
