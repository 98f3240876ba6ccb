/*
 * Shows one note's HTML in a zoomable WebView with JavaScript enabled. The note arrives as a
 * Parcelable extra, put there by createIntent. Placeholder resource links in its HTML are
 * rewritten to the note's local folder before loading. The delete image only closes the screen.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;

import com.telririo.data.Note;
import com.telririo.data.Setting;

public class MyNoteWebViewActivity extends Activity {

	private static final String EXTRA_NOTE = "note";
	private static final String LAUNCH_ACTION = "com.telririo.android.MYNOTEWEBVIEWACTIVITY";	
	
	private final String TAG = "MyNoteWebViewActivity";
		
	
	
	private WebView myNoteContentWebView = null;
	private ImageView myNoteDelBtn = null;
	private Note currentNote = null;
	
	/**
	 * Builds an implicit intent by action string, so it resolves only to an activity registered
	 * for that action, with the note as a Parcelable extra.
	 */
	public static Intent createIntent(Note note) {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.putExtra(EXTRA_NOTE, note);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynote_webview_info);
		// This must run before the content check below, which reads currentNote.
		getNote();
		myNoteContentWebView = (WebView)findViewById(R.id.mynote_content_info);
		myNoteContentWebView.getSettings().setSupportZoom(true);
		myNoteContentWebView.getSettings().setBuiltInZoomControls(true);
		myNoteContentWebView.getSettings().setJavaScriptEnabled(true);  
		myNoteContentWebView.getSettings().setSaveFormData(false);		
		// Null or empty content leaves the view blank.
		if(null != currentNote.content && ! currentNote.content.equals("")){
			String resourceTag = "TELRIRIO_RESOURCE_HOST/";
			String resourcePath = "file://" + Setting.RESOURCE_DIR_PATH + "/" + String.valueOf(currentNote.note_id) + "/";
			/* 替换资源的虚拟路径为真正路径 */
			myNoteContentWebView.loadDataWithBaseURL(null, currentNote.content.replaceAll(resourceTag, resourcePath), "text/html", "utf-8", null);
			System.out.println("noteFinal.content.->"+ currentNote.content);
		}
		myNoteDelBtn = (ImageView)findViewById(R.id.mynote_Web_del_img);
		myNoteDelBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				MyNoteWebViewActivity.this.finish();
			}
		});
	}
	
	private void getNote() {
		this.currentNote = getIntent().getExtras().getParcelable(EXTRA_NOTE);
	}	
}
