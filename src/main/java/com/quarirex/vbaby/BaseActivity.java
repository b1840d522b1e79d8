/*
 * Serves as the common parent for the app's activities. On creation it takes the login ack from
 * the data center service, or shows a blocking re-login prompt that leads to the login screen.
 * Each instance registers its own receiver for app-wide broadcasts: finish-all, pushed messages
 * (offline notice and remote bind, unbind and admin commands), and device repair failure or
 * success, which shows or hides a popup at the top of the screen. It also reports page start and
 * end to Umeng in onResume and onPause, and provides exitApp, which asks the server to set the
 * device offline and then logs out.
 */
package com.quarirex.vbaby;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.InternetRepairActivity;
import com.quarirex.vbaby.activity.LoginActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.pushmsg.PushMessageManager;
import com.quarirex.vbaby.pushmsg.PushViewEventListener;
import com.quarirex.vbaby.pushmsg.PushViewType;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.SPUtils;
import com.torteren.datacenter.entity.UserLoginACK;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	/**
	 * Uses the runtime subclass name, and also serves as the Umeng page name.
	 */
	protected String TAG = getClass().getSimpleName();
	/**
	 * Either the service's shared login ack or a placeholder whose userId is -1.
	 */
	public UserLoginACK mAck;
	private Context context = this;
	/**
	 * While true, dispatchKeyEvent consumes every key event, so Back cannot leave an open prompt.
	 */
	private boolean pushWindowIsVisible = false;
	/**
	 * Subclasses can set this to false to suppress the repair popup.
	 */
	protected boolean needShowDeviceRepairPopup = true;
	private FinishReceiver receiver = new FinishReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mAck is still null here, so the check passes when the service exists and its ack is
		// non-null.
		if (checkLoginEffective()) {
			mAck = MainActivity.mDataCenterService.ack;
		} else {
			mAck = new UserLoginACK();
			mAck.userId  = -1;
			pushWindowIsVisible = true;
			// 提示重新登陆
			PushMessageManager.getInstance().show(this,
					PushViewType.RELOGIN, new PushViewEventListener() {

						@Override
						public void onListener(int postion) {
							pushWindowIsVisible = false;
							PushMessageManager.getInstance().dismiss();
							// Turns off auto login so the login screen waits for manual sign-in.
							ConfigurationData.saveSpDataBoolean(
									getApplicationContext(), "if_aouto_login",
									false);
							Intent intent = new Intent(getApplicationContext(),
									LoginActivity.class);
							// If LoginActivity is already in the task, the activities above it are
							// finished.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					});
		}
		// Paired with unRegistReceiver in onDestroy.
		initReceiver();
	}

	private boolean checkLoginEffective() {
		if (MainActivity.mDataCenterService != null
				&& mAck != MainActivity.mDataCenterService.ack) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(context);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PushMessageManager.getInstance().dismiss();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(context);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegistReceiver();
	}


	/**
	 * find view by id
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T fView(int res) {
		View rtnView = null;
		try {
			// Exceptions are swallowed and null is returned, and the unchecked cast fails only at
			// the caller's assignment.
			rtnView = findViewById(res);
		} catch (Exception e) {
		}
		return (T) rtnView;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (pushWindowIsVisible) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 初始广播事件
	 */
	private void initReceiver() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("action_finish_all_activity");
		mFilter.addAction("action_push_msg");
		mFilter.addAction("action_device_repair_fail");
		mFilter.addAction("action_device_repair_succ");
		// On API 33 and later the receiver is registered as not exported, so other apps cannot
		// deliver these actions to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, mFilter);
		}
	}

	/**
	 * 解除广播
	 */
	private void unRegistReceiver() {
		this.unregisterReceiver(receiver);
	}

	class FinishReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every live BaseActivity has its own receiver, so one broadcast finishes all of them.
			if ("action_finish_all_activity".equals(action)) {
				finish();
			} else if ("action_push_msg".equals(action)) {
				// Type 1 means offline and 30 a remote command; any other value, including the
				// default -1, is ignored.
				int type = intent.getIntExtra("type", -1);
				String content = intent.getStringExtra("content");
				switch (type) {
				case 1:
					showOffline(content);
					break;
				case 30:
					showPassive(content);
					break;
				}
			} else if ("action_device_repair_fail".equals(action)) {
				if(needShowDeviceRepairPopup){
					showDeviceRepairPopup();
				}
			} else if ("action_device_repair_succ".equals(action)) {
				// The success broadcast hides the popup in every activity that is currently
				// showing it.
				if(mRepairPopup!=null)
					mRepairPopup.dismiss();
			}

		}
	}

	PopupWindow mRepairPopup;
	/**
	 * Top of the visible display frame, so the popup appears just below the status bar.
	 */
	int yOffset = 0;
	private void showDeviceRepairPopup(){
		try {
			// The popup is built lazily once, and later calls show the same instance again.
			if(mRepairPopup==null){
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				yOffset = frame.top;
				View contentView = getLayoutInflater().inflate(R.layout.popup_device_repair, null);
				mRepairPopup = new PopupWindow(contentView);
				mRepairPopup.setWidth(LayoutParams.MATCH_PARENT);
				mRepairPopup.setHeight(LayoutParams.WRAP_CONTENT);
				contentView.findViewById(R.id.device_repair_layout).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Broadcasting success hides the popup in the other activities too, before
						// the repair screen opens.
						sendBroadcast(new Intent("action_device_repair_succ"));
						mRepairPopup.dismiss();
						startActivity(new Intent(BaseActivity.this, InternetRepairActivity.class));
					}
				});
				// 稍后再修
				contentView.findViewById(R.id.msg_right_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendBroadcast(new Intent("action_device_repair_succ"));
						mRepairPopup.dismiss();
					}
				});
			}
			// Any exception while showing the popup is printed and ignored.
			mRepairPopup.showAtLocation(new View(this), Gravity.TOP, 0, yOffset);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 展示离线状态
	 */
	private void showOffline(String content) {
		String mContent;
		if (TextUtils.isEmpty(content)) {
			// With no content, the message uses the current time, for example "14:05", formatted
			// into the string resource.
			String time = new SimpleDateFormat("HH:mm").format(new Date());
			mContent = getString(R.string.account_other_device_login, time);
		} else {
			mContent = content;
		}
		pushWindowIsVisible = true;
		// 显示提示信息
		PushMessageManager.getInstance().show(this, PushViewType.OFFLINE,
				mContent, new PushViewEventListener() {

					@Override
					public void onListener(int postion) {
						// Button 0 re-opens login with auto login enabled, and any other button
						// exits the app.
						if (postion == 0) {
							ConfigurationData.saveSpDataBoolean(getApplicationContext(),
									"if_aouto_login", true);
							Intent intent = new Intent(context, LoginActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							exitApp();
						}
						pushWindowIsVisible = false;
						PushMessageManager.getInstance().dismiss();
					}
				});
	}

	/**
	 * Kept as fields because the click listener reads the values parsed by the most recent
	 * showPassive call.
	 */
	String command = null;
	String sn = null;
	/**
	 * 控制监听,远程命令处理
	 */
	private void showPassive(String content) {
		String details = null;
		command = null;
		sn = null;
		if (!TextUtils.isEmpty(content)) {
			JSONObject jo;
			try {
				jo = new JSONObject(content);
				if (jo != null) {
					// getString throws when a key is missing, so the keys after it stay null; a
					// missing "details" leaves command and sn null.
					details = jo.getString("details");
					command  = jo.getString("command");
					sn = jo.getString("des");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// An unknown or missing command leaves type null, and it is still passed to show.
		PushViewType type = null;
		if("watch_unBind".equals(command)){
			type = PushViewType.UNBIND;
		} else if("watch_bind_device".equals(command)){
			type = PushViewType.SETGUARDIAN;
		} else if("watch_become_admin".equals(command)){
			type = PushViewType.SETADMIN;
		}
		pushWindowIsVisible = true;
		PushMessageManager.getInstance().show(this, type,
				details, new PushViewEventListener() {

					@Override
					public void onListener(int postion) {
						if("watch_unBind".equals(command)){
							// After the unbound device is removed, the first remaining device
							// becomes current and action_change_sn is broadcast; otherwise sn is
							// cleared.
							CurDeviceInfo.getInstance().delDevice(sn);
							Log.i("BaseActivity", "base push DeviceList.size = "+CurDeviceInfo.getInstance().getDeviceList().size());
							if(CurDeviceInfo.getInstance().getDeviceList().size() > 0){
								mAck.sn = CurDeviceInfo.getInstance().getDeviceList().get(0).getSn();
								// 监听sn变化
								sendBroadcast(new Intent("action_change_sn"));
							} else {
								mAck.sn = null;
							}
						} else if("watch_bind_device".equals(command)){
							// 这里需要做alert提示
							
						} else if("watch_become_admin".equals(command)){
							// 这里需要做alert提示
							if(mAck.sn != null && mAck.sn.equals(sn)){
								SPUtils.setBooleanValue(context, "isAdmin", true);
							}
						}
						pushWindowIsVisible = false;
						PushMessageManager.getInstance().dismiss();
					}
				});
	}

	/**
	 * 退出程序
	 */
	protected void exitApp() {
		hideNotification();
		if (mAck != null) {
			// The request is asynchronous and its result is only logged; loginOut runs immediately
			// without waiting for it.
			NetWorkManager.getInstance().changeDevice(mAck.sn, "1", mAck.userId, new NetResult() {

				@Override
				public void onResult(int callingId, int reNet, byte[] data) {
					if (data != null) {
						try {
							JSONObject jo;
							jo = new JSONObject(new String(data));
							if (jo != null) {
								String retCode = jo.getString("retCode");
								// A retCode of "0" means success.
								if ("0".equals(retCode)) {
									// 切换设备成功
									Log.i(TAG, mAck.sn + "设备离线设置成功");
								} else {
									Log.i(TAG, mAck.sn + "设备离线设置失败");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		loginOut();
	}

	private void loginOut() {
		// Only receivers holding DataCenterService.PERMISSION get this logout broadcast, which
		// carries the package name.
		sendBroadcast(new Intent(DataCenterService.PHONE_LOGOUT_ACTION).putExtra(DataCenterService.PACKAGE_NAME, getPackageName()),
				DataCenterService.PERMISSION);
		ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
		// Finishes every live BaseActivity through its receiver, and then this one directly.
		sendBroadcast(new Intent("action_finish_all_activity"));
		finish();
	}

	private void hideNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted.
		nm.cancelAll();
	}

}
