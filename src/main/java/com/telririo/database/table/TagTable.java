/*
 * Maps Tag objects to and from tag table rows. makeContentValue writes all columns, including
 * tag_id and note_id, so each row holds one note_id. parseCursor reads the row by column name and
 * also fills number from counting queries.
 */
package com.telririo.database.table;

import static com.telririo.database.table.TableUtils.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.telririo.data.Tag;

/**
 * 标签表 tag。
 */
public class TagTable {

	public static final String[] TABLE_COLUMNS = new String[] {
		"tag_id", "name", "description", "note_id", "user_id", "privacy", "create_time", "update_time", "deleted"
	};

	public static ContentValues makeContentValue(Tag tag) {
		ContentValues v = new ContentValues();
		v.put("tag_id", tag.tag_id);
		v.put("name", tag.name);
		v.put("description", tag.description);
		v.put("note_id", tag.note_id);
		v.put("user_id", tag.user_id);
		v.put("privacy", tag.privacy);
		// Null dates are left out of the values.
		putDate(v, "create_time", tag.create_time);
		putDate(v, "update_time", tag.update_time);
		v.put("deleted", tag.deleted);
		return v;
	}

	/** number 是统计查询的别名 */
	public static Tag parseCursor(Cursor c) {
		Tag tag = new Tag();
		tag.tag_id = getLong(c, "tag_id", tag.tag_id);
		tag.name = getString(c, "name", tag.name);
		tag.description = getString(c, "description", tag.description);
		tag.note_id = getLong(c, "note_id", tag.note_id);
		tag.user_id = getInt(c, "user_id", tag.user_id);
		tag.privacy = getInt(c, "privacy", tag.privacy);
		tag.create_time = getDate(c, "create_time", tag.create_time);
		tag.update_time = getDate(c, "update_time", tag.update_time);
		tag.deleted = getInt(c, "deleted", tag.deleted);
		// A row without a number column leaves number at Tag's default.
		tag.number = getInt(c, "number", tag.number);
		return tag;
	}
}
