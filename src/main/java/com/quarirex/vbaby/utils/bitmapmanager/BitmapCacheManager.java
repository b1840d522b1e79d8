/*
 * Loads images by path and keeps decoded bitmaps in a process-wide LruCache keyed by that exact
 * path string. loadImage answers from the cache when it can; otherwise one of two pool threads
 * runs decode, which reads a local file or fetches the path over HTTP. The bitmap, or null on
 * failure, always reaches the listener through callBack on the main thread. Successful results are
 * cached for later calls.
 */
package com.quarirex.vbaby.utils.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.quarirex.vbaby.networkmanager.NetWorkManager;
import com.quarirex.vbaby.utils.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片加载：本地文件或文件服务器上的图片，解码后缓存在内存里
 */
public class BitmapCacheManager {
	private static final String TAG = "BitmapCacheManager";
	private static BitmapCacheManager instance;

	/**
	 * Its size is counted in bytes, because sizeOf returns each bitmap's byte count.
	 */
	private final LruCache<String, Bitmap> mCache;
	/**
	 * At most two images are fetched or decoded at once; further requests wait in the pool's
	 * queue.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface RetrieveBitmapListener {
		/**
		 * Called on the main thread; bitmap is null when the image could not be loaded.
		 */
		void onBitmapRetrieve(Bitmap bitmap, String path);
	}

	private BitmapCacheManager() {
		// 最多用八分之一的内存
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mCache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
	}

	/**
	 * One manager for the whole app; the images need no context.
	 */
	public static synchronized BitmapCacheManager getInstance(Context context) {
		// The context argument is ignored, so every caller shares the first instance.
		if (instance == null) {
			instance = new BitmapCacheManager();
		}
		return instance;
	}

	/**
	 * path is a local file path or a file-server path or URL. A cached image is handed back at once
	 * when called on the main thread; otherwise it is fetched off the main thread.
	 */
	public void loadImage(final String path, final RetrieveBitmapListener listener) {
		if (TextUtils.isEmpty(path)) {
			callBack(listener, null, path);
			return;
		}
		Bitmap cached = mCache.get(path);
		if (cached != null) {
			// A listener on the main thread gets a cached hit before loadImage returns; other
			// threads get it posted.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (listener != null) {
					listener.onBitmapRetrieve(cached, path);
				}
			} else {
				callBack(listener, cached, path);
			}
			return;
		}
		// Requests are not merged, so two calls for the same uncached path both fetch it.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = decode(path);
				if (bitmap != null) {
					// Only successes are cached, so a failed path is tried again on the next call.
					mCache.put(path, bitmap);
				}
				callBack(listener, bitmap, path);
			}
		});
	}

	private Bitmap decode(String path) {
		// 绝对路径且文件存在时是本地图片
		if (path.startsWith("/") && new File(path).isFile()) {
			return BitmapFactory.decodeFile(path);
		}
		HttpURLConnection conn = null;
		try {
			// Any path that is not an existing absolute file is resolved through
			// NetWorkManager.getFileUrl.
			String url = NetWorkManager.getInstance().getFileUrl(path);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A status other than 200 yields null without decoding the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "load " + path + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void callBack(final RetrieveBitmapListener listener, final Bitmap bitmap, final String path) {
		if (listener == null) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBitmapRetrieve(bitmap, path);
			}
		});
	}
}
