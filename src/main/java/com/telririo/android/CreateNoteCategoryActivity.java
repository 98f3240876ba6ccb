/*
 * Shows the user's categories in a list, lets the user pick one, and hands the pick back to the
 * caller. onCreate binds the list to its adapter, loads the categories for Setting.USER_ID through
 * DatabaseRobot, and reads the preselected category from the launching intent. refreshUi then
 * highlights that row through the static CategoryListAdapter.selectFlag. Row taps change
 * selectedCategory and selectedCategoryId. The back button and the back key both return these as
 * "notebookId" and "notebookName" with RESULT_NOTEBOOK. The plus button opens
 * CreateNewCategoryActivity, and a RESULT_CATEGORY reply reloads the list.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.telririo.data.Category;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.ui.adapter.CategoryListAdapter;

import java.util.ArrayList;

/**
 * selected notebook (category)
 */
public class CreateNoteCategoryActivity extends Activity {
	private static final String TAG = "CreateNoteCategoryActivity";

	public static final String LAUNCH_ACTION = "com.telririo.android.CREATENOTECATEGORYACTIVITY";
	/**
	 * Result code the caller receives along with the chosen category.
	 */
	public static final int RESULT_NOTEBOOK = 11;
    /**
     * Result code CreateNewCategoryActivity must send for the list to be reloaded.
     */
    public static final int RESULT_CATEGORY = 13;
	protected static final int REQUEST_CODE_LAUNCH_ACTIVITY = 0;

	private ArrayList<Category> notebooks = new ArrayList<Category>();
	private ListView notebookView;
	private CategoryListAdapter notebookAdapt;
	private static DatabaseRobot idb;

	/**
	 * Placeholder values; getCategoryFromCRE overwrites both during onCreate.
	 */
	private String selectedCategory = "default";
	private long selectedCategoryId = 1;

	private Intent intent = null;
	private Button finishLayout = null;
	private ImageButton create_new_category = null;

	/**
	 * Launches by action string rather than class; REORDER_TO_FRONT brings an existing instance of
	 * this activity forward instead of stacking a new one.
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.create_category);

		// Must run before refreshUi, which uses the adapter created here.
		setupState();
		// idb has to exist before getCategoryFromCRE, whose fallback branch queries it.
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
		notebooks = idb.getCategories(Setting.USER_ID);
		intent = this.getIntent();
		getCategoryFromCRE(intent);
		registerListener();
		registerOnClickListener(notebookView);
		refreshUi(notebooks);
	}

	/**
	 * Scans by name, so if two categories share a name the last match wins. If nothing matches,
	 * the static selectFlag keeps whatever value it held before, even from an earlier instance.
	 */
	private void setSelect() {

		for (int i = 0; i < notebooks.size(); i++) {
			if (notebooks.get(i).name.equals(selectedCategory)) {
				CategoryListAdapter.selectFlag = i;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets the selection flag before refreshing, so the redraw highlights the right row.
	 */
	private void refreshUi(ArrayList<Category> notebooks) {
		setSelect();
		notebookAdapt.refresh(notebooks);
	}

	private void setupState() {
		notebookView = (ListView) findViewById(R.id.create_category_list);
		// The adapter starts with the initial empty list; later lists reach it only through
		// refresh in refreshUi.
		notebookAdapt = new CategoryListAdapter(this, notebooks);
		notebookView.setAdapter(notebookAdapt);
	}

	private void registerListener() {
		create_new_category = (ImageButton) findViewById(R.id.create_new_category);
		create_new_category.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CreateNoteCategoryActivity.this,
						CreateNewCategoryActivity.class);
				startActivityForResult(intent, 0);

			}
		});
		finishLayout = (Button) findViewById(R.id.back_btn);
		finishLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, selectedCategory);
				Bundle bundle = new Bundle();
				bundle.putLong("notebookId", selectedCategoryId);
				bundle.putString("notebookName", selectedCategory);
				// Reuses the launching intent as the result, so its original extras go back too,
				// with these two keys merged in.
				intent.putExtras(bundle);
				setResult(RESULT_NOTEBOOK, intent);
				finish();
			}
		});
	}

	protected void registerOnClickListener(final ListView listview) {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Category notebook = getContextItemCategory(position);
				if (notebook == null) {
					Log.w(TAG, "Selected item not available.");
					return;
				}
				selectedCategory = notebook.name;
				selectedCategoryId = notebook.cat_id;
				// The highlight lives in the adapter's static flag, so it is updated and the list
				// redrawn for the mark to move.
				CategoryListAdapter.selectFlag = position;
				notebookAdapt.notifyDataSetChanged();
			}
		});

	}

	/**
	 * The back key sends the same result as the back button, so leaving either way reports the
	 * current pick.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle = new Bundle();
			bundle.putLong("notebookId", selectedCategoryId);
			bundle.putString("notebookName", selectedCategory);
			intent.putExtras(bundle);
			setResult(RESULT_NOTEBOOK, intent);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The list position maps directly onto the index in notebooks, which the adapter shows in the
	 * same order.
	 */
	protected Category getContextItemCategory(int position) {

		return notebooks.get(position);
	}

	protected void launchActivity(Intent i) {
		startActivityForResult(i, REQUEST_CODE_LAUNCH_ACTIVITY);
	}

	public String getCategoryName() {
		return selectedCategory;
	}

	/**
	 * Uses categoryId and categoryName from the extras when a name is present. Otherwise both are
	 * replaced. For example, extras with categoryId 5 and no name end up with the user's default
	 * category id and its stored name.
	 */
	private void getCategoryFromCRE(Intent intent) {
		Bundle bundle = intent.getExtras();
		selectedCategoryId = bundle.getLong("categoryId");
		String tempString = bundle.getString("categoryName");
		if (tempString != null) {
			selectedCategory = tempString;
		} else {

			selectedCategoryId = idb.getDefaultCategory(Setting.USER_ID);
			selectedCategory = idb.getCategoryName(selectedCategoryId);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
         // Only the result code is checked; any reply other than RESULT_CATEGORY leaves the list
         // as it is.
         switch(resultCode){
        case RESULT_CATEGORY:
        	 // The list is cleared and then replaced by a fresh query, so the reload also picks up
        	 // the category just created.
        	 notebooks.clear();
             notebooks = idb.getCategories(Setting.USER_ID);
             refreshUi(notebooks);
             break;
         }
	}
}
