/*
 * Shows one stored note for editing: it reloads the note by id from the database, draws one row
 * per attachment (photo, audio or other file) in mainLayout, and lets the user type, add photos
 * from the camera, gallery or handwriting screen, record audio, and change the notebook. Button
 * clicks and results from child screens become messages for the main handler, which adds rows,
 * rebuilds them after downloads or deletions, or closes the screen. attachmentMap maps each row's
 * view id, taken from viewIndex, to its Attachment and is shared by display, deletion, the image
 * viewer and saving. saveAndClose starts SaveTask, which inserts new attachments and writes text,
 * title, description, category and GPS back. A one-second timer drives the progress display of the
 * single shared MediaPlayer.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.android.handwrite.TuyaActivity;
import com.telririo.android.showImage.ShowImgAct;
import com.telririo.data.Attachment;
import com.telririo.data.Category;
import com.telririo.data.Note;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 编辑、创建笔记
 * 
 * @detailed
 * 编辑笔记相关界面
 */
public class LookAndEditNoteActivity extends Activity implements Serializable {

	/**
	 * Log tag, used when the gallery lookup in onGallery throws.
	 */
	private static final String TAG = "LookAndEditNoteActivity";
	
	/**
	 * Polling thread created in onResume and onRestart; onDestroy interrupts it if it is still
	 * alive.
	 */
	private Thread thread = null;
	/**
	 * Used to read the top running task, both in onPause and in the polling threads.
	 */
	private ActivityManager activityManager;
	/**
	 * Holds the result of getRunningTasks(1), so index 0 is the task currently on top.
	 */
	private List<ActivityManager.RunningTaskInfo> mRunningTasks;
	private String packageName;

	/**
	 * createIntent builds an intent with this action and the note as an extra.
	 */
	public final static String LAUNCH_ACTION = "com.telririo.android.LOOKANDEDITNOTEACTIVITY";
	/**
	 * 新建笔记
	 */
	private final static int CREATE_NEW_NOTE = 1;

	/**
	 * 调用系统照相机新建笔记
	 */
	private final static int CREATE_CAMERA_NOTE = 2;
	
	/**
	 *  保存返回的录音资源
	 */
	private final static int CREATE_RECORD_NOTE = 3;
	
	/**
	 *  保存返回的录音资源
	 */
	private final static int RESULT_CAPTURE_RECORDER_SOUND = 3;
	
	/**
	 * 相册获取照片
	 */
	private final static int GALLERY = 8;
	
	private static String[] tag;
	private boolean menu = false;
	// 时间计数器
	private Timer mTimer;

	private static String categories = "default";
	private static HashMap<String, String> tagMap = new HashMap<String, String>();

	static int whatTodo = 1;

	private long count;
	private long firClick;
	private long secClick;
	private String gps_x;
	private String gps_y;

	// 录音部分
	ExtAudioRecorder extAudioRecorder = null;
	/**
	 * Set by startRecord to a new wav path in the note's attachment folder, or by onAudio when a
	 * returned recording is copied in; onAudio builds the audio attachment from this path.
	 */
	private String newRecorderFilePath = ""; // 新的录音路径
	/**
	 * Set in onPause when a phone call interrupts a recording; onAudio then saves and closes the
	 * note right after adding the row.
	 */
	private boolean isPauseSave = false; // 当执行onpause的时候录音保存的标志

	// 合成标志
	private boolean COMBINE_FLAG = false;
	// 附件标志
	private boolean ATTACH_FLAG = false;
	// 附件最大限制,即2M=2097152
	private final int SINGLEFILESIZE = 2 * 1024 * 1024;
	// 附件最大限制,即5M=5242880
	private final int TOTALFILESIZE = 5 * 1024 * 1024;
	// 笔记剩余可用空间，初始值为5M
	private int leftSize = 5242880;
	/**
	 * 笔记id
	 */
	private String noteIdStr = "0";

	/**
	 * Assigned at the end of registerBottomListener; the finish button uses it to show or hide the
	 * soft keyboard.
	 */
	private InputMethodManager imm = null;

	/**
	 * 相关上下文
	 */
	private Context mContext = this;
	/**
	 * 笔记内容
	 */
	private Note currentNote = null;

	/**
	 * tag id
	 */
	private int[] attachedTagIds = null;
	/**
	 * tag名字
	 */
	private String[] attachedTagNames = null;

	/**
	 * 笔记分类
	 */
	private String notebook = null;
	/**
	 * Snapshot of notebook taken just before the category screen opens; onCategory compares the
	 * returned name with it to decide whether the note changed.
	 */
	private String tempnotebook = null; // 做临时变化用
	/**
	 * Filled by getNoteFromBaseActivity through Utils.safeContent and written into the edit box by
	 * registerBottomListener, which is why onCreate calls them in that order.
	 */
	private String myNoteContent = null;
	/**
	 * 笔记本id
	 */
	private long notebookId = 1L;
	/**
	 * 附件列表
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	/**
	 * 附件Map列表
	 */
	private HashMap<Integer, Attachment> attachmentMap = new HashMap<Integer, Attachment>();
	private HashMap<Integer, Attachment> tempMap = new HashMap<Integer, Attachment>(); 
	/**
	 * 附件Queue列表
	 */
	private Queue<Attachment> attachToDownload = new LinkedList<Attachment>();

	/**
	 * 临时文件名
	 */
	private String tempFileName = null;

	/**
	 * The note body; save() takes the content, the description and, for ordinary notes, the title
	 * from this field.
	 */
	private EditText CRE_mainedit = null;
	private ImageView cre_note_photo = null; // 图片图标点击
	private ImageView cre_note_audio = null; // 录音图标点击
	private ImageView cre_note_category = null; // 笔记本分类图标点击
	private ImageView cre_note_handwrite = null; // 手写图标
	private ImageView cre_note_over = null; // 完成按钮
	/**
	 * Set by text edits, new photos, recordings, deletions and category changes; the back button
	 * and back key show the quit dialog only when it is true.
	 */
	private boolean change = false;
	private ImageView cre_storage = null; // 跳转到笔记列表页面
	
	private TextView startTimeTv; // 录音记时显示
	private TextView create_time_tv= null; // 笔记创建时间
	private ProgressBar flashingImg; // ProgressBar闪动的小红点

	/**
	 * One player shared by all audio rows; isPlaying and isPlayId tell which row is using it.
	 */
	public MediaPlayer mMediaPlayer = null;

	private LinearLayout getAttachLayout = null; // 主要用与将选择的附件放入界面
	private LinearLayout attachLayout = null; // 获取的其他附件解析显示的layout
	private TextView leftSpaceSize = null; // 剩余空间大小
	private CheckNetwork online = null;
	/**
	 * Items of the photo dialog; the chosen index selects a branch of its switch: 0 opens the
	 * camera, 1 the gallery, 2 cancels.
	 */
	final String[] mPhotoItems = { "拍照", "相册", "取消" };
	/**
	 * Every audio row added by addAudioAttachView, in the order added; message 91 of handler2
	 * walks this list to remove rows before rebuilding them.
	 */
	private ArrayList<LinearLayout> videoLayoutList = new ArrayList<LinearLayout>();

	private View attachView = null; // 附件视图
	/**
	 * view列表
	 */
	private int viewIndex = 0;
	/**
	 * 图片计数
	 */
	private int imageCount = 0;
	private int audioCount = 0;
	
	private LinearLayout photoLayout;
	private LinearLayout audioLayout;

	private TextView attach_filename_tv = null; // 附件名称
	private TextView attach_filesize_tv = null; // 附件大小
	private TextView attach_file_createtime_tv = null; // 附件创建时间

	/**
	 * Holds only the most recently decoded photo thumbnail; onDestroy recycles it.
	 */
	private Bitmap bitmap = null; // 关闭笔记的时候回收掉

