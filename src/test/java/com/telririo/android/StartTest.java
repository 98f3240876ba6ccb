/*
 * Drives the app's start-up, tour, main menu, log-in, registration, password reset, screen lock
 * and log-out flows under Robolectric, against accounts held by StubServer. Each test walks the UI
 * by clicking views, answering dialogs and reading toasts, then takes the newly started screen
 * with next(...) from AppTestBase. State carries from step to step: telriRioApplication.iPref,
 * Setting.SKEY, the shadow queues of started activities and services, and the JVM proxy properties
 * that wifiLoginPage sets. The private helpers at the end build the usual routes (guest menu,
 * log-in screen, logged-in member, screen lock) so each test begins from one known screen.
 */
package com.telririo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.android.functionnav.NavGroupAct;
import com.telririo.android.functionnav.ScrollLayout;
import com.telririo.android.handwrite.TuyaActivity;
import com.telririo.data.Setting;
import com.telririo.services.Listen;
import com.telririo.services.Lock;
import com.telririo.stub.StubServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J1-J9, J24: start-up, tour, main menu, log-in, automatic log-in, register, reset password, screen lock, log-out, about. */
public class StartTest extends AppTestBase {

	/**
	 * The password every account registered in these tests shares; member() logs in with it.
	 */
	private static final String PWD = "pw6start";

	// ---- J1 start-up, J2 tour, J3 main menu, J24 about ----

	@Test
	public void freshInstallRunsTourToGuestMenuAndNextStartSkipsIt() {
		// On a fresh install launch() lands in the tour rather than the menu; the test's last line
		// relies on a second launch skipping it.
		Activity nav = launch();
		assertTrue(nav instanceof NavGroupAct);
		// the back key asks before the tour closes
		backKey(nav);
		// The negative button keeps the tour open, which the isFinishing check that follows
		// confirms.
		assertEquals("确定要退出功能导览？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(nav.isFinishing());
		// Start-up creates these paths under /sdcard/telririo before the tour shows; each is
		// asserted with its own name as message, so a failure reports which one is absent.
		for (String f : new String[] {"database/telririo", "database/words.dic", "database/chars.dic", "image", "attachment", "thumbnail", "resource"})
			assertTrue(f, new File("/sdcard/telririo/" + f).exists());
		ScrollLayout root = nav.findViewById(R.id.root);
		// A fresh install shows six pages, while the tour opened from the More panel has five.
		assertEquals(6, root.getChildCount());
		// Each swipe runs right to left, from 90% to 10% of the width, so five of them move from
		// page index 0 to index 5, the last.
		for (int i = 1; i < 6; i++)
			swipe(root, root.getWidth() * 0.9f, 20, root.getWidth() * 0.1f, 20);
		assertEquals(5, root.indexOfChild(root.getCurScreen()));
		// With the last page current, the sixth indicator must show nav_c_6.
		assertEquals(R.drawable.nav_c_6, shadowOf(((ImageView) nav.findViewById(R.id.nav_rb_6)).getDrawable()).getCreatedFromResId());
		root.getCurScreen().findViewById(R.id.go_btn).performClick();
		Activity menu = next(nav);
		assertTrue(menu instanceof MainMenuActivity);
		assertTrue(texts(menu).contains("体验用户"));
		// The second launch opens the menu directly, showing that the first run was recorded.
		assertTrue(launch() instanceof MainMenuActivity);
	}

	@Test
	public void sdCardMissingToastsAndCloses() {
		// With external storage reported as removed, the launcher must finish at once and show the
		// sd-card error toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity a = Robolectric.buildActivity(telriRioInitiate.class).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.Error_sdcard_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainMenuOpensItsScreens() {
		Activity menu = guestMenu();
		// buttons and screens are parallel arrays: the i-th button must start the i-th class, so
		// three create buttons all map to CreateNoteActivity.
		int[] buttons = {R.id.home_main_create_note, R.id.home_main_create_camera, R.id.home_main_create_record, R.id.home_main_handwrite,
				R.id.home_main_mynote, R.id.home_main_searcher, R.id.black_horse, R.id.home_main_set, R.id.home_main_advice,
				R.id.home_main_personal_center};
		Class<?>[] screens = {CreateNoteActivity.class, CreateNoteActivity.class, CreateNoteActivity.class, TuyaActivity.class,
				MyNoteListActivity.class, SearchNoteAct.class, BlackHorseAct.class, SettingSyncAct.class, FeedbakAdviceActivity.class,
				PersonalCenterAct.class};
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes what it returns, so each pass sees only the start its
			// own click caused; screen() also resolves intents that carry no component.
			assertEquals(screens[i].getName(), screen(shadowOf(menu).getNextStartedActivity()));
		}
		int[] items = {R.id.menubar_create_note, R.id.menubar_setting, R.id.menubar_search};
		Class<?>[] itemScreens = {CreateNoteActivity.class, SettingSyncAct.class, SearchNoteAct.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(menu).clickMenuItem(items[i]);
			assertEquals(itemScreens[i].getName(), screen(shadowOf(menu).getNextStartedActivity()));
		}
		// a guest's friends' shares and sync lead to the log-in / register dialog
		menu.findViewById(R.id.home_main_recommend).performClick();
		// A guest gets this alert instead of a new screen; dismissing it first lets the sync check
		// below see the dialog that the menu item opens.
		assertEquals("您现在是体验用户，注册或登录后才能使用此功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(menu).clickMenuItem(R.id.menubar_sync);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void morePanelShowsAboutAndTourOfFivePages() {
		Activity menu = guestMenu();
		menu.findViewById(R.id.home_main_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.about_us_btn).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		// The About dialog is recognised by its string resource appearing among the decor view's
		// texts.
		assertTrue(texts(about.getWindow().getDecorView()).contains(menu.getString(R.string.MORE_about)));
		about.findViewById(R.id.back_btn).performClick();
		assertFalse(about.isShowing());

		menu.findViewById(R.id.home_main_more).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.to_functionnav_btn).performClick();
		Activity nav = next(menu);
		ScrollLayout root = nav.findViewById(R.id.root);
		// Opened from the menu, the tour has five pages and its last page carries a back button in
		// place of the go button.
		assertEquals(5, root.getChildCount());
		for (int i = 1; i < 5; i++)
			swipe(root, root.getWidth() * 0.9f, 20, root.getWidth() * 0.1f, 20);
		View back = root.getCurScreen().findViewById(R.id.back_btn);
		assertTrue(back.isShown());
		back.performClick();
		// on a device the page's finish() closes its group; Robolectric's only marks the page
		assertTrue(((NavGroupAct) nav).getLocalActivityManager().getActivity(NavGroupAct.FOURTH_INTENT_TAG).isFinishing());
		backKey(nav);
		// The positive answer closes the tour, the opposite of the negative answer in the first
		// test.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(nav.isFinishing());
	}

