/*
 * Thin static wrappers that send a tag and message to Android Log at info, debug and error level.
 */
package com.torteren.datacenter.utils;

import android.util.Log;

/**
 * 数据中心日志
 */
public class DataCenterLog {

    public static void i(String tag, String msg) {
        // String.valueOf passes a null message on as the text "null".
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
