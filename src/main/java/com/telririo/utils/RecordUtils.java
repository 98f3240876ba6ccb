/*
 * Tracks a recording session and shows its elapsed time in a text view as hh:mm:ss. The
 * constructor starts a one-second timer and creates the recording directory under external
 * storage. startRecord sets the target file path and the shared static isRecording flag, and the
 * timer counts seconds and posts a message to the handler only while that flag is true. The
 * handler then redraws the label on its own thread. saveRecord and cancelRecord clear the flag and
 * release any MediaRecorder held, while the static recordChat and stopRecord drive an
 * ExtAudioRecorder directly and share the same flag.
 */
package com.telririo.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Timer;
import java.util.TimerTask;

public class RecordUtils {
	private MediaRecorder mediarecorder;
	private final String SUB_PATH = "/telririo/record";
	/**
	 * Static, so it is shared by every instance and by the static stopRecord; the timer task reads
	 * it on each tick.
	 */
	public static boolean isRecording = false;
	public static String Tempfile = "Record_temp_";
	public static String fileName = "";
	public static String recordFileName = "";

	File recordFile = null;
	File sdcardPath = null;
	int recordSeconds = 0;
	private TextView startTimeTv;

	/**
	 * 
	 * @param startTimeTv
	 *            显示录音时长的控件
	 * @param myContext
	 *            上下文对象用于控制finish()
	 */
	public RecordUtils(TextView startTimeTv, Context myContext) {
		this.startTimeTv = startTimeTv;
		// Must be set before getSDPath below, which uses it to show a toast and finish the
		// activity when storage is not mounted.
		this.myContext = myContext;
		this.startTimeTv.setText("00:00:00");
		mTimer = new Timer();
		// Ticks at once and then each second, but counts only while isRecording is true, so the
		// label stays at zero until startRecord.
		mTimer.schedule(mTimerTask, 0, 1000);
		// When no storage is mounted getSDPath returns an empty string, so this becomes the bare
		// SUB_PATH.
		fileName = getSDPath() + SUB_PATH;
		sdcardPath = new File(fileName);
		if (!sdcardPath.exists()) {
			sdcardPath.mkdirs();
		}
	}

	/**
	 * 开始录音, 在这里完成开始录音的准备工作
	 */
	public void startRecord() {
		try {
			isRecording = true;
			// The name is always the fixed Tempfile prefix plus .wav, so each recording reuses the
			// same path.
			recordFile = new File(sdcardPath, Tempfile + ".wav");
			recordFileName = recordFile.getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存录音,从录音状态转为保存状态
	 * 
	 * @return 返回保存后文件的地址
	 */
	public String saveRecord() {
		if (recordFile != null) {
			// A path is returned only after startRecord has set recordFile; otherwise the method
			// falls through to the empty string.
			String recordFileName = recordFile.getPath();
			if (mediarecorder != null) {
				mediarecorder.stop();
				mediarecorder.release();
				mediarecorder = null;
			}
			isRecording = false;
			return recordFileName;
		}
		return "";

	}

	/**
	 * 获取sdcard的本地路径
	 * 
	 * @return sdcard的文件系统路径
	 */
	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取根目录
		} else {
			// myContext must be an Activity on this branch, since it is cast in order to finish
			// it.
			Toast.makeText(myContext, "没有SD卡", 1000).show();
			((Activity) myContext).finish();
		}
		return sdDir == null ? "" : sdDir.toString();
	}

	/**
	 * 取消本次录音,释放资源
	 */
	public void cancelRecord() {
		isRecording = false;
		if (mediarecorder != null)
			mediarecorder.release();
		// A cancelled TimerTask cannot be scheduled again, so the elapsed count stops for good on
		// this instance.
		mTimerTask.cancel();
	}

	/**
	 * 用传入的extAudioRecorder开始录音到savePath + fileName
	 * 
	 * @return 录音文件
	 */
	public static File recordChat(ExtAudioRecorder extAudioRecorder,
			String savePath, String fileName) {
		File f = new File(savePath);
		// list() returns null when the path is missing or is not a directory, and in that case the
		// folder is created.
		if (f.list() == null) {// 如果文件夹不存在就建立相应的文件夹
			f.mkdirs();
		}
		// savePath and fileName are joined with no separator, so savePath should end with one.
		File file = new File(savePath + fileName);
		extAudioRecorder.setOutputFile(savePath + fileName);
		extAudioRecorder.prepare();
		extAudioRecorder.start();
		return file;
	}

	/**
	 * 停止录音+释放资源
	 * 
	 * @param extAudioRecorder
	 */
	public static void stopRecord(ExtAudioRecorder extAudioRecorder) {
		extAudioRecorder.stop();
		extAudioRecorder.release();
		isRecording = false;
	}

	/**
	 * 用于做录音计时的timer
	 */
	private Timer mTimer;
	/**
	 * 计时器的timetask 一个计时器服务
	 */
	private TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (isRecording) {
				// The timer thread should not touch the view, so it posts to the handler instead.
				myHandler.sendEmptyMessage(0);
				recordSeconds++;
			}
		}
	};

	// 计时器使用的handler
	private Handler myHandler = new Handler() {
		// Built with no looper argument, so it runs on the thread that created this object, which
		// must have a Looper.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// For 3725 seconds: minutes is 62, hours 1, seconds 5, and minutes then becomes 2,
			// shown as 01:02:05.
			int minutes = recordSeconds / 60;
			int hours = minutes / 60;
			int seconds = recordSeconds % 60;
			minutes = minutes % 60;
			startTimeTv.setText(String.format("%02d:%02d:%02d", hours, minutes,
					seconds));
			System.out.println(recordSeconds);
		}
	};
	public Context myContext = null;

	class Fileter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			return filename.equals(".amr");
		}

	}
}
