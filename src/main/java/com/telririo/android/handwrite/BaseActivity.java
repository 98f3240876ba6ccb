/*
 * Builds a shared screen of a title bar and a content area whose left button closes the activity;
 * subclasses call super.onCreate first and then fill root and use titlebarText and uploadButton.
 * showProgress and dismissProgress manage one dialog through progressDialog, and showTip shows a
 * short toast.
 */
package com.telririo.android.handwrite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.android.R;

/**
 * 分享界面的基类：标题栏（左返回、中标题、右上传）加内容区 root，子类把自己的布局加进 root。
 */
public class BaseActivity extends Activity {

	protected LinearLayout root;
	protected TextView titlebarText;
	protected Button uploadButton;
	protected ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_layout);
		root = (LinearLayout) findViewById(R.id.renren_demo_root);
		titlebarText = (TextView) findViewById(R.id.renren_demo_titlebar_title_text);
		uploadButton = (Button) findViewById(R.id.renren_demo_titlebar_right_button);
		findViewById(R.id.renren_demo_titlebar_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void showTip(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	protected void showProgress(String title, String message) {
		// Keeps only the latest dialog, so dismissProgress closes the one opened last.
		progressDialog = ProgressDialog.show(this, title, message);
	}

	protected void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so that a repeated dismiss does nothing.
			progressDialog = null;
		}
	}
}
