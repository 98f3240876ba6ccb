/*
 * Drives discover, the shared-note group, friends' homes, note info, attachments and the
 * black-horse screens from the main menu. Each test builds server data through StubServer's HTTP
 * calls under accounts made by account. It then logs in another account through menu and walks the
 * screens with click, tapRow and loaded. Lists are checked through their adapter rows, and
 * background loads are awaited with waitFor. Pages embedded in an ActivityGroup are searched
 * through find, and server state after an action is checked by calling StubServer again.
 */
package com.telririo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.network.ContinueFTP;
import com.telririo.stub.StubServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J25-J29: discover, shared notes and friends, a friend's home, someone's note, black horse; from the main menu. */
public class SocialTest extends AppTestBase {
	/**
	 * A single password for every account lets menu, account and later StubServer.login calls all
	 * log in with the same value.
	 */
	private static final String PWD = "pw123456";

	// ---- server data through the stand-in's own API ----

	/** Registers an account; returns {skey, userId}. */
	private static String[] account(String usr) throws Exception {
		// The returned skey comes from a fresh server login, so it is separate from the session
		// the app holds.
		register(usr, PWD);
		String skey = StubServer.login(usr, StubServer.md5(PWD));
		// userId is read from the user sync XML; it is null if the tag is missing.
		return new String[] {skey, tag(StubServer.call("sync/user/request.xml?skey=" + skey), "userId")};
	}

	private static String tag(String xml, String name) {
		// Takes the first match only, and the text may not contain '<'. The name is used as regex
		// text without quoting; for example, tag("<a><userId>7</userId></a>", "userId") returns
		// "7".
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private Activity menu(String usr) throws Exception {
		register(usr, PWD);
		launch();
		return logIn(usr, PWD);
	}

	private <T extends Activity> T click(Activity a, int id) {
		a.findViewById(id).performClick();
		return next(a);
	}

	/** The title (note rows) or name (friend rows) of a list row. */
	private static String row(ListView lv, int i) {
		// Each row is a Map. String.valueOf turns a missing "name" into "null" rather than
		// throwing.
		Map<?, ?> m = (Map<?, ?>) lv.getAdapter().getItem(i);
		return String.valueOf(m.containsKey("title") ? m.get("title") : m.get("name"));
	}

	/** A view of the screen, or of the pages an ActivityGroup embeds (each page's window is a view root of its own). */
	private static View find(Activity a, int id) {
		// Activity.findViewById does not reach into embedded windows, so the first child of the
		// title container is searched first, then the content container, and only then the group's
		// own views.
		if (a instanceof ActivityGroup)
			for (int c : new int[] {R.id.direct_title, R.id.direct_content}) {
				View v = ((ViewGroup) a.findViewById(c)).getChildAt(0).findViewById(id);
				if (v != null)
					return v;
			}
		return a.findViewById(id);
	}

	private static ListView loaded(Activity a, int id, int rows) {
		ListView lv = (ListView) find(a, id);
		// Waits for an adapter with at least the given number of rows; more rows are accepted.
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() >= rows);
		return lv;
	}

