/*
 * Fills an ImageView through AsyncImageLoader: a cached image shows at once, and otherwise the
 * view is cleared until the callback arrives.
 */
package com.telririo.utils.asyncimg;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.telririo.utils.AsyncImageLoader;

/** 为 ImageView 异步下载图片 (经 AsyncImageLoader 及其缓存)；列表行复用时只设置最后一次请求的图片 */
public class ImageDownloader {

	public ImageDownloader(Context context) {
	}

	public void download(final String url, final ImageView imageView) {
		// The view is tagged with its newest URL, so a late callback for an earlier URL sees the
		// mismatch and is dropped.
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			imageView.setImageDrawable(null);
			return;
		}
		imageView.setImageDrawable(AsyncImageLoader.loadDrawable(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				if (url.equals(imageView.getTag())) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		}));
	}
}
