/*
 * Gives screens and sync code typed access to the local telriRioDatabase. Each query method gets a
 * cursor or an id list from the database, converts rows with the matching table class's
 * parseCursor, closes the cursor and returns objects or lists. The static triggerUserId is shared
 * by every instance, so the attachment triggers are rebuilt once per user change, whichever
 * instance notices it. getDbInfoStr runs at startup, and getDB then keeps the triggers in step
 * with Setting.USER_ID.
 */
package com.telririo.database;

import android.database.Cursor;

import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.Note;
import com.telririo.data.Resource;
import com.telririo.data.Setting;
import com.telririo.data.User;
import com.telririo.database.table.AttachmentTable;
import com.telririo.database.table.CategoryTable;
import com.telririo.database.table.NoteTable;
import com.telririo.database.table.ResourceTable;
import com.telririo.database.table.UserTable;

import java.util.ArrayList;

/**
 * 界面和同步代码用的数据库层: 把 telriRioDatabase 的游标转成对象。
 */
public class DatabaseRobot {

	/** 附件触发器里写死的用户id (-1: 还没建过) */
	private static int triggerUserId = -1;

	/**
	 * Kept for the object's lifetime; query methods use it directly, and only getDB checks the
	 * triggers first.
	 */
	private telriRioDatabase db;

	public DatabaseRobot(telriRioDatabase db) {
		this.db = db;
	}

	/**
	 * 附件同步触发器的 SQL 含 Setting.USER_ID, 用户变了 (登录/体验) 就重建。
	 */
	public telriRioDatabase getDB() {
		// Example: after a switch from user 5 to user 8, the first getDB call rebuilds the
		// triggers and later calls skip the rebuild.
		if (triggerUserId != Setting.USER_ID) {
			triggerUserId = Setting.USER_ID;
			db.createTriggers();
		}
		return db;
	}

	/**
	 * 启动时 (数据库文件拷贝之后) 调用: 建 dbinfo/sharenote、全文检索表和同步触发器。
	 */
	public String getDbInfoStr() {
		String info = "";
		// The version text is read before create() runs, and the cursor may be null, in which case
		// an empty string is returned.
		Cursor c = db.getDbInfo();
		if (c != null) {
			if (c.moveToFirst()) {
				info = c.getString(c.getColumnIndex("ver")) + " " + c.getString(c.getColumnIndex("info"));
			}
			c.close();
		}
		db.create();
		db.createTriggers();
		// Records the user the fresh triggers were built for, so the next getDB call does not
		// rebuild them.
		triggerUserId = Setting.USER_ID;
		return info;
	}

	public User queryUser(String user_id) {
		return firstUser(db.queryUserByUid(user_id));
	}

	/** 按登录名取本地用户, 没有返回 null; 查询出错 (旧版数据库) 抛出异常 */
	public User getTelriRioUser(String login) {
		return firstUser(db.queryUserByUname(login));
	}

	/**
	 * Only the first row is read, and with no rows the result is null; the cursor is closed in
	 * both cases.
	 */
	private User firstUser(Cursor c) {
		User user = null;
		if (c.moveToFirst()) {
			user = UserTable.parseCursor(c);
		}
		c.close();
		return user;
	}

	public int delete(Note note) {
		return db.delete(note);
	}

	public int update(Note note) {
		return db.updateNote(note);
	}

	public ArrayList<Note> getNotes(int offset, int size, int user_id) {
		// The database takes every argument as text, so the numbers are turned into strings here.
		return notes(db.fetchAllNotes(String.valueOf(offset), String.valueOf(size), String.valueOf(user_id)));
	}

	public ArrayList<Note> getNotesByCategory(int start, int size, long cat_id, int user_id) {
		return notes(db.fetchNotesByCategory(String.valueOf(start), String.valueOf(size),
				String.valueOf(cat_id), String.valueOf(user_id)));
	}

	/** 全文检索该用户的笔记, 按检索结果的顺序返回 */
	public ArrayList<Note> searchNotes(String keyword, int offset, int size, int user_id) {
		ArrayList<Note> list = new ArrayList<Note>();
		// Arguments go in the order size, offset, user id. Ids whose note queryNote cannot find
		// are dropped, so the list can be shorter than size.
		String[] ids = db.searchNotes(keyword, String.valueOf(size), String.valueOf(offset), String.valueOf(user_id));
		if (ids != null) {
			for (String id : ids) {
				Note note = db.queryNote(id);
				if (note != null) {
					list.add(note);
				}
			}
		}
		return list;
	}

