/*
 * Hands back a cached drawable for a URL at once, or returns null and downloads it on a new
 * thread. The download is stored as a soft reference and passed to the callback on the main
 * thread. The cache map is shared by every caller and guarded by locking on itself. A failed
 * download just ends its thread, and the callback is never called.
 */
package com.telririo.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/** 异步加载网络图片：缓存中有则直接返回，否则后台下载后在主线程回调 */
public class AsyncImageLoader {
	private static final HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}

	public static Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			// The collector may clear a soft reference under memory pressure, so a key that is
			// present can still miss and cause a new download.
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		new Thread() {
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable == null) {
					return;
				}
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				// Posting through the main-looper handler lets callbacks touch views directly.
				handler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(drawable);
					}
				});
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
