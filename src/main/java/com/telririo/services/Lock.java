/*
 * Service that waits for the user to come back to this app after Listen hands over. onStart
 * launches a thread that checks the top task each second. When this app's package is on top again,
 * the thread restarts Listen, brings up ConfirmPassword and exits. stop(), called from onDestroy,
 * sets isStop and interrupts the thread, which ends at its next check.
 */
package com.telririo.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class Lock extends Service {

	private ActivityManager activityManager;
	private String className;
	private ArrayList<String> aryRunningClass;
	private boolean isStop = false;
	private String packageName;
	private String packageString;
	private List<ActivityManager.RunningTaskInfo> mRunningTasks;
	Thread thread;

	@Override
	public void onCreate() {
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageName = this.getPackageName();
		className = new String();
		aryRunningClass = new ArrayList<String>();
		System.out.println("cc");

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		stop();
		super.onDestroy();
	}

	/**
	 * Sets the flag, then interrupts the thread's sleep if onStart started it and it is still
	 * alive.
	 */
	public void stop() {
		isStop = true;
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					if (isStop) {
						break;
					} else {
						// Only the single most recent task is requested; the package of its top
						// activity decides whether the user is back.
						mRunningTasks = activityManager.getRunningTasks(1);
						System.out.println(mRunningTasks.get(0).topActivity.getPackageName());
						if (packageName.equals(mRunningTasks.get(0).topActivity.getPackageName())) {
							// back in this app: ask for the password again
							Intent intent = new Intent(Lock.this, Listen.class);
							// Listen is started before the password screen, so watching for the
							// next departure resumes right away.
							startService(intent);
							Intent confirmIntent = new Intent();
							confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							confirmIntent.setClassName("com.telririo.android", "com.telririo.android.ConfirmPassword");
							startActivity(confirmIntent);
							break;
						}
						try {
							// An interrupt from stop() lands here; the exception is swallowed and
							// the loop sees isStop on its next pass.
							Thread.sleep(1000);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				}

			}
		});

		thread.start();
		super.onStart(intent, startId);
	}
}
