// Stand-in for the Baidu location SDK's LocationClientOption: keeps the settings; LocationClient uses the scan span.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	private LocationMode mMode = LocationMode.Hight_Accuracy;
	private String mCoorType = "gcj02";
	private boolean mOpenGps;
	private int mScanSpan;
	private boolean mNeedAddress;

	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setOpenGps(boolean openGps) {
		mOpenGps = openGps;
	}

	/** Milliseconds between fixes. */
	public void setScanSpan(int span) {
		mScanSpan = span;
	}

	public int getScanSpan() {
		return mScanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		mNeedAddress = needAddress;
	}
}
