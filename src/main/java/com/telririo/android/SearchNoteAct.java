/*
 * Shows a list of notes fetched from the server, with four image tabs choosing which list to load.
 * onCreate registers the activity with the application, binds an adapter to the shared data list,
 * wires the tab, back and item-click listeners, then loads the newest notes. AsyncGetData shows a
 * progress dialog and runs getData on a new thread, which queries the Agent, parses the XML reply
 * into noteListInfo and posts a result code to handler. On the main thread, handler dismisses the
 * dialog and either refills data or clears it with a toast; codes 56 and 57 log out of Renren and
 * leave for registration or login.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.telririo.data.NoteListInfo;
import com.telririo.data.Setting;
import com.telririo.network.Agent;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.ui.adapter.SearchNoteAdapter;
import com.telririo.utils.CustomDialog;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;
import com.renren.api.connect.android.Renren;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class SearchNoteAct extends Activity {
	
	/**
	 * Tab images: bt1 to bt3 load the hot list of type LIKE, COMMENT or COLLECT and need a login,
	 * bt4 loads the newest notes without one.
	 */
	private ImageView bt1,bt2,bt3,bt4;
	private telriRioApplication iApp;
	private Agent webAgent = null;
	/**
	 * Written by the worker thread in getData and read by handler case 0; the message is sent only
	 * after the assignment, so case 0 sees that fetch's result.
	 */
	private NoteListInfo noteListInfo = null;
	private ListView listview;
	private ProgressDialog progressDialog = null;
	/**
	 * Backing list of the adapter; each map has the keys title, dis, time, noteId, img, sm1 and
	 * sm3, and the whole list is handed to the next screen on a row click.
	 */
	private ArrayList<HashMap<String,Object>> data = new ArrayList<HashMap<String,Object>>();
	private SearchNoteAdapter adapter = null;
	private SharedPreferences iPre;
	private Renren renren;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_note_list);
		iApp = (telriRioApplication) getApplicationContext();
		// Lets other screens reach this activity through getSearchListAct.
		iApp.setSearchListAct(SearchNoteAct.this);
		iPre = telriRioApplication.iPref;
		renren = new Renren("YOUR_RENREN_API_KEY", 
				"YOUR_RENREN_SECRET", 
				"YOUR_RENREN_APP_ID", SearchNoteAct.this);
		
		// Reuses the Agent built in the application's onCreate; it must be set before the first
		// fetch at the end of onCreate.
		webAgent = iApp.agent;
		listview = (ListView) findViewById(R.id.search_note_list);
		adapter = new SearchNoteAdapter(this, data);
		setTabSelect();
		setBackAction();
		setEvents();
		// Created before AsyncGetData, which calls show on it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");
		// Initial load uses dif 1, the newest-notes query, for which the type string is ignored.
		AsyncGetData("", 1);
	}
	
	private void setEvents(){
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SearchNoteAct.this, OtherNoteContentAct.class);
				// ArrayList and HashMap are Serializable, so the whole list travels with the
				// position and the next screen can index into it.
				intent.putExtra("data", data);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * dif picks the query: 0 is the hot list of the given type, 1 the newest notes. Views are
	 * touched only later, through handler.
	 */
	private void AsyncGetData(final String type, final int dif){
		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getData(type, dif);
			}			
		}).start();
	}
	
	/**
	 * Runs on the worker thread and must not touch views. It posts 0 on success, 2 when no
	 * response was produced (any dif other than 0 or 1 leaves res null, e.g. dif 5 gives code 2),
	 * and 3 on an HttpException.
	 */
	private void getData(String type, int dif){
		try {
			Response res = null;
			switch (dif) {
				case 0:
					res = webAgent.queryHotNoteList(Setting.USER_ID,
							webAgent.getSkey(), type);
					break;
				case 1:
					res = webAgent.queryNewNoteList(1, 40);
					break;
			}
			if(res != null){
				Document doc = res.asDocument();
				noteListInfo = NoteListInfo.parseDataFromDoc(doc);
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(2);
			}
		} catch (HttpException e) {
			e.printStackTrace();
			System.out.println("error");
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Built in a field initializer while the activity is constructed on the main thread, so
	 * handleMessage runs there and may update the list and dialog.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				// Emptied again here, so a result that arrives after another tab's shows alone.
				data.clear();
				adapter.notifyDataSetChanged();
				setListContent(noteListInfo);
				break;
			// Cases 1, 2 and 3 share one path: dismiss the dialog, show the connection toast and
			// empty the list.
			case 1:
				progressDialog.dismiss();
				Toast.makeText(SearchNoteAct.this, "暂时连不上服务器，请稍后再试！",
						1000).show();
				if (data != null) {
					data.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			case 2:
				progressDialog.dismiss();
				Toast.makeText(SearchNoteAct.this, "暂时连不上服务器，请稍后再试！",
						1000).show();
				if(data != null){
					data.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			case 3:
				progressDialog.dismiss();
				Toast.makeText(SearchNoteAct.this, "暂时连不上服务器，请稍后再试！",
						1000).show();
				if (data != null) {
					data.clear();
					adapter.notifyDataSetChanged();
				}
				break;
			case 56:// 人人网解绑后转到注册页
				// Passes an editor of the shared preferences to MainMenuActivity.quitbind; finish
				// drops this screen so back does not return to it.
				renren.logout(getApplicationContext());
				MainMenuActivity.quitbind(iPre.edit());
				Intent registerIntent = new Intent();
				registerIntent.putExtra("login", true);
				registerIntent.setClass(SearchNoteAct.this,
						RegisterActivity.class);
				startActivity(registerIntent);
				finish();
				break;
			case 57:// 人人网解绑后转到登录页
				renren.logout(getApplicationContext());
				MainMenuActivity.quitbind(iPre.edit());
				Intent loginIntent = new Intent();
				loginIntent.setClass(SearchNoteAct.this, LoginActivity.class);
				startActivity(loginIntent);
				finish();
				break;
			}
		}
	};
	
	private void setBackAction() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
	
	/**
	 * Turns each rich note into one row map; a null result leaves the list as case 0 left it,
	 * already empty.
	 */
	private void setListContent(NoteListInfo noteListInfo){
		if(noteListInfo != null){
			for (int i = 0; i < noteListInfo.richNotes.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("title", noteListInfo.richNotes.get(i).getNote().title);
				map.put("dis", noteListInfo.richNotes.get(i).getNote().description);
				map.put("time", MyUtils.dateFormat("yyyy-MM-dd", noteListInfo.richNotes.get(i).getNote().update_time));
				map.put("noteId", noteListInfo.richNotes.get(i).getNote().note_id);
				// A null or empty thumbnail is stored as "none", so the img key always holds a
				// string.
				if(noteListInfo.richNotes.get(i).getNote().thumbnail != null && 
						!noteListInfo.richNotes.get(i).getNote().thumbnail.equals("")){
					map.put("img", noteListInfo.richNotes.get(i).getNote().thumbnail);
				} else {
					map.put("img", "none");
				}
				map.put("sm1", noteListInfo.richNotes.get(i).getNote().comment_count);
				map.put("sm3", noteListInfo.richNotes.get(i).getNote().attachment_count);
				data.add(map);
				adapter.notifyDataSetChanged();
				// The adapter is attached to listview only here, so on the first load the list is
				// bound only once a result with at least one note arrives.
				listview.setAdapter(adapter);
			}
		}
	}
	
	private void setTabSelect(){
		bt1 = (ImageView)findViewById(R.id.bt1);
		bt2 = (ImageView)findViewById(R.id.bt2);
		bt3 = (ImageView)findViewById(R.id.bt3);
		bt4 = (ImageView)findViewById(R.id.bt4);
		bt1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Without a login, a dialog is shown with handler and nothing is fetched.
				if (!InfoConstants.LoginState) {
					CustomDialog.tiyandialog(SearchNoteAct.this, handler);
				} else {
					bt1.setImageResource(R.drawable.like_select);
					bt2.setImageResource(R.drawable.comment_normal);
					bt3.setImageResource(R.drawable.collect_normal);
					bt4.setImageResource(R.drawable.new_normal);
					// Clears the rows before the fetch so the previous tab's notes vanish while
					// loading.
					if (data != null) {
						data.clear();
						adapter.notifyDataSetChanged();
					}
					AsyncGetData("LIKE", 0);
				}
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				if (!InfoConstants.LoginState) {
					CustomDialog.tiyandialog(SearchNoteAct.this, handler);
				} else {
					bt1.setImageResource(R.drawable.like_normal);
					bt2.setImageResource(R.drawable.comment_select);
					bt3.setImageResource(R.drawable.collect_normal);
					bt4.setImageResource(R.drawable.new_normal);
					if (data != null) {
						data.clear();
						adapter.notifyDataSetChanged();
					}
					AsyncGetData("COMMENT", 0);
				}
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				if (!InfoConstants.LoginState) {
					CustomDialog.tiyandialog(SearchNoteAct.this, handler);
				} else {
					bt1.setImageResource(R.drawable.like_normal);
					bt2.setImageResource(R.drawable.comment_normal);
					bt3.setImageResource(R.drawable.collect_select);
					bt4.setImageResource(R.drawable.new_normal);
					if (data != null) {
						data.clear();
						adapter.notifyDataSetChanged();
					}
					AsyncGetData("COLLECT", 0);
				}
			}
		});
		// The newest-notes tab has no login check and repeats the query used in onCreate.
		bt4.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View view) {
				bt1.setImageResource(R.drawable.like_normal);
				bt2.setImageResource(R.drawable.comment_normal);
				bt3.setImageResource(R.drawable.collect_normal);
				bt4.setImageResource(R.drawable.new_select);
				if(data != null){
					data.clear();
					adapter.notifyDataSetChanged();
				}
				AsyncGetData("", 1);
			}
		});
	}

}
