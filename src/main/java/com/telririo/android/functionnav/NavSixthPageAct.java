/*
 * Tour page that only inflates nav_6_page; NavGroupAct inserts it as the fourth screen, before
 * NavFourthPageAct.
 */
package com.telririo.android.functionnav;

import android.app.Activity;
import android.os.Bundle;

import com.telririo.android.R;

public class NavSixthPageAct extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_6_page);
	}
}
