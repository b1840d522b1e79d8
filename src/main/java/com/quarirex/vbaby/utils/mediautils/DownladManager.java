/*
 * Downloads voice clips into the cache file that MediaUitl.getNetworkVoicePath names for each url.
 * downloadVideo answers at once for an empty url or an existing non-empty file. Otherwise a pool
 * thread runs download, which streams to a temp file, posts progress and renames the temp file to
 * the target. post and postProgress move every listener call onto the main thread. The shared
 * singleton holds the latest caller's application context.
 */
package com.quarirex.vbaby.utils.mediautils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 语音下载：下载到 MediaUitl.getNetworkVoicePath 给出的缓存文件
 */
public class DownladManager {
	private static final String TAG = "DownladManager";
	private static DownladManager instance;

	private Context mContext;
	/**
	 * Up to two downloads run in parallel; others queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Every callback runs on the main thread.
	 */
	public interface VideoCacheManagerDownLoadListener {
		void onDownLoadSucceed();

		void onDownLoadFailure();

		/**已下载的百分比 0-100*/
		void onDonwLoading(int progress);
	}

	private DownladManager(Context context) {
		// The application context is kept so an activity is not held by the singleton.
		mContext = context.getApplicationContext();
	}

	public static synchronized DownladManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownladManager(context);
		}
		// 缓存目录跟随调用者的应用（Robolectric 每个测试一个新应用）
		instance.mContext = context.getApplicationContext();
		return instance;
	}

	/**
	 * Downloads url (a file-server path or a full URL) off the main thread. A clip already
	 * downloaded succeeds at once; an empty url fails.
	 */
	public void downloadVideo(final String url, final VideoCacheManagerDownLoadListener listener) {
		if (TextUtils.isEmpty(url)) {
			post(listener, false);
			return;
		}
		// The name is the url's MD5, so the same url always maps to the same file and is fetched
		// once.
		final File target = new File(MediaUitl.getNetworkVoicePath(mContext, url));
		// A zero-length file is treated as missing and downloaded again.
		if (target.isFile() && target.length() > 0) {
			post(listener, true);
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				post(listener, download(url, target, listener));
			}
		});
	}

	private boolean download(String url, File target, final VideoCacheManagerDownLoadListener listener) {
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			conn = (HttpURLConnection) new URL(NetWorkManager.getInstance().getFileUrl(url)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength is -1 when the server sends no length; then total > 0 fails and no
			// progress is posted.
			long total = conn.getContentLength();
			target.getParentFile().mkdirs();
			// 先写临时文件，完成后改名，播放时不会读到半个文件
			tmp = File.createTempFile("down", ".tmp", target.getParentFile());
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				int lastPercent = -1;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					if (total > 0) {
						// Example: total 200000, done 8192 gives 4. Posting only on change caps
						// progress posts at 101 per download.
						final int percent = (int) (done * 100 / total);
						if (percent != lastPercent) {
							lastPercent = percent;
							postProgress(listener, percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// An empty body or a failed rename counts as failure; the target file is left as it
			// was.
			if (tmp.length() == 0 || !tmp.renameTo(target)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "download " + url + " failed: " + e);
			return false;
		} finally {
			// After a successful rename the temp file no longer exists, so this only removes
			// leftovers from failed or aborted downloads.
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void post(final VideoCacheManagerDownLoadListener listener, final boolean succeed) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (succeed) {
					listener.onDownLoadSucceed();
				} else {
					listener.onDownLoadFailure();
				}
			}
		});
	}

	private void postProgress(final VideoCacheManagerDownLoadListener listener, final int percent) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDonwLoading(percent);
			}
		});
	}
}
