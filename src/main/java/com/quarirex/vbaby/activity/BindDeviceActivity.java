/*
 * Binds a device by its IMEI, which is entered by hand or filled in from a barcode scan. The
 * confirm button asks the server for the user's bind role on that IMEI, and the reply opens a
 * dialog. On confirm, role 0 goes straight to VerifyIdentityActivity. Any other role first asks
 * the server to send an SMS to the admin's phone and moves on only if that request succeeds. Both
 * paths pass the same six extras and then finish this screen. The launch intent's flags are kept
 * and change how the next screen and the back button behave.
 */
package com.quarirex.vbaby.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.BaseActivity;
import com.quarirex.vbaby.networkmanager.NetResult;
import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.ToastUtils;
import com.quarirex.vbaby.zxing.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * TODO:绑定设备界面
 * 
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener{
	private EditText edtIMEI;
	private Button btnRichscan;
	private Button btnConfirm;
	private int mUserId;
	private InputMethodManager manager; 
	/**
	 * Flags of the starting intent. When they equal 1048577, they are copied onto the
	 * VerifyIdentityActivity intent, and back exits the app instead of only closing this screen.
	 */
	private int flag=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		initTitleBar();
		manager = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
		// Fallback user id, 0 if the extra is missing. getBindRole uses it only when mAck is null.
		mUserId = getIntent().getIntExtra("user_id", 0);
		flag = getIntent().getFlags();
		edtIMEI = (EditText) findViewById(R.id.bind_device_imei_edt);
		btnRichscan = (Button) findViewById(R.id.richscan_btn);
		btnConfirm = (Button) findViewById(R.id.confirm_btn);
		btnRichscan.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.richscan_btn:
			// The scan result comes back through onActivityResult.
			startActivityForResult(new Intent(BindDeviceActivity.this,CaptureActivity.class), 0);
			break;

		case R.id.confirm_btn:
			String imei = edtIMEI.getText().toString();
			// Only an empty field is rejected; a field holding just spaces still passes.
			if (!TextUtils.isEmpty(imei)) {
				hideKeyboard();
				getBindRole(imei);
			} else {
				ToastUtils.showLong(this, R.string.please_input_imei);
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked. Any OK result with data puts its "barcode" extra into
		// the field without submitting it.
		if (resultCode == RESULT_OK && data != null) {
			edtIMEI.setText(data.getStringExtra("barcode"));
		}
	}
	private void hideKeyboard(){
		// A focused view is needed because its window token is what hideSoftInputFromWindow takes.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&& getCurrentFocus() != null) { 
			manager .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		} 
	}
	//Get device binding role
	private void getBindRole(final String imei){
		int userId = 0;
		if (mAck != null) {
			userId = mAck.userId;
		} else {
			userId = mUserId;
		}
		// Disabled until the callback runs, so repeated taps do not start parallel requests. It is
		// enabled again on every response, including null data.
		btnConfirm.setEnabled(false);
		NetWorkManager.getInstance().getBindRole(imei, userId,
				new NetResult() {
					
					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						btnConfirm.setEnabled(true);
						if (null != data) {
							try {
								JSONObject jo = new JSONObject(new String(data));
								if (null!=jo) {
									String retCode = jo.getString("retCode");
									String message = jo.getString("message");
									if ("0".equals(retCode)) {
										jo = jo.getJSONObject("data");
										// A missing role defaults to 1, which is not the admin
										// role. userId, sn and mobileno are required: a missing
										// one throws JSONException, which is only logged. simPhone
										// falls back to an empty string.
										int role =jo.optInt("role",1);
										String adminUserId = jo.getString("userId");
										String sn = jo.getString("sn");
										String adminPhone = jo.getString("mobileno");
										String devicePhone = jo.optString("simPhone");
										showBindDeviceDialog(role,imei,adminPhone,sn,adminUserId,devicePhone);
									}else {
										// On failure, the server message is shown only if it is
										// not empty.
										if ( !TextUtils.isEmpty(message)) {
											ToastUtils.showLong(BindDeviceActivity.this, message);
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	//Bound device dialog
	private void showBindDeviceDialog(final int role,final String imei,final String adminPhone, 
			final String sn, final String adminUId,final String devicePhone) {
		// Only role 0 counts as admin; any other value takes the SMS path.
		final boolean isAdmin = role == 0 ? true : false;
		View DialogView = LayoutInflater.from(this).inflate(R.layout.dialog_message, null);
		TextView msgTv = (TextView) DialogView.findViewById(R.id.dialog_title);
		Button okBtn = (Button) DialogView.findViewById(R.id.dialog_ok_btn);
		Button cancelBtn = (Button) DialogView.findViewById(R.id.dialog_cancel_btn);
		if (isAdmin) {
			msgTv.setText(R.string.admin_bind_device_msg);
			okBtn.setText(R.string.confirm);
		} else {
			msgTv.setText(R.string.guardian_bind_device_msg);
			okBtn.setText(R.string.demand);
		}
		
		final AlertDialog builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT).setView(DialogView).create();
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissed before either path runs, so the dialog does not stay on screen.
				builder.dismiss();
				if (!isAdmin) {
					sendSMS(role,imei,adminPhone,sn,adminUId,devicePhone);
				}else {
					Intent intent = new Intent(BindDeviceActivity.this, VerifyIdentityActivity.class);
					intent.putExtra("imei", imei);
					intent.putExtra("role", role);
					intent.putExtra("adminPhone", adminPhone);
					intent.putExtra("sn", sn);
					intent.putExtra("adminUserId", adminUId);
					intent.putExtra("devicePhone", devicePhone);
					if (1048577 == flag) {
						intent.addFlags(flag);
					}
					startActivity(intent);
					finish();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
		builder.show();
	}
	//send message
	private void sendSMS(final int role,final String imei,final String adminPhone, 
			final String sn, final String adminUId,final String devicePhone) {

		// Only adminPhone goes into this request; the other values are carried in the closure for
		// the next screen. A retCode other than "0" shows a generic request error, null data shows
		// nothing, and any exception during parsing is only logged.
		NetWorkManager.getInstance().sendSMS(adminPhone,
				new NetResult() {

					@Override
					public void onResult(int callingId, int reNet, byte[] data) {
						if (null != data) {
							try {
								String retCode = new JSONObject(new String(data))
										.getString("retCode");
								if ("0".equals(retCode)) {

									Intent intent = new Intent(
											BindDeviceActivity.this,
											VerifyIdentityActivity.class);
									intent.putExtra("imei", imei);
									intent.putExtra("role", role);
									intent.putExtra("adminPhone", adminPhone);
									intent.putExtra("sn", sn);
									intent.putExtra("adminUserId", adminUId);
									intent.putExtra("devicePhone", devicePhone);
									if (1048577 == flag) {
										intent.addFlags(flag);
									}
									startActivity(intent);
									finish();

								} else {
								  ToastUtils.showLong(BindDeviceActivity.this, R.string.request_error);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	//Set the title bar
	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.title_tv);
		tvTitle.setText(R.string.add_device);
		findViewById(R.id.left_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// When launched with the 1048577 flags, back saves false for "if_aouto_login" and
				// exits the app; otherwise it just closes this screen.
				if(1048577==flag){
					
					ConfigurationData.saveSpDataBoolean(getApplicationContext(), "if_aouto_login", false);
					
					exitApp();

				}else {
					finish();
				}
			}
		});
	}
}
