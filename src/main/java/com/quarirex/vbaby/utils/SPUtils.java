/*
 * Reads and writes user data in the private "vbaby_data" preferences file. Each method treats a
 * null context as a no-op: reads return the default, or "" for strings.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户数据（如 "isAdmin"、监听号码）
 */
public class SPUtils {
	private static final String SP_NAME = "vbaby_data";

	public static boolean getBooleanValue(Context context, String key, boolean def) {
		if (context == null) {
			return def;
		}
		return sp(context).getBoolean(key, def);
	}

	public static void setBooleanValue(Context context, String key, boolean value) {
		if (context == null) {
			return;
		}
		// apply saves in the background, so the call returns before disk is written, but later
		// reads in this process see the new value at once.
		sp(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * Returns "" when the key is absent.
	 */
	public static String getStringValue(Context context, String key) {
		if (context == null) {
			return "";
		}
		return sp(context).getString(key, "");
	}

	public static void setStringValue(Context context, String key, String value) {
		if (context == null) {
			return;
		}
		// Storing null removes the key, so getStringValue then returns "".
		sp(context).edit().putString(key, value).apply();
	}

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}
}
