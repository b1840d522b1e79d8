/*
 * Drives the registration screen, reached from the login screen's register entry, against the
 * session's WatchServer: a new number gets a verification code, a wrong code is refused and the
 * right one opens the set-password screen. Other tests check refusals of the code request (empty
 * number, a number the server already knows, no active network). They also check the 120-second
 * resend countdown on the code button, advanced one second at a time on the main looper.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.RegisterActivity;
import com.quarirex.vbaby.activity.SetPasswordActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends SessionTest {
	/**
	 * Not registered on the server, unlike Session.ACCOUNT, which the code request refuses as
	 * already registered.
	 */
	static final String NEW_PHONE = "13800000077";

	/** The register entry of the login screen opens the form. */
	static Activity openRegister() throws Exception {
		Activity login = StartApp.launch();
		login.findViewById(R.id.register_tv).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		// The register screen is built from the exact intent login started, so any extras it
		// carried reach it.
		return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Clears the toast record first so that a toast from an earlier step can't satisfy the wait.
	 * Then it runs the tap and idles the main looper until a toast appears, failing after 10
	 * seconds.
	 */
	static String toastAfter(Runnable tap) {
		ShadowToast.reset();
		tap.run();
		Session.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void newNumberGetsCodeAndGoesOnToSetPassword() throws Exception {
		Activity reg = openRegister();
		Button getCode = reg.findViewById(R.id.get_ver_code_btn);
		// With no number and no code yet, tapping register answers with the get_ver_code text.
		assertEquals(reg.getString(R.string.get_ver_code), toastAfter(() -> reg.findViewById(R.id.register_btn).performClick()));

		type(reg, R.id.phone_et, NEW_PHONE);
		getCode.performClick();
		// The button turns unclickable once the countdown starts, which marks the request as
		// accepted.
		Session.waitFor(() -> !getCode.isClickable());
		assertEquals("Resend (120 s)", getCode.getText().toString());
		assertEquals(NEW_PHONE, s.server.lastRequest("verifyMobile").get("phone"));

		type(reg, R.id.ver_code_et, "wrong");
		assertEquals("Wrong verification code", toastAfter(() -> reg.findViewById(R.id.register_btn).performClick()));
		assertFalse(reg.isFinishing());

		// The code the server issued for the last verifyMobile request, so the test needs no fixed
		// value.
		String code = s.server.lastVerifyCode();
		type(reg, R.id.ver_code_et, code);
		reg.findViewById(R.id.register_btn).performClick();
		Intent next = Session.nextStarted(reg);
		assertEquals(SetPasswordActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(NEW_PHONE, next.getStringExtra("account_text"));
		assertEquals(code, next.getStringExtra("verify_no"));
		// The register screen finishes once it has handed the number and code on.
		assertTrue(reg.isFinishing());
		// nobody is logged in while registering: no relogin prompt
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(SetPasswordActivity.class, next).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void codeRequestIsRefusedWithoutNumberOrNetworkAndForRegisteredNumber() throws Exception {
		Activity reg = openRegister();
		Button getCode = reg.findViewById(R.id.get_ver_code_btn);
		assertEquals(reg.getString(R.string.entry_phone_num), toastAfter(getCode::performClick));

		type(reg, R.id.phone_et, Session.ACCOUNT);
		assertEquals("This number is already registered", toastAfter(getCode::performClick));
		// A known number is refused and the button stays clickable, since no countdown starts.
		assertTrue(getCode.isClickable());

		ConnectivityManager cm = (ConnectivityManager) reg.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the screen see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Snapshot of the last recorded code request; assertSame below shows that no new request
		// was recorded while offline.
		Map<String, String> last = s.server.lastRequest("verifyMobile");
		assertEquals(reg.getString(R.string.network_connection_is_broken), toastAfter(getCode::performClick));
		assertSame(last, s.server.lastRequest("verifyMobile"));
	}

	@Test
	public void countdownTicksEachSecondThenResetsForTheNextRequest() throws Exception {
		Activity reg = openRegister();
		Button getCode = reg.findViewById(R.id.get_ver_code_btn);
		type(reg, R.id.phone_et, NEW_PHONE);
		getCode.performClick();
		Session.waitFor(() -> !getCode.isClickable());

		// Counting from 120: one second gives 119, 118 more give 1, and the 120th second restores
		// the label and clickability.
		idleSeconds(1);
		assertEquals("Resend (119 s)", getCode.getText().toString());
		idleSeconds(118);
		assertEquals("Resend (1 s)", getCode.getText().toString());
		assertFalse(getCode.isClickable());
		idleSeconds(1);
		assertEquals(reg.getString(R.string.get_ver_code), getCode.getText().toString());
		assertTrue(getCode.isClickable());

		// the next request counts from 120 again
		getCode.performClick();
		Session.waitFor(() -> !getCode.isClickable());
		assertEquals("Resend (120 s)", getCode.getText().toString());
		idleSeconds(1);
		assertEquals("Resend (119 s)", getCode.getText().toString());
	}

	/** Lets n seconds pass on the main looper, one at a time (each redraw moves the test clock on a little). */
	static void idleSeconds(int n) {
		for (int i = 0; i < n; i++) {
			// idleFor runs each task due within that second while moving the looper clock on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}
}
