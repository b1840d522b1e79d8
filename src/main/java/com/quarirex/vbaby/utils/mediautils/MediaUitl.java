package com.quarirex.vbaby.utils.mediautils;

import android.content.Context;
import android.text.TextUtils;

import com.torteren.datacenter.utils.Utils;

import java.io.File;

/**
 * 语音文件的本地路径
 */
public class MediaUitl {
	private static final String VOICE_DIR = "voice";

	/**
	 * The file in the app's cache dir where DownladManager keeps the clip of this url: the url's MD5
	 * plus its extension. "" for an empty url.
	 */
	public static String getNetworkVoicePath(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		String name = Utils.getMD5Str(url, 0, 32);
		int slash = url.lastIndexOf('/');
		int dot = url.lastIndexOf('.');
		if (dot > slash && url.length() - dot <= 5) {
			name += url.substring(dot);
		}
		return new File(new File(context.getCacheDir(), VOICE_DIR), name).getAbsolutePath();
	}
}
