/*
 * Logs in from the launcher screen and checks where each account lands: MainActivity for an
 * account with a watch, BindDeviceActivity with the user id for one without, MainActivity again on
 * a later launch with auto-login, and no move at all on a wrong password. The first test also
 * checks that screens built after log-in share the service's ack object. It also checks that a
 * log-out broadcast has no effect while the package does not list the data center permission.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quarirex.vbaby.activity.BindDeviceActivity;
import com.quarirex.vbaby.activity.CallRecordsActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.service.DataCenterService;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends SessionTest {
	@Test
	public void seededAccountOpensMainAndScreensShareTheLogin() throws Exception {
		Intent next = s.login(StartApp.launch(), Session.ACCOUNT, Session.PASSWORD);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Session.SN, s.service.ack.sn);
		// check-in carries the password hashed twice (md5 of the md5 hex)
		assertEquals("14285bca89f1ad3426e0b3ffcfd88b2a", s.server.lastRequest("checkin").get("password"));
		// The static service reference on MainActivity is the same instance as s.service.
		assertSame(s.service, MainActivity.mDataCenterService);
		Activity screen = Robolectric.buildActivity(CallRecordsActivity.class).setup().get();
		// A screen built after log-in holds the service's ack object itself.
		assertSame(s.service.ack, ((BaseActivity) screen).mAck);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a log-out from a sender that does not hold the data center's permission (as another app) is not taken
		String[] held = shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).requestedPermissions;
		// indexOf returns -1 if the permission is not listed, and the assignment below would then
		// throw.
		int i = Arrays.asList(held).indexOf(DataCenterService.PERMISSION);
		held[i] = "none";
		screen.sendBroadcast(new Intent(DataCenterService.PHONE_LOGOUT_ACTION)
				.putExtra(DataCenterService.PACKAGE_NAME, screen.getPackageName()));
		// Idling delivers the broadcast, and the sleep gives any log-out request time to reach the
		// server before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertEquals(0, s.server.logoutCount());
		// Puts the permission entry back.
		held[i] = DataCenterService.PERMISSION;
	}

	@Test
	public void accountWithoutWatchGoesToBindDevice() throws Exception {
		Intent next = s.login(StartApp.launch(), "13800000002", "654321");
		assertEquals(BindDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1048577, next.getFlags());
		assertEquals(1002, next.getIntExtra("user_id", -1));
	}

	@Test
	public void logsInByItselfWithSavedAccount() throws Exception {
		s.login(StartApp.launch(), Session.ACCOUNT, Session.PASSWORD);
		// a later start, with auto-login on (as BaseActivity sets it before sending the user back)
		Intent next = Session.nextStarted(StartApp.launch());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Two log-ins in all: the one made explicitly and the automatic one on the second launch.
		assertEquals(2, s.server.loginCount());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() throws Exception {
		Activity login = StartApp.launch();
		Session.enter(login, Session.ACCOUNT, "wrong");
		Session.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
		// No next screen is started and the login screen is not finishing, so the user can try
		// again.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}
}
