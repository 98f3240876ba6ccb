/*
 * Lets the user name a new category and saves it for the current user. A non-empty name becomes a
 * Category with a generated id, equal create and update times, and privacy and deleted both set to
 * 0. The category is written through the database's replace call. On success the launching intent
 * is returned with RESULT_CATEGORY and the screen closes; a -1 result shows a failure toast
 * instead.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telririo.data.Category;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.utils.Utils;

import java.util.Date;

public class CreateNewCategoryActivity extends Activity {
	private static final String TAG = "CreateNewCategoryActivity";
	public static final String LAUNCH_ACTION = "com.telririo.android.CREATENEWCATEGORYACTIVITY";
	/**
	 * Builds the implicit launch intent, and REORDER_TO_FRONT brings an existing instance of this
	 * screen forward instead of stacking a new one.
	 */
	public static Intent createIntent(){
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}
	/**
	 * This is the result code that reports a category was added.
	 */
	public static final int RESULT_CATEGORY = 13;
	protected Bundle mBundle;
	private Intent intent = null;
	
	private Button create_new_category = null;
	private EditText create_category_edit_et = null;
	private telriRioApplication iApp;
	/**
	 * The field is static, yet it is rebuilt on every onCreate from the shared database instance.
	 */
	private static DatabaseRobot idb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_category_notename);
		iApp = (telriRioApplication) getApplicationContext();
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
		intent = getIntent();
		registerListener();
		
	}

	private void registerListener() {
		create_category_edit_et = (EditText)findViewById(R.id.create_category_edit_et);
		create_new_category = (Button)findViewById(R.id.create_category_achieve);
		create_new_category.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "保存返回");
				String catename = create_category_edit_et.getText().toString();
				// An empty name does nothing and shows no message.
				if (!catename.equals("")) {
					Category category = new Category();
					category.cat_id = Utils.generateID(Setting.USER_ID);
					category.name = catename;
					category.privacy = 0;
					// One Date is used for both fields, so a new category starts with matching
					// create and update times.
					Date d = new Date();
					category.create_time = d;
					category.update_time = d;
					category.user_id = Setting.USER_ID;
					category.deleted = 0;
					int catid = (int) idb.getDB().replace(category);
					if (catid != -1) {
						setResult(RESULT_CATEGORY, intent);
						CreateNewCategoryActivity.this.finish();
					} else {
						Toast.makeText(CreateNewCategoryActivity.this,
								"添加分类失败！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		
		// Leaving this way sets no result, so the caller does not receive RESULT_CATEGORY.
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CreateNewCategoryActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
