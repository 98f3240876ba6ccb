/*
 * Shared helpers for the table classes. Each typed getter looks a column up by name in the
 * cursor's current row and falls back to the caller's default when the column is absent or null.
 * putDate writes dates as Utils.formatter text.
 */
package com.telririo.database.table;

import android.content.ContentValues;
import android.database.Cursor;

import com.telririo.utils.Utils;

import java.util.Date;

/**
 * 各表共用: 按列名读游标当前行 (游标里没有的列返回默认值), 日期以 Utils.formatter 的文本存取。
 */
class TableUtils {

	static String getString(Cursor c, String column, String def) {
		// getColumnIndex returns -1 for a column the cursor lacks, so a projection that skips
		// columns still parses.
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getString(i);
	}

	static int getInt(Cursor c, String column, int def) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getInt(i);
	}

	static long getLong(Cursor c, String column, long def) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getLong(i);
	}

	static float getFloat(Cursor c, String column, float def) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i) ? def : c.getFloat(i);
	}

	static boolean getBoolean(Cursor c, String column, boolean def) {
		// The default is turned into 1 or 0 before the lookup, so a missing column yields def and
		// any non-zero value gives true.
		return getInt(c, column, def ? 1 : 0) != 0;
	}

	static Date getDate(Cursor c, String column, Date def) {
		// Only non-null text reaches Utils.parseDate, and its result is returned as is.
		String s = getString(c, column, null);
		return s == null ? def : Utils.parseDate(s);
	}

	/** 空日期不写, 插入时用列的默认值, 更新时保留原值 */
	static void putDate(ContentValues values, String column, Date date) {
		if (date != null) {
			values.put(column, Utils.formatter(date));
		}
	}
}
