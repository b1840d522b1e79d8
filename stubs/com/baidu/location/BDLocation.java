// Stand-in for the Baidu location SDK's BDLocation: one fix with its city and address text.
package com.baidu.location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final String mCity;
	private final String mAddrStr;

	public BDLocation(double latitude, double longitude, float radius, String city, String addrStr) {
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
		mCity = city;
		mAddrStr = addrStr;
	}

	/** Null means no fix. */
	public String getCity() {
		return mCity;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return mRadius;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
