/*
 * Shows locally stored shared notes as a list, with up to three of them moved into a header
 * flipper that advances every four seconds and follows horizontal swipes. Loading reads the
 * database on the calling thread, then a background thread pages notes from the network into the
 * database and reads it again. Each read posts message 2 or 4 to mHandler, which rebuilds
 * specialData and data and rebinds the list; failures post 3 for a toast, and 99 shows the
 * progress dialog. currentPage is shared by the swipe handler, the timer messages and the flipper
 * click listener, and it also selects one of three indicator images.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.telririo.data.Note;
import com.telririo.data.NoteListInfo;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.ui.BlackHorseListView;
import com.telririo.ui.adapter.SearchNoteAdapter;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;

public class BlackHorseAct extends Activity implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private BlackHorseListView myListView;

	private ProgressDialog progressDialog = null;

	private Agent webAgent = null;

	private telriRioApplication iApp = null;

	private DatabaseRobot idb;

	private NoteListInfo noteListInfo = null;
	
	/**
	 * Holds at most three notes for the flipper; getLocalData clears and refills it on every load.
	 */
	private ArrayList<Note> specialRichNote = new ArrayList<Note>();
	
	//或去本地的所有分享
	private ArrayList<Note> allLocalNote = new ArrayList<Note>();
	

	private SearchNoteAdapter adapter = null;
	
	/**
	 * Row maps for the list; it is refilled in place because the adapter is built over this same
	 * list object, and the whole list is passed to the detail activity on a row click.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Row maps for the flipper notes, in the same order as specialRichNote, so flipper page i
	 * opens entry i.
	 */
	private ArrayList<HashMap<String, Object>> specialData = new ArrayList<HashMap<String, Object>>();

	private CheckNetwork online = null;

	private Timer mTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.blackhorse);

		idb = new DatabaseRobot(telriRioDatabase.getInstance(BlackHorseAct.this));
		iApp = (telriRioApplication) getApplicationContext();
		webAgent = iApp.agent;
		online = new CheckNetwork(BlackHorseAct.this);
		initUi();
		
		// setupState must run after iApp is set, because the adapter is built from it.
		setupState();
		
		mGestureDetector = new GestureDetector(this);
			    
		mTimer = new Timer();
		


		myListView.setViewFlipperListener(BlackHorseAct.this, clickListener);
		
		// The flipper starts on page 0, so its indicator is marked selected.
		displayRatio_selelct(currentPage);
		
		// 返回按钮
		findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						BlackHorseAct.this.finish();
					}
				});
		
		// The dialog must exist before AsyncGetData, because getLocalData calls isShowing on it to
		// choose between message 2 and message 4.
		progressDialog = new ProgressDialog(BlackHorseAct.this);
		progressDialog.setMessage("努力加载中…");
		AsyncGetData();
		
	}

    private void initUi(){
		
		myListView = (BlackHorseListView) findViewById(R.id.bk_list);

		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
			public void onItemClick(
					AdapterView<?> parent,
					View view,
					int position, long id) {
				Intent intent = new Intent(BlackHorseAct.this,BlackHorseNoteContentAct.class);
				intent.putExtra("data", data);
				// The list position minus two is used as the index into data, so the first two
				// positions do not map to data rows.
				intent.putExtra("position", position - 2);
				startActivity(intent);
			}
				});
		
		// 下拉刷新
		myListView.setonRefreshListener(new BlackHorseListView.OnRefreshListener() {
			public void onRefresh() {
				specialRichNote.clear();
				
				
					AsyncGetData();
			}
		});
	}

	protected void setupState(){
		adapter = new SearchNoteAdapter(iApp,data);
		myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mFirstVisibleItem;
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
				// Stores the first visible position in a static shared field that other code can
				// read.
				InfoConstants.firstItemIndex = firstVisibleItem;
				
				if(firstVisibleItem == mFirstVisibleItem) {
					mFirstVisibleItem = firstVisibleItem;
				}
			}

			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
			}
		});	
		
		myListView.setHeaderDividersEnabled(true);
	}

	// 手势判断
	private GestureDetector mGestureDetector;

	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;


	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	
	@Override
	public boolean onFling(MotionEvent e1,
			MotionEvent e2, float velocityX,
			float velocityY) {
		Log.e("view", "onFling");
			// A left swipe needs the start x to exceed the end x by more than 50, for example 300
			// down to 200 gives 100. With a minimum velocity of 0, any nonzero horizontal speed
			// passes. Setting showNext keeps the timer moving in the swiped direction.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				Log.e("fling", "left");
				showNextView();
				showNext = true;
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				Log.e("fling", "right");
				showPreviousView();
				showNext = false;
			}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1,
			MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A page opens only if a special note exists at its index; with two special notes, a
			// click on page 2 does nothing.
			switch (currentPage) {
			case 0:
				if(!specialRichNote.isEmpty()){
					if(specialRichNote.size() >= 1)
						judgeNoteUrlInfo(0);
				}
				break;
			case 1:
				if(!specialRichNote.isEmpty()){
					if(specialRichNote.size() >= 2)
						judgeNoteUrlInfo(1);
				}
				break;
			case 2:
				if(!specialRichNote.isEmpty()){
					if(specialRichNote.size() >= 3)
						judgeNoteUrlInfo(2);
				}
				
				break;
			}
		}
	};

	// 根据索引判断显示哪个活动
	private void judgeNoteUrlInfo(int index) {
		Intent intent = new Intent(this,BlackHorseNoteContentAct.class);
		// Flipper clicks pass specialData, the special notes, while list row clicks pass data.
		intent.putExtra("data", specialData);
		intent.putExtra("position", index);
		startActivity(intent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector calls onFling for swipes, and its return value reports whether the event
		// was consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	class MyTimerTask extends TimerTask { 
        public void run() { 
        	// Runs on the Timer thread, so it posts a message and the flip itself runs on the
        	// handler's thread.
        	mHandler.sendEmptyMessage(SHOW_NEXT);
        } 
	}
	
	private MyTimerTask mTimerTask;

	public void StartTimer() {
		// Loads can send message 2 or 4 more than once, so the earlier task is cancelled first to
		// avoid stacking extra flip cycles; the first flip comes after 4000 ms.
		if (mTimer != null) {
			if (mTimerTask != null)
				mTimerTask.cancel();
			mTimerTask = new MyTimerTask();
			mTimer.schedule(mTimerTask, 4000, 4000); // 每4秒切换一次
		}
	}
	
	
	private boolean showNext = true;
	private final int SHOW_NEXT = 9;
	public Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2://有本地及网络数据
				// Message 2 is sent when the dialog was showing, so it is dismissed here; message
				// 4 does the same redraw without a dialog.
				progressDialog.dismiss();
				
				refreshComplete();
				StartTimer();
				
					// The flipper data is rebuilt first, then the list rows, then the flipper
					// receives the notes.
					setSpecialContent();
					setListContent(allLocalNote);
					myListView.setSpecialContent(specialRichNote);
				
				break;
			case 3://没有连接服务器
				progressDialog.dismiss();
				Toast.makeText(BlackHorseAct.this, "暂时连不上服务器，请稍后再试！", 1000)
						.show();
				break;
			case 4://有本地数据
				refreshComplete();
				StartTimer();
				
					setSpecialContent();
					setListContent(allLocalNote);
					myListView.setSpecialContent(specialRichNote);
				
				break;
			case 99:
				progressDialog.show();
				break;
			case SHOW_NEXT:
				if(showNext){
					showNextView();
				} else {
					showPreviousView();
				}
				break;
			}
		}
	};
	
	private int currentPage = 0;
	
	private void showNextView(){
		myListView.setViewFlipperAnimNext(BlackHorseAct.this);
		// Wraps at the child count: with three pages, moving on from 2 makes 3, which becomes 0,
		// and indicator 2 is cleared while indicator 0 is selected.
		currentPage++;
		if(currentPage == myListView.getViewFlipperChildCount()) {
			displayRatio_normal(currentPage - 1);
			currentPage = 0;
			displayRatio_selelct(currentPage);
		}else {
			displayRatio_selelct(currentPage);
			displayRatio_normal(currentPage - 1);
		}
		Log.e("currentPage", currentPage+"");
	}
	
	private void showPreviousView(){
		// Going back from page 0 gives -1, which wraps to the child count minus one, for example 2
		// with three pages.
		displayRatio_selelct(currentPage);
		myListView.setViewFlipperAnimPrevious(BlackHorseAct.this);
		currentPage--;
		if(currentPage == -1) {
			displayRatio_normal(currentPage + 1);
			currentPage = myListView.getViewFlipperChildCount() - 1;
			displayRatio_selelct(currentPage);
		}else {
			displayRatio_selelct(currentPage);
			displayRatio_normal(currentPage + 1);
		}
		Log.e("currentPage", currentPage+"");
	}
	
	/**
	 * 设置比率: 被选要变
	 * @param id
	 */
	private void displayRatio_selelct(int id) {
		// Indexes a three-entry array, so id must be 0 to 2.
		int[] ids = {R.id.home_ratio_img_04, R.id.home_ratio_img_03, R.id.home_ratio_img_02};
		((ImageView) findViewById(ids[id])).setSelected(true);
	}
	
	/**
	 * 去除比率: 有可能被选变正常
	 * @param id
	 */
	private void displayRatio_normal(int id) {
		int[] ids = {R.id.home_ratio_img_04, R.id.home_ratio_img_03, R.id.home_ratio_img_02};
		((ImageView) findViewById(ids[id])).setSelected(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimerTask != null)
			mTimerTask.cancel();
	}
	
	private void refreshComplete() {
		// The formatted current time is passed to the list as its last-refresh text.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss");      
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		myListView.onRefreshComplete(str);
		
	}
	
	private void AsyncGetData() {
		// The local read runs first on the caller's thread so stored notes appear at once; the
		// network paging runs on a new thread.
		getLocalData();
		new Thread(new Runnable() {
			public void run() {
				getData();
			}
		}).start();
	}
	
	private void getLocalData(){
		System.out.println("getLocalData 绘制");
	allLocalNote = idb.queryShareNote();
	// Each load (local first, again after the fetch) refills the three special slots from scratch.
	specialRichNote.clear();
	
	// With five stored notes, notes 0 to 2 are moved into the flipper and the list keeps notes 3
	// and 4. With two notes, both go to the flipper and also stay in the list.
	if(allLocalNote.size() <= 3){
		
		for(int i =0;i<allLocalNote.size();i++){
			specialRichNote.add(allLocalNote.get(i));
		}
		
	}else{
		for(int i =0;i<3;i++){
			specialRichNote.add(allLocalNote.get(0));
			
			allLocalNote.remove(0);
		}
	}
	
	
	
					// Chooses the message from the dialog state, so only message 2 dismisses the
					// dialog.
					if (progressDialog.isShowing()) {
						mHandler.sendEmptyMessage(2);
					} else {
						mHandler.sendEmptyMessage(4);
					}

	}
	
	// 分页拉取网络数据直到没有新数据，然后重新绘制本地数据
	private void getData() {
		
		// Runs off the UI thread, so the dialog is shown through message 99.
		if (!progressDialog.isShowing()) {
			mHandler.sendEmptyMessage(99);
		}

		
		getNetworkData();
		if (noteListInfo != null) {
			// Paging keeps going until a page parses to zero notes, fails or stores nothing new.
			// Each fetch starts from the latest stored time, so notes inserted by the previous
			// page move the start forward.
			while(noteListInfo != null && noteListInfo.richNotes.size() != 0){
				getNetworkData();
			}
		}
		
		// Rereads the database so the redraw includes every page stored above.
		getLocalData();
		
	}

	private void getNetworkData() {
		
		System.out.println("getNetworkData 绘制");
		// Every failure path leaves this null, which ends the paging loop in getData.
		noteListInfo = null;
		
		try {
			// Asks for up to 50 notes starting at the latest stored time plus 1000.
			Response res = webAgent.queryBlackHorseNoteList(String.valueOf(idb.queryLastTime()+1000), 50);
			if (res != null) {
				Document doc = res.asDocument();
				noteListInfo = NoteListInfo.parseDataFromDoc(doc);
				int listSize = noteListInfo.richNotes.size();
				int added = 0;
				for (int i = 0; i < listSize; i++) {
					// insertShareNote returns -1 when a note is not stored; only the other results
					// are counted.
					if (idb.insertShareNote(noteListInfo.richNotes.get(i).getNote()) != -1)
						added++;
				}
				// 本页没有存入新笔记时最后时间不会前进，结束分页
				if (added == 0)
					noteListInfo = null;
				
			} else {
				// A null response shows the server error toast, and noteListInfo stays null.
				mHandler.sendEmptyMessage(3);
			}
		} catch (HttpException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(3);
		}
	}

	private void setNetworks() {
		// Offers to open the system wireless settings; the negative button only closes the dialog.
		new AlertDialog.Builder(BlackHorseAct.this).setTitle("无网络连接")
				.setMessage("是否进入网络配置界面?").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								startActivity(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS));
							}
						}).setNegativeButton("取消", null).create().show();
	}

	private void setListContent(ArrayList<Note> notes) {
		// A null list leaves the current rows and adapter unchanged.
		if (notes != null) {
			
			if (data != null) {
				data.clear();
			}
			for (int i = 0; i < notes.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", notes.get(i).title);
				map.put("dis", notes.get(i).description);
				
				map.put("time", MyUtils.dateFormat("yyyy-MM-dd", notes.get(i).update_time));
				
				map.put("noteId", notes.get(i).note_id);
				// A null or empty thumbnail is stored as "none" under "img".
				if (notes.get(i).thumbnail != null
						&& !notes.get(i).thumbnail.equals("")) {
						map.put("img", notes.get(i).thumbnail);
				} else {
					map.put("img", "none");
				}
				map.put("sm1", notes.get(i).comment_count);
				map.put("sm3", notes.get(i).attachment_count);
				data.add(map);
			}
			

			// The adapter wraps data, so notifying it and setting it again shows the refilled
			// rows.
			adapter.notifyDataSetChanged();
			myListView.setAdapter(adapter);
			
			
		}
	}
	
	private void setSpecialContent(){
		if (specialData != null) {
			specialData.clear();
		}
		// Uses the same keys and "none" fallback as setListContent, so the detail activity can
		// read both lists the same way.
		for (int i = 0; i < specialRichNote.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", specialRichNote.get(i).title);
			map.put("dis", specialRichNote.get(i).description);
			map.put("time", MyUtils.dateFormat("yyyy-MM-dd", specialRichNote.get(i).update_time));
			map.put("noteId", specialRichNote.get(i).note_id);
			if (specialRichNote.get(i).thumbnail != null
					&& !specialRichNote.get(i).thumbnail.equals("")) {
					map.put("img", specialRichNote.get(i).thumbnail);
			} else {
				map.put("img", "none");
			}
			map.put("sm1", specialRichNote.get(i).comment_count);
			map.put("sm3", specialRichNote.get(i).attachment_count);
			specialData.add(map);
		}
	}

}