	public ArrayList<Note> queryShareNote() {
		return notes(db.queryShareNote());
	}

	/** 没有该分享笔记时返回空笔记 */
	public Note queryShareNoteContent(String note_id) {
		ArrayList<Note> list = notes(db.queryShareNoteContent(note_id));
		// Only the first row is used; every char(39) in its content is turned back into a quote,
		// so "it char(39)s" becomes "it's".
		if (!list.isEmpty() && list.get(0).content != null) {
			// updateShareNote 把 ' 存成 char(39)
			list.get(0).content = list.get(0).content.replace("char(39)", "'");
		}
		return list.isEmpty() ? new Note() : list.get(0);
	}

	public void updateShareNote(String note_id, String content) {
		db.updateShareNote(note_id, content);
	}

	public long queryLastTime() {
		return db.queryLastTime();
	}

	public int insertShareNote(Note note) {
		return db.insertShareNote(note);
	}

	private ArrayList<Note> notes(Cursor c) {
		ArrayList<Note> list = new ArrayList<Note>();
		// The cursor starts before the first row, so moveToNext visits each row once; it is closed
		// afterwards, so callers must not reuse it.
		while (c.moveToNext()) {
			list.add(NoteTable.parseCursor(c));
		}
		c.close();
		return list;
	}

	public ArrayList<Category> getCategories(int user_id) {
		return categories(db.fetchAllCategories(String.valueOf(user_id)));
	}

	/** 用户最早建的笔记本 (体验用户是 ' 默认分类 '), 没有则为 Setting.DEFAULT_CATEGORY_ID */
	public long getDefaultCategory(int user_id) {
		// An empty key is passed and the first entry is taken; with no categories at all, the
		// fixed default id is returned.
		ArrayList<Category> list = searchCategoriesWithNumber("", user_id);
		return list.isEmpty() ? Setting.DEFAULT_CATEGORY_ID : list.get(0).cat_id;
	}

	public String getCategoryName(long cat_id) {
		Category category = queryCategory(cat_id);
		// An unknown id gives an empty name rather than null.
		return category == null ? "" : category.name;
	}

	public Category getCategory(Note note) {
		return queryCategory(note.category_id);
	}

	private Category queryCategory(long cat_id) {
		// Only the first matching row counts; with none, the result is null.
		ArrayList<Category> list = categories(db.queryCategory(String.valueOf(cat_id)));
		return list.isEmpty() ? null : list.get(0);
	}

	/** 名称含 key 的用户笔记本 (noteNumber: 其中未删的笔记数), 按创建时间先后 */
	public ArrayList<Category> searchCategoriesWithNumber(String key, int user_id) {
		return categories(db.searchAllCategoriesWithNumber(key, String.valueOf(user_id)));
	}

	private ArrayList<Category> categories(Cursor c) {
		ArrayList<Category> list = new ArrayList<Category>();
		while (c.moveToNext()) {
			list.add(CategoryTable.parseCursor(c));
		}
		c.close();
		return list;
	}

	public ArrayList<Attachment> getAttachMents(Note note) {
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		Cursor c = db.fetchAllAttachments(String.valueOf(note.note_id));
		while (c.moveToNext()) {
			list.add(AttachmentTable.parseCursor(c));
		}
		c.close();
		return list;
	}

	public ArrayList<String> getTagsName(Note note) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = db.fetchAllTagsByNoteId(String.valueOf(note.note_id));
		while (c.moveToNext()) {
			// Only the name column is read, so tag rows are not turned into Tag objects.
			list.add(c.getString(c.getColumnIndex("name")));
		}
		c.close();
		return list;
	}

	public ArrayList<Resource> getResource(String note_id) {
		ArrayList<Resource> list = new ArrayList<Resource>();
		// Callers pass note_id as text here, unlike the other lookups, which take a Note.
		Cursor c = db.fetchAllResource(note_id);
		while (c.moveToNext()) {
			list.add(ResourceTable.parseCursor(c));
		}
		c.close();
		return list;
	}
}
