package com.quarirex.vbaby.activity;

import android.app.Activity;

/** Registering: nobody is logged in yet, as on RegisterActivity before it. */
public class SetPasswordActivity extends Activity {
}
