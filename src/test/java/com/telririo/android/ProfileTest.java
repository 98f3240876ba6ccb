/*
 * Drives the feedback screen and the personal centre under Robolectric, starting each test from
 * the main menu of an account that was just registered and logged in. After each step it checks
 * the screen, and also what StubServer and the local database hold. The failure paths are
 * simulated in three ways: clearing the active network, routing HTTP through a proxy that refuses
 * connections, and logging the app's session key out on the server before a request. serverProfile
 * opens its own server session with the shared password, so reading the server's copy does not
 * depend on the app's session.
 */
package com.telririo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telririo.data.Setting;
import com.telririo.data.User;
import com.telririo.stub.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** J22 feedback and J23 personal centre (profile edit, head image, subscriptions, change user), from the main menu. */
public class ProfileTest extends AppTestBase {

	/**
	 * Every account uses the same password, which lets serverProfile log the same user in again
	 * later.
	 */
	private Activity menu(String usr) throws Exception {
		register(usr, "pw123456");
		launch();
		return logIn(usr, "pw123456");
	}

	/**
	 * The generic result is cast at the caller's assignment, so a different screen opening shows
	 * up as a ClassCastException at the call site.
	 */
	private <T extends Activity> T click(Activity a, int id) {
		a.findViewById(id).performClick();
		return next(a);
	}

	private static String serverProfile(String usr) throws Exception {
		// Logs in again with the MD5 of the fixed password and returns the raw user sync XML;
		// tests search it with contains rather than parsing it.
		return StubServer.call("sync/user/request.xml?skey=" + StubServer.login(usr, StubServer.md5("pw123456")));
	}

	private static User localUser(String usr) {
		return robot().getTelriRioUser(usr);
	}

	/**
	 * With no active NetworkInfo, the app sees no connection for the rest of the test, because
	 * nothing restores it.
	 */
	private static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static void setText(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	// ---- J22 ----

	@Test
	public void feedbackReachesServer() throws Exception {
		// The email field is filled in beforehand with the logged-in account's address.
		Activity fb = click(menu("p11f@t.example"), R.id.home_main_advice);
		assertEquals("p11f@t.example", ((TextView) fb.findViewById(R.id.feedback_information_email_et)).getText().toString());
		setText(fb, R.id.feedback_information_edit, "同步太慢");
		setText(fb, R.id.feedback_information_phonenum_et, "13800000000");
		fb.findViewById(R.id.feedback_information_commit_btn).performClick();
		// The screen finishes once the send has gone through, so this also waits for the request.
		waitFor(fb::isFinishing);
		// Each feedback is recorded as {text, email, phone}, with the newest at the end of the
		// list.
		String[] last = StubServer.start().feedbacks.get(StubServer.start().feedbacks.size() - 1);
		assertArrayEquals(new String[] {"同步太慢", "p11f@t.example", "13800000000"}, last);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("谢谢您宝贵的建议"));
	}

