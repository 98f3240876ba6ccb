/*
 * Decodes image files and writes a downsampled JPEG thumbnail per note. A bounds-only decode picks
 * the sample factor, and getFinalImage then decodes for real.
 */
package com.telririo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telririo.data.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageTools {
	/** 缩略图的最长边 */
	private static final int THUMBNAIL_SIZE = 200;

	/** 按 opts 解码图片，文件不存在或无法解码时返回 null */
	public static Bitmap getFinalImage(String path, BitmapFactory.Options opts) {
		if (!new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 用 imagePath 的图片生成笔记列表的缩略图 THUMBNAIL_DIR_PATH/noteId/thumbnail.jpg */
	public static void saveMyBitmap(String noteId, String imagePath) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight, so a large photo is measured without
		// loading its pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opts);
		int scale = 1;
		// scale doubles while one more halving still leaves a side of at least 200. For 1600x1200
		// the loop ends at scale 8, and the image decodes at 200x150.
		while (opts.outWidth / (scale * 2) >= THUMBNAIL_SIZE || opts.outHeight / (scale * 2) >= THUMBNAIL_SIZE) {
			scale *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		Bitmap bitmap = getFinalImage(imagePath, opts);
		if (bitmap == null) {
			throw new IOException("cannot decode " + imagePath);
		}
		File dir = new File(Setting.THUMBNAIL_DIR_PATH + noteId);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "thumbnail.jpg"));
		// Quality 80 JPEG, and the file replaces any earlier thumbnail of the same note.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.flush();
		out.close();
	}
}
