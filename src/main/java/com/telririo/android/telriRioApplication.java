/*
 * Holds process-wide state built once at start: loads settings from default shared preferences, or
 * wipes an SD card directory and saves them on first run, records the mobile network's extra info,
 * and creates the database and network Agent that screens read from here. It also keeps references
 * to some open activities, including a capped list of friend screens, so they can be finished from
 * elsewhere.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.telririo.data.Setting;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;

import java.io.File;
import java.util.ArrayList;

public class telriRioApplication extends Application {

	private static final String TAG = "telriRioApplication";

	/**
	 * Static so activities can read it through the class; it stays null until onCreate runs.
	 */
	public static SharedPreferences iPref = null;
	public static boolean onSync = false;
	public telriRioDatabase iDb = null;
	public Agent agent = null;
	public Context mContext = null;
	public boolean online = false;
	public String networkType = null;
	public String skey = "";
	private Activity mainAct = null;
	private Activity FriendAct = null;
	private ArrayList<Activity> friendActList = new ArrayList<Activity>();
	private Activity searchListAct = null;
	private Activity otherNoteAct = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// 上下文取得
		mContext = getApplicationContext();
		// 配置管理
		iPref = PreferenceManager.getDefaultSharedPreferences(this);
		// When the installed flag is missing or false, the data directory is wiped before the
		// settings are written; otherwise settings are loaded from the stored preferences.
		if (!iPref.getBoolean(Setting.SHARED_PREF_INSTALLED, false)) {
			// 第一次启动，清除SD卡上的数据目录
			cleanup();

			Setting.save(iPref);
		} else {
			Setting.read(iPref);
		}
		
		// 网络初始化
		detectNetwork();
        // 数据库初始化
		iDb = telriRioDatabase.getInstance(this);
		// 网络访问代理初始化
		agent = new Agent();
	}

	/**
	 * 
	 * @return the mainAct
	 */
	public Activity getMainAct() {
		return mainAct;
	}

	/**
	 * 
	 * @param mainAct
	 *            the mainAct to set
	 */
	public void setMainAct(Activity mainAct) {
		this.mainAct = mainAct;
	}

	public Activity getFriendAct() {
		return FriendAct;
	}

	public void setFriendAct(Activity friendAct) {
		FriendAct = friendAct;
	}

	public void setFriendActList(Activity activity) {
		System.out.println("activity->" + activity);
		System.out.println("friendActList.size()->" + friendActList.size());
		// Once 12 or more are held, the first entry is finished before the new one is added;
		// taking entries out of the list is left to removeLastOfList.
		if (friendActList.size() < 12) {
			friendActList.add(activity);
		} else {
			friendActList.get(0).finish();
			friendActList.add(activity);
		}
	}

	public void removeLastOfList(Activity activity) {
		friendActList.remove(activity);
	}

	/**
	 * Finishes every tracked friend activity, then empties the list.
	 */
	public void removeAllOfFriendList() {
		for (int i = 0; i < friendActList.size(); i++) {
			friendActList.get(i).finish();
		}
		friendActList.clear();
	}

	public Activity getSearchListAct() {
		return searchListAct;
	}

	public void setSearchListAct(Activity searchListAct) {
		this.searchListAct = searchListAct;
	}

	public Activity getOtherNoteAct() {
		return otherNoteAct;
	}

	public void setOtherNoteAct(Activity otherNoteAct) {
		this.otherNoteAct = otherNoteAct;
	}
	
	public void detectNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if ((activeNetInfo != null) && activeNetInfo.isAvailable()) {
		} else {
		}
		NetworkInfo mobNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// 无移动网络的设备上 mobNetInfo 为 null
		networkType = mobNetInfo != null ? mobNetInfo.getExtraInfo() : null;
	}
	
	/**
	 * get user note database.
	 */
	public telriRioDatabase getDatabase() {
		return iDb;
	}

	/**
	 * get web agent object
	 */
	public Agent getWebAgent() {
		return agent;
	}

	public void saveAgent(Agent ag) {
		agent = ag;
	}

	/**
	 * 清除SDCARD的环境资源
	 */
	private void cleanup() {
		Log.i(TAG, "clear the enviroment");
		try {
			File sdCardDir = Environment.getExternalStorageDirectory();
			File root = new File(sdCardDir, Setting.DIR_NAME);
			if (root.exists()) {
				deleteTree(root);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					R.string.Error_root_file_not_create, Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}

	}

	/**
	 * 删除目录所有文件
	 * 
	 * @param path
	 */
	private void deleteTree(File path) {
		// Deletes depth first, because File.delete does not remove a directory that still has
		// children.
		File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++) {
			File child = files[i];
			if (child.isDirectory()) {
				deleteTree(child);
			}
			child.delete();
		}
		path.delete();
	}
}
