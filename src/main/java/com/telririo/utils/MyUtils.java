/*
 * Static helpers for elapsed-time text, date formatting and parsing, and recursive file deletion.
 */
package com.telririo.utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyUtils {

	/** 毫秒转成 "HH:MM:SS" */
	public static String ShowTime(int millis) {
		int sec = millis / 1000;
		// 3725000 ms is 3725 s and prints as "01:02:05"; hours are not wrapped at 24.
		return String.format("%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
	}

	/** 按 pattern 格式化日期，date 为 null 时返回 "" */
	public static String dateFormat(String pattern, Date date) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 按 pattern 解析，text 为 null 或无法解析时返回 null */
	public static Date dateFormat(String pattern, String text) {
		if (text == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public static Date getSystemTime() {
		return new Date();
	}

	/** 删除文件；目录连同其中内容一起删除 */
	public static void deleteFile(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because only an empty directory can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
