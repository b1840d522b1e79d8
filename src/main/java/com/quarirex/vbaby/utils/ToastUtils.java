/*
 * Shows short or long toasts from a string or a resource id. Every overload ends in show, which
 * drops the toast when the context is null or the text is empty.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 提示。context 为空（界面已经关闭）或文字为空时不提示
 */
public class ToastUtils {

	public static void showShort(Context context, int resId) {
		// The context is checked here because getString needs it before show can check anything.
		if (context != null) {
			show(context, context.getString(resId), Toast.LENGTH_SHORT);
		}
	}

	public static void showShort(Context context, String msg) {
		show(context, msg, Toast.LENGTH_SHORT);
	}

	public static void showLong(Context context, int resId) {
		if (context != null) {
			show(context, context.getString(resId), Toast.LENGTH_LONG);
		}
	}

	public static void showLong(Context context, String msg) {
		show(context, msg, Toast.LENGTH_LONG);
	}

	private static void show(Context context, String msg, int duration) {
		if (context == null || TextUtils.isEmpty(msg)) {
			return;
		}
		// The application context is used, so the toast does not keep a closing activity alive.
		Toast.makeText(context.getApplicationContext(), msg, duration).show();
	}
}