	/**
	 * 特殊笔记标示
	 */
	private boolean specialNote = false;
	/**
	 * 文件名，特殊笔记的名称
	 */
	private String fileName = "";

	/**
	 * tvList, pbList and positionList run in parallel: entry i of each belongs to the same audio
	 * row, and positionList holds that row's view id. So positionList.indexOf(id) gives the index
	 * into the other two; with rows of ids 0, 2 and 5, id 5 gives index 2.
	 */
	private ArrayList<TextView> tvList = new ArrayList<TextView>();;
	private ArrayList<SeekBar> pbList = new ArrayList<SeekBar>();
	private ArrayList<Integer> positionList = new ArrayList<Integer>();
	/**
	 * True while a row plays; it blocks starting a second row, deleting any audio row, and it lets
	 * the timer post ticks.
	 */
	private boolean isPlaying = false;
	private final int DEFAULT_PLAY = 1000;
	/**
	 * Index into tvList and pbList of the playing row, or DEFAULT_PLAY (1000) when no row plays;
	 * the stop button puts it back to 1000.
	 */
	private int isPlayId = DEFAULT_PLAY;
	

	/**
	 * filePath, position and indexList are rebuilt on each photo tap and handed to ShowImgAct;
	 * indexList holds the attachmentMap keys in the same order as the paths in filePath.
	 */
	ArrayList<String> filePath = null;
	int position = 0;
	ArrayList<Integer> indexList = null;

	private TimerTask totalTimeTask = null;
	private Timer controlerTimer = null;

	/**
	 * The running download task; syncAttachs starts a new one only when this one is absent or not
	 * RUNNING.
	 */
	private SyncAttachTask syncAttachTask = null;
	private Agent agent = null;
	/**
	 * Created in onCreate before getNoteFromBaseActivity, which needs it to reload the note and
	 * its attachments.
	 */
	private DatabaseRobot idb;

	/**
	 * The note goes in as the "note" extra; getNoteFromBaseActivity reads it back as a Parcelable
	 * and uses only its note_id before reloading the note from the database.
	 */
	public static Intent createIntent(Note note) {

		Intent i = new Intent(LAUNCH_ACTION);
		i.putExtra("note", note);
		return i;

	}

	/**
	 * The order matters: the layout, inflater, mainLayout and idb must exist before
	 * getNoteFromBaseActivity adds attachment rows, and registerBottomListener reads currentNote
	 * and myNoteContent, so it runs after that load.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.create_new_note);
		iApp = (telriRioApplication) getApplicationContext();
		iPre = telriRioApplication.iPref;
		renren = new Renren("YOUR_RENREN_API_KEY",
				"YOUR_RENREN_SECRET", "YOUR_RENREN_APP_ID", this);
		activityManager = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE); 
		this.isListCome = this.getIntent()
				.getBooleanExtra("list_come", false);
		// Runs getLocationT, which writes Setting.gpx_x and gpx_y; save() copies whatever values
		// those hold at save time into the note.
		new Thread(this.getLocationT).start();

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		this.online = new CheckNetwork(mContext);
		layoutInflater = getLayoutInflater();
		mainLayout = (LinearLayout) this.findViewById(R.id.CRE_cttach_media);
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));

		// 创建MediaPlaye对象
		mMediaPlayer = new MediaPlayer();

		this.getNoteFromBaseActivity(true);
		this.registerBottomListener();
		mTimer = new Timer();
		// Starts at once and repeats every 1000 ms; the task itself posts a tick only while a row
		// is playing.
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	private Renren renren;
	private telriRioApplication iApp;
	private SharedPreferences iPre;

	/**
	 * saveAndClose creates a new task only when this one is null or not RUNNING, so repeated taps
	 * during a save do nothing.
	 */
	private SaveTask saveTask;

	/**
	 * Listener of SaveTask: before the save it shows a progress dialog; afterwards it dismisses
	 * it, opens the note list with the current notebook name and id, sets result code 10 and
	 * finishes.
	 */
	private TaskListener downloadListener = new TaskListener() {

		public String getName() {
			return "getShareNotesListener";
		}

		public void onCancelled(GenericTask task) {
		}

		public void onPostExecute(GenericTask task, TaskResult result) {	
				downloadingDialog.dismiss();

			// REORDER_TO_FRONT brings an existing list activity forward instead of starting a
			// second copy.
			Intent myintent = new Intent("com.telririo.android.MYNOTELISTACTIVITY"); // 跳转到笔记列表
			myintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			myintent.putExtra("notebook", notebook);
			myintent.putExtra("notebookId", notebookId);
			startActivity(myintent);
			LookAndEditNoteActivity.this.setResult(10, myintent);
			LookAndEditNoteActivity.this.finish();
		}

		public void onPreExecute(GenericTask task) {

			downloadingDialog = ProgressDialog.show(
					LookAndEditNoteActivity.this, "保存", "正在保存资料…", true);

		}

		public void onProgressUpdate(GenericTask task, Object params) {
		}

	};

	/**
	 * Read from the "list_come" extra; when false, every close path starts the note list before
	 * finishing, when true it only finishes.
	 */
	private boolean isListCome = false;

	// 笔记列表
	private LinearLayout mainLayout;

	/**
	 * LayoutInflater
	 */
	private LayoutInflater layoutInflater;

	private ImageView attach_player_start_img;

	private ImageView attach_player_stop_img;

	private ImageView attach_audio_del_img;

	private ImageView attach_photo_del_img;

	private ImageView attach_down_img;

	private ImageView attach_photo_img;

	private RecordUtils recordUtils;

