package com.telririo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telririo.stub.StubServer;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device as the app's users have it: SD card mounted at /sdcard, the stand-in server up, a fresh
 * install (the application removes /sdcard/telririo on its first start). Screens are followed the way
 * the app opens them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void device() {
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(new File("/sdcard").toPath());
		// the application's first start removes it, but under Robolectric that runs before the card is at /sdcard
		delete(new File("/sdcard/telririo"));
		// LocalActivityManager (an ActivityGroup's pages) launches through ActivityThread, whose SDK-sandbox check
		// asks a package manager call Robolectric lacks: the check is turned off as on devices without the sandbox
		com.android.sdksandbox.flags.FeatureFlags flags = ReflectionHelpers.getStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS");
		if (!java.lang.reflect.Proxy.isProxyClass(flags.getClass()))
			ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
					java.lang.reflect.Proxy.newProxyInstance(flags.getClass().getClassLoader(), new Class<?>[] {com.android.sdksandbox.flags.FeatureFlags.class},
							(proxy, m, args) -> m.getName().equals("sandboxActivitySdkBasedContext") ? Boolean.FALSE : m.invoke(flags, args)));
	}

	@org.junit.After
	public void diagLeaks() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuilder b = new StringBuilder();
			for (StackTraceElement f : e.getValue())
				b.append("\n    ").append(f);
			String st = b.toString();
			if (e.getKey() != Thread.currentThread() && (st.contains("com.telririo.") && !st.contains("com.telririo.stub.") || e.getKey().getName().startsWith("Timer") || e.getKey().getName().startsWith("AsyncTask")))
				System.out.println("LEAKDIAG " + getClass().getSimpleName() + " " + e.getKey().getName() + " daemon=" + e.getKey().isDaemon() + st);
		}
		System.out.println("LEAKDIAG-END " + getClass().getSimpleName() + " USER_ID=" + com.telririo.data.Setting.USER_ID + " ON_SYNC=" + com.telririo.data.Setting.ON_SYNC + " onSync=" + telriRioApplication.onSync + " LoginState=" + com.telririo.utils.InfoConstants.LoginState);
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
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
	protected static void register(String usr, String pwd) throws java.io.IOException {
		String reply = StubServer.call("quickregister.xml", "usr", usr, "email", usr, "pwd", StubServer.md5(pwd));
		if (!reply.contains("<code>1</code>"))
			throw new AssertionError(reply);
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
}
