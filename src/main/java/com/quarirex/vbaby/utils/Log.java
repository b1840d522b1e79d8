/*
 * Thin pass-through to android.util.Log that keeps tags and messages unchanged.
 */
package com.quarirex.vbaby.utils;

/**
 * 日志，交给 android.util.Log
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
