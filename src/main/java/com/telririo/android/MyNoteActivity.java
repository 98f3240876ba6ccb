/*
 * Shows one saved note for viewing and editing: its HTML body in a WebView, and each attachment as
 * an inflated row (photo, audio player or plain file) inside mainLayout, with buttons to add
 * camera, gallery, handwriting and voice attachments or to change the category. Each row takes its
 * view id from viewIndex, and that id is also its key in attachmentMap, the set that save() writes
 * back. Deleting a row removes its key and marks the attachment deleted in the database at once.
 * Attachment downloads and the one-second playback timer report back by posting numbered messages
 * to handler or handler2, and those handlers make the view changes on the main thread. onCreate
 * loads the note before it builds the UI, and a SaveTask ends the activity by reopening the note
 * list.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.android.handwrite.TuyaActivity;
import com.telririo.android.showImage.ShowImgAct;
import com.telririo.data.ActionInfo;
import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.Note;
import com.telririo.data.NoteInfo;
import com.telririo.data.Resource;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.network.SyncAgent;
import com.telririo.network.SyncAttachTask;
import com.telririo.task.GenericTask;
import com.telririo.task.TaskListener;
import com.telririo.task.TaskParams;
import com.telririo.task.TaskResult;
import com.telririo.utils.CustomDialog;
import com.telririo.utils.ExtAudioRecorder;
import com.telririo.utils.ImageTools;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;
import com.telririo.utils.RecordUtils;
import com.telririo.utils.Utils;
import com.telririo.utils.getGps;
import com.renren.api.connect.android.Renren;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class MyNoteActivity extends Activity {

	private static final String LAUNCH_ACTION = "com.telririo.android.MYNOTEACTIVITY";
	private static final String EXTRA_NOTE = "note";
	private final String TAG = "MyNoteActivity";
	private static final int GALLERY = 8;
	/**
	 * Note id as text, used to build the attachment paths of new rows; it stays "0" unless
	 * getNoteFromOtherActivity loads a note from the database.
	 */
	private String noteIdStr = "0";
	/**
	 * Set by edits (new attachment, recording, deletion, category change); the back key and back
	 * button use it to choose between the save-or-quit dialog (message 19) and closing at once.
	 */
	private boolean change = false;
	private Thread thread = null;
	private String packageName;
	private DatabaseRobot idb;
	private SharedPreferences iPre;
	private Renren renren;
	private ProgressBar flashingImg;
	private TextView startTimeTv;
	private LinearLayout audioLayout;
	private ArrayList<LinearLayout> videoLayoutList = new ArrayList<LinearLayout>();
	private LinearLayout photoLayout;
	/**
	 * Set by onPause when a phone call interrupts a recording, so that onAudio saves and closes
	 * the note as soon as the recording row has been added.
	 */
	private boolean isPauseSave = false;
	private LayoutInflater layoutInflater;
	/**
	 * Next free row id. Each new row takes it as its view id and as its attachmentMap key, and it
	 * is incremented only when a row is registered (showback false); reset() borrows it for a
	 * while to redraw rows under their old ids.
	 */
	private int viewIndex;
	/**
	 * Counts of photo and audio rows on screen; when imageCount is zero at close, the note's
	 * thumbnail file is deleted.
	 */
	private int imageCount, audioCount;
	private LinearLayout mainLayout;
	public MediaPlayer mMediaPlayer;
	private long count;// 点击次数
	private long firClick;// 第一次点击时间
	private long secClick;// 第二次点击时间

	private LinearLayout titleLL = null;
	private TextView title = null;// 标题
	/**
	 * Size limits in bytes: 2 MB is 2,097,152 and 5 MB is 5,242,880; checkAttachmentSize compares
	 * a file against the single-file limit.
	 */
	private final int SINGLEFILESIZE = 1024 * 1024 * 2;
	private final int TOTALFILESIZE = 1024 * 1024 * 5;
	/**
	 * Image attachments whose file is not yet on disk; filled while rows are built and handed to
	 * SyncAttachTask by syncAttachs.
	 */
	private Queue<Attachment> attachToDownload = new LinkedList<Attachment>();

	private LinearLayout cre_sync_webview_lay = null;
	private ImageView cre_storage = null;
	private TextView syncNoteCreateTimeTv = null;
	private ScrollView myNoteScroll = null;
	private TextView myNoteTitleTV = null;
	private WebView myNoteContent = null;
	private ImageView myNoteDetail = null;
	/**
	 * Current category name; tempnotebook holds the name from before the picker opened, so
	 * onCategory can tell whether it changed. notebookId starts at 1 until the note's category is
	 * read.
	 */
	private String notebook = null, tempnotebook = null;;
	private long notebookId = 1;
	/**
	 * Filled on each photo tap: the jpg and png paths for the image viewer, the tapped photo's
	 * position among them, and the attachmentMap keys in the same order so the viewer's result can
	 * name rows to delete.
	 */
	ArrayList<String> filePath = null;
	int position = 0;
	ArrayList<Integer> indexList = null;
	private LinearLayout bottom = null;
	private ImageView cre_note_photo = null;
	private ImageView cre_note_audio = null;
	private ImageView cre_note_handwrite = null;
	private ImageView cre_note_category = null;
	private telriRioApplication iApp = null;
	private CheckNetwork online = null;
	private Agent agent = null;
	private NoteInfo noteInfo = null;
	private List<ActivityManager.RunningTaskInfo> mRunningTasks;
	private ActionInfo actionInfo = null;
	private ActivityManager activityManager;
	private boolean ok = false;
	final String[] mPhotoItems = new String[] { "拍照", "相册", "取消" };

	private View attachView = null;
	private ImageView attach_photo_del_img = null;
	private ImageView attach_photo_img = null;

	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();// 便签相关的附件
	/**
	 * Keyed by row view id (see viewIndex). updateAttachment inserts only entries whose
	 * attachment_id is 0; entries loaded from the database already have ids.
	 */
	private HashMap<Integer, Attachment> attachmentMap = new HashMap<Integer, Attachment>();// 需保存的文件列表
	private HashMap<Integer, Attachment> tempMap = new HashMap<Integer, Attachment>();// 临时保存的文件列表
	private HashMap<String, Attachment> attachment_database = new HashMap<String, Attachment>(); // 数据 库存储的attachment
	private Note currentNote = null;
	/**
	 * Source code read from the launch extras; only Setting.FROM_DB makes getNoteFromOtherActivity
	 * load a note.
	 */
	private int FROM = -1;
	private boolean fullScreenDisplay = true;
	private CheckResourceTask syncTask = null;
	private Bitmap bitmap = null;
	private String tempFileName = null;
	private ArrayList<TextView> tvList = new ArrayList<TextView>();
	/**
	 * tvList, pbList and positionList run in parallel, one entry per audio row in the order rows
	 * were added: elapsed-time label, seek bar and row view id. isPlayId is an index into them.
	 */
	private ArrayList<SeekBar> pbList = new ArrayList<SeekBar>();
	private ArrayList<Integer> positionList = new ArrayList<Integer>();
	private boolean isPlaying = false;
	private final int DEFAULT_PLAY = 1000;
	/**
	 * Index of the row now playing; it starts at DEFAULT_PLAY (1000), and the stop button sets it
	 * back to that value.
	 */
	private int isPlayId = DEFAULT_PLAY;
	private SyncAttachTask syncAttachTask = null;
	private TimerTask totalTimeTask = null;
	private Timer mTimer;// 定时采样
	private Timer controlerTimer = null;

	/**
	 * Listener for CheckResourceTask; every callback is empty, so a finished resource download
	 * triggers nothing in this activity.
	 */
	private TaskListener checkResourceTaskListent = new TaskListener() {

		@Override
		public String getName() {
			return "getShareNotesListener";
		}

		@Override
		public void onPreExecute(GenericTask task) {

		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}

		@Override
		public void onCancelled(GenericTask task) {

		}

	};

	/**
	 * Main-thread dispatcher for the numbered messages posted by buttons, onActivityResult, the
	 * playback timer and the attachment download listener.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// 53 runs the same save-and-close path as the save button.
			case 53:
				saveAndClose();
				break;
			// 1 is posted for request code 0 with RESULT_OK; onPhoto reads the path that
			// randomName stored in tempFileName when the camera was launched.
			case 1:
				onPhoto();
				change = true;
				break;
			// 3 carries a path under record_path: the empty string from saveRecord means the
			// in-app recording, and any other path is a file to copy (see onAudio).
			case 3:
				onAudio(msg.getData().get("record_path").toString());
				break;
			// 4 applies the notebook id and name returned by the category picker.
			case 4:
				onCategory((Intent) msg.obj);
				break;
			case 2:
				// A cancelled gallery pick still arrives here, because onActivityResult posts
				// message 2 for any result of that request; its Intent is null, so it is skipped.
				if (msg.obj != null) {
					onGallery((Intent) msg.obj);
					change = true;
				}

				break;
			case 10:
				onHandWrite();
				change = true;
				break;
			// 54 leaves without saving: the thumbnail is removed when no photo rows remain, then
			// the timer task is cancelled and the shared player released, so nothing may use
			// mMediaPlayer afterwards.
			case 54:
				if (imageCount == 0) {
					File file = new File(Setting.THUMBNAIL_DIR_PATH + currentNote.note_id
							+ "/" + "thumbnail.jpg");
					if (file.exists())
						file.delete();
				}
				mTimerTask.cancel();
				mMediaPlayer.stop();
				mMediaPlayer.release();
				finish();
				break;
			case 19:
				CustomDialog.showCustomNoteQuit(MyNoteActivity.this, handler);
				break;
			// 57 and 56 log out of the social account, clear the stored binding and open the login
			// or the registration screen; the registration Intent carries login=true.
			case 57:
				renren.logout(getApplicationContext());
				MainMenuActivity.quitbind(iPre.edit());
				Intent intent2 = new Intent();
				intent2.setClass(MyNoteActivity.this, LoginActivity.class);
				startActivity(intent2);
				finish();
				break;
			case 56:

				renren.logout(getApplicationContext());

				MainMenuActivity.quitbind(iPre.edit());
				Intent intent = new Intent();
				intent.putExtra("login", true);
				intent.setClass(MyNoteActivity.this, RegisterActivity.class);
				startActivity(intent);
				finish();
				break;
			case 99:
				// A tick queued before the stop button (or the end of playback) is dropped.
				if (!isPlaying)
					break;
				/** 获取播放时间 ***/
				int time = mMediaPlayer.getCurrentPosition();
				// 把毫秒转换为秒
				time = time / 1000;
				// 秒
				int second = time % 60;
				// 分
				int minute = time / 60;
				// 小时
				int hour = minute / 60;
				// 分钟去尾
				minute = minute % 60;
				// Worked example: a position of 3,725,000 ms becomes 3725 s, so second = 5, minute
				// = 62, hour = 1 and minute = 2, shown as 01:02:05. These progress updates come
				// from code, with fromUser false, so seekListener does not seek on them.
				tvList.get(isPlayId).setText(
						String.format("%02d:%02d:%02d", hour, minute, second));
				pbList.get(isPlayId).setMax(mMediaPlayer.getDuration());
				pbList.get(isPlayId).setProgress(mMediaPlayer.getCurrentPosition());
				break;
			// 66 comes back from the image viewer with the keys of deleted photos; every row is
			// removed and reset() rebuilds the rest from attachmentMap.
			case 66: {
				mainLayout.removeAllViews();
				Intent deleteIntent = (Intent) msg.obj;
				Bundle deleteBundle = deleteIntent.getBundleExtra("map");
				ArrayList<Integer> indexList = deleteBundle.getIntegerArrayList("indexlist");
				for (int i = 0; i < indexList.size(); i++)
					System.out.println("33-->" + String.valueOf(indexList.get(i)));
				reset(indexList);
				break;
			}
			case 88:
				setNetworks();
				break;
			// 90 follows SyncAttachTask: the attachment list is read again, and photo rows are
			// added for images now on disk while images still missing are queued again. Audio and
			// other types are skipped in this pass.
			case 90:
				attachments = idb.getAttachMents(currentNote);
				StringBuilder clientPath = new StringBuilder();
				clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(
						currentNote.note_id);
				for (Attachment attachment : attachments) {
					if (attachment != null) {
						File file = new File(clientPath.toString() + "/"
								+ attachment.name);
						// 已有视图的附件 (键小于 viewIndex) 不再添加
						boolean shown = false;
						// Only keys below viewIndex belong to rows already on screen; an entry
						// parked at viewIndex itself by getNoteFromOtherActivity has no row yet,
						// so it does not count as shown.
						for (Integer key : attachmentMap.keySet())
							shown |= key < viewIndex && attachmentMap.get(key).attachment_id == attachment.attachment_id;
						if (shown)
							continue;
						String attachname = attachment.name;
						// The type is the text after the last dot; a name with no dot yields the
						// whole name, which matches none of the types.
						String attachType = attachname.substring(
								attachname.lastIndexOf(".") + 1,
								attachname.length());
						if (attachType.equalsIgnoreCase("jpg")
								|| attachType.equalsIgnoreCase("png")
								|| attachType.equalsIgnoreCase("gif")) {
							if (!file.exists()) {
								attachToDownload.offer(attachment);
							} else {
								try {
									ImageTools.saveMyBitmap(currentNote.note_id
											+ "", clientPath.toString() + "/"
											+ attachment.name);
								} catch (IOException e) {
									System.out.println("保存失败");
									e.printStackTrace();
								}
								addPhotoAttachView(attachment, false);
							}
						}
					}
				}
				// HashMap.clone gives a shallow copy of the map as it stands after this pass.
				tempMap = (HashMap<Integer, Attachment>) attachmentMap.clone();
				break;
			default:
				break;
			}

		}
	};

	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 91:
				// All saved audio views are removed and rebuilt from the database, with audioCount
				// restarted at 0. A recording not saved yet is not in the database and keeps its view.
				int which = msg.getData().getInt("audioId");
				for (int i = 0; i < videoLayoutList.size(); i++) {
					Attachment shown = attachmentMap.get(videoLayoutList.get(i).getId());
					if (shown != null && shown.attachment_id == 0)
						continue;
					mainLayout.removeView(videoLayoutList.get(i));
					attachmentMap.remove(videoLayoutList.get(i).getId());
				}
				System.out.println("which->" + which);
				audioCount = 0;
				attachments = idb.getAttachMents(currentNote);
				StringBuilder clientPath = new StringBuilder();
				clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(
						currentNote.note_id);
				// Audio rows are added again in database order, each with a fresh id from
				// viewIndex; a file still missing gets the download icon again instead of the
				// player.
				for (int j = 0; j < attachments.size(); j++) {
					Attachment attachment = attachments.get(j);
					if (attachment != null) {
						File file = new File(clientPath.toString() + "/"
								+ attachment.name);
						String attachname = attachment.name;
						String attachType = attachname.substring(
								attachname.lastIndexOf(".") + 1,
								attachname.length());
						if (attachType.equalsIgnoreCase("amr")
								|| attachType.equalsIgnoreCase("mp3")
								|| attachType.equalsIgnoreCase("wav")) {
							if (!file.exists()) {
								addAudioAttachView(attachment, false, false);
							} else {
								addAudioAttachView(attachment, true, false);
							}
						}
					}
				}

				break;
			default:
				break;
			}

		}
	};

	/**
	 * 返回打开此便签的intent
	 * 
	 * */
	public static Intent createIntent(Note note) {
		// Builds the launch Intent by action name, with the note as a Parcelable extra under
		// "note"; getNoteFromOtherActivity reads only its id from it and queries the database for
		// the rest.
		Intent intent = new Intent(LAUNCH_ACTION);
		intent.putExtra(EXTRA_NOTE, note);
		return intent;
	}

	/**
	 * Applies deletions from the image viewer and redraws the remaining rows. Each given key's
	 * attachment is marked deleted=1 in the database and dropped from the map. The counters and
	 * the parallel audio lists are cleared because every row is rebuilt. Example: keys 0, 1 and 2
	 * with viewIndex 3, and key 1 deleted, gives rows 0 and 2, and viewIndex is 3 again at the
	 * end.
	 */
	private void reset(ArrayList<Integer> indexList) {
		for (int i = 0; i < indexList.size(); i++) {
			Attachment attachment = attachmentMap.get(indexList.get(i));
			attachment.deleted = 1;
			idb.getDB().updateAttachment(attachment);
			attachmentMap.remove(indexList.get(i));
		}
		imageCount = 0;
		audioCount = 0;
		tvList.clear();
		pbList.clear();
		positionList.clear();
		int nextIndex = viewIndex;
		System.out.println("attacsize-->" + attachmentMap.size());
		// For each remaining entry, viewIndex is set to its key and the row is added with showback
		// true, so it keeps its old id with no second map insert and no increment.
		for (Integer key : attachmentMap.keySet()) {
			Attachment attachment = attachmentMap.get(key);
			viewIndex = key; // 重画的行沿用原来的 id (即 attachmentMap 的 key)
			if (attachment != null) {
				String attachname = attachment.name;
				System.out.println("attachment.name-->" + attachname);
				String attachType = attachname.substring(
						attachname.lastIndexOf(".") + 1, attachname.length());
				if (attachType.equalsIgnoreCase("jpg")
						|| attachType.equalsIgnoreCase("png")
						|| attachType.equalsIgnoreCase("gif")) {
					addPhotoAttachView(attachment, true);
				} else if (attachType.equalsIgnoreCase("amr")
						|| attachType.equalsIgnoreCase("mp3")
						|| attachType.equalsIgnoreCase("wav")) {
					addAudioAttachView(attachment, new File(Setting.ATTACHMENT_DIR_PATH
							+ noteIdStr + "/" + attachname).exists(), true);
				} else {
					System.out.println("has attachment");
					addAttachView(attachment, true);
				}
			}
		}
		// Restoring the saved value keeps new rows from reusing an id that is still in the map.
		viewIndex = nextIndex;
	}

	@Override
	protected void onRestart() {
		this.packageName = this.getPackageName();
		// Polls the top task once a second until this package is in front again, then clears
		// InfoConstants.pick, which the photo pickers set before leaving.
		thread = new Thread(new Runnable() {
			public void run() {
				while (true) {

					mRunningTasks = activityManager.getRunningTasks(1);

					if (packageName.equals(mRunningTasks.get(0).topActivity
							.getPackageName())) {
						InfoConstants.pick = false;
						break;
					}
					try {

						Thread.sleep(1000);
					} catch (Exception e) {

						e.getStackTrace();
					}
				}
			}
		});
		thread.start();
		super.onRestart();

	}

	@Override
	protected void onResume() {
		// Focus goes to the WebView and the soft keyboard is toggled with HIDE_NOT_ALWAYS; then
		// the same top-task polling as in onRestart starts.
		myNoteContent.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		this.packageName = this.getPackageName();

		String packageName = this.getPackageName();
		activityManager.restartPackage(packageName);
		System.out.println("onresume");
		thread = new Thread(new Runnable() {
			public void run() {
				while (true) {

					mRunningTasks = activityManager.getRunningTasks(1);

					if (packageName.equals(mRunningTasks.get(0).topActivity
							.getPackageName())) {
						InfoConstants.pick = false;
						break;

					}
					try {

						Thread.sleep(1000);
					} catch (Exception e) {

						e.getStackTrace();
					}
				}
			}

		});

		thread.start();

		super.onResume();
		// isJump is set true again on each resume. The pickers and the category screen set it
		// false before leaving, so onPause can tell the activity's own launches apart from being
		// covered by another app.
		InfoConstants.isJump = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Runs on mTimer's thread once a second and posts message 99 only while the player is playing
	 * and a row has started it, so view updates happen in handler. A cancelled TimerTask cannot be
	 * scheduled again, so the closing paths cancel it only on the way out.
	 */
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				if (isPlaying)
					handler.sendEmptyMessage(99);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the inflater, database helper, mainLayout and player must exist before
		// getNoteFromOtherActivity builds attachment rows, and the note must be loaded before
		// initUi and setContent read it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynote_info);
		iApp = (telriRioApplication) getApplicationContext();
		iPre = iApp.iPref;
		renren = new Renren("YOUR_RENREN_API_KEY",// 设置给你获取的API Key
				"YOUR_RENREN_SECRET_KEY"/* 设置给你获取的Security Key */,
				"YOUR_RENREN_APP_ID", this);
		agent = iApp.agent;
		online = new CheckNetwork(this);
		activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		// The location lookup runs once per activity on getLocationT; save() interrupts it if it
		// is still running.
		new Thread(getLocationT).start();
		layoutInflater = getLayoutInflater();
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
		mainLayout = (LinearLayout) findViewById(R.id.CRE_cttach_media);
		mMediaPlayer = new MediaPlayer();
		getNoteFromOtherActivity();
		initUi();
		setContent();
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, 1000); // 只安排一个 TimerTask。
	}

	private void initUi() {
		startTimeTv = (TextView) findViewById(R.id.record_time_tv);
		flashingImg = (ProgressBar) findViewById(R.id.flashing_img);
		cre_storage = (ImageView) findViewById(R.id.create_header_storage);
		// RecordUtils.isRecording is a shared static flag; while it is set, the save button, the
		// back button and the back key show a toast instead of acting.
		cre_storage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RecordUtils.isRecording) {
					Toast.makeText(MyNoteActivity.this, "录音中，请先保存录音", 1000)
							.show();
				} else {
					saveAndClose();
				}
			}
		});
		syncNoteCreateTimeTv = (TextView) findViewById(R.id.sync_note_create_time_tv);
		cre_sync_webview_lay = (LinearLayout) findViewById(R.id.cre_sync_webview_lay);
		myNoteContent = (WebView) findViewById(R.id.note_info_textbody);
		myNoteContent.setHorizontalScrollBarEnabled(false);// 水平或垂直滚动条不显示
		myNoteContent.setVerticalScrollBarEnabled(false);
		myNoteContent.setOnTouchListener(new onDoubleClick());
		cre_note_photo = (ImageView) findViewById(R.id.cre_attach_photo_selection);
		cre_note_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyNoteActivity.this);
				builder.setTitle("列表选择框");
				builder.setCancelable(false);
				builder.setItems(MyNoteActivity.this.mPhotoItems,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// 若系统支持"android.media.action.IMAGE_CAPTURE"这种方式则可以用下面的启动相机的功能。
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// pick stays true while an outside picker is in front; the
									// polling threads started on resume clear it once this app is
									// on top again.
									InfoConstants.pick = true;
									// randomName also stores this path in tempFileName, which
									// onPhoto reads after the camera returns; a randomName call in
									// between would overwrite it.
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(
													randomName("jpg"))));
									InfoConstants.isJump = false;
									startActivityForResult(intent, 0);
									break;
								case 1:
									// 从相册中去获取
									Intent intent1 = new Intent(
											Intent.ACTION_PICK, null);
									InfoConstants.pick = true;
									intent1.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/*");
									InfoConstants.isJump = false;
									// Request code GALLERY (8) routes the result to onGallery
									// through message 2.
									startActivityForResult(intent1, GALLERY);
									break;
								case 2:
									InfoConstants.pick = false;
									break;
								}
							}
						});
				builder.create().show();
			}
		});

		cre_note_audio = (ImageView) findViewById(R.id.cre_attach_voice_selection);
		cre_note_audio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button starts a recording and, pressed again, stops it; message 3 with the
				// empty path from saveRecord makes onAudio attach newRecorderFilePath.
				if (!RecordUtils.isRecording) {
					cre_note_audio
							.setImageResource(R.drawable.cre_note_voice_btn_selector2);
					startRecord();
					change = true;// 更改为改变
				} else {
					cre_note_audio
							.setImageResource(R.drawable.cre_note_voice_btn_selector);
					Message rmsg = new Message();
					rmsg.what = 3;
					Bundle bundle = new Bundle();
					bundle.putString("record_path", saveRecord());
					rmsg.setData(bundle);
					handler.sendMessage(rmsg);
				}
			}
		});
		cre_note_handwrite = (ImageView) findViewById(R.id.cre_note_handwrite_selection);
		cre_note_handwrite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyNoteActivity.this,
						TuyaActivity.class);
				// onActivityResult recognises TuyaActivity's result by result code 10, not by
				// request code.
				startActivityForResult(intent, 10);
				InfoConstants.notetohandwrite = true;
			}
		});

		cre_note_category = (ImageView) findViewById(R.id.cre_note_category_selection);
		cre_note_category.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without login, CustomDialog.tiyandialog is shown instead of the category picker.
				if (!InfoConstants.LoginState) {
					CustomDialog
							.tiyandialog(MyNoteActivity.this, handler);
				} else {
					// The current name is remembered so that onCategory marks the note changed
					// only when a different category comes back.
					tempnotebook = notebook;
					Intent intent = new Intent();
					intent.setClass(MyNoteActivity.this,
							CreateNoteCategoryActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("categoryId", notebookId);
					bundle.putString("categoryName", notebook);
					intent.putExtras(bundle);
					InfoConstants.isJump = false;
					startActivityForResult(intent, 0);
				}
			}
		});

		// 返回按钮
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (RecordUtils.isRecording) {
					Toast.makeText(MyNoteActivity.this, "录音中，请先保存录音", 1000)
							.show();
				} else {
					// An unchanged note closes at once; a changed one goes through message 19, the
					// save-or-quit dialog.
					if (!change) {
						finish();
					} else {
						handler.sendEmptyMessage(19);
					}
				}
			}
		});
	}

	protected void saveAndClose() {
		// Guarded so that a second tap while a SaveTask runs does nothing. The player and timer
		// task are released here because the activity finishes when the save completes:
		// downloadListener reopens the note list and calls finish.
		if (saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (imageCount == 0) {
				File file = new File(Setting.THUMBNAIL_DIR_PATH + noteIdStr
						+ "/" + "thumbnail.jpg");
				if (file.exists())
					file.delete();
			}
			saveTask = new SaveTask();
			saveTask.setListener(downloadListener);
			saveTask.execute();
			mTimerTask.cancel();
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

	}

	/**
	 * Detects a double tap on the note body from ACTION_DOWN events. The first tap records a time;
	 * the second opens MyNoteWebViewActivity if it came within 1000 ms and resets the count either
	 * way. Example: taps at 0 and 600 ms open it; taps at 0 and 1500 ms do not, and the next tap
	 * starts a new pair.
	 */
	class onDoubleClick implements OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				count = count + 1;
				if (count == 1) {
					firClick = System.currentTimeMillis();
				} else if (count == 2) {
					secClick = System.currentTimeMillis();
					if (secClick - firClick < 1000) {// 判断是否是双击
						Intent intent = MyNoteWebViewActivity
								.createIntent(currentNote);
						startActivity(intent);
					}
					count = 0;
					firClick = 0;
					secClick = 0;
				}
			}
			// Returning true consumes every touch event, so the WebView's own touch handling does
			// not run.
			return true;
		}
	}

	private void setContent() {
		// update_time must be non-null here; it is shown with the week-day formatter.
		Date update = currentNote.update_time;
		syncNoteCreateTimeTv.setText(Utils.ANDROID_DATE_FORMATTER_WEEK
				.format(update));
		myNoteContent.getSettings().setSupportZoom(true);
		myNoteContent.getSettings().setBuiltInZoomControls(true);
		myNoteContent.getSettings().setJavaScriptEnabled(false);
		myNoteContent.getSettings().setSaveFormData(false);
		if (currentNote.content != null && !currentNote.content.equals("")) {

			String resourceTag = "TELRIRIO_RESOURCE_HOST/";
			String resourcePath = "file://" + Setting.RESOURCE_DIR_PATH + "/"
					+ currentNote.note_id + "/";
			myNoteContent.loadDataWithBaseURL(null, currentNote.content
					.replaceAll(resourceTag, resourcePath), "text/html",
					"utf-8", null);
		}
	}

	/**
	 * 显示录音标签
	 * 
	 * @param attachment
	 *            Attachment.
	 */
	private void addAudioAttachView(final Attachment attachment, boolean isExist, boolean showback) {
		// Adds one audio row. isExist chooses between a download icon and the player controls.
		// showback true redraws a row already in attachmentMap under the current viewIndex without
		// registering it again. The row is also appended to videoLayoutList and to the three
		// parallel playback lists, which play, stop and the seek bar index by position.
		final LinearLayout audioLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.note_attachment_audio, null);
		audioLayout.setId(viewIndex);
		videoLayoutList.add(audioLayout);
		mainLayout.addView(audioLayout);
		if(!showback){
			attachmentMap.put(audioLayout.getId(), attachment);
			viewIndex++;
		}
		audioCount++;
		ImageView downloadImg = (ImageView)audioLayout.findViewById(R.id.download_img);
		LinearLayout playVideoLl = (LinearLayout)audioLayout.findViewById(R.id.play_video_ll);
		if(isExist){
			downloadImg.setVisibility(View.GONE);
			playVideoLl.setVisibility(View.VISIBLE);
		}else{
			downloadImg.setVisibility(View.VISIBLE);
			playVideoLl.setVisibility(View.GONE);
		}

		downloadImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download runs on a plain thread with a new Agent; afterwards message 91
				// makes handler2 rebuild the audio rows, so the downloaded one shows its player.
				// An exception is only printed, and no message is sent.
				new Thread(new Runnable() {
					public void run() {
						try {
							agent = new Agent();
							SyncAgent syncAgent = new SyncAgent(agent, idb);

							syncAgent.downloadAttachment(attachment);
							
							// downloadWhich is this row's index in positionList; handler2 only
							// prints it.
							int downloadWhich = positionList.indexOf(audioLayout.getId());
							Message msg = new Message();
							msg.what = 91;
							Bundle data = new Bundle();
							data.putInt("audioId", downloadWhich);
							msg.setData(data);
							handler2.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		ImageView attach_player_start_img = (ImageView) audioLayout
		.findViewById(R.id.player_start_img);
		final ImageView attach_player_stop_img = (ImageView) audioLayout
		.findViewById(R.id.player_stop_img);
		final SeekBar progressBar = (SeekBar) audioLayout.findViewById(R.id.time_progress);
		progressBar.setOnSeekBarChangeListener(seekListener);
		pbList.add(progressBar);
		TextView startTimeTv = (TextView) audioLayout.findViewById(R.id.start_time_tv);
		tvList.add(startTimeTv);
		positionList.add(audioLayout.getId());

		/** 初始话总时间 **/
		TextView endTimeTv = (TextView) audioLayout.findViewById(R.id.end_time_tv);
		StringBuilder attachClientPath = new StringBuilder();
		attachClientPath.append(Setting.ATTACHMENT_DIR_PATH).append(
				noteIdStr);
		Uri playUri = Uri
		.parse(attachClientPath + "/" + attachment.name);
		int time = 0;
		try {
			// MediaPlayer.create returns null when the file cannot be opened, for example before
			// it is downloaded; the resulting exception is caught and the duration stays 0, shown
			// as 00:00:00.
			MediaPlayer mplayer = MediaPlayer.create(this, playUri);
			time = mplayer.getDuration();
			mplayer.release();
		} catch (Exception e) {

			e.printStackTrace();
		}
		// Example: 95,000 ms is 95 s, giving 00:01:35.
		time = time / 1000;
		// 秒
		int second = time % 60;
		// 分
		int minute = time / 60;
		// 小时
		int hour = minute / 60;
		// 分钟去尾
		minute = minute % 60;
		endTimeTv.setText(String.format("%02d:%02d:%02d", hour, minute,
				second));

		ImageView attach_audio_del_img = (ImageView) audioLayout
		.findViewById(R.id.attach_audio_del_img);

		TextView attach_filename_tv = (TextView) audioLayout
		.findViewById(R.id.camera_layout_filename_tv);

		TextView attach_filesize_tv = (TextView) audioLayout
		.findViewById(R.id.camera_layout_filesize_tv);

		TextView attach_file_createtime_tv = (TextView) audioLayout.findViewById(R.id.camera_layout_filecreatetime_tv);
		attach_filesize_tv.setText(String.valueOf(attachment.size) + "KB");
		// The created-time label shows the moment the row is drawn, not a stored time.
		attach_file_createtime_tv.setText(Utils.formatter(new Date()));

		attach_filename_tv.setText(attachment.name);

		attach_audio_del_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyNoteActivity.this);
				builder.setTitle("温馨提示");
				builder.setMessage("删除后将无法恢复，您确认删除吗？")
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Deletion is refused while any row is playing. The attachment is marked
						// deleted in the database at once, apart from save(); audioCount drops,
						// but the row's entries stay in tvList, pbList and positionList.
						if (!isPlaying) {
							mainLayout.removeView(audioLayout);
							attachmentMap.remove(audioLayout.getId());
							attachment.deleted = 1;
							idb.getDB().updateAttachment(
									attachment);
							change = true;// 更改为改变
							audioCount--;
						} else {
							Toast.makeText(
									MyNoteActivity.this,
									"正在播放中，无法删除啦:(",
									1000).show();
						}
					}
				})

				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});
				builder.create().show();
			}
		});

		attach_player_start_img
		.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// All rows share mMediaPlayer, so isPlaying allows one playing row at a time.
				if (isPlaying) {
					Toast.makeText(MyNoteActivity.this, "正在播放中！", 1000).show();
				} else {
					isPlaying = true;
					isPlayId = positionList.indexOf(audioLayout.getId());
					attach_player_start_img.setVisibility(View.GONE);
					attach_player_stop_img
					.setVisibility(View.VISIBLE);
					try {
						// reset() returns the shared player to idle before this row's file is
						// loaded; prepare() blocks until the file is ready.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(attachClientPath + "/"
								+ attachment.name);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						mMediaPlayer
						.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(
									MediaPlayer mp) {
								isPlaying = false;
								tvList.get(isPlayId)
								.setText(
								"00:00:00");
								pbList.get(isPlayId)
								.setProgress(0);
								attach_player_start_img
								.setVisibility(View.VISIBLE);
								attach_player_stop_img
								.setVisibility(View.GONE);
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});

		attach_player_stop_img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The row is reset through isPlayId before isPlayId goes back to DEFAULT_PLAY; the
				// player is reset only if it is still playing.
				isPlaying = false;
				tvList.get(isPlayId).setText("00:00:00");
				pbList.get(isPlayId).setProgress(0);
				isPlayId = DEFAULT_PLAY;
				attach_player_start_img.setVisibility(View.VISIBLE);
				attach_player_stop_img.setVisibility(View.GONE);
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.reset();
				}
			}
		});
	}

	/**
	 * 显示图片标签
	 * 
	 * @param attachment
	 *            Attachment.
	 */
	private void addPhotoAttachView(final Attachment attachment , boolean showback) {
		// Adds one photo row with a reduced preview, and falls back to the download-failed image
		// when decoding returns null. showback means the same as in addAudioAttachView.
		final LinearLayout photoLayout = (LinearLayout) layoutInflater.inflate(R.layout.note_attachment_img, null);
		photoLayout.setId(viewIndex);
		mainLayout.addView(photoLayout);
		if(!showback){
			attachmentMap.put(photoLayout.getId(), attachment);
			viewIndex++;
		}
		imageCount++;
		ImageView attach_photo_img = (ImageView) photoLayout
		.findViewById(R.id.attach_photo_img);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 10 asks the decoder for a reduced-resolution preview instead of the full
		// image.
		opts.inSampleSize = 10;
		StringBuilder attachClientPath = new StringBuilder();
		attachClientPath.append(Setting.ATTACHMENT_DIR_PATH).append(
				noteIdStr);
		// The field keeps only the most recently decoded bitmap; onDestroy recycles that one.
		bitmap = ImageTools.getFinalImage(attachClientPath + "/"
				+ attachment.name, opts);
		Drawable drawable = null;
		if (bitmap == null) {
			drawable = getResources().getDrawable(
					R.drawable.download_img_fail);
		} else {
			drawable = new BitmapDrawable(bitmap);
		}
		attach_photo_img.setImageDrawable(drawable);
		// 响应图片点击事件
		// 这里设置图片点击进入详细页面
		attach_photo_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Builds the viewer's list from attachmentMap on each tap, in the map's
					// iteration order, with the matching keys in indexList. gif files are left
					// out, so tapping a gif gives position -1.
					filePath = new ArrayList<String>();
					indexList =new ArrayList<Integer>();
					StringBuilder clientPath = new StringBuilder();
					clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(
							currentNote.note_id);
					for (Integer key : attachmentMap.keySet()) {
						Attachment photoAttachment = attachmentMap.get(key);
						if (photoAttachment != null) {
							String attachname = photoAttachment.name;
							String attachType = attachname.substring(
									attachname.lastIndexOf(".") + 1,
									attachname.length());
							if (attachType.equalsIgnoreCase("jpg")
									|| attachType.equalsIgnoreCase("png")) {
								filePath.add(clientPath.toString() + "/"
										+ photoAttachment.name);
								indexList.add(key);
							}
						}
					}
					for(int j = 0;j<filePath.size();j++)
						System.out.println("filePath->"+filePath.get(j));
					position = filePath.indexOf(attachClientPath
							.toString() + "/" + attachment.name);
				} catch (Exception e) {
				}
				if (filePath != null) {
					Intent intent = new Intent(MyNoteActivity.this, ShowImgAct.class);
					String dateText = MyUtils.dateFormat("yyyy-MM-dd",
							currentNote.update_time);
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("pathes",
							filePath);
					bundle.putString("date", dateText);
					bundle.putInt("index", position);
					// A result code of 66 from the viewer is forwarded to reset() through message
					// 66.
					bundle.putIntegerArrayList("indexlist", indexList);
					intent.putExtras(bundle);
					startActivityForResult(intent, 0);
				} else {
					Toast.makeText(MyNoteActivity.this,
									"请先保存后再查看图片", Toast.LENGTH_SHORT).show();
				}
			}

		});
		ImageView attach_photo_del_img = (ImageView) photoLayout
		.findViewById(R.id.attach_photo_del_img);

		attach_photo_del_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MyNoteActivity.this);
				builder.setTitle("温馨提示");
				builder.setMessage("删除后将无法恢复，您确认删除吗？")
				.setCancelable(false)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Unlike audio rows, photo rows can be deleted during playback; the
						// attachment is marked deleted in the database at once.
						mainLayout.removeView(photoLayout);
						attachmentMap.remove(photoLayout.getId());
						attachment.deleted = 1;
						change = true;// 更改为改变
						idb.getDB().updateAttachment(
								attachment);
						imageCount--;
					}
				})

				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});
				builder.create().show();
			}
		});
	}

	/**
	 * Adds the recording as an audio attachment row. loadIcon must succeed for the row to appear;
	 * if isPauseSave was set by a call interruption, the note is then saved and closed.
	 */
	private void onAudio(String oldRecorderPath) {
		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 0);
		// The file path comes from newRecorderFilePath, set in startRecord, or is the recording
		// handed back by RecordViewActivity, copied into the note first.
		if (!"".equals(oldRecorderPath)) {
			// The copy keeps the source file's extension: an .amr recording gets a new .amr path
			// under the note.
			newRecorderFilePath = randomName(oldRecorderPath.substring(oldRecorderPath.lastIndexOf(".") + 1));
			Utils.copyFile(oldRecorderPath, newRecorderFilePath);
			change = true;
		}
		attachment.setFilePath(newRecorderFilePath);
		if (attachment.loadIcon()) {
			addAudioAttachView(attachment, true, false);
			if (isPauseSave) {
				saveAndClose();
			}
		}
	}

	/**
	 * Turns the camera's output file, named when the camera was launched, into a photo row. A
	 * failed saveMyBitmap call is printed, and the row is still added.
	 */
	private void onPhoto() {
		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 1);
		attachment.setFilePath(tempFileName);
		try {
			ImageTools.saveMyBitmap(currentNote.note_id + "", tempFileName);
		} catch (IOException e) {
			System.out.println("保存失败");
			e.printStackTrace();
		}
		if (attachment.loadIcon()) {
			addPhotoAttachView(attachment, false);
		}
	}

	/**
	 * Resolves the picked content URI to a file path through the MediaStore DATA column, or uses
	 * the URI's own path when the query returns no cursor, then copies the file into the note
	 * under a new name. If resolving throws IllegalArgumentException, the path stays empty and
	 * nothing is added.
	 */
	private void onGallery(Intent intentData) {
		String newImagePath = randomName("jpg");
		String oldImagePath = "";
		try {
			Uri uri = intentData.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(uri, proj, null, null, null);
			if (cursor != null) {
				int cIndex = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				oldImagePath = cursor.getString(cIndex);
			} else
				oldImagePath = uri.getPath();
		}

		catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		if (!oldImagePath.equals("")) {
			Utils.copyFile(oldImagePath, newImagePath);
			Attachment attachment = new Attachment(
					(telriRioApplication) getApplicationContext(), null, 1);
			attachment.setFilePath(newImagePath);
			if (attachment.loadIcon()) {
				try {
					ImageTools.saveMyBitmap(currentNote.note_id + "",
							newImagePath);
					System.out.println(currentNote.note_id
							+ ""
							+ "\n"
							+ newImagePath);
				} catch (IOException e) {
					System.out.println("保存失败");
					e.printStackTrace();
				}
				addPhotoAttachView(attachment, false);
			}

		}
	}

	/**
	 * Copies the drawing saved at Setting.HANDWRITE_IMG_PATH into the note as a photo attachment,
	 * then deletes the brush temp file whether or not the row was added.
	 */
	private void onHandWrite() {
		String newImagePath = randomName("jpg");
		String oldImagePath = Setting.HANDWRITE_IMG_PATH;
		if (!oldImagePath.equals("")) {
			Utils.copyFile(oldImagePath, newImagePath);
			Attachment attachment = new Attachment(
					(telriRioApplication) getApplicationContext(), null, 1);
			attachment.setFilePath(newImagePath);
			if (attachment.loadIcon()) {
				try {
					ImageTools.saveMyBitmap(currentNote.note_id + "",
							newImagePath);
					System.out.println(currentNote.note_id
							+ ""
							+ "\n"
							+ newImagePath);
				} catch (IOException e) {
					System.out.println("保存失败");
					e.printStackTrace();
				}
				addPhotoAttachView(attachment, false);
			}
			MyUtils
			.deleteFile(new File(Setting.BRUSHTEMP_IMG_TEMP_PATH));
		}
	}

	/**
	 * Result codes and request codes are checked in separate switches. Any result with request
	 * code 0 and RESULT_OK posts message 1 (camera capture); the camera, the category picker and
	 * the image viewer are all launched with request code 0.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
		switch (resultCode) {
		case 10:
			handler.sendEmptyMessage(10);
			break;

		case CreateNoteCategoryActivity.RESULT_NOTEBOOK:
			Message msg1 = new Message();
			msg1.what = 4;
			msg1.obj = intentData;
			handler.sendMessage(msg1);
			break;
		case RecordViewActivity.RESULT_RECORD:
			Message rmsg = new Message();
			rmsg.what = 3;
			rmsg.setData(intentData.getExtras());
			handler.sendMessage(rmsg);
			break;
		case 66:
			Message msg2 = new Message();
			msg2.what = 66;
			msg2.obj = intentData;
			handler.sendMessage(msg2);
			break;
		}
		switch (requestCode) {
		case GALLERY:
			Message msg = new Message();
			msg.what = 2;
			msg.obj = intentData;
			handler.sendMessage(msg);

			break;

		}
	}

	/**
	 * Loads the note only when launched with Setting.FROM_DB: the parcelled note supplies the id,
	 * and the database copy replaces it. The method then starts the resource download, reads the
	 * category and builds one row for each attachment. Images on disk, all audio and other files
	 * get rows now; missing images are queued and fetched by syncAttachs.
	 */
	private void getNoteFromOtherActivity() {
		Bundle mBundle = this.getIntent().getExtras();
		FROM = mBundle.getInt(Setting.EXTRA_SOURCE);

		if (FROM == Setting.FROM_DB) {
			currentNote = (Note) mBundle.getParcelable(EXTRA_NOTE);
			currentNote = idb.getDB().queryNote(
					String.valueOf(currentNote.note_id));
			noteIdStr = String.valueOf(currentNote.note_id);
			if (syncTask == null
					|| syncTask.getStatus() != AsyncTask.Status.RUNNING) {
				syncTask = new CheckResourceTask();
				syncTask.setListener(checkResourceTaskListent);
				syncTask.execute();
				currentNote.attachmentList = idb.getAttachMents(currentNote);
				Category cat = idb.getCategory(currentNote);
				if (cat != null) {
					notebookId = cat.cat_id;
					notebook = cat.name;
				}

				currentNote.attachment_count = currentNote.attachmentList.size();
				attachments = idb.getAttachMents(currentNote);	
				StringBuilder clientPath = new StringBuilder();
				clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(
						currentNote.note_id);
				for (Attachment attachment : attachments) {
					if (attachment != null) {
						File file = new File(clientPath.toString() + "/"
								+ attachment.name);

						// Each attachment is parked at the current viewIndex before its row is
						// built. add*View then puts it under the same key and advances viewIndex,
						// while a queued image leaves its entry to be overwritten by the next
						// attachment.
						attachmentMap.put(viewIndex, attachment);
						String attachname = attachment.name;
						String attachType = attachname.substring(
								attachname.lastIndexOf(".") + 1,
								attachname.length());
						if (attachType.equalsIgnoreCase("jpg")
								|| attachType.equalsIgnoreCase("png")
								|| attachType.equalsIgnoreCase("gif")) {
							if (!file.exists()) {
								attachToDownload.offer(attachment);
							} else {
								addPhotoAttachView(attachment, false);
							}
						} else if (attachType.equalsIgnoreCase("amr")
								|| attachType.equalsIgnoreCase("mp3")
								|| attachType.equalsIgnoreCase("wav")) {
							if (!file.exists()) {
								addAudioAttachView(attachment, false, false);
							} else {
								addAudioAttachView(attachment, true, false);
							}
						} else {
							System.out.println("has attachment");
							addAttachView(attachment, false);
						}
					}
				}
				syncAttachs();
			}
		}
	}

	/**
	 * Row for attachments that are neither image nor audio: it shows only the name and the size in
	 * KB, with no open or delete action.
	 */
	private void addAttachView(final Attachment attachment , boolean showback) {
		LinearLayout attachmentLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.note_attachment_other, null);
		attachmentLayout.setId(viewIndex);
		mainLayout.addView(attachmentLayout);
		if(!showback){
			if (attachmentMap == null) {
				attachmentMap = new HashMap<Integer, Attachment>();
			}
			attachmentMap.put(attachmentLayout.getId(), attachment);
			viewIndex++;
		}
		TextView attach_filename_tv = (TextView) attachmentLayout
		.findViewById(R.id.filename_tv);
		TextView attach_filesize_tv = (TextView) attachmentLayout
		.findViewById(R.id.filesize_tv);
		attach_filesize_tv.setText(String.valueOf(attachment.size) + "KB");
		attach_filename_tv.setText(attachment.name);
	}

	/**
	 * Runs on the SaveTask thread. New attachments are inserted first; then the note gets the
	 * current time, the category and the latest GPS values, and is updated. It returns true in
	 * every case.
	 */
	private boolean save() {
		updateAttachment(currentNote);
		currentNote.update_time = new Date();
		currentNote.category_id = notebookId;
		currentNote.category = notebook;
		currentNote.gps_x = Setting.gpx_x;
		currentNote.gps_y = Setting.gpx_y;
		// interrupt() only signals the lookup thread; values it writes later are not part of this
		// save.
		if(getLocationT.isAlive()){
			getLocationT.interrupt();
		}
		idb.update(currentNote);
		return true;
	}

	/**
	 * Takes the picker's notebookId and notebookName extras; the note is marked changed only when
	 * the name differs from the one recorded before the picker opened.
	 */
	private void onCategory(Intent intentData) {

		Bundle bundle = intentData.getExtras();
		notebookId = bundle.getLong("notebookId");
		notebook = bundle.getString("notebookName");
		if (tempnotebook == null || !tempnotebook.equals(notebook)) {
			change = true;
		}
	}

	/**
	 * Inserts only attachments never saved (attachment_id 0), giving each the note id, a creation
	 * time and an id from Utils.generateID. If an id repeats within one pass, it is replaced by
	 * the previous id plus one: ids 700 and 700 become 700 and 701. Deleted attachments were
	 * already removed from the map.
	 */
	private void updateAttachment(Note note) {
		if (attachmentMap != null) {
			HashMap<String, String> attIds = new HashMap<String, String>();
			long lastId = 0;
			for (Integer key : attachmentMap.keySet()) {
				Attachment attachment = attachmentMap.get(key);

				if (attachment.attachment_id == 0) {
					attachment.note_id = note.note_id;
					attachment.create_time = new Date();
					attachment.attachment_id = Utils
					.generateID(Setting.USER_ID);
					if (attIds.containsKey(String
							.valueOf(attachment.attachment_id))) {

						attachment.attachment_id = lastId + 1;
					}
					lastId = attachment.attachment_id;
					attIds.put(String.valueOf(attachment.attachment_id),
							attachment.client_path);
					idb.getDB().insertAttachment(attachment);
				}
			}
		}
	}

	/**
	 * Returns a new attachment path for the note with the given extension and, as a side effect,
	 * stores it in tempFileName.
	 */
	private String randomName(String type) {

		tempFileName = Utils.generateAttachmentPath(currentNote.note_id, type);
		return tempFileName;
	}

	/**
	 * Starts SyncAttachTask for the queued images when the device is online. With the
	 * SNYC_TYPE_WIFE preference on (the default), WiFi is required; otherwise any connection will
	 * do. Only one task runs at a time. When offline, message 88 opens the network settings
	 * dialog.
	 */
	private void syncAttachs() {
		if (!attachToDownload.isEmpty()) {
			if (online.online()) {
				boolean wifesync = iPre.getBoolean("SNYC_TYPE_WIFE", true);
				if (wifesync) {
					if (online.isWifiActive()) {
						if (syncAttachTask != null &&
								syncAttachTask.getStatus() == AsyncTask.Status.RUNNING) {
							displayToast("目前正在下载附件！");
						} else {
							syncAttachTask = new SyncAttachTask(idb, attachToDownload);
							syncAttachTask.setListener(syncAttachListener);
							syncAttachTask.execute();
						}
					} else {
						displayToast("当前没有连接至WiFi，无法下载附件哟 : (");
					}
				} else {
					if (syncAttachTask != null &&
							syncAttachTask.getStatus() == AsyncTask.Status.RUNNING) {
						displayToast("目前正在下载！");
					} else {
						syncAttachTask = new SyncAttachTask(idb, attachToDownload);
						syncAttachTask.setListener(syncAttachListener);
						syncAttachTask.execute();
					}
				}
			} else {
				handler.sendEmptyMessage(88);
			}
		}
	}

	private TaskListener syncAttachListener = new TaskListener() {

		@Override
		public String getName() {
			return "syncAttachListener";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			displayToast("开始附件下载！");
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// On completion, message 90 adds rows for the images that arrived.
			handler.sendEmptyMessage(90);
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}

		@Override
		public void onCancelled(GenericTask task) {

		}

	};

	private void setNetworks() {
		CustomDialog.showSetNetWorksDialog(this);
	}

	/**
	 * Returns false and shows a toast when the file's available() byte count is above
	 * SINGLEFILESIZE, or when the file cannot be opened; 3,000,000 bytes is over 2,097,152 and
	 * fails.
	 */
	private boolean checkAttachmentSize(String path) {
		boolean result;
		try {
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			if (fis.available() > SINGLEFILESIZE) {
				Toast.makeText(this, R.string.toast_single_attchment_too_big,
						Toast.LENGTH_LONG).show();
				result = false;
			} else {
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private ProgressDialog downloadingDialog = null;

	/**
	 * Shows a progress dialog for SaveTask. When the task ends, the note list is brought to the
	 * front with the chosen category, result 10 is set and this activity finishes.
	 */
	private TaskListener downloadListener = new TaskListener() {

		@Override
		public String getName() {
			return "getShareNotesListener";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			downloadingDialog = ProgressDialog.show(MyNoteActivity.this, "保存",
			"正在保存资料…", true);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			downloadingDialog.dismiss();
			Intent intent = new Intent("com.telririo.android.MYNOTELISTACTIVITY");
			// REORDER_TO_FRONT brings an existing list activity in the task forward instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("notebook", notebook);
			intent.putExtra("notebookId", notebookId);
			startActivity(intent);
			setResult(10, intent);
			finish();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}

		@Override
		public void onCancelled(GenericTask task) {

		}

	};

	private SaveTask saveTask = null;

	/**
	 * Runs save() off the main thread; the result is null, and completion is reported through
	 * downloadListener.
	 */
	private class SaveTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			save();
			downloadingDialog.dismiss();
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}
	}

	/**
	 * For each resource row of the note, creates the note's resource folder and downloads any file
	 * not yet on disk, to the path that setContent rewrites links to. An HttpException skips only
	 * that resource.
	 */
	private class CheckResourceTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			ArrayList<Resource> resources = idb
			.getResource(String.valueOf(currentNote.note_id));
			for (Resource resource : resources) {
				String serverPathString = resource.server_path;

				// 判断资源文件夹是否存在
				String clientPath = Setting.RESOURCE_DIR_PATH + "/"
				+ resource.note_id;

				File file = new File(clientPath);
				if (!file.exists())
					file.mkdir();
				clientPath = clientPath + "/" + resource.name;
				File file1 = new File(clientPath);
				if (!file1.exists()) {
					try {
						Agent webAgent = new Agent();
						Response response = webAgent
						.requestResource(serverPathString);
						if (response != null) {
							response.saveFile(clientPath);
						}
					} catch (HttpException e) {
						e.printStackTrace();
					}
				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Back key: refused while recording. With changes, it shows the save-or-quit dialog and
	 * consumes the key; without changes, it cleans up as message 54 does and finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (RecordUtils.isRecording) {
				Toast.makeText(this, "录音中，请先保存录音", 1000).show();
				return true;
			} else {
				if (change) {
					CustomDialog.showCustomNoteQuit(this, handler);
					return true;
				} else {
					if (imageCount == 0) {
						File file = new File(Setting.THUMBNAIL_DIR_PATH
								+ currentNote.note_id + "/" + "thumbnail.jpg");
						if (file.exists())
							file.delete();
					}
					mTimerTask.cancel();
					mMediaPlayer.stop();
					mMediaPlayer.release();
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void displayToast(String str) {
		Toast toast = Toast.makeText(MyNoteActivity.this, str,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Cancels the timer and its task, releases the shared player, recycles the last preview bitmap
	 * and cancels the recorder helper if one was made.
	 */
	@Override
	protected void onDestroy() {
		mTimerTask.cancel();
		mTimer.cancel();
		mMediaPlayer.release();
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (recordUtils != null) {
			recordUtils.cancelRecord();
		}
		super.onDestroy();
	}

	private RecordUtils recordUtils = null;
	ExtAudioRecorder extAudioRecorder = null;
	/**
	 * Path of the recording in progress, set by startRecord; onAudio attaches this file when it
	 * gets an empty path.
	 */
	private String newRecorderFilePath = "";

	/**
	 * 开始录音
	 */
	private void startRecord() {
		// Shows the elapsed-time label and the indicator, starts the RecordUtils timer and records
		// a wav file at a fresh note path.
		startTimeTv.setVisibility(View.VISIBLE);
		flashingImg.setVisibility(View.VISIBLE);

		recordUtils = new RecordUtils(startTimeTv, this);

		extAudioRecorder = ExtAudioRecorder.getInstanse(false);

		recordUtils.startRecord();

		newRecorderFilePath = randomName("wav");

		RecordUtils.recordChat(extAudioRecorder, "", newRecorderFilePath);
	}

	/**
	 * 保存录音文件
	 * 
	 * @return
	 */
	private String saveRecord() {
		// Stops the recorder and hides the indicator. The returned path is always empty, which
		// tells onAudio to use newRecorderFilePath.
		startTimeTv.setVisibility(View.GONE);
		flashingImg.setVisibility(View.GONE);
		String path = "";
		RecordUtils.stopRecord(extAudioRecorder);
		recordUtils.cancelRecord();
		return path;
	}

	/**
	 * Seek handling applies only to the bar of the playing row: touching it pauses, dragging seeks
	 * and releasing resumes. Bars of other rows move with no effect on playback.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (isPlaying && seekBar == pbList.get(isPlayId)) {
				mMediaPlayer.start();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (isPlaying && seekBar == pbList.get(isPlayId)) {
				mMediaPlayer.pause();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				if (isPlaying && seekBar == pbList.get(isPlayId)) {
					mMediaPlayer.seekTo(progress);
				}
			}
		}
	};

	/**
	 * Looks up the device location once and stores longitude and latitude as strings in
	 * Setting.gpx_x and gpx_y; on any exception the previous values stay, and save() uses them.
	 */
	Thread getLocationT = new Thread(new Runnable() {

		@Override
		public void run() {
			try {
				getGps gps = new getGps(MyNoteActivity.this);
				Location location = gps.getportLocation();
				Setting.gpx_x = String.valueOf(location.getLongitude());
				Setting.gpx_y = String.valueOf(location.getLatitude());
				System.out.println("Setting.gpx_x->" + Setting.gpx_x);
			} catch (Exception e) {
				System.out.println("GPS get error!!!!");
			}
		}

	});

	@Override
	protected void onPause() { // 将录音停止
		// Stops and saves a recording when a phone call covers the activity. The recording must be
		// running, the activity must not have been left through its own launch (isJump true), the
		// CALL_RECORD preference must be off, and the top task must belong to com.android.phone.
		// isPauseSave then makes onAudio save and close.
		boolean callRecord = iPre.getBoolean("CALL_RECORD", false);
		mRunningTasks = activityManager.getRunningTasks(1);
		if (RecordUtils.isRecording && InfoConstants.isJump && !callRecord) { // 如果进入来电程序
			if (mRunningTasks.get(0).topActivity.getPackageName().equals(
					"com.android.phone")) {
				isPauseSave = true;
				cre_note_audio
				.setImageResource(R.drawable.cre_note_voice_btn_selector);
				Message rmsg = new Message();
				rmsg.what = 3;
				Bundle bundle = new Bundle();
				bundle.putString("record_path", saveRecord());
				rmsg.setData(bundle);
				handler.sendMessage(rmsg);
			}
		}
		super.onPause();
	}
}
