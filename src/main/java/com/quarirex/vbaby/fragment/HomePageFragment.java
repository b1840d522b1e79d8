/*
 * Shows the current device on a fixed, gesture-free Baidu map, with a two-page pager and buttons
 * to dial the device, open the monitor screen or set a listen number. The host activity pushes
 * state in through setDevicePosition and setDeviceOnlineStatus. Each update redraws an off-screen
 * head-icon layout and then turns that layout into the single device marker. Marker state lives in
 * mDeviceMarker, and three paths reset it: the receiver, setMapStatus and refreshes. The receiver
 * is registered in onActivityCreated and unregistered in onDestroy, so those two calls must stay
 * paired.
 */
package com.quarirex.vbaby.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseFragment;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.activity.MonitorActivity;
import com.quarirex.vbaby.adapter.HomepageViewPagerAdapter;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Log;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.utils.ValidationUtils;
import com.quarirex.vbaby.utils.bitmapmanager.BitmapCacheManager;
import com.quarirex.vbaby.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class HomePageFragment extends BaseFragment implements View.OnClickListener {
	
	private static final String TAG = "HomePageFragment";
	
	/**
	 * View tags that mark the two pager pages, set in initViewPager.
	 */
	public static final String PAGE_1 = "page1";
	public static final String PAGE_2 = "page2";
	
	private static final float MAP_ZOOM_LEVEL = 17;
	
	private View mView;
	
	private CircleImageView ivHeadIcon;
	private ImageView ivOnlineStatus;
	
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	
	/**
	 * Starts as online, so the first marker shows the online badge unless the activity reports
	 * otherwise.
	 */
	private boolean mIsOnline = true;
	/**
	 * Null until the first setDevicePosition call; online-status updates do not redraw the marker
	 * before then.
	 */
	private LatLng mLatLng = null;
	/**
	 * The one device overlay on the map, or null when none is drawn; setDeviceMarker reuses it
	 * rather than adding a second overlay.
	 */
	private Marker mDeviceMarker = null;
	
	private MainActivity activity;
	
	private RadioGroup mRadioGroup;
	private ViewPager mViewPager;
	
	/**
	 * Never attached to the window; it is drawn into a bitmap whenever the marker icon is built,
	 * so its image views must be updated first.
	 */
	private View deviceHeadLayout;
	
	private HomeReceiver receiver = new HomeReceiver();
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (MainActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_home_page, null);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Inflated with no parent because it only serves as the source view for the marker icon.
		deviceHeadLayout = LayoutInflater.from(getActivity()).inflate(R.layout.layout_device_map_headicon, null);
		ivHeadIcon = (CircleImageView) deviceHeadLayout.findViewById(R.id.device_head_iv);
		ivOnlineStatus = (ImageView) deviceHeadLayout.findViewById(R.id.device_online_iv);
		
		mView.findViewById(R.id.monitor_iv).setOnClickListener(this);
		mMapView = (MapView) mView.findViewById(R.id.mapview);
		
		mBaiduMap = mMapView.getMap();
		//地图默认不显示缩放标识
		mMapView.showZoomControls(false);
		UiSettings uiSettings = mBaiduMap.getUiSettings();
		//地图不支持手势操作
		uiSettings.setAllGesturesEnabled(false);
		// The zoom is fixed at this level because gestures are off and the zoom controls are
		// hidden.
		MapStatusUpdate zoomMap = MapStatusUpdateFactory.zoomTo(MAP_ZOOM_LEVEL);
		mBaiduMap.setMapStatus(zoomMap);
		
		mView.findViewById(R.id.home_call_iv).setOnClickListener(this);
		mView.findViewById(R.id.home_listener_iv).setOnClickListener(this);
		
		mViewPager = (ViewPager)mView.findViewById(R.id.vPager);
		mRadioGroup = (RadioGroup) mView.findViewById(R.id.vpager_radio_group);
		mViewPager.setOnPageChangeListener(pageChangeListener);
		
		initViewPager();
		initReceiver();
	}
	

	/**
	 * Builds the two pages and one radio button per page, then keeps the pager and the radio group
	 * in step in both directions.
	 */
	private void initViewPager() {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		View page1 = inflater.inflate(R.layout.layout_home_page1, null);
		page1.setTag(PAGE_1);
		View page2 = inflater.inflate(R.layout.layout_home_page2, null);
		page2.setTag(PAGE_2);
		
		List<View> vList = new ArrayList<View>();
		
		vList.add(page1);
		vList.add(page2);
		
		for(int i =0; i < vList.size(); i++) {
			RadioButton rbtn = new RadioButton(getActivity());
			rbtn.setButtonDrawable(R.drawable.btn_guid_block_s);
			// The button id equals the page index (0 and 1), so a checked id can be passed
			// straight to setCurrentItem.
			rbtn.setId(i);
			mRadioGroup.addView(rbtn);
		}
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mViewPager.setCurrentItem(checkedId);
			}
		});
		
		mRadioGroup.check(0);
		
		
		HomepageViewPagerAdapter adapter = new HomepageViewPagerAdapter(activity, vList);
		mViewPager.setAdapter(adapter);
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.monitor_iv:
				getActivity().startActivity(new Intent(getActivity(), MonitorActivity.class));
				break;
				
			case R.id.home_call_iv:
				callDeviceMobileNo();
				break;
				
			case R.id.home_listener_iv:
				// Needs the device acknowledgement held by the activity; while it is null, a tap
				// does nothing and shows no message.
				Log.d(TAG, "ack == null ? " + String.valueOf(activity.mAck == null));
				// Defaults to false, so a missing preference counts as a non-admin.
				boolean isAdmin = SPUtils.getBooleanValue(getActivity(), 
						"isAdmin", false);
				if(activity.mAck != null) {
					//非管理员不能编辑监听
					if(isAdmin) {
						showListenDialog();
					}else {
						ToastUtils.showLong(getActivity(), R.string.non_admin_cannot_edit);
					}

				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Opens the dialer with the number filled in but does not place the call; an empty number
	 * yields a bare "tel:" URI.
	 */
	private void callDeviceMobileNo() {
		String phoneNum = CurDeviceInfo.getInstance().getPhoneNum();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNum));
		startActivity(intent);
	}
	
	private void showListenDialog() {
		View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edittext, null);
		final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_edit);
		
		// The saved listen number is stored per user and device, e.g. user "u1" with device "S9"
		// gives key "u1:S9".
		final String key =activity.mAck.userId + ":" + activity.mAck.sn;
		String phoneNum = SPUtils.getStringValue(getActivity(), key);
		
		// Falls back to the device's own mobile number when nothing has been saved for this key
		// yet.
		if(TextUtils.isEmpty(phoneNum)) {
			phoneNum = activity.mAck.mobileNo;
		}
		
		editText.setHint(R.string.entry_listen_mobile_num_hint);
		editText.setText(phoneNum);
		
		Button btnConfirm = (Button) dialogView.findViewById(R.id.dialog_ok_btn);
		Button btnCancel = (Button) dialogView.findViewById(R.id.dialog_cancel_btn);
		
		final AlertDialog builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).setView(dialogView).create();
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String phoneNum = editText.getText().toString();
				
				// Empty input shows the hint again, and a number that fails validation shows an
				// error; in both cases the dialog stays open.
				if(!TextUtils.isEmpty(phoneNum)) {
					if(ValidationUtils.isMobileNO(phoneNum)) {
						listen(key, phoneNum);
						// The dialog closes once the request is sent, before the server replies.
						builder.dismiss();
					}else {
						ToastUtils.showLong(getActivity(), R.string.entry_correct_phone_num);
					}
				}else {
					ToastUtils.showLong(getActivity(), R.string.entry_listen_mobile_num_hint);
				}
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		
		
		builder.show();
	}
	
	
	/**
	 * Sends the listen request and reports the reply as a toast; the number is saved under key
	 * only when the reply succeeds.
	 */
	private void listen(final String key, final String phoneNum) {
		NetWorkManager
				.getInstance()
				.monitorDevice(activity.mAck.userId, activity.mAck.sn, phoneNum, new NetResult(){
					
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if(data != null) {
							try {
								// The reply is read as a JSON object, and any parse failure falls
								// through to the generic request-error toast.
								JSONObject obj = new JSONObject(new String(data));
								
								String retCode = obj.optString("retCode");
								String message = obj.optString("message");
								
								// A retCode of "0" means success; any other code shows the server
								// message, or nothing if the message is empty.
								if("0".equals(retCode)) {
									ToastUtils.showLong(getActivity(), R.string.instruction_has_been_issued);
									
									SPUtils.setStringValue(getActivity(), key, phoneNum);
								}else {
									if(!TextUtils.isEmpty(message)) {
										ToastUtils.showLong(getActivity(), message);
									}
								}
								
								
							} catch (Exception e) {
								ToastUtils.showLong(getActivity(), R.string.request_error);
							}
						}else {
							ToastUtils.showLong(getActivity(), R.string.request_error);
						}
					}
				});
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The Baidu MapView must receive the fragment's lifecycle calls so it can release and
		// resume its rendering.
		mMapView.onDestroy();
		unRegistReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
		// Automatic device location runs only while this page is visible.
		activity.stopAutoLocationDevice();
	}

	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
		activity.startAutoLocationDevice();
	}
	
	private void initReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_change_sn");
		filter.addAction("baby_info_change");
		getActivity().registerReceiver(receiver, filter);
	}
	
	private void unRegistReceiver() {
		getActivity().unregisterReceiver(receiver);
	}
	
	//设备在线状态
	public void setDeviceOnlineStatus(boolean isOnline) {
		this.mIsOnline = isOnline;
		if(mLatLng != null) {
			refreshDeviceStatus();
		}
	}

	//设置设备当前位置
	public void setDevicePosition(LatLng latLng) {
		
		this.mLatLng = latLng;
		
		refreshDeviceStatus();
	}

	
	//刷新设备状态
	private void refreshDeviceStatus() {
		// Skips everything until onActivityCreated has built the head-icon views.
		if (ivOnlineStatus != null)
        {
            String path = CurDeviceInfo.getInstance().getHeadIconPath();
            // A sex value of 1 selects the boy icon; any other value, including an unset one,
            // selects the girl icon.
            final int sex = CurDeviceInfo.getInstance().getSex();
            
            if (mIsOnline)
            {
            	ivOnlineStatus.setImageResource(R.drawable.ic_device_online);
            }
            else
            {
            	ivOnlineStatus.setImageResource(R.drawable.ic_device_offline);
            }
            
            if (!TextUtils.isEmpty(path)){
            	BitmapCacheManager manager = BitmapCacheManager.getInstance(getActivity());
            	
                // The marker is placed inside the callback so the icon bitmap is taken after the
                // head image is set, not before.
                manager.loadImage(path, new BitmapCacheManager.RetrieveBitmapListener(){
                    @Override
                    public void onBitmapRetrieve(Bitmap bitmap, String path) {
                        if (bitmap != null) //头像加载成功
                        {
                            ivHeadIcon.setImageBitmap(bitmap);
                        }
                        else
                        {
                        	if(sex == 1) {
                                ivHeadIcon.setImageResource(R.drawable.ic_boy);
                        	}else {
                                ivHeadIcon.setImageResource(R.drawable.ic_girl);
                        	}
                        }
                        //设置设备位置
                        setDeviceMarker();
                    }
                });
            	
            }
            else //path为空
            { 
            	if(sex == 1) {
                    ivHeadIcon.setImageResource(R.drawable.ic_boy);
            	}else {
                    ivHeadIcon.setImageResource(R.drawable.ic_girl);
            	}
        		//设置设备位置
            	setDeviceMarker();
            }
        }
	}
	
	
	/**
	 * 添加设备位置
	 */
	private void setDeviceMarker() {
		
		try {
			//设备标记已存在
			if(mDeviceMarker != null) {
				//百度地图设置标记
				mDeviceMarker.setIcon(BitmapDescriptorFactory.fromView(deviceHeadLayout));
				mDeviceMarker.setPosition(mLatLng);
			}else {
				MarkerOptions option = new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromView(deviceHeadLayout))
						.position(mLatLng)
						.anchor(0.5f, 0.5f);
				
				// Anchor (0.5, 0.5) centres the round head icon on the coordinate instead of
				// hanging it above it.
				mDeviceMarker = (Marker) mBaiduMap.addOverlay(option);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Runs even if building the marker threw, so the map still recentres on the device.
		setMapStatus(true, mLatLng);
	}

	/**
	 * 设置地图显示状态
	 * @param isDevice  		true为添加设备坐标,false为添加自己坐标
	 */
	public void setMapStatus(boolean isDevice, LatLng latLng) {
		try {
			if(!isDevice && mDeviceMarker != null) {

				mDeviceMarker.remove();
				mDeviceMarker = null;
			}
			
			//百度地图设置中心位置
			MapStatusUpdate mapUpdate = MapStatusUpdateFactory.newLatLng(latLng);
			mBaiduMap.animateMapStatus(mapUpdate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Mirrors swipes back onto the radio group, pairing with the checked-change listener set in
	 * initViewPager.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int page) {
			mRadioGroup.check(page);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	
	/**
	 * When the selected device or its baby info changes, drops the marker so the next refresh
	 * builds a fresh overlay with the new icon.
	 */
	class HomeReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if("action_change_sn".equals(action) 
					|| "baby_info_change".equals(action)) {
				
				if(mDeviceMarker != null) {
					mDeviceMarker.remove();
				}
				// Cleared even when no marker exists, so setDeviceMarker always takes its
				// add-overlay branch next time.
				mDeviceMarker = null;
			}
		}
		
	}
}
