package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 笔记详情：显示 OtherNoteContentAct 传来的 "bundle"，点作者进入作者主页。
 */
public class NoteInfoAct extends Activity {
	private telriRioApplication iApp;
	private Bundle bundle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noteinfo_layout);
		iApp = (telriRioApplication) getApplicationContext();
		iApp.setFriendActList(this);

		bundle = getIntent().getBundleExtra("bundle");
		if (bundle == null) {
			bundle = new Bundle();
		}
		setText(R.id.tv1, "title");
		setText(R.id.tv2, "category");
		setText(R.id.tv3, "update_time");
		setText(R.id.tv4, "create_time");
		setText(R.id.tv5, "author");
		setText(R.id.tv6, "tag");
		setText(R.id.tv7, "attachment_count");

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 作者主页，没有作者时(userId 为 0)不跳转
		findViewById(R.id.author_rl).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int userId = bundle.getInt("userId", 0);
				if (userId != 0) {
					Intent intent = new Intent(NoteInfoAct.this, FriendHomeAct2.class);
					intent.putExtra("userId", userId);
					startActivityForResult(intent, 1);
				}
			}
		});
	}

	private void setText(int id, String key) {
		String value = bundle.getString(key);
		((TextView) findViewById(id)).setText(value == null ? "--" : value);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 回到首页：把 100 传给上一层
		if (resultCode == 100) {
			setResult(100);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iApp.removeLastOfList(this);
	}
}
