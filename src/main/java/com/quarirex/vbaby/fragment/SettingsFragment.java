/*
 * Shows the settings screen: a header with the current device's head image and nickname, and rows
 * that each open another activity. onResume and a broadcast receiver refresh the header. They use
 * setDeviceInfo to draw from the CurDeviceInfo singleton, or first call loadDeviceInfo to fetch
 * the data into that singleton. The host must be a MainActivity, because onAttach casts it and its
 * mAck supplies the sn and userId for the request. The receiver is registered in onActivityCreated
 * and unregistered in onDestroy.
 */
package com.quarirex.vbaby.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseFragment;
import com.quarirex.vbaby.activity.AboutUsActivity;
import com.quarirex.vbaby.activity.AccountActivity;
import com.quarirex.vbaby.activity.AddressBookActivity;
import com.quarirex.vbaby.activity.DeviceDetailActivity;
import com.quarirex.vbaby.activity.DeviceListActivity;
import com.quarirex.vbaby.activity.FeedbackActivity;
import com.quarirex.vbaby.activity.GuardianActivity;
import com.quarirex.vbaby.activity.LocationModeActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.TerminalSetActivity;
import com.quarirex.vbaby.entity.AppUpdateEntity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.networkmanager.HttpResultParser;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Log;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements
		View.OnClickListener {			
	private static final String TAG = "SettingsFragment";
	
	private View mView;
	private CircleImageView ivDeviceHead;
	private ImageView ivAboutUsHint;
	private TextView tvDeviceName;
	/**
	 * Host activity, cast in onAttach. Its mAck gives the sn and userId used by loadDeviceInfo and
	 * decides whether the header shows the unbound text.
	 */
	private MainActivity activity;
	/**
	 * Shared device singleton, assigned in onActivityCreated. onResume, the receiver and
	 * setDeviceInfo all read it.
	 */
	private CurDeviceInfo curDeviceInfo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_settings, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ivDeviceHead = (CircleImageView) mView
				.findViewById(R.id.device_head_iv);
		tvDeviceName = (TextView) mView.findViewById(R.id.nickname_tv);
		ivAboutUsHint = (ImageView) mView.findViewById(R.id.about_hint_tv);

		ivDeviceHead.setOnClickListener(this);
		tvDeviceName.setOnClickListener(this);
		mView.findViewById(R.id.detail_tv).setOnClickListener(this);
		mView.findViewById(R.id.guardian_tv).setOnClickListener(this);
		mView.findViewById(R.id.device_list_tv).setOnClickListener(this);
		mView.findViewById(R.id.contacts_tv).setOnClickListener(this);
		mView.findViewById(R.id.location_mode_tv).setOnClickListener(this);
		mView.findViewById(R.id.terminal_set_rl).setOnClickListener(this);
		mView.findViewById(R.id.account_manager_rl).setOnClickListener(this);
		mView.findViewById(R.id.feedback_rl).setOnClickListener(this);
		mView.findViewById(R.id.about_us_rl).setOnClickListener(this);
		
		curDeviceInfo = CurDeviceInfo.getInstance();

		// about us hint
		String flag = AppUpdateEntity.getInstance().flag;
		// The "about us" indicator is visible only when AppUpdateEntity's flag is exactly "0";
		// null or any other value hides it.
		if ("0".equals(flag)) {
			ivAboutUsHint.setVisibility(View.VISIBLE);
		} else {
			ivAboutUsHint.setVisibility(View.GONE);
		}
		
		initReceiver();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// An empty sn means no device data is held yet, so it is fetched. Otherwise the cached
		// data is drawn straight away.
		if (TextUtils.isEmpty(curDeviceInfo.getSn())) {
			loadDeviceInfo();
		} else {
			setDeviceInfo();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// The head image, the nickname and the detail row all open the same detail screen.
		switch (v.getId()) {
		case R.id.device_head_iv:
		case R.id.nickname_tv:
		case R.id.detail_tv:
			startActivity(new Intent(getActivity(), DeviceDetailActivity.class));
			break;
		case R.id.guardian_tv:
			startActivity(new Intent(getActivity(), GuardianActivity.class));
			break;
		case R.id.device_list_tv:
			startActivity(new Intent(getActivity(), DeviceListActivity.class));
			break;
		case R.id.contacts_tv:
			startActivity(new Intent(getActivity(), AddressBookActivity.class));
			break;
		case R.id.location_mode_tv:
			startActivity(new Intent(getActivity(), LocationModeActivity.class));
			break;
		case R.id.terminal_set_rl:
			startActivity(new Intent(getActivity(), TerminalSetActivity.class));
			break;
		case R.id.account_manager_rl:
			startActivity(new Intent(getActivity(), AccountActivity.class));
			break;
		case R.id.feedback_rl:
			startActivity(new Intent(getActivity(), FeedbackActivity.class));
			break;
		case R.id.about_us_rl:
			// Hides the indicator only on this view. onActivityCreated shows it again if the flag
			// is still "0".
			ivAboutUsHint.setVisibility(View.INVISIBLE); // clicked
			startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;
		}
	}
	
	/**
	 * Registers on the host activity under two actions; both trigger the same header refresh.
	 */
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_change_sn");
		filter.addAction("baby_info_change");
		getActivity().registerReceiver(receiver, filter);
	}
	
	private class MyActReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_change_sn".equals(action) ||
					"baby_info_change".equals(action)) {
				// With neither mAck nor a stored sn, the header shows the boy image and the
				// unbound text. Otherwise, if both the head path and the nickname are empty, the
				// data is fetched; if not, the stored values are drawn.
				if (activity.mAck == null && TextUtils.isEmpty(curDeviceInfo.getSn())) {
					ivDeviceHead.setImageResource(R.drawable.ic_boy);
					tvDeviceName.setText(R.string.setting_unbind_device);
				} else {
					if (TextUtils.isEmpty(curDeviceInfo.getHeadIconPath()) 
							&& TextUtils.isEmpty(curDeviceInfo.getNickName())) {
						loadDeviceInfo();
					} else {
						setDeviceInfo();
					}
				}
			}
		}
	}
	
	private void unRegistReceiver() {
		getActivity().unregisterReceiver(receiver);
	}
	
	/**
	 * Created with the fragment, so initReceiver and unRegistReceiver act on the same instance.
	 */
	private MyActReceiver receiver = new MyActReceiver();
	
	private void loadDeviceInfo() {
		// Without mAck no request is sent and the header stays as it is.
		if (null != activity.mAck) {
			NetWorkManager.getInstance().loadDeviceInfo(activity.mAck.sn, 
					String.valueOf(activity.mAck.userId), new NetResult() {
				
						@Override
						public void onResult(int callingId, int reNet, byte[] data) {

							if (data != null) {
								try {
									JSONObject obj = new JSONObject(new String(data));
									if (obj != null) {
										String retCode = obj.optString("retCode");
										if ("0".equals(retCode)) {
											// Only retCode "0" with a parsed DeviceInfoBean
											// updates the singleton and redraws; other codes are
											// ignored without notice.
											DeviceInfoBean info = HttpResultParser.parseDeviceInfo(obj.getString("data"));
											if (info != null) {
												CurDeviceInfo.getInstance().initData(info);
												setDeviceInfo();
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// Only a null response shows the failure toast. JSON errors above
								// are just printed.
								ToastUtils.showLong(getActivity(), R.string.load_baby_fail);
							}
						}
					});
		}
	}
	
	private void setDeviceInfo() {
		Log.d(TAG, "宝贝头像=" + curDeviceInfo.getHeadIconPath());
		
		// sex 1 selects the boy drawable and any other value the girl drawable. This applies both
		// with no head path and when loading the path yields no bitmap.
		if (TextUtils.isEmpty(curDeviceInfo.getHeadIconPath())) {
			if (curDeviceInfo.getSex() == 1) {
				ivDeviceHead.setImageResource(R.drawable.ic_boy);
			} else {
				ivDeviceHead.setImageResource(R.drawable.ic_girl);
			}
		} else {
			BitmapCacheManager.getInstance(getActivity()).loadImage(curDeviceInfo.getHeadIconPath(), new BitmapCacheManager.RetrieveBitmapListener() {
										
										@Override
										public void onBitmapRetrieve(Bitmap bitmap, String path) {
											if (bitmap != null) {
												ivDeviceHead.setImageBitmap(bitmap);
											} else {
												if (curDeviceInfo.getSex() == 1) {
													ivDeviceHead.setImageResource(R.drawable.ic_boy);
												} else {
													ivDeviceHead.setImageResource(R.drawable.ic_girl);
												}
											}
										}
									});
		}
		// Same unbound test as the receiver, so an empty nickname is still shown as-is when a
		// device is bound.
		if (activity.mAck == null && TextUtils.isEmpty(curDeviceInfo.getSn())) {
			tvDeviceName.setText(R.string.setting_unbind_device);
		} else {
			tvDeviceName.setText(curDeviceInfo.getNickName());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with initReceiver in onActivityCreated, through the same receiver field.
		unRegistReceiver();
	}
}
