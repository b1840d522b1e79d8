/*
 * Robolectric tests of binding a watch by IMEI. Logging in with an account that has no watch opens
 * the bind screen, where confirm sends a getBindRole request and leads to the identity
 * verification screen with the watch's details as extras. loginTo and confirmAndAccept share the
 * log-in and dialog steps, and assertVerify checks each extra of the resulting intent. Further
 * tests cover the admin route, the back button, the role default when the server omits it, and
 * filling the IMEI from a scanned QR code.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.BindDeviceActivity;
import com.quarirex.vbaby.activity.VerifyIdentityActivity;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.zxing.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BindDeviceTest extends SessionTest {
	/**
	 * An account whose log-in leads to the bind screen.
	 */
	static final String NO_WATCH = "13800000002", NO_WATCH_PWD = "654321";
	static final String IMEI_TOM = "860000000000011", IMEI_MAX = "860000000000033";

	/** Logs in with an account; returns the screen the log-in opens, built from its intent. */
	Activity loginTo(String account, String password, Class<? extends Activity> expected) throws Exception {
		// The intent the log-in returns is checked to target the expected screen, then used to
		// build it, so the activity gets the same extras and flags.
		Intent next = s.login(StartApp.launch(), account, password);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Enters the IMEI, taps confirm, and taps OK in the dialog the answer brings; returns the dialog's text. */
	static String confirmAndAccept(Activity bind, String imei) {
		((EditText) bind.findViewById(R.id.bind_device_imei_edt)).setText(imei);
		// Clearing the dialog record first makes the wait below catch only the dialog this confirm
		// produces, not an older one.
		ShadowAlertDialog.reset();
		bind.findViewById(R.id.confirm_btn).performClick();
		Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) d.findViewById(R.id.dialog_title)).getText().toString();
		d.findViewById(R.id.dialog_ok_btn).performClick();
		return text;
	}

	static void assertVerify(Intent v, String imei, int role, String adminPhone, String sn, String adminUserId, String simPhone) {
		assertEquals(VerifyIdentityActivity.class.getName(), v.getComponent().getClassName());
		assertEquals(imei, v.getStringExtra("imei"));
		assertEquals(role, v.getIntExtra("role", -1));
		assertEquals(adminPhone, v.getStringExtra("adminPhone"));
		assertEquals(sn, v.getStringExtra("sn"));
		assertEquals(adminUserId, v.getStringExtra("adminUserId"));
		assertEquals(simPhone, v.getStringExtra("devicePhone"));
	}

	@Test
	public void accountWithoutWatchBindsAsGuardianThroughAdminsSms() throws Exception {
		Activity bind = loginTo(NO_WATCH, NO_WATCH_PWD, BindDeviceActivity.class);
		// The log-in route starts the bind screen with these flags, and the check further down
		// expects them to be passed on to the verify intent.
		assertEquals(1048577, bind.getIntent().getFlags());
		assertEquals(bind.getString(R.string.please_input_imei),
				RegisterTest.toastAfter(() -> bind.findViewById(R.id.confirm_btn).performClick()));

		((EditText) bind.findViewById(R.id.bind_device_imei_edt)).setText("869999999999999");
		// The button is disabled while the unknown-IMEI request runs and enabled again once the
		// error toast appears.
		assertEquals("Unknown IMEI", RegisterTest.toastAfter(() -> {
			bind.findViewById(R.id.confirm_btn).performClick();
			assertFalse(bind.findViewById(R.id.confirm_btn).isEnabled());
		}));
		assertTrue(bind.findViewById(R.id.confirm_btn).isEnabled());

		// For IMEI_TOM this account gets the guardian message, and the sendSMS request carries
		// that watch's admin phone.
		assertEquals(bind.getString(R.string.guardian_bind_device_msg), confirmAndAccept(bind, IMEI_TOM));
		Intent verify = Session.nextStarted(bind);
		assertEquals("13800000001", s.server.lastRequest("sendSMS").get("adminPhone"));
		// Role 1 comes with the admin's phone, SN and user id, and the watch's SIM number is
		// passed as devicePhone.
		assertVerify(verify, IMEI_TOM, 1, "13800000001", "SN0001", "1001", "13900000011");
		// Masking keeps only those bits, so other flags may be added alongside them.
		assertEquals(1048577, verify.getFlags() & 1048577);
		assertTrue(bind.isFinishing());
	}

	@Test
	public void adminGoesStraightToVerifyAndBackFromLoginExitsWithoutAutoLogin() throws Exception {
		Activity fromLogin = loginTo(NO_WATCH, NO_WATCH_PWD, BindDeviceActivity.class);
		// opened from elsewhere (no login flags): the admin route, with no flags passed on
		Activity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
		assertEquals(bind.getString(R.string.admin_bind_device_msg), confirmAndAccept(bind, IMEI_MAX));
		Intent verify = shadowOf(bind).getNextStartedActivity();
		assertVerify(verify, IMEI_MAX, 0, "", "SN0003", "", "13900000033");
		assertEquals(0, verify.getFlags());
		assertTrue(bind.isFinishing());
		assertEquals("1002", s.server.lastRequest("getBindRole").get("userId"));

		// if_aouto_login is true after the log-in. Back on the screen opened by the log-in clears
		// it, finishes the screen and triggers a logout.
		assertTrue(ConfigurationData.readSpDataBoolean(fromLogin, "if_aouto_login", false));
		// The logout count is read first, so the wait detects a new logout rather than an earlier
		// one.
		int logouts = s.server.logoutCount();
		fromLogin.findViewById(R.id.left_back_btn).performClick();
		assertFalse(ConfigurationData.readSpDataBoolean(fromLogin, "if_aouto_login", true));
		assertTrue(fromLogin.isFinishing());
		Session.waitFor(() -> s.server.logoutCount() > logouts);
	}

	@Test
	public void roleDefaultsToGuardianWhenServerOmitsIt() throws Exception {
		s.server.watch("SN0001").put("omitRole", true);
		s.login(StartApp.launch(), Session.ACCOUNT, Session.PASSWORD); // SN0001's admin: the server would say 0
		Activity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
		// With the role left out of the answer, the client falls back to guardian (role 1), even
		// for the watch's admin account.
		assertEquals(bind.getString(R.string.guardian_bind_device_msg), confirmAndAccept(bind, IMEI_TOM));
		assertVerify(Session.nextStarted(bind), IMEI_TOM, 1, "13800000001", "SN0001", "1001", "13900000011");
	}

	@Test
	public void scannedCodeFillsTheImeiAndBlankFramesKeepScanning() throws Exception {
		Activity bind = loginTo(NO_WATCH, NO_WATCH_PWD, BindDeviceActivity.class);
		bind.findViewById(R.id.richscan_btn).performClick();
		ShadowActivity.IntentForResult req = shadowOf(bind).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), req.intent.getComponent().getClassName());

		Activity capture = Robolectric.buildActivity(CaptureActivity.class, req.intent).setup().get();
		// The screen's private camera is read by reflection so that frames can be fed through the
		// shadow's preview callback.
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame holds width*height luma bytes plus half as many chroma bytes; for example,
		// 640x480 gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// An all-white frame has nothing to decode, so the scanner keeps the camera and stays
		// open.
		Arrays.fill(frame, (byte) 0xFF);
		shadowOf(camera).invokePreviewCallback(frame);
		assertFalse(capture.isFinishing());
		assertFalse(shadowOf(camera).isReleased());

		// a QR code of the IMEI in the middle of the frame's luminance plane (NV21: Y first)
		int side = Math.min(size.width, size.height) * 3 / 4;
		BitMatrix qr = new QRCodeWriter().encode(IMEI_MAX, BarcodeFormat.QR_CODE, side, side);
		int left = (size.width - side) / 2, top = (size.height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				// Dark modules write 0 and light modules write 0xFF into the luma plane only, and
				// the chroma bytes stay 0xFF.
				frame[(top + y) * size.width + left + x] = qr.get(x, y) ? 0 : (byte) 0xFF;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// A decoded code finishes the capture screen, releases the camera and returns the text
		// under "barcode".
		assertTrue(capture.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals(IMEI_MAX, result.getStringExtra("barcode"));

		// Delivering that result to the bind screen fills its IMEI field.
		shadowOf(bind).receiveResult(req.intent, Activity.RESULT_OK, result);
		assertEquals(IMEI_MAX, ((EditText) bind.findViewById(R.id.bind_device_imei_edt)).getText().toString());
	}
}
