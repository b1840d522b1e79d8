/*
 * Declares a screen with no members; everything it does comes from BaseActivity.
 */
package com.quarirex.vbaby.activity;

import com.quarirex.vbaby.BaseActivity;

public class LocationModeActivity extends BaseActivity {
}