	private <T extends Activity> T tapRow(ListView lv, int i) {
		// Clicks the row with no view and with the position used as the id.
		lv.performItemClick(null, i, i);
		return next(null);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String toast(String text) {
		// The supplier yields the text only when it matches the latest toast, so waitFor returns
		// once that exact toast has shown.
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
	}

	// ---- J25 ----

	@Test
	public void discoverNewestThenHotByLikes() throws Exception {
		String[] b = account("s10a@t.example");
		// The 0-flagged note, titled as private, must never appear in either list.
		long liked = notes(b[0], 1, "", "s10a喜欢");
		notes(b[0], 1, "", "s10a最新");
		notes(b[0], 0, "", "s10a私密");
		// A like from a second account makes this note the hottest, even though it is not the
		// newest.
		StubServer.call("note/" + liked + "/like.xml?skey=" + account("s10a2@t.example")[0]);

		// A third account browses, so none of the listed notes are its own.
		Activity search = click(menu("s10a3@t.example"), R.id.home_main_searcher);
		ListView lv = loaded(search, R.id.search_note_list, 2);
		// The default tab is newest first, so the note created last is in row 0.
		assertEquals("s10a最新", row(lv, 0));
		assertEquals("s10a喜欢", row(lv, 1));
		// bt1 reloads the list by likes; the wait lasts until the liked note is on top.
		search.findViewById(R.id.bt1).performClick();
		waitFor(() -> lv.getAdapter().getCount() > 0 && "s10a喜欢".equals(row(lv, 0)));
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			assertFalse(row(lv, i).contains("私密"));

		Activity note = tapRow(lv, 0);
		waitFor(() -> "s10a喜欢".equals(text(note, R.id.title_tv)));
	}

	@Test
	public void guestHotTabAsksToLogIn() throws Exception {
		launch();
		Activity login = open(new android.content.Intent("com.telririo.android.LOGINACTIVITY"));
		// The probation button enters as a trial user, and the chained click opens discover from
		// that menu.
		Activity search = click(click(login, R.id.probation), R.id.home_main_searcher);
		search.findViewById(R.id.bt2).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.getMessage().toString().contains("体验用户"));
		// The negative button of the trial-user dialog goes to the login screen and finishes
		// discover.
		answer(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertTrue(next(search) instanceof LoginActivity);
		assertTrue(search.isFinishing());
	}

	// ---- J26 ----

	private Activity shareGroup(Activity menu) {
		embeddedPagesSeeTheirGroup();
		return click(menu, R.id.home_main_recommend);
	}

	/** The menu of usr, whose friend (the account friend) shared a note titled title with usr. */
	private Activity sharedWith(String usr, String friend, String title) throws Exception {
		// The friend account is created before usr logs in through menu.
		String[] b = account(friend);
		Activity menu = menu(usr);
		// Setting.USER_ID is read after menu has logged usr in, so the friend adds usr; calling it
		// earlier would send another id.
		StubServer.call("friend/add.xml?uid=" + Setting.USER_ID + "&skey=" + b[0]);
		// The shared note is flagged 0, like the private note elsewhere, so it reaches usr only
		// through the share.
		long shared = notes(b[0], 0, "", title);
		StubServer.call("note/" + shared + "/share.xml?uids=" + Setting.USER_ID + "&skey=" + b[0]);
		return menu;
	}

	private Activity friendsTab(Activity group) {
		find(group, R.id.gx2_btn).performClick();
		return group;
	}

	@Test
	public void sharedWithMeAndMyFriends() throws Exception {
		Activity menu = sharedWith("s10b2@t.example", "s10b@t.example", "s10b共享");

		Activity group = shareGroup(menu);
		// the title bar shows the tab page that the group runs
		Activity title = ((ActivityGroup) group).getLocalActivityManager().getActivity("title");
		// The title page is alive, and its decor view is exactly the child that the title
		// container embeds.
		assertTrue(!title.isDestroyed() && title.getWindow().getDecorView() == ((ViewGroup) group.findViewById(R.id.direct_title)).getChildAt(0));
		ListView sharedList = loaded(group, R.id.list, 1);
		assertEquals("s10b共享", row(sharedList, 0));
		Activity note = tapRow(sharedList, 0);
		waitFor(() -> "s10b共享".equals(text(note, R.id.title_tv)));

		// The friends tab loads into a list with the same id as the shared tab.
		ListView friends = loaded(friendsTab(group), R.id.list, 1);
		assertEquals("s10b", row(friends, 0));
		Activity home = tapRow(friends, 0);
		assertEquals("s10b", text(home, R.id.friend_name));
		// Opening a friend's home from the content page leaves the group's title page alive.
		assertFalse(title.isDestroyed());
	}

	@Test
	public void nothingSharedShowsDialog() throws Exception {
		shareGroup(menu("s10e@t.example"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// With nothing shared, the group shows the empty dialog instead of a list.
		assertEquals("这里空空如也！要不看看别处？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	// ---- J27 ----

	@Test
	public void friendHomeDeleteAddFriendsAndNotes() throws Exception {
		String[] b = account("s10c@t.example");
		Activity menu = menu("s10c2@t.example");
		String me = String.valueOf(Setting.USER_ID);
		// The other account adds this user as a friend, so the home shows the delete button.
		StubServer.call("friend/add.xml?uid=" + me + "&skey=" + b[0]);
		notes(b[0], 1, "", "s10c第一篇");
		notes(b[0], 1, "", "s10c第二篇");

		Activity group = shareGroup(menu);
		Activity home = tapRow(loaded(friendsTab(group), R.id.list, 1), 0);
		// The home shows its newest note first.
		waitFor(() -> "s10c第二篇".equals(text(home, R.id.title_tv)));
		assertEquals(View.VISIBLE, home.findViewById(R.id.del_fri_btn).getVisibility());

		home.findViewById(R.id.del_fri_btn).performClick();
		toast("解除好友成功");
		// Deletion is checked on the server through the other account's key and the user's id.
		assertFalse(StubServer.call("friend/list.xml?userId=" + me + "&skey=" + b[0]).contains("s10c"));
		home.findViewById(R.id.add_fri_btn).performClick();
		toast("申请好友成功");
		// After the add, the other account's friend list lists this user's id again.
		assertTrue(StubServer.call("friend/list.xml?userId=" + b[1]).contains("<userId>" + me + "</userId>"));

		Activity fof = click(home, R.id.friend_count_rl);
		// The friend's friend list shows this user.
		assertEquals("s10c2", row(loaded(fof, R.id.list, 1), 0));

		Activity open = click(home, R.id.share_count_rl);
		ListView lv = loaded(open, R.id.list, 2);
		// Row 0 of the note list is the newest note, so back is at the first note and next reaches
		// the older one.
		Activity note = tapRow(lv, 0);
		waitFor(() -> "s10c第二篇".equals(text(note, R.id.title_tv)));
		note.findViewById(R.id.bt_back).performClick();
		toast("已经是第一篇了");
		note.findViewById(R.id.bt_next).performClick();
		waitFor(() -> "s10c第一篇".equals(text(note, R.id.title_tv)));
		note.findViewById(R.id.bt_next).performClick();
		toast("已经是最后一篇了");

		open.findViewById(R.id.back_home_btn).performClick();
		// Back home sets result 100 on the note list and finishes every screen opened from the
		// home.
		assertEquals(100, shadowOf(open).getResultCode());
		assertTrue(home.isFinishing() && note.isFinishing() && fof.isFinishing());
	}

	/**
	 * Taps, and leaves the friend's home that opens before its load answers (back on the page while the stand-in is
	 * held); no dialog comes up after the loading one.
	 */
	private Activity leftWhileLoading(Runnable tap) {
		Activity home;
		Dialog loading;
		// While this block holds the lock on the server object, its answer stays pending; the home
		// therefore opens and is left with only the loading dialog up.
		synchronized (StubServer.start()) {
			tap.run();
			home = next(null);
			loading = ShadowDialog.getLatestDialog();
			home.findViewById(R.id.back_btn).performClick();
		}
		// The wait starts only after the lock is released, so the load can answer into the screen
		// that has been left.
		waitFor(() -> !loading.isShowing());
		// The latest alert dialog is still the loading dialog, which proves nothing opened after
		// it.
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
		return home;
	}

	@Test
	public void friendHomeLeftBeforeEmptyNoteListShowsNoDialog() throws Exception {
		Activity menu = sharedWith("s10k2@t.example", "s10k@t.example", "s10k共享");

		// b has no public note: the author's home (FriendHomeAct2) and the friend's home (FriendHomeAct) load an empty list
		Activity group = shareGroup(menu);
		Activity note = tapRow(loaded(group, R.id.list, 1), 0);
		waitFor(() -> "s10k共享".equals(text(note, R.id.title_tv)));
		Activity info = click(note, R.id.info_img);
		// The author's home opened from the note info is FriendHomeAct2.
		assertTrue(leftWhileLoading(() -> info.findViewById(R.id.author_rl).performClick()) instanceof FriendHomeAct2);
		ListView friends = loaded(friendsTab(group), R.id.list, 1);
		// The friend's home opened from the friends tab is FriendHomeAct, so both home screens
		// face an empty load.
		assertTrue(leftWhileLoading(() -> friends.performItemClick(null, 0, 0)) instanceof FriendHomeAct);
	}

	// ---- J28 ----

	private Activity discoverNote(String user, String title) throws Exception {
		Activity search = click(menu(user), R.id.home_main_searcher);
		ListView lv = loaded(search, R.id.search_note_list, 1);
		int i = 0;
		// The search has no bound, so the title must be among the loaded rows or row fails.
		while (!title.equals(row(lv, i)))
			i++;
		Activity note = tapRow(lv, i);
		waitFor(() -> title.equals(text(note, R.id.title_tv)));
		return note;
	}

	@Test
	public void noteInfoAuthorAndBackHome() throws Exception {
		String[] f = account("s10f@t.example");
		notes(f[0], 1, "", "s10f笔记");
		// Asks for the first public page with one note to read the updateTime that the info screen
		// should show.
		String updated = tag(StubServer.call("notelist/public/" + f[1] + ".xml?pid=1&ps=1"), "updateTime");
		Activity note = discoverNote("s10f2@t.example", "s10f笔记");
		Activity info = click(note, R.id.info_img);
		assertEquals("s10f笔记", text(info, R.id.tv1));
		assertEquals("s10f", text(info, R.id.tv5));
		// Only the first 16 characters are shown; for example, "2020-01-01 08:05:00" appears as
		// "2020-01-01 08:05".
		assertEquals(updated.substring(0, 16), text(info, R.id.tv3));

		Activity author = click(info, R.id.author_rl);
		waitFor(() -> "s10f".equals(text(author, R.id.friend_name)));
		// The author is not yet a friend, so the add button is visible.
		assertEquals(View.VISIBLE, author.findViewById(R.id.add_fri_btn).getVisibility());
		author.findViewById(R.id.back_home_btn).performClick();
		assertEquals(100, shadowOf(author).getResultCode());
		// The result is passed back by hand; the info screen then sets 100 itself and finishes
		// together with the note.
		shadowOf(info).receiveResult(author.getIntent(), 100, null);
		assertEquals(100, shadowOf(info).getResultCode());
		assertTrue(info.isFinishing() && note.isFinishing());
	}

	/** Puts a file on the FTP side for each attachment the stand-in lists for the note. */
	private static void ftpFiles(long id, String skey) throws Exception {
		String list = StubServer.call("attachment/" + id + "/list.xml?skey=" + skey);
		ContinueFTP ftp = new ContinueFTP();
		ftp.connect("ftp.sync.example", 21, "FTP_USER", "FTP_PASSWORD");
		// Splitting on the opening tag leaves each path at the start of a piece; for example,
		// "a/p.png</serverPath>..." gives "a/p.png".
		for (String path : list.split("<serverPath>")) {
			if (path.contains("</serverPath>")) {
				// The same local PNG is uploaded as the content of every listed path.
				ftp.upload(new File("src/main/res/drawable/arrow.png").getPath(), path.substring(0, path.indexOf('<')));
				ftp.backToHomeDir();
			}
		}
		ftp.disconnect();
	}

	@Test
	public void attachmentsDownloadViewAndPlay() throws Exception {
		String[] b = account("s10g@t.example");
		long id = notes(b[0], 1, "<hasAttachment>1</hasAttachment>", "s10g附件");
		ftpFiles(id, b[0]);
		network(ConnectivityManager.TYPE_WIFI);

		Activity note = discoverNote("s10g2@t.example", "s10g附件");
		// The note has two attachments, which the test later uses as p.png and v.amr.
		assertEquals("2", text(note, R.id.count_tv));
		Activity att = click(note, R.id.to_attachment_detail_rl);
		String dir = Setting.ATTACHMENT_DIR_PATH + id + "/";
		// ShadowMediaPlayer needs media info for each data source before a player uses it; here
		// that is 3000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "v.amr"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View img = waitFor(() -> att.findViewById(R.id.attach_photo_img));
		// The picture is downloaded when the screen opens, while the audio waits for its download
		// button.
		assertTrue(new File(dir + "p.png").isFile());
		assertEquals(2, ((android.view.ViewGroup) att.findViewById(R.id.img_ll)).getChildCount());

		att.findViewById(R.id.download_img).performClick();
		// The supplier returns the start button only once the file exists and the play row is
		// visible.
		View start = waitFor(() -> new File(dir + "v.amr").isFile() && att.findViewById(R.id.play_video_ll).isShown()
				? att.findViewById(R.id.player_start_img) : null);
		start.performClick();
		assertTrue(((AttachmentListAct) att).mMediaPlayer.isPlaying());

		img.performClick();
		Activity viewer = next(att);
		// The viewer receives a list of paths with the tapped picture first.
		assertEquals(dir + "p.png", viewer.getIntent().getStringArrayListExtra("pathes").get(0));

		// the author adds q.png and w.amr; p.png and v.amr are on this device now
		StringBuilder more = new StringBuilder("<syncDTO>");
		// serverId++ gives each new attachment an id of its own from the shared counter.
		for (String name : new String[] {"q.png", "w.amr"})
			more.append("<attachment><attachmentId>").append(serverId++).append("</attachmentId><noteId>").append(id)
					.append("</noteId><name>").append(name).append("</name><size>1</size></attachment>");
		StubServer.call("sync/upload.xml", "skey", b[0], "xml", more.append("</syncDTO>").toString());
		ftpFiles(id, b[0]);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "w.amr"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every player created from now on is collected, so the ones that only read a length can
		// be checked later.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AttachmentListAct again = click(note, R.id.to_attachment_detail_rl);
		ViewGroup rows = (ViewGroup) again.findViewById(R.id.img_ll);
		waitFor(() -> rows.getChildCount() > 3);
		// Four rows are shown, one for each attachment; the index below relies on this order.
		assertEquals(4, rows.getChildCount());
		View w = rows.getChildAt(2);
		w.findViewById(R.id.download_img).performClick();
		// Once downloaded, the row at index 2 is taken out of the rows and replaced.
		waitFor(() -> rows.indexOfChild(w) < 0);
		rows.getChildAt(0).findViewById(R.id.attach_photo_img).performClick();
		// The viewer now gets two picture paths.
		assertEquals(2, shadowOf(again).getNextStartedActivity().getStringArrayListExtra("pathes").size());

		// stopped while a tick of the progress timer waits in the queue
		View played = rows.getChildAt(3);
		played.findViewById(R.id.player_start_img).performClick();
		// Sleeping past one second lets a progress-timer tick be queued before the stop.
		Thread.sleep(1100);
		played.findViewById(R.id.player_stop_img).performClick();
		waitFor(() -> true);
		// the players that only read a length are let go, and the screen's own one when it goes (turned)
		MediaPlayer player = again.mMediaPlayer;
		for (MediaPlayer p : players)
			assertTrue(p == player || shadowOf(p).getState() != ShadowMediaPlayer.State.PREPARED);
		// Recreating the screen must bring its own player to the END state.
		again.recreate();
		waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.END);
	}

	// ---- J29 ----

	private static int publicNotes() throws Exception {
		// Counts <richNote> openings; for example, "x<richNote>a<richNote>b" splits into three
		// pieces, giving 2.
		return StubServer.call("blackhorse/notelist.xml?time=0&ps=100000").split("<richNote>").length - 1;
	}

	@Test
	public void blackHorsePagesAllPublicNotes() throws Exception {
		String[] b = account("s10h@t.example");
		String[] titles = new String[51];
		for (int i = 0; i < titles.length; i++)
			titles[i] = "s10h黑马" + i;
		// Fifty-one public notes, each with an updateTime built from the template.
		notes(b[0], 1, "<updateTime>2020-01-01 08:{i}:00</updateTime>", titles);
		Activity menu = menu("s10h2@t.example");
		int all = publicNotes();

		Activity bh = click(menu, R.id.black_horse);
		ListView lv = (ListView) bh.findViewById(R.id.bk_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == all - 3 + 2);
		DatabaseRobot db = robot();
		// Every public note is stored locally as a black-horse note.
		assertEquals(all, db.queryShareNote().size());
		assertEquals(db.queryShareNote().get(0).title, text(bh, R.id.news_title_tv1));

		// Tapping row 2 opens stored note 3, and next moves on to note 4.
		Activity content = tapRow(lv, 2);
		String first = db.queryShareNote().get(3).title, second = db.queryShareNote().get(4).title;
		waitFor(() -> first.equals(text(content, R.id.title_tv)));
		content.findViewById(R.id.bt_next).performClick();
		waitFor(() -> second.equals(text(content, R.id.title_tv)));
		content.findViewById(R.id.bt_back).performClick();
		waitFor(() -> first.equals(text(content, R.id.title_tv)));
		// the stored copy sets the buttons as a fetch does: back is off on the first note
		assertFalse(content.findViewById(R.id.bt_back).isClickable());
		// the second visit shows the stored copy, with the apostrophe as it was
		assertTrue(shadowOf((WebView) content.findViewById(R.id.note_content_web)).getLastLoadDataWithBaseURL().data.contains(first + "'s text"));
		content.findViewById(R.id.bt_back).performClick();
		toast("已经是第一篇了");

		// Clicking the flipper opens the note whose title is in the first flipper slot.
		bh.findViewById(R.id.mViewFliper_vf).performClick();
		Activity special = next(bh);
		waitFor(() -> text(bh, R.id.news_title_tv1).equals(text(special, R.id.title_tv)));
	}

	@Test
	public void pullToRefreshBringsNewNotesToTheFlipper() throws Exception {
		String[] b = account("s10j@t.example");
		// Four old notes, so the newest one fills the first flipper slot.
		notes(b[0], 1, "", "s10j旧1", "s10j旧2", "s10j旧3", "s10j旧4");
		Activity bh = click(menu("s10j2@t.example"), R.id.black_horse);
		waitFor(() -> "s10j旧4".equals(text(bh, R.id.news_title_tv1)));
		notes(b[0], 1, "", "s10j新");
		// A downward swipe from near the top of the list triggers the pull-to-refresh.
		swipe(bh.findViewById(R.id.bk_list), 100, 10, 100, 1600);
		waitFor(() -> "s10j新".equals(text(bh, R.id.news_title_tv1)));
		// The earlier top note moves down to the second slot.
		assertEquals("s10j旧4", text(bh, R.id.news_title_tv2));
	}

	@Test
	public void blackHorseEndsWhenOnlyMyOwnNoteIsNew() throws Exception {
		notes(account("s10i2@t.example")[0], 1, "", "s10i其他1", "s10i其他2", "s10i其他3", "s10i其他4");
		Activity menu = menu("s10i@t.example");
		// Logs the menu's user in again for a key, and creates one public note of its own.
		notes(StubServer.login("s10i@t.example", StubServer.md5(PWD)), 1, "", "s10i我的");
		network(ConnectivityManager.TYPE_WIFI);
		menu.findViewById(R.id.home_main_synchro_layout).performClick();
		DatabaseRobot db = robot();
		// The sync stores the user's own note under the last id issued, that is serverId - 1.
		waitFor(() -> db.getDB().queryNote(String.valueOf(serverId - 1)) != null);
		int all = publicNotes();

		// my own note, kept in my note table, comes back on every page and is never stored as a black-horse note
		Activity bh = click(menu, R.id.black_horse);
		ListView lv = (ListView) bh.findViewById(R.id.bk_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == all - 1 - 3 + 2);
		// All public notes are stored except the user's own.
		assertEquals(all - 1, db.queryShareNote().size());
	}
}
