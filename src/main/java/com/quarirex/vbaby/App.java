/*
 * Initializes the Baidu map SDK and a high-accuracy location client when the application starts,
 * then lets callers start and stop location updates. Each fix that has a city is copied into one
 * shared LocationInfo and posted to every registered Handler as an ACTION_LOCATION_CHANGE message.
 * mLock guards the one-shot flag, the client's start and stop calls, and the shared LocationInfo.
 * Handlers should be registered before startLocation so they receive the first fix.
 */
package com.quarirex.vbaby;

import android.app.Application;
import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.quarirex.vbaby.entity.LocationInfo;

import java.util.concurrent.CopyOnWriteArrayList;

public class App extends Application {
	/**
	 * Sent as the message "what" to each registered Handler, so handlers compare msg.what against
	 * it.
	 */
	public static final int ACTION_LOCATION_CHANGE = 6666;

	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	public LocationInfo myLocationInfo;
	/**
	 * Serializes startLocation, stopLocation and the listener callback, so isOneTimes and the
	 * client's started state are read and changed together.
	 */
	Object mLock = new Object();
	/**
	 * When true, the listener stops the client right after delivering the first accepted fix.
	 */
	boolean isOneTimes;

	/**
	 * Copy-on-write lets Handlers be added or removed while the listener is iterating over them.
	 */
	private CopyOnWriteArrayList<Handler> locationListenerHandler = new CopyOnWriteArrayList<Handler>();

	@Override
	public void onCreate() {
		super.onCreate();
		
		SDKInitializer.initialize(this);
		mLocationClient = new LocationClient(this.getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 可选，默认高精度，设置定位模式，高精度，低功耗，仅设备
		option.setCoorType("bd09ll");// 可选，默认gcj02，设置返回的定位结果坐标系，如果配合百度地图使用，建议设置为bd09ll;
		int span = 1000;
		option.setOpenGps(true);
		// A 1000 ms span requests a fix every second until stop() is called.
		option.setScanSpan(span);// 可选，默认0，即仅定位一次，设置发起定位请求的间隔需要大于等于1000ms才是有效的
		option.setIsNeedAddress(true);// 可选，设置是否需要地址信息，默认不需要
		mLocationClient.setLocOption(option);
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);// 注册监听函数
	}

	/**
	 * client.调用该方法 发出请求
	 */
	public void startLocation(boolean isOneTimes) {
		synchronized (mLock) {
			// The flag is set even when the client is already running, so an ongoing continuous
			// session becomes one-shot.
			this.isOneTimes = isOneTimes;
			if (!mLocationClient.isStarted()) {
				mLocationClient.start();
			}
		}
	}

	/**
	 * 停止定位服务
	 */
	public void stopLocation() {
		synchronized (mLock) {
			isOneTimes = false;
			if (mLocationClient.isStarted()) {
				mLocationClient.stop();
			}
		}
	}

	/**
	 * 得到位置变化后的回传数据
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Fixes without a city are dropped, so no message is sent and a one-shot request keeps
			// running.
			if (location == null || location.getCity() == null) {
				return;
			}
			synchronized (mLock) {
				// The same object is reused, so every message carries the same instance and a
				// later fix overwrites its fields.
				if (myLocationInfo == null) {
					myLocationInfo = new LocationInfo();
				}
				myLocationInfo.city = location.getCity();
				myLocationInfo.addr = location.getAddrStr();
				myLocationInfo.radius = location.getRadius();
				myLocationInfo.lat = location.getLatitude();
				myLocationInfo.lon = location.getLongitude();
				for (Handler listener : locationListenerHandler) {
					listener.obtainMessage(ACTION_LOCATION_CHANGE,
							myLocationInfo).sendToTarget();
				}
				// Stops only after the handlers have been messaged, so a one-shot caller still
				// gets this fix.
				if (isOneTimes) {
					mLocationClient.stop();
				}
			}
		}
	}

	public void regestMyLocationListenerHandler(Handler listener) {
		locationListenerHandler.add(listener);
	}

	public void unRegestMyLocationListenerHandler(Handler listener) {
		locationListenerHandler.remove(listener);
	}
}
