/*
 * Converts sizes using the current display metrics.
 */
package com.quarirex.vbaby.utils;

import android.content.Context;

/**
 * 尺寸换算
 */
public class DensityUtil {

	/**屏幕宽度（像素）*/
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
		return (int) (dpValue * scale + 0.5f);
	}
}
