/*
 * Hosts the home and settings fragments in main_content, adding them once and switching tabs by
 * hiding one and showing the other. mHandler receives the phone's own location fixes from App,
 * which move the home map, and also runs mAutoLocationRunnable, which polls the device location
 * through NetWorkManager every 30 seconds between startAutoLocationDevice and
 * stopAutoLocationDevice. Each successful reply updates the home fragment's online status and
 * device marker. onDestroy ends the polling and the App location updates.
 */
package com.quarirex.vbaby.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RadioGroup;

import com.baidu.mapapi.model.LatLng;
import com.quarirex.hoopato.R;
import com.quarirex.vbaby.App;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.entity.LocationInfo;
import com.quarirex.vbaby.fragment.HomePageFragment;
import com.quarirex.vbaby.fragment.SettingsFragment;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.service.DataCenterService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 主界面：首页（地图）和设置
 * 
 */
public class MainActivity extends BaseActivity {
	/**
	 * Set by LoginActivity once DataCenterService is bound; BaseActivity reads its ack.
	 */
	public static DataCenterService mDataCenterService;

	private static final String TAG_HOME = "home";
	private static final String TAG_SETTINGS = "settings";
	/**
	 * 设备位置刷新间隔
	 */
	private static final int AUTO_LOCATION_INTERVAL = 30 * 1000;

	private HomePageFragment mHomePageFragment;
	private SettingsFragment mSettingsFragment;

	/**
	 * Created on the main thread, so location messages and the polling runnable both run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 手机自身定位
			if (msg.what == App.ACTION_LOCATION_CHANGE) {
				LocationInfo info = (LocationInfo) msg.obj;
				mHomePageFragment.setMapStatus(false, new LatLng(info.lat, info.lon));
			}
		}
	};

	private Runnable mAutoLocationRunnable = new Runnable() {
		@Override
		public void run() {
			queryDeviceLocation();
			// Reschedules itself, so polling continues until the callbacks are removed, even while
			// the query is skipped for lack of an sn.
			mHandler.postDelayed(this, AUTO_LOCATION_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initFragments();

		App app = (App) getApplication();
		app.regestMyLocationListenerHandler(mHandler);
		app.startLocation(true);
	}

	private void initFragments() {
		// After a recreation the manager has restored both fragments by tag; creating them only
		// when home is missing avoids adding duplicates.
		mHomePageFragment = (HomePageFragment) getFragmentManager().findFragmentByTag(TAG_HOME);
		mSettingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(TAG_SETTINGS);
		if (mHomePageFragment == null) {
			mHomePageFragment = new HomePageFragment();
			mSettingsFragment = new SettingsFragment();
			getFragmentManager().beginTransaction()
					.add(R.id.main_content, mHomePageFragment, TAG_HOME)
					.add(R.id.main_content, mSettingsFragment, TAG_SETTINGS)
					.hide(mSettingsFragment)
					.commit();
		}
		RadioGroup tabGroup = fView(R.id.main_tab_group);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than tab_settings shows home.
				showFragment(checkedId == R.id.tab_settings ? mSettingsFragment : mHomePageFragment);
			}
		});
	}

	private void showFragment(Fragment fragment) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.hide(fragment == mHomePageFragment ? mSettingsFragment : mHomePageFragment);
		ft.show(fragment);
		ft.commit();
	}

	/**
	 * 开始定时获取设备位置（HomePageFragment.onResume）
	 */
	public void startAutoLocationDevice() {
		// Removing first keeps repeated starts from running two chains; the first query runs at
		// once, then every 30 seconds.
		mHandler.removeCallbacks(mAutoLocationRunnable);
		mHandler.post(mAutoLocationRunnable);
	}

	/**
	 * 停止定时获取设备位置（HomePageFragment.onPause）
	 */
	public void stopAutoLocationDevice() {
		mHandler.removeCallbacks(mAutoLocationRunnable);
	}

	private void queryDeviceLocation() {
		if (TextUtils.isEmpty(mAck.sn)) {
			return;
		}
		NetWorkManager.getInstance().queryDeviceLocation(mAck.sn, mAck.userId, new NetResult() {

			@Override
			public void onResult(int callingId, int reNet, byte[] data) {
				if (data == null) {
					return;
				}
				try {
					JSONObject jo = new JSONObject(new String(data));
					// Only retCode "0" is applied; getDouble throws if lat or lon is missing,
					// which the catch below logs.
					if ("0".equals(jo.optString("retCode"))) {
						JSONObject location = jo.getJSONObject("data");
						// 在线状态先保存，设置位置时一起刷新
						mHomePageFragment.setDeviceOnlineStatus(location.optBoolean("online", true));
						mHomePageFragment.setDevicePosition(new LatLng(location.getDouble("lat"),
								location.getDouble("lon")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stopped and unregistered before super.onDestroy so the runnable and the App handler
		// registration end with this activity.
		stopAutoLocationDevice();
		App app = (App) getApplication();
		app.unRegestMyLocationListenerHandler(mHandler);
		app.stopLocation();
		super.onDestroy();
	}
}
