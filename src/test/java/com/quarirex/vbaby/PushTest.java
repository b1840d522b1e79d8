/*
 * setUp() logs in to the main screen; each test then has the server push a message of type 1, 2 or
 * 30 and checks the result. Type 1 shows a prompt whose positive button logs in again and whose
 * negative button exits. Type 30 carries a JSON watch command, and type 2 posts a notification.
 * pushAndPrompt() resets the dialog shadow before each push, so the dialog it waits for is the new
 * one. broadcast() scans every intent the application has sent, so tests clear that list before
 * the push they check.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.CallRecordsActivity;
import com.quarirex.vbaby.activity.InternetRepairActivity;
import com.quarirex.vbaby.activity.LoginActivity;
import com.quarirex.vbaby.activity.MainActivity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.service.DataCenterService;
import com.quarirex.vbaby.utils.ConfigurationData;
import com.quarirex.vbaby.utils.SPUtils;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Pushed messages from the server: signed in elsewhere, watch commands, alerts; exit and connection loss. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends SessionTest {
	MainActivity main;
	/**
	 * The application context serves preference reads and system services apart from any activity.
	 */
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		main = s.loginToMain();
	}

	/** Pushes a message and waits for the prompt it shows. */
	AlertDialog pushAndPrompt(int type, String content) {
		ShadowAlertDialog.reset();
		s.server.push(type, content);
		Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling runs what the button click posts to the main looper before the test reads the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	String command(String command, String sn) throws Exception {
		// Builds a type-30 body: the command name, empty details and the target SN under des.
		return new JSONObject().put("command", command).put("details", "").put("des", sn).toString();
	}

	@Test
	public void signedInElsewhereLogsInAgain() {
		AlertDialog d = pushAndPrompt(1, "Signed in on another phone at 10:00");
		assertEquals("Signed in on another phone at 10:00", message(d));
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ConfigurationData.readSpDataBoolean(app, "if_aouto_login", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitMarksWatchOfflineLogsOutAndClosesEveryScreen() {
		// A second screen is built first, so the exit can be shown to finish it as well as the
		// screen with the prompt.
		CallRecordsActivity other = Robolectric.buildActivity(CallRecordsActivity.class).setup().get();
		AlertDialog d = pushAndPrompt(1, "Signed in elsewhere");
		click(d, DialogInterface.BUTTON_NEGATIVE);
		// Exit sends both a logout and a changeDevice request, which may arrive in either order,
		// so both are awaited together.
		Session.waitFor(() -> s.server.logoutCount() == 1 && s.server.lastRequest("changeDevice") != null);
		Map<String, String> change = s.server.lastRequest("changeDevice");
		assertEquals(Session.SN, change.get("sn"));
		assertEquals("1", change.get("status"));
		assertEquals("1001", change.get("userId"));
		assertTrue(main.isFinishing() && other.isFinishing());
		// Reading with default true means a missing value would fail, so the value must really be
		// stored as false.
		assertFalse(ConfigurationData.readSpDataBoolean(app, "if_aouto_login", true));
	}

	@Test
	public void watchCommands() throws Exception {
		// the settings page has loaded the current watch; a second one is known too
		Session.waitFor(() -> Session.SN.equals(CurDeviceInfo.getInstance().getSn()));
		DeviceInfoBean second = new DeviceInfoBean();
		second.setSn("SN0002");
		// Adding a second watch gives unbinding the first one somewhere to switch to.
		CurDeviceInfo.getInstance().getDeviceList().add(second);

		// isAdmin is cleared first, so the become-admin command is seen to set it.
		SPUtils.setBooleanValue(app, "isAdmin", false);
		click(pushAndPrompt(30, command("watch_become_admin", Session.SN)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(SPUtils.getBooleanValue(app, "isAdmin", false));

		assertEquals(app.getString(R.string.push_setguardian_msg), message(pushAndPrompt(30, command("watch_bind_device", Session.SN))));

		// The sent broadcasts are cleared, so action_change_sn found below came from this unbind.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		click(pushAndPrompt(30, command("watch_unBind", Session.SN)), DialogInterface.BUTTON_POSITIVE);
		// Unbinding the current watch moves to the other SN and announces it; unbinding that last
		// one leaves mAck.sn null.
		assertEquals("SN0002", main.mAck.sn);
		assertTrue(broadcast("action_change_sn"));
		click(pushAndPrompt(30, command("watch_unBind", "SN0002")), DialogInterface.BUTTON_POSITIVE);
		assertNull(main.mAck.sn);

		// watch_record_end shows no prompt, so the test waits for its broadcast directly.
		s.server.push(30, command("watch_record_end", Session.SN));
		Session.waitFor(() -> broadcast("action_sound_record"));
	}

	@Test
	public void watchOfflineShowsRepairPopup() throws Exception {
		BaseActivity screen = main;
		s.server.push(30, command("watch_offline", Session.SN));
		Session.waitFor(() -> screen.mRepairPopup != null && screen.mRepairPopup.isShowing());
		// The right button only dismisses the popup; a later offline push shows it again, and
		// watch_repair_network hides it with no click.
		screen.mRepairPopup.getContentView().findViewById(R.id.msg_right_btn).performClick();
		assertFalse(screen.mRepairPopup.isShowing());

		s.server.push(30, command("watch_offline", Session.SN));
		Session.waitFor(() -> screen.mRepairPopup.isShowing());
		s.server.push(30, command("watch_repair_network", Session.SN));
		Session.waitFor(() -> !screen.mRepairPopup.isShowing());

		s.server.push(30, command("watch_offline", Session.SN));
		Session.waitFor(() -> screen.mRepairPopup.isShowing());
		// Tapping the repair area both closes the popup and opens InternetRepairActivity.
		screen.mRepairPopup.getContentView().findViewById(R.id.device_repair_layout).performClick();
		assertFalse(screen.mRepairPopup.isShowing());
		assertEquals(InternetRepairActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alertNotifiesWithItsCategory() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// msgType chooses the title: 1 gives "SOS" and 2 gives "Low battery". Both alerts are
		// looked up under notification id 2.
		s.server.push(2, new JSONObject().put("msgType", 1).put("msgContent", "SOS pressed").toString());
		Session.waitFor(() -> shadowOf(nm).getNotification(2) != null);
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("SOS", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("SOS pressed", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// With auto-login off, the notification opens LoginActivity instead of MainActivity;
		// cancelAll makes the next lookup find only the new notification.
		ConfigurationData.saveSpDataBoolean(app, "if_aouto_login", false);
		nm.cancelAll();
		s.server.push(2, new JSONObject().put("msgType", 2).put("msgContent", "Battery at 10%").toString());
		Session.waitFor(() -> shadowOf(nm).getNotification(2) != null);
		n = shadowOf(nm).getNotification(2);
		assertEquals("Low battery", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void destroyedServiceQuitsItsThreadAndTakesNoMorePushes() throws Exception {
		// setupService makes a separate instance, so destroying it checks that onDestroy ends that
		// instance's own HandlerThread.
		DataCenterService gone = Robolectric.setupService(DataCenterService.class);
		gone.onDestroy();
		HandlerThread thread = ReflectionHelpers.getField(gone, "mHandlerThread");
		// join waits at most one second for the thread to end.
		thread.join(1000);
		assertFalse(thread.isAlive());
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		s.server.push(30, command("watch_record_end", Session.SN));
		// The sleep and the idle give a push that was still handled time to produce its broadcast.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(broadcast("action_sound_record"));
	}

	@Test
	public void lostConnectionLogsInAgain() {
		assertEquals(1, s.server.loginCount());
		s.server.dropConnections();
		// After the connections drop, the app logs in again and reconnects: two log-ins and one
		// open connection.
		Session.waitFor(() -> s.server.loginCount() == 2 && s.server.connectedCount() == 1);
	}

	boolean broadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}
}
