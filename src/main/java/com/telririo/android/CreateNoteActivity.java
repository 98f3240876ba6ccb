/*
 * Builds and saves one new note from the text typed in CRE_mainedit plus photo and audio
 * attachments. The attachments come from the camera, the gallery, handwriting, the recorder or
 * files shared by other apps. Each attachment gets a row in mainLayout, and the row's view id
 * doubles as its key in attachmentMap; that map decides what is saved. Results from other
 * activities and work from background threads are posted as Handler messages, so view and map
 * changes happen on the UI thread. SaveTask runs save(), which fills and inserts the Note and then
 * one row per attachment; the save listener may start a sync and then leaves the screen. One
 * MediaPlayer plays one clip at a time, and a once-a-second TimerTask posts message 99 to move
 * that row's time label and seek bar.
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
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.telririo.data.Tag;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.network.SyncTask;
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
import com.telririo.utils.SharedPreUtils;
import com.telririo.utils.Utils;
import com.telririo.utils.getGps;
import com.renren.api.connect.android.Renren;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CreateNoteActivity extends Activity {
	private static final String TAG="CreateNoteActivity";
	/**
	 * Action string of the Intent returned by createIntent.
	 */
	public static final String LAUNCH_ACTION="com.telririo.android.CREATENOTEACTIVITY";
    private static final int RESULT_CAPTURE_RECORDER_SOUND = 3;
	
	/**
	 * Values for whatTodo that onCreate switches on. CREATE_RECORD_NOTE is also the handler code
	 * that adds a recorded file, since both are 3.
	 */
	private final static int CREATE_NEW_NOTE = 1;
	private final static int CREATE_CAMERA_NOTE = 2;
	private final static int CREATE_RECORD_NOTE = 3;
	
	/**
	 * Request code for the gallery picker. onActivityResult turns every result for it, cancelled
	 * ones included, into handler message 2.
	 */
	private final static int GALLERY = 8;
	
	private Thread thread=null;
	
	    private String packageName;
		/** 系统Activity管理器 */
		   private ActivityManager activityManager;
		   /** Task（应用程序）的信息的列表 */
		   private List<ActivityManager.RunningTaskInfo> mRunningTasks;
	
	private static  String[] tag = null;
	private  static String categories = "default";
	private ArrayList<Category> cateListData = new ArrayList<Category>();
	private static HashMap<String,String> tagMap = new HashMap<String,String>();
	
	/**
	 * Recorder created by startRecord and stopped by saveRecord; between those two calls
	 * RecordUtils.isRecording is expected to be true.
	 */
	ExtAudioRecorder extAudioRecorder = null;
    /**
     * The wav path chosen by startRecord; saveRecord returns it so the recording can be added as
     * an attachment.
     */
    private String newRecorderFilePath="";
    /**
     * Title for a note with no text, picked in saveAndClose from imageCount and audioCount and
     * read by fillNote when specialNote is set.
     */
    private String fileName = "";
    
	
	static int whatTodo = 1;
	
	/**
	 * In the code here, the flag only records whether the keyboard button last hid the soft
	 * keyboard. Touching the text field clears it.
	 */
	private boolean COMBINE_FLAG = false;        //是否是合并操作，即新输入的内容是补充在之前的内容后面的
	private boolean ATTACH_FLAG = false;
	/**
	 * 1024*1024*3 = 3,145,728 bytes. checkAttachmentSize rejects any single file larger than this.
	 */
	private final int SINGLEFILESIZE = 1024*1024*3;  //单个附件最大容量	,3M
	/**
	 * Computed in int with the multiplication first: 5*3,145,728 = 15,728,640, and dividing by 3
	 * gives exactly 5,242,880 bytes.
	 */
	private final int TOTALFILESIZE = 5*SINGLEFILESIZE/3;  //所有附件容量最大值，5M
	private int leftSize = TOTALFILESIZE;
	
	private InputMethodManager imm = null;
	private Context mContext = this;
	private LocationManager mLocationManager01;
	
	//view布局
	private LinearLayout mainLayout;
    private LinearLayout audioLayout;
    private LinearLayout photoLayout;
      
	// 声明一个创建记事本的内容对象
	private Note currentNote = null;
	
	// 声明该记事本的附属的所有标签列表
	private int[] attachedTagIds = null;
	/**
	 * While null, fillNote records a tag_count of 0.
	 */
	private String[] attachedTagNames = null;
	
	// 声明该记事本的附属的记事本本名称
	private String notebook = null;
	/**
	 * Starting value only; onCreate replaces it with the notebook passed in or a default, and
	 * onCategory replaces it with the user's choice.
	 */
	private long notebookId = 1;
	/**
	 * Key is the view id of the attachment's row in mainLayout. Deleting a row removes its key,
	 * and saveAttachment stores every value still present.
	 */
	private HashMap<Integer, Attachment> attachmentMap = new HashMap<Integer, Attachment>();
	
	/**
	 * Holds the last path returned by randomName. onPhoto reads it as the camera's output file, so
	 * it must still hold the name handed to the camera when the result arrives.
	 */
	private String tempFileName = null;
	/**
	 * Built when a photo is tapped: the image paths, the tapped photo's index among them, and the
	 * attachmentMap key of each path, all sent to ShowImgAct.
	 */
	ArrayList<String> filePath = null;
    int position = 0;
    ArrayList<Integer> indexList = null;
    
	private EditText CRE_mainedit = null;
	
	private ImageView cre_note_photo = null;
	private ImageView cre_note_audio = null;
	private ImageView cre_note_handwrite = null;
	private ImageView cre_note_category = null;
	private ImageView cre_note_over = null;
	private ImageView back_btn = null;
	private ImageView cre_storage = null;
	
	private TextView startTimeTv;
	private TextView create_time_tv = null;
	private ProgressBar flashingImg;
	
	public MediaPlayer mMediaPlayer;
	
	private LinearLayout getAttachLayout=null;
	private LinearLayout attachLayout = null;
	
	private LayoutInflater layoutInflater;
	private TextView leftSpaceSize = null;
	
	private CheckNetwork online = null;
	/* GPS数据定位设备 */
    private String strLocationPrivider = "";
    private GeoPoint currentGeoPoint = new GeoPoint(0.0, 0.0);
	private Location mLocation01=null;
	private boolean isPauseSave = false;
	private View attachView = null;
	
	private DatabaseRobot idb;
	private Timer mTimer;
	private SyncTask syncTask=null;
	private TimerTask totalTimeTask = null;
	private Timer controlerTimer = null;

	/**
	 * Runs on the main thread. onActivityResult, sharedT, mTimerTask, the buttons and the save
	 * listener post here, so attachment rows and attachmentMap change only on the UI thread.
	 */
	Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			switch(msg.what)
			{
					case 1:
						onPhoto();
						break;
					case 2:
						// Null when the gallery picker was cancelled, because message 2 is sent
						// for every gallery result.
						if(msg.obj!=null)
							onGallery((Intent) msg.obj);
						break;
					case 19:
						CustomDialog.showCustomNoteQuit(CreateNoteActivity.this, handler);
						break;
					case CREATE_RECORD_NOTE:
						// The bundle comes either from the record button, from onPause or from a
						// RESULT_RECORD result; each one puts the file path under "record_path".
						onAudio(msg.getData().get("record_path").toString());
						break;
					case 4:
						onCategory((Intent) msg.obj);
						break;
					case 10:
						 onHandWrite();
						 break;
					case 5:
						Toast.makeText(mContext, "目前正在同步！", Toast.LENGTH_LONG).show();
						break;
			      case 6:
						Toast.makeText(mContext, "正在后台进行同步！", Toast.LENGTH_LONG).show();
						break;
			      case 7:
						Toast.makeText(mContext, "当前没有连接至WiFi，无法同步哟 : (", Toast.LENGTH_LONG).show();
						break;
			      case 88:
			    	  setNetworks();
			    	  break;
			      // Sent by sharedT for an ACTION_SEND_MULTIPLE share. It reads the extras that
			      // shareFormOtherProg stored before starting that thread.
			      case 51:
			    	  
						ArrayList<Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
						
				    	for (Parcelable pa : mList) {
				    		Uri uri = (Uri) pa;
				    		String path = getRealPathFromURI(CreateNoteActivity.this, uri);
				    		// Files inside this app's own data directory are skipped, so a share
				    		// cannot attach the app's private files.
				    		if(isInAppDataDir(path)){
				    			continue;
				    		}
		
				    		// A substring test on the whole path: any path containing "jpg" or
				    		// "png" becomes a photo through onShare, and every other path is
				    		// treated as audio.
				    		if(path.contains("jpg")||path.contains("png")){
				    			onShare(path);
							}else {
								onAudio(path);
							}
				    			
							
							System.out.println("path-->"+path);
						}
				    	
				    	// proDialog was shown by shareFormOtherProg before sharedT started, so it
				    	// exists by the time this message runs.
				    	proDialog.dismiss();
			    	  break;
			      case 53:
			    	  saveAndClose();
			    	  break;
			      // Discards the note without saving. This runs the same cleanup as saveAndClose,
			      // then returns to the note list unless the screen was opened from the list or by
			      // a share.
			      case 54:
			    	  
			    	  // The thumbnail file is written by ImageTools.saveMyBitmap each time an
			    	  // image is added. With no image rows left, it is deleted.
			    	  if(imageCount == 0){
			    		  File file = new File(Setting.THUMBNAIL_DIR_PATH+currentNote.note_id+"/thumbnail.jpg");
			    			if(file.exists()){
			    				file.delete();
			    			}
			    	  }
	      		
			    	  mTimerTask.cancel();
			    	  mMediaPlayer.stop();
			    	  mMediaPlayer.release();
			    	  	if(!isListCome && !isShareCome){
				    	Intent intent=new Intent("com.telririo.android.MYNOTELISTACTIVITY");
					    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					   
				        startActivity(intent);
				      }
			    	finish();
			    	  break;
			      // Logs out of Renren, clears the binding through MainMenuActivity.quitbind and
			      // opens RegisterActivity with "login" set to true. Code 57 does the same but
			      // opens LoginActivity.
			      case 56:
		    	      renren.logout(getApplicationContext());
				      MainMenuActivity.quitbind(iPre.edit());
				      Intent intent3=new Intent();
				      intent3.putExtra("login", true);
				      intent3.setClass(CreateNoteActivity.this, RegisterActivity.class);
				      startActivity(intent3);
				      finish();
			    	  break;
			      case 57:
		    	      renren.logout(getApplicationContext());
				      MainMenuActivity.quitbind(iPre.edit());
				      Intent intent2=new Intent();
				      intent2.setClass(CreateNoteActivity.this, LoginActivity.class);
				      startActivity(intent2);
				      finish();
			    	  break;
			      case 99:
                      // A tick still queued when the clip was stopped or ended finds no clip playing.
                      if (!isPlaying)
                          break;
                      // Example: a position of 3,725,300 ms gives sec_total 3725 and min1 62, so
                      // hour 1, min 2, sec 5, shown as "01:02:05".
                      int pt = mMediaPlayer.getCurrentPosition();
                      int sec_total = pt / 1000;
                      int min1 = sec_total / 60;
                      int hour = min1 / 60;
                      int sec = sec_total % 60;
                      int min = min1 % 60;
                      tvList.get(isPlayId)
                         .setText(String.format("%02d:%02d:%02d", hour, min, sec));
                      // The maximum is set to the duration in ms on every tick, so progress values
                      // are in ms and seekListener can pass them straight to seekTo.
                      pbList.get(isPlayId).setMax(mMediaPlayer.getDuration());
                      pbList.get(isPlayId).setProgress(mMediaPlayer.getCurrentPosition());
                       break;
			      // The image viewer returns result code 66 with the keys of the photos deleted
			      // there. All rows are dropped and rebuilt from what stays in attachmentMap.
			      case 66:
			    	mainLayout.removeAllViews();
                    
                    Intent mintent = (Intent) msg.obj;
                    Bundle bundle=mintent.getBundleExtra("map");
                    ArrayList<Integer> localindexList = bundle.getIntegerArrayList("indexlist");
			      	  
			    	
			    	reset(localindexList);
			    	  break;
			      
					default:
						break;
				}
			}
	};
	
	/**
	 * Expects every key in localindexList to still be in attachmentMap. Each such attachment is
	 * marked deleted through updateAttachment and removed from the map, and the remaining rows are
	 * then redrawn.
	 */
	private void reset(ArrayList<Integer> localindexList){
		
		for(int i=0;i<localindexList.size();i++){
			
			// 标记为已删除并从附件表中移除
			Attachment attachment = attachmentMap.get(localindexList.get(i));
			attachment.deleted = 1;

			idb.getDB().updateAttachment(attachment);
			attachmentMap.remove(localindexList.get(i));
		}
		
		
		// The counters and the three audio lists are rebuilt from scratch, because each
		// add*AttachView call appends one entry and increments one counter.
		imageCount=0;
		audioCount=0;
		tvList.clear();
		pbList.clear();
		positionList.clear();
		// viewIndex is lent to the redraw so each row keeps its old key as its view id. It is
		// restored afterwards so that new attachments still get unused ids.
		int nextIndex = viewIndex;
		
		
		System.out.println("attacsize-->"+attachmentMap.size());
		for (Integer key : attachmentMap.keySet()) {
			// 显示该对象决定现在的内容
			Attachment attachment = attachmentMap.get(key);
			
			if (attachment != null) {
				String attachname = attachment.name;
				// 重画的行沿用原来的 id (即 attachmentMap 的 key)
				viewIndex = key;
				
				System.out.println("attachment.name-->"+attachname);

				// The type is the text after the last dot. jpg, png and gif are redrawn as photos,
				// and amr, mp3 and wav as audio; any other type stays in the map with no row.
				String attachType = attachname.substring(
						attachname.lastIndexOf(".") + 1,
						attachname.length());
				if (attachType.equalsIgnoreCase("jpg")
						|| attachType.equalsIgnoreCase("png")
						|| attachType.equalsIgnoreCase("gif")) {
					// showback true: the row is drawn without being added to the map again and
					// without advancing viewIndex.
					addPhotoAttachView(attachment,true);
				} else if (attachType.equalsIgnoreCase("amr")
						|| attachType.equalsIgnoreCase("mp3")
						|| attachType.equalsIgnoreCase("wav")) {
					addAudioAttachView(attachment,true);
				}
			}
		
			
		}
		viewIndex = nextIndex;
		
	}
	

	
    /**
     * Polls the top task every 500 ms on a new thread. As soon as this app's package is in front,
     * it clears InfoConstants.pick, which the photo menu sets before leaving for the camera or
     * gallery, and the thread ends.
     */
    @Override 
	protected void onRestart() {
    packageName = getPackageName();
    
     //运行一个线程 检测程序是否位于前台
     
     thread=new Thread(new Runnable() {
      
    	public void run() {
    		while (true) {
    			
    			  // getRunningTasks(1) returns at most one task, the one currently on top, so
    			  // get(0) reads the foreground task.
    			  mRunningTasks = activityManager.getRunningTasks(1);
    	          //如果恰好位于前台，重置选图标识并结束检测
    	          if (packageName.equals(mRunningTasks.get(0).topActivity.getPackageName())){
    	        	  InfoConstants.pick=false;
    	                   break;
    	          } 
    	          //没位于前台，休眠0.5秒再循环检测
    	          try {
    	              Thread.sleep(500);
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
     * toggleSoftInput flips the keyboard's current state. The polling thread started here does the
     * same work as the one in onRestart, but with a 1 s sleep.
     */
    @Override
    protected void onResume() {
    	
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
        .toggleSoftInput(0,
        InputMethodManager.HIDE_NOT_ALWAYS);
        //记录自己的包名
     packageName = getPackageName();
     activityManager.restartPackage(packageName);
     System.out.println("onresume");
     thread=new Thread(new Runnable() {
   	  
     	public void run() {
     		while (true) {
     			
     			  mRunningTasks = activityManager.getRunningTasks(1);
     	          //如果恰好位于前台，重置选图标识并结束检测
     	          if (packageName.equals(mRunningTasks.get(0).topActivity.getPackageName())){
     	        	  InfoConstants.pick=false;
     	                   break;
     	          } 
     	          //没位于前台，休眠1秒再循环检测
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
        // Set back to true on every resume. Each picker launched from this screen sets it to false
        // first, so onPause can tell those launches from an incoming call.
        InfoConstants.isJump=true;
    }
    
	@Override 
	protected void onStop() {
		
		
		super.onStop();
	}
	
	/**
	 * whatTodo is static, so the value set here is read by the next onCreate: 1 text, 2 camera, 3
	 * recording, 4 handwriting. It stays set for later launches; a share from another app sets 1.
	 */
	public static Intent createIntent(int whatTodos) {
		Intent i=new Intent(LAUNCH_ACTION);
		whatTodo = whatTodos;
		return i;
	}
    /**
     * Notebook name and id passed in the "notebook" and "notebookId" extras; they are used only
     * when both are set.
     */
    private String categoryNameString="";
    private long  catId = 0;
    
	private telriRioApplication iApp;
	private SharedPreferences iPre;
	private Renren renren;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_new_note);
		
		iApp = (telriRioApplication) getApplicationContext();
		iPre = telriRioApplication.iPref;
		renren = new Renren(
				"YOUR_RENREN_API_KEY",
				"YOUR_RENREN_SECRET", "YOUR_RENREN_APP_ID", this);
		
		// True when the note list opened this screen. After saving, a result with code 10 is
		// returned to the list instead of starting the list again.
		isListCome = getIntent().getBooleanExtra("list_come", false);
		categoryNameString=getIntent().getStringExtra("notebook");
		
		catId=getIntent().getLongExtra("notebookId", 0);
		System.out.println("categoryNameString-->"+categoryNameString);
		System.out.println("catId-->"+catId);
       
		// 开启线程获取GPS信息
		new Thread(getLocationT).start();
	
		// Must be set here because the polling threads of onResume and onRestart, and also
		// onPause, read it.
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		
		layoutInflater = this.getLayoutInflater(); 
		mainLayout = (LinearLayout) this.findViewById(R.id.CRE_cttach_media);
		idb=new DatabaseRobot(telriRioDatabase.getInstance(this));
	    this.online=new CheckNetwork(mContext);
	    
	    // One player shared by every audio row. registerBottomListener, called next, finds the
	    // views and imm, and it has to run before shareFormOtherProg and the whatTodo switch,
	    // which use them.
	    mMediaPlayer = new MediaPlayer();
		
		// 装载底部导航图标
		registerBottomListener();          
		// 生成一个新的 空的 note对象
		currentNote = new Note();
		// The new note's id exists before any attachment is added, because randomName and the
		// thumbnail path both include it.
		currentNote.note_id = Utils.generateID(Setting.USER_ID);
		// With a name and a non-zero id in the extras, that notebook is used. Otherwise a
		// logged-out user gets the default category, and a logged-in user gets the first category
		// returned for the pattern "%%".
		if(categoryNameString!=""&&catId!=0){
            notebook=categoryNameString;
            notebookId=catId;
		}else{
				if(InfoConstants.LoginState==false)
				{
	            	notebookId = idb.getDefaultCategory(Setting.USER_ID);
	      			notebook = idb.getCategoryName(notebookId);
				}else if(InfoConstants.LoginState==true){
	            	cateListData=idb.searchCategoriesWithNumber("%%",Setting.USER_ID);
	            	notebookId = cateListData.get(0).cat_id;
	      			notebook = idb.getCategoryName(notebookId);
				}
		}
		
        
		// For a share, this sets whatTodo to 1 before the switch below, so a shared note always
		// opens in text mode.
		shareFormOtherProg();
		
		System.out.println("oncreate---------------------------");
		
		
		// mTimerTask runs every 1000 ms starting now. A TimerTask can be scheduled only once, and
		// it stops for good once saveAndClose, message 54 or the back key cancels it.
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, 0, 1000);
		// 根据命令号判断是拍照还是写记事
		switch (whatTodo) {
		// whatTodo is static, so the mode chosen by the last createIntent call, or by a share,
		// also applies here.
		case CREATE_NEW_NOTE:
			CRE_mainedit.setCursorVisible(true);
			CRE_mainedit.setFocusable(true);
			CRE_mainedit.setFocusableInTouchMode(true);
			CRE_mainedit.requestFocus();
			break;
		case CREATE_CAMERA_NOTE:
			// The camera writes to the path set by randomName, which is also left in tempFileName.
			// A request code 0 result with RESULT_OK then posts message 1, and onPhoto picks the
			// file up.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					 Uri.fromFile(new File(randomName("jpg")))); 
			startActivityForResult(intent, 0);
			break;
		case CREATE_RECORD_NOTE:
			//开始录音
			if(!RecordUtils.isRecording){
	            // Recording starts at once. The path is added as an attachment only when the
	            // record button is pressed again, or when onPause saves it.
	            cre_note_audio.setImageResource(R.drawable.cre_note_voice_btn_selector2);
	            startRecord();
			}
	        break;
	
		// Handwriting mode adds the image already stored at Setting.HANDWRITE_IMG_PATH; it does
		// not open the drawing screen.
		case 4:onHandWrite();
		        break;
		}
		
		//首次使用时显示新手指引
        if (!SharedPreUtils.getSharePre(this, "com.telririo.android_preferences", "isYd3").equals("false")) {
        	imm.hideSoftInputFromWindow(CRE_mainedit.getWindowToken(), 0);
			CRE_mainedit.setCursorVisible(false);
			CRE_mainedit.setFocusable(false);
			final ImageView img = (ImageView)findViewById(R.id.yd3_img);
			img.setVisibility(View.VISIBLE);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					img.setVisibility(View.GONE);
					SharedPreUtils.setSharePre(CreateNoteActivity.this, "com.telririo.android_preferences", "isYd3", "false");
					CRE_mainedit.setCursorVisible(true);
					CRE_mainedit.setFocusable(true);
					CRE_mainedit.setFocusableInTouchMode(true);
					CRE_mainedit.requestFocus();
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			});
		}
	}
	/**
	 * Stored as fields because message 51, posted from sharedT, reads the extras later on the UI
	 * thread.
	 */
	Intent sharedintent=null;
	Bundle extras=null;
    /**
     * Copies a shared image to a new path under this note before attaching it, so the note keeps
     * its own copy. An empty path adds nothing.
     */
    private void onShare(String path) {
    	//注意 拍照和从系统相册内转换来的文件需要先复制到系统自定义的路径中

		String newImagePath = randomName("jpg");
		String oldImagePath = path;

		if (oldImagePath.equals(""))
			return;
		Utils.copyFile(oldImagePath, newImagePath);
		
	
		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 1);
		attachment.setFilePath(newImagePath);

			// 创建附件的缩略图
		if (attachment.loadIcon()) {
			
			// Writes the note's thumbnail from this image. A failed write is only logged, and the
			// row is still added.
			try {
				ImageTools.saveMyBitmap(String.valueOf(currentNote.note_id), newImagePath);
				System.out.println(String.valueOf(currentNote.note_id)+"\n"+newImagePath);
			} catch (IOException e) {
			    System.out.println("保存失败");
				e.printStackTrace();
			}
			addPhotoAttachView(attachment,false);
		}
    	
    }
    /**
     * The thread only posts message 51; the URIs are resolved and rows are added on the UI thread.
     * A Thread can be started once, and only shareFormOtherProg starts this one.
     */
    Thread sharedT=new Thread(new Runnable() {
		
		@Override
		public void run() {
			try {
			handler.sendEmptyMessage(51);
			} catch (Exception e) {
			}
		}
	});
    
    private void shareAction(){
        //记录是来自第三方的分享
		isShareCome=true;
		// Forces text mode for onCreate's switch. If the "isLog" preference is false, the notebook
		// button is also hidden.
		whatTodo = CREATE_NEW_NOTE;
		isLog=getSharedPreferences("com.telririo.android_preferences", Context.MODE_PRIVATE).getBoolean("isLog", false);
		if (isLog==false) {
			cre_note_category.setVisibility(View.INVISIBLE);
		}
    	
    }
	/**
	 * Handles ACTION_SEND and ACTION_SEND_MULTIPLE only; any other action leaves the note empty. A
	 * text-only share becomes the note text.
	 */
	private void shareFormOtherProg() {
		
        sharedintent  = getIntent();

		extras = sharedintent.getExtras();

		String action = sharedintent.getAction();

		// For a multiple share, the dialog is shown before sharedT starts, so message 51 can
		// dismiss it.
		if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			shareAction();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
					
				// 多文件情况

				proDialog = new ProgressDialog(this);
				proDialog.setMessage("图片加载中…");
				proDialog.show();
				
				sharedT.start();
				
			}
		}

		if (Intent.ACTION_SEND.equals(action)) {
			shareAction();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				// 获取传来的URI，用于获取资源信息

				try {
					// Anything thrown while resolving or attaching the single stream sends control
					// to the catch, which attaches the handwriting image path instead.
					Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

		    		String path = getRealPathFromURI(this, uri);
		    		if(isInAppDataDir(path)){
		    			return;
		    		}

		    		if(path.contains("jpg")||path.contains("png")){
		    			onShare(path);
					}else {
						onAudio(path);
					}
					
					System.out.println("path-->"+path);
				} catch (Exception e) {
					//解析失败时改用手写图片路径
					onShare(Setting.HANDWRITE_IMG_PATH);
				}

			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				// Text is used only when the share carries no stream.
				CRE_mainedit.setText(extras.getCharSequence(Intent.EXTRA_TEXT));
			}
		}

	}

	/**
	 * Reads the MediaStore DATA column of the first row, the file path behind a content URI. A
	 * plain file URI gives no cursor, and some providers give no DATA column or value; the URI's
	 * own path is taken then, as onGallery does.
	 */
	public String getRealPathFromURI(Activity act,Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    
	    // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
	    Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor == null ? -1 : cursor
	    .getColumnIndex(MediaStore.Images.Media.DATA);
	    if (column_index < 0 || !cursor.moveToFirst() || cursor.isNull(column_index))
	    	return contentUri.getPath();
	    return cursor.getString(column_index);
	}

	/**
	 * True when the path lies in this app's data directory or is that directory itself.
	 */
	private boolean isInAppDataDir(String path) {
		try {
			// Canonical paths resolve ".." and symbolic links. For example, "dataDir/../x"
			// resolves to the parent directory and does not match, while a link pointing into
			// dataDir does.
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Adding the separator keeps a sibling such as "…/com.foo2" from matching a data
			// directory "…/com.foo".
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as inside the directory, so callers refuse it.
			return true;
		}
	}
    /**
     * Number of photo rows and audio rows on screen. saveAndClose uses them to pick a title, and
     * an imageCount of 0 removes the thumbnail.
     */
    private int imageCount=0;
    private int audioCount=0;
   
    /**
     * Next unused row id. It advances only when a new attachment is added, so ids stay unique for
     * the life of the screen.
     */
    private int viewIndex=0;
	
    /**
     * Parallel lists: entry i of each one describes the same audio row. positionList holds row
     * ids, so indexOf(rowId) gives the index into tvList and pbList.
     */
    private ArrayList<TextView> tvList=new ArrayList<TextView>();
    private ArrayList<SeekBar> pbList=new ArrayList<SeekBar>();
    private ArrayList<Integer> positionList=new ArrayList<Integer>();
	
	private boolean isPlaying=false;//描述mMediaPlayer的状态
	private final int DEFAULT_PLAY=1000;//描述当前无播放状态
	private int isPlayId = DEFAULT_PLAY;//描述当前播放索引号，包括了无播放的初始状态
	
	/**
	 * Runs on the Timer thread, so it touches no views and only posts message 99 while a clip is
	 * playing.
	 */
	TimerTask mTimerTask = new TimerTask() {  
		
        @Override  
        public void run() {  
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()&&isPlaying) {  
                handler.sendEmptyMessage(99); // 发送消息  
            }  
        }  
  
    }; 
	
	/**
	 * Inflates an audio row whose view id is viewIndex. With showback false the attachment is also
	 * put in attachmentMap under that id and viewIndex advances. With true, as reset uses it, the
	 * row reuses the existing key.
	 */
	private void addAudioAttachView(final Attachment attachment,boolean showback) {
		
		
		final LinearLayout audioLayout=(LinearLayout)layoutInflater.inflate(R.layout.note_attachment_audio, null);
		
		audioLayout.setId(viewIndex); //设置唯一标识
		
		mainLayout.addView(audioLayout);  //加入该布局
		
		if(showback==false){
		
		attachmentMap.put(audioLayout.getId(), attachment);
		viewIndex++;
		
		}
		
		audioCount++;
		

		//播放控制条
		final ImageView attach_player_start_img=(ImageView)audioLayout.findViewById(R.id.player_start_img);
		final ImageView attach_player_stop_img=(ImageView)audioLayout.findViewById(R.id.player_stop_img);
		
		SeekBar progressBar=(SeekBar)audioLayout.findViewById(R.id.time_progress);
		
		progressBar.setOnSeekBarChangeListener(seekListener);
		// The bar, the start-time label and the row id are appended together, which keeps the
		// three lists aligned.
		pbList.add(progressBar);// 将进度条对象加入数组
		
		final TextView startTimeTv=(TextView)audioLayout.findViewById(R.id.start_time_tv);
		tvList.add(startTimeTv);// 将开始时间对象加入数组
		
		positionList.add(audioLayout.getId());
		
		
		
		
		final TextView	endTimeTv=(TextView)audioLayout.findViewById(R.id.end_time_tv);
		
		// client_path is parsed as a URI for the duration player; playback itself passes it as a
		// path to setDataSource.
		final Uri playUri = Uri.parse(attachment.client_path);
    	int time=0;
		// MediaPlayer.create returns null when the clip cannot be opened. The resulting exception
		// is caught, time stays 0, and the label reads "00:00:00".
		try {
			// A player just for the duration, released straight after.
			MediaPlayer durationPlayer = MediaPlayer.create(this, playUri);
			time = durationPlayer.getDuration();
			durationPlayer.release();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
    	
        // Example: 95,000 ms gives sec_total 95 and min1 1, so hour 0, min 1, sec 35, shown as
        // "00:01:35".
        int sec_total = time / 1000;
        int min1 = sec_total / 60;
        int hour = min1 / 60;
        int sec = sec_total % 60;
        int min = min1 % 60;
        endTimeTv.setText(String.format("%02d:%02d:%02d", hour,
                min, sec));
		
		//删除录音的按钮
		ImageView attach_audio_del_img=(ImageView)audioLayout.findViewById(R.id.attach_audio_del_img);
		
		//加入基本信息
		TextView attach_filename_tv=(TextView)audioLayout.findViewById(R.id.camera_layout_filename_tv);
		TextView attach_filesize_tv=(TextView)audioLayout.findViewById(R.id.camera_layout_filesize_tv);
		TextView attach_file_createtime_tv=(TextView)audioLayout.findViewById(R.id.camera_layout_filecreatetime_tv);
		
		// The label shows attachment.size as it is, followed by "KB".
		attach_filesize_tv.setText(String.valueOf(attachment
					.size)
					+ "KB");
		
		// The creation label shows the moment the row is drawn, so redrawn rows get a new time.
		attach_file_createtime_tv.setText(Utils.formatter(new Date()));
		
        attach_filename_tv.setText(attachment.name);
        
        // Deleting is refused while any clip plays. The row's entries stay in tvList, pbList and
        // positionList, so the indexes of the other rows do not shift.
        attach_audio_del_img.setOnClickListener(new View.OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				
 				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
 				 builder.setTitle("温馨提示");
 				
 				builder.setMessage("删除后将无法恢复，您确认删除吗？")
 				       .setCancelable(false)
 				       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
 				           public void onClick(DialogInterface dialog, int id) {
 				        	   //判断是否正在播放，正在播放时就不让删了
 				        	   if(!isPlaying){
 			            	mainLayout.removeView(audioLayout);
 			            	attachmentMap.remove(audioLayout.getId());
 			            	audioCount--;
 				        	   }else{
 				        		  Toast.makeText(CreateNoteActivity.this, "正在播放中，无法删除:(", 1000).show();
 				        	   }
 				           }
 				       })
 				       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
 				           public void onClick(DialogInterface dialog, int id) {
 				                dialog.cancel();
 				           }
 				       });
 				       
 				AlertDialog alert = builder.create();
 				alert.show();
 	
 			}
 		});
        attach_player_start_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	//根据是否正在播放进行方式处理
            	if(!isPlaying){
            		// Set before playback starts, which also blocks the delete buttons and a
            		// second start while this clip plays.
            		isPlaying = true;
					/* 1.获取媒体总时长 */
			    	int time=0;
					try {
						MediaPlayer durationPlayer = MediaPlayer.create(CreateNoteActivity.this, playUri);
						time = durationPlayer.getDuration();
						durationPlayer.release();
					endTimeTv.setText(MyUtils.ShowTime(time));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
        		    //记下当前播放的索引
            		isPlayId = positionList.indexOf(audioLayout.getId());
            		//控制元素显示
                	attach_player_start_img.setVisibility(View.GONE);
        			// isPlayId, set just above, is this row's index in tvList and pbList. Message
        			// 99, seekListener and the completion listener all use it.
        			attach_player_stop_img.setVisibility(View.VISIBLE);
        			//播放
        			try {
						// reset returns the shared player to the idle state. setDataSource throws
						// IllegalStateException in any other state, and the player may still hold
						// the last clip.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(attachment.client_path);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						// The completion listener is registered again on each start, so it always
						// restores the play icon of the row that is playing now.
						mMediaPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
										//播放完毕
										isPlaying = false;
							        	//当前进度条置零
							        	tvList.get(isPlayId).setText("00:00:00");
							        	pbList.get(isPlayId).setProgress(0);
							        	//设置播放键与暂停键
							        	attach_player_start_img.setVisibility(View.VISIBLE);
							        	attach_player_stop_img.setVisibility(View.GONE);
									}
								});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	}else {
            		//已有在播放的则提示
					Toast.makeText(CreateNoteActivity.this, "正在播放中！^.^", 1000).show();					
				}
            	
            	
            }
        });
        // Clears the playing row's label and bar before isPlayId drops back to DEFAULT_PLAY. The
        // player is reset only if it is still playing.
        attach_player_stop_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		isPlaying = false;
        		//将当前的播放时间归零
            	tvList.get(isPlayId).setText("00:00:00");
            	pbList.get(isPlayId).setProgress(0);
            	//当前播放索引归默认值
            	isPlayId = DEFAULT_PLAY;
            	//停止播放
            	attach_player_start_img.setVisibility(View.VISIBLE);
    			attach_player_stop_img.setVisibility(View.GONE);
        		if(mMediaPlayer.isPlaying()){
        			mMediaPlayer.reset();       			
            	}
            }
        });
		
	}
	
	private ImageView attach_player_start_img;
	private ImageView attach_player_stop_img;
	private ImageView attach_audio_del_img;
	private ImageView attach_photo_del_img;
	private ImageView attach_photo_img;
	private TextView attach_filename_tv;
	private TextView attach_filesize_tv;
	private TextView attach_file_createtime_tv;
	
	/**
	 * Holds the preview decoded last; onDestroy recycles it.
	 */
	private Bitmap bitmap = null;
	/**
	 * Set by saveAndClose when the text is empty, so fillNote takes fileName as the title instead
	 * of the text.
	 */
	private boolean specialNote = false;
	private boolean isListCome = false;
	/**
	 * Set by shareAction. It changes where the screen goes after saving and where fillNote reads
	 * the user id from.
	 */
	private boolean isShareCome=false;
	private boolean isLog=false;
	/**
	 * Same row and id scheme as addAudioAttachView, for images. The preview is decoded from
	 * client_path, and tapping it opens ShowImgAct.
	 */
	private void addPhotoAttachView(final Attachment attachment,boolean showback) {
		
		final LinearLayout photoLayout=(LinearLayout)layoutInflater.inflate(R.layout.note_attachment_img,null);
		
		photoLayout.setId(viewIndex);//设置唯一标识
		
		mainLayout.addView(photoLayout);//加入该布局
		
		if(showback==false){
			
			attachmentMap.put(photoLayout.getId(), attachment);
			viewIndex++;
			
		}
		
		imageCount++;
		
		//附件图片
		attach_photo_img = (ImageView)photoLayout.findViewById(R.id.attach_photo_img);
		 
		
			// An inSampleSize of 10 is passed to ImageTools.getFinalImage, which requests a
			// reduced preview instead of the full image.
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 10;

			try {
					bitmap = ImageTools.getFinalImage(attachment.client_path, opts);				
				
			} catch (OutOfMemoryError e) {
				// When there is no memory left, the note is saved and the screen closed without a
				// row. With showback false the map entry is already in place, so the attachment is
				// still saved.
				Toast.makeText(this, "内存不足，请退出程序重新进入！", Toast.LENGTH_LONG).show();
				saveAndClose();
				return;
				
			}
		
		Drawable drawable = new BitmapDrawable(bitmap);
		attach_photo_img.setImageDrawable(drawable);
			
		attach_photo_img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
        		 // Collects every jpg and png in attachmentMap, in the map's key order, as paths
        		 // under ATTACHMENT_DIR_PATH/note_id/name, with the matching keys in indexList.
        		 // position is this photo's place in that list.
        		 try {
					filePath = new ArrayList<String>();
					indexList = new ArrayList<Integer>();
					
					StringBuilder path = new StringBuilder();
					path.append(Setting.ATTACHMENT_DIR_PATH)
							.append(currentNote.note_id);
					Attachment photoAttachment;
					String attachname;
					String attachType;
					for (Integer key : attachmentMap.keySet()) {
						photoAttachment = attachmentMap.get(key);
						if (photoAttachment != null) {
							attachname = photoAttachment.name;
							attachType = attachname.substring(
									attachname.lastIndexOf(".") + 1,
									attachname.length());
							if (attachType.equalsIgnoreCase("jpg")
									|| attachType.equalsIgnoreCase("png")) {
								filePath.add(path.toString() + "/"
										+ photoAttachment.name);
								indexList.add(key);
							}
						}
					}
					// indexOf returns -1 when this attachment's path is not among the collected
					// paths, for example a gif.
					position = filePath.indexOf(path.toString() + "/"
							+ attachment.name);
				} catch (Exception e) {
					
				}
        	        // The viewer starts with request code 0. Result code 66 from it carries
        	        // "indexlist", which message 66 passes to reset.
        	        if(filePath!=null){
        				Intent intent = new Intent(CreateNoteActivity.this,ShowImgAct.class);
        				  
        		        String dateText = MyUtils.dateFormat("yyyy-MM-dd", currentNote.update_time);
        		        Bundle bundle = new Bundle();
        		        bundle.putStringArrayList("pathes", filePath);
        		        bundle.putString("date", dateText);
        		        bundle.putInt("index", position);
        		        bundle.putIntegerArrayList("indexlist",indexList);
        		        intent.putExtras(bundle);
        		        startActivityForResult(intent,0);	
        		        
        			
        	        }else {
						Toast.makeText(CreateNoteActivity.this, "请先保存后再查看图片", Toast.LENGTH_SHORT).show();
					}
        		        
                }
            });
		
		
		
		
        //删除图片的按钮
	    attach_photo_del_img=(ImageView)photoLayout.findViewById(R.id.attach_photo_del_img);
		 // Photo deletion is not blocked during playback; it removes the row and the map entry and
		 // decrements imageCount.
		 attach_photo_del_img.setOnClickListener(new View.OnClickListener() {

	 			@Override
	 			public void onClick(View v) {
	 				
	 				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	 				 builder.setTitle("温馨提示");
	 				
	 				builder.setMessage("删除后将无法恢复，您确认删除吗？")
	 				       .setCancelable(false)
	 				       .setPositiveButton("确定", new DialogInterface.OnClickListener() {
	 				           public void onClick(DialogInterface dialog, int id) {
	 				            	mainLayout.removeView(photoLayout);
	 				            	attachmentMap.remove(photoLayout.getId());
	 				            	imageCount--;
	 				           }
	 				       })
	 				       .setNegativeButton("取消", new DialogInterface.OnClickListener() {
	 				           public void onClick(DialogInterface dialog, int id) {
	 				                dialog.cancel();
	 				           }
	 				       });
	 				       
	 				AlertDialog alert = builder.create();
	 				alert.show();
	 	
	 			}
	 		});
       	
	}
	
	private ProgressDialog downloadingDialog = null;
	private ProgressDialog proDialog;
	
	/**
	 * Wraps a recorded or shared audio file without copying it. A row is added only when loadIcon
	 * succeeds.
	 */
	private void onAudio(String oldRecorderPath){
		
		
		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 0);
		attachment.setFilePath(oldRecorderPath);

		if (attachment.loadIcon()) {
			addAudioAttachView(attachment,false);
			// isPauseSave is set by onPause when a call interrupts a recording, so the note is
			// saved and closed as soon as the recording is attached.
			if(isPauseSave){
				saveAndClose();
			}
		}

	}
	
	/**
	 * Handles the camera result. The photo is already at tempFileName, the path passed as
	 * EXTRA_OUTPUT.
	 */
	private void onPhoto() {

		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 1);
		attachment.setFilePath(tempFileName);
		
		try {
			// The thumbnail is written before loadIcon is checked, so a failed attachment can
			// still leave a thumbnail.
			ImageTools.saveMyBitmap(String.valueOf(currentNote.note_id), tempFileName);
		} catch (IOException e) {
		    System.out.println("保存失败");
			e.printStackTrace();
		}

		if (attachment.loadIcon()) {
			addPhotoAttachView(attachment,false);
		}
		
	}

	/**
	 * Resolves the picked image through the MediaStore DATA column, or takes the URI's own path
	 * when no cursor comes back. The file is then copied into the note's attachment directory.
	 */
	private void onGallery(Intent intentData) {
		
		String newImagePath = randomName("jpg");
		String oldImagePath = "";

		try {
			Uri uri = intentData.getData();
		    String[] proj = { MediaStore.Images.Media.DATA };
		   
		    Cursor cursor = managedQuery(uri, proj, null, null, null);
		    if (cursor != null) {
			    // getColumnIndexOrThrow throws IllegalArgumentException when there is no DATA
			    // column; the path then stays empty and the method returns below.
			    int cIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			    cursor.moveToFirst();
			    oldImagePath = cursor.getString(cIndex);
		    } else {
		    	oldImagePath = uri.getPath();
		    }
		} catch (IllegalArgumentException  e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		}
		
		if (oldImagePath.equals(""))
			return;
		// The same data-directory check as for shares, so the gallery cannot hand in the app's
		// private files.
		if (isInAppDataDir(oldImagePath))
			return;
		
		Utils.copyFile(oldImagePath, newImagePath);

		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 1);
		attachment.setFilePath(newImagePath);

			// 创建附件的缩略图
		if (attachment.loadIcon()) {
			
			try {
				ImageTools.saveMyBitmap(String.valueOf(currentNote.note_id), newImagePath);
				System.out.println(String.valueOf(currentNote.note_id)+"\n"+newImagePath);
			} catch (IOException e) {
			    System.out.println("保存失败");
				e.printStackTrace();
			}
			addPhotoAttachView(attachment,false);
		}

	}
	
	/**
	 * Copies the drawing saved at HANDWRITE_IMG_PATH into a new attachment path for this note.
	 */
	private void onHandWrite() {

		String newImagePath = randomName("jpg");
		String oldImagePath = Setting.HANDWRITE_IMG_PATH ;

		if (oldImagePath.equals(""))
			return;
         
		Utils.copyFile(oldImagePath, newImagePath);

		Attachment attachment = new Attachment(
				(telriRioApplication) getApplicationContext(), null, 1);
		attachment.setFilePath(newImagePath);

			// 创建附件的缩略图
		if (attachment.loadIcon()) {
			try {
				ImageTools.saveMyBitmap(String.valueOf(currentNote.note_id), newImagePath);
				System.out.println(String.valueOf(currentNote.note_id)+"\n"+newImagePath);
			} catch (IOException e) {
			    System.out.println("保存失败");
				e.printStackTrace();
			}
			addPhotoAttachView(attachment,false);
		}
		//写完后即删除图片
		MyUtils.deleteFile(new File(Setting.BRUSHTEMP_IMG_TEMP_PATH));
	}
	
	/**
	 * The last save started. saveAndClose checks it so that a save still running is not started a
	 * second time.
	 */
	private SaveTask saveTask=null;
	
	/**
	 * Called to save and leave. An empty note leaves without saving. A note with attachments but
	 * no text is titled from the counts; for example, imageCount 2 and audioCount 0 give the
	 * photo-note title. Any other note saves with its text.
	 */
	private void saveAndClose(){
		
		if(saveTask==null||saveTask.getStatus() != AsyncTask.Status.RUNNING){
			
			// trim makes whitespace-only text count as empty.
			String creEidt = CRE_mainedit.getText().toString().trim();
			  
			if(("".equals(creEidt))&& attachmentMap.isEmpty()){
				
				if(!isListCome && !isShareCome){
			    	Intent intent=new Intent("com.telririo.android.MYNOTELISTACTIVITY");
				    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				    startActivity(intent);
				    
				  }
				
			    	finish();
			    	
			}else if(("".equals(creEidt))&& (!attachmentMap.isEmpty())){
				
				specialNote=true;//记录特殊笔记
				
					// If both counts are 0 while the map is not empty, fileName keeps its earlier
					// value.
					if(imageCount>0&&audioCount>0){
						fileName = "未命名笔记";
					}else if(imageCount>0&&(audioCount==0)){
						fileName = "图片笔记";
					}else if ((imageCount==0)&&audioCount>0) {
						fileName = "录音笔记";
					}
					
					
					saveTask=new SaveTask();
					saveTask.setListener(downloadListener);
					saveTask.execute();
					
					
			}else {
				
				
	    		saveTask=new SaveTask();
	    		saveTask.setListener(downloadListener);
				saveTask.execute();
				
				
			}
			
	    	
			// This cleanup runs right after execute, while the save may still be running in the
			// background.
			if(imageCount == 0){
				File file = new File(Setting.THUMBNAIL_DIR_PATH+currentNote.note_id+"/thumbnail.jpg");
				if(file.exists()){
					file.delete();
				}
			}
			
			// After this the player is released. Any later call on it throws, which is why the
			// buttons that leave the screen do this cleanup only on their way out.
			mTimerTask.cancel();
			mMediaPlayer.stop();
        	mMediaPlayer.release();
		}
	
	}

	/**
	 * Menu positions match the switch in the photo dialog: 0 camera, 1 gallery, 2 cancel.
	 */
	final String[] mPhotoItems = {"拍照", "相册", "取消"};

	/**
	 * Finds the screen's views and wires every button. onCreate needs CRE_mainedit,
	 * cre_note_audio, startTimeTv and imm from here before its later steps.
	 */
	private void registerBottomListener() {

		startTimeTv = (TextView) findViewById(R.id.record_time_tv);
		flashingImg = (ProgressBar) findViewById(R.id.flashing_img);
		
		create_time_tv = (TextView) findViewById(R.id.create_time_tv);
		create_time_tv.setText(Utils.ANDROID_DATE_FORMATTER_WEEK.format(new Date()));

		cre_storage = (ImageView) findViewById(R.id.create_header_storage);
		// Saving is blocked while recording, because the recording becomes an attachment only when
		// saveRecord runs.
		cre_storage.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(RecordUtils.isRecording){
					Toast.makeText(CreateNoteActivity.this, "录音中，请先保存录音", 1000).show();
				}else {
					saveAndClose();
				}
			}
		});

		CRE_mainedit = (EditText) this.findViewById(R.id.CRE_mainedit);
		CRE_mainedit.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				COMBINE_FLAG = false;
				ATTACH_FLAG = false;
				CRE_mainedit.setCursorVisible(true);

				// Returning false lets the EditText handle the touch as usual.
				return false;
			}
		});

		cre_note_category = (ImageView) this
				.findViewById(R.id.cre_note_category_selection);
		// Logged-out users get a dialog. Otherwise the notebook chooser opens with the current id
		// and name, and its RESULT_NOTEBOOK result reaches onCategory through message 4.
		cre_note_category.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			// 未登录时弹出登录对话框
				  if(!InfoConstants.LoginState){
						 CustomDialog.tiyandialog(CreateNoteActivity.this, handler);
					 }else{
			Intent intent = new Intent();
			intent.setClass(CreateNoteActivity.this,
					CreateNoteCategoryActivity.class);

			Bundle bundle = new Bundle();
			bundle.putLong("categoryId", notebookId);

			bundle.putString("categoryName", notebook);

			intent.putExtras(bundle);

			// Keeps onPause from treating the jump to the chooser as an incoming call.
			InfoConstants.isJump = false;

			startActivityForResult(intent,0);
				  }
			}
		});

		cre_note_over = (ImageView) this
				.findViewById(R.id.cre_note_over_selection);
		cre_note_over.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//该按钮切换键盘的显示与隐藏
				if(COMBINE_FLAG){
					// COMBINE_FLAG true means the keyboard was hidden by this button, so the next
					// press shows it again.
					COMBINE_FLAG = false;
					imm.toggleSoftInput(
							0,
							InputMethodManager.HIDE_NOT_ALWAYS);
				}else{
					COMBINE_FLAG = true;
					imm.hideSoftInputFromWindow(CRE_mainedit.getWindowToken(), 0);
				}

			}
		});

		cre_note_photo = (ImageView) this.findViewById(R.id.cre_note_photo_selection);
		cre_note_photo.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						new AlertDialog.Builder(mContext)
									.setTitle("列表选择框")
									.setCancelable(false)
									.setItems(mPhotoItems, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											switch (which) {
												case 0: {
													Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
													// Marks a pick in progress. The polling threads of
													// onResume and onRestart clear it once this app is
													// back in front.
													InfoConstants.pick=true;
													intent.putExtra(MediaStore.EXTRA_OUTPUT,
													         Uri.fromFile(new File(randomName("jpg"))));
													
													InfoConstants.isJump = false;
													
													startActivityForResult(intent, 0);
													break;
												}
												
												case 1: {
													Intent intent = new Intent(Intent.ACTION_PICK, null);
													InfoConstants.pick=true;
													intent.setDataAndType(
															MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                          InfoConstants.isJump = false;

													// The gallery result reaches onGallery through the
													// GALLERY branch of onActivityResult and message 2.
													startActivityForResult(intent, GALLERY);
													break;
												}
												case 2: InfoConstants.pick=false; break;
												default: break;
											}
										}
									})
									.create().show();
					}
				});

		cre_note_audio = (ImageView) this.findViewById(R.id.cre_note_voice_selection);
		cre_note_audio.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The first press starts recording. The second stops it through saveRecord
						// and posts the returned path as message 3, and onAudio adds the row on
						// the handler.
						if(!RecordUtils.isRecording){
				            cre_note_audio.setImageResource(R.drawable.cre_note_voice_btn_selector2);
				            startRecord();
						}else {
							cre_note_audio.setImageResource(R.drawable.cre_note_voice_btn_selector);
							Message rmsg=new Message();
							rmsg.what=CREATE_RECORD_NOTE;
							Bundle bundle=new Bundle();
							bundle.putString("record_path", saveRecord());
							rmsg.setData(bundle);
							handler.sendMessage(rmsg);
						}
					}
				});

		cre_note_handwrite = (ImageView) this.findViewById(R.id.cre_note_handwrite_selection);
		// Opens the drawing screen with request code 10. A result code of 10 posts message 10,
		// which attaches the saved drawing through onHandWrite.
		cre_note_handwrite.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						
						Intent intent = new Intent(CreateNoteActivity.this, TuyaActivity.class);
						
						startActivityForResult(intent,10);
						InfoConstants.notetohandwrite=true;

					}
				});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		back_btn = (ImageView) findViewById(R.id.back_btn);
		// Back while recording is refused. An empty note leaves without saving. Anything else
		// shows the quit dialog through message 19.
		back_btn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if(RecordUtils.isRecording){
							Toast.makeText(CreateNoteActivity.this, "录音中，请先保存录音", 1000).show();
						}else {
							if(("".equals(CRE_mainedit.getText().toString().trim()))&& attachmentMap.isEmpty()){
								if(!isListCome && !isShareCome){
							    	Intent intent=new Intent("com.telririo.android.MYNOTELISTACTIVITY");
								    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								    startActivity(intent);
								  }

							    	finish();
							} else { 
								handler.sendEmptyMessage(19);
							}
						}
						
					}
				});

	}

	/**
	 * Runs on SaveTask's background thread and reads the text field from there. Attachment rows
	 * are inserted only after insertNote returns a positive value.
	 */
	private boolean save() {

		// 准备插入到数据库的Note
		fillNote(currentNote);

		// 保存我们的内容
		boolean success = false;
		if (currentNote != null&&idb.getDB().insertNote(currentNote)>0) {
			
			saveAttachment(currentNote); // 保存附属附件
			
			success = true;
		}

		return success;

	}

	/**
	 * Copies the screen's state into the note: the content, the notebook, the first 150 characters
	 * as description, and the first 20 as title. For example, a 35-character text becomes the
	 * whole description and a 20-character title.
	 */
	private void fillNote(Note note) {
		// 填充这些内容:
		int length1 = 0;

		note.content = CRE_mainedit.getText().toString();
		note.category_id = notebookId;
		note.category = notebook;
		length1 = CRE_mainedit.getText().toString().length();

		int maxLength = 150;
		if (maxLength > length1) {
			maxLength = length1;
		}

		// 填充 description
		note.description = CRE_mainedit.getText().toString().substring(
				0, maxLength);

		// 填充 title
		maxLength = 20;
		// With empty text, maxLength becomes 0 and the title is "", unless specialNote supplies
		// fileName.
		if (maxLength >= length1) {
			maxLength = length1;
		}
		if(specialNote){
			note.title = fileName;	
		}else {
			note.title = CRE_mainedit.getText().toString().substring(
					0, maxLength);	
		}
		
		// Creation, update and sync times all take the same moment.
		note.create_time = new Date();
		note.update_time = note.create_time;
		note.sync_time = note.create_time;
		
		if(!isShareCome){
			
			note.user_id = Setting.USER_ID;
			
		}else {
			
			// For a shared note the user id comes from the "userId" preference, which falls back
			// to 0 if that key is unset.
			note.user_id = getSharedPreferences("com.telririo.android_preferences", Context.MODE_PRIVATE).getInt("userId", 0);
			System.out.println("note.user_id-->"+note.user_id);
		}
		note.size = 0;
		note.type = 1;
		note.tag_count = (attachedTagNames==null)?0:attachedTagNames.length;
		// Whatever getLocationT has stored by now; a later fix does not reach this note. The
		// thread is then interrupted, since Android does not allow stopping it.
		note.gps_x = Setting.gpx_x;
		note.gps_y = Setting.gpx_y;
		if(getLocationT.isAlive()){
			getLocationT.interrupt();
		}
	}
	/**
	 * Started once in onCreate; a Thread cannot be started again. It writes the location into the
	 * static Setting.gpx_x and gpx_y. Any exception, a null location included, leaves those values
	 * as they were.
	 */
	Thread getLocationT = new Thread(new Runnable() {
		
		@Override
		public void run() {
			try {
			getGps getGps=new getGps(CreateNoteActivity.this);
			Location locationGPS=getGps.getportLocation();
			
			Setting.gpx_x =String.valueOf(locationGPS.getLongitude());
			Setting.gpx_y = String.valueOf(locationGPS.getLatitude());
			
			System.out.println("Setting.gpx_x->"+Setting.gpx_x);
			} catch (Exception e) {
				System.out.println("GPS get error!!!!");
			}
		}
	});
	/**
	 * Inserts one Tag row per name in attachedTagNames. An id already used earlier in this loop is
	 * replaced by the previous id plus 1; for example, two generated ids of 500 become 500 and
	 * 501.
	 */
	private void saveTags(Note note) {
		if (attachedTagNames != null) {
			
			Tag tag = null;
			HashMap<String, String> tagIds = new HashMap<String, String>();
			long lastId = 0;
			for (String name : attachedTagNames) {
				tag = new  Tag(); 
				tag.name = name;
				tag.description = "no description";
				tag.privacy = 0;
				tag.note_id = note.note_id;
				tag.user_id = Setting.USER_ID;
				tag.create_time = new Date();
				tag.update_time = tag.create_time;
				tag.tag_id = Utils.generateID(Setting.USER_ID);
				if (tagIds.containsKey(String.valueOf(tag.tag_id)) ) {
					tag.tag_id = lastId + 1;
				}
				lastId = tag.tag_id;
				
				idb.getDB().insertTag(tag);
				tagIds.put(String.valueOf(tag.tag_id), tag.name);
			}
		}
	}
	
	/**
	 * Stamps every attachment in the map with the note id, the current time and a new id, then
	 * inserts it. An id already given out in this call becomes the last id plus 1.
	 */
	private void saveAttachment(Note note) {
		if (attachmentMap != null) {
			// 填充我们的note_id
			HashMap<String, String> attIds = new HashMap<String, String>();
			long lastId = 0;
			for (Integer key : attachmentMap.keySet()) {
				// 显示该对象决定现在的内容
				Attachment attachment = attachmentMap.get(key);
				attachment.note_id = note.note_id;
				attachment.create_time = new Date();
				attachment.attachment_id = Utils
						.generateID(Setting.USER_ID);
				if (attIds.containsKey(String
						.valueOf(attachment.attachment_id))) {
					attachment.attachment_id = 1 + lastId;
				}
				lastId = attachment.attachment_id;

				attIds.put(String.valueOf(attachment.attachment_id),
						attachment.client_path);
				idb.getDB().insertAttachment(attachment);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		super.onActivityResult(requestCode, resultCode, intentData);

		// Request code 0 with RESULT_OK posts message 1, which makes onPhoto attach the camera
		// file.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {

			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);

		}

		// This switch goes by result code only, whatever request code started the activity. 10
		// means a drawing, RESULT_NOTEBOOK a notebook choice, RESULT_RECORD a recording and 66
		// photos deleted in the viewer.
		switch (resultCode) {
		case 10:
			handler.sendEmptyMessage(10);
			break;
			
		case CreateNoteCategoryActivity.RESULT_NOTEBOOK:
			Message msg=new Message();
			msg.what=4;
			msg.obj=intentData;
			handler.sendMessage(msg);
			break;
		case RecordViewActivity.RESULT_RECORD:
			Message rmsg=new Message();
			rmsg.what=CREATE_RECORD_NOTE;
			// The extras must carry "record_path" for message 3 to read.
			rmsg.setData(intentData.getExtras());
			handler.sendMessage(rmsg);
			break;
		
		case 66:
			Message msg2=new Message();
			msg2.what=66;
			msg2.obj=intentData;
			handler.sendMessage(msg2);
			
			break;
			
		}

		// The gallery request posts message 2 for any result code, including a cancel with null
		// data.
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
	 * <p>
	 * 从返回数据中取得选中的笔记本ID和名称
	 * </p>
	 * */
	private void onCategory(Intent intentData) {
		Bundle bundle = intentData.getExtras();
		notebookId = bundle.getLong("notebookId");
		notebook = bundle.getString("notebookName");
	}

    /**
     * Sets tempFileName as a side effect. Every caller therefore changes the file that a later
     * onPhoto will read.
     */
    private String randomName(String type) {

		tempFileName = Utils.generateAttachmentPath(currentNote.note_id, type);
		
		return tempFileName;
	}

	/**
	 * Returns the size in whole MiB, or -1 when the file cannot be opened. The integer division
	 * happens before widening to double, so 1,572,864 bytes gives 1.0.
	 */
	private double returnAttchSize(String path) {
		double size = -1;

		try {
			File f = new File(path);
			FileInputStream fis;
			fis = new FileInputStream(f);
			size = fis.available() / (1024*1024);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return size;
	}

	private boolean checkAttachmentSize(String path) {
		FileInputStream fis = null;

		boolean canAttach = true;
		File f = new File(path);
		try {
			fis = new FileInputStream(f);
			// For a local file, available() gives the bytes left to read, which is the file size
			// when the stream has just been opened.
			int size = fis.available();

			if (size > this.SINGLEFILESIZE) {
				canAttach = false;
				Toast
						.makeText(this, R.string.toast_single_attchment_too_big, Toast.LENGTH_LONG)
						.show();
			}

		} catch (IOException e) {

			e.printStackTrace();

			canAttach = false;
		}
		return canAttach;
	}
	
	private LocationTasl locationTasl = null;
	/**
	 * Starts a cell-based lookup unless one is already running.
	 */
	private void getLocation() { //针对定位信息的方法 
		
		if(locationTasl == null || locationTasl.getStatus() != AsyncTask.Status.RUNNING){
			
			locationTasl = new LocationTasl();
			locationTasl.execute();
			
		}
		
	}
	/**
	 * Reads the GSM cell id and area code, asks iApp.agent for a point, and splits the "x,y" reply
	 * into gps_x and gps_y. An HttpException leaves res null and both fields unchanged.
	 */
	private class LocationTasl extends GenericTask {
		
		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			
			TelephonyManager tm = (TelephonyManager) CreateNoteActivity.this.getSystemService(TELEPHONY_SERVICE);
			GsmCellLocation location = (GsmCellLocation)tm.getCellLocation();
			
			Response res = null ;
			try {			
				res = iApp.agent.requestGeoPoint(String.valueOf(location.getCid()), String.valueOf(location.getLac()));
				
			} catch (HttpException e) {
				e.printStackTrace();
				
			}
			if(res != null){
				// 地点出了问题也不影响
				try {
					String[] points = new String(res.asString().getBytes(),"UTF-8").split(",");
					gps_x = points[0];
					gps_y = points[1];
					Utils.debug(points[0]);
					Utils.debug(points[1]);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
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
	 * Written by LocationTasl only. fillNote reads Setting.gpx_x and gpx_y instead.
	 */
	private String gps_x , gps_y;	
	/**
	 * Returns null when the location is null, or when reading it throws.
	 */
	private GeoPoint getGeoByLocation(Location location) {
		GeoPoint gp = null;
		if (location != null) {
			try {
				double geoLatitude = location.getLatitude();
				double geoLongitude = location.getLongitude();
				gp = new GeoPoint(geoLatitude, geoLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return gp;
	}
	private void processLocationUpdated(Location location) {
		currentGeoPoint = getGeoByLocation(location);
		
	}
	
	
	protected void onDestroy() {
		// Stops the playback ticks and their timer, releases the player, frees the last preview,
		// and cancels any recording still running.
		mTimerTask.cancel();
		mTimer.cancel();
		mMediaPlayer.release();
		if(null != bitmap){
		bitmap.recycle();
		}
		// 停止录音
		if(null != recordUtils){
			recordUtils.cancelRecord();
		}
		super.onDestroy();
	}
	   //设置网络
    private void setNetworks(){
    	// Shown through message 88 when auto-sync is on but CheckNetwork reports no connection.
    	CustomDialog.showSetNetWorksDialog(mContext);
    }
	 /**
	  * Back while recording is consumed with a message. An empty note runs the same cleanup as
	  * message 54 and leaves. A note with content opens the quit dialog and consumes the key.
	  */
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				
				if(RecordUtils.isRecording){
					Toast.makeText(this, "录音中，请先保存录音", 1000).show();
					return true;
				}else {
					if(("".equals(CRE_mainedit.getText().toString().trim()))&& attachmentMap.isEmpty()){
						
						if(!isListCome && !isShareCome){
					    	Intent intent=new Intent("com.telririo.android.MYNOTELISTACTIVITY");
						    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						    startActivity(intent);				
						  }

						if(imageCount == 0){
							File file = new File(Setting.THUMBNAIL_DIR_PATH+currentNote.note_id+"/thumbnail.jpg");
							if(file.exists()){
								file.delete();
							}
						}
				    	mTimerTask.cancel();
				    	mMediaPlayer.stop();
			        	mMediaPlayer.release();
				    	
				    	finish();
						
					} else { 
						
						CustomDialog.showCustomNoteQuit(this, handler);
						return true;
						
					}
				}
			}
			// Reached for other keys, and for an empty note after finish, so the default handling
			// also runs.
			return super.onKeyDown(keyCode, event);
		}

	//后台线程保存到本地
	private class SaveTask extends GenericTask{
		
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
	 * Listener attached to every SaveTask. It shows the progress dialog before the save and
	 * handles sync and navigation after it.
	 */
	private TaskListener downloadListener = new TaskListener(){
		
		@Override
		public String getName() {
			return "getShareNotesListener";
		}

		@Override
		public void onPreExecute(GenericTask task) {
			try {
			    downloadingDialog = ProgressDialog.show(CreateNoteActivity.this, "保存", "正在保存资料…", true);
			} catch (Exception e) {
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
        
		}

		@Override
		public void onCancelled(GenericTask task) {

			
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			
			downloadingDialog.dismiss();	
			
			
		    // With "SNYC_TYPE_AUTO" off, nothing syncs. When offline, message 88 is posted. With
		    // "SNYC_TYPE_WIFE" true, which is the default, sync needs Wi-Fi, and message 7 is
		    // posted without it. A sync already running posts 5; otherwise a new SyncTask starts
		    // and 6 is posted.
		    boolean autosync=iPre.getBoolean("SNYC_TYPE_AUTO", false);
		    
	        if (autosync == true) {
	        	if (online.online()) {
		        	boolean wifesync=iPre.getBoolean("SNYC_TYPE_WIFE", true);
		  	          if (wifesync != true) {
		  	                if (syncTask != null
		  	                        && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
		  	                  handler.sendEmptyMessage(5);
		  	                } else {
		  	                  syncTask = new SyncTask(idb);
		  	                  syncTask.execute();
		  	                  handler.sendEmptyMessage(6);
		  	                }
		  	          }else if (wifesync == true) {
		  	                if (online.isWifiActive()) {
		  	                  if (syncTask != null
		  	                          && syncTask.getStatus() == AsyncTask.Status.RUNNING) {
		  	                    handler.sendEmptyMessage(5);
		  	                  } else {
		  	                    syncTask = new SyncTask(idb);
		  	                    syncTask.execute();
		  	                    handler.sendEmptyMessage(6);
		  	                  }
		  	                }else{
		  	                  handler.sendEmptyMessage(7);
		  	                }
		  	          }
	        	} else {
	        		handler.sendEmptyMessage(88);
	        	}
	        }

	        // Opened from the list: result code 10 carries the chosen notebook back. Opened by a
	        // share: the screen just finishes. Any other case: the note list is brought to the
	        // front.
	        if(!isListCome){
		    if(!isShareCome){
	
			Intent intent=new Intent("com.telririo.android.MYNOTELISTACTIVITY");
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    startActivity(intent);
		    }
	        }else {
	        	Intent intent=new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				
		        intent.putExtra("notebook", notebook);
		        intent.putExtra("notebookId", notebookId);
			    
			    setResult(10, intent);
			}
			
			finish();
			
		}
		
	};

	/**
	 * Created by startRecord and cancelled by saveRecord, and by onDestroy if still set.
	 */
	private RecordUtils recordUtils = null;
	// 开始录音
    private void startRecord(){
		startTimeTv.setVisibility(View.VISIBLE);
		flashingImg.setVisibility(View.VISIBLE);
		
		// 开始录音
        recordUtils = new RecordUtils(startTimeTv,this);
        // The recording path comes from randomName, so tempFileName now also points at this wav
        // file.
        extAudioRecorder = ExtAudioRecorder.getInstanse(false);
        recordUtils.startRecord();
        newRecorderFilePath = randomName("wav");
        // 录音
       RecordUtils.recordChat(extAudioRecorder, "", newRecorderFilePath);
	}
	/**
	 * Takes the path before stopping the recorder and returns it, so callers can attach the file
	 * that was just written.
	 */
	private String saveRecord(){
		 
        startTimeTv.setVisibility(View.GONE);
		flashingImg.setVisibility(View.GONE);
        
        String path=newRecorderFilePath;

       // 结束录音
       RecordUtils.stopRecord(extAudioRecorder);
       recordUtils.cancelRecord();
       return path;
	}
	 // 将进度条与实际播放时间更新
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {  
        @Override  
        public void onStopTrackingTouch(SeekBar seekBar) {  
            if (isPlaying&&seekBar==pbList.get(isPlayId)) {  
                mMediaPlayer.start();  
            }  
  
        }  
  
        @Override  
        public void onStartTrackingTouch(SeekBar seekBar) {  
            if (isPlaying&&seekBar==pbList.get(isPlayId)) {  
                mMediaPlayer.pause();  
            }  
        }  
  
        @Override  
        public void onProgressChanged(SeekBar seekBar, int progress,  
                boolean fromUser) {  
            if (fromUser&&isPlaying&&(seekBar==pbList.get(isPlayId))) {  
                mMediaPlayer.seekTo(progress);  
            }  
        }  
    }; 
    
    /**
     * Saves a running recording when the phone app comes to the top. This happens only while
     * isJump is still true, meaning the screen is not leaving for one of its own pickers, and
     * while the "CALL_RECORD" preference is false.
     */
    @Override
    protected void onPause() {
    	boolean callRecord=iPre.getBoolean("CALL_RECORD", false);
    	mRunningTasks = activityManager.getRunningTasks(1);
        //录音中被来电打断时，自动保存录音
    	if(RecordUtils.isRecording&&InfoConstants.isJump&&!callRecord&&mRunningTasks.get(0).topActivity.getPackageName().equals("com.android.phone")){
			// Makes onAudio save and close the note once message 3 has attached the recording.
			isPauseSave = true;
            cre_note_audio.setImageResource(R.drawable.cre_note_voice_btn_selector);
			Message rmsg=new Message();
			rmsg.what=CREATE_RECORD_NOTE;
			Bundle bundle=new Bundle();
			bundle.putString("record_path", saveRecord());
			rmsg.setData(bundle);
			handler.sendMessage(rmsg);
		}
    	
    	super.onPause();
    }
}
