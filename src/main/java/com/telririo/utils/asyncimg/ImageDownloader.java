package com.telririo.utils.asyncimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

/** 为 ImageView 异步下载图片，带内存缓存；列表行复用时只设置最后一次请求的图片 */
public class ImageDownloader {
	private static final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public ImageDownloader(Context context) {
	}

	public void download(String url, ImageView imageView) {
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			imageView.setImageDrawable(null);
			return;
		}
		synchronized (cache) {
			SoftReference<Bitmap> ref = cache.get(url);
			if (ref != null && ref.get() != null) {
				imageView.setImageBitmap(ref.get());
				return;
			}
		}
		imageView.setImageDrawable(null);
		new DownloadTask(imageView).execute(url);
	}

	private static class DownloadTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> viewRef;
		private String url;

		DownloadTask(ImageView view) {
			viewRef = new WeakReference<ImageView>(view);
		}

		protected Bitmap doInBackground(String... params) {
			url = params[0];
			try {
				InputStream in = new URL(url).openStream();
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					if (bitmap != null) {
						synchronized (cache) {
							cache.put(url, new SoftReference<Bitmap>(bitmap));
						}
					}
					return bitmap;
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(Bitmap bitmap) {
			ImageView view = viewRef.get();
			if (bitmap != null && view != null && url.equals(view.getTag())) {
				view.setImageBitmap(bitmap);
			}
		}
	}
}
