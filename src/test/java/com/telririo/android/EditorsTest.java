/*
 * Robolectric tests that drive the note editors through their views: editing a text note, viewing
 * a rich HTML note whose picture comes from the stub server, the picture viewer and the effect of
 * its delete, the handwriting board with its save and share buttons, and voice recording and
 * playback. Most tests insert notes and attachments straight into the database, open the list and
 * tap the first note. A child screen is driven by taking the intent its parent started, opening
 * it, acting on it and handing its result back with returnTo. That order has to be kept, because
 * the editor only changes its rows when the result arrives.
 */
package com.telririo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telririo.android.showImage.ShowImgAct;
import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.Note;
import com.telririo.data.Resource;
import com.telririo.data.Setting;
import com.telririo.stub.StubServer;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.RecordUtils;
import com.telririo.utils.SharedPreUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J13-J17: the note editors, the image viewer, handwriting and voice. */
public class EditorsTest extends AppTestBase {


	/**
	 * Static fields keep their values across tests in one JVM, so each is put back before every
	 * test; otherwise a sort choice, a handwriting flag, a create mode or a recording flag left by
	 * an earlier test would carry into the next.
	 */
	@Before
	public void freshProcess() {
		InfoConstants.whichOrder = 1;
		InfoConstants.notetohandwrite = false;
		CreateNoteActivity.whatTodo = 1;
		RecordUtils.isRecording = false;
	}

	// ---- J13 ----

	@Test
	public void editTextNoteJob() throws Exception {
		// A logged-in member, so the first sync brings down a server notebook and the note can
		// later be moved to a second one.
		Activity menu = member("e13@t.example");
		menu.findViewById(R.id.home_main_sync_rLayout).performClick();
		// Waits until the first sync has left exactly one notebook for this user before any note
		// is created.
		waitFor(() -> robot().getCategories(Setting.USER_ID).size() == 1);
		menu.findViewById(R.id.home_main_create_note).performClick();
		Activity create = next(menu);
		((EditText) create.findViewById(R.id.CRE_mainedit)).setText("第一稿");
		// Saving the new note opens the list screen, which openFirst uses below.
		create.findViewById(R.id.create_header_storage).performClick();
		Activity list = next(create);
		Note note = robot().getNotes(0, 10, Setting.USER_ID).get(0);
		// 同步后队列里没有这篇笔记了
		menu.findViewById(R.id.home_main_sync_rLayout).performClick();
		// The second sync must empty the note's row in the sync table, so that the queued check
		// after the edit proves the edit queued it again.
		waitFor(() -> !queued(note));
		// A second notebook for pickNotebook to move the note into.
		long trip = category(Setting.USER_ID, "旅行");

		Activity le = openFirst(list);
		assertTrue(le instanceof LookAndEditNoteActivity);
		EditText text = (EditText) le.findViewById(R.id.CRE_mainedit);
		assertEquals("第一稿", text.getText().toString());
		text.setText("第二稿");

		// 换笔记本
		pickNotebook(le, trip);

		// 拍照加一张, 相册加一张, 删掉拍的那张
		camera(le);
		// Written at size 64 while camera shots are written at 16, so the length check at the end
		// compares against this gallery file.
		File picked = jpeg("/sdcard/DCIM/p1.jpg", 64);
		le.findViewById(R.id.cre_note_photo_selection).performClick();
		// Item 1 of the photo dialog is the gallery pick; camera() uses item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(le).getNextStartedActivity();
		shadowOf(le).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		ViewGroup rows = (ViewGroup) le.findViewById(R.id.CRE_cttach_media);
		// Row 0 holds the camera photo and row 1 the gallery picture, so the delete below removes
		// the camera photo.
		waitFor(() -> rows.getChildCount() == 2);
		rows.getChildAt(0).findViewById(R.id.attach_photo_del_img).performClick();
		// Confirms the delete; the row count drops at once.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows.getChildCount());

		le.findViewById(R.id.create_header_storage).performClick();
		waitFor(() -> le.isFinishing());
		// 10 is the result code every editor in these tests returns after a save.
		assertEquals(10, shadowOf(le).getResultCode());
		Note saved = db().queryNote(String.valueOf(note.note_id));
		assertEquals("第二稿", saved.content);
		assertEquals(trip, saved.category_id);
		ArrayList<Attachment> atts = robot().getAttachMents(saved);
		assertEquals(1, atts.size());
		// The saved attachment lives at ATTACHMENT_DIR_PATH/<note id>/<name>, and its length must
		// equal the gallery original's.
		assertEquals(picked.length(), new File(Setting.ATTACHMENT_DIR_PATH + note.note_id + "/" + atts.get(0).name).length());
		// The edit puts the note back in the sync queue.
		assertTrue(queued(saved));
	}

