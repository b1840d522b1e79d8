/*
 * Picks a chat timestamp format by comparing the calendar fields of now and the date, and tells
 * whether two times fall within 30 seconds.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天时间显示
 */
public class DateUtils {
	/**两条消息相隔不到 30 秒时只显示前一条的时间*/
	private static final long INTERVAL_IN_MILLISECONDS = 30 * 1000;

	/**
	 * "HH:mm" for today, "MM-dd HH:mm" for another day of this year, else "yyyy-MM-dd HH:mm".
	 */
	public static String getTimestampString(Context context, Date date) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		String pattern;
		// The year is checked first, so the same day of the year in another year still gets the
		// full date.
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	public static boolean isCloseEnough(long time1, long time2) {
		// Math.abs makes the argument order irrelevant; times exactly 30000 ms apart are not close
		// enough.
		return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
	}
}
