/*
 * Checks the local database layer through a DatabaseRobot over a freshly copied database. setUp
 * wipes the app's storage tree, copies the bundled database and the two dictionary files into the
 * database directory, sets the guest user id and builds a new robot over the shared
 * telriRioDatabase instance. The tests write rows through the helpers save and category, or
 * straight through getDB(), then check the sync queue, search results and counts.
 */
package com.telririo.database;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;

import com.telririo.android.R;
import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.Comment;
import com.telririo.data.Note;
import com.telririo.data.Setting;
import com.telririo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * 本地数据库: 默认笔记本, 同步队列, 全文检索 (native fts)。
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRobotTest {

	/**
	 * Rebuilt in every setUp, so each test starts from a clean copy of the database.
	 */
	private DatabaseRobot idb;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(new File("/sdcard").toPath());
		Application app = RuntimeEnvironment.getApplication();
		// 全新安装: 如 telriRioInitiate.createFiles/copyDatabase
		deleteTree(new File("/sdcard/telririo"));
		// The directory has to exist first, because FileOutputStream in copy does not create
		// missing parent directories.
		new File(Setting.DB_DIR_PATH).mkdirs();
		copy(app, R.raw.telririo, Setting.DB_NAME);
		copy(app, R.raw.words, "words.dic");
		copy(app, R.raw.chars, "chars.dic");
		Setting.USER_ID = 0;	// 体验用户
		idb = new DatabaseRobot(telriRioDatabase.getInstance(app));
		// Called only for its side effect; the returned string is discarded.
		idb.getDbInfoStr();
	}

	@Test
	public void defaultNotebookOnFreshCopy() {
		long id = idb.getDefaultCategory(0);
		assertEquals(1, id);
		assertEquals(" 默认分类 ", idb.getCategoryName(id));
	}

	@Test
	public void savedNoteIsQueuedAndSearchable() {
		Note note = save("北京会议记录", "明天上午在北京开会, 讨论 Android 计划", 0);
		save("别人的笔记", "北京 Android", 7);

		// The loop ORs over every queued row for user "0", so the row order does not matter; it
		// looks for one with data_type 1 whose data_id is this note's id.
		Cursor c = idb.getDB().fetchAllSync("0");
		boolean queued = false;
		while (c.moveToNext()) {
			queued |= c.getInt(c.getColumnIndex("data_type")) == 1
					&& c.getLong(c.getColumnIndex("data_id")) == note.note_id;
		}
		c.close();
		assertTrue(queued);

		// The note saved for user 7 has the same words but must not appear, so the last argument 0
		// selects the guest's notes.
		assertIds(idb.searchNotes("北京", 0, 12, 0), note);
		assertIds(idb.searchNotes("android", 0, 12, 0), note);
		// The query holds two terms and a stray quote, and the guest note is still expected as the
		// only hit.
		assertIds(idb.searchNotes("开会 \"计划", 0, 12, 0), note);
		assertIds(idb.searchNotes("上海", 0, 12, 0));

		// 列表里删除笔记
		note.deleted = 2;
		idb.update(note);
		// Once deleted is set to 2 and the row is updated, the note is expected to drop out of
		// search.
		assertIds(idb.searchNotes("北京", 0, 12, 0));
	}

	@Test
	public void searchPagesByLimitAndOffset() {
		for (int i = 0; i < 3; i++) {
			save("项目 " + i, "项目总结", 0);
		}
		// Three notes match, so offset 0 with limit 2 gives 2 and offset 2 with limit 2 gives the
		// last one: the second argument is the offset, the third the limit.
		assertEquals(2, idb.searchNotes("总结", 0, 2, 0).size());
		assertEquals(1, idb.searchNotes("总结", 2, 2, 0).size());
	}

	@Test
	public void attachmentQueuedForUserKnownLater() {
		Setting.USER_ID = 9;	// 登录之后
		Attachment attachment = new Attachment();
		attachment.attachment_id = 42;
		idb.getDB().insertAttachment(attachment);
		Cursor c = idb.getDB().fetchAllSync("9");
		assertTrue(c.moveToFirst());
		assertEquals(42, c.getLong(c.getColumnIndex("data_id")));
		c.close();
	}

	@Test
	public void notebooksSearchedByKeyForTheirUser() {
		Category trip = category(10, 5, "旅行笔记本");
		category(11, 5, "工作");
		category(12, 6, "旅行计划");
		// With create times of day 10 and day 11, notebook 10 is user 5's oldest, so it takes the
		// note and its noteNumber is 1.
		save("海边", "行程", 5);	// 进最早建的笔记本
		// The match for user 6 is left out, so only notebook 10 is found.
		ArrayList<Category> found = idb.searchCategoriesWithNumber("旅行", 5);
		assertEquals(1, found.size());
		assertEquals(trip.cat_id, found.get(0).cat_id);
		assertEquals(1, found.get(0).noteNumber);
		Cursor c = idb.getDB().searchCategoryByUser("5", "%旅行%");
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void commentDeletedById() {
		Comment comment = new Comment();
		comment.comment_id = 2;
		comment.note_id = 3;
		idb.getDB().insertComment(comment);
		assertEquals(1, idb.getDB().deleteComment(comment));
		Cursor c = idb.getDB().queryComment("3");
		assertEquals(0, c.getCount());
		c.close();
	}

	private Category category(long id, int userId, String name) {
		Category category = new Category();
		category.cat_id = id;
		category.user_id = userId;
		category.name = name;
		// For example, id 10 gives 10 × 86400000 = 864000000 ms after the epoch, so a lower id
		// means an older notebook.
		category.create_time = new Date(id * 86400000L);	// id 天
		idb.getDB().replace(category);
		return category;
	}

	/** 如 CreateNoteActivity.fillNote/save */
	private Note save(String title, String content, int userId) {
		Note note = new Note();
		note.note_id = Utils.generateID(userId);
		note.title = title;
		note.content = content;
		note.description = content;
		note.user_id = userId;
		note.category_id = idb.getDefaultCategory(userId);
		note.create_time = new Date();
		note.update_time = note.create_time;
		assertTrue(idb.getDB().insertNote(note) > 0);
		return note;
	}

	private static void assertIds(ArrayList<Note> found, Note... expected) {
		// Results are compared index by index, so both their count and their order must match.
		assertEquals(expected.length, found.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i].note_id, found.get(i).note_id);
		}
	}

	private static void copy(Application app, int raw, String name) throws Exception {
		InputStream is = app.getResources().openRawResource(raw);
		FileOutputStream fos = new FileOutputStream(Setting.DB_DIR_PATH + name);
		byte[] buffer = new byte[8192];
		int count;
		// read returns -1 at end of stream, which ends the loop.
		while ((count = is.read(buffer)) > 0) {
			fos.write(buffer, 0, count);
		}
		fos.close();
		is.close();
	}

	/**
	 * Children are deleted before their directory, because File.delete does not remove a non-empty
	 * directory; listFiles gives null for a plain file or a missing path.
	 */
	private static void deleteTree(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteTree(child);
			}
		}
		f.delete();
	}
}