	// ---- J14 ----

	@Test
	public void viewRichNoteJob() throws Exception {
		Activity menu = guestMenu();
		// A type 2 note whose HTML points its image at the TELRIRIO_RESOURCE_HOST placeholder
		// instead of a real host.
		Note rich = seed("网页笔记", 2, "<p>网页笔记</p><img src=\"TELRIRIO_RESOURCE_HOST/pic.png\"/>");
		String rel = "res/" + rich.note_id + "/pic.png";
		// The picture is placed under the stub server's FTP root at res/<note id>/pic.png.
		File onServer = new File(StubServer.start().ftpRoot, rel);
		onServer.getParentFile().mkdirs();
		// Four bytes, so the download can be detected by the local copy's length.
		Files.write(onServer.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		Resource r = new Resource();
		r.note_id = rich.note_id;
		r.name = "pic.png";
		r.server_path = StubServer.API + rel;
		r.create_time = new Date();
		// The resource row tells the viewer where to fetch pic.png; its server_path joins
		// StubServer.API with the same relative path.
		db().replaceResource(r);

		Activity mn = openFirst(openList(menu));
		assertTrue(mn instanceof MyNoteActivity);
		File local = new File(Setting.RESOURCE_DIR_PATH + "/" + rich.note_id + "/pic.png");
		// The picture is fetched into RESOURCE_DIR_PATH/<note id>/ on its own; the test waits for
		// all four bytes.
		waitFor(() -> local.length() == 4);
		WebView body = (WebView) mn.findViewById(R.id.note_info_textbody);
		String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("src=\"file://" + Setting.RESOURCE_DIR_PATH + "/" + rich.note_id + "/pic.png\""));

		// 双击看全屏
		tap(body, MotionEvent.ACTION_DOWN);
		tap(body, MotionEvent.ACTION_DOWN);
		Activity full = next(mn);
		assertTrue(full instanceof MyNoteWebViewActivity);
		WebView fullBody = (WebView) full.findViewById(R.id.mynote_content_info);
		// The full-screen view loads exactly the HTML the note screen loaded.
		assertEquals(html, shadowOf(fullBody).getLastLoadDataWithBaseURL().data);
		full.findViewById(R.id.mynote_Web_del_img).performClick();
		assertTrue(full.isFinishing());

		// camera() picks MyNoteActivity's own photo button id.
		camera(mn);
		mn.findViewById(R.id.create_header_storage).performClick();
		waitFor(() -> mn.isFinishing());
		assertEquals(10, shadowOf(mn).getResultCode());
		ArrayList<Attachment> atts = robot().getAttachMents(rich);
		assertEquals(1, atts.size());
		assertTrue(atts.get(0).name.endsWith(".jpg"));
		// The seeded note has a fixed past update time, so a later one shows the save wrote the
		// note.
		assertTrue(db().queryNote(String.valueOf(rich.note_id)).update_time.after(rich.update_time));
	}

