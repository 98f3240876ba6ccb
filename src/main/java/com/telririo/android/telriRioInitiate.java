/*
 * Starts the app: confirms external storage is mounted, creates the working folders on it, copies
 * three raw resources there if they are missing, and records the screen size. After a one second
 * delay it picks the first screen. That choice, made in autoLogin, reads the saved preferences and
 * the local user row and tries a token-based online login through the shared agent. If that fails
 * it starts from the local user or as the trial user. autoLogin runs on a Timer thread, so a
 * database failure there goes to the handler. Static Setting fields carry the folder paths, screen
 * size and user identity to other screens.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.telririo.android.functionnav.NavGroupAct;
import com.telririo.android.functionnav.ScrollLayout;
import com.telririo.data.LoginInfo;
import com.telririo.data.Setting;
import com.telririo.data.User;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.CustomDialog;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MD5Util;
import com.telririo.utils.SharedPreUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * <b>telriRioInitiate</b> is a starting class in the telririo android project.
 * When the app starts to loading, it will do the initiation works first, such
 * the database file initiation and etc.
 * 
 */
public class telriRioInitiate extends Activity {

	private static final String TAG = "telriRioInitiate";
	/**
	 * Application object, used here for the shared agent, the network type and saveAgent.
	 */
	private telriRioApplication iApp = null;
	/**
	 * Preferences from the application; they hold the logined flag, saved credentials, session key
	 * and the SRCEEN_LOCK switch read by autoLogin.
	 */
	private SharedPreferences iPre = null;
	private Agent agent = null;
	private CheckNetwork online = null;
	/**
	 * Database helper over the singleton telriRioDatabase; autoLogin reads the stored user through
	 * it.
	 */
	private DatabaseRobot idb = null;

	/** Result Code as logout, 登出操作。 */
	private static final int RESULT_LOGOUT = 2;

	/** 登入activity 请求代码。 */
	private static final int REQUEST_CODE_LAUNCH_ACTIVITY = 0;

	/**
	 * One-shot timer and task that run autoLogin one second after onCreate; both are created in
	 * doTimerTask.
	 */
	private TimerTask totalTimeTask = null;
	private Timer controlerTimer = null;
	/**
	 * Cleared when external storage is not mounted; file setup and the delayed login are then
	 * skipped and the activity finishes.
	 */
	private boolean ok = true;
	/**
	 * Built while the activity is constructed, so it is bound to that thread's looper, and its
	 * messages run there rather than on the Timer thread that sends them. Any message deletes the
	 * database file under the storage root and shows a toast asking for a restart. If anything
	 * throws, a toast asking for a reinstall is shown instead.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				// The path is built from fixed names, not from Setting.DB_DIR_PATH.
				File f = new File(getSDPath() + "/telririo" + "/database"
				+ "/" + "telririo");
				System.out.println(getSDPath() + "/telririo" + "/database"
						+ "/" + "telririo");
				if (f.exists()) {
					f.delete();
				}
				
				Toast
				.makeText(
						telriRioInitiate.this,
						"版本升级完成啦，请重新启动程序^_^",
						1000).show();

			} catch (Exception e) {
				Toast.makeText(
						telriRioInitiate.this,
						"程序未正确安装，请卸载后重新安装！",
						1000).show();
			}

		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: iApp and idb must be set before checkEnvironment, since detectNetwork
		// writes to iApp and checkEnvironment reads through idb.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		iApp = (telriRioApplication) getApplicationContext();
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
		agent = iApp.agent;

		iPre = telriRioApplication.iPref;

		online = new CheckNetwork(this);
		
		checkEnvironment();
		
		setDisplaySize();
		
		// ok is false only when storage was not mounted; finish was already called then, so no
		// login is scheduled.
		if (ok) {
			doTimerTask();
		}
	}
	
	/**
	 * 设置设备宽高
	 */
	private void setDisplaySize(){
		// Stores the default display's pixel width and height in static Setting fields.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Setting.disW = dm.widthPixels;
		Setting.disH = dm.heightPixels;
	}

