/*
 * Tour page that only inflates nav_1_page; NavGroupAct embeds its window as the first screen.
 */
package com.telririo.android.functionnav;

import android.app.Activity;
import android.os.Bundle;

import com.telririo.android.R;

public class NavFirstPageAct extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_1_page);
	}
}
