/*
 * Writes a message row holding only message_id; the column list names just that one column.
 */
package com.telririo.database.table;

import android.content.ContentValues;

import com.telririo.data.Message;

/**
 * 消息表 message。
 */
public class MessageTable {

	public static final String[] TABLE_COLUMNS = new String[] { "message_id" };

	public static ContentValues makeContentValue(Message message) {
		ContentValues v = new ContentValues();
		v.put("message_id", message.message_id);
		return v;
	}
}
