/*
 * Starts the app with StartApp.launch(), checks that the first screen is LoginActivity, and checks
 * that pressing log-in with nothing entered only shows the login_input_empty toast.
 */
package com.quarirex.vbaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quarirex.hoopato.R;
import com.quarirex.vbaby.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherOpensLoginFormAndRefusesEmptyAccount() throws Exception {
		Activity a = StartApp.launch();
		assertTrue(a instanceof LoginActivity);
		a.findViewById(R.id.login_btn).performClick();
		assertEquals(a.getString(R.string.login_input_empty), ShadowToast.getTextOfLatestToast());
	}
}