	private void checkEnvironment() {

		// Runs before the storage check, so the APN is recorded even when the activity then
		// finishes.
		detectNetwork();

		String sdcardState = Environment.getExternalStorageState();
		// The literal matches Environment.MEDIA_MOUNTED; any other state, such as removed or
		// shared, stops startup.
		if (!sdcardState.equals("mounted")) {
			ok = false;
			Toast.makeText(getApplicationContext(),
					R.string.Error_sdcard_not_found, Toast.LENGTH_SHORT).show();
			finish();
		}
		if (ok) {
			// createFiles runs first because it may set Setting.DB_DIR_PATH, which copyDatabase
			// builds its target paths from.
			createFiles();
			copyDatabase();
			idb.getDbInfoStr();
		}
	}

	/**
	 * Checks the session. If the agent reports being logged in, hands off to
	 * handleLoggedOut.
	 * 
	 * @return false in that case, otherwise true.
	 */
	protected boolean checkIsLogedIn() {
		if (agent.isLoggedIn() == true) {
			handleLoggedOut();
			return false;
		}
		return true;
	}

	/**
	 * When this activity is the root of its task, it opens the login screen for a result. When
	 * another activity started it, it returns RESULT_LOGOUT to that caller instead. Either way
	 * this activity finishes.
	 */
	protected void handleLoggedOut() {
		if (isTaskRoot()) {
			login();
		} else {
			setResult(RESULT_LOGOUT);
		}
		finish();
	}

	public void logout() {
		// Clears every saved preference, including the logined flag and credentials, so a later
		// autoLogin takes the not-logged-in branch.
		final SharedPreferences.Editor editor = iPre.edit();
		editor.clear();
		editor.commit();
		handleLoggedOut();
	}

