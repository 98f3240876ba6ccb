/*
 * Shows the open notes of the user whose id arrives as the "user_id" string extra. onCreate wires
 * the buttons, shows a progress dialog and starts a worker thread. getData fetches page 1 with 40
 * items from the Agent, parses it into noteListInfo and posts a code to handler, which on the main
 * thread dismisses the dialog and either fills the list or shows a toast. Tapping a row opens
 * OtherNoteContentAct with the whole row list and the tapped position. The home button and result
 * code 100 let this screen close itself and the other friend screens kept by the application
 * object.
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

public class FriendOpenNoteAct extends Activity{
	private Agent webAgent = null;
	private NoteListInfo noteListInfo = null;
	private ProgressDialog progressDialog = null;
	/**
	 * One map per note row. setListContent builds the rows, which are handed both to the adapter
	 * and, as a whole list, to the detail screen; rows are only appended here.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	private telriRioApplication iApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_open_note);
		iApp = (telriRioApplication)getApplicationContext();
		// Registering with the application object lets other screens close this one through
		// removeAllOfFriendList.
		iApp.setFriendActList(this);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				FriendOpenNoteAct.this.finish();
			}
		});
		findViewById(R.id.back_home_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 100 is the same code this class reacts to in onActivityResult, where it
				// finishes itself and passes 100 on to its own caller.
				setResult(100);
				// Each tracked screen is finished and its slot set to null, so a later press skips
				// slots that are already empty.
				if(iApp.getFriendAct() != null){
					iApp.getFriendAct().finish();
					iApp.setFriendAct(null);
				}
				if(iApp.getOtherNoteAct() != null){
					iApp.getOtherNoteAct().finish();
					iApp.setOtherNoteAct(null);
				}
				if(iApp.getSearchListAct() != null){
					iApp.getSearchListAct().finish();
					iApp.setSearchListAct(null);
				}
				iApp.removeAllOfFriendList();
				FriendOpenNoteAct.this.finish();
			}
		});
		// listview must be assigned before setEvents attaches the item listener to it.
		listview=(ListView)findViewById(R.id.list);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");
		// The list has no adapter until setListContent runs on the main thread, so no row can be
		// tapped before the data exists.
		AsyncGetData();
		setEvents();
		
	}
	
	/**
	 * Created on the main thread, so its callbacks may touch views. Code 0 means noteListInfo was
	 * parsed, 2 means a null response and 3 means an HttpException. Every case dismisses the
	 * progress dialog first.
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
				Toast.makeText(FriendOpenNoteAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
			case 2:{
				progressDialog.dismiss();
				Toast.makeText(FriendOpenNoteAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
			case 3:{
				progressDialog.dismiss();
				Toast.makeText(FriendOpenNoteAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
			}
		}
	};
	
	
	/**
	 * data is put into the intent when the row is tapped, so the detail screen receives the rows
	 * as they stand at that moment.
	 */
	private void setEvents() {
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(FriendOpenNoteAct.this,OtherNoteContentAct.class);
				intent.putExtra("data", data);
				intent.putExtra("position", position);
				startActivity (intent);

			}
		});
		
	}
	
	/**
	 * The network call runs off the main thread, and getData reports back only through handler
	 * messages.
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
	 * Runs on the worker thread. The session key is fetched only when Setting.SKEY is null and is
	 * kept in that static field for later calls. Then the first page of 40 items is requested for
	 * the given user.
	 */
	private void getData(){
		System.out.println("userId->"+Setting.USER_ID);
		System.out.println("SKEY->"+(Setting.SKEY != null ? "set" : "null"));
		webAgent = new Agent();
		try{
			if(Setting.SKEY == null){
				Setting.SKEY = webAgent.getSkey();
			}
			// The "user_id" extra is a string and is parsed to int here.
			Response res = webAgent.queryUserOpenNoteList(Integer.parseInt(getIntent().getStringExtra("user_id")),1, 40);
			if(res != null){
				Document doc = res.asDocument();
				noteListInfo = NoteListInfo.parseDataFromDoc(doc);
				// The message is sent after noteListInfo is assigned, so case 0 in handler reads
				// the parsed value.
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
	 * Builds one map per note. "img" holds the thumbnail, or "none" when it is null or empty.
	 * "time" is update_time formatted as yyyy-MM-dd, and "sm1" and "sm3" carry the comment and
	 * attachment counts for the adapter. With zero notes a notice dialog appears and an adapter
	 * over data is still set. A null argument does nothing.
	 */
	private void setListContent(NoteListInfo noteListInfo){
		if(noteListInfo != null){
			int noteCount = noteListInfo.richNotes.size();
			if(noteCount == 0){
				new AlertDialog.Builder(this)
				.setTitle("温馨提示")
				.setMessage("这里空空如也！要不看看别处？").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).create().show();
			}
			System.out.println("noteCount->"+noteCount);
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
	
	private ListView listview;

	/**
	 * When a child returns 100, this screen finishes and hands 100 to its own caller, so the home
	 * request passes on down the stack.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 100){
			setResult(100);
			this.finish();
		}
	}
}
