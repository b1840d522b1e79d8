/*
 * Declares a screen with no members; all its behavior comes from BaseActivity.
 */
package com.quarirex.vbaby.activity;

import com.quarirex.vbaby.BaseActivity;

public class AddFenceActivity extends BaseActivity {
}
