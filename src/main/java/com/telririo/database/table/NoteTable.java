/*
 * Maps Note objects to and from note table rows, and the same mapping serves sharenote rows.
 * makeContentValue writes every column, including note_id. parseCursor reads the current row by
 * column name, with Note's defaults as fallback, so a cursor over any subset of columns still
 * parses. The four has_ flags are booleans on Note and integers in the table, and getBoolean turns
 * any non-zero value back into true.
 */
package com.telririo.database.table;

import static com.telririo.database.table.TableUtils.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.telririo.data.Note;

/**
 * 笔记表 note (与 sharenote 同列)。
 */
public class NoteTable {

	/**
	 * parseCursor finds columns by name, so it does not depend on the order here.
	 */
	public static final String[] TABLE_COLUMNS = new String[] {
		"note_id", "title", "description", "content", "type", "source", "source_program", "size",
		"server_path", "url", "thumbnail", "has_voice", "has_picture", "has_encrypt", "has_attachment",
		"privacy", "deleted", "sync_time", "view_count", "like_count", "comment_count", "collect_count",
		"share_count", "tag_count", "attachment_count", "create_gps_x", "create_gps_y", "create_time",
		"update_time", "create_type", "source_url", "user_id", "category_id"
	};

	/** 列表读出的笔记也会被 update 整行写回 (删除笔记), 所以取全部列 */
	public static final String[] TABLE_COLUMNS_SHORT = TABLE_COLUMNS;

	public static ContentValues makeContentValue(Note note) {
		ContentValues v = new ContentValues();
		// note_id is included, so an update with these values also writes the key column.
		v.put("note_id", note.note_id);
		v.put("title", note.title);
		v.put("description", note.description);
		v.put("content", note.content);
		v.put("type", note.type);
		v.put("source", note.source);
		v.put("source_program", note.source_program);
		v.put("size", note.size);
		v.put("server_path", note.server_path);
		v.put("url", note.url);
		v.put("thumbnail", note.thumbnail);
		// The flags go in as ContentValues booleans; SQLite stores them as 1 or 0, which
		// getBoolean reads back.
		v.put("has_voice", note.has_voice);
		v.put("has_picture", note.has_picture);
		v.put("has_encrypt", note.has_encrypt);
		v.put("has_attachment", note.has_attachment);
		v.put("privacy", note.privacy);
		v.put("deleted", note.deleted);
		// A note has three dates, and each is written as Utils.formatter text only when set.
		putDate(v, "sync_time", note.sync_time);
		v.put("view_count", note.view_count);
		v.put("like_count", note.like_count);
		v.put("comment_count", note.comment_count);
		v.put("collect_count", note.collect_count);
		v.put("share_count", note.share_count);
		v.put("tag_count", note.tag_count);
		v.put("attachment_count", note.attachment_count);
		// Note's gps_x and gps_y go to the create_gps_x and create_gps_y columns, and parseCursor
		// reads them back the same way.
		v.put("create_gps_x", note.gps_x);
		v.put("create_gps_y", note.gps_y);
		putDate(v, "create_time", note.create_time);
		putDate(v, "update_time", note.update_time);
		v.put("create_type", note.create_type);
		v.put("source_url", note.source_url);
		v.put("user_id", note.user_id);
		v.put("category_id", note.category_id);
		return v;
	}

	/** 游标当前行; 游标里没有的列保持 Note 的默认值 */
	public static Note parseCursor(Cursor c) {
		// Example: a cursor with only note_id and title gives a Note with those two set and every
		// other field at its default.
		Note note = new Note();
		note.note_id = getLong(c, "note_id", note.note_id);
		note.title = getString(c, "title", note.title);
		note.description = getString(c, "description", note.description);
		note.content = getString(c, "content", note.content);
		note.type = getInt(c, "type", note.type);
		note.source = getString(c, "source", note.source);
		note.source_program = getString(c, "source_program", note.source_program);
		note.size = getInt(c, "size", note.size);
		note.server_path = getString(c, "server_path", note.server_path);
		note.url = getString(c, "url", note.url);
		note.thumbnail = getString(c, "thumbnail", note.thumbnail);
		// Example: a stored has_voice of 1 or 2 gives true and 0 gives false; a missing or null
		// column keeps the default.
		note.has_voice = getBoolean(c, "has_voice", note.has_voice);
		note.has_picture = getBoolean(c, "has_picture", note.has_picture);
		note.has_encrypt = getBoolean(c, "has_encrypt", note.has_encrypt);
		note.has_attachment = getBoolean(c, "has_attachment", note.has_attachment);
		note.privacy = getInt(c, "privacy", note.privacy);
		// deleted stays an int on Note, not a boolean like the has_ flags.
		note.deleted = getInt(c, "deleted", note.deleted);
		note.sync_time = getDate(c, "sync_time", note.sync_time);
		note.view_count = getInt(c, "view_count", note.view_count);
		note.like_count = getInt(c, "like_count", note.like_count);
		note.comment_count = getInt(c, "comment_count", note.comment_count);
		note.collect_count = getInt(c, "collect_count", note.collect_count);
		note.share_count = getInt(c, "share_count", note.share_count);
		note.tag_count = getInt(c, "tag_count", note.tag_count);
		note.attachment_count = getInt(c, "attachment_count", note.attachment_count);
		note.gps_x = getString(c, "create_gps_x", note.gps_x);
		note.gps_y = getString(c, "create_gps_y", note.gps_y);
		note.create_time = getDate(c, "create_time", note.create_time);
		note.update_time = getDate(c, "update_time", note.update_time);
		note.create_type = getInt(c, "create_type", note.create_type);
		note.source_url = getString(c, "source_url", note.source_url);
		note.user_id = getInt(c, "user_id", note.user_id);
		// category_id is a long like note_id, while user_id is an int.
		note.category_id = getLong(c, "category_id", note.category_id);
		return note;
	}
}
