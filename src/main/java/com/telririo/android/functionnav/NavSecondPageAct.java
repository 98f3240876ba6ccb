/*
 * Tour page that only inflates nav_2_page; NavGroupAct embeds its window as the second screen.
 */
package com.telririo.android.functionnav;

import android.app.Activity;
import android.os.Bundle;

import com.telririo.android.R;

public class NavSecondPageAct extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_2_page);
	}
}
