/*
 * Robolectric tests for the note list, new notes and notebooks. The list part covers order, pages
 * of twelve, search, the notebook popup, long-press delete, the guest's pull-to-sync dialog and a
 * thumbnail that arrives late. The new-note part covers text, camera, recording, handwriting,
 * gallery and notes shared from other apps. Notes are inserted straight into the database with
 * times a set number of seconds after a fixed base, so the expected order can be worked out.
 * titles() reads the adapter behind the list's header wrapper, and settle() runs the main looper
 * for 100 ms before views are touched or checked.
 */
package com.telririo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.Note;
import com.telririo.data.Setting;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.RecordUtils;
import com.telririo.utils.SharedPreUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** J10 note list, J11 new note, J12 notebooks. */
public class NotesTest extends AppTestBase {


	@Before
	public void freshProcess() {
		// 静态状态如同新进程
		InfoConstants.whichOrder = 1;
		// These statics keep their values across tests in one JVM, so each is reset before every
		// test.
		CreateNoteActivity.whatTodo = 1;
		RecordUtils.isRecording = false;
	}

	// ---- J10 ----

	@Test
	public void noteListJob() {
		Activity menu = guestMenu();
		// Created at seconds 3, 2 and 1, so the default order, newest created first, lists 北京会议,
		// 网页笔记, 长城.
		Note text = seed(0, "北京会议", 1, 3, 3);
		Note rich = seed(0, "网页笔记", 0, 2, 2);
		long trip = category(0, "旅行");
		Note inTrip = seed(0, "长城", 1, 1, 1);
		inTrip.category_id = trip;
		// Moving this note to the new notebook lets the popup filter below show it alone.
		db().updateNote(inTrip);

		menu.findViewById(R.id.home_main_mynote).performClick();
		MyNoteListActivity list = next(menu);
		View guide = list.findViewById(R.id.yd2_img);
		// A guide image covers the list until it is tapped.
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());
		ListView lv = (ListView) list.findViewById(R.id.custom_mynote_list);
		assertEquals(List.of("北京会议", "网页笔记", "长城"), titles(lv));

