/*
 * Lists notes shared with the current user; it is shown as the content page inside
 * FriendShareGroup or swapped in by FriendShareTitle. A worker thread calls the Agent for page 1
 * with 40 items, using Setting.USER_ID and the session key. It parses the response into
 * noteListInfo and posts a result code to handler, which fills the list on the main thread.
 * Tapping a row opens OtherNoteContentAct for result with the row list and the tapped position.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telririo.data.NoteListInfo;
import com.telririo.data.Setting;
import com.telririo.network.Agent;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.ui.adapter.SearchNoteAdapter;
import com.telririo.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class FriendShareAct extends Activity {
	private Agent webAgent = null;
	private NoteListInfo noteListInfo = null;
	private ListView listview;
	private ProgressDialog progressDialog = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private telriRioApplication iApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_share_list);
		listview=(ListView)findViewById(R.id.list);
		iApp = (telriRioApplication)getApplicationContext();
		// Registered in the search-list slot, so the open-note screen's home button finishes this
		// activity too.
		iApp.setSearchListAct(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");
		AsyncGetData();
		setEvents();
	}
	
	/**
	 * Code 0 means success, 2 a null response and 3 an HttpException. Each case dismisses the
	 * progress dialog before acting.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:{
				progressDialog.dismiss();
				setListContent(noteListInfo);
				break;
			}			
			case 1:{
				progressDialog.dismiss();
				Toast.makeText(FriendShareAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
			case 2:{
				progressDialog.dismiss();
				Toast.makeText(FriendShareAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
			case 3:{
				progressDialog.dismiss();
				Toast.makeText(FriendShareAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
			}
		}
	};
	
	private void setEvents() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(FriendShareAct.this,OtherNoteContentAct.class);
				intent.putExtra("data", data);
				intent.putExtra("position", position);
				// Started for result with request code 1.
				FriendShareAct.this.startActivityForResult(intent, 1);
			}
		});
		
	}
	
	/**
	 * The dialog is shown on the main thread before the worker thread starts. It is dismissed only
	 * when handler receives a code.
	 */
	private void AsyncGetData(){
		progressDialog.show();
		new Thread(new Runnable(){
			@Override
			public void run() {
				getData();
			}
		}).start();		
	}
	
	/**
	 * SKEY is filled lazily and held in a static field, so whichever screen loads first sets it
	 * for the others. The request uses the logged-in user's id, page 1, 40 items and the key.
	 */
	private void getData(){
		System.out.println("userId->"+Setting.USER_ID);
		System.out.println("SKEY->"+(Setting.SKEY != null ? "set" : "null"));
		webAgent = new Agent();
		try{
			if(Setting.SKEY == null){
				Setting.SKEY = webAgent.getSkey();
			}
			Response res = webAgent.queryShareNoteList(Setting.USER_ID, 1, 40, Setting.SKEY);
			if(res != null){
				Document doc = res.asDocument();
				noteListInfo = NoteListInfo.parseDataFromDoc(doc);
				handler.sendEmptyMessage(0);
			}else{
				handler.sendEmptyMessage(2);
			}
		}catch(HttpException e){
			e.printStackTrace();
			System.out.println("error");
			handler.sendEmptyMessage(3);
		}		
	}
	/**
	 * Same row mapping as the open-note list: the thumbnail or "none" under "img", update_time
	 * formatted as yyyy-MM-dd under "time", and the comment and attachment counts under "sm1" and
	 * "sm3".
	 */
	private void setListContent(NoteListInfo noteListInfo){
		if(noteListInfo != null){
			int noteCount = noteListInfo.richNotes.size();
			if(noteCount == 0){
				// The empty-list notice is built on the hosting activity returned by getParent,
				// not on this embedded page.
				new AlertDialog.Builder(FriendShareAct.this.getParent())
				.setTitle("温馨提示")
				.setMessage("这里空空如也！要不看看别处？").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								
							}
						}).create().show();
			}
			for(int i=0; i<noteCount; i++){
				HashMap<String, Object> map = new HashMap<String, Object>();
		        map.put("title", noteListInfo.richNotes.get(i).getNote().title);
		        map.put("dis", noteListInfo.richNotes.get(i).getNote().description);
		        map.put("time", MyUtils.dateFormat("yyyy-MM-dd", noteListInfo.richNotes.get(i).getNote().update_time));
		        map.put("noteId", noteListInfo.richNotes.get(i).getNote().note_id);
		        if(noteListInfo.richNotes.get(i).getNote().thumbnail != null && !noteListInfo.richNotes.get(i).getNote().thumbnail.equals("")){
		        	map.put("img", noteListInfo.richNotes.get(i).getNote().thumbnail);
		        }else{
		        	map.put("img", "none");
		        }
		        map.put("sm1", noteListInfo.richNotes.get(i).getNote().comment_count);
		        map.put("sm3", noteListInfo.richNotes.get(i).getNote().attachment_count);
		        data.add(map) ;
			}
			SearchNoteAdapter adapter = new SearchNoteAdapter(this, data);
            listview.setAdapter(adapter);
		}else{
			return;
		}
	}
}
