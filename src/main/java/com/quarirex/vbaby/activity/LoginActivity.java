/*
 * Fills the login fields from values saved by SPUtils, starts and binds DataCenterService, and
 * stores the bound service in MainActivity.mDataCenterService. A login is sent as a
 * PHONE_LOGIN_ACTION broadcast limited to this package and to holders of
 * DataCenterService.PERMISSION. LoginReceiver handles PHONE_LOGIN_SUCC_ACTION, opening
 * BindDeviceActivity or MainActivity and finishing this screen on success. The automatic login is
 * only sent from onServiceConnected, so it waits until the service is bound.
 */
package com.quarirex.vbaby.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ToastUtils;

/**
 * 
 * 登录界面（启动页）
 * 
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_PASSWORD = "password";

	private EditText edtAccount;
	private EditText edtPassword;
	/**
	 * Records whether bindService succeeded, since onDestroy must only unbind a connection that
	 * was actually bound.
	 */
	private boolean isBound = false;
	/**
	 * Set when if_aouto_login is on and an account is saved; the login is sent once the service is
	 * bound.
	 */
	private boolean needAutoLogin = false;
	private LoginReceiver receiver = new LoginReceiver();

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only this service's binder type is cast; any other binder leaves the shared field
			// unchanged.
			if (service instanceof DataCenterService.DataCenterBinder) {
				MainActivity.mDataCenterService = ((DataCenterService.DataCenterBinder) service).getService();
			}
			if (needAutoLogin) {
				// Cleared before logging in so a later reconnect does not send the automatic login
				// again.
				needAutoLogin = false;
				login();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MainActivity.mDataCenterService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		initReceiver();

		String account = SPUtils.getStringValue(getApplicationContext(), KEY_ACCOUNT);
		String password = SPUtils.getStringValue(getApplicationContext(), KEY_PASSWORD);
		edtAccount.setText(account);
		edtPassword.setText(password);
		// Auto-login needs the stored flag, which defaults to false and is set after a successful
		// login, plus a non-empty saved account and password.
		needAutoLogin = ConfigurationData.readSpDataBoolean(getApplicationContext(), "if_aouto_login", false)
				&& !TextUtils.isEmpty(account) && !TextUtils.isEmpty(password);

		// 启动并绑定数据中心服务；服务在登录页关闭后继续运行
		Intent intent = new Intent(this, DataCenterService.class);
		// Starting as well as binding means the unbind in onDestroy does not end the service, as a
		// started service runs until it is stopped.
		startService(intent);
		isBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void initView() {
		edtAccount = (EditText) findViewById(R.id.account_et);
		edtPassword = (EditText) findViewById(R.id.password_et);
		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.register_tv).setOnClickListener(this);
	}

	private void initReceiver() {
		IntentFilter filter = new IntentFilter(DataCenterService.PHONE_LOGIN_SUCC_ACTION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn:
			login();
			break;
		case R.id.register_tv:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		default:
			break;
		}
	}

	private void login() {
		// Only the account is trimmed; spaces in the password are sent as typed.
		String account = edtAccount.getText().toString().trim();
		String password = edtPassword.getText().toString();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			ToastUtils.showShort(this, R.string.login_input_empty);
			return;
		}
		// Both values are saved before the result is known, so a failed attempt still replaces
		// what the next launch fills in.
		SPUtils.setStringValue(getApplicationContext(), KEY_ACCOUNT, account);
		SPUtils.setStringValue(getApplicationContext(), KEY_PASSWORD, password);
		// DataCenterService 只处理本应用包名的登录请求
		Intent intent = new Intent(DataCenterService.PHONE_LOGIN_ACTION);
		intent.setPackage(getPackageName());
		intent.putExtra(DataCenterService.PACKAGE_NAME, getPackageName());
		intent.putExtra(DataCenterService.USERID, account);
		intent.putExtra(DataCenterService.PASSWORD, password);
		sendBroadcast(intent, DataCenterService.PERMISSION);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		if (isBound) {
			unbindService(mConnection);
		}
	}

	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores results once the screen is finishing, so a late broadcast cannot open a
			// second screen.
			if (isFinishing()) {
				return;
			}
			// A missing user_id reads as -1 and counts as a failure, whose optional data text is
			// shown.
			int userId = intent.getIntExtra("user_id", -1);
			if (userId != -1) {
				// Turns on auto-login for the next launch.
				ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", true);
				if (TextUtils.isEmpty(intent.getStringExtra("sn"))) {
					// 账号还没有绑定手表，先绑定；这组标志让绑定页的返回键退出应用
					Intent bind = new Intent(LoginActivity.this, BindDeviceActivity.class);
					bind.setFlags(1048577);
					bind.putExtra("user_id", userId);
					startActivity(bind);
				} else {
					startActivity(new Intent(LoginActivity.this, MainActivity.class));
				}
				// Finished so Back from the next screen does not return here.
				finish();
			} else {
				String message = intent.getStringExtra("data");
				if (!TextUtils.isEmpty(message)) {
					ToastUtils.showLong(LoginActivity.this, message);
				}
			}
		}
	}
}