	/**
	 * Picks the first screen on the Timer thread. With logined false it shows the guide unless
	 * isFirstLogin is the string false, in which case it opens the main menu as the trial user
	 * with USER_ID 0. With logined true it checks the saved password against the local user row
	 * and then tries an online login. Being offline, a null reply or an HttpException all fall
	 * back to the local row. A missing row or a wrong password falls back to the trial user.
	 */
	private void autoLogin() {
		boolean logined = iPre.getBoolean("logined", false);

		if (logined == false) {
			String isFirst = SharedPreUtils.getSharePre(this,
					"com.telririo.android_preferences", "isFirstLogin");
			if (!isFirst.equals("false")) {
				// The guide pager is given six pages before NavGroupAct opens.
				ScrollLayout.pageCount = 6;
				Intent intent = new Intent();
				intent.setClass(telriRioInitiate.this, NavGroupAct.class);// 第一次登录是否显示引导界面
				Bundle myBundle = new Bundle();
				myBundle.putString("FLAG", "telririo");
				intent.putExtras(myBundle);
				startActivity(intent);
			} else {
				Intent intent = new Intent();
				// 体验用户
				Setting.USER_ID = 0;
				Setting.USERNAME = "体验用户";
				InfoConstants.LoginState = false;
				intent.setClass(telriRioInitiate.this, MainMenuActivity.class);
				Bundle myBundle = new Bundle();
				myBundle.putString("FLAG", "telririo");
				intent.putExtras(myBundle);
				startActivity(intent);
			}

			telriRioInitiate.this.finish();
		} else {
			// 读用户名密码
			String username = iPre.getString("username", "");
			String password = iPre.getString("password", "");

			User user = null;
			try{
				// A database error cannot show UI from this thread, so it is handed to the
				// handler, which deletes the database file. This activity then ends without
				// opening another screen.
				user = idb.getTelriRioUser(username);
			}catch(Exception e){
			   handler.sendEmptyMessage(0);
			   finish();
			   return;
			}
			if (user != null && password.equals(user.password)) {
				try {
					// The same random id is passed to both the prelogin and the login call.
					String device = UUID.randomUUID().toString();
					Response res = agent.prelogin(device);
					Response loginRes = null;
					if (online.online() && res != null) {
						// The prelogin reply body, with newlines removed, is the token, and only
						// the MD5 of token, hyphen and password is sent. For example, token abc
						// and password p give encrypt("abc-p").
						String preToken = res.asString().replace("\n", "");
						String md5_hexString = MD5Util
								.encrypt(preToken + "-" + password);
						loginRes = agent
								.login(username, md5_hexString, device);
						// Connectivity is checked again after the two requests; no network or a
						// null login reply takes the local branch below.
						if(online.online()  && loginRes != null){
						Log.e(TAG, "---------->" + loginRes.asString());
						// The reply is parsed as XML, and its first loginInfo element becomes a
						// LoginInfo; a result code other than 1 opens the login screen.
						LoginInfo loginInfo = LoginInfo.create((Element) loginRes
								.asDocument().getElementsByTagName("loginInfo")
								.item(0));
						// 如果登陆不成功
						if (1 != loginInfo.result.code) {
							// 跳转登录界面。
							Intent intent = new Intent();
							intent.setClass(telriRioInitiate.this,
									LoginActivity.class);
							Bundle myBundle = new Bundle();
							myBundle.putString("FLAG", "telririo");
							intent.putExtras(myBundle);
							startActivity(intent);
							finish();
						} else {
							// 保存skey
							idb.getDB().updateUserWithNotLastSyncTime(loginInfo.user);
							agent.setSession(loginInfo.user.user_id, loginInfo.skey);
							iApp.saveAgent(agent);

							Setting.USER_SHARE = loginInfo.shareCount;
							Setting.USER_ID = loginInfo.user.user_id;
							Setting.USERNAME = username;
							Setting.PASSWORD = password;
							Setting.SKEY = loginInfo.skey;
							SharedPreferences.Editor edit = iPre.edit();
							edit.putString("session_key", loginInfo.skey);
							edit.putString("username", username);
							edit.putString("password", user.password);
							edit.commit();
							// With the screen lock on, the password screen opens with the
							// updown_in animation. Otherwise userId and isLog are saved and the
							// main menu opens with FLAG_ACTIVITY_CLEAR_TOP.
							if (iPre.getBoolean("SRCEEN_LOCK", false)) {
								Intent intent = new Intent(telriRioInitiate.this,
										MainPassword.class);
								telriRioInitiate.this.startActivity(intent);
								telriRioInitiate.this.overridePendingTransition(
										R.anim.updown_in, R.anim.updown_in);
								telriRioInitiate.this.finish();
							} else {
								SharedPreferences.Editor mEditor = iPre.edit();
								mEditor.putInt("userId", user.user_id);
								mEditor.putBoolean("isLog", true);
								mEditor.commit();
								Intent intent1 = new Intent(telriRioInitiate.this,
										MainMenuActivity.class);
								intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								telriRioInitiate.this.startActivity(intent1);

							}
						}
					}

						else{
							//无需联网启动app
							Setting.USER_ID = user.user_id;
							// Local branch: the identity comes from the local row only, no session
							// key is stored and Setting.SKEY is left as it was.
							Setting.USERNAME = username;
							Setting.PASSWORD = password;
							SharedPreferences.Editor edit = iPre.edit();
							edit.putString("username", username);
							edit.putString("password", user.password);
							edit.commit();
							if (iPre.getBoolean("SRCEEN_LOCK", false)) {
								Intent intent = new Intent(telriRioInitiate.this,
										MainPassword.class);
								telriRioInitiate.this.startActivity(intent);
								telriRioInitiate.this.overridePendingTransition(
										R.anim.updown_in, R.anim.updown_in);
								telriRioInitiate.this.finish();
							} else {
								SharedPreferences.Editor mEditor = iPre.edit();
								mEditor.putInt("userId", user.user_id);
								mEditor.putBoolean("isLog", true);
								mEditor.commit();
								Intent intent1 = new Intent(telriRioInitiate.this,
										MainMenuActivity.class);
								intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								telriRioInitiate.this.startActivity(intent1);

							}
						}
					} else {
						// Reached when offline or when prelogin returned null; starts the same way
						// as the local branch above.
						System.out.println("res is null!!!");
						//无需联网启动app
						Setting.USER_ID = user.user_id;
						Setting.USERNAME = username;
						Setting.PASSWORD = password;
						SharedPreferences.Editor edit = iPre.edit();
						edit.putString("username", username);
						edit.putString("password", user.password);
						edit.commit();
						if (iPre.getBoolean("SRCEEN_LOCK", false)) {
							Intent intent = new Intent(telriRioInitiate.this,
									MainPassword.class);
							telriRioInitiate.this.startActivity(intent);
							telriRioInitiate.this.overridePendingTransition(
									R.anim.updown_in, R.anim.updown_in);
							telriRioInitiate.this.finish();
						} else {
							SharedPreferences.Editor mEditor = iPre.edit();
							mEditor.putInt("userId", user.user_id);
							mEditor.putBoolean("isLog", true);
							mEditor.commit();
							Intent intent1 = new Intent(telriRioInitiate.this,
									MainMenuActivity.class);
							intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							telriRioInitiate.this.startActivity(intent1);

						}
					}

				} catch (HttpException e) {
					// Unlike the other fallbacks, this path does not write username and password
					// back to the preferences.
					e.printStackTrace();
					// An unreadable reply: started from the local user row, as with no reply.
					Setting.USER_ID = user.user_id;
					Setting.USERNAME = username;
					Setting.PASSWORD = password;
					if (iPre.getBoolean("SRCEEN_LOCK", false)) {
						startActivity(new Intent(telriRioInitiate.this, MainPassword.class));
						overridePendingTransition(R.anim.updown_in, R.anim.updown_in);
					} else {
						iPre.edit().putInt("userId", user.user_id).putBoolean("isLog", true).commit();
						startActivity(new Intent(telriRioInitiate.this, MainMenuActivity.class)
								.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					}
				}

			} else {
				// No local row for the saved name, or a saved password that differs from the row,
				// starts the trial user with USER_ID 0 and LoginState false.
				Intent intent = new Intent();
				// 体验用户
				Setting.USER_ID = 0;
				Setting.USERNAME = "体验用户";
				InfoConstants.LoginState = false;
				intent.setClass(telriRioInitiate.this, MainMenuActivity.class);
				Bundle myBundle = new Bundle();
				myBundle.putString("FLAG", "telririo");
				intent.putExtras(myBundle);
				startActivity(intent);

			}
			// Reached in every branch except the database error, which already returned.
			telriRioInitiate.this.finish();

		}
	}

	/**
	 * Returns the external storage root as a string. checkEnvironment confirmed mounting before
	 * autoLogin, the only sender to the handler, was scheduled.
	 */
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir.toString();

	}

