/*
 * Base activity for note list screens. Subclasses supply the layout, list view, adapter and note
 * lookup through abstract methods, and _onCreate wires them up in a fixed order. Clicking a row
 * reloads that note from the local database by id and opens it with startActivityForResult. Notes
 * of type 1 open in LookAndEditNoteActivity, others in MyNoteActivity. A long press shows a
 * two-item context menu, and favorite success redraws the list through the adapter's refresh.
 */
package com.telririo.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telririo.android.LookAndEditNoteActivity;
import com.telririo.android.MyNoteActivity;
import com.telririo.data.Note;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.ui.adapter.NoteAdapter;
import com.telririo.utils.InfoConstants;

public abstract class NoteListBaseActivity extends WithHeaderActivity implements Refreshable{
	static final int DIALOG_WRITE_ID = 0;
	protected static final int STATE_ALL=0;
	protected static final String SIS_RUNNING_KEY = "running";
	/**
	 * Context menu item ids; getLastContextMenuId reports the largest, 8.
	 */
	public static final int CONTEXT_REPLY_ID=2;
	public static final int CONTEXT_DM_ID=5;
	public static final int CONTEXT_MORE_ID=6;
	public static final int CONTEXT_RETWEET_ID=4;
	public static final int CONTEXT_ADD_FAV_ID=7;
	public static final int CONTEXT_DEL_FAV_ID=8;
	static final String TAG="NoteListBaseActivity";
	/**
	 * Created in _onCreate and used by the click handler to reload notes.
	 */
	private DatabaseRobot idb;
	protected TextView mProgressText;

	protected abstract String getActivityTitle();
	protected abstract void setupState();
	protected abstract ListView getNoteList();
	protected abstract NoteAdapter getNoteAdapter();
	protected abstract void updateNote(Note note);
	protected abstract int getLayoutId();
	protected abstract Note getContextItemNote(int position);
	protected abstract boolean useBasicMenu();

	protected int getLastContextMenuId(){
		return CONTEXT_DEL_FAV_ID;
	}

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		// The subclass steps run only when base creation succeeds; otherwise this returns false at
		// once.
		if(super._onCreate(savedInstanceState)){
			// Order: layout, database, subclass state, then both registrations on getNoteList(),
			// which must return the list by the time setupState returns.
			setContentView(getLayoutId());
			idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
			setupState();
			// registerForContextMenu makes this activity the list's menu listener, but
			// registerOnClickListener then replaces it. The list's menu therefore comes from that
			// listener, not from onCreateContextMenu.
			registerForContextMenu(getNoteList());
			registerOnClickListener(getNoteList());
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false for every item, so no menu selection is consumed here.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	private void draw(){
		getNoteAdapter().refresh();
	}

	private void goTop() {
		getNoteList().setSelection(1);
	}

	protected void adapterRefresh(){
		getNoteAdapter().refresh();
	}

	public void doFavorite(String action,String note_id){
	}

	/**
	 * Redraws the list after a favorite change succeeds.
	 */
	public void onFavSuccess(){
		adapterRefresh();
	}

	public void onFavFailure(){
	}

	protected void registerOnClickListener(ListView lv){
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
				// List positions are shifted by two before lookup: position 2 maps to index 0,
				// while positions 0 and 1 pass -1 and -2.
				Note item = getContextItemNote(position-2);
				//保存当前查看的笔记的位置
				InfoConstants.noteListPosition = position-2;
				if(item == null) {
					Log.w(TAG, "Selected item not available.");
				}else{
					// The database copy replaces the list item and may be null if no note has that
					// id.
					item =  idb.getDB().queryNote(String.valueOf(item.note_id));
					// The return keeps a type 1 note from also launching MyNoteActivity. Any other
					// type, or a null reload, opens MyNoteActivity marked as coming from the
					// database.
					if(item != null && item.type == 1){
						Intent i = LookAndEditNoteActivity.createIntent(item);
						i.putExtra("list_come", true);
						startActivityForResult(i, 0);
						return;
					}
					 Intent i = MyNoteActivity.createIntent(item);
					 i.putExtra(Setting.EXTRA_SOURCE, Setting.FROM_DB);
					 i.putExtra("list_come", true);
					 startActivityForResult(i,0);
				}
			}
		});


		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Header plus two entries, using ids 6 and 7.
				menu.setHeaderTitle("笔记列表选择");
				menu.add(0,CONTEXT_MORE_ID,0,"删除笔记");
				menu.add(0,CONTEXT_ADD_FAV_ID,0,"取消操作");
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private static class ViewHolder {
		public TextView noteNum;
		public TextView notebookName;
		public ImageView more;
		public ImageView profileImage;

	}

}
