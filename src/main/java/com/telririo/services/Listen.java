/*
 * Service that watches for the user leaving the app while it is in use. onStart registers a
 * screen-off receiver that opens the ConfirmPassword screen. It also starts a thread that checks
 * the top task every 800 ms. When another package comes to the front, the thread starts the Lock
 * service, unregisters the receiver and ends. The isStop flag, set by stop() from onDestroy, ends
 * the loop on its next pass.
 */
package com.telririo.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.telririo.utils.InfoConstants;

import java.util.List;

public class Listen extends Service {
	private String packageName;
	private ActivityManager activityManager;
	private List<ActivityManager.RunningTaskInfo> mRunningTasks;
	private boolean isStop = false;
	Thread thread;
	private BroadcastReceiver receiver = null;

	@Override
	public void onCreate() {
		// Get an instance of the Activity Manager
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageName = this.getPackageName();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);

		super.onDestroy();
		stop();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The receiver is kept in a field so that onDestroy or the polling thread can unregister
		// it; each onStart replaces it with a new one.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String actionString = intent.getAction();
				if (Intent.ACTION_SCREEN_OFF.equals(actionString)) {
					System.out.println("屏幕锁启动");
					Intent confirmIntent = new Intent();
					confirmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					confirmIntent.setClassName("com.telririo.android", "com.telririo.android.ConfirmPassword");
					startActivity(confirmIntent);
				}
			}
		};
		registerReceiver(receiver, filter);

		thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					if (isStop) {
						break;
					} else {
						mRunningTasks = activityManager.getRunningTasks(1);
						System.out.println("gg");
						System.out.println(mRunningTasks.get(0).topActivity.getPackageName());
						// Polling goes on while the top package is this app, the camera package or
						// the system "android" package, or while InfoConstants.pick is set; any
						// other package ends the loop.
						if (!(packageName.equals(mRunningTasks.get(0).topActivity.getPackageName())
								|| mRunningTasks.get(0).topActivity.getPackageName().equals("com.android.camera")
								|| mRunningTasks.get(0).topActivity.getPackageName().equals("android") || InfoConstants.pick)) {
							// another app came to the front: hand over to the lock service
							Intent intent = new Intent(Listen.this, Lock.class);
							startService(intent);
							// Setting receiver to null afterwards keeps onDestroy from
							// unregistering it a second time.
							unregisterReceiver(receiver);
							receiver = null;
							break;
						}
						// The thread waits 800 ms between checks; an interrupt is swallowed and
						// polling resumes.
						try {
							Thread.sleep(800);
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

	public void stop() {
		isStop = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
