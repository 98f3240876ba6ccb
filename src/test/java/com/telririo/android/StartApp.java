package com.telririo.android;

import android.app.Activity;

import com.telririo.android.functionnav.ScrollLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (mvn test -Dtest=StartApp): a fresh install starts the launcher, runs the
 * tour page by page and reaches the main menu, printing each screen it reaches.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		Activity a = Robolectric.buildActivity(telriRioInitiate.class).setup().get();
		show(a, texts(a));
		Activity nav = next(a);
		show(nav, "");
		ScrollLayout root = nav.findViewById(R.id.root);
		for (int i = 0; i < root.getChildCount(); i++) {
			System.out.println("  tour page " + (i + 1) + "/" + root.getChildCount() + ": " + texts(root.getCurScreen()));
			if (i < root.getChildCount() - 1)
				swipe(root, root.getWidth() * 0.9f, 20, root.getWidth() * 0.1f, 20);
		}
		root.getCurScreen().findViewById(R.id.go_btn).performClick();
		Activity menu = next(nav);
		show(menu, texts(menu));
	}

	private static void show(Activity a, String texts) {
		System.out.println("SCREEN " + a.getClass().getName() + (texts.isEmpty() ? "" : ": " + texts));
	}
}
