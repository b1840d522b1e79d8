/*
 * Wraps the text unchanged in a Spannable, turning null into an empty one; the context is not
 * used.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;
import android.text.Spannable;

/**
 * 表情文字。没有表情表：文字原样作为 Spannable 返回
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, String text) {
		return Spannable.Factory.getInstance().newSpannable(text == null ? "" : text);
	}
}