	/**
	 * Runs on the main thread, so every view change from callbacks, timers and child-screen
	 * results goes through it. Codes used: 1 camera photo, 2 gallery photo, 3 finished recording,
	 * 4 category, 10 handwriting, 19 quit dialog, 53 save and close, 54 close without saving, 56
	 * and 57 logout, 66 photos deleted in the viewer, 90 downloads done, 99 playback tick.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 53:
				LookAndEditNoteActivity.this.saveAndClose();
				break;

			case 66:
				// All rows are removed first, then reset marks the photos deleted in the viewer
				// and redraws the rest from attachmentMap.
				mainLayout.removeAllViews();
				Intent myintent = (Intent) msg.obj;
				Bundle map = myintent.getBundleExtra("map");
				ArrayList<Integer> indexList = map.getIntegerArrayList("indexlist");
				reset(indexList);
				break;

			case 10:
				onHandWrite();
				change = true;
				break;
			// Logs out of Renren, clears the bindings through MainMenuActivity.quitbind, opens the
			// register screen with "login" set to true and finishes.
			case 56:
				renren.logout(getApplicationContext()); // 人人网
				MainMenuActivity.quitbind(iPre.edit());
				Intent intent = new Intent();
				intent.putExtra("login", true);
				intent.setClass(LookAndEditNoteActivity.this,
						RegisterActivity.class);
				startActivity(intent);
				LookAndEditNoteActivity.this.finish();
				break;

			// Same logout steps as code 56, but opens the login screen instead.
			case 57:
				renren.logout(getApplicationContext()); // 人人网
				MainMenuActivity.quitbind(iPre.edit());
				Intent loginIntent = new Intent();
				loginIntent.setClass(LookAndEditNoteActivity.this,
						LoginActivity.class);
				startActivity(loginIntent);
				LookAndEditNoteActivity.this.finish();
				break;
				
			case 1:
				onPhoto();
				change = true;
				break;
			case 2:
				if(msg.obj != null){
					onGallery((Intent) msg.obj);
					change = true;
				}
				break;
				
			case 19: // 点击返回按钮的弹出一个对话框
				CustomDialog.showCustomNoteQuit(LookAndEditNoteActivity.this,handler);
				break;
			// Closes without saving: the thumbnail is removed when no photo rows remain, the tick
			// task and player are stopped, then the list is shown unless the screen came from it.
			case 54:
					if(LookAndEditNoteActivity.this.imageCount == 0){
					File imgFile = new File(Setting.THUMBNAIL_DIR_PATH
							+ currentNote.note_id + "/thumbnail.jpg");
					if (imgFile.exists()) {
						imgFile.delete();
					}
				}
					
				mTimerTask.cancel();
				mMediaPlayer.stop();
				mMediaPlayer.release();
				
				if (LookAndEditNoteActivity.this.isListCome != true) {
					Intent intent1 = new Intent(
							"com.telririo.android.MYNOTELISTACTIVITY"); // 跳转到笔记列表
					intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent1);
				}
				finish();
				break;
			// The bundle must carry "record_path"; an empty path makes onAudio use
			// newRecorderFilePath.
			case CREATE_RECORD_NOTE:
				onAudio(msg.getData().get("record_path").toString());
				break;
			case 4:
				onCategory((Intent)msg.obj);
				break;
			// After SyncAttachTask finishes, the attachment list is read again; photos now on disk
			// get saveMyBitmap and a row, photos still missing go back into attachToDownload, and
			// audio and other files are not handled here.
			case 90:
				attachments = idb.getAttachMents(currentNote);
				StringBuilder clientPath = new StringBuilder();
				clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(currentNote.note_id);
				for (Attachment attachment : attachments) {
					if (attachment != null) {
						File file = new File(
								clientPath.toString() + "/" + attachment.name);
						if (attachmentMap == null) {
							attachmentMap = new HashMap<Integer, Attachment>();
						}
						// 已有视图的附件 (键小于 viewIndex) 不再添加
						boolean shown = false;
						for (Integer key : attachmentMap.keySet())
							shown |= key < viewIndex && attachmentMap.get(key).attachment_id == attachment.attachment_id;
						if (shown)
							continue;
						String attachname = attachment.name;
						// The type is the text after the last dot, matched without case:
						// "photo.JPG" gives "JPG", which matches jpg; a name without a dot gives
						// the whole name, which matches no type.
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
									ImageTools.saveMyBitmap(
											currentNote.note_id + "", clientPath
													.toString() + "/" + attachment.name);
								} catch (IOException e) {
									System.out.println("保存失败");
									e.printStackTrace();
								}

								addPhotoAttachView(attachment, false);
							}
						}
					}
				}
				break;
				
			case 99:
				// A tick still queued when the row was stopped or ended finds no row playing.
				if (!isPlaying)
					break;
				// Turns the position in ms into hours, minutes and seconds: 3,725,000 ms is 3725
				// s, so hor = 62 / 60 = 1, min = 62 % 60 = 2, sec = 5, shown as 01:02:05.
				int currentTime = mMediaPlayer.getCurrentPosition() / 1000;
				int hor = (currentTime / 60) /60;
				int min = (currentTime / 60) %60;
				int sec = currentTime % 60;
				tvList.get(isPlayId).setText(String.format("%02d:%02d:%02d", hor, min, sec));
				// The bar's maximum is set to the duration on every tick, so its progress is
				// measured in milliseconds, matching seekTo in seekListener.
				pbList.get(isPlayId).setMax(mMediaPlayer.getDuration());
				pbList.get(isPlayId).setProgress(
						mMediaPlayer.getCurrentPosition());
				
			}
		}
	};

	/**
	 * Handles code 91, posted after an audio download: audio rows of saved attachments are
	 * removed, then one row per audio attachment in the database is added again, with playback
	 * controls when its file exists and the download icon otherwise.
	 */
	Handler handler2 = new Handler(){
		public void handleMessage(Message msg){
			int what = msg.what;
			switch(what){
				case 91:
					int which = msg.getData().getInt("audioId");
					// A recording not saved yet is not in the database and keeps its row.
					for(int i=0;i<videoLayoutList.size();i++){
						Attachment shown = attachmentMap.get(videoLayoutList.get(i).getId());
						if (shown != null && shown.attachment_id == 0)
							continue;
						mainLayout.removeView(videoLayoutList.get(i));
						attachmentMap.remove(videoLayoutList.get(i).getId());
						
					}
					System.out.println("which->"+which);
					// Reset because every re-added row increments audioCount again.
					audioCount = 0;
					attachments = idb.getAttachMents(currentNote);
					StringBuilder clientPath = new StringBuilder();
					clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(currentNote.note_id);
					for(int i=0;i<attachments.size();i++){
						Attachment attachment = attachments.get(i);
						if (attachment != null) {
							File file = new File(
									clientPath.toString() + "/" + attachment.name);
							if (attachmentMap == null) {
								attachmentMap = new HashMap<Integer, Attachment>();
							}
							String attachname = attachment.name;
							String attachType = attachname.substring(
									attachname.lastIndexOf(".") + 1,
									attachname.length());
							if (attachType.equalsIgnoreCase("amr")
									|| attachType.equalsIgnoreCase("mp3")
									|| attachType.equalsIgnoreCase("wav")) {
								if (!file.exists()) {
									addAudioAttachView(attachment, false, false);
	
								} else{
									addAudioAttachView(attachment, true, false);
								} 
							}
						}
					}
			}
		}


	};