	/**
	 * A rich note's attachments: fetched pictures and recordings join once each (handlers 90, 91) and a
	 * recording not saved yet stays; after a delete in the viewer the rows keep their own attachments; a
	 * note in none of the member's notebooks gets one.
	 */
	@Test
	public void richNoteAttachmentsJob() throws Exception {
		Activity menu = member("e14@t.example");
		long trip = category(Setting.USER_ID, "旅行");
		// Two pictures on the device, then a recording, a picture and a recording that exist only
		// under the stub FTP root.
		Note note = seed("附件", 2, "<p>附件</p>");
		attach(note, "img1.jpg", true);
		attach(note, "img2.jpg", true);
		attach(note, "voice.wav", false);
		attach(note, "img3.jpg", false);
		attach(note, "voice2.wav", false);
		Activity mn = openFirst(openList(menu));
		ViewGroup rows = (ViewGroup) mn.findViewById(R.id.CRE_cttach_media);
		// Waits for more than four rows and then asserts exactly five, so a second row for a
		// fetched attachment would fail here.
		waitFor(() -> rows.getChildCount() > 4);
		assertEquals(5, rows.getChildCount());

		// First click starts a recording, second stops it; the new clip adds a sixth row and is
		// not in the database yet.
		mn.findViewById(R.id.cre_attach_voice_selection).performClick();
		mn.findViewById(R.id.cre_attach_voice_selection).performClick();
		waitFor(() -> rows.getChildCount() == 6);
		// Row 2 is a remote recording. Its download redraws the rows, so the test waits for this
		// view object to leave the parent instead of for a count.
		View voice = rows.getChildAt(2);
		voice.findViewById(R.id.download_img).performClick();
		waitFor(() -> rows.indexOfChild(voice) < 0);
		// Still six rows, and the viewer gets three pictures: img1, img2 and the fetched img3,
		// each once.
		assertEquals(6, rows.getChildCount());
		assertEquals(3, viewer(rows.getChildAt(0)).getStringArrayListExtra("pathes").size());

		// 停止播放时进度消息已在队列里
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Setting.ATTACHMENT_DIR_PATH + note.note_id + "/voice.wav"),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		// voice.wav is given a 3000 ms duration and no preparation delay. After 1100 ms of playing
		// a progress update is already queued when stop is clicked.
		View played = rows.getChildAt(4);
		played.findViewById(R.id.player_start_img).performClick();
		Thread.sleep(1100);
		played.findViewById(R.id.player_stop_img).performClick();
		// An always-true waitFor is used here and in returnTo as a settle step; the queued update
		// must be handled without failing.
		waitFor(() -> true);

