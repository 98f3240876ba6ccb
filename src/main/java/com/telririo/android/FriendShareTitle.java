/*
 * Title bar page inside FriendShareGroup, with a return button and two tabs. Each tab clears the
 * group's content container and destroys the "list" page. It then starts a new embedded activity
 * under the id "tratat" and flips both buttons' backgrounds to mark the active tab. gx1 shows
 * FriendShareAct and gx2 shows FriendAct.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

public class FriendShareTitle extends Activity implements View.OnClickListener{
	private LinearLayout containerContent;
	private Button bt1,bt2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.friend_share_title);
		// This page must run inside an ActivityGroup: the content container is looked up in the
		// parent's window, and onClick casts getParent to ActivityGroup.
		containerContent=(LinearLayout) this.getParent().getWindow().findViewById(R.id.direct_content);
		bt1=(Button)findViewById(R.id.gx1_btn);
		bt1.setOnClickListener(this);
		bt2=(Button)findViewById(R.id.gx2_btn);
		bt2.setOnClickListener(this);
		findViewById(R.id.return_btn).setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.return_btn:
			finish();
			break;
		case R.id.gx1_btn:
			// Both tabs reuse the id "tratat", so old views and the group's first content page
			// ("list") are removed before the new one starts; this title page keeps running.
			containerContent.removeAllViews();
			LocalActivityManager m=((ActivityGroup) this.getParent()).getLocalActivityManager();
			m.destroyActivity("list", true); 
			Intent intent=getIntent().setClass(this,FriendShareAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window w=m.startActivity("tratat", intent);  
			View vv=w.getDecorView(); 
			containerContent.addView(vv); 
			// The first tab slides in from the right and the second from the left.
			containerContent.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			// gx1_2 with gx2 marks the first tab as active; the second case swaps these
			// backgrounds.
			bt1.setBackgroundResource(R.drawable.gx1_2);
			bt2.setBackgroundResource(R.drawable.gx2);
			break;
		case R.id.gx2_btn:
			containerContent.removeAllViews();
			LocalActivityManager m2=((ActivityGroup) this.getParent()).getLocalActivityManager();
			m2.destroyActivity("list", true); 
			// The second tab starts FriendAct under the same "tratat" id, so it takes the place of
			// the first tab's page.
			Intent intent2=getIntent().setClass(this,FriendAct.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window w2=m2.startActivity("tratat", intent2);  
			View vv2=w2.getDecorView(); 
			containerContent.addView(vv2); 
			containerContent.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			bt1.setBackgroundResource(R.drawable.gx1);
			bt2.setBackgroundResource(R.drawable.gx2_2);
			break;
		}
		
	}
}
