// Stand-in for the Baidu location SDK's LocationClient (the phone's location, a device): hands on Android's GPS fixes.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> mListeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private volatile boolean mStarted;

	// Called on the main looper by LocationManager.
	private final LocationListener mGpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mContext = context;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public boolean isStarted() {
		return mStarted;
	}

	/** Asks for GPS fixes every scan span; the last known fix, if any, is posted to the listeners at once. */
	public void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		LocationManager manager = getLocationManager();
		if (manager == null) {
			return;
		}
		Location last = null;
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					Math.max(mOption.getScanSpan(), 0), 0f, mGpsListener, Looper.getMainLooper());
			last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException e) {
			// no location permission: no fixes
		} catch (IllegalArgumentException e) {
			// no GPS provider on this device
		}
		if (last != null) {
			final Location fix = last;
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					deliver(fix);
				}
			});
		}
	}

	public void stop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		LocationManager manager = getLocationManager();
		if (manager != null) {
			manager.removeUpdates(mGpsListener);
		}
	}

	private LocationManager getLocationManager() {
		return (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	private void deliver(Location location) {
		if (!mStarted) {
			return;
		}
		BDLocation bd = toBDLocation(location);
		for (BDLocationListener listener : mListeners) {
			listener.onReceiveLocation(bd);
		}
	}

	// No geocoding here: city and address are the coordinates as text (never null with a fix).
	private BDLocation toBDLocation(Location location) {
		String text = location.getLatitude() + "," + location.getLongitude();
		return new BDLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), text, text);
	}
}