	/**
	 * Opens the login screen by its intent action name; its result comes back under
	 * REQUEST_CODE_LAUNCH_ACTIVITY.
	 */
	private void login() {
		final Intent intent = new Intent("com.telririo.android.LOGINACTIVITY");
		startActivityForResult(intent, REQUEST_CODE_LAUNCH_ACTIVITY);
	}

	/**
	 * detect the user's network setting.
	 */
	public void detectNetwork() {
		// Records the mobile network's extra info, its APN name, in iApp.networkType. The value is
		// left unchanged when the device reports no mobile network.
		ConnectivityManager cwjManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobNetInfo = cwjManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// devices without mobile radio have no mobile network info
		if (mobNetInfo != null) {
			String apn = mobNetInfo.getExtraInfo();
			iApp.networkType = apn;
		}
	}

	/**
	 * Creates the root folder and its image, database, attachment, thumbnail and resource folders,
	 * each only if missing. mkdir makes one level, so the root must exist first. Returns true
	 * unless an exception was thrown, which is reported by a toast.
	 */
	private boolean createFiles() {
		boolean success = false;
		try {
			// SD card root directory
			File sdcard = Environment.getExternalStorageDirectory();
			// check whether root file exists
			File rootdir = new File(sdcard, Setting.DIR_NAME);
			if (!rootdir.exists()) {
				rootdir.mkdir();
			}

			// check whether image file exists
			File imagedir = new File(rootdir.getAbsolutePath() + "/"
					+ Setting.IMAGE_DIR);
			if (!imagedir.exists()) {
				imagedir.mkdir();
				// The *_DIR_PATH fields are assigned only when a folder is created here; for an
				// existing folder they keep the value Setting already holds.
				Setting.IMAGE_DIR_PATH = imagedir.getAbsolutePath() + "/";
			}

			// check whether database file exists
			File dbdir = new File(rootdir.getAbsolutePath() + "/"
					+ Setting.DB_DIR);
			if (!dbdir.exists()) {
				dbdir.mkdir();
				Setting.DB_DIR_PATH = dbdir.getAbsolutePath() + "/";
			}
			// check whether attachment file exists
			File attachmentdir = new File(rootdir.getAbsolutePath() + "/"
					+ Setting.ATTACHMENT_DIR);
			if (!attachmentdir.exists()) {
				attachmentdir.mkdir();
				Setting.ATTACHMENT_DIR_PATH = attachmentdir.getAbsolutePath()
						+ "/";
			}

			// check whether thumbnail file exists
			File thumbnaildir = new File(rootdir.getAbsolutePath() + "/"
					+ Setting.THUMBNAIL_DIR);
			if (!thumbnaildir.exists()) {
				thumbnaildir.mkdir();
				Setting.THUMBNAIL_DIR_PATH = thumbnaildir.getAbsolutePath()
						+ "/";
			}

			// check whether resource file exists
			File resourcedir = new File(rootdir.getAbsolutePath() + "/"
					+ Setting.RESOURCE_DIR);
			if (!resourcedir.exists()) {
				resourcedir.mkdir();
			}
			success = true;
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					R.string.Error_root_file_not_create, Toast.LENGTH_SHORT)
					.show();
			e.printStackTrace();
		}
		return success;

	}

	private void copyDatabase() {
		// Builds on Setting.DB_DIR_PATH, which must end with a slash, since file names are
		// appended to it directly.
		File targetFile = new File(Setting.DB_DIR_PATH);
		if (!targetFile.exists()) {
			targetFile.mkdir();
		}

		// Each of the three files is copied from its raw resource only when absent, so an existing
		// file is never overwritten.
		targetFile = new File(Setting.DB_DIR_PATH + Setting.DB_NAME);
		if (!targetFile.exists()) {
			try {
				InputStream is = this.getResources().openRawResource(
						R.raw.telririo);
				FileOutputStream fos = new FileOutputStream(targetFile);
				byte[] buffer = new byte[8192];
				int count = 0;

				// read returns the number of bytes filled, up to 8192, and -1 at the end. For
				// example, a 20000-byte resource is written as 8192, 8192 and 3616 bytes.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}

		targetFile = new File(Setting.DB_DIR_PATH + "words.dic");
		if (!targetFile.exists()) {
			try {
				InputStream is = this.getResources().openRawResource(
						R.raw.words);
				FileOutputStream fos = new FileOutputStream(targetFile);
				byte[] buffer = new byte[8192];
				int count = 0;

				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}

		targetFile = new File(Setting.DB_DIR_PATH + "chars.dic");
		if (!targetFile.exists()) {
			try {
				InputStream is = this.getResources().openRawResource(
						R.raw.chars);
				FileOutputStream fos = new FileOutputStream(targetFile);
				byte[] buffer = new byte[8192];
				int count = 0;

				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
		}
	}

	private void setNetworks() {
		CustomDialog.showSetNetWorksDialog(this);
	}

	/**
	 * Starts the auto login after a one second delay.
	 */
	private void doTimerTask() {

		// schedule with a delay and no period runs the task once, one second later, on the timer's
		// own background thread.
		controlerTimer = new Timer();
		totalTimeTask = new TimerTask() {
			@Override
			public void run() {
                
				autoLogin();

			}
		};
		controlerTimer.schedule(totalTimeTask, 1000);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
