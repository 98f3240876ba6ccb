/*
 * Maps Resource objects to and from resource table rows. The table has no id column of its own: a
 * row is tied to a note by note_id and told apart by server_path. makeContentValue writes every
 * column, including note_id.
 */
package com.telririo.database.table;

import static com.telririo.database.table.TableUtils.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.telririo.data.Resource;

/**
 * 笔记资源表 resource (同步下来的笔记图片等), server_path 唯一。
 */
public class ResourceTable {

	public static final String[] TABLE_COLUMNS = new String[] {
		"note_id", "server_path", "client_path", "name", "size", "create_time"
	};

	public static ContentValues makeContentValue(Resource resource) {
		ContentValues v = new ContentValues();
		v.put("note_id", resource.note_id);
		v.put("server_path", resource.server_path);
		v.put("client_path", resource.client_path);
		v.put("name", resource.name);
		v.put("size", resource.size);
		putDate(v, "create_time", resource.create_time);
		return v;
	}

	public static Resource parseCursor(Cursor c) {
		Resource resource = new Resource();
		// A missing or null column keeps Resource's default.
		resource.note_id = getLong(c, "note_id", resource.note_id);
		resource.server_path = getString(c, "server_path", resource.server_path);
		resource.client_path = getString(c, "client_path", resource.client_path);
		resource.name = getString(c, "name", resource.name);
		// size is a float, read with getFloat like the attachment size.
		resource.size = getFloat(c, "size", resource.size);
		resource.create_time = getDate(c, "create_time", resource.create_time);
		return resource;
	}
}
