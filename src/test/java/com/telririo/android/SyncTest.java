package com.telririo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telririo.data.Note;
import com.telririo.data.Setting;
import com.telririo.services.DownloadService;
import com.telririo.stub.StubServer;
import com.telririo.utils.MyUtils;
import com.telririo.utils.SharedPreUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sync (J18), settings and sync log (J19), bound accounts (J20), new version (J21). */
public class SyncTest extends AppTestBase {
	static final String PWD = "secret1";

	@Test
	public void syncUpAndDown() throws Exception {
		String usr = "s18a@t.example";
		register(usr, PWD);
		network(ConnectivityManager.TYPE_WIFI);
		Activity menu = device(usr);
		pref().edit().putBoolean("SNYC_TYPE_AUTO", true).commit();
		sync(menu, R.id.home_main_sync_rLayout); // the notebooks come down
		Activity notebook = open(new Intent("com.telririo.android.CREATENEWCATEGORYACTIVITY"));
		((TextView) notebook.findViewById(R.id.create_category_edit_et)).setText("旅行笔记本");
		notebook.findViewById(R.id.create_category_achieve).performClick();
		// saved with a photo: the automatic sync takes notebook, note and file up
		newNote(menu, "同步笔记一号 from device A", true);
		waitFor(() -> server(usr, "note").contains("同步笔记一号"));
		assertTrue(server(usr, "category").contains("旅行笔记本"));
		Matcher ftp = Pattern.compile("<serverPath>([^<]*\\.jpg)</serverPath>").matcher(server(usr, "attachment"));
		assertTrue(ftp.find() && new File(StubServer.start().ftpRoot, ftp.group(1)).isFile());

		// a second device with the same account: the note and its attachment come down
		Activity menu2 = device(usr);
		sync(menu2, R.id.home_main_sync_rLayout);
		assertTrue(log().contains("同步下载完成,更新了1篇笔记"));
		assertEquals("旅行笔记本", robot().searchCategoriesWithNumber("", Setting.USER_ID).get(1).name);
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertTrue(shadowOf(n).getContentText().toString().startsWith("更新了1篇笔记"));
		menu2.findViewById(R.id.home_main_mynote).performClick();
		Activity list = next(menu2);
		assertTrue(texts(list).contains("同步笔记一号"));
		ListView lv = (ListView) list.findViewById(R.id.custom_mynote_list);
		lv.performItemClick(null, 2, 0);
		next(list).finish();
		String[] path = ftp.group(1).split("/"); // .../<note id>/<name>
		waitFor(new File(Setting.ATTACHMENT_DIR_PATH + path[path.length - 2], path[path.length - 1])::isFile);

		// made on another client: here at a pull-to-refresh
		String skey = StubServer.login(usr, StubServer.md5(PWD));
		long other = notes(skey, 0, "<hasVoice>true</hasVoice><source>网页</source><commentCount>2</commentCount>", "另一客户端的笔记一", "另一客户端的笔记二", "另一客户端的笔记三");
		pull(lv);
		assertTrue(texts(list).contains("另一客户端的笔记三"));
		Note got = db().queryNote(String.valueOf(other)); // with the voice flag, source and counts it came with
		assertTrue(got.has_voice && got.source.equals("网页") && got.comment_count == 2);

		// deleted there, the list scrolled down and dragged back to its top: the next pull-to-refresh takes the
		// deletion to the server and brings another client's new note
		list.onContextItemSelected(new RoboMenuItem(6) {
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 2, 0);
			}
		});
		answer(AlertDialog.BUTTON_POSITIVE);
		lv.scrollListBy(150);
		assertTrue(lv.getFirstVisiblePosition() > 2);
		lv.scrollListBy(-300);
		notes(skey, 0, "", "另一客户端的笔记四");
		pull(lv);
		assertTrue(server(usr, "note").contains("<deleted>2</deleted>"));
		assertTrue(texts(list).contains("另一客户端的笔记四"));
	}

	@Test
	public void pendingChangesSurviveFailedUploadAndGoUp() throws Exception {
		String usr = "s18b@t.example";
		register(usr, PWD);
		network(ConnectivityManager.TYPE_WIFI);
		Activity menu = device(usr);
		sync(menu, R.id.home_main_sync_rLayout);
		newNote(menu, "待上传的笔记", false);
		// the server refuses the stored password (changed on another device): nothing goes up
		Setting.PASSWORD = StubServer.md5("changed");
		sync(menu, R.id.home_main_sync_rLayout);
		assertFalse(server(usr, "note").contains("待上传的笔记"));
		Setting.PASSWORD = StubServer.md5(PWD);
		sync(menu, R.id.home_main_sync_rLayout);
		assertTrue(server(usr, "note").contains("待上传的笔记"));

		// changed after its upload: the change goes up at the next sync
		menu.findViewById(R.id.home_main_mynote).performClick();
		Activity list = next(menu);
		ListView lv = (ListView) list.findViewById(R.id.custom_mynote_list);
		lv.performItemClick(null, 2, 0);
		Activity edit = next(list);
		((TextView) edit.findViewById(R.id.CRE_mainedit)).setText("改过的笔记");
		edit.findViewById(R.id.create_header_storage).performClick();
		waitFor(edit::isFinishing);
		sync(menu, R.id.home_main_sync_rLayout);
		assertTrue(server(usr, "note").contains("改过的笔记"));

		// deleted on another device: gone here after pull-to-refresh
		Matcher id = Pattern.compile("<noteId>(\\d+)</noteId>").matcher(server(usr, "note"));
		assertTrue(id.find());
		StubServer.call("sync/upload.xml", "skey", StubServer.login(usr, StubServer.md5(PWD)), "zip", "false", "xml",
				"<syncDTO><noteList><noteWithResource><note><noteId>" + id.group(1) + "</noteId><deleted>2</deleted></note>"
						+ "</noteWithResource></noteList></syncDTO>");
		pull(lv);
		assertFalse(texts(list).contains("改过的笔记"));

		// a picture gone from the card holds back only itself: the next note's picture still goes up
		File gone = newNote(menu, "照片没了", true), kept = newNote(menu, "照片还在", true);
		assertTrue(gone.delete());
		sync(menu, R.id.home_main_sync_rLayout);
		assertTrue(Files.walk(StubServer.start().ftpRoot.toPath()).anyMatch(p -> p.endsWith(kept.getName())));
	}

	@Test
	public void settingsAndSyncLog() throws Exception {
		String usr = "s19a@t.example";
		register(usr, PWD);
		network(ConnectivityManager.TYPE_MOBILE);
		Activity menu = device(usr);
		menu.findViewById(R.id.home_main_set).performClick();
		Activity set = next(menu);
		assertEquals("海知笔记1.0", ((TextView) set.findViewById(R.id.versionName)).getText().toString());
		// Wi-Fi only (the default) and no Wi-Fi: no sync
		tap(set, R.id.sync_rightnow_btn);
		assertEquals("当前没有连接至WiFi，无法同步哟 : (", ShadowToast.getTextOfLatestToast());
		assertEquals("", log());
		tap(set, R.id.wifesync);
		assertFalse(pref().getBoolean("SNYC_TYPE_WIFE", true));
		sync(set, R.id.sync_rightnow_btn);
		assertEquals(pref().getString("LOCAL_SNYC_TIME", ""), ((TextView) set.findViewById(R.id.account_tv)).getText().toString());
		tap(set, R.id.autosync);
		tap(set, R.id.login_sync);
		assertTrue(pref().getBoolean("SNYC_TYPE_AUTO", false) && pref().getBoolean("SNYC_TYPE_LOGIN", false));
		tap(set, R.id.call_recording);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(pref().getBoolean("CALL_RECORD", false));

		// screen lock: cancelled, the switch goes back without asking again; then set with a PIN
		tap(set, R.id.screen_lock);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(pref().getBoolean("SRCEEN_LOCK", true));
		tap(set, R.id.screen_lock);
		answer(AlertDialog.BUTTON_POSITIVE);
		Activity lock = next(set);
		type(lock, R.id.p1, R.id.p2, R.id.p3, R.id.p4);
		waitFor(() -> lock.findViewById(R.id.p5).getVisibility() == View.VISIBLE);
		type(lock, R.id.p1, R.id.p2, R.id.p3, R.id.p5);
		assertTrue(lock.isFinishing());
		assertTrue(pref().getBoolean("SRCEEN_LOCK", false));

		// the sync log: viewed, then cleared
		set.findViewById(R.id.synclog_btn).performClick();
		Activity synclog = next(set);
		assertTrue(((TextView) synclog.findViewById(R.id.log_tv)).getText().toString().contains("同步上传完成,上传了0篇笔记"));
		synclog.findViewById(R.id.clear_content).performClick();
		assertEquals("", ((TextView) synclog.findViewById(R.id.log_tv)).getText().toString());
		assertEquals("", log());
	}

	@Test
	public void guestGetsTheDialog() {
		Activity menu = guest();
		menu.findViewById(R.id.home_main_set).performClick();
		Activity set = next(menu);
		tap(set, R.id.sync_rightnow_btn);
		assertEquals("您现在是体验用户，注册或登录后才能使用此功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		tap(set, R.id.autosync);
		assertFalse(pref().getBoolean("SNYC_TYPE_AUTO", false));
		assertEquals("", log());
	}

	@Test
	public void bindAccounts() throws Exception {
		String usr = "s20a@t.example";
		register(usr, PWD);
		Activity menu = device(usr);
		menu.findViewById(R.id.home_main_set).performClick();
		Activity set = next(menu);
		set.findViewById(R.id.sns_btn).performClick();
		Activity bind = next(set);
		tap(bind, R.id.weibo_btn);
		tap(bind, R.id.renren_btn);
		tap(bind, R.id.tencent_btn);
		Activity tencent = next(bind);
		shadowOf(bind).receiveResult(tencent.getIntent(), shadowOf(tencent).getResultCode(), shadowOf(tencent).getResultIntent());
		tap(bind, R.id.qq_btn);
		next(bind);
		waitFor(() -> texts(bind).split("已绑定", -1).length - 1 == 4);
		assertFalse(pref().getString("access_token", "").isEmpty());
		assertEquals(Arrays.asList(R.drawable.weibo, R.drawable.renren, R.drawable.tencent, R.drawable.qq), icons(menu));

		// log-off clears the binds
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.menubar_logoff));
		assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		Activity menu2 = logIn(usr, PWD);
		assertEquals(Arrays.asList(R.drawable.weibo_2, R.drawable.renren_2, R.drawable.tencent_2, R.drawable.qq_2), icons(menu2));
	}

	@Test
	public void newVersion() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadService.class), service.onBind(null));
		Activity menu = guest();
		// "more" panel: check, a newer one is offered, downloaded with its notification
		menu.findViewById(R.id.home_main_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.checkupload_btn).performClick();
		AlertDialog offer = waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return "发现新的版本可更新".equals(shadowOf(d).getTitle()) ? d : null;
		});
		assertEquals(StubServer.start().versionDescription, shadowOf(offer).getMessage());
		answer(AlertDialog.BUTTON_POSITIVE);
		File apk = new File(Setting.DIR_PATH, StubServer.start().apkName);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(2) != null && (shadowOf(nm).getNotification(2).flags & Notification.FLAG_ONGOING_EVENT) == 0);
		assertArrayEquals(StubServer.start().apk, Files.readAllBytes(apk.toPath()));

		// settings: the version label checks; the server has nothing newer
		StubServer.start().versionCode = 1;
		try {
			menu.findViewById(R.id.home_main_set).performClick();
			Activity set = next(menu);
			set.findViewById(R.id.versionName).performClick();
			waitFor(() -> "您当前已经是最新版本！".equals(ShadowToast.getTextOfLatestToast()));
			// asked again while a download runs: it says so and its dialog closes
			ReflectionHelpers.setField(service, "cancelled", false);
			set.findViewById(R.id.versionName).performClick();
			waitFor(() -> "最新版本正在下载！".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			StubServer.start().versionCode = 2;
		}
	}

	// ---- the device ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences pref() {
		return telriRioApplication.iPref;
	}

	/** A fresh install (app data and preferences gone), the guide seen: the main menu as guest. */
	private Activity guest() {
		MyUtils.deleteFile(new File("/sdcard/telririo"));
		pref().edit().clear().commit();
		SharedPreUtils.setSharePre(app(), "sync_log", "content", "");
		SharedPreUtils.setSharePre(app(), "com.telririo.android_preferences", "isFirstLogin", "false");
		return launch();
	}

	/** A fresh install, logged in: the main menu. */
	private Activity device(String usr) {
		guest();
		return logIn(usr, PWD);
	}

	/** A new note from the main menu, with a camera shot if asked, saved; returns the shot's file. */
	private File newNote(Activity menu, String text, boolean photo) throws Exception {
		menu.findViewById(R.id.home_main_create_note).performClick();
		Activity note = next(menu);
		File shot = null;
		if (photo) {
			note.findViewById(R.id.cre_note_photo_selection).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent camera = shadowOf(app()).getNextStartedActivity();
			Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			shot = new File(out.getPath());
			try (FileOutputStream o = new FileOutputStream(out.getPath())) {
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
			}
			shadowOf(note).receiveResult(camera, Activity.RESULT_OK, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
		((TextView) note.findViewById(R.id.CRE_mainedit)).setText(text);
		note.findViewById(R.id.create_header_storage).performClick();
		next(note);
		return shot;
	}

	private static String log() {
		return SharedPreUtils.getSharePre(app(), "sync_log", "content");
	}

	/** Taps the control and waits for the sync it starts to write its log entry. */
	private static void sync(Activity a, int control) {
		String before = log();
		a.findViewById(control).performClick();
		waitFor(() -> !log().equals(before));
	}

	/** Pull-to-refresh: a drag down from the top of the list and release; waits for the sync's log entry. */
	private static void pull(ListView lv) {
		String before = log();
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 900, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 900, 0));
		waitFor(() -> !log().equals(before));
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The PIN 7777, a digit a field, as a person taps and types it. */
	private static void type(Activity a, int... ids) {
		for (int id : ids) {
			a.findViewById(id).requestFocus();
			((TextView) a.findViewById(id)).setText("7");
		}
	}

	/** The settings screen's account icons: Weibo, Renren, Tencent, QQ. */
	private java.util.List<Integer> icons(Activity menu) {
		menu.findViewById(R.id.home_main_set).performClick();
		Activity set = next(menu);
		java.util.List<Integer> l = new java.util.ArrayList<>();
		for (int id : new int[] { R.id.weibo_btn, R.id.renren_btn, R.id.tencent_btn, R.id.qq_btn })
			l.add(shadowOf(set.findViewById(id).getBackground()).getCreatedFromResId());
		return l;
	}

	/** What the server's sync list of that table holds for the account. */
	private static String server(String usr, String table) {
		try {
			return StubServer.call("sync/" + table + "/request.xml?last_sync_time=0&skey=" + StubServer.login(usr, StubServer.md5(PWD)));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