		// 看图时删掉 img1: 没下载的录音仍是下载按钮, 重画的 img2 行删掉的是 img2
		deleteShownPicture(mn, rows.getChildAt(0));
		// Deleting img1 in the viewer redraws the rows: five remain, and row 4, the recording
		// never downloaded, still shows its download button.
		assertEquals(5, rows.getChildCount());
		assertEquals(View.VISIBLE, rows.getChildAt(4).findViewById(R.id.download_img).getVisibility());
		// Row 0 is now img2, and its own delete button must remove img2, which leaves img3 as the
		// viewer's only picture.
		rows.getChildAt(0).findViewById(R.id.attach_photo_del_img).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, viewer(rows.getChildAt(0)).getStringArrayListExtra("pathes").size());

		pickNotebook(mn, trip);
		mn.findViewById(R.id.create_header_storage).performClick();
		waitFor(() -> mn.isFinishing());
		assertEquals(trip, db().queryNote(String.valueOf(note.note_id)).category_id);
		// Four attachments: five seeded plus the new recording makes six, minus the deleted img1
		// and img2.
		assertEquals(4, robot().getAttachMents(note).size());
	}

	// ---- J15 ----

	@Test
	public void imageViewerJob() throws Exception {
		Activity menu = guestMenu();
		Note note = seed("三张图", 1, "三张图");
		// Three local pictures img1 to img3, each stored with an id from nextId.
		for (int i = 1; i <= 3; i++) {
			String path = Setting.ATTACHMENT_DIR_PATH + note.note_id + "/img" + i + ".jpg";
			jpeg(path, 16);
			Attachment a = new Attachment();
			a.setFilePath(path);
			a.loadIcon();
			a.note_id = note.note_id;
			a.attachment_id = nextId++;
			a.create_time = new Date();
			db().insertAttachment(a);
		}
		Activity le = openFirst(openList(menu));
		ViewGroup rows = (ViewGroup) le.findViewById(R.id.CRE_cttach_media);
		assertEquals(3, rows.getChildCount());

		// 看图时不删: 什么也不返回给笔记
		Intent view = viewer(rows.getChildAt(1));
		Activity viewer = open(view);
		// The viewer opens on the tapped picture, index 1.
		assertEquals(1, ((Gallery) viewer.findViewById(R.id.gallery_view)).getSelectedItemPosition());
		viewer.findViewById(R.id.back_btn).performClick();
		// Leaving without a delete gives RESULT_CANCELED, and the editor keeps all three rows.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
		returnTo(le, view, viewer);
		assertEquals(3, rows.getChildCount());

		// 删掉第一张: 66 回到笔记, 笔记里的附件标为删除
		view = viewer(rows.getChildAt(0));
		viewer = open(view);
		// downBtn deletes the picture being shown, and back then returns 66.
		viewer.findViewById(R.id.downBtn).performClick();
		viewer.findViewById(R.id.back_btn).performClick();
		assertEquals(66, shadowOf(viewer).getResultCode());
		returnTo(le, view, viewer);
		assertEquals(2, rows.getChildCount());
		// The delete reaches the database too: two attachments left.
		assertEquals(2, robot().getAttachMents(note).size());

		// 重画的行仍能删掉自己的附件
		rows.getChildAt(0).findViewById(R.id.attach_photo_del_img).performClick();
		// The redrawn row 0 is img2, and its delete removes img2, so only img3 is left for the
		// viewer and in the database.
		answer(DialogInterface.BUTTON_POSITIVE);
		view = viewer(rows.getChildAt(0));
		assertEquals(1, view.getStringArrayListExtra("pathes").size());
		assertTrue(view.getStringArrayListExtra("pathes").get(0).endsWith("img3.jpg"));
		assertEquals(1, robot().getAttachMents(note).size());
	}

	/** Pictures and recordings fetched from the server join the note once each (handlers 90 and 91). */
	@Test
	public void downloadedAttachmentsShowOnce() throws Exception {
		Activity menu = guestMenu();
		// The same preference member() clears, set before the remote attachments are fetched.
		telriRioApplication.iPref.edit().putBoolean("SNYC_TYPE_WIFE", false).commit();
		Note note = seed("下载", 1, "下载");
		// img1 on the device; a recording and img2 only on the server.
		attach(note, "img1.jpg", true);
		attach(note, "voice.wav", false);
		attach(note, "img2.jpg", false);
		Activity le = openFirst(openList(menu));
		ViewGroup rows = (ViewGroup) le.findViewById(R.id.CRE_cttach_media);
		waitFor(() -> rows.getChildCount() == 3);
		ArrayList<String> pathes = viewer(rows.getChildAt(0)).getStringArrayListExtra("pathes");
		// The viewer lists img1 and the fetched img2, in that order and once each.
		assertEquals(2, pathes.size());
		assertTrue(pathes.get(0).endsWith("img1.jpg") && pathes.get(1).endsWith("img2.jpg"));
		// 还没存的录音; 看图时删掉 img1: 没下载的录音重画后仍是下载按钮
		le.findViewById(R.id.cre_note_voice_selection).performClick();
		// Two clicks record one clip that is not saved yet, making four rows.
		le.findViewById(R.id.cre_note_voice_selection).performClick();
		waitFor(() -> rows.getChildCount() == 4);
		deleteShownPicture(le, rows.getChildAt(0));
		assertEquals(3, rows.getChildCount());
		View audio = rows.getChildAt(0);
		// After the redraw, row 0 is the remote recording, still showing its download button.
		assertEquals(View.VISIBLE, audio.findViewById(R.id.download_img).getVisibility());
		// Baseline count of port 21 connections, used to check that each download's connection is
		// closed.
		long links = ftpLinks();
		// 卡上的附件文件夹不在时下载失败: 连接照样关上, 录音仍是下载按钮
		File dir = new File(Setting.ATTACHMENT_DIR_PATH), away = new File(dir.getPath() + ".away");
		// With the attachment folder moved away, the download has nowhere to write and fails.
		assertTrue(dir.renameTo(away));
		audio.findViewById(R.id.download_img).performClick();
		waitFor(() -> rows.indexOfChild(audio) < 0);
		waitFor(() -> ftpLinks() <= links);
		// The redrawn failed recording is at row 2 and still offers its download button.
		View failed = rows.getChildAt(2);
		assertEquals(View.VISIBLE, failed.findViewById(R.id.download_img).getVisibility());
		assertTrue(away.renameTo(dir));
		// With the folder back, the same row's download is tried again.
		failed.findViewById(R.id.download_img).performClick();
		waitFor(() -> rows.indexOfChild(failed) < 0);
		waitFor(() -> ftpLinks() <= links); // the download's FTP connection is closed
		// the downloaded recording is drawn once, the one not saved yet keeps its row
		assertEquals(3, rows.getChildCount());
		// The recording now shows its play controls, and img2 is the only picture left.
		assertEquals(View.VISIBLE, rows.getChildAt(2).findViewById(R.id.play_video_ll).getVisibility());
		assertEquals(1, viewer(rows.getChildAt(0)).getStringArrayListExtra("pathes").size());
		le.findViewById(R.id.create_header_storage).performClick();
		waitFor(() -> le.isFinishing());
		// Three attachments saved: img2, the downloaded recording and the new clip.
		assertEquals(3, robot().getAttachMents(note).size());
	}

	// ---- J16 ----

	@Test
	public void handwritingJob() throws Exception {
		Activity menu = guestMenu();
		Note note = seed("手写", 1, "手写");
		Activity le = openFirst(openList(menu));
		le.findViewById(R.id.cre_note_handwrite_selection).performClick();
		Intent write = shadowOf(le).getNextStartedActivity();
		Activity tuya = open(write);
		draw(tuya);
		// The first drawing is cleared, the seek bar is moved to 12 and a second stroke is drawn,
		// so save writes the second drawing.
		tuya.findViewById(R.id.clear_btn).performClick();
		((SeekBar) tuya.findViewById(R.id.seek)).setProgress(12);
		draw(tuya);
		tuya.findViewById(R.id.save_btn).performClick();
		assertTrue(tuya.isFinishing());
		// Save writes the board to HANDWRITE_IMG_PATH; a nonzero length shows a picture was
		// written.
		assertTrue(new File(Setting.HANDWRITE_IMG_PATH).length() > 0);
		returnTo(le, write, tuya);
		ViewGroup rows = (ViewGroup) le.findViewById(R.id.CRE_cttach_media);
		assertEquals(1, rows.getChildCount());

		// 只加了手写图片也算改过: 返回时问是否保存
		le.findViewById(R.id.back_btn).performClick();
		// waitFor returns the dialog once one exists; its message is the unsaved-changes question.
		AlertDialog quit = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("笔记已修改，是否保存？", shadowOf(quit).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> le.isFinishing());
		ArrayList<Attachment> atts = robot().getAttachMents(note);
		assertEquals(1, atts.size());
		// The handwriting picture is stored as a .jpg attachment.
		assertTrue(atts.get(0).name.endsWith(".jpg"));
	}

	@Test
	public void shareHandwriting() throws Exception {
		Activity menu = guestMenu();
		seed("分享", 1, "分享");
		Activity le = openFirst(openList(menu));
		le.findViewById(R.id.cre_note_handwrite_selection).performClick();
		Activity tuya = open(shadowOf(le).getNextStartedActivity());
		draw(tuya);

		// QQ 相册: 未绑定时先授权, 再上传
		tuya.findViewById(R.id.share_qq_btn).performClick();
		// With no binding yet, the first share button starts an authorization screen, opened here.
		// The upload screen is the next screen the board starts.
		open(shadowOf(tuya).getNextStartedActivity());
		Activity qq = next(tuya);
		assertEquals(Setting.HANDWRITE_IMG_PATH, qq.getIntent().getStringExtra("path"));
		// Going through authorization sets the binding preference.
		assertTrue(telriRioApplication.iPref.getBoolean("qqbind", false));
		// The upload screen first reports that no album exists; its title-bar right button then
		// uploads and the screen closes with a success toast.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("没有相册"));
		qq.findViewById(R.id.renren_demo_titlebar_right_button).performClick();
		waitFor(() -> qq.isFinishing());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		// 腾讯微博: 没有绑定时上传失败
		tuya.findViewById(R.id.share_tencent_btn).performClick();
		// The second share button opens its upload screen directly; with no binding, the upload
		// ends in a failure toast.
		Activity weibo = next(tuya);
		weibo.findViewById(R.id.renren_demo_titlebar_right_button).performClick();
		waitFor(() -> weibo.isFinishing());
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- J17 ----

	@Test
	public void voiceJob() throws Exception {
		// 每个录音都有 3 秒; 记下笔记建的每个播放器
		ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player the editor creates is kept, so the end of the test can check that each was
		// released.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
		// Every data source reports a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity menu = guestMenu();
		Note note = seed("录音", 1, "录音");
		Activity le = openFirst(openList(menu));
		ViewGroup rows = (ViewGroup) le.findViewById(R.id.CRE_cttach_media);

		// 笔记里录音: 存成 WAV, 加一行, 能播放
		le.findViewById(R.id.cre_note_voice_selection).performClick();
		// The first click starts recording and sets the static flag; the second click stops it.
		assertTrue(RecordUtils.isRecording);
		le.findViewById(R.id.cre_note_voice_selection).performClick();
		waitFor(() -> rows.getChildCount() == 1);
		// Exactly one .wav file is written under the note's attachment folder.
		File[] wavs = new File(Setting.ATTACHMENT_DIR_PATH + note.note_id).listFiles((d, n) -> n.endsWith(".wav"));
		assertEquals(1, wavs.length);
		byte[] wav = Files.readAllBytes(wavs[0].toPath());
		// Checks the 44-byte PCM WAV header in little-endian order. The RIFF size at offset 4 is
		// length-8 and the data size at offset 40 is length-44; a 1044-byte file holds 1036 and
		// 1000.
		ByteBuffer head = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8));
		assertEquals(wav.length - 8, head.getInt(4));
		assertEquals("data", new String(wav, 36, 4));
		assertEquals(wav.length - 44, head.getInt(40));
		rows.getChildAt(0).findViewById(R.id.player_start_img).performClick();
		assertTrue(((LookAndEditNoteActivity) le).mMediaPlayer.isPlaying());
		SeekBar seek = (SeekBar) rows.getChildAt(0).findViewById(R.id.time_progress);
		// The row's seek bar takes the 3000 ms duration as its max.
		waitFor(() -> seek.getMax() == 3000);
		// 停止时已排队的计时消息什么也不做
		while (!((LookAndEditNoteActivity) le).handler.hasMessages(99))
			Thread.sleep(20);
		// Message 99 is queued at this point, so stop meets a pending timer update, and that
		// update must leave the bar at 0.
		rows.getChildAt(0).findViewById(R.id.player_stop_img).performClick();
		waitFor(() -> true);
		assertEquals(0, seek.getProgress());

		// 录音界面 (按它的 action 打开) 以结果 14 交回录音
		le.startActivityForResult(new Intent(RecordViewActivity.LAUNCH_ACTION), 0);
		// The recording screen is found by its launch action and must resolve to an exported
		// activity.
		Intent record = shadowOf(le).getNextStartedActivity();
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(record, 0).activityInfo.exported);
		Activity rv = open(new Intent(record));
		rv.findViewById(R.id.btn1).performClick();
		// The screen's btn1 hands the recording back with result 14, which adds a second row.
		assertEquals(14, shadowOf(rv).getResultCode());
		returnTo(le, record, rv);
		assertEquals(2, rows.getChildCount());

		le.findViewById(R.id.create_header_storage).performClick();
		waitFor(() -> le.isFinishing());
		// Each player is in the END state, so all were released by the time the editor finished.
		for (MediaPlayer p : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
		ArrayList<Attachment> atts = robot().getAttachMents(note);
		assertEquals(2, atts.size());
		// Both recordings are stored and their files exist under the note's folder.
		for (Attachment a : atts)
			assertTrue(a.name, new File(Setting.ATTACHMENT_DIR_PATH + note.note_id + "/" + a.name).exists());
	}

	// ---- helpers ----

	private Activity guestMenu() {
		// Marks the first-run guide as seen so launch() starts straight on the main menu as the
		// guest.
		SharedPreUtils.setSharePre(RuntimeEnvironment.getApplication(), "com.telririo.android_preferences", "isFirstLogin", "false");
		return launch();
	}

	/** A member logged in after the guest's start, syncing on any network. */
	private Activity member(String usr) throws Exception {
		guestMenu();
		register(usr, "secret1");
		Activity menu = logIn(usr, "secret1");
		// Set after login, so it applies to the member's session.
		telriRioApplication.iPref.edit().putBoolean("SNYC_TYPE_WIFE", false).commit();
		return menu;
	}

	private Activity openList(Activity menu) {
		menu.findViewById(R.id.home_main_mynote).performClick();
		// The list screen opened from the main menu.
		return next(menu);
	}

	/** Opens the first note of the list as a tap on its row does. */
	private Activity openFirst(Activity list) {
		ListView lv = (ListView) list.findViewById(R.id.custom_mynote_list);
		// Two entries come before the notes in the list's positions, so a count above two means at
		// least one note, and position 2 is the first note.
		waitFor(() -> lv.getCount() > 2);
		lv.performItemClick(null, 2, 0);
		return next(list);
	}

	/** The child screen's result, handed back to the screen that started it. */
	private static void returnTo(Activity parent, Intent request, Activity child) {
		// The parent gets the child's result code and intent for the request intent that started
		// the child.
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		waitFor(() -> true);
	}

	/** Takes a photo: the camera writes the file the editor asked for. */
	private static void camera(Activity editor) throws IOException {
		// MyNoteActivity has its own photo button id; the other editors share
		// cre_note_photo_selection.
		editor.findViewById(editor instanceof MyNoteActivity ? R.id.cre_attach_photo_selection : R.id.cre_note_photo_selection)
				.performClick();
		// Dialog item 0 is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent shot = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The editor reads the shot from the path it put in EXTRA_OUTPUT, so the picture is
		// written there before the result.
		jpeg(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 16);
		// The result carries no data; only the file at the requested path tells the editor a shot
		// was taken.
		shadowOf(editor).receiveResult(shot, Activity.RESULT_OK, null);
		waitFor(() -> true);
	}

	/** Answers the latest dialog with its positive button. */
	private static Intent viewer(View row) {
		// The viewer is started through the application, so its intent is taken from the
		// application's shadow and must target ShowImgAct.
		row.findViewById(R.id.attach_photo_img).performClick();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowImgAct.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void draw(Activity tuya) {
		View board = tuya.findViewById(R.id.tuya);
		long t = SystemClock.uptimeMillis();
		// One stroke: down, move and up at rising coordinates, all stamped with the same uptime.
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 30, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 50, 0));
	}

	private static void tap(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// A single event of the given action at (5, 5); two ACTION_DOWN calls make a double tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
	}

	private static boolean queued(Note note) {
		// The note counts as queued while the sync table has any row for its id; the cursor is
		// closed before returning.
		android.database.Cursor c = db().fetchNotesByNoteIdFromeSycnTable(String.valueOf(note.note_id));
		boolean q = c.getCount() > 0;
		c.close();
		return q;
	}

	/** Opens the viewer from a picture row, deletes the picture it shows and comes back to the editor. */
	private void deleteShownPicture(Activity editor, View row) {
		// The viewer's downBtn deletes the shown picture, and back returns its result to the
		// editor.
		Intent view = viewer(row);
		Activity viewer = open(view);
		viewer.findViewById(R.id.downBtn).performClick();
		viewer.findViewById(R.id.back_btn).performClick();
		returnTo(editor, view, viewer);
	}

	/** Picks the notebook in the editor's notebook screen and comes back to the editor. */
	private void pickNotebook(Activity editor, long cat) {
		editor.findViewById(R.id.cre_note_category_selection).performClick();
		Intent choose = shadowOf(editor).getNextStartedActivity();
		Activity books = open(choose);
		ListView lv = (ListView) books.findViewById(R.id.create_category_list);
		// Two notebooks are expected: if the first item is not the wanted one, the second is.
		int at = ((Category) lv.getItemAtPosition(0)).cat_id == cat ? 0 : 1;
		lv.performItemClick(null, at, at);
		// Back carries the choice to the editor through returnTo.
		books.findViewById(R.id.back_btn).performClick();
		returnTo(editor, choose, books);
	}

	/** Open connections to or from port 21 on this machine (both ends count). */
	private static long ftpLinks() {
		long n = 0;
		for (String f : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			try {
				// Each row of the kernel TCP tables reads "sl: local remote state ...". The regex
				// keeps rows in state 01, an established connection, and ":0015 " is port 21 in
				// hex at either address, so client and server ends both count.
				n += Files.readAllLines(new File(f).toPath()).stream().filter(l -> l.matches("\\s*\\d+: \\S+ \\S+ 01 .*") && l.contains(":0015 ")).count();
			} catch (IOException e) {
				// Turns the checked exception into a test failure, so the method declares no
				// checked exception.
				throw new AssertionError(e);
			}
		return n;
	}

	/** A note of the user (the guest is user 0) in notebook 1, the guest's default one. */
	private Note seed(String title, int type, String content) {
		Note n = new Note();
		// Ids come from the nextId counter shared with attach and imageViewerJob, so notes and
		// attachments never share one.
		n.note_id = nextId++;
		n.title = n.description = title;
		n.content = content;
		n.type = type;
		n.category_id = 1;
		n.user_id = Setting.USER_ID;
		// A fixed past time for both stamps, so any save gives a later update_time.
		n.create_time = n.update_time = new Date(1600000000000L);
		assertTrue(db().insertNote(n) > 0);
		return n;
	}

	/** An attachment of the note, on this device or only on the server's FTP side. */
	private void attach(Note note, String name, boolean local) throws IOException {
		// The relative path dl/<note id>/<name> is stored as server_path whether or not the file
		// is also local.
		String rel = "dl/" + note.note_id + "/" + name;
		// A local attachment is written to the note's attachment folder; a remote one only under
		// the stub FTP root.
		File file = local ? new File(Setting.ATTACHMENT_DIR_PATH + note.note_id, name) : new File(StubServer.start().ftpRoot, rel);
		// Every attachment, .wav names included, gets the same size 16 file from jpeg.
		jpeg(file.getPath(), 16);
		Attachment a = new Attachment();
		a.name = name;
		// A size of 1 is stored no matter how long the file is.
		a.size = 1;
		a.server_path = rel;
		a.note_id = note.note_id;
		a.attachment_id = nextId++;
		a.create_time = new Date();
		db().insertAttachment(a);
	}

}
