/*
 * Shows the sync log kept in the shared preference "sync_log" under key "content", with back and
 * clear buttons. Clearing stores an empty string and rereads it, so the view shows what is stored.
 */
package com.telririo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telririo.utils.SharedPreUtils;

public class SyncLogAct extends Activity {
	private TextView logTv = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synclog_layout);
		// initWidget must come first because it assigns logTv, which setContent writes to.
		initWidget();
		setContent();
	}
	
	private void setContent() {
		String content = SharedPreUtils.getSharePre(SyncLogAct.this, "sync_log", "content");
		logTv.setText(content);
	}

	private void initWidget() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.clear_content).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreUtils.setSharePre(SyncLogAct.this, "sync_log", "content", "");
				setContent();
			}
		});
		logTv = (TextView) findViewById(R.id.log_tv);
	}
}
