/*
 * Drives a settings screen for note syncing: it loads switch states from shared preferences into
 * slide buttons and turns every switch change or button click into a numbered message for a
 * main-thread Handler. That handler writes the preferences, starts a sync, or opens dialogs and
 * other screens. A manual sync runs a SyncTask whose listener records the start time, adds an
 * entry to the stored sync log and shows a notification. On create the activity also starts and
 * binds a download service; version checks call its binder on a worker thread and report through a
 * second Handler. Results from the lock screen and the OAuth screen come back in onActivityResult
 * and become handler messages too.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.CheckNetwork;
import com.telririo.network.SyncTask;
import com.telririo.services.DownloadService;
import com.telririo.task.GenericTask;
import com.telririo.task.TaskListener;
import com.telririo.task.TaskResult;
import com.telririo.utils.CustomDialog;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;
import com.telririo.utils.NotificationUtils;
import com.telririo.utils.SharedPreUtils;
import com.telririo.utils.Utils;
import com.renren.api.connect.android.Renren;
import com.tencent.weibo.api.UserAPI;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.weibo.net.Weibo;

import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Each SlipButton is registered with this activity under a name string, and OnChanged compares
 * that name to choose which handler message to send.
 */
public class SettingSyncAct extends Activity implements OnChangedListener {

	private String username = "";
	private String password = "";

	private Renren renren;

	/**
	 * Assigned only in onServiceConnected; the version-check code in both handlers calls methods
	 * on it.
	 */
	private DownloadService.DownloadBinder binder;

	@Override
	protected void onResume() {
		// Runs on every resume, so binding done in another screen such as Bind shows on the icons
		// when the user returns; onCreate has already run initUi, so the image views are assigned
		// by then.
		checkbind();
		super.onResume();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		// iPre must be set before initUi, which reads every switch state from it.
		iApp = (telriRioApplication) getApplicationContext();
		iPre = telriRioApplication.iPref;
		// mContext is initialised to this when the activity is constructed, so it is usable here
		// before any other setup.
		idb = new DatabaseRobot(telriRioDatabase.getInstance(mContext));
		online = new CheckNetwork(mContext);
		// Both setBactAction and initUi look up views, so they must follow setContentView.
		setBactAction();
		renren = new Renren("YOUR_RENREN_API_KEY",
				"YOUR_RENREN_SECRET", "YOUR_RENREN_APP_ID", this);
		initUi();
		// 启动服务下载apk
		downNewApkService();
	}

	@Override
	protected void onDestroy() {
		// bound in onCreate; the started service keeps a running download
		unbindService(conn);
		super.onDestroy();
	}