		// 下拉同步: 体验用户得到注册/登录对话框
		pull(lv);
		// The guest gets a dialog whose message names the trial user instead of a sync.
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(gate).getMessage().toString().contains("体验用户"));
		gate.dismiss();

		// 点一行: 文本笔记 → 编辑, 其他 → 查看
		lv.performItemClick(null, 2, 0);
		// Position 2 is the first note, the type 1 one, which opens the editor through its launch
		// action with the note as a parcelable extra.
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(LookAndEditNoteActivity.LAUNCH_ACTION, open.getAction());
		assertEquals(text.note_id, ((Note) open.getParcelableExtra("note")).note_id);
		// Position 3 is the type 0 note, which opens the viewing screen by its action string and
		// is marked as coming from the database.
		lv.performItemClick(null, 3, 0);
		open = shadowOf(list).getNextStartedActivity();
		assertEquals("com.telririo.android.MYNOTEACTIVITY", open.getAction());
		assertEquals(rich.note_id, ((Note) open.getParcelableExtra("note")).note_id);
		assertEquals(Setting.FROM_DB, open.getIntExtra(Setting.EXTRA_SOURCE, 0));

		// 笔记本弹出框: 全部文章 + 各笔记本
		list.findViewById(R.id.cate_ll).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView cates = (ListView) pop.getContentView().findViewById(R.id.list);
		// Three entries: all notes first, then the two notebooks; entry 2 is the new notebook,
		// holding only 长城.
		assertEquals(3, cates.getCount());
		cates.performItemClick(null, 2, 0);
		assertEquals(List.of("长城"), titles(lv));
		list.findViewById(R.id.cate_ll).performClick();
		cates = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.list);
		// Entry 0 brings back all three notes.
		cates.performItemClick(null, 0, 0);
		assertEquals(3, titles(lv).size());

		// 长按删除
		settle();
		// getChildAt counts from the first visible row, so list position 2 is turned into a child
		// index.
		lv.showContextMenuForChild(lv.getChildAt(2 - lv.getFirstVisiblePosition()));
		// Context item 0 is delete, confirmed with the positive button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("网页笔记", "长城"), titles(lv));
		assertNull(db().queryNote(String.valueOf(text.note_id)));
		// The note is gone from the notes table, while isExists still finds its id under kind "1",
		// the same check made after creating a note.
		assertTrue(db().isExists("1", String.valueOf(text.note_id)));

		// 列表里新建: 回到列表时新笔记已在其中
		list.findViewById(R.id.create_new_btn).performClick();
		Intent create = shadowOf(list).getNextStartedActivity();
		// The new-note screen is opened from a copy of the list's intent, so the original stays
		// the request the result is matched to.
		CreateNoteActivity cn = (CreateNoteActivity) open(new Intent(create));
		type(cn, "列表里新建的笔记");
		save(cn);
		assertEquals(10, shadowOf(cn).getResultCode());
		// The list refreshes when the editor's result 10 arrives.
		shadowOf(list).receiveResult(create, 10, shadowOf(cn).getResultIntent());
		assertTrue(titles(lv).contains("列表里新建的笔记"));
	}

	@Test
	public void guestWhoTurnsToLogInFromTheListIsStillAGuest() {
		Activity menu = guestMenu();
		ListView lv = openList(menu);
		pull(lv);
		// The negative button goes to the login screen.
		answer(DialogInterface.BUTTON_NEGATIVE);	// 登录
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// 不登录就回到主菜单: 仍是体验用户, 又得到注册/登录对话框
		menu.findViewById(R.id.home_main_recommend).performClick();
		// Coming back without logging in, another menu entry shows the guest dialog again.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aThumbnailThatComesLateStaysWithItsNote() throws Exception {
		// 远处的缩略图等放行才到
		CountDownLatch late = new CountDownLatch(1);
		// Loopback on port 0, so the system picks a free port, read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each request blocks on the latch, so the remote thumbnail arrives only after the test
		// releases it.
		server.createContext("/", ex -> {
			try {
				late.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// The remote picture is written at size 16 and the local thumbnail at 8, so the icon's
			// width shows which one ended up in the row.
			byte[] png = Files.readAllBytes(jpeg("/sdcard/far.jpg", 16).toPath());
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		server.start();
		try {
			Activity menu = guestMenu();
			Note far = seed(0, "Far photo", 1, 2, 2);
			// The older-created local note lists second; this one, created later, takes the first
			// row.
			far.thumbnail = "http://127.0.0.1:" + server.getAddress().getPort() + "/far.jpg";
			db().updateNote(far);
			Note local = seed(0, "Local photo", 1, 1, 1);
			jpeg(Setting.THUMBNAIL_DIR_PATH + local.note_id + "/thumbnail.jpg", 8);
			ListView lv = openList(menu);
			settle();
			// 搜索后本机的那条用上远处那条的行, 远处的图这时才到
			((EditText) ((Activity) lv.getContext()).findViewById(R.id.home_searchbar)).setText("local");
			// The search leaves only the local note, which reuses the row the remote thumbnail was
			// loading into.
			settle();
			late.countDown();
			// Gives the HTTP request time to finish after the latch opens.
			Thread.sleep(500);
			settle();
			ImageView icon = (ImageView) lv.findViewById(R.id.mynotelist_content_icon);
			// The icon must still be the local 8-wide picture, not the late 16-wide one.
			assertEquals(8, icon.getDrawable().getIntrinsicWidth());
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void listPagesTwelveNotesAtATime() {
		Activity menu = guestMenu();
		// Fifteen notes created at seconds 0 to 14; the first page shows the newest twelve.
		for (int i = 0; i < 15; i++)
			seed(0, "笔记" + i, 1, i, i);
		ListView lv = openList(menu);
		assertEquals(12, titles(lv).size());
		settle();
		// Moving the selection two rows from the end loads the next page: 12 + 3 = 15.
		lv.setSelection(lv.getCount() - 2);
		settle();
		assertEquals(15, titles(lv).size());
		// The oldest note, created at second 0, comes last.
		assertEquals("笔记0", titles(lv).get(14));
	}

	@Test
	public void sortByUpdateTime() {
		Activity menu = guestMenu();
		// Created first but updated last: second 1 and second 9, against second 5 for both times
		// of the other note.
		seed(0, "先建后改", 1, 1, 9);
		seed(0, "后建", 1, 5, 5);
		ListView lv = openList(menu);
		Activity list = (Activity) lv.getContext();
		// By creation time the second note leads; by update time the first would.
		assertEquals(List.of("后建", "先建后改"), titles(lv));

		list.findViewById(R.id.mynote_list_seekbar_edit_img).performClick();
		Intent sortIntent = shadowOf(list).getNextStartedActivity();
		Activity sort = open(sortIntent);
		// sort_img_1 marks the current, creation-time, order on the sort screen.
		assertEquals(View.VISIBLE, sort.findViewById(R.id.sort_img_1).getVisibility());
		// rl_2 switches to update time; the choice is carried back in the sort screen's result.
		sort.findViewById(R.id.rl_2).performClick();
		sort.findViewById(R.id.mynote_sort_back).performClick();
		shadowOf(list).receiveResult(sortIntent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		assertEquals(List.of("先建后改", "后建"), titles(lv));
	}

	@Test
	public void searchFindsChineseAndAsciiWordsOfThisUserOnly() {
		Activity menu = guestMenu();
		seed(0, "周末去北京", 1, 1, 1);
		seed(0, "Shopping list", 1, 2, 2);
		// A user 7 note containing both search words, which must never show for user 0.
		seed(7, "北京 Shopping", 1, 3, 3);
		Note memo = seed(0, "Memo", 1, 0, 0);
		// A note with no description, for the row-reuse check below.
		memo.description = null;
		db().updateNote(memo);
		ListView lv = openList(menu);
		Activity list = (Activity) lv.getContext();
		EditText box = (EditText) list.findViewById(R.id.home_searchbar);

		settle();
		assertTrue(box.isShown());
		// The search box belongs to the activity; the list holds no second copy of it.
		assertNull(lv.findViewById(R.id.home_searchbar));	// 列表里没有第二个搜索框
		box.setText("上海");
		settle();
		assertEquals(List.of(), titles(lv));
		// No row still shows a title from an earlier search.
		assertFalse(texts(list).contains("Shopping list"));
		// The Chinese word matches only user 0's note.
		box.setText("北京");
		assertEquals(List.of("周末去北京"), titles(lv));
		// Lower-case input matches "Shopping list", so matching ignores case.
		box.setText("shopping");
		assertEquals(List.of("Shopping list"), titles(lv));
		settle();
		box.setText("memo");	// 没有摘要的笔记用上 Shopping list 那一行
		settle();
		assertEquals(List.of("Memo"), titles(lv));
		assertFalse(texts(list).contains("Shopping list"));
		// The confirm button ends the search: all three of user 0's notes return, the box is empty
		// and the sort button shows again.
		list.findViewById(R.id.search_confirm).performClick();
		assertEquals(3, titles(lv).size());
		assertEquals("", box.getText().toString());
		assertEquals(View.VISIBLE, list.findViewById(R.id.mynote_list_seekbar_edit_img).getVisibility());
	}

	// ---- J11 ----

	@Test
	public void newTextNoteJob() {
		Activity menu = guestMenu();
		menu.findViewById(R.id.home_main_create_note).performClick();
		CreateNoteActivity cn = next(menu);
		// A guide image covers the new-note screen until it is tapped.
		View guide = cn.findViewById(R.id.yd3_img);
		assertEquals(View.VISIBLE, guide.getVisibility());
		guide.performClick();
		assertEquals(View.GONE, guide.getVisibility());

		// 体验用户不能选笔记本
		cn.findViewById(R.id.cre_note_category_selection).performClick();
		// Guests get a dialog instead of the notebook screen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		type(cn, "  今天下午在北京开会，讨论新版本的发布计划和时间安排");
		save(cn);
		// Saving a note created from the main menu opens the list by its launch action.
		assertEquals(MyNoteListActivity.LAUNCH_ACTION, shadowOf(cn).getNextStartedActivity().getAction());
		Note note = savedNotes(0).get(0);
		// The title is the first 20 of the 26 typed characters, leading spaces kept: 2 spaces, 9
		// characters, a comma and 8 more.
		assertEquals("  今天下午在北京开会，讨论新版本的发布", note.title);
		assertEquals(1, note.type);
		assertEquals(1, note.category_id);
		// The new note is also found under kind "1".
		assertTrue(db().isExists("1", String.valueOf(note.note_id)));
	}

	@Test
	public void newNoteRightAfterLogInGoesToTheUsersDefaultNotebook() throws IOException {
		// The account exists before the guest starts, so logIn can use it at once.
		register("n7first@t.example", "secret");
		guestMenu();
		// A note written as the guest, user 0, before logging in.
		Note trial = seed(0, "体验时写的 memo", 1, 1, 1);
		Activity menu = logIn("n7first@t.example", "secret");
		menu.findViewById(R.id.home_main_create_note).performClick();
		CreateNoteActivity cn = next(menu);
		type(cn, "登录后第一篇");
		save(cn);
		Note note = savedNotes(Setting.USER_ID).stream().filter(n -> n.note_id != trial.note_id).findFirst().get();
		// The note goes to the user's default notebook, whose first category now belongs to that
		// user.
		assertEquals(robot().getDefaultCategory(Setting.USER_ID), note.category_id);
		assertEquals(Setting.USER_ID, robot().getCategories(Setting.USER_ID).get(0).user_id);
		assertEquals(2, savedNotes(Setting.USER_ID).size());	// 体验时的笔记也归到这个用户
		// Searching as the logged-in user finds the note written as the guest.
		assertEquals(trial.note_id, robot().searchNotes("memo", 0, 12, Setting.USER_ID).get(0).note_id);
	}

	@Test
	public void blankNoteLeavesAndQuitDialogDiscards() {
		Activity menu = guestMenu();
		menu.findViewById(R.id.home_main_create_note).performClick();
		CreateNoteActivity cn = next(menu);
		// Only spaces count as empty, so back leaves without a dialog.
		type(cn, "   ");
		cn.findViewById(R.id.back_btn).performClick();
		assertTrue(cn.isFinishing());

		menu.findViewById(R.id.home_main_create_note).performClick();
		cn = next(menu);
		type(cn, "不要了");
		cn.findViewById(R.id.back_btn).performClick();
		// Runs the main looper so the quit dialog is showing before it is answered.
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button discards the note.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cn.isFinishing());
		assertEquals(0, savedNotes(0).size());
	}

	@Test
	public void cameraNoteIsAPictureNote() throws IOException {
		Activity menu = guestMenu();
		menu.findViewById(R.id.home_main_create_camera).performClick();
		CreateNoteActivity cn = next(menu);
		// Opening from the camera entry starts the camera at once.
		Intent camera = shadowOf(cn).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		jpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 16);
		shadowOf(cn).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		save(cn);
		Note note = savedNotes(0).get(0);
		// A note with only a camera picture gets the picture-note title.
		assertEquals("图片笔记", note.title);
		List<Attachment> atts = robot().getAttachMents(note);
		assertEquals(1, atts.size());
		assertTrue(new File(atts.get(0).client_path).exists());
		// The attachment is found under kind "4" with its attachment id.
		assertTrue(db().isExists("4", String.valueOf(atts.get(0).attachment_id)));
	}

	@Test
	public void recordingsSurviveTheImageViewerAndKeepTheirRows() throws IOException {
		Activity menu = guestMenu();
		// Opening from the record entry starts recording at once.
		menu.findViewById(R.id.home_main_create_record).performClick();
		CreateNoteActivity cn = next(menu);
		View voice = cn.findViewById(R.id.cre_note_voice_selection);
		voice.performClick(); // 停止第一段
		voice.performClick();
		voice.performClick(); // 第二段
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup rows = (ViewGroup) cn.findViewById(R.id.CRE_cttach_media);
		// Two recordings, two rows.
		assertEquals(2, rows.getChildCount());

		// 拍一张, 在看图里删掉它
		cn.findViewById(R.id.cre_note_photo_selection).performClick();
		// Dialog item 0 is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(cn).getNextStartedActivity();
		jpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 16);
		shadowOf(cn).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The photo is row 2, after the two recordings.
		rows.getChildAt(2).findViewById(R.id.attach_photo_img).performClick();
		Intent viewer = shadowOf(cn).getNextStartedActivity();
		Bundle map = new Bundle();
		map.putIntegerArrayList("indexlist", viewer.getIntegerArrayListExtra("indexlist"));
		// Instead of opening the viewer, the test hands back result 66 with a map bundle holding
		// the indexlist the viewer was given.
		shadowOf(cn).receiveResult(viewer, 66, new Intent().putExtra("map", map));
		shadowOf(Looper.getMainLooper()).idle();
		// The photo row is gone and both recordings keep their rows.
		assertEquals(2, rows.getChildCount());

		// 重画后的行删掉的是它自己的附件
		rows.getChildAt(0).findViewById(R.id.attach_audio_del_img).performClick();
		// The redrawn row 0 deletes its own recording, leaving one .wav attachment.
		answer(DialogInterface.BUTTON_POSITIVE);
		save(cn);
		Note note = savedNotes(0).get(0);
		assertEquals("录音笔记", note.title);
		List<Attachment> atts = robot().getAttachMents(note);
		assertEquals(1, atts.size());
		assertTrue(atts.get(0).client_path.endsWith(".wav"));
		assertTrue(new File(atts.get(0).client_path).length() > 0);
	}

	@Test
	public void handwritingAndGalleryPictures() throws IOException {
		Activity menu = guestMenu();
		menu.findViewById(R.id.home_main_handwrite).performClick();
		Activity board = next(menu);
		View pad = board.findViewById(R.id.tuya);
		// Two touch events make one stroke on the board.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 60, 40, 0));
		board.findViewById(R.id.save_btn).performClick();
		// Saving the board opens a new note with the drawing as its one row.
		CreateNoteActivity cn = next(board);
		ViewGroup rows = (ViewGroup) cn.findViewById(R.id.CRE_cttach_media);
		assertEquals(1, rows.getChildCount());

		cn.findViewById(R.id.cre_note_handwrite_selection).performClick();
		Intent tuya = shadowOf(cn).getNextStartedActivity();
		// The handwriting button starts TuyaActivity by its class name.
		assertEquals("com.telririo.android.handwrite.TuyaActivity", tuya.getComponent().getClassName());
		// Result 10 with no data adds the board's saved picture as a second row.
		shadowOf(cn).receiveResult(tuya, 10, null);
		shadowOf(Looper.getMainLooper()).idle();

		File picture = new File("/sdcard/DCIM/p.jpg");
		jpeg(picture.getPath(), 16);
		cn.findViewById(R.id.cre_note_photo_selection).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(cn).getNextStartedActivity();
		// Dialog item 1 asks for a gallery pick with ACTION_PICK.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(cn).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		shadowOf(Looper.getMainLooper()).idle();
		// Drawing, board result and gallery picture make three rows.
		assertEquals(3, rows.getChildCount());

		type(cn, "手写和相册");
		save(cn);
		Note note = savedNotes(0).get(0);
		assertEquals("手写和相册", note.title);
		// The typed text becomes the title, and all three rows are saved as attachments.
		assertEquals(3, robot().getAttachMents(note).size());
	}

	@Test
	public void sharedTextAndFilesBecomeNotes() throws IOException {
		Activity menu = syncedUser("n7share@t.example");
		// 拍照后取消: 分享进来的文字不打开相机
		menu.findViewById(R.id.home_main_create_camera).performClick();
		CreateNoteActivity shot = next(menu);
		// The camera note is cancelled first, so its create mode is left behind when the shared
		// text arrives.
		shadowOf(shot).receiveResult(shadowOf(shot).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		// A text shared from another app opens the new-note screen straight away with that text.
		CreateNoteActivity cn = (CreateNoteActivity) open(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "别的应用分享来的文字"));
		save(cn);
		// Saving shared text starts no further screen.
		assertNull(shadowOf(cn).getNextStartedActivity());
		assertEquals("别的应用分享来的文字", savedNotes(Setting.USER_ID).get(0).content);

		// 媒体库把 content://media/external/X 解析成 /sdcard/DCIM/X
		jpeg("/sdcard/DCIM/shared.jpg", 16);
		try (FileOutputStream out = new FileOutputStream("/sdcard/DCIM/talk.wav")) {
			out.write(new byte[64]);
		}
		// Stands in for the media provider: every query returns one DATA row with /sdcard/DCIM/
		// plus the URI's last segment.
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				c.addRow(new Object[] { "/sdcard/DCIM/" + uri.getLastPathSegment() });
				return c;
			}
			public boolean onCreate() { return true; }
			// Every URI is reported as image/jpeg.
			public String getType(Uri uri) { return "image/jpeg"; }
			public Uri insert(Uri uri, ContentValues v) { return null; }
			public int delete(Uri uri, String s, String[] a) { return 0; }
			public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		});
		// 手写之后: 分享进来的文件不带上那张手写图
		menu.findViewById(R.id.home_main_handwrite).performClick();
		Activity board = next(menu);
		// Saving a board with nothing drawn still opens a note with one row; the shared files
		// after it must not carry that picture.
		board.findViewById(R.id.save_btn).performClick();
		assertEquals(1, ((ViewGroup) next(board).findViewById(R.id.CRE_cttach_media)).getChildCount());
		// Each shared file becomes its own note.
		for (String file : new String[] { "shared.jpg", "talk.wav" }) {
			cn = (CreateNoteActivity) open(new Intent(Intent.ACTION_SEND).setType("*/*")
					.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/" + file)));
			save(cn);
		}
		// 几个文件一起分享, 用的是 file:// 地址
		ArrayList<Uri> files = new ArrayList<Uri>(List.of(Uri.fromFile(new File("/sdcard/DCIM/shared.jpg")),
				Uri.fromFile(new File("/sdcard/DCIM/talk.wav"))));
		Activity many = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
		waitFor(() -> ((ViewGroup) many.findViewById(R.id.CRE_cttach_media)).getChildCount() == 2);
		save(many);
		List<String> titles = new ArrayList<String>();
		for (Note n : savedNotes(Setting.USER_ID))
			titles.add(n.title + robot().getAttachMents(n).size());
		// Each entry is a title followed by its attachment count: picture note 1, recording note
		// 1, untitled note 2.
		assertTrue(titles.containsAll(List.of("图片笔记1", "录音笔记1", "未命名笔记2")));
	}

	// ---- J12 ----

	@Test
	public void notebookChoiceJob() throws IOException {
		Activity menu = syncedUser("n7j12@t.example");

		menu.findViewById(R.id.home_main_create_note).performClick();
		CreateNoteActivity cn = next(menu);
		cn.findViewById(R.id.cre_note_category_selection).performClick();
		Intent choose = shadowOf(cn).getNextStartedActivity();
		Activity cnc = open(choose);
		ListView books = (ListView) cnc.findViewById(R.id.create_category_list);
		// After the first sync the user has a single notebook.
		assertEquals(1, books.getCount());

		cnc.findViewById(R.id.create_new_category).performClick();
		Intent create = shadowOf(cnc).getNextStartedActivity();
		Activity cnew = open(create);
		((EditText) cnew.findViewById(R.id.create_category_edit_et)).setText("旅行");
		cnew.findViewById(R.id.create_category_achieve).performClick();
		// The notebook screen refreshes when the new-notebook screen's result arrives.
		shadowOf(cnc).receiveResult(create, shadowOf(cnew).getResultCode(), shadowOf(cnew).getResultIntent());
		assertEquals(2, books.getCount());
		// The new notebook's position depends on the list's order, so it is looked up by name.
		int trip = ((Category) books.getItemAtPosition(0)).name.equals("旅行") ? 0 : 1;
		books.performItemClick(books.getChildAt(trip), trip, trip);
		settle();
		// The tapped notebook shows its selected marker.
		assertEquals(View.VISIBLE, books.getChildAt(trip).findViewById(R.id.create_category_selected).getVisibility());
		cnc.findViewById(R.id.back_btn).performClick();
		// The notebook screen's result tells the editor which notebook was picked.
		shadowOf(cn).receiveResult(choose, shadowOf(cnc).getResultCode(), shadowOf(cnc).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		type(cn, "去长城");
		save(cn);
		Category tripBook = (Category) books.getItemAtPosition(trip);
		assertEquals(tripBook.cat_id, savedNotes(Setting.USER_ID).get(0).category_id);
		// The notebook itself is found under kind "3" with its id.
		assertTrue(db().isExists("3", String.valueOf(tripBook.cat_id)));

		// 列表里选这个笔记本, 删掉一条后仍只列它的笔记
		seed(Setting.USER_ID, "默认笔记本里的", 1, 1, 1);
		Note second = seed(Setting.USER_ID, "去颐和园", 1, 2, 2);
		second.category_id = tripBook.cat_id;
		db().updateNote(second);
		// Saving started the list screen, which is opened from that intent.
		MyNoteListActivity list = (MyNoteListActivity) open(shadowOf(cn).getNextStartedActivity());
		list.findViewById(R.id.cate_ll).performClick();
		ListView cates = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.list);
		// The popup's entry 0 is all notes, so notebooks start at entry 1.
		cates.performItemClick(null, 1 + trip, 0);
		ListView lv = (ListView) list.findViewById(R.id.custom_mynote_list);
		// The saved note and the one moved into the new notebook.
		assertEquals(2, titles(lv).size());
		settle();
		lv.showContextMenuForChild(lv.getChildAt(2 - lv.getFirstVisiblePosition()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		// After the delete the list still shows only this notebook's note, and the header keeps
		// its name.
		assertEquals(1, titles(lv).size());
		assertEquals("旅行", ((android.widget.TextView) list.findViewById(R.id.mynote_heard_tex)).getText().toString());
	}

	// ---- helpers ----

	private Activity guestMenu() {
		// 看过引导之后的启动: 体验用户直接进主菜单
		SharedPreUtils.setSharePre(RuntimeEnvironment.getApplication(), "com.telririo.android_preferences", "isFirstLogin", "false");
		// Marks the first-run guide as seen so launch() starts straight on the main menu as the
		// guest.
		return launch();
	}

	/** 登录过并同步过一次 (有了服务器上的默认笔记本) 的用户的主菜单 */
	private Activity syncedUser(String usr) throws IOException {
		// The account is registered before the guest start, then logged into, synced with the
		// preference cleared and waited on until the server's notebook arrives.
		register(usr, "secret");
		guestMenu();
		Activity menu = logIn(usr, "secret");
		telriRioApplication.iPref.edit().putBoolean("SNYC_TYPE_WIFE", false).commit();
		menu.findViewById(R.id.home_main_sync_rLayout).performClick();
		waitFor(() -> robot().getCategories(Setting.USER_ID).size() == 1);
		return menu;
	}

	private ListView openList(Activity menu) {
		menu.findViewById(R.id.home_main_mynote).performClick();
		// The list view of the list screen opened from the main menu.
		return (ListView) next(menu).findViewById(R.id.custom_mynote_list);
	}

	/** 一条笔记, 时间为某天的第 created / updated 秒 */
	private Note seed(int user, String title, int type, int created, int updated) {
		Note n = new Note();
		n.note_id = nextId++;
		n.user_id = user;
		n.title = n.description = n.content = title;
		n.type = type;
		n.category_id = 1;
		// Both times are that many seconds after a fixed base, so a larger number is newer.
		n.create_time = new Date(1600000000000L + created * 1000L);
		n.update_time = new Date(1600000000000L + updated * 1000L);
		assertTrue(db().insertNote(n) > 0);
		return n;
	}


	private static List<Note> savedNotes(int user) {
		// Up to 100 notes from offset 0, more than any test creates.
		return robot().getNotes(0, 100, user);
	}

	private static List<String> titles(ListView lv) {
		// The list wraps its adapter for header rows; the wrapped one holds only notes, in display
		// order.
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			t.add(((Note) a.getItem(i)).title);
		return t;
	}

	private static void type(Activity cn, String text) {
		((EditText) cn.findViewById(R.id.CRE_mainedit)).setText(text);
	}

	/** 点保存, 等保存完关闭 */
	private static void save(Activity cn) {
		cn.findViewById(R.id.create_header_storage).performClick();
		// Waits until the screen finishes, which happens once the save is done.
		waitFor(() -> cn.isFinishing());
	}

	/** 手指从列表顶上往下拉 */
	private static void pull(ListView lv) {
		settle();
		// Down at y 20, fifteen moves from 40 to 600 in steps of 40, then up at 600; each event's
		// time equals its y.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int y = 40; y <= 600; y += 40)
			lv.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 50, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 700, MotionEvent.ACTION_UP, 50, 600, 0));
	}

	private static void settle() {
		// Runs the main looper for 100 ms of simulated time, so posted layout and paging work is
		// done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
}