	@Test
	public void emptyOrOfflineFeedbackSendsNothing() throws Exception {
		Activity fb = click(menu("p11e@t.example"), R.id.home_main_advice);
		// The count taken before lets the end of the test prove that neither attempt reached the
		// server.
		int before = StubServer.start().feedbacks.size();
		fb.findViewById(R.id.feedback_information_commit_btn).performClick();
		// Empty text is refused with a toast and the screen stays open.
		assertEquals("请提交有意义的信息啦:(", ShadowToast.getTextOfLatestToast());
		offline();
		setText(fb, R.id.feedback_information_edit, "离线");
		fb.findViewById(R.id.feedback_information_commit_btn).performClick();
		// Offline, the commit button shows the network settings dialog instead of sending.
		assertEquals("网络设置", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Any stray background send gets a fixed pause to land before the count is compared.
		Thread.sleep(300);
		assertEquals(before, StubServer.start().feedbacks.size());
		assertFalse(fb.isFinishing());
	}

	@Test
	public void failedFeedbackShowsError() throws Exception {
		Activity fb = click(menu("p11x@t.example"), R.id.home_main_advice);
		setText(fb, R.id.feedback_information_edit, "服务器不在");
		// the request goes through a proxy that refuses connections: the call fails
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Both properties are set before the click, so the background request picks them up.
		System.setProperty("http.proxyPort", "9");
		try {
			fb.findViewById(R.id.feedback_information_commit_btn).performClick();
			waitFor(() -> "暂时连不上服务器，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Clearing in finally keeps later HTTP in this JVM off the dead proxy, even when
			// waitFor throws.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// After a failed send the screen stays open, so the user can retry.
		assertFalse(fb.isFinishing());
	}

	// ---- J23 ----

	@Test
	public void centreShowsProfileAndHeadImage() throws Exception {
		// The menu is kept so the centre can be opened a second time later in the test.
		Activity menu = menu("p11s@t.example");
		PersonalCenterAct centre = click(menu, R.id.home_main_personal_center);
		String shown = texts(centre);
		// The screen text serves as the failure message; the default nickname is the part of the
		// address before '@'.
		assertTrue(shown, shown.contains("p11s@t.example") && shown.contains("p11s") && shown.contains("保密"));

		centre.findViewById(R.id.change_user_head_btn).performClick();
		// The shadow records the pick intent instead of launching a picker, and its result is fed
		// back below.
		Intent pick = shadowOf(centre).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The bytes of a small PNG image, decoded from Base64; the same array is compared with the
		// download later.
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
		File f = new File("/sdcard/p11s_head.png");
		Files.write(f.toPath(), png);
		// Delivers the picked file to the centre as if the picker had returned RESULT_OK.
		shadowOf(centre).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The local picture stays "" until the upload is done; the supplier returns null until
		// then, so waitFor keeps polling and then hands back the new path.
		String picture = waitFor(() -> "".equals(localUser("p11s@t.example").picture) ? null : localUser("p11s@t.example").picture);
		assertTrue(serverProfile("p11s@t.example").contains(picture));

		// opened again, the centre downloads the new head image
		centre.finish();
		PersonalCenterAct again = click(menu, R.id.home_main_personal_center);
		// The download is named after the last path segment; for example, a picture ".../a/h.png"
		// is stored at IMAGE_DIR_PATH + "h.png".
		File head = new File(Setting.IMAGE_DIR_PATH + picture.substring(picture.lastIndexOf('/') + 1));
		// Waits for both the full file length and the drawable, since the image view is filled
		// only after the download.
		waitFor(() -> head.length() == png.length && ((ImageView) again.findViewById(R.id.user_head_img)).getDrawable() != null);
		assertArrayEquals(png, Files.readAllBytes(head.toPath()));
	}

	@Test
	public void refusedHeadImageKeepsTheOldOne() throws Exception {
		PersonalCenterAct centre = click(menu("p11h@t.example"), R.id.home_main_personal_center);
		ImageView head = (ImageView) centre.findViewById(R.id.user_head_img);
		// The original drawable object is kept, so assertSame can prove the view was never given a
		// new one.
		Object old = head.getDrawable();
		// the server no longer knows the session key the app holds
		StubServer.call("logout.xml", "skey", Setting.SKEY);
		centre.findViewById(R.id.change_user_head_btn).performClick();
		shadowOf(centre).receiveResult(shadowOf(centre).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(jpeg("/sdcard/p11h_head.jpg", 8))));
		// A refused session key produces the same toast as an unreachable server.
		waitFor(() -> "暂时连不上服务器，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
		assertSame(old, head.getDrawable());
		// Neither side records a picture: the local copy stays "" and the server's picture tag
		// stays empty.
		assertEquals("", localUser("p11h@t.example").picture);
		assertTrue(serverProfile("p11h@t.example").contains("<picture></picture>"));
	}

	@Test
	public void editedProfileComesBackAndIsSaved() throws Exception {
		PersonalCenterAct centre = click(menu("p11d@t.example"), R.id.home_main_personal_center);
		PersonalCenterEditAct edit = click(centre, R.id.edit_btn);
		assertEquals("p11d", ((TextView) edit.findViewById(R.id.name_et)).getText().toString());
		// A new account has the "other" sex option checked, which matches the label the centre
		// showed.
		assertTrue(((RadioButton) edit.findViewById(R.id.other_cb)).isChecked());
		setText(edit, R.id.name_et, "小明");
		((RadioButton) edit.findViewById(R.id.female_cb)).setChecked(true);
		setText(edit, R.id.dis_et, "爱写笔记");
		// away from the app and back: the edits stay
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(edit);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(edit);
		edit.findViewById(R.id.save_btn).performClick();
		waitFor(edit::isFinishing);
		// The save ends the edit screen with result code 4 once the server has accepted it.
		assertEquals(4, shadowOf(edit).getResultCode());
		// Robolectric does not deliver results on its own, so the edit screen's result is handed
		// to the centre by hand.
		shadowOf(centre).receiveResult(edit.getIntent(), 4, shadowOf(edit).getResultIntent());
		assertEquals("小明", ((TextView) centre.findViewById(R.id.a_tv)).getText().toString());
		// Female is shown as 女, and the lines below show it stored as sex 1 on the server and
		// locally.
		assertEquals("女", ((TextView) centre.findViewById(R.id.sex_tv)).getText().toString());
		assertEquals("爱写笔记", ((TextView) centre.findViewById(R.id.c_tv)).getText().toString());
		String server = serverProfile("p11d@t.example");
		assertTrue(server, server.contains("<nickName>小明</nickName>") && server.contains("<sex>1</sex>")
				&& server.contains("<introduction>爱写笔记</introduction>"));
		User local = localUser("p11d@t.example");
		// The three local fields are joined so that one failure shows all of them; the field names
		// are used as User declares them.
		assertEquals("小明 1 爱写笔记", local.nick_name + " " + local.sex + " " + local.intoduction);
	}

	@Test
	public void refusedOrOfflineProfileSaveKeepsProfile() throws Exception {
		PersonalCenterAct centre = click(menu("p11r@t.example"), R.id.home_main_personal_center);
		PersonalCenterEditAct edit = click(centre, R.id.edit_btn);
		setText(edit, R.id.name_et, "改不了");
		// the server no longer knows the session key the app holds
		StubServer.call("logout.xml", "skey", Setting.SKEY);
		edit.findViewById(R.id.save_btn).performClick();
		// The first save runs with a session key the server has dropped, and ends with the error
		// toast.
		waitFor(() -> "暂时连不上服务器，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()));
		offline();
		// The second save, now offline, shows the no-network toast.
		edit.findViewById(R.id.save_btn).performClick();
		waitFor(() -> "没有找到网络呢，请确认您已连接至网络".equals(ShadowToast.getTextOfLatestToast()));
		// After both failures the screen stays open, and neither the local nor the server nickname
		// has changed.
		assertFalse(edit.isFinishing());
		assertEquals("p11r", localUser("p11r@t.example").nick_name);
		assertTrue(serverProfile("p11r@t.example").contains("<nickName>p11r</nickName>"));
	}

	@Test
	public void subscriptionSwitchShowsOrHidesBlackHorse() throws Exception {
		Activity menu = menu("p11b@t.example");
		View blackHorse = menu.findViewById(R.id.black_horse);
		// A new account shows the black-horse entry on the menu.
		assertEquals(View.VISIBLE, blackHorse.getVisibility());
		// Chained clicks go from the menu to the centre and then to the subscription screen.
		MyRssAct rss = click(click(menu, R.id.home_main_personal_center), R.id.myrss_btn);
		// The first click turns the subscription off and the second turns it back on, so the
		// expected values come in that order.
		for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
			rss.findViewById(R.id.black).performClick();
			// Runs the work the click posted to the main looper before the menu is checked.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The menu is paused and resumed so it applies the subscription on resume, as the
			// assertion depends on.
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(menu);
			ShadowInstrumentation.getInstrumentation().callActivityOnResume(menu);
			assertEquals(visibility, blackHorse.getVisibility());
		}
	}

	@Test
	public void changeUserGoesToLogIn() throws Exception {
		// The second account is registered first, so the account switch has an existing user to
		// log in as.
		register("p11c2@t.example", "pw123456");
		PersonalCenterAct centre = click(menu("p11c@t.example"), R.id.home_main_personal_center);
		LoginActivity login = click(centre, R.id.change_user_btn);
		// Changing user finishes the centre, so back does not return to the old user's profile.
		assertTrue(centre.isFinishing());
		setText(login, R.id.login_username_et, "p11c2@t.example");
		setText(login, R.id.login_layout_password_et, "pw123456");
		Activity menu = click(login, R.id.login_layout_login_img);
		PersonalCenterAct other = click(menu, R.id.home_main_personal_center);
		// The centre opened after the switch shows the second account.
		assertEquals("p11c2@t.example", ((TextView) other.findViewById(R.id.account_tv)).getText().toString());
	}
}
