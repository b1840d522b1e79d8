/*
 * Static helpers that read network state, device identity, and system and app details from a
 * Context or Build. They keep no state, and each call asks the system again.
 */
package com.quarirex.vbaby.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 网络状态、手机和应用信息
 */
public class ContextUtil {

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as offline.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, gives false.
		return info != null && info.isConnected();
	}

	/**
	 * Formats a number with two decimals, e.g. "3.14159" gives "3.14"; anything unparsable gives "0.00".
	 */
	public static String get2xiaoshu(String value) {
		double d = 0;
		try {
			// A null value throws NullPointerException in trim, which is caught like a parse
			// failure, so null also gives "0.00".
			d = Double.parseDouble(value.trim());
		} catch (Exception e) {
			// keep 0
		}
		// Locale.US keeps the dot as the decimal mark whatever the phone's language.
		return String.format(Locale.US, "%.2f", d);
	}

	/**系统版本，如 "14"*/
	public static String getDeviceVersionName() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModle() {
		return Build.MODEL;
	}

	/**
	 * The phone's IMEI when readable, else its ANDROID_ID, else "".
	 */
	@SuppressLint({ "MissingPermission", "HardwareIds" })
	public static String getIMEI(Context context) {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any failure here, not only a refused permission, leaves id null and falls through to
			// ANDROID_ID.
			id = tm.getDeviceId();
		} catch (Throwable e) {
			// not allowed on recent Android
		}
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public static String getAppVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The last part of the package name, e.g. "hoopato" for com.quarirex.hoopato.
	 */
	public static String getAppPackageLastName(Context context) {
		String pkg = context.getPackageName();
		// With no dot in the name, lastIndexOf gives -1 and the whole name is returned.
		return pkg.substring(pkg.lastIndexOf('.') + 1);
	}
}
