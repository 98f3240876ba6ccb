/*
 * Callback that receives an image the cache has obtained, together with the URL it came from.
 */
package com.telririo.helper;

import android.graphics.Bitmap;

/** 图片缓存取到一张图片后的回调 */
public interface ProfileImageCacheCallback {
	void refresh(String url, Bitmap bitmap);
}
