/*
 * Records microphone audio as soon as the screen opens. onCreate starts a one-second timer,
 * creates the record folder on external storage and starts a MediaRecorder writing AMR into a new
 * temp file there. Each timer tick passes through myHandler to the UI thread, which shows elapsed
 * time as hh:mm:ss and on the progress bar. Save stops the recorder and returns the file path with
 * result 14, and cancel stops it and deletes the file. onDestroy releases any recorder still held
 * and cancels the tick task.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordViewActivity extends Activity {

	public static final String LAUNCH_ACTION = "com.telririo.android.RECORDVIEWACTIVITY";
	public static final int RESULT_RECORD = 14;

	/*********** config variables **************/
	private final String SUB_PATH = "/telririo/record"; // 存放录音文件目录

	/**
	 * The launching intent is reused as the result intent, so its extras go back to the caller
	 * together with "record_path".
	 */
	private Intent intent = null;
	private MediaRecorder mediarecorder;// 录音
	/**
	 * Starts true, so the clock counts from the first tick in onCreate; save and cancel set it
	 * false to freeze the counter.
	 */
	private boolean isRecording = true; // 正在录音
	/**
	 * Set by setAutoRecord once the recorder is configured, and reset to null when that fails;
	 * null means there is nothing to save or stop.
	 */
	File recordFile = null;
	File sdcardPath = null;
	String Tempfile = "Record_temp_";
	private TextView startTimeTv;
	private ProgressBar timeBar;
	private ProgressBar flashingImg;
	private Button recordBtn;
	private Button pauseBtn;
	private Button saveBtn;
	private Button cancelBtn;
	private Timer mTimer;
	String fileName = "";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		intent = getIntent();
		mTimer = new Timer();
		// The first tick runs at once, then one runs every 1000 ms on the timer's own thread.
		mTimer.schedule(mTimerTask, 0, 1000);
		// getSDPath returns an empty string when no card is mounted, which leaves SUB_PATH on its
		// own as the folder path; the screen is already finishing in that case.
		fileName = getSDPath() + SUB_PATH;
		sdcardPath = new File(fileName);
		if (!sdcardPath.exists()) {
			sdcardPath.mkdirs();
		}
		// setAutoRecord hides buttons found by initWidget, and setListener binds the save and
		// cancel buttons found there, so initWidget must run first.
		initWidget();
		setAutoRecord();
		setListener();
	}

	private void initWidget() {
		saveBtn = (Button) findViewById(R.id.btn1);
		cancelBtn = (Button) findViewById(R.id.btn2);
		recordBtn = (Button) findViewById(R.id.record_btn);
		pauseBtn = (Button) findViewById(R.id.pause_btn);
		startTimeTv = (TextView) findViewById(R.id.start_time_tv);
		flashingImg = (ProgressBar) findViewById(R.id.flashing_img);
		timeBar = (ProgressBar) findViewById(R.id.time_progress);
	}

	/**
	 * Recording starts at once with no user action, so the record and pause buttons are hidden.
	 * Each run gets a uniquely named temp file. After an IOException there is no recording: the
	 * temp file goes, and save and cancel find nothing to stop (onDestroy releases the recorder).
	 */
	private void setAutoRecord() {
		recordBtn.setVisibility(View.GONE);
		pauseBtn.setVisibility(View.GONE);
		try {
			isRecording = true;
			recordFile = File.createTempFile(Tempfile, ".amr", sdcardPath);
			mediarecorder = new MediaRecorder();

			// 设置录音声源为MIC
			mediarecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 设置输出格式
			mediarecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			// 设置编码格式
			mediarecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 设置输出音频文件名
			mediarecorder.setOutputFile(recordFile.getAbsolutePath());
			mediarecorder.prepare();

			mediarecorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			if (recordFile != null)
				recordFile.delete();
			recordFile = null;
		}
	}

	private void setListener() {
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stopping before release finishes the file, so the "record_path" returned with
				// result 14 (the key the editors read) names a complete recording.
				if (recordFile != null) {
					if (mediarecorder != null) {
						mediarecorder.stop();
						mediarecorder.release();
						mediarecorder = null;
					}
					isRecording = false;
				
					String recordPath = recordFile.getPath();
					Bundle bundle = new Bundle();
					bundle.putString("record_path", recordPath);
					intent.putExtras(bundle);
					RecordViewActivity.this.setResult(
							RecordViewActivity.RESULT_RECORD, intent);
					RecordViewActivity.this.finish();
				}
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// With no recording, cancel simply closes the screen; otherwise the recorder is
				// stopped and released before the partial file is deleted.
				if (recordFile != null) {
					if (mediarecorder != null) {
						mediarecorder.stop();
						mediarecorder.release();
						mediarecorder = null;
					}
					if (recordFile.exists()) {
						recordFile.delete();
					}
					isRecording = false;
				}
				RecordViewActivity.this.finish();
			}
		});
	}

	/** 设置录音状态 */
	@SuppressWarnings("unused")
	private void setRecordStop() {
		try {
			if (recordBtn.getVisibility() == View.GONE) {
				recordBtn.setVisibility(View.VISIBLE);
				pauseBtn.setVisibility(View.GONE);
				isRecording = false;
				flashingImg.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.i("eeeee", e.getMessage());
		}

	}

	/** 获得SD卡路径 **/
	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录 
		} else {
			Toast.makeText(RecordViewActivity.this, "没有SD卡", 1000).show();
			RecordViewActivity.this.finish();
		}
		// sdDir stays null only when no card is mounted.
		return sdDir == null ? "" : sdDir.toString();
	}

	protected void onDestroy() {
		super.onDestroy();
		// Save and cancel set mediarecorder to null after releasing it, so this releases only a
		// recorder left running when the screen closes some other way.
		if (mediarecorder != null)
			mediarecorder.release();
		// Stops any further ticks from being posted to myHandler.
		mTimerTask.cancel();
	}

	class Fileter implements FilenameFilter {
		public boolean accept(File dir, String filename) {
			return filename.equals(".amr");
		}
	}

	int recordSeconds = 0;
	/**
	 * recordSeconds counts elapsed seconds only while isRecording is true.
	 */
	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (isRecording) {
				myHandler.sendEmptyMessage(0);
				recordSeconds++;
			}
		}
	};
	/**
	 * Created with the activity, so it runs on the UI thread and may update the progress bar and
	 * time text that the timer thread cannot touch.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			timeBar.setProgress(recordSeconds);
			int hour,minute,second;
			// Splits recordSeconds into hours, minutes and seconds, so 3725 shows 01:02:05.
			minute = recordSeconds/60;
			hour = minute/60;
			second = recordSeconds%60;
			minute = minute%60;
			
			startTimeTv.setText(String.format("%02d:%02d:%02d",hour,minute,second));
			System.out.println(recordSeconds);
		}

	};
}
