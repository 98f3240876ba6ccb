/*
 * Debounces calls: each StartTimer resets the start time and replaces a task polling every 20 ms,
 * and once more than 700 ms pass without another call the handler gets empty message 0 and the
 * task cancels itself.
 */
package com.telririo.android.handwrite;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class TimerUtils {
	private Timer mTimer;
	private MyTimerTask mTimerTask;
	private Handler mHandler;
	private long start = 0;
	private long end = 0;

	public TimerUtils(Handler handler) {
		this.mHandler = handler;
		this.mTimer = new Timer();
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			end = System.currentTimeMillis();
			if (end - start > 700) {
				mHandler.sendEmptyMessage(0);
				if (mTimerTask != null) {
					mTimerTask.cancel();
				}
			}
		}
	}

	public void StartTimer() {
		start = System.currentTimeMillis();
		if (mTimer != null) {
			if (mTimerTask != null) {
				mTimerTask.cancel();
			}
			this.mTimerTask = new MyTimerTask();
			mTimer.schedule(mTimerTask, 0, 20);
		}
	}
}
