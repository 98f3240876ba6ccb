/*
 * Reports a finished sync in the status bar using the counters in InfoConstants. notificInfo tells
 * whether anything moved. showNotification is gated on the flag the caller stored and builds its
 * text from the same four counters. Every notice uses one id, so a new result replaces the
 * previous one.
 */
package com.telririo.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.telririo.android.R;

/**
 * 同步结束后在通知栏报告本次同步的结果。
 */
public class NotificationUtils {
	private static final String CHANNEL_ID = "sync";
	private static final int NOTIFICATION_ID = 1;
	private Context context;

	public NotificationUtils(Context context) {
		this.context = context;
	}

	/** 本次同步是否有笔记或文件上下载 */
	public boolean notificInfo() {
		return InfoConstants.syncDownloadNoteCount + InfoConstants.syncDownloadFileCount
				+ InfoConstants.syncUploadNoteCount + InfoConstants.syncUploadFileCount > 0;
	}

	/** 调用前由调用者把 notificInfo() 的结果存入 InfoConstants.ifThereIsNotification */
	public void showNotification() {
		if (!InfoConstants.ifThereIsNotification) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists leaves it in place, so this can run on every
		// sync.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "同步",
				NotificationManager.IMPORTANCE_DEFAULT));
		String text = "更新了" + InfoConstants.syncDownloadNoteCount + "篇笔记及"
				+ InfoConstants.syncDownloadFileCount + "个文件，上传了"
				+ InfoConstants.syncUploadNoteCount + "篇笔记及"
				+ InfoConstants.syncUploadFileCount + "个文件";
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(context.getString(R.string.app_name) + " 同步完成")
				.setContentText(text)
				.setAutoCancel(true)
				.build();
		nm.notify(NOTIFICATION_ID, notification);
	}
}
