/*
 * Lists the friends of the user whose id arrives as the "user_id" string extra. A worker thread
 * asks the server for that friend list and posts a code to the UI-thread handler, which turns each
 * returned user into a map and binds the maps to FriendListAdapter. Tapping a row opens
 * FriendHomeAct with the whole map list and the tapped position. The screen registers with the
 * application object, and its back-home button and onActivityResult pass result code 100 back the
 * same way the friend profile screen does.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.telririo.data.Setting;
import com.telririo.data.UserListInfo;
import com.telririo.network.Agent;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.ui.adapter.FriendListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;

public class FriendOfFriendAct extends Activity {
	private ListView listview;
	private Agent webAgent = null;
	private UserListInfo userListInfo = null;
	private ProgressDialog progressDialog = null;
	private telriRioApplication iApp;
	
	/**
	 * One map per friend in server order, keyed by userid, name, sharenote, friend, img, isFriend
	 * and intoduction; row positions index straight into it.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_of_friendlist);
		
		iApp = (telriRioApplication) getApplicationContext();
		iApp.setFriendActList(this);
		
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		 findViewById(R.id.back_home_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(100); 
					
					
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
					
					
					finish();
				}
			});
		 
		 
		 listview = (ListView) findViewById(R.id.list);
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Sends the full list plus the tapped index, so FriendHomeAct receives the
					// row's data without another lookup.
					Intent intent = new Intent(FriendOfFriendAct.this, FriendHomeAct.class);

					intent.putExtra("data", data);
					intent.putExtra("position", position);
					
					startActivityForResult(intent, 1);
				}
			});
		 
		 progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("努力加载中…");
			AsyncGetData();
	}
	
	
	private void AsyncGetData() {
		progressDialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getData();
			}
		}).start();
	}
	
	
	/**
	 * Runs on the worker thread with a fresh Agent. The session key is fetched only when the
	 * shared static is still null.
	 */
	private void getData(){
		System.out.println("userId->" + Setting.USER_ID);
		webAgent = new Agent();
		try {
			

			if (Setting.SKEY == null) {
				Setting.SKEY = webAgent.getSkey();
			}
			
			// Expects a decimal string, as FriendHomeAct2 supplies from its own userId field.
			String userId = getIntent().getStringExtra("user_id");
			System.out.println("userId->" + userId);
			// Pages are requested as 1 and 9999. A null response posts 2 and an HttpException
			// posts 3.
			Response res =  webAgent.queryFriendList(Integer.parseInt(userId),1,9999,Setting.SKEY);
			
			if(res != null){
				userListInfo = UserListInfo.create(((Element)res.asDocument().getElementsByTagName("userListInfo").item(0)));
				handler.sendEmptyMessage(0);
			}else{
				handler.sendEmptyMessage(2);	
			}
			
			
		} catch (HttpException e) {
			e.printStackTrace();
			System.out.println("error");
			handler.sendEmptyMessage(3);
			
		}
	}

	/**
	 * Does nothing for a null list. The adapter is rebuilt on every loop pass, so the last one
	 * holds every row, and an empty list never sets an adapter. Each call appends to data, so it
	 * must run once per load.
	 */
	private void setListContent(UserListInfo userListInfo){
		if(userListInfo!=null){
			if(!userListInfo.users.isEmpty()){
				System.out.println(userListInfo.users.get(0).publicCount + "<>" + userListInfo.users.get(0).friendCount);
			}
			for(int i=0;i<userListInfo.users.size();i++){
				
				
				
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("userid", userListInfo.users.get(i).user_id);
				map.put("name", userListInfo.users.get(i).nick_name);
				map.put("sharenote", userListInfo.users.get(i).publicCount);
				map.put("friend", userListInfo.users.get(i).friendCount);
				map.put("img", userListInfo.users.get(i).picture);

				map.put("isFriend", userListInfo.users.get(i).isFriend);
				map.put("intoduction", userListInfo.users.get(i).intoduction);
				
				data.add(map);
					
			
				FriendListAdapter adapter = new FriendListAdapter(FriendOfFriendAct.this, data);
				listview.setAdapter(adapter);
			}
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Passes the back-home result 100 on to the caller and closes this screen.
		if(resultCode == 100){
			setResult(100); 
			finish();
		}
	}
	
	
	/**
	 * Runs on the UI thread. Code 0 fills the list, and codes 1 to 3 dismiss the dialog with the
	 * same unreachable-server toast.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 0:
				progressDialog.dismiss();
				setListContent(userListInfo);
				break;
			case 1:
				progressDialog.dismiss();

				Toast.makeText(FriendOfFriendAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			case 2:
				progressDialog.dismiss();

				Toast.makeText(FriendOfFriendAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
				
			case 3:
				progressDialog.dismiss();

				Toast.makeText(FriendOfFriendAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
		}
	};
	
	/**
	 * Unregisters this screen from the application's list of friend screens.
	 */
	protected void onDestroy() {
		super.onDestroy();
		iApp.removeLastOfList(this);
	}
}
