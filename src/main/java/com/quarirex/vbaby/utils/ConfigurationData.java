/*
 * Stores login settings as booleans in the private "configuration" preferences file, which is
 * separate from the file SPUtils uses. With a null context, a save does nothing and a read returns
 * def.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录相关的配置，如 "if_aouto_login"
 */
public class ConfigurationData {
	private static final String SP_NAME = "configuration";

	public static void saveSpDataBoolean(Context context, String key, boolean value) {
		if (context == null) {
			return;
		}
		// apply writes in the background, so the call returns before disk is written, yet a read
		// right after already sees the value.
		sp(context).edit().putBoolean(key, value).apply();
	}

	public static boolean readSpDataBoolean(Context context, String key, boolean def) {
		if (context == null) {
			return def;
		}
		return sp(context).getBoolean(key, def);
	}

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}
}
