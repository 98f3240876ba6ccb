/*
 * Tour page that only inflates nav_3_page; NavGroupAct embeds its window as the third screen.
 */
package com.telririo.android.functionnav;

import android.app.Activity;
import android.os.Bundle;

import com.telririo.android.R;

public class NavThirdPageAct extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_3_page);
	}
}
