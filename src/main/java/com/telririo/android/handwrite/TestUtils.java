/*
 * Captures the activity window as a JPEG with the status bar cropped off, and copies a fixed
 * temporary JPEG to a timestamped file. shoot hands a configured path to savePic, which keeps its
 * bitmap in the static screenshot field through capture, crop, compression and recycling. copyfile
 * is the byte copier that saveImgToLocal relies on.
 */
package com.telririo.android.handwrite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telririo.data.Setting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("unused")
public class TestUtils {

	/**
	 * Holds the cache bitmap, then the cropped copy; after a completed savePic it refers to a
	 * recycled bitmap.
	 */
	static Bitmap screenshot = null;

	private static void savePic(Activity activity, String imgPath) {

		View screenView = activity.getWindow().getDecorView();
		screenView.setDrawingCacheEnabled(true);
		screenView.buildDrawingCache();
		// 获取屏幕整张图片
		screenshot = screenView.getDrawingCache();
		Rect frame = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		System.out.println(statusBarHeight);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay()
				.getHeight();
		// 去掉状态栏
		if (screenshot != null) {
			try {
				// frame.top is taken as the status-bar height, e.g. a 1080x1920 display with top
				// 63 keeps rows 63 onward as a 1080x1857 image.
				screenshot = Bitmap.createBitmap(screenshot, 0, statusBarHeight, width,
						height - statusBarHeight);
			} catch (OutOfMemoryError e) {
				Toast.makeText(activity, "内存不足，请退出程序重新进入！", Toast.LENGTH_LONG).show();
				return;
			}
		}

		// The crop must come before this call, which releases the drawing cache the crop reads
		// from.
		screenView.destroyDrawingCache();

		FileOutputStream fos = null;

		try {
			if (screenshot != null) {
				fos = new FileOutputStream(imgPath);
				if (null != fos && !screenshot.isRecycled()) {
					screenshot.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					fos.flush();
					fos.close();
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the write succeeded, freeing the bitmap's pixel memory straight
			// after saving.
			if (screenshot != null && !screenshot.isRecycled()) {
				screenshot.recycle();
				System.gc();
			}
		}
	}

	@SuppressWarnings("deprecation")
	public static void saveImgToLocal(Activity activity) {
		File srcFile = new File("/sdcard/telririo/temp/script.jpg");
		// Named by System.currentTimeMillis(), so copies made in different milliseconds get
		// different files.
		File destFile = new File("/sdcard/telririo/" + String.valueOf(System.currentTimeMillis()) + ".jpg");
		copyfile(srcFile, destFile, true);
		// copyfile reports no outcome, so this toast appears even when nothing was copied.
		Toast.makeText(activity, "保存成功,位置:" + destFile.getPath(), Toast.LENGTH_LONG).show();
	}

	/**
	 * 文件复制 得到的文件存在于目标文件夹
	 * 
	 * @param srcFile
	 * @param destFile
	 * @param overlay
	 *            目标文件已存在时是否先删除
	 */
	public static void copyfile(File srcFile, File destFile, Boolean overlay) {
		// A missing, unreadable or directory source makes the method do nothing.
		if (srcFile.exists() && srcFile.isFile() && srcFile.canRead()) {
			// 如果目标文件夹不存在则新建
			if (!destFile.getParentFile().exists()) {
				destFile.getParentFile().mkdirs();
			}
			// 如果目标文件已经存在并且设置了覆盖模式，则删除文件，准备重新复制
			if (destFile.exists() && overlay) {
				destFile.delete();
			}
			// 复制开始
			FileInputStream fosfrom = null;
			FileOutputStream fosto = null;
			try {
				fosfrom = new FileInputStream(srcFile);
				fosto = new FileOutputStream(destFile);
				byte bt[] = new byte[1024];
				int c;
				// read returns -1 at end of file; each write uses only the c bytes read, e.g. a
				// 2,500-byte file copies as 1024, 1024, 452.
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
			} catch (Exception ex) {
				Log.v("readfile", ex.getMessage());
			} finally {
				try {
					if (fosfrom != null) fosfrom.close();
					if (fosto != null) fosto.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void shoot(Activity activity) {
		TestUtils.savePic(activity, Setting.HANDWRITE_IMG_PATH);
	}

}
