package com.telririo.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telririo.data.Category;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.stub.StubServer;
import com.telririo.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device as the app's users have it: SD card mounted at /sdcard, the stand-in server up, a fresh
 * install (the application removes /sdcard/telririo on its first start). Screens are followed the way
 * the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void device() throws Exception {
		startValues();
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(new File("/sdcard").toPath());
		new File("/sdcard").mkdirs(); // a mounted card's root is there, also on a machine that never had one
		// the application's first start removes it, but under Robolectric that runs before the card is at /sdcard
		MyUtils.deleteFile(new File("/sdcard/telririo"));
		// LocalActivityManager (an ActivityGroup's pages) launches through ActivityThread, whose SDK-sandbox check
		// asks a package manager call Robolectric lacks: the check is turned off as on devices without the sandbox
		com.android.sdksandbox.flags.FeatureFlags flags = ReflectionHelpers.getStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS");
		if (!java.lang.reflect.Proxy.isProxyClass(flags.getClass()))
			ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
					java.lang.reflect.Proxy.newProxyInstance(flags.getClass().getClassLoader(), new Class<?>[] {com.android.sdksandbox.flags.FeatureFlags.class},
							(proxy, m, args) -> m.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE : m.invoke(flags, args)));
	}

	/**
	 * Each test runs as its own process of the app would, though all share one JVM and sandbox: when it ends,
	 * the work the app still does in the background (sync, log-in and other tasks and threads) is let finish
	 * instead of running on into the next test, the database connections are closed, and the app's static
	 * fields get back the values a new process starts with.
	 */
	@After
	@SuppressWarnings("unchecked")
	public void processEnd() throws Exception {
		for (int i = 0; appBusy(); i++) {
			if (i == 1500) {
				System.out.println("still busy after 30 s: " + Thread.getAllStackTraces().keySet());
				break;
			}
			Thread.sleep(20);
		}
		for (android.database.sqlite.SQLiteDatabase db : ReflectionHelpers.<List<android.database.sqlite.SQLiteDatabase>>callStaticMethod(
				android.database.sqlite.SQLiteDatabase.class, "getActiveDatabases"))
			if (db.isOpen())
				db.close();
		for (Map.Entry<Field, Object[]> e : startValues().entrySet()) {
			Object v = e.getValue()[0], copy = e.getValue()[1];
			if (v instanceof Map) {
				((Map<Object, Object>) v).clear();
				((Map<Object, Object>) v).putAll((Map<Object, Object>) copy);
			} else if (v instanceof Collection) {
				((Collection<Object>) v).clear();
				((Collection<Object>) v).addAll((Collection<Object>) copy);
			}
			e.getKey().set(null, v);
		}
	}

	/** Whether a task of the app is queued or any thread but this one runs the app's code (not the stand-in server's). */
	private static boolean appBusy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
				|| ReflectionHelpers.getField(android.os.AsyncTask.SERIAL_EXECUTOR, "mActive") != null)
			return true;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (e.getKey() != Thread.currentThread())
				for (StackTraceElement f : e.getValue())
					if (f.getClassName().startsWith("com.telririo.") && !f.getClassName().startsWith("com.telririo.stub."))
						return true;
		return false;
	}

	private static Map<Field, Object[]> startValues;

	/**
	 * The static fields of the app's classes (main code and SDK stand-ins) with their values at the first test's
	 * start, taken once: [value, copy of its elements when it is a collection or map].
	 */
	@SuppressWarnings("unchecked")
	private static Map<Field, Object[]> startValues() throws Exception {
		if (startValues != null)
			return startValues;
		startValues = new HashMap<Field, Object[]>();
		ClassLoader loader = AppTestBase.class.getClassLoader();
		Path root = Paths.get(loader.getResource("com/telririo/android/telriRioApplication.class").toURI()).getParent().getParent().getParent().getParent();
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
				String name = root.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
				try {
					for (Field f : Class.forName(name, true, loader).getDeclaredFields())
						if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.isSynthetic() && !f.getName().contains("$")) {
							f.setAccessible(true);
							Object v = f.get(null);
							startValues.put(f, new Object[] { v, v instanceof Map ? new HashMap<Object, Object>((Map<Object, Object>) v)
									: v instanceof Collection ? new ArrayList<Object>((Collection<Object>) v) : null });
						}
				} catch (Throwable e) {
					// a class that cannot load has no state
				}
			}
		}
		return startValues;
	}

	/** Taps a button of the dialog on top, as a person answers it. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's connection: Wi-Fi or mobile. */
	protected static void network(int type) {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED));
	}

	/** A picture as the camera or the gallery leaves it. */
	protected static File jpeg(String path, int size) throws IOException {
		File f = new File(path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Starts the launcher activity and returns the first screen it opens. */
	protected Activity launch() {
		return next(Robolectric.buildActivity(telriRioInitiate.class).setup().get());
	}

	/** Waits for the next screen that the app starts (from any thread), creates and returns it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		return (T) open(intent);
	}

	/** Creates, starts and resumes the activity that the intent names or resolves to. */
	protected Activity open(Intent intent) {
		String name;
		if (intent.getComponent() != null) {
			name = intent.getComponent().getClassName();
		} else {
			ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			name = ri.activityInfo.name;
		}
		try {
			Class<? extends Activity> c = Class.forName(name).asSubclass(Activity.class);
			Activity a = Robolectric.buildActivity(c, intent).setup().get();
			followFocus(a);
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Robolectric's Activity.getCurrentFocus() answers only what setCurrentFocus was told: it is told the window's focus. */
	protected static void followFocus(Activity a) {
		View decor = a.getWindow().getDecorView();
		shadowOf(a).setCurrentFocus(decor.findFocus());
		decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(a).setCurrentFocus(now));
	}

	/** Creates an account on the stand-in server through its API (as RegisterActivity's call does). */
	protected static void register(String usr, String pwd) throws IOException {
		String reply = StubServer.call("quickregister.xml", "usr", usr, "email", usr, "pwd", StubServer.md5(pwd));
		if (!reply.contains("<code>1</code>"))
			throw new AssertionError(reply);
	}

	/** Ids of the records a test puts on the stand-in server. */
	protected static long serverId = 5010000000L;

	/**
	 * Uploads one note per title (privacy 0 private, 1 public) with the extra note fields ({i}: the note's index, 2 digits);
	 * with hasAttachment, the first note gets p.png and v.amr. Returns the first id.
	 */
	protected static long notes(String skey, int privacy, String extra, String... titles) throws Exception {
		long first = serverId;
		StringBuilder b = new StringBuilder("<syncDTO><noteList>");
		for (int i = 0; i < titles.length; i++) {
			String t = titles[i];
			b.append("<noteWithResource><note><noteId>").append(serverId++).append("</noteId><title>").append(t)
					.append("</title><description>").append(t).append("</description><content>")
					.append(Base64.getEncoder().encodeToString(("<p>" + t + "'s text</p>").getBytes(UTF_8)))
					.append("</content><privacy>").append(privacy).append("</privacy>").append(extra.replace("{i}", String.format("%02d", i))).append("</note></noteWithResource>");
		}
		b.append("</noteList>");
		for (String name : new String[] {"p.png", "v.amr"})
			if (extra.contains("hasAttachment"))
				b.append("<attachment><attachmentId>").append(serverId++).append("</attachmentId><noteId>").append(first)
						.append("</noteId><name>").append(name).append("</name><size>1</size></attachment>");
		assertTrue(StubServer.call("sync/upload.xml", "skey", skey, "xml", b.append("</syncDTO>").toString()).contains("<code>1</code>"));
		return first;
	}

	/** Opens the log-in screen by its action, as the app does, logs in and returns the screen that follows. */
	protected <T extends Activity> T logIn(String usr, String pwd) {
		Activity login = open(new Intent("com.telririo.android.LOGINACTIVITY"));
		((TextView) login.findViewById(R.id.login_username_et)).setText(usr);
		((TextView) login.findViewById(R.id.login_layout_password_et)).setText(pwd);
		login.findViewById(R.id.login_layout_login_img).performClick();
		return next(login);
	}

	/** Runs the main looper and waits (10 s at most) until the supplier gives a value that is not null or false. */
	protected static <T> T waitFor(Supplier<T> s) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = s.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** The texts a person sees on the screen, in view order. */
	protected static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** The visible texts of a view (a page, a dialog's decor view), in view order. */
	protected static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString().trim();
	}

	/** A finger drawn across the view from (x0, y0) to (x1, y1) in 40 ms. */
	protected static void swipe(View v, float x0, float y0, float x1, float y1) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i,
					i < 4 ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_UP,
					x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void collect(View v, StringBuilder b) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}

	/**
	 * Robolectric's getParent() answers only what setParent gave it: from now on the pages an ActivityGroup
	 * embeds (LocalActivityManager) see their group as getParent(), as on a device.
	 */
	protected static void embeddedPagesSeeTheirGroup() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, android.os.Bundle b) {
				Activity group = ReflectionHelpers.getField(a, "mParent");
				if (group != null)
					shadowOf(a).setParent(group);
			}
			public void onActivityCreated(Activity a, android.os.Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/** Ids of the records a test puts into the app's database. */
	protected long nextId = 1000;

	/** The app's database, as its screens get it. */
	protected static telriRioDatabase db() {
		return telriRioDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	protected static DatabaseRobot robot() {
		return new DatabaseRobot(db());
	}

	/** A notebook of the user, stored as a synced one is. */
	protected long category(int user, String name) {
		Category c = new Category();
		c.cat_id = nextId++;
		c.user_id = user;
		c.name = name;
		c.create_time = c.update_time = new Date();
		db().replace(c);
		return c.cat_id;
	}
}
