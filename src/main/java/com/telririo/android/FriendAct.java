/*
 * Loads the friend list for Setting.USER_ID from the server on a background thread and shows it in
 * a list. getData fetches an skey if none is cached, queries the list, parses the first
 * userListInfo element, and posts 0 on success, 2 on a null response or 3 on HttpException.
 * handler runs on the main thread, dismisses the progress dialog, and either fills the list or
 * shows a toast. Tapping a row opens FriendHomeAct with the whole row data and the tapped
 * position. A result code of 100 from that screen closes this one as well.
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

public class FriendAct extends Activity {

	private ListView listview;

	private telriRioApplication iApp;
	private Agent webAgent = null;
	private UserListInfo userListInfo = null;
	private ProgressDialog progressDialog = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iApp = (telriRioApplication) this.getApplicationContext();
		// Registers this instance with the application object so other code can reach it.
		iApp.setFriendAct(this);
		this.setContentView(R.layout.friend_share_friendlist);

		listview = (ListView) findViewById(R.id.list);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FriendAct.this, FriendHomeAct.class);
				// Sends the entire row list plus the position instead of a single row; ArrayList
				// and HashMap are Serializable, which putExtra needs.
				intent.putExtra("data", data);
				intent.putExtra("position", position);
				FriendAct.this.startActivityForResult(intent, 1);
			}

		});
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");
		AsyncGetData();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A 100 result from FriendHomeAct closes this activity too.
		if(resultCode == 100){
			this.finish();
		}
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
	/*
	 * 根据外部的userId访问服务器获取朋友列表的信息
	 */
	private void getData() {
		System.out.println("userId->" + Setting.USER_ID);
		webAgent = new Agent();
		try {
			// The skey is fetched only when none is cached in the static Setting.SKEY, then reused
			// for later requests.
			if (Setting.SKEY == null) {
				Setting.SKEY = webAgent.getSkey();
			}
			Response res = webAgent.queryFriendList(Setting.USER_ID, 1, 9999,
					Setting.SKEY);
			if (res != null) {
				// userListInfo is written on the worker thread and read by handler only after
				// message 0 is posted, so the list is never filled before parsing finishes.
				userListInfo = UserListInfo
						.create((Element) (res.asDocument()
								.getElementsByTagName("userListInfo").item(0)));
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
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 获取数据成功
				progressDialog.dismiss();
				setListContent(userListInfo);
				break;
			case 1:
				progressDialog.dismiss();
				Toast.makeText(FriendAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			case 2:
				// 请求取得userinfo的接口访问失败
				progressDialog.dismiss();
				Toast.makeText(FriendAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			case 3:
				// 请求发生异常
				progressDialog.dismiss();
				Toast.makeText(FriendAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			default:
			}
		}
	};
	private void setListContent(UserListInfo userListInfo) {
		// A null or empty result returns early and leaves the current list untouched.
		if ((userListInfo == null) || (userListInfo.users.size() <= 0)) {
			return;
		} else {
			HashMap<String, Object> map;
			System.out.println(userListInfo.users.get(0).publicCount + "<>"
					+ userListInfo.users.get(0).friendCount);
			// Each user becomes one map whose keys FriendListAdapter and FriendHomeAct read back
			// by name.
			for (int i = 0; i < userListInfo.users.size(); i++) {
				map = new HashMap<String, Object>();
				map.put("userid", userListInfo.users.get(i).user_id);
				map.put("name", userListInfo.users.get(i).nick_name);
				map.put("sharenote", userListInfo.users.get(i).publicCount);
				map.put("friend", userListInfo.users.get(i).friendCount);
				map.put("img", userListInfo.users.get(i).picture);
				map.put("isFriend", userListInfo.users.get(i).isFriend);
				map.put("intoduction", userListInfo.users.get(i).intoduction);
				// Rows are appended to the field data, the same list the click listener passes on.
				data.add(map);
				FriendListAdapter adapter = new FriendListAdapter(this, data);
				listview.setAdapter(adapter);
			}
		}
	}

}
