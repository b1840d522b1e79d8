/*
 * setUp() clears the app-wide CurDeviceInfo, grants fine location, logs in, builds MainActivity
 * through an ActivityController and keeps its BaiduMap. The tests act on views, then read back
 * started intents, toasts, dialogs, the map's overlays and the server's recorded requests. The
 * watch marker is checked by sampling pixels of its icon bitmap at fixed fractions, which needs
 * native graphics. nextRound() moves the main looper's clock 30 seconds ahead so the next periodic
 * location query runs.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.*;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.quarirex.vbaby.utils.SPUtils;
import com.quarirex.vbaby.utils.ValidationUtils;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's home page: pager and entries, the watch on the map, call and listen-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest extends SessionTest {
	// centre colours of head/tom.png (seed), ic_boy, ic_girl, ic_device_online, ic_device_offline
	static final int TOM = 0xFF4285F4, BOY = 0xFF42A5F5, GIRL = 0xFFEC407A, ONLINE = 0xFF4CAF50, OFFLINE = 0xFF9E9E9E;
	/**
	 * Kept so a test can take the same MainActivity through pause, stop and saveInstanceState.
	 */
	ActivityController<MainActivity> c;
	MainActivity main;
	BaiduMap map;

	@Before
	public void setUp() throws Exception {
		// Must come before the log-in: CurDeviceInfo is a singleton that lives across tests in one
		// process, so watches left by an earlier test would otherwise show up here.
		clearDevice();
		// Granted before setup() so the activity's use of the phone's location is allowed from the
		// start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		c = Robolectric.buildActivity(MainActivity.class, s.login(StartApp.launch(), Session.ACCOUNT, Session.PASSWORD)).setup();
		main = c.get();
		map = ((MapView) main.findViewById(R.id.mapview)).getMap();
	}

	/** Forgets the watches another test left in the app-wide CurDeviceInfo. */
	static void clearDevice() {
		CurDeviceInfo d = CurDeviceInfo.getInstance();
		// Removes the current SN until getSn() returns empty; each delDevice call must change
		// getSn(), or the loop does not end.
		while (!d.getSn().isEmpty()) {
			d.delDevice(d.getSn());
		}
	}

	static int pixel(Bitmap b, int sixthX, int sixthY) {
		// Samples at sixths of the size: (3,3) is the centre and (5,5) lies toward the lower-right
		// corner, so on a 60x60 bitmap (5,5) reads pixel (50, 50).
		return b.getPixel(b.getWidth() * sixthX / 6, b.getHeight() * sixthY / 6);
	}

	Marker marker() {
		// Takes the marker to be the first overlay; the tests wait for exactly one overlay before
		// calling this.
		return (Marker) map.getOverlays().get(0);
	}

	static void nextRound() {
		// Advancing the clock by 30 s runs the delayed tasks that fall due in that span, among
		// them the next query for the watch's position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	String opened() {
		// Takes the next recorded started intent off the queue, so successive calls return
		// successive starts.
		return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void tabsSwitchPagesAndPagerEntriesOpenScreens() {
		assertTrue(main.findViewById(R.id.mapview).isShown());
		main.findViewById(R.id.tab_settings).performClick();
		// Tab switching may go through posted work, so visibility is polled rather than asserted
		// at once.
		Session.waitFor(() -> main.findViewById(R.id.about_us_rl).isShown() && !main.findViewById(R.id.mapview).isShown());
		main.findViewById(R.id.tab_home).performClick();
		Session.waitFor(() -> main.findViewById(R.id.mapview).isShown() && !main.findViewById(R.id.about_us_rl).isShown());

		ViewPager pager = main.findViewById(R.id.vPager);
		RadioGroup dots = main.findViewById(R.id.vpager_radio_group);
		assertEquals(2, pager.getAdapter().getCount());
		// The dots' ids are their positions, so 0 is the first dot; changing the page moves the
		// check, and checking a dot moves the page.
		assertEquals(0, dots.getCheckedRadioButtonId());
		pager.setCurrentItem(1);
		assertEquals(1, dots.getCheckedRadioButtonId());
		dots.check(0);
		assertEquals(0, pager.getCurrentItem());

		int[] entries = { R.id.home_talkback, R.id.home_wish_tree, R.id.home_remind, R.id.home_fence,
				R.id.home_call_records, R.id.home_ranklist };
		Class<?>[] screens = { ChatActivity.class, WishTreeActivity.class, RemindSetActivity.class,
				SecureFenceListActivity.class, CallRecordsActivity.class, PedometerRanklistActivity.class };
		// Each entry click must start the screen at the same index; opened() consumes intents in
		// order, so one extra start would shift every later comparison.
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), opened());
		}
	}

	@Test
	public void watchIsAskedForNowAndThenWhileHomeIsResumed() throws Exception {
		// the first answer may come before the watch's info: the next round draws its head image
		Session.waitFor(() -> Session.SN.equals(CurDeviceInfo.getInstance().getSn()));
		nextRound();
		// The centre pixel must match the watch's head image, and the lower-right one the online
		// badge.
		Session.waitFor(() -> map.getOverlays().size() == 1 && pixel(marker().getIcon().getBitmap(), 3, 3) == TOM);
		assertEquals(ONLINE, pixel(marker().getIcon().getBitmap(), 5, 5));
		assertEquals(39.9151, marker().getPosition().latitude, 1e-9);
		// assertSame shows the map is centred on the marker's own LatLng object.
		assertSame(marker().getPosition(), map.getCenter());

		// Changing the server's copy of the watch makes the next round report it offline and at
		// latitude 40.0.
		s.server.watch(Session.SN).put("online", false).put("lat", 40.0);
		nextRound();
		Session.waitFor(() -> marker().getPosition().latitude == 40.0 && pixel(marker().getIcon().getBitmap(), 5, 5) == OFFLINE);
		// Still a single overlay, so the moved marker is not drawn alongside the old one.
		assertEquals(1, map.getOverlays().size());
		assertEquals(40.0, map.getCenter().latitude, 1e-9);

		// After pause the periodic query must stop: the same last request object and the unchanged
		// 40.0 show no request went out during the round.
		c.pause();
		Map<String, String> last = s.server.lastRequest("queryDeviceLocation");
		s.server.watch(Session.SN).put("lat", 41.0);
		nextRound();
		// The sleep gives a request that was sent anyway time to reach the server before it is
		// checked.
		Thread.sleep(300);
		Session.waitFor(() -> true);
		assertSame(last, s.server.lastRequest("queryDeviceLocation"));
		assertEquals(40.0, marker().getPosition().latitude, 1e-9);
	}

	@Test
	public void phonePositionCentresMapUntilWatchAnswersAgain() {
		Session.waitFor(() -> map.getOverlays().size() == 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.5);
		fix.setLongitude(121.5);
		// A simulated phone location centres the map on the phone and removes the watch marker
		// until the next round.
		shadowOf(main.getSystemService(LocationManager.class)).simulateLocation(fix);
		Session.waitFor(() -> map.getCenter().latitude == 31.5);
		assertTrue(map.getOverlays().isEmpty());
		nextRound();
		// The next round puts the marker back and centres the map on the watch again.
		Session.waitFor(() -> map.getOverlays().size() == 1 && map.getCenter().latitude == 39.9151);
		assertTrue(marker().isOnMap());
	}

	@Test
	public void callOpensDialerWithWatchNumber() {
		// Waits until CurDeviceInfo holds the watch's number, so the dial intent carries it.
		Session.waitFor(() -> !CurDeviceInfo.getInstance().getPhoneNum().isEmpty());
		main.findViewById(R.id.home_call_iv).performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000011", dial.getDataString());
		// the dialer covers the main screen: it stops and saves its state
		c.pause().stop().saveInstanceState(new Bundle());
	}

	EditText listenDialog() {
		main.findViewById(R.id.home_listener_iv).performClick();
		// If the click showed no dialog, getLatestAlertDialog() returns null and findViewById
		// throws.
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edit);
	}

	void ok(String number, int toast) {
		EditText edit = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_edit);
		edit.setText(number);
		// The OK button is looked up from the edit field's root view, which holds the whole dialog
		// layout.
		edit.getRootView().findViewById(R.id.dialog_ok_btn).performClick();
		// Each attempt waits for its own toast, since a check or the server's answer may report
		// after the click returns.
		Session.waitFor(() -> ShadowToast.showedToast(main.getString(toast)));
	}

	@Test
	public void listenInIsForAdminsWithValidNumbers() throws Exception {
		main.findViewById(R.id.home_listener_iv).performClick();
		// Without the isAdmin flag the click only shows a toast and opens no dialog.
		assertEquals(main.getString(R.string.non_admin_cannot_edit), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		SPUtils.setBooleanValue(main, "isAdmin", true);
		// Before any number is kept for this watch, the field starts with the default number shown
		// here.
		assertEquals("13800000001", listenDialog().getText().toString());
		// Empty input asks for a number and ten digits are refused, both leaving the dialog open;
		// eleven valid digits send monitorDevice and close it.
		ok("", R.string.entry_listen_mobile_num_hint);
		ok("1381234567", R.string.entry_correct_phone_num);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		ok("13812345678", R.string.instruction_has_been_issued);
		assertFalse(dialog.isShowing());
		assertEquals("13812345678", s.server.lastRequest("monitorDevice").get("phone"));
		// The number that was sent is kept and appears in the field the next time the dialog
		// opens.
		assertEquals("13812345678", listenDialog().getText().toString());

		// With the watch offline the repeated command fails, and the server's message is shown as
		// a toast.
		s.server.watch(Session.SN).put("online", false);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_ok_btn).performClick();
		Session.waitFor(() -> "The watch is offline".equals(ShadowToast.getTextOfLatestToast()));

		main.findViewById(R.id.monitor_iv).performClick();
		assertEquals(MonitorActivity.class.getName(), opened());
	}

	@Test
	public void mobileNumbersSexFallbackAndKeptNumber() {
		// Accepted numbers are eleven digits starting with 13, 15 or 19; a 12 prefix, ten or
		// twelve digits, a letter and a +86 prefix are all rejected.
		for (String good : new String[] { "13812345678", "19900000000", "15000000001" }) {
			assertTrue(good, ValidationUtils.isMobileNO(good));
		}
		for (String bad : new String[] { "", "12812345678", "1381234567", "138123456789", "1381234567a", "+8613812345678" }) {
			assertFalse(bad, ValidationUtils.isMobileNO(bad));
		}

		// sex fallback: boy only for sex 1, also when the head image fails
		Session.waitFor(() -> Session.SN.equals(CurDeviceInfo.getInstance().getSn()) && map.getOverlays().size() == 1);
		// Each case holds sex, head icon path and expected centre colour: an empty or failing icon
		// falls back to the boy image for sex 1 and to the girl image otherwise, sex 0 included.
		Object[][] cases = { { 1, "", BOY }, { 2, "", GIRL }, { 1, "head/none.png", BOY }, { 0, "", GIRL } };
		for (Object[] k : cases) {
			DeviceInfoBean bean = new DeviceInfoBean();
			bean.setSn(Session.SN);
			bean.setSex((Integer) k[0]);
			bean.setHeadIcon((String) k[1]);
			// initData replaces the current watch's info, and the next round redraws the marker
			// from it.
			CurDeviceInfo.getInstance().initData(bean);
			nextRound();
			Session.waitFor(() -> pixel(marker().getIcon().getBitmap(), 3, 3) == (Integer) k[2]);
		}

		// the number kept is the account's for this watch only
		SPUtils.setBooleanValue(main, "isAdmin", true);
		// The key joins user id and SN with a colon, so a number kept for SN0001 is not offered
		// for SN0002.
		SPUtils.setStringValue(main, "1001:SN0001", "13812345678");
		assertEquals("13812345678", listenDialog().getText().toString());
		main.mAck.sn = "SN0002";
		assertEquals("13800000001", listenDialog().getText().toString());
	}
}
