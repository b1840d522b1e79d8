package com.quarirex.vbaby.pushmsg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.quarirex.hoopato.R;

/**
 * 推送提示框：同一时间只显示一个，必须点按钮关闭
 */
public class PushMessageManager {
	private static PushMessageManager instance;
	private AlertDialog mDialog;

	public static synchronized PushMessageManager getInstance() {
		if (instance == null) {
			instance = new PushMessageManager();
		}
		return instance;
	}

	public void show(Context context, PushViewType type, PushViewEventListener listener) {
		show(context, type, null, listener);
	}

	/**
	 * Shows the prompt of this type, with content as its text (or the type's own text when content
	 * is empty). OFFLINE has two buttons: 0 logs in again, 1 exits; every other type, null
	 * included, has one button, 0.
	 */
	public void show(Context context, PushViewType type, String content, final PushViewEventListener listener) {
		dismiss();
		String msg = content;
		if (TextUtils.isEmpty(msg) && type != null) {
			switch (type) {
			case RELOGIN:
				msg = context.getString(R.string.push_relogin_msg);
				break;
			case UNBIND:
				msg = context.getString(R.string.push_unbind_msg);
				break;
			case SETGUARDIAN:
				msg = context.getString(R.string.push_setguardian_msg);
				break;
			case SETADMIN:
				msg = context.getString(R.string.push_setadmin_msg);
				break;
			default:
				break;
			}
		}
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onListener(which == DialogInterface.BUTTON_POSITIVE ? 0 : 1);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.push_title)
				.setMessage(msg == null ? "" : msg)
				.setCancelable(false);
		if (type == PushViewType.OFFLINE) {
			builder.setPositiveButton(R.string.push_offline_relogin_btn, click);
			builder.setNegativeButton(R.string.push_offline_exit_btn, click);
		} else if (type == PushViewType.RELOGIN) {
			builder.setPositiveButton(R.string.push_relogin_btn, click);
		} else {
			builder.setPositiveButton(R.string.ok, click);
		}
		try {
			mDialog = builder.create();
			mDialog.show();
		} catch (Exception e) {
			// the activity is going away
			mDialog = null;
		}
	}

	/**
	 * Safe when nothing is showing.
	 */
	public void dismiss() {
		if (mDialog != null) {
			try {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
				// its window is already gone
			}
			mDialog = null;
		}
	}
}
