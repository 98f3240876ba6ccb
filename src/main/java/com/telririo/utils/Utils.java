/*
 * Static helpers shared across the app: record ids and attachment file names, dates in the
 * server's text format, image decoding with a size cap, e-mail checks and HTML cleanup. Ids and
 * attachment names both draw on one synchronized stamp counter, so within a process they never
 * repeat, even when several calls land in the same millisecond.
 */
package com.telririo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telririo.android.handwrite.TestUtils;
import com.telririo.data.Note;
import com.telririo.data.Setting;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class Utils {
	private static final String TAG = "telririo";
	/** 客户端与服务器交换时间用的格式，formatter 与 parseDate 互逆 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static final DateFormat ANDROID_DATE_FORMATTER_WEEK = new SimpleDateFormat("yyyy年MM月dd日 EEEE");
	public static final DateFormat NYR_FULL_DATE_FORMATTER = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	public static final DateFormat NYR_SFM_DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static final Pattern MAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	private static long lastStamp = 0;

	/** 单调递增的毫秒时间戳，同一毫秒内多次调用也不重复 */
	private static synchronized long nextStamp() {
		// If the clock reads 1000 twice, the calls return 1000 and then 1001. If the clock steps
		// back, stamps keep rising from lastStamp + 1.
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	/** 新记录的 id：用户 id 在前，时间戳在后，各用户、各设备互不相同 */
	public static long generateID(int userId) {
		// The user id is multiplied by 10^13, which places it above any stamp of at most 13
		// digits. User 7 with stamp 123 gives 70000000000123.
		return userId * 10000000000000L + nextStamp();
	}

	/** 由 id 得到服务器上的子路径："id%100" + sep + "id"（FTP 附件目录按此划分） */
	public static String generatePath(long id, String sep) {
		// For id 70000000000123 and sep "/", this gives "23/70000000000123".
		return (id % 100) + sep + id;
	}

	/** ATTACHMENT_DIR_PATH/noteId/新文件名.ext，目录不存在时创建 */
	public static String generateAttachmentPath(long noteId, String ext) {
		File dir = new File(Setting.ATTACHMENT_DIR_PATH + noteId);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The file name takes the next shared stamp, so two attachments made in the same
		// millisecond still get different files.
		return dir.getPath() + "/" + nextStamp() + "." + ext;
	}

	public static String formatter(Date date) {
		return MyUtils.dateFormat(DATE_PATTERN, date);
	}

	/** 解析 formatter 的格式（后面可带 " CST" 等），无法解析时返回 null */
	public static Date parseDate(String str) {
		// Surrounding whitespace is trimmed. SimpleDateFormat.parse(String) stops once the pattern
		// is matched, so trailing text after the seconds does not cause a failure.
		return str == null ? null : MyUtils.dateFormat(DATE_PATTERN, str.trim());
	}

	/** 同 TestUtils.copyfile，目标已存在时覆盖 */
	public static void copyFile(String src, String dst) {
		TestUtils.copyfile(new File(src), new File(dst), true);
	}

	public static void debug(String msg) {
		if (Setting.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	/** 按大小抽样解码图片，避免大图占满内存 */
	public static Bitmap decodeFile(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = 1;
		// scale doubles while either side divided by it is over 1024. A 3000x2000 image stops at
		// scale 4 and decodes at about 750x500.
		while (opts.outWidth / scale > 1024 || opts.outHeight / scale > 1024) {
			scale *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, opts);
	}

	public static boolean emailFormat(String email) {
		// Surrounding spaces are trimmed before matching, and null counts as invalid.
		return email != null && MAIL.matcher(email.trim()).matches();
	}

	public static boolean checkMail(String email) {
		return emailFormat(email);
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** 去掉 HTML 标签 */
	public static String filterHtml(String str) {
		// Each match runs from "<" to the next ">", so "a<b>c</b>" becomes "ac". A lone "<" with
		// no later ">" is kept.
		return str.replaceAll("<[^>]*>", "");
	}

	/** 把常见的 HTML 实体换回字符 */
	public static String replaceHtml(String str) {
		// &amp; is handled last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return str.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
	}

	public static String safeContent(Note note) {
		return note == null ? "" : safeString(note.content);
	}

	public static String safeString(String str) {
		return str == null ? "" : str;
	}

	public static String valueOf(boolean b) {
		return String.valueOf(b);
	}
}
