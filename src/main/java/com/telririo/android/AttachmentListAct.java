/*
 * Shows the attachments of one note, fetched from a server and laid out as rows in mainLayout. A
 * worker thread queries the list, and the main-thread handler builds one row per attachment from
 * its file extension. Images with no local file are queued for a SyncAttachTask, whose completion
 * posts message 90 to add their rows. Audio rows share one MediaPlayer, and a one-second timer
 * posts message 99 to refresh the playing row's time text and seek bar. attachmentMap links each
 * row's view id to its attachment, so deletions reported by the image viewer (message 66) can be
 * saved and the rows rebuilt.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.android.showImage.ShowImgAct;
import com.telririo.data.Attachment;
import com.telririo.data.AttachmentOnlineList;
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
import com.telririo.utils.ImageTools;
import com.telririo.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;

public class AttachmentListAct extends Activity{
	
	/**
	 * Application preferences; syncAttachs reads the SNYC_TYPE_WIFE flag from them to decide
	 * whether downloads need WiFi.
	 */
	private SharedPreferences iPre;
	private DatabaseRobot idb;
	private telriRioApplication iApp;
	/**
	 * Shared network agent taken from the application; getData uses it for the list query and its
	 * session key.
	 */
	private Agent webAgent = null;
	/**
	 * Read from the "noteid" intent extra; appended to Setting.ATTACHMENT_DIR_PATH to form the
	 * local folder of this note's files.
	 */
	private String noteIdStr = "";
	private AttachmentOnlineList attachmentOnlineList = null;
	private ProgressDialog progressDialog = null;
	private Context mContext = this;
	/**
	 * filePath, position and indexList are rebuilt on each image click and passed to ShowImgAct;
	 * the handler's case 66 uses its own local indexList instead.
	 */
	ArrayList<String> filePath = null;
	int position = 0;
	ArrayList<Integer> indexList = null;
	
	/**
	 * Replaced wholesale by setContent with the parsed list; messages 90 and 91 rescan it.
	 */
	private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	private HashMap<Integer, Attachment> attachmentMap = new HashMap<Integer, Attachment>(); // viewIndex,Attachment mapping
	/**
	 * Handed to SyncAttachTask as its work list; setContent and case 90 add images whose file is
	 * missing.
	 */
	private Queue<Attachment> attachToDownload = new LinkedList<Attachment>(); //download attachment queue
	
	/**
	 * One player for every audio row, so only one row can play at a time.
	 */
	public MediaPlayer mMediaPlayer = null;
	private CheckNetwork online = null;
	
	private LinearLayout mainLayout;
	private LayoutInflater layoutInflater;
	
	/**
	 * Every row built by addAudioAttachView, kept so handler2 can remove them all before
	 * rebuilding.
	 */
	private ArrayList<LinearLayout> videoLayoutList = new ArrayList<LinearLayout>();
	
	private LinearLayout photoLayout,audioLayout;
	private View attachView = null;
	
	/**
	 * Id given to the next row; it grows only when a row is added with showback false, so each new
	 * row gets a distinct map key.
	 */
	private int viewIndex = 0; //attachView index
	private int imageCount = 0;
	private int audioCount = 0;
	private Bitmap bitmap = null;
	
	/**
	 * tvList, pbList and positionList grow together, one entry per audio row, so one index
	 * addresses a row's time text, seek bar and view id.
	 */
	private ArrayList<TextView> tvList = new ArrayList<TextView>();
	private ArrayList<SeekBar> pbList = new ArrayList<SeekBar>();
	private ArrayList<Integer> positionList = new ArrayList<Integer>();
	/**
	 * isPlaying gates every use of isPlayId as a list index; isPlayId goes back to DEFAULT_PLAY
	 * when the stop button is pressed.
	 */
	private boolean isPlaying = false;
	private final int DEFAULT_PLAY = 1000;
	private int isPlayId = DEFAULT_PLAY;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attachment_list_layout);
        
        iApp = (telriRioApplication)this.getApplicationContext();
		iPre = telriRioApplication.iPref;
		webAgent = iApp.agent;
		
		// setListener looks up views, so it must run after setContentView.
		initWidget();
		setListener();
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("努力加载中…");
        //默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        online = new CheckNetwork(mContext);
        this.layoutInflater = getLayoutInflater();
        this.mainLayout = (LinearLayout) this.findViewById(R.id.img_ll);
        idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
        
        // The timer fires from delay 0 every 1000 ms; its task only posts ticks while audio plays.
        mMediaPlayer = new MediaPlayer();
        mTimer = new Timer();
        //每秒执行一次
        mTimer.schedule(mTimerTask, 0, 1000);
        
        // Last step, because the handler it triggers uses mainLayout, layoutInflater, idb and
        // online, which are all assigned above.
        AsyncGetData();
	}
	
	private void initWidget()
	{
	}
	
	private void setListener() {
		
		View backBtn = findViewById(R.id.back_btn);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the timer task and frees the player before leaving; onKeyDown repeats
				// these steps for the hardware back key.
				mTimerTask.cancel();
				mMediaPlayer.stop();
				mMediaPlayer.release();
				finish();
			}
		});
		
	}
	
	/**
	 * Shows the progress dialog and runs the query on a new thread, keeping network work off the
	 * main thread.
	 */
	private void AsyncGetData() {
		noteIdStr = this.getIntent().getStringExtra("noteid");
		progressDialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getData();
			}
		}).start();
	}
	
	/**
	 * Runs on the worker thread and touches no views. It posts 0 once attachmentOnlineList is
	 * parsed, or 1 on a null response or HttpException, and the handler does the UI work.
	 */
	private void getData() {
		try {
			Response res = webAgent.queryAttachmentList(noteIdStr, webAgent.getSkey());
			if(res != null) {
        		Document doc = res.asDocument();
				attachmentOnlineList = AttachmentOnlineList.parseDataFromDoc(doc);
				handler.sendEmptyMessage(0);
			
			} else {
				handler.sendEmptyMessage(1);
			}
		} catch (HttpException e) {
			e.printStackTrace();
			System.out.println("error");
			handler.sendEmptyMessage(1);
		}
	}
		
	/**
	 * Created while the activity is constructed on the main thread, so its messages run where
	 * views can be changed.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			ArrayList<Integer> indexList;
			
			super.handleMessage(msg);
			switch(msg.what) {
			case 0:
				progressDialog.dismiss();
				setContent(attachmentOnlineList);
				break;
			case 1:
				progressDialog.dismiss();
				Toast.makeText(AttachmentListAct.this, "加载失败 ", 1000).show();
				break;
			// The viewer's result: every row is removed, then reset marks the deleted images and
			// rebuilds the rest.
			case 66:
				mainLayout.removeAllViews();
				Intent intent = (Intent)msg.obj;
				Bundle bundle = intent.getBundleExtra("map");
				indexList = bundle.getIntegerArrayList("indexlist");
				for(int i = 0; i < indexList.size(); i++){
					System.out.println("33-->" + String.valueOf(indexList.get(i)));
				}
				reset(indexList);
				break;
			// Posted when the download task finishes; images still missing go back in the queue,
			// and those now on disk get rows.
			case 90:
				Attachment attachment;
				File file;
				String attachname;
				String attachType;
				StringBuilder clientPath = new StringBuilder(Setting.ATTACHMENT_DIR_PATH);
				clientPath.append(noteIdStr);
				
				for(int i = 0;  i < attachments.size(); i++) {
					attachment = attachments.get(i);
					if(attachment != null) {
						file = new File(clientPath.toString()+"/"+attachment.name);
						
						attachname = attachment.name;
						// The type is the text after the last dot, compared case-insensitively:
						// "a.b.JPG" gives "JPG". A name with no dot yields the whole name, since
						// lastIndexOf returns -1.
						attachType = attachname.substring(attachname.lastIndexOf(".")+1, attachname.length());
						if(attachType.equalsIgnoreCase("jpg") ||attachType.equalsIgnoreCase("png") || attachType.equalsIgnoreCase("gif") ) {
							if(!file.exists()) {
								attachToDownload.offer(attachment);
							} else if(!attachmentMap.containsValue(attachment)) {
								// Images shown before the download already have a row.
								addPhotoAttachView(attachment,false);
							}
						} 
					}
				}
				break;
			case 99:
				// A tick queued before the stop button (or the end of playback) is dropped.
				if(!isPlaying) break;
			    //这里获得SeekBar完成进度
				int nProgress = mMediaPlayer.getCurrentPosition();
				//计时功能
				int nSecond = nProgress / 1000;
				// Worked example: 3725000 ms gives 3725 s, 62 min and 1 h; after the modulos this
				// is 5 s and 2 min, shown as "01:02:05".
				int nMinute = nSecond / 60;
				int nHour = nMinute / 60;
				nSecond = nSecond % 60;
				nMinute = nMinute % 60;
				tvList.get(isPlayId).setText(String.format("%02d:%02d:%02d", nHour, nMinute, nSecond));
				// The maximum is reset to the duration in milliseconds on every tick, so seek bar
				// progress and seekTo in seekListener use the same unit.
				pbList.get(isPlayId).setMax(mMediaPlayer.getDuration());
				pbList.get(isPlayId).setProgress(mMediaPlayer.getCurrentPosition());
				break;
			}
		}
	};
	
	/**
	 * Handles message 91, posted after an audio download. It removes every audio row from the
	 * layout and from attachmentMap, then re-adds rows for all audio attachments with showback
	 * false. Each row gets a fresh id from viewIndex and shows a player when its file now exists.
	 */
	Handler handler2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
            switch (msg.what) {
			case 91:
				Bundle mBundle = msg.getData();
				// which is only printed; the rebuild covers every audio row, whichever was
				// downloaded.
				int which = mBundle.getInt("audioId");
            	for(int i = 0; i< videoLayoutList.size(); i++) {
					mainLayout.removeView(videoLayoutList.get(i));
					attachmentMap.remove(videoLayoutList.get(i).getId());
            	}
            	videoLayoutList.clear();
            	System.out.println("which->" + which );
				
				audioCount = 0;
				Attachment attachment;
				File file;
				String attachname;
				String attachType;
				StringBuilder clientPath = new StringBuilder(Setting.ATTACHMENT_DIR_PATH);
				clientPath.append(noteIdStr);
				
				for(int i = 0;  i < attachments.size(); i++) {
					attachment = attachments.get(i);
					if(attachment != null) {
						file = new File(clientPath.toString()+"/"+attachment.name);
						
						attachname = attachment.name;
						attachType = attachname.substring(attachname.lastIndexOf(".")+1, attachname.length());
						if(attachType.equalsIgnoreCase("amr") ||attachType.equalsIgnoreCase("mp3") || attachType.equalsIgnoreCase("wav")) {
							if(!file.exists()) {
								addAudioAttachView(attachment,false,false);
							} else {
								addAudioAttachView(attachment,true,false);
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
	 * indexList holds attachmentMap keys of images deleted in the viewer. Each key must be present
	 * in the map, otherwise removedAttachment is null here. Deleted entries are marked and saved locally
	 * before being dropped from the map.
	 */
	private void reset(ArrayList<Integer> indexList) {		
		// Each deleted attachment is flagged, written to the local database, then removed from the
		// map, so the rebuild below skips it.
		for(int i = 0; i < indexList.size(); i++) {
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
		// The loop below sets viewIndex to each key so rebuilt rows keep their old ids; the saved
		// value is put back so new rows do not reuse an id.
		int nextIndex = viewIndex;
		System.out.println("attacsize-->" + attachmentMap.size());

		Attachment attach;
		String attachname;
		String attachType;

		// Views are rebuilt with showback true, each with its map key as its id, and viewIndex is
		// restored afterwards. Their order follows HashMap iteration, which the map does not
		// promise to keep.
		for(Integer key : attachmentMap.keySet()) {
			attach = attachmentMap.get(key);
			viewIndex = key;
			if(attach != null) {
				attachname = attach.name;
				System.out.println("attachment.name-->" + attachname);
				attachType = attachname.substring(attachname.lastIndexOf(".")+1, attachname.length());
				if(attachType.equalsIgnoreCase("jpg") ||attachType.equalsIgnoreCase("png") || attachType.equalsIgnoreCase("gif") ) {
					addPhotoAttachView(attach,true);
				} else if(attachType.equalsIgnoreCase("amr") ||attachType.equalsIgnoreCase("mp3") || attachType.equalsIgnoreCase("wav")) {
					// Existence is checked per file, so a rebuilt audio row shows either the
					// player or the download button.
					addAudioAttachView(attach,new File(Setting.ATTACHMENT_DIR_PATH+noteIdStr+"/"+attachname).exists(),true);
				}else {
					System.out.println("has attachment");
					addAttachView(attach,true);
				} 
			}
		}
		viewIndex = nextIndex;
	}
	
	
	/**
	 * Called on the main thread with the parsed list. Images on disk, audio and other files get
	 * rows in list order, taking ids from viewIndex; images not yet on disk are queued, and
	 * syncAttachs then starts their download.
	 */
	private void setContent(AttachmentOnlineList attachmentOnlineList) {
		attachments = attachmentOnlineList.attachments;
		
		Attachment attachment;
		File file;
		String attachname;
		String attachType;
		StringBuilder clientPath = new StringBuilder(Setting.ATTACHMENT_DIR_PATH);
		clientPath.append(noteIdStr);
		
		for(int i = 0;  i < attachmentOnlineList.attachments.size(); i++) {
			attachment = attachments.get(i);
			if(attachment != null) {
				file = new File(clientPath.toString()+"/"+attachment.name);
				
				attachname = attachment.name;
				attachType = attachname.substring(attachname.lastIndexOf(".")+1, attachname.length());
				if(attachType.equalsIgnoreCase("jpg") ||attachType.equalsIgnoreCase("png") || attachType.equalsIgnoreCase("gif") ) {
					if(!file.exists()) {
						attachToDownload.offer(attachment);
					} else {
						addPhotoAttachView(attachment,false);
					}
				} else if(attachType.equalsIgnoreCase("amr") ||attachType.equalsIgnoreCase("mp3") || attachType.equalsIgnoreCase("wav")) {
					if(!file.exists()) {
						addAudioAttachView(attachment,false,false);
					} else {
						addAudioAttachView(attachment,true,false);
					}
				}else {
					System.out.println("has attachment");
					addAttachView(attachment,false);
				} 
			}
		}
		// Runs after the loop so the queue already holds every missing image.
		syncAttachs();
	}
	
	private SyncAttachTask syncAttachTask = null;
	/**
	 * Does nothing when the queue is empty. Offline, it opens the network settings dialog. When
	 * the preference (default true) requires WiFi and WiFi is off, it only shows a toast. A task
	 * that is still running blocks a second one.
	 */
	private void syncAttachs()
	{
		if(!attachToDownload.isEmpty()) {
			if(online.online()) {
				boolean wifesync = iPre.getBoolean("SNYC_TYPE_WIFE", true);
				if(wifesync) {
					if(online.isWifiActive()) {
						if (syncAttachTask != null && syncAttachTask.getStatus() == AsyncTask.Status.RUNNING) {
							displayToast("目前正在下载附件！");
						} else {
							syncAttachTask = new SyncAttachTask(idb,attachToDownload);
							syncAttachTask.setListener(syncAttachListener);
							// The task takes its input from the constructor, so it is run with an
							// empty parameter array.
							syncAttachTask.execute(new TaskParams[0]);
						}
					} else {
						displayToast("当前没有连接至WiFi，无法下载附件哟 : (");
					}
				} else {
					if (syncAttachTask != null && syncAttachTask.getStatus() == AsyncTask.Status.RUNNING) {
						displayToast("目前正在下载！");
					} else {
						syncAttachTask = new SyncAttachTask(idb,attachToDownload);
						syncAttachTask.setListener(syncAttachListener);
						syncAttachTask.execute(new TaskParams[0]);
					}
				}
			} else {
				setNetworks();
			}
		}
	}
	
	private void setNetworks() {
		CustomDialog.showSetNetWorksDialog(mContext);
	}
	
	/**
	 * display alert message
	 * 
	 * @param message
	 */
	public void displayToast(String message) 
	{
		Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * Its completion posts message 90 so the handler adds rows for the images just downloaded.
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
	 * Stops both the task and the timer thread, frees the player and recycles the last decoded
	 * bitmap.
	 */
	@Override
	protected void onDestroy() {
		mTimerTask.cancel();
		mTimer.cancel();
		mMediaPlayer.release();
		if(bitmap != null) {
			bitmap.recycle();
		}
		super.onDestroy();
	}
	
	
	// 捕获安卓返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles the back key like the back button and consumes it by returning true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 当返回键按下时
			mTimerTask.cancel();
			mMediaPlayer.stop();
			mMediaPlayer.release();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 进度条处理
	 */
	private Timer mTimer;
	/**
	 * Runs on the Timer's own thread, which cannot touch views, so it posts message 99 to the main
	 * handler instead.
	 */
	TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			if (mMediaPlayer == null)
				return;
			if (mMediaPlayer.isPlaying() && isPlaying) {
				handler.sendEmptyMessage(99);
			}

		}
	};
		
	
	//add Audio filelayout
	private Agent agent = null;
	/**
	 * isExist picks the download button or the play controls. With showback true the row keeps the
	 * current viewIndex and is not put in the map, because reset has already set viewIndex to the
	 * row's existing key.
	 */
	private void addAudioAttachView(final Attachment attachment, boolean isExist, boolean showback) {
		final LinearLayout audioLayout = (LinearLayout) layoutInflater.inflate(R.layout.note_attachment_audio, null);
		audioLayout.setId(viewIndex);
		videoLayoutList.add(audioLayout);
		
		mainLayout.addView(audioLayout);
		if(!showback) {
			attachmentMap.put(audioLayout.getId(), attachment);		
			viewIndex ++;
		}
		
		audioCount ++;
		ImageView downloadImg = (ImageView) audioLayout.findViewById(R.id.download_img);
		LinearLayout playVideoLl = (LinearLayout) audioLayout.findViewById(R.id.play_video_ll);
		if(isExist) {
			downloadImg.setVisibility(View.GONE);
			playVideoLl.setVisibility(View.VISIBLE);
		} else {
			downloadImg.setVisibility(View.VISIBLE);
			playVideoLl.setVisibility(View.GONE);
		}
		
		// The download runs on a new thread after a two-second pause. Once it returns, message 91
		// lets handler2 rebuild the audio rows on the main thread.
		downloadImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(mContext, "开始下载录音文件", 1000).show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(2000);
							agent = new Agent();
							SyncAgent syncAgent = new SyncAgent(agent,idb);
							syncAgent.downloadAttachment(attachment);
							
							// Index of this row in positionList, or -1 if the lists have been
							// cleared since the row was built.
							int downloadWhich = positionList.indexOf(audioLayout.getId());
							
							Message msg = new Message();
							msg.what = 91;
							Bundle data = new Bundle();
                            data.putInt("audioId",downloadWhich);
                            msg.setData(data);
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
		
		final SeekBar progressBar = (SeekBar) audioLayout.findViewById(R.id.time_progress);
		progressBar.setOnSeekBarChangeListener(seekListener);
		// Appended in step with tvList and positionList below, which keeps the shared index
		// aligned.
		pbList.add(progressBar);
		
		final TextView startTimeTv = (TextView) audioLayout.findViewById(R.id.start_time_tv);
		tvList.add(startTimeTv);
		positionList.add(audioLayout.getId());
		final TextView endTimeTv = (TextView) audioLayout.findViewById(R.id.end_time_tv);
		final StringBuilder attachClientPath = new StringBuilder(Setting.ATTACHMENT_DIR_PATH);
		attachClientPath.append(attachment.note_id);
		Uri playUri = Uri.parse(attachClientPath+"/"+attachment.name);
		
		int time = 0;
		// Reads the duration with a throwaway player. If the file is absent, MediaPlayer.create
		// returns null, the exception is caught, time stays 0 and the text reads "00:00:00".
		try {
			MediaPlayer mplayer = MediaPlayer.create(mContext, playUri);
			time = mplayer.getDuration();
			mplayer.release();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		int nSecond = time / 1000;
		int nMinute = nSecond / 60;
		int nHour = nMinute / 60;
		nSecond = nSecond % 60;
		nMinute = nMinute % 60;
		
		endTimeTv.setText(String.format("%02d:%02d:%02d", nHour, nMinute, nSecond));
		
		final ImageView attach_audio_del_img = (ImageView) audioLayout.findViewById(R.id.attach_audio_del_img);
		final TextView attach_filename_tv = (TextView) audioLayout.findViewById(R.id.camera_layout_filename_tv);
		TextView attach_filesize_tv = (TextView) audioLayout.findViewById(R.id.camera_layout_filesize_tv);
		TextView attach_file_createtime_tv = (TextView) audioLayout.findViewById(R.id.camera_layout_filecreatetime_tv);
		attach_filesize_tv.setText(String.valueOf(attachment.size)+"KB");
		// Shows the time the row was built, not a date taken from the attachment.
		attach_file_createtime_tv.setText(Utils.formatter(new Date()));
		attach_filename_tv.setText(attachment.name);
		
		attach_audio_del_img.setVisibility(View.GONE);
		
		
		
		// Refused while any row is playing. The player goes reset, setDataSource, prepare, start,
		// which is the order MediaPlayer's state machine requires. On completion the row at
		// isPlayId returns to 00:00:00 and shows the play button again.
		attach_player_start_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isPlaying) {
					Toast.makeText(mContext, "正在播放中！", 1000).show();
					return;
				}
				isPlaying = true;
				isPlayId = positionList.indexOf(audioLayout.getId());
				attach_player_start_img.setVisibility(View.GONE);
				attach_player_stop_img.setVisibility(View.VISIBLE);
				try {
					mMediaPlayer.reset();
					mMediaPlayer.setDataSource(attachClientPath + "/" + attachment.name);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
			        {
			            public void onCompletion(MediaPlayer mp) 
			            {
			            	isPlaying = false;
							tvList.get(isPlayId).setText("00:00:00");
							pbList.get(isPlayId).setProgress(0);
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
			}
		});
		
		// Clears the playing row's time and bar, then sets isPlayId to DEFAULT_PLAY. The player is
		// reset only if it is still playing.
		attach_player_stop_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                isPlaying = false;
                tvList.get(isPlayId).setText("00:00:00");
				pbList.get(isPlayId).setProgress(0);
                
				isPlayId = DEFAULT_PLAY;
				attach_player_start_img.setVisibility(View.VISIBLE);
				attach_player_stop_img.setVisibility(View.GONE);
				
				if(mMediaPlayer.isPlaying()) {
					mMediaPlayer.reset();
				}
			}
		});
	}
	
	
	
	/**
	 * Only the seek bar of the playing row drives the player: touching pauses it, dragging seeks
	 * to the position in milliseconds, and releasing resumes it.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {   
	    @Override   
	    public void onStopTrackingTouch(SeekBar seekBar) {   
	    	if(isPlaying && seekBar == pbList.get(isPlayId)) {
	    	    mMediaPlayer.start();
	    	}
	    }   
	       
	    @Override   
	    public void onStartTrackingTouch(SeekBar seekBar) {   
	    	if(isPlaying && seekBar == pbList.get(isPlayId)) {
    	        mMediaPlayer.pause();
    	    }
	    }  
	       
	    @Override   
	    public void onProgressChanged(SeekBar seekBar, int progress,   
	      boolean fromUser) {  
	    	
	    	if(fromUser && isPlaying && seekBar == pbList.get(isPlayId)) {
	    		mMediaPlayer.seekTo(progress);
	    	}
	    }   
	}; 
	
	
	//add Imgvide filelayout
	private void addPhotoAttachView(final Attachment attachment, boolean showback)
	{
		LinearLayout photoLayout = (LinearLayout) layoutInflater.inflate(R.layout.note_attachment_img, null);
		photoLayout.setId(viewIndex);
		
		mainLayout.addView(photoLayout);
		if(!showback) {
			attachmentMap.put(photoLayout.getId(), attachment);		
			viewIndex ++;
		}
		
		imageCount ++;
		
		ImageView attach_photo_img = (ImageView) photoLayout.findViewById(R.id.attach_photo_img);
		BitmapFactory.Options opts=new BitmapFactory.Options();
		// Decodes a reduced thumbnail rather than the full image.
		opts.inSampleSize = 10;
		
		StringBuilder attachClientPath = new StringBuilder(Setting.ATTACHMENT_DIR_PATH);
		attachClientPath.append(attachment.note_id);
		// The field keeps only the latest decode, and that one is recycled in onDestroy.
		bitmap = ImageTools.getFinalImage(attachClientPath+"/"+attachment.name,opts);
		
		Drawable drawable = null;
		// Falls back to a stock failure image when the file cannot be decoded.
		if(bitmap == null) {
			drawable = this.getResources().getDrawable(R.drawable.download_img_fail);
		} else {
			 drawable = new BitmapDrawable(bitmap);
		}
		
		attach_photo_img.setImageDrawable(drawable);
		
		// On click, collects every image in the map as a local path together with its map key,
		// finds the clicked image's position in that list and opens the viewer for a result.
		// position is -1 if the clicked path is absent.
		attach_photo_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Attachment attach;
					filePath = new ArrayList<String>();
					indexList =  new ArrayList<Integer>();
					StringBuilder clientPath = new StringBuilder(Setting.ATTACHMENT_DIR_PATH);
					clientPath.append(noteIdStr);
						for(Integer key : attachmentMap.keySet()) {
							attach = attachmentMap.get(key);
							if(attach != null) {
								String attachname = attach.name;
								String attachType = attachname.substring(attachname.lastIndexOf(".")+1, attachname.length());
								// Every image row (jpg, png, gif) goes to the viewer. filePath and
								// indexList are built in step, which lets the viewer report deleted
								// images as map keys.
								if(attachType.equalsIgnoreCase("jpg") ||attachType.equalsIgnoreCase("png") || attachType.equalsIgnoreCase("gif")) {
									filePath.add(clientPath.toString()+"/"+attach.name);
									indexList.add(key);
								}
							}
						}
					
						for(int i = 0; i < filePath.size(); i++) {
							System.out.println("filePath->"+filePath.get(i));
						}
						position = filePath.indexOf(clientPath.toString()+"/"+attachment.name);
						System.out.println("position-->"+position);
				} catch(Exception e) {
				}
				
				if(filePath != null) {
					Intent intent = new Intent(AttachmentListAct.this, ShowImgAct.class);
					Bundle bundle = new Bundle();
					bundle.putStringArrayList("pathes", filePath);
					bundle.putInt("index", position);
					bundle.putIntegerArrayList("indexlist", indexList);
					bundle.putBoolean("attshow", true);
					intent.putExtras(bundle);
					startActivityForResult(intent,0);
				} else {
					Toast.makeText(AttachmentListAct.this, "请先保存后再查看图片", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageView attach_photo_del_img = (ImageView) photoLayout.findViewById(R.id.attach_photo_del_img);
		attach_photo_del_img.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Message msg = new Message();
		// Only result code 66 (images deleted in the viewer) is acted on; it is posted to the
		// handler together with the returned intent.
		switch(resultCode) {
		case 66:
			msg.what = 66;
			msg.obj = data;
			handler.sendMessage(msg);
			break;		
			}
		}
	
	//add Other filelayout
	private void addAttachView(Attachment attachment, boolean showback)
	{
		// Row for any type that is neither image nor audio: it shows name and size only, with no
		// click action, and gets its id from viewIndex like the other rows.
		LinearLayout attachView = (LinearLayout) layoutInflater.inflate(R.layout.note_attachment_other, null);
		attachView.setId(viewIndex);
		
		mainLayout.addView(attachView);
		
		if(!showback) {
			attachmentMap.put(attachView.getId(), attachment);
			viewIndex ++;
		}
		
		TextView attach_filename_tv = (TextView) attachView.findViewById(R.id.filename_tv);
		TextView attach_filesize_tv = (TextView) attachView.findViewById(R.id.filesize_tv);
		attach_filesize_tv.setText(String.valueOf(attachment.size)+"KB");
		attach_filename_tv.setText(attachment.name);
	}
}
