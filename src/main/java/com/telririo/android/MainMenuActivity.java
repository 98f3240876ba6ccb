package com.telririo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.android.functionnav.NavGroupAct;
import com.telririo.android.handwrite.TuyaActivity;
import com.telririo.android.functionnav.ScrollLayout;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.CheckNetwork;
import com.telririo.network.SyncTask;
import com.telririo.services.DownloadService;
import com.telririo.services.Listen;
import com.telririo.services.Lock;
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
import com.weibo.net.Weibo;

import java.util.Date;

/**
 * 主菜单：新建笔记、我的笔记、发现、好友分享、黑马、设置、反馈、"更多"面板，以及同步和选项菜单。
 */
public class MainMenuActivity extends Activity {

	private SharedPreferences iPre;
	private DatabaseRobot idb;
	private CheckNetwork online;
	private Renren renren;
	private SyncTask syncTask = null;
	private DownloadService.DownloadBinder binder;
	private Context mContext = this;

	private TextView lastSyncTime;
	private View headSyncImg, headSyncBar, bottomSyncImg, bottomSyncBar;
	private View blackHorseBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_main_layout);
		iPre = telriRioApplication.iPref;
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
		online = new CheckNetwork(this);
		renren = new Renren("YOUR_RENREN_API_KEY",
				"YOUR_RENREN_SECRET", "YOUR_RENREN_APP_ID", this);
		initUi();
		downNewApkService();
		// 设置了"登录时同步"则登录后同步一次
		if (InfoConstants.LoginState && iPre.getBoolean("SNYC_TYPE_LOGIN", false)
				&& online.online()) {
			syncInfo();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 黑马入口随"我的订阅"里的开关显示
		blackHorseBtn.setVisibility(iPre.getBoolean("black", true) ? View.VISIBLE : View.GONE);
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onDestroy() {
		unbindService(conn);
		super.onDestroy();
	}

	private void initUi() {
		((TextView) findViewById(R.id.home_main_username)).setText(Setting.USERNAME);
		lastSyncTime = (TextView) findViewById(R.id.home_menu_bottom_lasttime);
		headSyncImg = findViewById(R.id.home_main_header_synchro);
		headSyncBar = findViewById(R.id.sync_heard_progressbar);
		bottomSyncImg = findViewById(R.id.sync_bottom_img);
		bottomSyncBar = findViewById(R.id.sync_bottom_progressbar);
		blackHorseBtn = findViewById(R.id.black_horse);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.home_main_create_note:
					startActivity(CreateNoteActivity.createIntent(1));
					break;
				case R.id.home_main_create_camera:
					startActivity(CreateNoteActivity.createIntent(2));
					break;
				case R.id.home_main_create_record:
					startActivity(CreateNoteActivity.createIntent(3));
					break;
				case R.id.home_main_handwrite:
					// 先在手写板上画, 保存后它再打开 createIntent(4) 导入这张图
					startActivity(new Intent(mContext, TuyaActivity.class));
					break;
				case R.id.home_main_mynote:
					startActivity(MyNoteListActivity.createIntent());
					break;
				case R.id.home_main_searcher:
					startActivity(new Intent(mContext, SearchNoteAct.class));
					break;
				case R.id.home_main_recommend:
					if (!InfoConstants.LoginState) {
						CustomDialog.tiyandialog(mContext, handler);
					} else {
						startActivity(new Intent(mContext, FriendShareGroup.class));
					}
					break;
				case R.id.black_horse:
					startActivity(new Intent(mContext, BlackHorseAct.class));
					break;
				case R.id.home_main_set:
					startActivity(new Intent(mContext, SettingSyncAct.class));
					break;
				case R.id.home_main_advice:
					startActivity(new Intent(mContext, FeedbakAdviceActivity.class));
					break;
				case R.id.home_main_personal_center:
					startActivity(new Intent(mContext, PersonalCenterAct.class));
					break;
				case R.id.home_main_more:
					showMore();
					break;
				case R.id.home_main_sync_rLayout:
				case R.id.home_main_synchro_layout:
					syncInfo();
					break;
				}
			}
		};
		int[] ids = { R.id.home_main_create_note, R.id.home_main_create_camera,
				R.id.home_main_create_record, R.id.home_main_handwrite, R.id.home_main_mynote,
				R.id.home_main_searcher, R.id.home_main_recommend, R.id.black_horse,
				R.id.home_main_set, R.id.home_main_advice, R.id.home_main_personal_center, R.id.home_main_more,
				R.id.home_main_sync_rLayout, R.id.home_main_synchro_layout };
		for (int id : ids) {
			findViewById(id).setOnClickListener(listener);
		}

		// 首次进入显示引导图，点击后不再显示
		if (!SharedPreUtils.getSharePre(this, "com.telririo.android_preferences", "isYd1").equals("false")) {
			final ImageView img = (ImageView) findViewById(R.id.yd1_img);
			img.setVisibility(View.VISIBLE);
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					img.setVisibility(View.GONE);
					SharedPreUtils.setSharePre(MainMenuActivity.this,
							"com.telririo.android_preferences", "isYd1", "false");
				}
			});
		}
	}

	/** "更多"面板：关于、功能导览、检查新版本 */
	private void showMore() {
		final Dialog more = new Dialog(this);
		more.requestWindowFeature(Window.FEATURE_NO_TITLE);
		more.setContentView(R.layout.more_layout);
		more.findViewById(R.id.about_us_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				more.dismiss();
				showAbout();
			}
		});
		more.findViewById(R.id.to_functionnav_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				more.dismiss();
				ScrollLayout.pageCount = 5;
				startActivity(new Intent(mContext, NavGroupAct.class));
			}
		});
		more.findViewById(R.id.checkupload_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				more.dismiss();
				checkVersion();
			}
		});
		more.show();
	}

	private void showAbout() {
		final Dialog about = new Dialog(this);
		about.requestWindowFeature(Window.FEATURE_NO_TITLE);
		about.setContentView(R.layout.about_more_telririo);
		about.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				about.dismiss();
			}
		});
		about.show();
	}

	/** 启动服务下载apk */
	private void downNewApkService() {
		Intent intent = new Intent(this, DownloadService.class);
		startService(intent);
		bindService(intent, conn, Activity.BIND_AUTO_CREATE);
	}

	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = (DownloadService.DownloadBinder) service;
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/** 检查新版本：正在下载则提示，否则问服务器有无新版本 */
	private void checkVersion() {
		final ProgressDialog pd = new ProgressDialog(mContext);
		pd.setMessage("正在检测是否有新的版本...");
		pd.setCancelable(false);
		pd.show();
		new Thread() {
			@Override
			public void run() {
				if (!binder.isCancelled()) {
					hand.sendEmptyMessage(2);
				} else if (binder.isNewVersion() == 0) {
					hand.sendEmptyMessage(0);
				} else {
					hand.sendEmptyMessage(1);
				}
				pd.dismiss();
			}
		}.start();
	}

	/** 处理版本检测结果 */
	private final Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String mgs = (String) binder.getVersionInfo().get(
						DownloadService.versionInfoField.description.toString());
				new AlertDialog.Builder(mContext).setTitle("发现新的版本可更新")
						.setMessage(mgs).setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										binder.start();
									}
								}).setNegativeButton("取消", null).create().show();
				break;
			case 1:
				displayToast("您当前已经是最新版本！");
				break;
			case 2:
				displayToast("最新版本正在下载！");
				break;
			}
		}
	};

	/** 手动同步，同 MyNoteListActivity / SettingSyncAct */
	private void syncInfo() {
		if (!InfoConstants.LoginState) {
			CustomDialog.tiyandialog(this, handler);
		} else if (!online.online()) {
			handler.sendEmptyMessage(88);
		} else if (iPre.getBoolean("SNYC_TYPE_WIFE", true) && !online.isWifiActive()) {
			displayToast("当前没有连接至WiFi，无法同步哟 : (");
		} else if (syncTask != null && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
			displayToast("目前正在同步！");
		} else {
			syncTask = new SyncTask(idb);
			syncTask.setListener(syncListener);
			syncTask.execute();
		}
	}

	private void showSyncing(boolean syncing) {
		headSyncImg.setVisibility(syncing ? View.GONE : View.VISIBLE);
		bottomSyncImg.setVisibility(syncing ? View.GONE : View.VISIBLE);
		headSyncBar.setVisibility(syncing ? View.VISIBLE : View.GONE);
		bottomSyncBar.setVisibility(syncing ? View.VISIBLE : View.GONE);
	}

	private TaskListener syncListener = new TaskListener() {
		public String getName() {
			return "syncNotesListener";
		}

		public void onPreExecute(GenericTask task) {
			showSyncing(true);
			SharedPreferences.Editor editor = iPre.edit();
			editor.putBoolean("sync_finished", false);
			editor.putBoolean("atta_finished", false);
			editor.putString("LOCAL_SNYC_TIME", Utils.NYR_SFM_DATE_FORMATTER.format(new Date()));
			editor.commit();
		}

		public void onPostExecute(GenericTask task, TaskResult result) {
			showSyncing(false);
			handler.sendEmptyMessage(1);
			displayToast("同步完成！");
			// 同步日志：开始、下载、上传各一行，新的在前
			String oldContent = SharedPreUtils.getSharePre(MainMenuActivity.this, "sync_log", "content");
			String newContent = MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss", InfoConstants.syncStartTime) + "\t"
					+ "开始同步" + "\n"
					+ MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss", InfoConstants.syncDownloadTime) + "\t"
					+ "同步下载完成,更新了" + InfoConstants.syncDownloadNoteCount + "篇笔记及"
					+ InfoConstants.syncDownloadFileCount + "个文件" + "\n"
					+ MyUtils.dateFormat("yyyy-MM-dd kk:mm:ss", InfoConstants.syncUploadTime) + "\t"
					+ "同步上传完成,上传了" + InfoConstants.syncUploadNoteCount + "篇笔记及"
					+ InfoConstants.syncUploadFileCount + "个文件";
			SharedPreUtils.setSharePre(MainMenuActivity.this, "sync_log", "content",
					newContent + "\n" + InfoConstants.syncLogContent + "\n" + oldContent);
			NotificationUtils notificationUtils = new NotificationUtils(MainMenuActivity.this);
			InfoConstants.ifThereIsNotification = notificationUtils.notificInfo();
			notificationUtils.showNotification();
		}

		public void onProgressUpdate(GenericTask task, Object param) {
		}

		public void onCancelled(GenericTask task) {
		}
	};

	/** 1 显示上次同步时间，88 网络设置，56/57 游客转注册/登录 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String lastSnycTime = iPre.getString("LOCAL_SNYC_TIME", "");
				if (lastSnycTime != null && !"".equals(lastSnycTime)) {
					lastSyncTime.setText(lastSnycTime);
				}
				break;
			case 88:
				CustomDialog.showSetNetWorksDialog(mContext);
				break;
			case 56:
				renren.logout(getApplicationContext());
				quitbind(iPre.edit());
				Intent intentRegister = new Intent(mContext, RegisterActivity.class);
				intentRegister.putExtra("login", true);
				startActivity(intentRegister);
				finish();
				break;
			case 57:
				renren.logout(getApplicationContext());
				quitbind(iPre.edit());
				startActivity(new Intent(mContext, LoginActivity.class));
				finish();
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu_home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menubar_create_note:
			startActivity(CreateNoteActivity.createIntent(1));
			break;
		case R.id.menubar_sync:
			syncInfo();
			break;
		case R.id.menubar_setting:
			startActivity(new Intent(mContext, SettingSyncAct.class));
			break;
		case R.id.menubar_search:
			startActivity(new Intent(mContext, SearchNoteAct.class));
			break;
		case R.id.menubar_about:
			showAbout();
			break;
		case R.id.menubar_logoff:
			logoff();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** 注销：解除绑定、清除帐号和锁屏设置，回到登录页 */
	private void logoff() {
		renren.logout(getApplicationContext());
		SharedPreferences.Editor editor = iPre.edit();
		editor.putString("username", null);
		editor.putString("password", null);
		editor.putInt("userId", 0);
		editor.putBoolean("isLog", false);
		editor.putBoolean("logined", false);
		editor.putBoolean("SRCEEN_LOCK", false);
		editor.putBoolean("SNYC_TYPE_LOGIN", false);
		editor.putBoolean("SNYC_TYPE_AUTO", false);
		editor.putBoolean("SNYC_TYPE_WIFE", true);
		quitbind(editor);
		stopService(new Intent(this, Listen.class));
		stopService(new Intent(this, Lock.class));
		Intent intent = new Intent(mContext, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/** 解除第三方帐号绑定并提交 */
	public static void quitbind(SharedPreferences.Editor editor) {
		editor.putBoolean("renrenbind", false);
		editor.putBoolean("tencentbind", false);
		editor.putBoolean("qqbind", false);
		Weibo.getInstance().setAccessToken(null);
		String[] tokens = { "qqmAccessToken", "qqmOpenId", "oauth_consumer_key", "access_token",
				"openid", "clientip", "oauth_version", "scope" };
		for (String key : tokens) {
			editor.remove(key);
		}
		editor.commit();
	}

	public void displayToast(String str) {
		Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
	}
}