	/**
	 * Runs on the Timer's thread, so it touches no views; it only posts code 99 for the handler to
	 * update the playing row on the main thread.
	 */
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()
					&& isPlaying == true) {
				handler.sendEmptyMessage(99);
			}
		}
	};

	// 获取GPS位置
	Thread getLocationT = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				// Any exception ends the lookup quietly, including the NullPointerException when
				// no location comes back; Setting.gpx_x and gpx_y then keep their earlier values.
				getGps gps = new getGps(LookAndEditNoteActivity.this);
				Location location = gps.getportLocation();
				// Longitude goes to gpx_x and latitude to gpx_y; save() copies them into gps_x and
				// gps_y.
				Setting.gpx_x = String.valueOf(location.getLongitude());
				Setting.gpx_y = String.valueOf(location.getLatitude());
				System.out.println("Setting.gpx_x->" + Setting.gpx_x);
			} catch (Exception e) {
				System.out.println("GPS get error!!!!");
			}
		}
	});

	/**
	 * 新增录音附件视图
	 * 
	 * @param attachment
	 *            录音附件
	 */
	private void addAudioAttachView(final Attachment attachment, final boolean showback, boolean mark) {

		// Each audio row gets viewIndex as its view id. With mark false the attachment is stored
		// under that id and viewIndex advances; with mark true, used by reset, the key already
		// exists and viewIndex is left alone. showback picks the playback controls when the file
		// is on disk, or the download icon when it is not.
		final LinearLayout audioLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.note_attachment_audio, null); // 加载布局
		audioLayout.setId(viewIndex);
		videoLayoutList.add(audioLayout);
		mainLayout.addView(audioLayout);
		if(mark == false){
			attachmentMap.put(audioLayout.getId(), attachment);
			viewIndex++;
		}
		// Counted even when mark is true; reset sets audioCount to 0 before redrawing, so the
		// total stays right there.
		audioCount++;
		
		
		final ImageView downloadImg = (ImageView)audioLayout.findViewById(R.id.download_img);		
		final LinearLayout playVideoLl = (LinearLayout)audioLayout.findViewById(R.id.play_video_ll);
		
		
			if(showback){
				downloadImg.setVisibility(View.GONE);				
				playVideoLl.setVisibility(View.VISIBLE);
			}
			else{
				downloadImg.setVisibility(View.VISIBLE);				
				playVideoLl.setVisibility(View.GONE);
			}
		
		
		
		// The click starts a background thread that waits 2 s, downloads through SyncAgent, then
		// posts code 91 to handler2 so the rows are rebuilt on the main thread.
		downloadImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(LookAndEditNoteActivity.this, "开始下载录音文件", 1000).show();
				new Thread(new Runnable() {	
					
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								
								agent = new Agent();
								SyncAgent syncAgent = new SyncAgent(
										agent,
										idb);
								syncAgent.downloadAttachment(attachment);
								
								// Index of this row in positionList; handler2 only prints it.
								int downloadWhich = positionList.indexOf(audioLayout.getId());
								
								Message msg = new Message();
								msg.what = 91;
								Bundle bundle = new Bundle();
								bundle.putInt("audioId", downloadWhich);
								msg.setData(bundle);
								handler2.sendMessage(msg);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
						}
					
				}).start();
				
			}
		});
		
		
		final ImageView attach_player_start_img = (ImageView) audioLayout.findViewById(R.id.player_start_img);
		final ImageView attach_player_stop_img = (ImageView) audioLayout.findViewById(R.id.player_stop_img);
		// All bars share seekListener, which acts only on the bar at pbList[isPlayId].
		SeekBar progressBar = (SeekBar) audioLayout.findViewById(R.id.time_progress);
		progressBar.setOnSeekBarChangeListener(seekListener);
		pbList.add(progressBar);
		TextView startTimeTv = (TextView) audioLayout.findViewById(R.id.start_time_tv);
		tvList.add(startTimeTv);
		// These three adds keep tvList, pbList and positionList aligned by index.
		positionList.add(audioLayout.getId());
		TextView endTimeTv = (TextView) audioLayout.findViewById(R.id.end_time_tv);
		
		//获取录音时间
		final StringBuilder attachClientPath = new StringBuilder();
		// noteIdStr is the string form of currentNote.note_id, so this path matches the clientPath
		// built elsewhere.
		attachClientPath.append(Setting.ATTACHMENT_DIR_PATH).append(noteIdStr);
		
		Uri playUri=Uri.parse(attachClientPath+"/"+attachment.name);
		int time = 0;
		try {
			// The duration comes from a separate player created just for this and released
			// straight after. If creation fails the time stays 0.
			MediaPlayer durationPlayer = MediaPlayer.create(LookAndEditNoteActivity.this, playUri);
			time = durationPlayer.getDuration();
			durationPlayer.release();
	        
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// time is in milliseconds from getDuration, or 0 when the file could not be opened.
		endTimeTv.setText(MyUtils.ShowTime(time));

		ImageView attach_audio_del_img = (ImageView) audioLayout.findViewById(R.id.attach_audio_del_img);
		
		TextView attach_filename_tv = (TextView) audioLayout.findViewById(R.id.camera_layout_filename_tv);
		TextView attach_filesize_tv = (TextView) audioLayout.findViewById(R.id.camera_layout_filesize_tv);
		TextView attach_file_createtime_tv = (TextView) audioLayout
				.findViewById(R.id.camera_layout_filecreatetime_tv);

		attach_filesize_tv.setText(String.valueOf(attachment.size) + "KB");
		attach_file_createtime_tv.setText(Utils.formatter(new Date()));
		attach_filename_tv.setText(attachment.name);
		

		// Deletion is a soft delete: the row is removed, the attachment is marked deleted = 1 and
		// updated in the database; it is refused while any row plays, because isPlaying is shared
		// by all rows.
		attach_audio_del_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("温馨提示");
				builder.setMessage("删除后将无法恢复，您确认删除吗？")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										if(isPlaying == false){
											mainLayout.removeView(audioLayout);
											attachmentMap.remove(audioLayout.getId());
											attachment.deleted = 1;
											idb.getDB().updateAttachment(attachment);
	
											change = true;
											audioCount--;
										}else{
											Toast.makeText(LookAndEditNoteActivity.this, "正在播放中，无法删除:(", 1000).show();
										}
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				builder.create().show();
			}
		});
		
		// Starting a row claims the shared player: isPlaying is set, isPlayId becomes this row's
		// index, and start and stop icons swap; the completion listener hands the player back.
		attach_player_start_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isPlaying){
					Toast.makeText(LookAndEditNoteActivity.this, "正在播放中！", 1000).show();
				}else{
					isPlaying = true;
					isPlayId = positionList.indexOf(audioLayout.getId());
					attach_player_start_img.setVisibility(View.GONE);
					attach_player_stop_img.setVisibility(View.VISIBLE);
					try {
						// reset returns the player to the idle state that setDataSource requires,
						// whatever it played before.
						mMediaPlayer.reset();
					
						mMediaPlayer.setDataSource(attachClientPath+"/"+attachment.name);
						System.out.println("path->"+attachClientPath+"/"+attachment.name);
						mMediaPlayer.prepare();
						
						mMediaPlayer.start();
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

							@Override
							public void onCompletion(MediaPlayer mp) {
								// isPlayId is kept on completion; ticks stop because isPlaying is
								// now false.
								isPlaying = false;
								tvList.get(isPlayId).setText("00:00:00");
								pbList.get(isPlayId).setProgress(0);
								attach_player_start_img.setVisibility(View.VISIBLE);
								attach_player_stop_img.setVisibility(View.GONE);

							}
							
						});
						
						
					} catch (IllegalArgumentException e1) {
						e1.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	
				}
					
					
			}
			});
		
		// Stopping clears this row's time and bar and sets isPlayId to DEFAULT_PLAY; the player is
		// reset only if it is still playing.
		attach_player_stop_img.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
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
	 * Touching the playing row's bar pauses the player, dragging seeks, and releasing resumes.
	 * isPlaying is tested first, so pbList.get(isPlayId) is never evaluated with isPlayId at 1000
	 * when nothing plays.
	 */
	SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(isPlaying && seekBar == pbList.get(isPlayId)){
				mMediaPlayer.start();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if(isPlaying && seekBar == pbList.get(isPlayId)){
				mMediaPlayer.pause();
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser && isPlaying && seekBar == pbList.get(isPlayId)) {
				mMediaPlayer.seekTo(progress);
			}
		}

	};
	

	/**
	 * 新增拍照附件视图
	 * 
	 * @param attachment
	 *            拍照附件
	 */
	private void addPhotoAttachView(final Attachment attachment, final boolean showback) {

		// With showback false the attachment is stored under a new view id and viewIndex advances;
		// with showback true, used by reset, the row reuses its existing key.
		photoLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.note_attachment_img, null); // 加载布局
		final LinearLayout attachPhotoLayout = photoLayout;
		photoLayout.setId(viewIndex);		// 加入附件id
		mainLayout.addView(photoLayout);
		if(showback == false){
			attachmentMap.put(photoLayout.getId(), attachment);
			viewIndex++;	
		}
		imageCount++;
		
		ImageView attach_photo_img = (ImageView) photoLayout
				.findViewById(R.id.attach_photo_img);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 10 asks for a scaled-down decode; BitmapFactory may round it down to a
		// power of two, such as 8.
		opts.inSampleSize = 10;
		
		final StringBuilder attachClientPath = new StringBuilder();
		attachClientPath.append(Setting.ATTACHMENT_DIR_PATH).append(noteIdStr);		
		
		try{
				this.bitmap = ImageTools.getFinalImage(attachClientPath+ "/" + attachment.name, opts);
				
			}catch (OutOfMemoryError e){
				Toast.makeText(this, "内存不足，请退出程序重新进入！", Toast.LENGTH_LONG).show();
				saveAndClose();
				return ;	
			}
		
		Drawable drawable;
		// A null bitmap, such as a missing file, shows the download_img_fail drawable instead.
		if(bitmap == null){
			drawable = this.getResources().getDrawable(R.drawable.download_img_fail);
		}else{
			drawable = new BitmapDrawable(bitmap);
		}
		
		attach_photo_img.setImageDrawable(drawable);
	
	
		// A tap collects every jpg or png attachment in attachmentMap (gif is left out) into
		// filePath, with its key in indexList from the same loop, so both lists share one order
		// even though HashMap order is not fixed.
		attach_photo_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					filePath = new ArrayList<String>();
					indexList = new ArrayList<Integer>();
					StringBuilder clientPath = new StringBuilder();
					clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(currentNote.note_id);
					for(Integer key:attachmentMap.keySet()){
						Attachment photoAttachment = attachmentMap.get(key);
						if (photoAttachment != null) { // 当存在附件时
							String attachname = photoAttachment.name;
							String attachType = attachname.substring(attachname
									.lastIndexOf(".") + 1, attachname.length());
							if (attachType.equalsIgnoreCase("jpg")
									|| attachType.equalsIgnoreCase("png")) {
								filePath.add(clientPath
				                        .toString() + "/"
				                        + photoAttachment.name);
				                indexList.add(key);
							}
						}
					}
					
	                // position is the index of the tapped photo in filePath, or -1 when it is not
	                // there, for example a gif.
	                position = filePath.indexOf(attachClientPath.toString() + "/" + attachment.name);
				} catch (Exception ex) {
					
				}

				if (filePath != null) {
					Intent intent = new Intent(LookAndEditNoteActivity.this,
							ShowImgAct.class);
					String dateText = MyUtils.dateFormat("yyyy-MM-dd",
							currentNote.update_time);
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("pathes", filePath);
					bundle.putString("date", dateText);
					bundle.putInt("index", position);
					bundle.putIntegerArrayList("indexlist", indexList);
					intent.putExtras(bundle);
					// Result code 66 from this screen goes to handler code 66, with the deleted
					// keys under "indexlist".
					LookAndEditNoteActivity.this.startActivityForResult(intent, 0);
				} else {
					Toast.makeText(LookAndEditNoteActivity.this, "请先保存后再查看图片",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		ImageView attach_photo_del_img = (ImageView) photoLayout
				.findViewById(R.id.attach_photo_del_img);

		// Same soft delete as for audio: the row is removed, deleted = 1 is written, and
		// imageCount drops by one.
		attach_photo_del_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("温馨提示");
				builder.setMessage("删除后将无法恢复，您确认删除吗？")
						.setCancelable(false)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										mainLayout.removeView(attachPhotoLayout);
										attachmentMap.remove(attachPhotoLayout.getId());
										attachment.deleted = 1;
										idb.getDB()
												.updateAttachment(attachment);

										imageCount--;
										change = true;
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				builder.create().show();
			}
		});
	}

	/**
	 * 
	 * 新增附件
	 */
	private void addAttachView(final Attachment attachment, final boolean showback) {
		// Files other than photos and audio only show their name and size in KB; the row has no
		// open or delete action.
		LinearLayout attachmentLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.note_attachment_other, null); // 加载布局
			 // 加入附件id
		attachmentLayout.setId(viewIndex); 
		mainLayout.addView(attachmentLayout);
		if(showback == false){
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

	

	// 录音结束后添加录音附件
	private void onAudio(String oldRecorderPath) {
		
		// The file comes from newRecorderFilePath, set by startRecord, or is the recording handed
		// back by RecordViewActivity, copied into the note first. When isPauseSave is set,
		// the recording was stopped by a phone call in onPause, and the note is saved and closed
		// at once.
		if (!"".equals(oldRecorderPath)) {
			// The copy keeps the source extension: a source ending in ".amr" gets a new ".amr"
			// path inside the note's folder.
			newRecorderFilePath = randomName(oldRecorderPath.substring(oldRecorderPath.lastIndexOf(".") + 1));
			Utils.copyFile(oldRecorderPath, newRecorderFilePath);
			change = true;
		}
		// The third argument is 0 here and 1 in the photo paths.
		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 0);
		attachment.setFilePath(newRecorderFilePath);

		
		// A row is added only when loadIcon returns true; otherwise the recording is not shown and
		// no save follows.
		if (attachment.loadIcon()) {
			
			addAudioAttachView(attachment, true, false);
			if(isPauseSave){
				saveAndClose();
			}
			
		}

		
	}

	/**
	 * 拍照得到图片
	 */
	private void onPhoto() {
		// tempFileName is the path randomName produced when the camera intent was built, so it
		// names the camera's output file.
		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 1);
		attachment.setFilePath(tempFileName);
		try {
			// A failure is only printed; the row is still added if loadIcon succeeds.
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
	 * 从相册获得图片
	 */
	private void onGallery(Intent intentData) {

		// randomName also overwrites tempFileName with this new path.
		String newImagePath = this.randomName("jpg");
		String oldImagePath = "";

		try {
			Uri uri = intentData.getData();
			String[] proj = { MediaStore.Images.Media.DATA };
			// The DATA column gives the file path behind a media URI; when no cursor comes back,
			// the URI's own path is used.
			Cursor cursor = managedQuery(uri, proj, null, null, null);

			if (cursor != null) {
				int _column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				oldImagePath = cursor.getString(_column_index);
			} else {
				oldImagePath = uri.getPath();
			}
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			android.util.Log.e(TAG, iae.toString());
		}

		// When the lookup threw, oldImagePath stays empty and nothing is copied or added.
		if (!oldImagePath.equals("")) {
			Utils.copyFile(oldImagePath, newImagePath);
			Attachment attachment = new Attachment(
					(telriRioApplication) getApplicationContext(), null, 1);
			attachment.setFilePath(newImagePath);
			if (attachment.loadIcon()) {
				try {
					

					ImageTools.saveMyBitmap(currentNote.note_id + "",
							newImagePath);
					System.out.println(String.valueOf(currentNote.note_id)+"\n"+newImagePath);
				} catch (IOException e) {
					System.out.println("保存失败");
					e.printStackTrace();
				}
				addPhotoAttachView(attachment, false);
				
			}
		}
	}

	private void onHandWrite() {
		// The drawing left at Setting.HANDWRITE_IMG_PATH is copied into the note's folder and then
		// handled like a gallery photo.
		String newImagePath = this.randomName("jpg");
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
					System.out.println(String.valueOf(currentNote.note_id)+"\n"+newImagePath);
				} catch (IOException e) {
					System.out.println("保存失败");
					e.printStackTrace();
				}
				addPhotoAttachView(attachment, false);
			}
			// 图片处理完之后，删除临时画板图片
			MyUtils.deleteFile(new File(Setting.BRUSHTEMP_IMG_TEMP_PATH));
		}
	}

	/**
	 * Binds the bottom bar and header; it reads currentNote.update_time, so
	 * getNoteFromBaseActivity must run first.
	 */
	private void registerBottomListener() {
		startTimeTv = (TextView) this.findViewById(R.id.record_time_tv);
		flashingImg = (ProgressBar) this.findViewById(R.id.flashing_img);
		
		// 显示笔记创建日期
		create_time_tv = (TextView)this.findViewById(R.id.create_time_tv);
		java.util.Date update = currentNote.update_time; 
		create_time_tv.setText(Utils.ANDROID_DATE_FORMATTER_WEEK.format(update));
		
		cre_storage = (ImageView) this.findViewById(R.id.create_header_storage);
		cre_storage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Saving is refused while RecordUtils.isRecording is set, so a recording must be
				// stopped first.
				if(RecordUtils.isRecording){
					Toast.makeText(LookAndEditNoteActivity.this, "录音中，请先保存录音", 1000).show();
				}else
					//跳入笔记列表
					saveAndClose(); 
	

			}
		});
		CRE_mainedit = (EditText) this.findViewById(R.id.CRE_mainedit);
		CRE_mainedit.setText(this.myNoteContent);
		CRE_mainedit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				change = true;

			}

		});
		// Returning false lets the EditText still handle the touch, so the cursor and keyboard
		// work as usual.
		CRE_mainedit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				COMBINE_FLAG = false;
				ATTACH_FLAG = false;
				CRE_mainedit.setCursorVisible(true);
				
				return false;
			}
		});

		cre_note_category = (ImageView) this
				.findViewById(R.id.cre_note_category_selection);
		cre_note_category.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When InfoConstants.LoginState is false, CustomDialog.tiyandialog is shown with
				// the handler instead of the category screen.
				if(InfoConstants.LoginState==false){
					CustomDialog.tiyandialog(
							LookAndEditNoteActivity.this,
							LookAndEditNoteActivity.this.handler);
				}
				else{
				tempnotebook = notebook;// 将原有分类存一下，用来比对是否更改了分类 
				Intent categoryIntent = new Intent();
				categoryIntent.setClass(LookAndEditNoteActivity.this,
						CreateNoteCategoryActivity.class);
				Bundle categoryData = new Bundle();
				categoryData.putLong("categoryId", notebookId);
				categoryData.putString("categoryName", notebook);
				categoryIntent.putExtras(categoryData);
				// onPause reacts to a call only while InfoConstants.isJump is true, so it is
				// cleared before leaving for a child screen; onResume sets it back.
				InfoConstants.isJump = false;
				LookAndEditNoteActivity.this.startActivityForResult(categoryIntent, 0);
				}
				
			}
		});

		cre_note_over = (ImageView) this
				.findViewById(R.id.cre_note_over_selection);
		cre_note_over.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// COMBINE_FLAG records whether the keyboard was last hidden here; each click flips
				// it, and touching the text clears it.
				if (COMBINE_FLAG) {
					COMBINE_FLAG = false;
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					COMBINE_FLAG = true;
					imm.hideSoftInputFromWindow(CRE_mainedit.getWindowToken(), 0);
				}
			}
		});

		cre_note_photo = (ImageView) this
				.findViewById(R.id.cre_note_photo_selection);
		cre_note_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("列表选择框");
				builder.setCancelable(false);
				builder.setItems(mPhotoItems, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								// The camera writes to a new path from randomName, kept in
								// tempFileName; request code 0 with RESULT_OK becomes handler code
								// 1, which runs onPhoto.
								case 0:
									Intent intentimg = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									InfoConstants.pick = true;
									intentimg.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(
													randomName("jpg"))));
									InfoConstants.isJump = false;
									LookAndEditNoteActivity.this.startActivityForResult(intentimg, 0);
									break;
								// Request code GALLERY (8) is routed by request code in
								// onActivityResult to handler code 2 with the returned intent.
								case 1:
									Intent intent = new Intent(Intent.ACTION_PICK,
											null);
									InfoConstants.pick = true;
									System.out.println("action-->"+intent.getAction());
									intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

									InfoConstants.isJump = false;
									LookAndEditNoteActivity.this.startActivityForResult(intent, GALLERY);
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
		
		cre_note_handwrite = (ImageView) this
				.findViewById(R.id.cre_note_handwrite_selection);
		cre_note_handwrite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LookAndEditNoteActivity.this, TuyaActivity.class);
				// TuyaActivity returns result code 10, which becomes handler code 10 and runs
				// onHandWrite.
				LookAndEditNoteActivity.this.startActivityForResult(intent, 10);
				InfoConstants.notetohandwrite = true;

			}
		});

		cre_note_audio = (ImageView) this
				.findViewById(R.id.cre_note_voice_selection);
		cre_note_audio.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button toggles: while not recording it starts a recording; otherwise it
				// stops it and posts code 3.
				if (RecordUtils.isRecording==false) {
					cre_note_audio
							.setImageResource(R.drawable.cre_note_voice_btn_selector2);
					startRecord();
					change = true;
					
				} else {
					cre_note_audio
							.setImageResource(R.drawable.cre_note_voice_btn_selector);
					Message rmsg = new Message();
					rmsg.what = CREATE_RECORD_NOTE;
					Bundle data = new Bundle();
					// saveRecord stops the recorder and returns an empty path, so onAudio falls
					// back to newRecorderFilePath set by startRecord.
					data.putString("record_path", saveRecord());
					rmsg.setData(data);
					handler.sendMessage(rmsg);
				}
			}
		});

		// Fetched only now; the finish button needs it and is clicked after this method returns.
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Refused while recording; unchanged notes close without saving, changed
						// ones go through the quit dialog (code 19).
						if(RecordUtils.isRecording){
							Toast.makeText(LookAndEditNoteActivity.this, "录音中，请先保存录音", 1000).show();
						}else if (change == false) {
							if (LookAndEditNoteActivity.this.isListCome != true) {
								Intent intent = new Intent(
										"com.telririo.android.MYNOTELISTACTIVITY");
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								startActivity(intent);
							}
							finish();
						} else {
							handler.sendEmptyMessage(19);
						}
					}
				});
	}

	/**
	 * 保存笔记并连出编辑界面
	 */
	protected void saveAndClose() {
		
		// Three cases: no text and no attachments closes without saving; no text with attachments
		// saves with a title picked from the counts; otherwise a normal save. Example: imageCount
		// 2 and audioCount 0 give the photo-note title.
		if (saveTask == null
				|| saveTask.getStatus() != AsyncTask.Status.RUNNING) {
			String creEidt = CRE_mainedit.getText().toString().trim();
			if("".equals(creEidt) && attachmentMap.isEmpty()){	
				Intent myintent = new Intent("com.telririo.android.MYNOTELISTACTIVITY");// 跳转到笔记列表
				myintent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(myintent);
				finish();
			}else if("".equals(creEidt) && !attachmentMap.isEmpty()){
				specialNote = true;
				if(imageCount>0&&audioCount>0){
					fileName = "未命名笔记";
				}else if(imageCount > 0 && audioCount == 0)
				{
					fileName = "图片笔记";
				}else if(imageCount == 0 && audioCount >0){
					fileName = "录音笔记";
				}
				
				saveTask = new SaveTask();
				saveTask.setListener(downloadListener);
				saveTask.execute(new TaskParams[0]);
			}else{
				saveTask = new SaveTask();
				saveTask.setListener(downloadListener);
				saveTask.execute(new TaskParams[0]);
			}
			// The thumbnail file is removed when no photo rows are left.
			if(this.imageCount == 0){
				File imgFile = new File(Setting.THUMBNAIL_DIR_PATH
						+ noteIdStr + "/thumbnail.jpg");
				if (imgFile.exists()) {
					imgFile.delete();
				}
			}
			// The tick task is cancelled and the player released here, so the editor is not usable
			// after this point.
			mTimerTask.cancel();
			mMediaPlayer.stop();
			mMediaPlayer.release();
			

		}
	}

	/**
	 * 重新填充附件视图重置索引
	 */
	private void reset(ArrayList<Integer> indexList) {
		// The keys come from the viewer's indexList and were taken from attachmentMap, so each
		// lookup finds an entry; those attachments are marked deleted and removed from the map.
		for(int i = 0 ; i < indexList.size(); i++){
			Attachment removedAttachment = attachmentMap.get(indexList.get(i));
			removedAttachment.deleted = 1;
			idb.getDB().updateAttachment(removedAttachment);
			attachmentMap.remove(indexList.get(i));	
		}
		imageCount = 0;
		audioCount = 0;
		tvList.clear();
		pbList.clear();
		positionList.clear();
		// Rows are redrawn with their old ids by setting viewIndex to each key, then viewIndex is
		// restored so later rows still get fresh ids. Example: viewIndex 4 and keys 0, 1, 3 left
		// give rows 0, 1 and 3, and viewIndex is back to 4.
		int nextIndex = viewIndex;
		System.out.println("attacsize-->"+attachmentMap.size());
		for(Integer key:attachmentMap.keySet()){
			Attachment attachment = attachmentMap.get(key);
			viewIndex = key; // 重画的行沿用原来的 id (即 attachmentMap 的 key)
			if (attachment != null) { // 当存在附件时
				String attachname = attachment.name;
				String attachType = attachname.substring(attachname
						.lastIndexOf(".") + 1, attachname.length());

				if (attachType.equalsIgnoreCase("jpg")
						|| attachType.equalsIgnoreCase("png")
						|| attachType.equalsIgnoreCase("gif")) {

					addPhotoAttachView(attachment, true);
				} else {
					if(attachType.equalsIgnoreCase("amr")||attachType.equalsIgnoreCase("mp3")||
							attachType.equalsIgnoreCase("wav")){
						addAudioAttachView(attachment, new File(Setting.ATTACHMENT_DIR_PATH
								+ noteIdStr + "/" + attachname).exists(), true);
					}else{
						System.out.println("has attachment");
						addAttachView(attachment, true);
					}
						
				}
			}

		}
		viewIndex = nextIndex;
	}

	/**
	 * 从主界面获得笔记内容
	 */
	private void getNoteFromBaseActivity(boolean whichActivity) {
		
		// With true the note comes from the intent; either way only its id is used, and the note,
		// tags, category and attachments are read again from the database.
		if (whichActivity == true) {
			currentNote = (Note) this.getIntent().getExtras().getParcelable("note");
		}
	
		noteIdStr = String.valueOf(this.currentNote.note_id);
		currentNote = idb.getDB().queryNote(noteIdStr);
		currentNote.tagList = this.idb.getTagsName(currentNote);
		Category cat = idb.getCategory(currentNote);
		if (cat != null) {
			notebookId = cat.cat_id;
			notebook = cat.name;
		}
		
		attachments = idb.getAttachMents(currentNote);
		StringBuilder clientPath = new StringBuilder();
		clientPath.append(Setting.ATTACHMENT_DIR_PATH).append(currentNote.note_id);
		for (Attachment attachment : attachments) {
			if (attachment != null) {
				File file = new File(clientPath.toString() + "/"
						+ attachment.name);
				// Stored under the current viewIndex before the type check; for files with a row,
				// the add methods store the same key again and advance viewIndex.
				attachmentMap.put(viewIndex, attachment);
				
				String attachname = attachment.name;
				String attachType = attachname.substring(attachname
						.lastIndexOf(".") + 1, attachname.length());
				if (attachType.equalsIgnoreCase("jpg")
						|| attachType.equalsIgnoreCase("png")
						|| attachType.equalsIgnoreCase("gif")) {

					if (!file.exists()) {
						// Missing photos are queued for syncAttachs instead of getting a row; case
						// 90 adds their rows after the download.
						attachToDownload.offer(attachment);
					}else {
						addPhotoAttachView(attachment, false);
					}
				} else if(attachType.equalsIgnoreCase("amr") || attachType.equalsIgnoreCase("mp3") || 
						attachType.equalsIgnoreCase("wav")){
					if (!file.exists()) {
						addAudioAttachView(attachment, false, false);
					}else{
						addAudioAttachView(attachment, true, false);
					}
					
				} else {
					System.out.println("has attachment");
					addAttachView(attachment, false);
				}
			}

			
		}
		
		tempMap = (HashMap<Integer, Attachment>) attachmentMap.clone();
		// Starts downloading the photos queued above.
		syncAttachs();
		myNoteContent = Utils.safeContent(currentNote);
	}

	/**
	 * Runs on SaveTask's background thread. New attachments are inserted first; the description is
	 * the first 150 characters of the text and the title the first 20, unless specialNote sets a
	 * fixed name. Example: 200 characters give 150 and 20; 12 characters give 12 and 12.
	 */
	private boolean save() {

		updateAttachment(currentNote);
		currentNote.content = CRE_mainedit.getText().toString();
		currentNote.category_id = notebookId;
		currentNote.category = notebook;
		int length = CRE_mainedit.getText().toString().length();
		int descriptionLength = 0;
		if (150 > length) {
			descriptionLength = length;
		} else {
			descriptionLength = 150;
		}
		currentNote.description = CRE_mainedit.getText().toString()
				.substring(0, descriptionLength);
		int titleLength = 0;
		// titleLength never exceeds descriptionLength, which never exceeds the text length, so
		// both substrings stay in range.
		if (20 >= descriptionLength) {
			titleLength = descriptionLength;
		} else {
			titleLength = 20;
		}
		if (specialNote == true) {
			currentNote.title = fileName;
		}else {
			currentNote.title = CRE_mainedit.getText().toString()
					.substring(0, titleLength);
		}

		// GPS values are whatever getLocationT has written by now; if the thread is still running
		// it is interrupted.
		currentNote.update_time = new Date();
		currentNote.gps_x = Setting.gpx_x;
		currentNote.gps_y = Setting.gpx_y;
		if(getLocationT.isAlive()){
			getLocationT.interrupt(); // Android does not allow stopping a thread
		}
		this.idb.update(currentNote);

		return true;
	}

	/**
	 * 创建附件记录，主要是完全新建的时候用
	 * 
	 * @param note
	 */
	private void updateAttachment(Note note) {
		// Only attachments with attachment_id 0 are new. Each gets the note id, the current time
		// and a generated id; if that id was already handed out in this save, lastId + 1 is used
		// instead. Example: two generated ids of 5000 become 5000 and 5001.
		if (this.attachmentMap != null) {
			HashMap<String, String> attIds = new HashMap<String, String>();
			long lastId = 0;
			for(Integer key : attachmentMap.keySet()){
				Attachment attachment = attachmentMap.get(key);
				if (attachment.attachment_id == 0) {
					attachment.note_id = note.note_id;
					attachment.create_time = new java.util.Date();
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
	 * Request code 0 with RESULT_OK is treated as a camera result; after that the result code
	 * selects handwriting, category, recording or viewer messages, and finally request code
	 * GALLERY selects the gallery message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) { // 拍照返回
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}

		switch (resultCode) {

		case 10:
			
			handler.sendEmptyMessage(10);
			break;
			
		case CreateNoteCategoryActivity.RESULT_NOTEBOOK:
			Message categoryMsg = new Message();
			categoryMsg.what = 4;
			categoryMsg.obj = intentData;
			handler.sendMessage(categoryMsg);
		
			break;
		case RecordViewActivity.RESULT_RECORD:
			Message rmsg = new Message();
			rmsg.what = CREATE_RECORD_NOTE;
			// The recording screen's extras are passed on whole, so they must include
			// "record_path".
			rmsg.setData(intentData.getExtras());
			handler.sendMessage(rmsg);
			break;
		case 66:
			Message reloadMsg = new Message();
			reloadMsg.what = 66;
			reloadMsg.obj = intentData;
			handler.sendMessage(reloadMsg);
		default:

		}

		switch (requestCode) {

		// Routed by request code whatever the result; handler code 2 ignores a null intent, as
		// after a cancel.
		case GALLERY:
			Message msg = new Message();
			msg.what = 2;
			msg.obj = intentData;
			handler.sendMessage(msg);
			break;
			
		default:
		}
	}
	
	/**
	 * The category screen returns "notebookId" and "notebookName"; change is set only when the
	 * name differs from tempnotebook or none was saved.
	 */
	private void onCategory(Intent intentData) {
		Bundle categoryData = intentData.getExtras();
		notebookId = categoryData.getLong("notebookId");
		notebook = categoryData.getString("notebookName");
		if(tempnotebook == null || !tempnotebook.equals(notebook))
			change = true;
	}

	/**
	 * Besides returning the new path it stores it in tempFileName, which onPhoto reads later.
	 */
	private String randomName(String type) {
		tempFileName = Utils.generateAttachmentPath(currentNote.note_id, type);
		return tempFileName;
	}

	/**
	 * available() / 1048576 is integer division, so the size is in whole MB rounded down:
	 * 3,000,000 bytes give 2.0. It returns -1 when the file cannot be read.
	 */
	private double returnAttchSize(String path) {
		double size = -1;
		try {
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			size = fis.available() / 1048576; // 求出文件的大小

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		}
		return size;
	}

	/**
	 * True only when available() is at most SINGLEFILESIZE (2,097,152 bytes); a larger file shows
	 * a toast, and a missing or unreadable file also gives false.
	 */
	private boolean checkAttachmentSize(String path) {
		boolean canAttach = false;
		try {
			System.out.println("path-=>" + path);
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);

			if (fis.available() > SINGLEFILESIZE) {

				Toast.makeText(this, R.string.toast_single_attchment_too_big,
						Toast.LENGTH_LONG).show();
			} else {
				canAttach = true; // 单个附件大小不超过2M
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return canAttach;
	}

	/**
	 * Stops the tick timer, releases the player, recycles the last thumbnail, cancels any
	 * recording and interrupts the polling thread.
	 */
	@Override
	protected void onDestroy() {
		mTimerTask.cancel();
		mTimer.cancel();
		mMediaPlayer.release();
		if(this.bitmap!= null){
			bitmap.recycle();
			System.gc();
		}
		if(recordUtils!=null)
			
			recordUtils.cancelRecord();
		if(this.thread.isAlive()){
			this.thread.interrupt(); // Android does not allow stopping a thread
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The same rules as the back button apply: refused while recording, quit dialog when
		// changed, otherwise close without saving.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(RecordUtils.isRecording){
				Toast.makeText(LookAndEditNoteActivity.this, "录音中，请先保存录音", 1000).show();
				return true;
			}else if(change){
				CustomDialog.showCustomNoteQuit(LookAndEditNoteActivity.this,handler);
				return true;
			}else{
				if (LookAndEditNoteActivity.this.isListCome != true) {
					Intent intent1 = new Intent(
							"com.telririo.android.MYNOTELISTACTIVITY"); // 跳转到笔记列表
					intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent1);
				}
				if(imageCount == 0){
					File imgFile = new File(Setting.THUMBNAIL_DIR_PATH
							+ currentNote.note_id + "/thumbnail.jpg");
					if (imgFile.exists()) {
						imgFile.delete();
					}
				}
		
				mTimerTask.cancel();
				mMediaPlayer.stop();
				mMediaPlayer.release();
				finish();
			}
		}
		// Other keys go to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	// public method
	
	public void displayToast(String message) {
		Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Does nothing when the queue is empty. Offline shows the network settings dialog; with the
	 * "SNYC_TYPE_WIFE" setting on, its default, downloads start only over Wi-Fi. A task already
	 * RUNNING only gets a toast.
	 */
	private void syncAttachs() {
		if (!attachToDownload.isEmpty()) {
			if (online.online()) {
				boolean wifesync = iPre.getBoolean("SNYC_TYPE_WIFE",true);
				if(wifesync == true){
					if (online.isWifiActive()) {
						if (syncAttachTask != null
								&& syncAttachTask.getStatus() == AsyncTask.Status.RUNNING)
							displayToast("目前正在下载附件！");
						else {
							syncAttachTask = new SyncAttachTask(idb, attachToDownload);
							syncAttachTask.setListener(this.syncAttachListener);
							syncAttachTask.execute(new TaskParams[0]);
						}
					} else {
						displayToast("当前没有连接至WiFi，无法下载附件哟 : (");
					}
				}else{
					if (syncAttachTask != null
							&& syncAttachTask.getStatus() == AsyncTask.Status.RUNNING)
						displayToast("目前正在下载！");
					else {
						syncAttachTask = new SyncAttachTask(idb, attachToDownload);
						syncAttachTask.setListener(this.syncAttachListener);
						syncAttachTask.execute(new TaskParams[0]);
					}
				}
			} else {
				setNetworks();
			}

		}
	}
	private ProgressDialog downloadingDialog = null;

	private void setNetworks() {
		CustomDialog.showSetNetWorksDialog(this.mContext);
	}

	/**
	 * Listener of SyncAttachTask; when it ends, code 90 lets the handler draw the photos that
	 * arrived.
	 */
	private TaskListener syncAttachListener = new TaskListener() {

		@Override
		public String getName() {
			return "syncAttachListener";
		}

		@Override
		public void onCancelled(GenericTask task) {

		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			handler.sendEmptyMessage(90);
		}

		@Override
		public void onPreExecute(GenericTask task) {
			displayToast("开始加载图片啦！");
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			
		}

	};

	

	/**
	 * 保存笔记
	 */
	private class SaveTask extends GenericTask {

		/**
		 * save() runs here off the main thread; downloadListener's onPostExecute then opens the
		 * list and finishes the screen.
		 */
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
	 * Shows the timer text and red dot, starts the RecordUtils timer, takes the ExtAudioRecorder
	 * and records into a new wav path kept in newRecorderFilePath.
	 */
	private void startRecord() {
	
			startTimeTv.setVisibility(View.VISIBLE);
			flashingImg.setVisibility(View.VISIBLE);
			
				recordUtils = new RecordUtils(startTimeTv,
		
						this);
				extAudioRecorder = ExtAudioRecorder.getInstanse(false);
	
				recordUtils.startRecord();
				newRecorderFilePath = this.randomName("wav");
				RecordUtils.recordChat(extAudioRecorder, "",
						newRecorderFilePath);
		
		}
	/**
	 * Hides the recording indicators, stops the recorder and the timer, and returns an empty path.
	 */
	private String saveRecord(){
		startTimeTv.setVisibility(View.GONE);
		flashingImg.setVisibility(View.GONE);
			String path = "";
			RecordUtils.stopRecord(extAudioRecorder);
			recordUtils.cancelRecord();
			
			return path;
		
	}
	
	/**
	 * The polling thread checks once a second whether this package is on top again, then clears
	 * InfoConstants.pick.
	 */
	@Override
	protected void onRestart(){
		
		packageName = this.getPackageName();
		
		thread = new Thread(new Runnable() {//建立Activity管理类
			@Override
			public void run() {
				while (true) {
					mRunningTasks = activityManager.getRunningTasks(1);
					if (packageName.equals(mRunningTasks.get(0).topActivity
							.getPackageName())) {
						InfoConstants.pick = false;	//当切回到本应用的时候，照相或相册选择的标志需要复为false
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
	/**
	 * Focuses the text and toggles the keyboard, starts the same polling thread as onRestart, and
	 * sets InfoConstants.isJump back to true after super.onResume.
	 */
	@Override
	protected void onResume() {
		CRE_mainedit.requestFocus();
	
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	

		packageName = this.getPackageName();// 获得当前应用的包
		activityManager.restartPackage(packageName);
		
		System.out.println("onresume");
		thread = new Thread(new Runnable() {
			@Override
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
		InfoConstants.isJump = true;
	}
	/**
	 * A recording is stopped and kept only when isJump is true, the "CALL_RECORD" setting is off
	 * and the phone app is on top; isPauseSave then makes onAudio save and close the note.
	 */
	@Override
	protected void onPause() {

		boolean callRecord = iPre.getBoolean("CALL_RECORD", false);

		mRunningTasks = activityManager.getRunningTasks(1);
		if (RecordUtils.isRecording && InfoConstants.isJump && !callRecord) {
			if(mRunningTasks.get(0).topActivity.getPackageName().equals("com.android.phone")){
				isPauseSave = true;
				cre_note_audio
				.setImageResource(R.drawable.cre_note_voice_btn_selector);
		Message rmsg = new Message();
		rmsg.what = CREATE_RECORD_NOTE;
		Bundle data = new Bundle();
		data.putString("record_path", saveRecord());
		rmsg.setData(data);
		handler.sendMessage(rmsg);
			}
		
		
		}
		super.onPause();
	}


}
