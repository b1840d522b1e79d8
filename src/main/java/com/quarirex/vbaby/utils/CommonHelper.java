package com.quarirex.vbaby.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 进度框：同一时间只显示一个
 */
public class CommonHelper {
	private static ProgressDialog mProgress;

	public static void showProgress(Context context, int msgRes) {
		showProgress(context, context.getString(msgRes));
	}

	/**
	 * Closes the dialog already showing, if any, then shows a new one with this message.
	 */
	public static void showProgress(Context context, String msg) {
		closeProgress();
		try {
			mProgress = new ProgressDialog(context);
			mProgress.setMessage(msg);
			mProgress.setCanceledOnTouchOutside(false);
			mProgress.show();
		} catch (Exception e) {
			// the activity is going away
			mProgress = null;
		}
	}

	/**
	 * Safe when nothing is showing.
	 */
	public static void closeProgress() {
		if (mProgress != null) {
			try {
				if (mProgress.isShowing()) {
					mProgress.dismiss();
				}
			} catch (Exception e) {
				// its window is already gone
			}
			mProgress = null;
		}
	}
}
