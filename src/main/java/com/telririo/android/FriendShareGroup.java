/*
 * Hosts two embedded activities in one window. FriendShareTitle runs under id "title" in the title
 * container, and FriendShareAct runs under id "list" in the content container. Each is shown by
 * adding its window's decor view to a container. Both are started from this group's own intent
 * with the target class set on it.
 */
package com.telririo.android;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class FriendShareGroup extends ActivityGroup{
	private LinearLayout containerTitle;
	private LinearLayout containerContent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.friend_share_group);
		containerTitle=(LinearLayout)findViewById(R.id.direct_title);	
		containerTitle.removeAllViews();
		LocalActivityManager mt=getLocalActivityManager();
		// Clearing the manager first leaves no child from an earlier start under either id.
		mt.removeAllActivities(); 
		Intent intentt=getIntent();
		intentt.setClass(this,FriendShareTitle.class);
		intentt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window wt=mt.startActivity("title", intentt);  
		View vt=wt.getDecorView(); 
		containerTitle.addView(vt); 
		
		containerContent=(LinearLayout)findViewById(R.id.direct_content);
		containerContent.removeAllViews();
		LocalActivityManager mc=getLocalActivityManager();
		// Only the content's own child goes: the manager also holds "title", started above.
		mc.destroyActivity("list", true); 
		Intent intentc=getIntent();
		intentc.setClass(this,FriendShareAct.class);
		intentc.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window wc=mc.startActivity("list", intentc);  
		// The child's decor view is what gets placed in the container; the child window is not
		// shown on its own.
		View vc=wc.getDecorView(); 
		containerContent.addView(vc); 
	}
}
