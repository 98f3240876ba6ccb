/*
 * Maps Category objects to and from category table rows. makeContentValue writes every column,
 * including cat_id. parseCursor reads the current row by column name and also picks up the number
 * alias that counting queries add.
 */
package com.telririo.database.table;

import static com.telririo.database.table.TableUtils.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.telririo.data.Category;

/**
 * 笔记本 (分类) 表 category。
 */
public class CategoryTable {

	public static final String[] TABLE_COLUMNS = new String[] {
		"cat_id", "name", "description", "privacy", "user_id", "parent_id", "create_time", "update_time", "deleted"
	};

	public static ContentValues makeContentValue(Category category) {
		ContentValues v = new ContentValues();
		// cat_id is included, unlike the update values of AttachmentTable.
		v.put("cat_id", category.cat_id);
		v.put("name", category.name);
		v.put("description", category.description);
		v.put("privacy", category.privacy);
		v.put("user_id", category.user_id);
		v.put("parent_id", category.parent_id);
		// Only the two dates go through putDate; all other fields are written as they are.
		putDate(v, "create_time", category.create_time);
		putDate(v, "update_time", category.update_time);
		v.put("deleted", category.deleted);
		return v;
	}

	/** number 是统计查询的别名 */
	public static Category parseCursor(Cursor c) {
		Category category = new Category();
		category.cat_id = getLong(c, "cat_id", category.cat_id);
		category.name = getString(c, "name", category.name);
		category.description = getString(c, "description", category.description);
		category.privacy = getInt(c, "privacy", category.privacy);
		category.user_id = getInt(c, "user_id", category.user_id);
		category.parent_id = getLong(c, "parent_id", category.parent_id);
		category.create_time = getDate(c, "create_time", category.create_time);
		category.update_time = getDate(c, "update_time", category.update_time);
		category.deleted = getInt(c, "deleted", category.deleted);
		// A cursor without a number column leaves noteNumber at Category's default.
		category.noteNumber = getInt(c, "number", category.noteNumber);
		return category;
	}
}
