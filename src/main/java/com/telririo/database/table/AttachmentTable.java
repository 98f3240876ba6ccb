/*
 * Maps Attachment objects to and from attachment table rows. makeContentValue and
 * makeContentValueFull build ContentValues for writes, and parseCursor reads the cursor's current
 * row through TableUtils. Dates go through putDate and getDate.
 */
package com.telririo.database.table;

import static com.telririo.database.table.TableUtils.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.telririo.data.Attachment;

/**
 * 附件表 attachment。
 */
public class AttachmentTable {

	/**
	 * parseCursor looks columns up by name, so it does not rely on the order of this array.
	 */
	public static final String[] TABLE_COLUMNS = new String[] {
		"attachment_id", "note_id", "server_path", "client_path", "name", "size", "create_time", "update_time", "deleted"
	};

	/** 更新用 (按 attachment_id), 不含 id */
	public static ContentValues makeContentValue(Attachment attachment) {
		ContentValues v = new ContentValues();
		v.put("note_id", attachment.note_id);
		v.put("server_path", attachment.server_path);
		v.put("client_path", attachment.client_path);
		v.put("name", attachment.name);
		v.put("size", attachment.size);
		putDate(v, "create_time", attachment.create_time);
		putDate(v, "update_time", attachment.update_time);
		v.put("deleted", attachment.deleted);
		return v;
	}

	/** 插入/替换用, 含 attachment_id */
	public static ContentValues makeContentValueFull(Attachment attachment) {
		// Builds on the update values and adds the key, so both stay in step when a column is
		// added.
		ContentValues v = makeContentValue(attachment);
		v.put("attachment_id", attachment.attachment_id);
		return v;
	}

	public static Attachment parseCursor(Cursor c) {
		Attachment attachment = new Attachment();
		// Each getter takes the fresh object's value as fallback, so a column missing from the
		// cursor or null keeps Attachment's default.
		attachment.attachment_id = getLong(c, "attachment_id", attachment.attachment_id);
		attachment.note_id = getLong(c, "note_id", attachment.note_id);
		attachment.server_path = getString(c, "server_path", attachment.server_path);
		attachment.client_path = getString(c, "client_path", attachment.client_path);
		attachment.name = getString(c, "name", attachment.name);
		// size is a float, read with getFloat.
		attachment.size = getFloat(c, "size", attachment.size);
		attachment.create_time = getDate(c, "create_time", attachment.create_time);
		attachment.update_time = getDate(c, "update_time", attachment.update_time);
		attachment.deleted = getInt(c, "deleted", attachment.deleted);
		return attachment;
	}
}
