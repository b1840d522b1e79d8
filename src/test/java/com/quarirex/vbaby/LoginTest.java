package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quarirex.vbaby.activity.CallRecordsActivity;
import com.quarirex.vbaby.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	Session s;

	@Before
	public void setUp() throws Exception {
		s = new Session();
	}

	@After
	public void tearDown() {
		s.close();
	}

	@Test
	public void seededAccountOpensMainAndScreensShareTheLogin() throws Exception {
		Intent next = s.login(StartApp.launch(), Session.ACCOUNT, Session.PASSWORD);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Session.SN, s.service.ack.sn);
		assertSame(s.service, MainActivity.mDataCenterService);
		Activity screen = Robolectric.buildActivity(CallRecordsActivity.class).setup().get();
		assertSame(s.service.ack, ((BaseActivity) screen).mAck);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStays() throws Exception {
		Activity login = StartApp.launch();
		Session.enter(login, Session.ACCOUNT, "wrong");
		Session.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(!login.isFinishing());
	}
}
