/*
 * Shows the signed-in user's notes as a paged list and lets them search, filter by notebook, sort,
 * delete and sync. Notes are read from the local database through idb, in pages that start at the
 * current size of noteList, so every reload first clears noteList and then fetches page one again.
 * The header title decides the reload: either of the two whole-list titles ("全部文章", "我的笔记")
 * reloads paged notes, while any other title reloads the chosen category. A SyncTask started from
 * pull-to-refresh reports back through syncListener, and the Handler turns message codes into
 * header, toast, dialog and logout actions.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.data.Category;
import com.telririo.data.Note;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.CheckNetwork;
import com.telririo.network.SyncTask;
import com.telririo.task.GenericTask;
import com.telririo.task.TaskListener;
import com.telririo.task.TaskResult;
import com.telririo.ui.MyListView;
import com.telririo.ui.adapter.NoteAdapter;
import com.telririo.ui.adapter.NoteArrayAdapter;
import com.telririo.ui.base.NoteListBaseActivity;
import com.telririo.utils.CustomDialog;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;
import com.telririo.utils.NotificationUtils;
import com.telririo.utils.SharedPreUtils;
import com.telririo.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Also acts as the list's need-more listener, so reaching the end can pull the next page through
 * needMore().
 */
public class MyNoteListActivity extends NoteListBaseActivity implements
		MyListView.OnNeedMoreListener {

	public static final String LAUNCH_ACTION =
	    "com.telririo.android.MYNOTELISTACTIVITY";
	
	// Tag for debug
	private static final String TAG = "MyNoteListActivity";
	
	/**
	 * Supplies the database that setupState hands to the list adapter, so it must be assigned
	 * before setupState runs.
	 */
	private telriRioApplication iApp;
	// Database for retrieving data
    private DatabaseRobot idb;
	// List of notes from database
	private ArrayList<Note> noteList = new ArrayList<Note>();
	/**
	 * Holds only the last non-empty page that loadNotes fetched, replaced on each such fetch.
	 */
	private ArrayList<Note> recordNote = new ArrayList<Note>();
	
	/**
	 * Categories shown in the notebook popup; data holds one row map per popup line, built from
	 * this list plus a leading all-notes row.
	 */
	private ArrayList<Category> cateListData= new ArrayList<Category>();
	private ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();	
    /**
     * The notebook currently chosen; its name and id are also passed to the new-note screen, and
     * backrefresh reloads by its cat_id.
     */
    private Category category= new Category();
    
	private LinearLayout cateLl = null;
	private ImageView cateImg = null;
	private Button createNewnoteBtn = null;
	/**
	 * Current search text; it is used only while isSearch is true.
	 */
	private String keyword ="";
	private EditText home_searchbar = null;
	private Button search_confirm =null;
	/**
	 * Chooses between idb.searchNotes and idb.getNotes in loadNotes.
	 */
	private boolean isSearch = false;
	private ImageView home_sort;
	private MyListView noteView;
	private SharedPreferences iPre;
	
	private CheckNetwork online = null;
	private Context mContext = this;
	private PopWindow popWindow = null;
	private TextView mynoteTex = null;
	private SyncTask syncTask = null;
	private NoteArrayAdapter noteAdapt;
	
	private TaskListener syncListener = new TaskListener() {
		@Override
		public void onCancelled(GenericTask task) {
		}

		// Runs before the sync starts: both finish flags are cleared and the start time is stored
		// under LOCAL_SNYC_TIME, which message 1 later shows in the list header.
		@Override
		public void onPreExecute(GenericTask task) {
		    //点击同步开始计时 点击后设置 ATTA_FINISH 和 SYNC_FINISH 为假
			Editor editor = iPre.edit();
			editor.putBoolean("sync_finished", false);
			editor.putBoolean("atta_finished", false);
			editor.putString("LOCAL_SNYC_TIME", Utils.NYR_SFM_DATE_FORMATTER.format(new Date()));
			editor.commit();
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// Message 1 closes the pull-to-refresh header with the stored sync time.
			handler.sendEmptyMessage(1);
			// A whole-list title reloads paged notes from page one; any other title means a
			// notebook is chosen, so that notebook is reloaded.
			if(mynoteTex.getText().toString().equals("全部文章") || mynoteTex.getText().toString().equals("我的笔记")){
			    onRefresh();
			}else{
			    backrefresh();
			}
			displayToast("同步完成！");
			
			StringBuffer contentBuffer = new StringBuffer();
			String oldContent = SharedPreUtils.getSharePre(MyNoteListActivity.this, "sync_log", "content");
			
			// Builds a three-line summary (start, download counts, upload counts) from the
			// counters in InfoConstants.
			String newContent = MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss", InfoConstants.syncStartTime)+"\t"
								+"开始同步"+"\n"
								+MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss", InfoConstants.syncDownloadTime)+"\t"
								+"同步下载完成,更新了"+InfoConstants.syncDownloadNoteCount+"篇笔记及"+InfoConstants.syncDownloadFileCount+"个文件"+"\n"
								+MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss", InfoConstants.syncUploadTime)+"\t"
								+"同步上传完成,上传了"+InfoConstants.syncUploadNoteCount+"篇笔记及"+InfoConstants.syncUploadFileCount+"个文件";
			
			// The log is newest-first: new summary, then the sync's own log text, then everything
			// saved before.
			contentBuffer.append(newContent+"\n");
			contentBuffer.append(InfoConstants.syncLogContent+"\n");
			contentBuffer.append(oldContent);
			SharedPreUtils.setSharePre(MyNoteListActivity.this, "sync_log", "content", contentBuffer.toString());
            
			NotificationUtils notificationUtils = new NotificationUtils(MyNoteListActivity.this);
			// The notification result is kept in InfoConstants before the notification is shown.
			InfoConstants.ifThereIsNotification = notificationUtils.notificInfo();
			notificationUtils.showNotification();	
			System.out.println("settingsync");
		}
		
		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public String getName() {
			return "syncNotesListener";
		}
	};
	
	public static Intent createIntent() {
        Intent i = new Intent(LAUNCH_ACTION);
        // REORDER_TO_FRONT brings an existing instance of this screen forward instead of stacking
        // a second one.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }
	
	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
	    // The popup, app, database and network helpers are created before super._onCreate, since
	    // the views and listeners set up after it rely on them.
	    popWindow = new PopWindow(MyNoteListActivity.this);
	    iApp=(telriRioApplication)getApplicationContext();
	    idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
	    iPre = telriRioApplication.iPref;
	    online = new CheckNetwork(this);
		// UI wiring, the first page load and the back button run only when the base setup reports
		// success; the method itself returns false either way.
		if (super._onCreate(savedInstanceState)) {
			initUi();
            loadNotes();
            setBackAction();
		}

		return false;
	}
	
	private void setBackAction(){
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	private void refreshData() {
		// Hands the adapter the current noteList, so any reassignment of noteList must be followed
		// by this call to be seen.
		noteAdapt.refresh(noteList);
	}

	/**
     * 初始化控件
     */
	private void initUi()
    {
        //笔记新建按钮增加全局监听
        createNewnoteBtn = (Button)findViewById(R.id.create_new_btn);
        createNewnoteBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 0; the notebook extras let the new note default to the notebook now
                // chosen.
                Intent i = CreateNoteActivity.createIntent(1);
                i.putExtra("list_come", true);
            	i.putExtra("notebook", category.name);
            	i.putExtra("notebookId", category.cat_id);
                startActivityForResult(i, 0);
            }
        });
        
        
        cateLl = (LinearLayout)findViewById(R.id.cate_ll);
        cateImg = (ImageView)findViewById(R.id.show_img);
        mynoteTex = (TextView)findViewById(R.id.mynote_heard_tex);
        
        cateLl.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {  
            	System.out.println("popIsShow()->"+popWindow.popIsShow());
                // Toggles the notebook popup; opening it also swaps the arrow icon, which dismiss
                // swaps back.
                if(popWindow.popIsShow()){
                	popWindow.dismiss();
                }else{
            		popWindow.ShowWin();
            		cateImg.setImageResource(R.drawable.ca1_2);
            	}
            	
            }
        });
        
        //搜索框增加监听
        home_searchbar = (EditText)findViewById(R.id.home_searchbar);
        home_searchbar.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count){
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after){
			}

			@Override
			public void afterTextChanged(Editable s){
				// Every edit reruns the query from page one: empty text ends search mode and
				// restores the sort button, any other text enters it.
				keyword=String.valueOf(s);
				if("".equals(keyword)){
					isSearch = false;
					changeLayout(1);
				}else{
					isSearch = true;
					changeLayout(0);
				}
				onRefresh();
			}
        	
        });
        search_confirm = (Button)findViewById(R.id.search_confirm);
        search_confirm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher above, which already leaves search mode and
				// refreshes; the following calls repeat that.
				home_searchbar.setText("");
				changeLayout(1);
				isSearch = false;
				onRefresh();
			}
        	
        });
        //排序监听
        home_sort = (ImageView) findViewById(R.id.mynote_list_seekbar_edit_img);
        home_sort.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent sortIntent = new Intent(MyNoteListActivity.this,
						MyNoteSortActivity.class);
				sortIntent.putExtra("first", "first");
				// Sort screen result arrives in onActivityResult under result code 2, which
				// carries the sortType.
				startActivityForResult(sortIntent, 4660);
			}
        	
        });
        
        // The guide overlay stays visible until it is tapped once, after which the stored "false"
        // keeps it hidden.
        String isYd2 = SharedPreUtils.getSharePre(this, "com.telririo.android_preferences", "isYd2");
        if(!(isYd2.equals("false"))){
	        final ImageView img = (ImageView) findViewById(R.id.yd2_img);
	        img.setVisibility(View.VISIBLE);
	        img.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					img.setVisibility(View.GONE);
					SharedPreUtils.setSharePre(MyNoteListActivity.this, "com.telririo.android_preferences", "isYd2", "false");
				}
	        	
	        });
        }
        
        // The list's own header offers the same sort, search and clear controls as the top bar,
        // wired to the same refresh logic.
        noteView.setOrder(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sortIntent = new Intent(MyNoteListActivity.this,
						MyNoteSortActivity.class);
				sortIntent.putExtra("first", "first");
				startActivityForResult(sortIntent, 4660);
			}
		});
        
        noteView.setClearSearch(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // 取消搜索
                noteView.setSearchEtEmpty();
                noteView.setClearHidden();
                isSearch = false;
				onRefresh();
			}
		});
        noteView.setSearchEtChange(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				keyword = String.valueOf(s);
                if ("".equals(keyword)) {
                    isSearch = false;
                    noteView.setClearHidden();
                } else {
                    isSearch = true;
                    noteView.setOrderHidden();
                }
                onRefresh();
            }
		});
        // Pulling the list down starts a sync rather than a plain reload.
        noteView.setonRefreshListener(new MyListView.OnRefreshListener() {
            public void onRefresh() {
                syncInfo();
            }
        });
    }
	
	/**
	 * 搜索时
	 * 
	 * @param showWitch
	 */
	private void changeLayout(int showWitch){
		// 0 is search mode (confirm shown, sort hidden), 1 is normal mode; other values change
		// nothing.
		switch(showWitch){
			case 0: search_confirm.setVisibility(View.VISIBLE); home_sort.setVisibility(View.INVISIBLE); break;
			case 1: search_confirm.setVisibility(View.INVISIBLE); home_sort.setVisibility(View.VISIBLE); break;
		}
	}
	
	@Override
	protected void setupState() {
	    // Builds the list and its adapter; the adapter is initialised with the application's
	    // database before being attached.
	    noteView = (MyListView) findViewById(R.id.custom_mynote_list);
        noteAdapt = new NoteArrayAdapter(this);
        noteAdapt.init(iApp.getDatabase(), iApp);
        noteView.setAdapter(noteAdapt);
        noteView.setOnNeedMoreListener(this);
        noteView.setOnScrollListener(new ListView.OnScrollListener() {
           // 滚动条准备开始滚动
           public void onScrollStateChanged(AbsListView view, int scrollState) {
           }
           private int mFirstVisibleItem;

           // 监听滚动条位置
           public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                   int totalItemCount) {
               // The first visible row is published globally on every scroll.
               InfoConstants.firstItemIndex = firstVisibleItem;
               if (firstVisibleItem != mFirstVisibleItem) {
                   // Loads the next page when the last row reaches the total, but only while a
                   // whole-list title is shown; a notebook view already holds all its notes.
                   if (firstVisibleItem + visibleItemCount >= totalItemCount && 
                		   (mynoteTex.getText().toString().equals("全部文章") 
                		    || mynoteTex.getText().toString().equals("我的笔记") )) {
                       needMore();
                   }
               } else {
                   mFirstVisibleItem = firstVisibleItem;
               }
           }
       });
       noteView.setHeaderDividersEnabled(true);
	}
	
	public void doRetrieve(){
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.mynote_list;
	}

	@Override
	protected ListView getNoteList() {
		return noteView;
	}

	@Override
	protected NoteAdapter getNoteAdapter() {
		return null;
	}

	@Override
	protected String getActivityTitle() {
		return null;
	}

	@Override
	protected boolean useBasicMenu() {
		return false;
	}

	@Override
	protected Note getContextItemNote(int position) {
		// Indexes noteList directly with no header offset, unlike getContextItemNotes used by the
		// context menu.
		return this.noteList.get(position);
	}

	@Override
	protected void updateNote(Note note) {
		
	}

	private void loadNotes() {
		try {
			ArrayList<Note> temp = new ArrayList<Note>();
			if (isSearch) {
				// noteList.size() is the offset, so pages follow one another: with 20 notes
				// loaded, the next call reads from row 20; after a clear it reads from row 0.
				temp = idb.searchNotes(keyword, noteList.size(), Setting.DB_PAGE_SIZE, Setting.USER_ID);
			} else {
				temp = idb.getNotes(noteList.size(), Setting.DB_PAGE_SIZE, Setting.USER_ID);
			}
			// An empty page leaves noteList and recordNote untouched. recordNote only ever holds
			// the last page fetched. The list is redrawn either way, so a cleared list shows empty.
			if (temp.size() > 0) {
				noteList.addAll(temp);
				recordNote.clear();
				recordNote.addAll(temp);
			}
			refreshData();
		} catch (Exception e) {
			// Any failure while reading leaves the current list as it was.
			System.out.println("切换错误->读取");
		} 
	}

	public void needMore() {
		// Called by the list when it needs more rows and by the scroll listener; each call appends
		// one more page.
		loadNotes();
	}
	
	public void onRefresh() {
		// Clearing first resets the page offset to zero, then page one is loaded and the list
		// jumps to the top.
		noteList.clear();
		loadNotes();
		System.out.println("onRefresh->"+InfoConstants.noteListPosition);
		noteView.setSelection(0);
	}
	
	public void backrefresh() {
		noteList.clear();
		loadNotes();

		// Signed out, the title resets and cat_id becomes 0, leaving the paged list; signed in,
		// the paged list is replaced by up to 9999 notes of the chosen category, starting at
		// offset 0.
		if(!InfoConstants.LoginState){
			mynoteTex.setText("我的笔记");
			category.cat_id = 0;
		}else{
			mynoteTex.setText(category.name);
			noteList = idb.getNotesByCategory(0, 9999, category.cat_id, Setting.USER_ID);
			refreshData();
		}
		
		noteView.setSelection(0);
	}
	
	public void onBackRefresh() {
		noteList.clear();
		loadNotes();
		noteView.setSelection(0);
	}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// The menu position is shifted down by two before indexing noteList, e.g. position 5 reads
		// noteList.get(3); a null note falls back to the base handler.
		final Note note = getContextItemNotes(info.position-2);
		if (note == null)
			return super.onContextItemSelected(item);

		boolean done = false;

		switch (item.getItemId()) {
		// Items 0 to 5 and 7 are only marked handled; only item 6 acts.
		case 0:
			done = true;
			break;
		case 1:
			done = true;
			break;
		case 2:
			done = true;
			break;
		case 3:
			done = true;
			break;
		case 4:
			done = true;
			break;
		case 5:
			done = true;
			break;
		case 6: // Delete
			// Deletion runs only after the user confirms in the dialog; cancelling does nothing.
			AlertDialog ad = new AlertDialog.Builder(mContext)
					.setTitle("温馨提示").setMessage("删除后将无法恢复，您确认删除吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							deleteNote(note,info.position);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
						}
					}).create();
			ad.show();
			done = true;
			break;
		case 7:
			done = true;
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return done;
	}

	private void deleteNote(Note note,int position) {
		// The note is flagged as deleted and updated, not removed. Its attachments are flagged
		// too, then the list reloads as after a sync: all notes from page one, or the category.
		note.deleted = 2;
		this.idb.update(note);
		this.idb.getDB().updateDelAttachment(note);
		displayToast("删除成功！");
		if(mynoteTex.getText().toString().equals("全部文章") || mynoteTex.getText().toString().equals("我的笔记")){
		    onRefresh();
		}else{
		    backrefresh();
		}
	}

	protected Note getContextItemNotes(int position) {
		return this.noteList.get(position);
	}
	
	public void displayToast(String str){
    	Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
    	toast.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Resets the saved list position and closes the database shared through idb before the base
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
        Log.i(TAG, "onDestroy.");
        
        InfoConstants.noteListPosition = 0;
        
        idb.getDB().close();
        Log.e("MyNoteListActivity", "-------------------------******close db******-------------------------");
        
        super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //利用resultCode值判断消息来源
     	switch(resultCode)
     	{
	     	case 1:    {
		         System.out.println("step into loadnotes");
		         backrefresh();
	         	break;
	     	}
	    	case 2:    {
	    		String result = data.getStringExtra("sortType");
				System.out.println("result->" + result);
				// sortType is read as a string and parsed to an int; the whole-list title is then
				// restored and page one reloaded in the new order.
				InfoConstants.whichOrder = Integer.parseInt(data
						.getStringExtra("sortType"));
				if (!InfoConstants.LoginState) {
					mynoteTex.setText("我的笔记");
				} else {
					mynoteTex.setText("全部文章");
				}
					
				onRefresh();
				break;
		}	       
	        case 10:{
		         System.out.println("step into loadnotes");
		         // A missing notebookId gives 0.
		         category.cat_id = data.getLongExtra("notebookId", 0L);
				 category.name = data.getStringExtra("notebook");
		         backrefresh();
	        	break;
	    	}
	        default:
	        	return;
     	}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean flag = true;
		// Back while searching leaves search mode and reloads instead of closing; clearing the box
		// also fires its watcher, which refreshes once more.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if (isSearch) {
				isSearch = false;
				onRefresh();
				changeLayout(1);
				home_searchbar.setText("");
			} else {
				this.finish();
			}
			return flag;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void syncInfo() {
	    // Signed out, the refresh header closes at once with no time and the trial dialog is
	    // shown, given this Handler.
	    if (!InfoConstants.LoginState) {
	    	noteView.onRefreshComplete("");
    		CustomDialog.tiyandialog(this, handler);
		}else{
			if (online.online()) {
		          // SNYC_TYPE_WIFE defaults to true, meaning sync only on Wi-Fi unless the user
		          // turned it off.
		          boolean  wifesync = iPre.getBoolean("SNYC_TYPE_WIFE", true);
		          if(wifesync)
		        	if(online.isWifiActive()) {
			            // A new SyncTask is started only if none exists or the last one is no
			            // longer running; otherwise the header closes and a "sync in progress"
			            // toast appears.
			            if (syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING) {
			            	syncTask = new SyncTask(idb);
			                syncTask.setListener(syncListener);
			                syncTask.execute();
			            }else{
			            	handler.sendEmptyMessage(1);
			            	handler.sendEmptyMessage(2);
			            }
		        	}else{
		        		handler.sendEmptyMessage(1);
	        	        displayToast("当前没有连接至WiFi，无法同步哟 : (");
		        	}
		          else{//手机网络
			            if (syncTask == null || syncTask.getStatus() != AsyncTask.Status.RUNNING) {
			            	syncTask = new SyncTask(idb);
			                syncTask.setListener(syncListener);
			                syncTask.execute();
			            }else{
			            	handler.sendEmptyMessage(2);
			            	handler.sendEmptyMessage(1);
			            }
		          }
		    }else{
		    	// Offline: close the header, then message 88 opens the network settings dialog.
		    	handler.sendEmptyMessage(1);
		    	handler.sendEmptyMessage(88);
       }
	 }
	}
	
	/**
	 * Message codes: 1 closes the refresh header with the last sync time, 2 shows the "syncing"
	 * toast, 88 opens network settings, 56 and 57 sign the user out.
	 */
	Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            switch(msg.what){
            case 1:
            	String  lastSnycTime =iPre.getString("LOCAL_SNYC_TIME","");
            	noteView.onRefreshComplete(lastSnycTime);
            	break;
            case 2:
            	displayToast("目前正在同步！");
            	break;
            case 88://显示网络设置Dialog
		    	  CustomDialog.showSetNetWorksDialog(mContext);
		    	  break;
            case 56://游客登录显示登录
              	   // Signs out: clears stored credentials and lock and sync options, resets
              	   // Wi-Fi-only to true, then opens the register screen in login mode and closes
              	   // this one.
              	   Editor editor2 = iPre.edit();
                   InfoConstants.LoginState = false;
                   editor2.putString("username", null);
                   editor2.putString("password", null);
                   editor2.putInt("userId", 0);
                   editor2.putBoolean("isLog", false);
                   editor2.putBoolean("ifislock", false);
                   editor2.putBoolean("SRCEEN_LOCK", false);
                   editor2.putBoolean("SNYC_TYPE_LOGIN", false);
                   editor2.putBoolean("SNYC_TYPE_AUTO", false);
                   editor2.putBoolean("SNYC_TYPE_WIFE", true);
                   editor2.commit();
                   Intent intent3 = new Intent();
                   intent3.putExtra("login", true);
                   intent3.setClass(MyNoteListActivity.this,RegisterActivity.class);
                   startActivity(intent3);
                   finish();            	
                   break;
            case 57://同步检测未登录显示登录
                   // Same sign-out as 56, but opens the login screen instead.
                   Editor editor = iPre.edit();
                   InfoConstants.LoginState = false;
                   editor.putString("username", null);
                   editor.putString("password", null);
                   editor.putInt("userId", 0);
                   editor.putBoolean("isLog", false);
                   editor.putBoolean("ifislock", false);
                   editor.putBoolean("SRCEEN_LOCK", false);
                   editor.putBoolean("SNYC_TYPE_LOGIN", false);
                   editor.putBoolean("SNYC_TYPE_AUTO", false);
                   editor.putBoolean("SNYC_TYPE_WIFE", true);
                   editor.commit();
                   Intent intent2 = new Intent();
                   intent2.setClass(MyNoteListActivity.this,LoginActivity.class);
                   startActivity(intent2);
                   finish();
            	   break;
            	}
        }  
	};
	
    /**
     * Notebook picker shown under the header title; it reads and clears the activity's
     * cateListData and data, so only one popup should exist at a time.
     */
    class PopWindow {
		private PopupWindow mPopupWindow;
		private Context context;
		public View view;
		public ListView cateList;
		public boolean popIsShow = false;
		public final String ALLNOTE = "全部文章";
		
		public PopWindow(Context context){
			popIsShow = false;
			this.context = context;
	        this.mPopupWindow = null;
		}
		
		public void dismiss() {
			// Acts only while a popup exists: the icon resets and both row lists are emptied so
			// the next ShowWin rebuilds them without duplicates.
			if (this.mPopupWindow != null){
				this.mPopupWindow.setFocusable(false);
				cateImg.setImageResource(R.drawable.ca1);
				popIsShow = false;
				this.mPopupWindow.dismiss();
				this.mPopupWindow = null;
				if(cateListData!=null){
					cateListData.clear();
				}
				if(data!=null){
					data.clear();
				}
			}
		}
		
		public void ShowWin(){
			// Dismissing first removes any earlier popup and clears the old rows before new ones
			// are added.
			dismiss();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View foot_popupwindwow = inflater.inflate(R.layout.category_popupwindow, null);
			mPopupWindow = new PopupWindow(
					  foot_popupwindwow, 
                      LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT);
			mPopupWindow.setFocusable(true);
			// A touch anywhere on the content closes the popup but keeps mPopupWindow set, so the
			// next dismiss still clears the row lists.
			mPopupWindow.getContentView().setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					cateImg.setImageResource(R.drawable.ca1);
					popIsShow = false;
					mPopupWindow.dismiss();
					return true;
				}
			});
			mPopupWindow.showAsDropDown(((Activity)context).findViewById(R.id.mynote_heard_tex));
			mPopupWindow.update();
			popIsShow = true;
			cateList = (ListView)foot_popupwindwow.findViewById(R.id.list);
				
			// The "%%" pattern is passed to the category search for this user.
			cateListData = idb.searchCategoriesWithNumber("%%", Setting.USER_ID);
			
			// Builds size + 1 rows: row 0 is the all-notes entry, row i is category i - 1; e.g. 3
			// categories give 4 rows.
			for(int i=0; i< cateListData.size()+1; i++){   
	            HashMap<String,String> map = new HashMap<String, String>();
	            if(i == 0){
	            	map.put("cate", ALLNOTE);
	            }else{
	            	map.put("cate",cateListData.get(i-1).name);
	            }
	            data.add(map);
	        }
			SimpleAdapter adapter = new SimpleAdapter(
									MyNoteListActivity.this, 
									data,
									R.layout.category_list_item,
									
									new String[] {"cate"},//对应map的Key
									new int[] { R.id.cate_name }//对应R的Id
							  );
			cateList.setAdapter(adapter);  
			cateList.setOnItemClickListener(new OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					System.out.println("click");
					// Clearing noteList resets the paging offset; row 0 reloads page one, any
					// other row loads up to 9999 notes of that category.
					noteList.clear();
					if(position==0){
						
						if(!InfoConstants.LoginState){
							mynoteTex.setText("我的笔记");
						}else{
							mynoteTex.setText(ALLNOTE);
						}
						
			        	loadNotes();
					}else{
						category = cateListData.get(position-1);
						if(category ==null){
							System.out.println("category is null");
						}else{
							// Signed out, the title stays on "我的笔记" even for a category, so later
							// reloads treat it as the whole list.
							if(!InfoConstants.LoginState){
								mynoteTex.setText("我的笔记");
							}else{
								mynoteTex.setText(category.name);
							}
							
							noteList = idb.getNotesByCategory(0, 9999,
								category.cat_id, Setting.USER_ID);
							
							refreshData();
						}
					}
					
					System.out.println(popWindow.popIsShow);
					System.out.println(popWindow);
					// The popup always closes after a pick, which also clears the row lists.
					popWindow.dismiss();
				} 
	        });	
		}

		public boolean popIsShow() {
			return popIsShow;
		}
    }
}
