package com.quarirex.vbaby.activity;

import com.quarirex.vbaby.BaseActivity;

public class SetPasswordActivity extends BaseActivity {
}
