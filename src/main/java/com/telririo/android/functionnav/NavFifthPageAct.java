/*
 * Final tour page: its go button writes isFirstLogin as the string "false" to the named preference
 * file, resets the shared Setting and InfoConstants globals to a logged-out guest, then opens
 * MainMenuActivity and finishes.
 */
package com.telririo.android.functionnav;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telririo.android.MainMenuActivity;
import com.telririo.android.R;
import com.telririo.data.Setting;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.SharedPreUtils;

public class NavFifthPageAct extends Activity{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_5_page);

		findViewById(R.id.go_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreUtils.setSharePre(NavFifthPageAct.this, "com.telririo.android_preferences",
						"isFirstLogin", "false");
				
				Intent intent = new Intent();
				
				Setting.USER_ID = 0;//所有的默认参数都是为未登陆的用户服务
				Setting.USERNAME = "体验用户";
				InfoConstants.LoginState = false;
				intent.setClass(NavFifthPageAct.this, MainMenuActivity.class);
				NavFifthPageAct.this.startActivity(intent);
				// When this page is hosted by NavGroupAct, Activity's default finishFromChild
				// passes this finish to the group, which ends the whole tour.
				NavFifthPageAct.this.finish();
			}
		});
	}
}
