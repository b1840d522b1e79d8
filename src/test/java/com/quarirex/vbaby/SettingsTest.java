/*
 * Checks the settings tab of the main screen after a real login: the current watch's nickname and
 * head image, the update badge, and that each entry opens its screen. The head is told apart by
 * the colour of one pixel of its bitmap, which is why native graphics mode is used. The broadcasts
 * action_change_sn and baby_info_change make the page show the watch again, either from what
 * CurDeviceInfo keeps or from the server. A stopped server makes the load end in the
 * load_baby_fail toast.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.*;
import com.quarirex.vbaby.entity.AppUpdateEntity;
import com.quarirex.vbaby.entity.CurDeviceInfo;
import com.quarirex.vbaby.entity.DeviceInfoBean;
import com.torteren.datacenter.entity.UserLoginACK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The main screen's settings page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends SessionTest {
	/**
	 * Set by open once the settings tab is showing.
	 */
	MainActivity main;
	ImageView head;
	TextView name;
	View badge;

	@Before
	public void setUp() throws Exception {
		HomeTest.clearDevice();
	}

	@After
	public void tearDown() {
		// AppUpdateEntity is a single instance that outlives each test, so its flag goes back to
		// null.
		AppUpdateEntity.getInstance().flag = null;
	}

	void open(String updateFlag) throws Exception {
		// Set before login, since the badge already reflects it when the tab opens.
		AppUpdateEntity.getInstance().flag = updateFlag;
		main = s.loginToMain();
		main.findViewById(R.id.tab_settings).performClick();
		head = main.findViewById(R.id.device_head_iv);
		name = main.findViewById(R.id.nickname_tv);
		badge = main.findViewById(R.id.about_hint_tv);
	}

	int headColour() {
		// Pixel (3,3) of the head bitmap; native graphics mode makes this a real pixel value.
		return HomeTest.pixel(((BitmapDrawable) head.getDrawable()).getBitmap(), 3, 3);
	}

	boolean shows(String nickName, int headColour) {
		return nickName.equals(name.getText().toString()) && headColour() == headColour;
	}

	@Test
	public void watchShownAndEntriesOpenTheirScreens() throws Exception {
		open("0");
		Session.waitFor(() -> shows("Tom", HomeTest.TOM));
		// Flag "0" shows the badge.
		assertEquals(View.VISIBLE, badge.getVisibility());
		// entries and screens are parallel arrays; the head, nickname and detail entries all open
		// DeviceDetailActivity.
		int[] entries = { R.id.device_head_iv, R.id.nickname_tv, R.id.detail_tv, R.id.guardian_tv, R.id.device_list_tv,
				R.id.contacts_tv, R.id.location_mode_tv, R.id.terminal_set_rl, R.id.account_manager_rl, R.id.feedback_rl,
				R.id.about_us_rl };
		Class<?>[] screens = { DeviceDetailActivity.class, DeviceDetailActivity.class, DeviceDetailActivity.class,
				GuardianActivity.class, DeviceListActivity.class, AddressBookActivity.class, LocationModeActivity.class,
				TerminalSetActivity.class, AccountActivity.class, FeedbackActivity.class, AboutUsActivity.class };
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// After the taps the badge is hidden but keeps its space: INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}

	@Test
	public void broadcastsRefreshAndPlaceholdersAndFailureShow() throws Exception {
		open(null);
		// With no update flag the badge takes no space at all.
		assertEquals(View.GONE, badge.getVisibility());
		Session.waitFor(() -> shows("Tom", HomeTest.TOM));

		// another watch made current (as the device list does): shown from what is kept
		DeviceInfoBean lily = new DeviceInfoBean();
		lily.setSn("SN0002");
		lily.setNickName("Lily");
		// Sex 2 gives the girl head colour.
		lily.setSex(2);
		CurDeviceInfo.getInstance().initData(lily);
		main.sendBroadcast(new Intent("action_change_sn"));
		Session.waitFor(() -> shows("Lily", HomeTest.GIRL));

		// nothing kept: loaded again
		HomeTest.clearDevice();
		// The server's nickname changes after clearing, so seeing Tommy shows that the page asked
		// the server again.
		s.server.watch(Session.SN).put("nickName", "Tommy");
		main.sendBroadcast(new Intent("baby_info_change"));
		Session.waitFor(() -> shows("Tommy", HomeTest.TOM));

		// no account and no watch
		UserLoginACK ack = main.mAck;
		// With no login answer and nothing kept, the page shows setting_unbind_device and the boy
		// head.
		main.mAck = null;
		HomeTest.clearDevice();
		main.sendBroadcast(new Intent("action_change_sn"));
		Session.waitFor(() -> shows(main.getString(R.string.setting_unbind_device), HomeTest.BOY));

		main.mAck = ack;
		// Stopping the server makes the reload fail; showedToast looks at every toast shown, not
		// just the latest.
		s.server.stop();
		main.sendBroadcast(new Intent("baby_info_change"));
		Session.waitFor(() -> ShadowToast.showedToast(main.getString(R.string.load_baby_fail)));
	}
}