	/**
	 * 启动服务下载apk
	 */
	public void downNewApkService() {
		// Starting the service as well as binding it keeps the service running after onDestroy
		// unbinds, while binding delivers the binder asynchronously through conn.
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);
		bindService(intent, conn, Activity.BIND_AUTO_CREATE);
	}

	/**
	 * Persists the lock flag, then message 91 reads it back into srceenLockBtn so the switch
	 * always shows the stored value; for example, cancelling the "open" dialog writes false and 91
	 * turns the switch back off.
	 */
	private void setSrceenCheck(boolean checked) {
		SharedPreferences.Editor editorlock = iPre.edit();
		editorlock.putBoolean("SRCEEN_LOCK", checked);
		editorlock.commit();
		handler.sendEmptyMessage(91);
	}

	/** 设置密码 */
	private void setPassword() {
		// The "which" extra tells ScreenLock whether to set or cancel the password; its result
		// codes 66 and 77 are handled in onActivityResult.
		Intent intent = new Intent();
		intent.putExtra("which", "set");
		intent.setClass(SettingSyncAct.this, ScreenLock.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.updown_in, R.anim.updown_in);
	}

	/** 取消密码 */
	private void canclePassword() {

		Intent intent = new Intent();
		intent.putExtra("which", "cancle");
		intent.setClass(SettingSyncAct.this, ScreenLock.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.updown_in, R.anim.updown_in);
	}

	private telriRioApplication iApp;
	private SharedPreferences iPre;
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	private static final String URL_ACTIVITY_CALLBACK = "weiboandroidsdk://TimeLineActivity";
	private static final String FROM = "xweibo";
	ImageButton weboBtn = null;
	private CheckNetwork online = null;
	private Button syncRightnowBtn = null;
	private ProgressBar syncProgressBar = null;
	private SlipButton loginSyncBtn = null;
	private SlipButton autoSyncBtn = null;
	private SlipButton wifeSyncBtn = null;
	private SlipButton callRecordBtn = null;
	private SlipButton srceenLockBtn = null;
	private ImageView weiboiv = null;
	private ImageView renreniv = null;
	private ImageView tencentiv = null;
	private ImageView qqiv = null;
	private TextView lastSyncTime = null;
	private TextView versionName = null;
	private SyncTask syncTask = null;
	private DatabaseRobot idb;
	private Context mContext = this;
	private static telriRioDatabase db;
	private ProgressDialog settingpd;

	/**
	 * Sync callbacks run on the main thread, so they can touch the progress bar and the handler
	 * directly.
	 */
	private TaskListener syncListener = new TaskListener() {
		public String getName() {
			return "syncNotesListener";
		}

		public void onCancelled(GenericTask task) {
		}

		public void onPostExecute(GenericTask task, TaskResult result) {
			// Message 1 shows LOCAL_SNYC_TIME, which onPreExecute wrote, so the time displayed is
			// when this sync started.
			syncProgressBar.setVisibility(View.GONE);
			handler.sendEmptyMessage(1);
			displayToast("同步完成！");
			// 将同步日志记录存入sharePreference
			StringBuffer contentBuffer = new StringBuffer();
			String oldContent = SharedPreUtils.getSharePre(
					SettingSyncAct.this, "sync_log", "content");
			// Builds three lines from the timestamps and counts held in InfoConstants static
			// fields: start, download finished with note and file counts, and upload finished with
			// note and file counts.
			String newContent = new StringBuilder().append(
					MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss",
							InfoConstants.syncStartTime)).append("\t")
					.append("开始同步").append("\n").append(
							MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss",
									InfoConstants.syncDownloadTime)).append(
							"\t").append("同步下载完成,更新了").append(
							InfoConstants.syncDownloadNoteCount).append("篇笔记及")
					.append(InfoConstants.syncDownloadFileCount)
					.append("个文件").append("\n").append(
							MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss",
									InfoConstants.syncUploadTime)).append("\t")
					.append("同步上传完成,上传了").append(
							InfoConstants.syncUploadNoteCount).append("篇笔记及")
					.append(InfoConstants.syncUploadFileCount)
					.append("个文件").toString();
			// The stored log is rebuilt newest first: this entry, then
			// InfoConstants.syncLogContent, then the previous log, so older entries stay at the
			// bottom.
			contentBuffer.append(new StringBuilder().append(newContent).append(
					"\n").toString());
			contentBuffer.append(new StringBuilder().append(
					InfoConstants.syncLogContent).append("\n").toString());
			contentBuffer.append(oldContent);

			SharedPreUtils.setSharePre(SettingSyncAct.this, "sync_log",
					"content", contentBuffer.toString());
			NotificationUtils notificationUtils = new NotificationUtils(
					SettingSyncAct.this);
			// Records whether notificInfo reported something in the shared static flag before the
			// notification is shown.
			InfoConstants.ifThereIsNotification = notificationUtils
					.notificInfo();
			notificationUtils.showNotification();
			System.out.println("settingsync");

		}

		public void onPreExecute(GenericTask task) {
			syncProgressBar.setVisibility(View.VISIBLE);
			// Clears both finished flags and stamps the start time before the task body runs, so
			// another screen reading these keys sees the sync as unfinished.
			SharedPreferences.Editor editor = iPre.edit();
			editor.putBoolean("sync_finished", false);
			editor.putBoolean("atta_finished", false);
			editor.putString("LOCAL_SNYC_TIME", Utils.NYR_SFM_DATE_FORMATTER
					.format(new Date()));
			editor.commit();
		}

		public void onProgressUpdate(GenericTask task,

		Object param) {
		}

	};

	/** 启动服务 获取更新 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service's binder is cast to its own binder type, which gives access to start,
			// isCancelled, isNewVersion and getVersionInfo.
			binder = (DownloadService.DownloadBinder) service;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	/**
	 * Created on the main thread as a field, so every message is handled on the UI thread; codes
	 * come from button clicks, OnChanged, onActivityResult, the sync listener and the CustomDialog
	 * helpers that receive this handler.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 88:
				setNetworks();
				break;
			case 119:
				initUi();
				break;
			case 5:
				// 关闭"WIFI同步"
				SharedPreferences.Editor editor2 = iPre.edit();
				editor2.putBoolean("SNYC_TYPE_WIFE", false);
				editor2.commit();
				break;
			case 4:
				// 打开"WIFI同步"
				SharedPreferences.Editor editor1 = iPre.edit();
				editor1.putBoolean("SNYC_TYPE_WIFE", true);
				editor1.commit();
				break;
			// Sent by the sync button only when the user is logged in.
			case 3:
				syncInfo();
				break;
			case 6:
				// Codes 6 to 9 store the auto-sync and login-sync switches; nothing else in this
				// class reads those keys back except initUi.
				SharedPreferences.Editor editor3 = iPre.edit();
				editor3.putBoolean("SNYC_TYPE_AUTO", true);
				editor3.commit();
				break;
			case 7:
				SharedPreferences.Editor editor4 = iPre.edit();
				editor4.putBoolean("SNYC_TYPE_AUTO", false);
				editor4.commit();
				break;
			case 8:
				SharedPreferences.Editor editor5 = iPre.edit();
				editor5.putBoolean("SNYC_TYPE_LOGIN", true);
				editor5.commit();
				break;
			case 9:
				SharedPreferences.Editor editor6 = iPre.edit();
				editor6.putBoolean("SNYC_TYPE_LOGIN", false);
				editor6.commit();
				break;
			case 12:
				// The flag is written true before asking, so it stays on while the dialog is open;
				// "打开" opens ScreenLock in set mode, and "取消" writes false, which also resets the
				// switch through message 91.
				setSrceenCheck(true);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingSyncAct.this);
				builder.setCancelable(false);
				builder
						.setTitle("温馨提示")
						.setMessage("打开程序密码锁")
						.setPositiveButton("打开",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setPassword();
									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setSrceenCheck(false);
									}
								}).create().show();
				break;
			case 13:
				// Mirror of code 12: the flag is written false first, the confirm button opens
				// ScreenLock in cancel mode, and cancelling restores true.
				setSrceenCheck(false);
				AlertDialog.Builder builder1 = new AlertDialog.Builder(
						SettingSyncAct.this);
				builder1.setCancelable(false);
				builder1
						.setTitle("温馨提示")
						.setMessage("关闭程序密码锁")
						.setPositiveButton("关闭",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										canclePassword();
									}
								}).setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										setSrceenCheck(true);
									}
								}).create().show();
				break;
			case 14:

				// Codes 14 and 15 come from onActivityResult after ScreenLock returns result code
				// 77 or 66, fixing the final lock state.
				setSrceenCheck(false);

				break;
			case 15:
				setSrceenCheck(true);
				break;

			case 90:

				// Code 90 reloads the call-recording switch from CALL_RECORD and registers the
				// listener again under the same name, as initUi does.
				boolean callRecord = iPre
						.getBoolean("CALL_RECORD", false);
				callRecordBtn.setChecked(callRecord);
				callRecordBtn.SetOnChangedListener("callRecord",
						SettingSyncAct.this);

				System.out.println("come in ->" + callRecord);
				break;
			case 91:

				boolean srceenLock = iPre.getBoolean("SRCEEN_LOCK", false);
				srceenLockBtn.setChecked(srceenLock);
				srceenLockBtn.SetOnChangedListener("srceenLock",
						SettingSyncAct.this);

				System.out.println("come in ->" + srceenLock);
				break;
			case 57:
				// Codes 57 and 56 both log out of Renren and clear bindings through
				// MainMenuActivity.quitbind, then finish this screen after opening either the
				// login screen or the register screen with a "login" extra.
				renren.logout(getApplicationContext());
				MainMenuActivity.quitbind(iPre.edit());
				Intent intentLogin = new Intent();
				intentLogin.setClass(SettingSyncAct.this, LoginActivity.class);
				startActivity(intentLogin);
				SettingSyncAct.this.finish();
				break;
			case 56:
				renren.logout(getApplicationContext());
				MainMenuActivity.quitbind(iPre.edit());
				Intent intentRegister = new Intent();
				intentRegister.putExtra("login", true);
				intentRegister.setClass(SettingSyncAct.this,
						RegisterActivity.class);
				startActivity(intentRegister);
				SettingSyncAct.this.finish();
				break;
			case 11:
				// Codes 10 and 11 pass iPre and this handler to CustomDialog, which shows the
				// call-recording open or close reminder.
				CustomDialog.showRemindClose(mContext, iPre, handler);
				break;
			case 10:
				CustomDialog.showRemindOpen(mContext, iPre, handler);
				break;
			case 1:
				// With the default "", an empty stored time leaves the text view unchanged.
				String lastSnycTime = iPre.getString("LOCAL_SNYC_TIME", "");
				if (!"".equals(lastSnycTime) && lastSnycTime != null) {
					lastSyncTime.setText(lastSnycTime);
				}
				break;
			case 2:
				// The dialog blocks input while the binder is queried on a separate thread, and
				// results go to hand so the UI is touched on the main thread.
				final ProgressDialog pd = new ProgressDialog(mContext);
				pd.setMessage("正在检测是否有新的版本...");
				pd.setCancelable(false);
				pd.show();
				new Thread() {
					@Override
					public void run() {
						// If the binder is not cancelled, a download starts and hand gets 2
						// ("downloading"); otherwise isNewVersion() == 0 sends 0 (offer update)
						// and any other value sends 1 (already latest).
						if (!binder.isCancelled()) {
							binder.start();
							hand.sendEmptyMessage(2);
						} else {
							if (binder.isNewVersion() == 0) {
								hand.sendEmptyMessage(0);
							} else {
								hand.sendEmptyMessage(1);
							}
						}
						pd.dismiss();
					}
				}.start();
				break;
			}
		}
	};
	/** 处理版本检测结果 */
	protected final Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				displayToast("您当前已经是最新版本！");
				break;
			case 0:
				// The update text is looked up in the binder's version map under the name of the
				// description field, and confirming calls binder.start to begin the download.
				String mgs = (String) binder.getVersionInfo().get(
						DownloadService.versionInfoField.description.toString());
				new AlertDialog.Builder(mContext).setTitle("发现新的版本可更新")
						.setMessage(mgs).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										binder.start();
									}
								}).setNegativeButton("取消", null).create()
						.show();
				break;
			case 2:
				displayToast("最新版本正在下载！");
				break;
			case 4:
				// Code 4 closes settingpd and then the whole screen.
				settingpd.dismiss();
				SettingSyncAct.this.finish();
				break;
			}
		}
	};

	/**
	 * Binds every view and loads each switch from preferences; it is also reachable again through
	 * handler message 119.
	 */
	private void initUi() {
		syncRightnowBtn = (Button) findViewById(R.id.sync_rightnow_btn);
		syncProgressBar = (ProgressBar) findViewById(R.id.sync_progressBar);
		syncProgressBar.setVisibility(View.GONE);
		syncRightnowBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Guests (LoginState false) get the dialog from tiyandialog instead of a sync.
				if (!InfoConstants.LoginState) {
					CustomDialog.tiyandialog(SettingSyncAct.this, handler);
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		});
		versionName = (TextView) findViewById(R.id.versionName);
		versionName.setText("海知笔记" + getAppVersionName(this));
		// 点版本号检查新版本
		versionName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.sendEmptyMessage(2);
			}
		});
		lastSyncTime = (TextView) findViewById(R.id.account_tv);
		// Queued rather than called, so the last sync time is filled in after initUi returns and
		// lastSyncTime is assigned.
		handler.sendEmptyMessage(1);
		loginSyncBtn = (SlipButton) findViewById(R.id.login_sync);
		boolean loginsync = iPre.getBoolean("SNYC_TYPE_LOGIN", false);
		loginSyncBtn.setChecked(loginsync);
		loginSyncBtn.SetOnChangedListener("login", SettingSyncAct.this);
		autoSyncBtn = (SlipButton) findViewById(R.id.autosync);
		boolean audosync = iPre.getBoolean("SNYC_TYPE_AUTO", false);
		autoSyncBtn.setChecked(audosync);
		autoSyncBtn.SetOnChangedListener("auto", SettingSyncAct.this);
		wifeSyncBtn = (SlipButton) findViewById(R.id.wifesync);
		// WiFi sync defaults to on, but it is shown off while not logged in without changing the
		// stored value.
		boolean wifesync = iPre.getBoolean("SNYC_TYPE_WIFE", true);
		// 改设置页面的WiFi数据按钮，在没有登陆的时候保持关闭状态
		if (!InfoConstants.LoginState) {
			wifeSyncBtn.setChecked(false);
		} else {
			wifeSyncBtn.setChecked(wifesync);
		}
		wifeSyncBtn.SetOnChangedListener("wife", SettingSyncAct.this);
		
		callRecordBtn = (SlipButton) findViewById(R.id.call_recording);
		boolean callRecord = iPre.getBoolean("CALL_RECORD", false);
		callRecordBtn.setChecked(callRecord);
		callRecordBtn.SetOnChangedListener("callRecord", SettingSyncAct.this);
		
		
		srceenLockBtn = (SlipButton) findViewById(R.id.screen_lock);
		boolean srceenLock = iPre.getBoolean("SRCEEN_LOCK", false);
		srceenLockBtn.setChecked(srceenLock);
		srceenLockBtn.SetOnChangedListener("srceenLock", SettingSyncAct.this);

		findViewById(R.id.synclog_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (!InfoConstants.LoginState) {
							CustomDialog.tiyandialog(SettingSyncAct.this,
									handler);
						} else {

							startActivity(new Intent(SettingSyncAct.this,
									SyncLogAct.class));
						}
					}

				});
		weboBtn = (ImageButton) findViewById(R.id.sns_btn);
		weboBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (v == weboBtn) {
					Intent intent = new Intent();
					intent.setClass(SettingSyncAct.this, Bind.class);
					startActivity(intent);
				}
			}
		});
		weiboiv = (ImageView) findViewById(R.id.weibo_btn);
		renreniv = (ImageView) findViewById(R.id.renren_btn);
		tencentiv = (ImageView) findViewById(R.id.tencent_btn);
		qqiv = (ImageView) findViewById(R.id.qq_btn);
		// Must come after the four image views are assigned, because checkbind sets their
		// backgrounds.
		checkbind();

	}

	/**
	 * Weibo counts as bound when its access token is non-null and non-empty; Renren, Tencent and
	 * QQ use the renrenbind, tencentbind and qqbind flags, defaulting to false. Bound services
	 * show the normal icon and unbound ones the "_2" variant.
	 */
	private void checkbind() {
		Weibo weibo = Weibo.getInstance();
		if (weibo.getAccessToken() != null && !"".equals(weibo.getAccessToken())) {

			weiboiv.setBackgroundResource(R.drawable.weibo);
		} else {
			weiboiv.setBackgroundResource(R.drawable.weibo_2);
		}
		if (iPre.getBoolean("renrenbind", false)) {
			renreniv.setBackgroundResource(R.drawable.renren);

		} else {
			renreniv.setBackgroundResource(R.drawable.renren_2);
		}
		if (iPre.getBoolean("tencentbind", false)) {
			tencentiv.setBackgroundResource(R.drawable.tencent);

		} else {
			tencentiv.setBackgroundResource(R.drawable.tencent_2);
		}
		if (iPre.getBoolean("qqbind", false)) {
			qqiv.setBackgroundResource(R.drawable.qq);

		} else {
			qqiv.setBackgroundResource(R.drawable.qq_2);
		}
	}

	/**
	 * When not logged in, no preference is written and only tiyandialog is shown. Otherwise the
	 * name and state map to handler codes: login 8/9, auto 6/7, wife 4/5, callRecord 10/11,
	 * srceenLock 12/13, with the first code meaning on; any other name sends nothing.
	 */
	public void OnChanged(String strName, boolean CheckState) {
		// 判断是否是登录状态
		if (!InfoConstants.LoginState) {
			CustomDialog.tiyandialog(this, handler);
		} else {
			if (strName.equals("login")) {
				if (CheckState) {
					handler.sendEmptyMessage(8);
				} else {
					handler.sendEmptyMessage(9);
				}

			} else if (strName.equals("auto")) {
				if (CheckState) {
					handler.sendEmptyMessage(6);
				} else {
					handler.sendEmptyMessage(7);
				}
			} else if (strName.equals("wife")) {
				if (CheckState) {
					handler.sendEmptyMessage(4);

				} else {
					handler.sendEmptyMessage(5);
				}
			}
			if (strName.equals("callRecord")) {
				if (CheckState) {
					handler.sendEmptyMessage(10);
				} else {
					handler.sendEmptyMessage(11);
				}
			}
			if (strName.equals("srceenLock")) {
				if (CheckState) {
					handler.sendEmptyMessage(12);
				} else {
					handler.sendEmptyMessage(13);
				}
			}
		}
	}

	/** 手动同步 */
	private void syncInfo() {
		// 同步首先要保证是打开网络的情况下
		if (online.online()) {
			// Same default of true as initUi, so an unset preference requires WiFi.
			boolean wifesync = iPre.getBoolean("SNYC_TYPE_WIFE", true);
			// 检查WiFi开关状态
			if (wifesync) {
				// 打开WiFi开关的情况下
				if (online.isWifiActive()) {
					// 判断当前是否正在同步,避免重复同步
					if (syncTask != null
							&& syncTask.getStatus() == AsyncTask.Status.RUNNING) {
						displayToast("目前正在同步！");
					} else {
						// A new SyncTask is created for each run because an AsyncTask can execute
						// only once; the RUNNING check above prevents two concurrent syncs.
						syncTask = new SyncTask(idb);
						syncTask.setListener(syncListener);
						syncTask.execute();
					}
				} else {
					// WiFi开关打开, 但是不是处在WiFi连接状态
					displayToast("当前没有连接至WiFi，无法同步哟 : (");
				}
			} else {
				// 关闭了WiFi同步,无论是否是WiFi连接状态下,都要同步，
				// 因此只要不是正在同步都要执行同步
				if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
					displayToast("目前正在同步！");
				} else {
					syncTask = new SyncTask(idb);
					syncTask.setListener(syncListener);
					syncTask.execute();
				}
			}

		} else {
			// Offline: code 88 opens the network settings dialog instead of syncing.
			handler.sendEmptyMessage(88);
		}
	}

	/** 设置网络 */
	private void setNetworks() {
		CustomDialog.showSetNetWorksDialog(mContext);
	}

	public void displayToast(String str) {
		Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void setBactAction() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SettingSyncAct.this.finish();
			}
		});
	}

	/** 获取应用版本名字 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		// Only for request code 1 returning the authorize web view's result code: the OAuthV2
		// object is stored in InfoConstants and each token parameter is saved as a preference
		// string under its own name, committed one at a time.
		if (requestCode == 1 && resultCode == OAuthV2AuthorizeWebView.RESULT_CODE) {
			InfoConstants.oAuth = (OAuthV2) intentData.getExtras()
					.getSerializable("oauth");
			List<NameValuePair> oauthList = InfoConstants.oAuth
					.getTokenParamsList();
			for (int i = 0; i < oauthList.size(); i++) {
				SharedPreferences.Editor editor = iPre.edit();
				editor.putString(oauthList.get(i).getName(), oauthList.get(i)
						.getValue());
				editor.commit();
			}
			handler.sendEmptyMessage(52);
			// Requests the user's info with the new token and prints the response; a failure is
			// only logged, and the connection is shut down either way.
			UserAPI userAPI = new UserAPI("2.a");

			String response;
			try {
				response = userAPI.info(InfoConstants.oAuth, "json");
				System.out.println(response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			userAPI.shutdownConnection();
		}
		// Checked for every request code; ScreenLock's 66 becomes message 15 (lock on) and 77
		// becomes message 14 (lock off), while other codes are ignored.
		switch (resultCode) {
		case 66:

			handler.sendEmptyMessage(15);

			break;
		case 77:

			handler.sendEmptyMessage(14);

			break;

		default:
			break;
		}
	}

}