	// ---- J4 log in, J5 automatic log-in ----

	@Test
	public void logInFromGuestDialogIsRefusedThenRememberedForNextStart() throws Exception {
		// The account exists on the stub server before the log-in screen is reached.
		register("s6login@t.example", PWD);
		Activity login = loginScreen();
		assertTrue(login instanceof LoginActivity);
		fill(login, "s6login@t.example", "wrong");
		login.findViewById(R.id.login_layout_login_img).performClick();
		// The log-in answer arrives off the UI thread, so the test polls for the error toast;
		// afterwards no activity may be queued.
		waitFor(() -> login.getString(R.string.login_status_invalid_username_or_password).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		fill(login, "s6login@t.example", PWD);
		login.findViewById(R.id.login_layout_login_img).performClick();
		Activity menu = next(login);
		assertTrue(menu instanceof MainMenuActivity);
		assertTrue(texts(menu).contains("s6login@t.example"));
		// The session key is taken after the first log-in; a launch with a network auto-logs in
		// and must store a different one.
		String skey = Setting.SKEY;
		Activity again = launch();
		assertTrue(again instanceof MainMenuActivity);
		assertNotEquals(skey, Setting.SKEY);	// a new session from the server
	}

	@Test
	public void offlineAutoLogInUsesTheLocalUser() throws Exception {
		member("s6off@t.example");
		String skey = Setting.SKEY;
		// With no active network the app sees itself offline, so auto log-in uses the stored user
		// and leaves Setting.SKEY as it was.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity menu = launch();
		assertTrue(menu instanceof MainMenuActivity);
		assertTrue(texts(menu).contains("s6off@t.example"));
		assertEquals(skey, Setting.SKEY);
		// online again, behind a Wi-Fi login page that answers in the server's place: the same
		network(ConnectivityManager.TYPE_WIFI);
		// try-with-resources clears the proxy properties and stops the page even if the assertion
		// fails.
		try (AutoCloseable page = wifiLoginPage()) {
			assertTrue(texts(launch()).contains("s6off@t.example"));
		}
	}

	@Test
	public void autoLogInRefusedByTheServerOpensLogIn() throws Exception {
		member("s6refused@t.example");
		// The reset replaces the password on the server, so the remembered one no longer matches
		// and the launch falls back to LoginActivity.
		StubServer.call("password/forget.xml?email=s6refused@t.example");	// a new password, sent by mail
		Activity login = launch();
		assertTrue(login instanceof LoginActivity);
		// The newest mail the stub server recorded; element 1 holds the new password, which must
		// then log in.
		String[] mail = StubServer.start().mails.get(StubServer.start().mails.size() - 1);
		fill(login, "s6refused@t.example", mail[1]);
		login.findViewById(R.id.login_layout_login_img).performClick();
		assertTrue(next(login) instanceof MainMenuActivity);
	}

	@Test
	public void sinaAndQqLogIn() {
		Activity login = loginScreen();
		login.findViewById(R.id.sinalogin).performClick();
		Activity menu = next(login);
		// The Sina route produces a user whose name contains "sinaLogin_"; logging off from the
		// menu leads back to LoginActivity for the QQ route.
		assertTrue(texts(menu).contains("sinaLogin_"));
		shadowOf(menu).clickMenuItem(R.id.menubar_logoff);
		Activity login2 = next(menu);
		login2.findViewById(R.id.qqlogin).performClick();
		next(login2);	// the QQ sign-in screen grants at once
		assertTrue(texts(next(login2)).contains("qqLogin_"));
		// QQ log-in also records the binding under "qqbind".
		assertTrue(telriRioApplication.iPref.getBoolean("qqbind", false));
	}

	// ---- J6 register, J7 reset password ----

	@Test
	public void registerChecksTheMailAndFillsTheLogIn() throws Exception {
		// Registering this address first makes the third case below hit an address already in use.
		register("s6taken@t.example", PWD);
		Activity login = loginScreen();
		login.findViewById(R.id.login_layout_regiest_img).performClick();
		Activity reg = next(login);
		EditText mail = reg.findViewById(R.id.register_account_email), pwd = reg.findViewById(R.id.register_account_password);
		ImageView state = reg.findViewById(R.id.is_allow_register);
		// mails and answers are parallel: the first two inputs raise an alert with that message,
		// the last two show an icon, re2 for the address registered above and re1 for a new one.
		String[] mails = {"", "s6 not a mail", "s6taken@t.example", "s6new@t.example"};
		Object[] answers = {"用户名不能为空,你懂的", "邮件格式不正确哦 >_<", R.drawable.re2, R.drawable.re1};
		for (int i = 0; i < mails.length; i++) {
			mail.setText(mails[i]);
			// Moving focus from the mail field to the password field is what makes the screen
			// check the mail.
			mail.requestFocus();
			pwd.requestFocus();
			if (answers[i] instanceof String) {
				assertEquals(answers[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			} else {
				waitFor(() -> state.isShown());
				assertEquals(answers[i], shadowOf(state.getDrawable()).getCreatedFromResId());
				// Hiding the icon again makes the next waitFor wait for a fresh answer instead of
				// passing on the old icon.
				state.setVisibility(View.GONE);
			}
		}
		pwd.setText("pw6new");
		// Behind the Wi-Fi page the create request gets HTML instead of a server answer; the test
		// waits for the "cannot reach the server" toast and for the progress dialog to close.
		try (AutoCloseable page = wifiLoginPage()) {
			reg.findViewById(R.id.register_account_create_img).performClick();
			waitFor(() -> "暂时连不上服务器，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
		}
		reg.findViewById(R.id.register_account_create_img).performClick();
		waitFor(() -> reg.isFinishing());
		// Robolectric does not pass the result back by itself, so the test hands
		// RegisterActivity's result code and intent to the log-in screen, which then fills in the
		// new address.
		shadowOf(login).receiveResult(new Intent(login, RegisterActivity.class), shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("s6new@t.example", ((TextView) login.findViewById(R.id.login_username_et)).getText().toString());
		login.findViewById(R.id.login_layout_login_img).performClick();
		assertTrue(next(login) instanceof MainMenuActivity);
	}

	@Test
	public void resetPasswordAsksTheServer() throws Exception {
		register("s6reset@t.example", PWD);
		// A second account whose address holds a '+'; its reset must succeed like any other
		// registered address.
		register("s6+reset@t.example", PWD);
		Activity login = loginScreen();
		login.findViewById(R.id.login_layout_resetPasswd_tv).performClick();
		Activity reset = next(login);
		EditText mail = reset.findViewById(R.id.reset_password_email_et);
		// no two answers in a row alike, so each tap's own answer is told from the one before
		String[][] cases = {{"s6 bad", "邮件格式不正确哦 >_<"}, {"s6+reset@t.example", "请登录邮箱获取密码^_^"}, {"s6nobody@t.example", "该邮箱没有注册"},
				{"s6reset@t.example", "请登录邮箱获取密码^_^"}};
		for (String[] c : cases) {
			mail.setText(c[0]);
			// tap sends a down and an up touch event, so the button's touch handling runs instead
			// of a performClick.
			tap(reset.findViewById(R.id.reset_password_ok_img));
			// only the format is checked on the UI thread: the tap returns before the server has answered
			assertEquals(c == cases[0], c[1].equals(ShadowToast.getTextOfLatestToast()));
			// Then the test polls until the server's answer for this address shows as the latest
			// toast.
			waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
		}
		tap(reset.findViewById(R.id.reset_password_cancel_img));
		// Cancel finishes the reset screen, returning to log-in.
		assertTrue(reset.isFinishing());
	}

	// ---- J8 screen lock ----

	@Test
	public void pinSetInSettingsIsAskedAtStartAndRemoved() throws Exception {
		// From settings the switch opens ScreenLock in the mode that sets a PIN.
		Activity lock = screenLock(member("s6lock@t.example"));	// 打开
		setPin(lock);
		// Setting the PIN starts Listen; its start intent has to appear before the preference is
		// read.
		waitForService(Listen.class);
		assertTrue(telriRioApplication.iPref.getBoolean("SRCEEN_LOCK", false));

		Activity ask = launch();
		assertTrue(ask instanceof MainPassword);
		// Three wrong entries leave one try, as the info text reports.
		for (int i = 0; i < 3; i++)
			wrongPin(ask);
		assertEquals("密码输入错误,注销前您还有1次尝试机会", ((TextView) ask.findViewById(R.id.info)).getText().toString());
		pin(ask, "2468", R.id.p4);
		Activity menu = next(ask);
		assertTrue(menu instanceof MainMenuActivity);
		waitForService(Listen.class);

		// The same switch now opens ScreenLock to remove the lock; it asks for the current PIN,
		// and a wrong one gets the plain message with no count of tries.
		lock = screenLock(menu);	// 关闭
		wrongPin(lock);
		assertEquals("密码输入错误", ((TextView) lock.findViewById(R.id.info)).getText().toString());
		pin(lock, "2468", R.id.p4);
		assertTrue(lock.isFinishing());
		// Removing the lock stops Listen and writes SRCEEN_LOCK as false.
		assertEquals(Listen.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertFalse(telriRioApplication.iPref.getBoolean("SRCEEN_LOCK", true));
	}

	@Test
	public void lockScreensAskThePinAndTheFourthWrongOneLogsOut() throws Exception {
		Activity menu = member("s6watch@t.example");
		// ScreenLock is opened directly with which=set, bypassing the settings dialog.
		setPin(open(new Intent(menu, ScreenLock.class).putExtra("which", "set")));	// as SettingSyncAct starts it
		String pkg = menu.getPackageName();
		// Listen reads the front task, so the app is put in front before the service runs.
		topTask(pkg);
		// Robolectric does not run started services, so the test builds Listen from the intent the
		// app sent and drives its start; the finally block destroys it.
		ServiceController<Listen> listen = Robolectric.buildService(Listen.class, waitForService(Listen.class)).create().startCommand(0, 1);
		try {
			// screen off: asked for the PIN
			menu.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			Activity confirm = next(menu);
			assertTrue(confirm instanceof ConfirmPassword);
			pin(confirm, "2468", R.id.p4);
			assertTrue(confirm.isFinishing());

			// another app in front: Listen hands over to Lock, which asks again when the app is back
			topTask("com.example.other");
			// Lock is started by Listen once another package is in front, and is built and started
			// by hand the same way.
			Intent lockIntent = waitForService(Lock.class);
			ServiceController<Lock> lock = Robolectric.buildService(Lock.class, lockIntent).create().startCommand(0, 1);
			topTask(pkg);
			confirm = next(menu);
			assertTrue(confirm instanceof ConfirmPassword);
			lock.destroy();

			// Three wrong PINs, then a fourth wrong one ("1357"), log the member out.
			for (int i = 0; i < 3; i++)
				wrongPin(confirm);
			pin(confirm, "1357", R.id.p4);
			Activity login = next(confirm);
			assertTrue(login instanceof LoginActivity);
			// 登录界面另起任务, 会员的界面都关掉
			int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
			// Both flags must be set: the log-in screen gets a new task and the old one is
			// cleared.
			assertEquals(task, login.getIntent().getFlags() & task);
			SharedPreferences pref = telriRioApplication.iPref;
			assertNull(pref.getString("username", null));
			assertFalse(pref.getBoolean("SRCEEN_LOCK", true));
			// After this log-out the next launch shows the guest menu.
			assertTrue(texts(launch()).contains("体验用户"));
		} finally {
			listen.destroy();
		}
	}

	@Test
	public void pinSetAgainAfterAMismatchLocksOnceAndRemovedAsksNoMore() throws Exception {
		Activity menu = member("s6again@t.example");
		Activity set = open(new Intent(menu, ScreenLock.class).putExtra("which", "set"));
		// The first entry is 2468 and the confirmation 1357, a mismatch, so the screen returns to
		// the first entry (p4 shown again) before setPin sets it properly.
		pin(set, "2468", R.id.p4);
		waitFor(() -> set.findViewById(R.id.p5).isShown());
		pin(set, "1357", R.id.p5);
		waitFor(() -> set.findViewById(R.id.p4).isShown());
		setPin(set);
		Intent start = waitForService(Listen.class);
		// After Listen's intent was taken the queue is empty, so the mismatch did not start the
		// service a second time.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());	// started once
		topTask(menu.getPackageName());
		ServiceController<Listen> listen = Robolectric.buildService(Listen.class, start).create().startCommand(0, 1);

		// removed: ScreenLock stops Listen, and a screen-off no longer asks for the PIN
		Activity off = open(new Intent(menu, ScreenLock.class).putExtra("which", "cancle"));
		pin(off, "2468", R.id.p4);
		assertTrue(off.isFinishing());
		listen.destroy();
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
		menu.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Runs the main looper's pending tasks so any reaction to the broadcast has happened
		// before the check.
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	// ---- J9 log out / switch user ----

	@Test
	public void logOffClearsTheAccountAndBindingsAndGuestCanRegister() throws Exception {
		Activity menu = member("s6out@t.example");
		// A QQ binding is stored beforehand so the test can see log-off remove it.
		telriRioApplication.iPref.edit().putBoolean("qqbind", true).putString("qqmOpenId", "s6openid").commit();
		shadowOf(menu).clickMenuItem(R.id.menubar_logoff);
		assertTrue(next(menu) instanceof LoginActivity);
		SharedPreferences pref = telriRioApplication.iPref;
		assertNull(pref.getString("username", null));
		assertFalse(pref.getBoolean("logined", true));
		assertFalse(pref.getBoolean("qqbind", true));
		assertNull(pref.getString("qqmOpenId", null));

		Activity guest = launch();
		assertTrue(texts(guest).contains("体验用户"));
		guest.findViewById(R.id.home_main_recommend).performClick();
		// In the guest dialog the positive button leads to registration, which gets the extra
		// login=true; loginScreen takes the negative button to log in.
		answer(AlertDialog.BUTTON_POSITIVE);
		Activity reg = next(guest);
		assertTrue(reg instanceof RegisterActivity);
		assertTrue(reg.getIntent().getBooleanExtra("login", false));
	}

	// ---- the way there ----

	/** Launcher, tour (fresh install), its last page's button: the main menu as guest. */
	private Activity guestMenu() {
		Activity nav = launch();
		ScrollLayout root = nav.findViewById(R.id.root);
		// Clicks the last page's go button without swiping to it.
		root.getChildAt(root.getChildCount() - 1).findViewById(R.id.go_btn).performClick();
		return next(nav);
	}

	/** The guest's main menu, friends' shares, "log in" in the dialog. */
	private Activity loginScreen() {
		Activity menu = guestMenu();
		menu.findViewById(R.id.home_main_recommend).performClick();
		// The negative button of the guest dialog is the one that opens log-in.
		answer(AlertDialog.BUTTON_NEGATIVE);
		return next(menu);
	}

	/** A server account, logged in (remembered) from the log-in screen: its main menu. */
	private Activity member(String usr) throws Exception {
		register(usr, PWD);
		guestMenu();
		return logIn(usr, PWD);
	}

	/** Settings from the main menu, the screen-lock switch, the dialog's first button: ScreenLock. */
	private Activity screenLock(Activity menu) {
		menu.findViewById(R.id.home_main_set).performClick();
		Activity settings = next(menu);
		settings.findViewById(R.id.screen_lock).performClick();
		// Runs pending main-looper work so the switch's dialog is shown before it is answered.
		idle();
		answer(AlertDialog.BUTTON_POSITIVE);
		return next(settings);
	}

	private static void fill(Activity login, String usr, String pwd) {
		((TextView) login.findViewById(R.id.login_username_et)).setText(usr);
		((TextView) login.findViewById(R.id.login_layout_password_et)).setText(pwd);
	}

	/** ScreenLock in "set" mode: the PIN 2468 twice. */
	private static void setPin(Activity lock) {
		pin(lock, "2468", R.id.p4);
		// After the first entry, the field p5 appears for the confirming entry.
		waitFor(() -> lock.findViewById(R.id.p5).isShown());
		pin(lock, "2468", R.id.p5);
		// A matching second entry finishes ScreenLock.
		assertTrue(lock.isFinishing());
	}

	/**
	 * Puts one character of pin into each of p1, p2, p3 and then last, in that order; pin needs at
	 * least four characters.
	 */
	private static void pin(Activity a, String pin, int last) {
		int[] ids = {R.id.p1, R.id.p2, R.id.p3, last};
		for (int i = 0; i < 4; i++)
			((EditText) a.findViewById(ids[i])).setText(pin.substring(i, i + 1));
	}

	private static void wrongPin(Activity a) {
		pin(a, "1357", R.id.p4);
		// The screen empties p4 once it has rejected the PIN; waiting for that keeps the next
		// entry from overlapping.
		waitFor(() -> ((EditText) a.findViewById(R.id.p4)).getText().length() == 0);
	}

	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events land at (1,1) inside the view, with the up event 50 ms after the down.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The back key, as the window hands it to the activity. */
	private static void backKey(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** A Wi-Fi login page in the way (a proxy, as such networks do): every request gets its HTML page. */
	private static AutoCloseable wifiLoginPage() throws IOException {
		// Port 0 lets the system choose a free port, read back when the proxy port is set.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", ex -> {
			byte[] html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Wi-Fi</title></head><body>log in</body></html>".getBytes("UTF-8");
			ex.sendResponseHeaders(200, html.length);
			ex.getResponseBody().write(html);
			ex.close();
		});
		page.start();
		// The proxy properties apply to the whole JVM, so the app's HTTP requests go to this page
		// until the returned closer clears them.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
		return () -> {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			page.stop(0);
		};
	}

	private static String screen(Intent intent) {
		// An intent without a component is resolved through the package manager to the activity
		// that would handle it.
		return intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** Waits until the app has started a service of this class; the intents of other services are passed over. */
	private static Intent waitForService(Class<?> c) {
		// Each poll removes one started-service intent; ones for other classes are dropped, so a
		// later wait for them will not find them.
		return waitFor(() -> {
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			return i != null && c.getName().equals(i.getComponent().getClassName()) ? i : null;
		});
	}

	/**
	 * A single RunningTaskInfo shared by every topTask call; its topActivity is replaced rather
	 * than the object.
	 */
	private final ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();

	/** The task in front, as ActivityManager.getRunningTasks reports it to Listen and Lock (changed in place: they poll it). */
	private void topTask(String pkg) {
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The task list is installed only on the first call; later calls change the same object,
		// which Listen and Lock read on their next poll.
		if (am.getRunningTasks(1).isEmpty())
			shadowOf(am).setTasks(List.of(task));
	}
}
