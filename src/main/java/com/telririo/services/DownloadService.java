/*
 * Bound service that checks the server's version description and downloads the announced apk.
 * Clients first call isNewVersion through the binder, which fills the shared versionInfo map.
 * start then runs download on a new thread, using fileName and url from that map, so the check
 * must run first. The cancelled flag doubles as "no download running" and stops parallel
 * downloads. Progress and the final state appear in one notification that, on success, opens the
 * package installer.
 */
package com.telririo.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.telririo.android.R;
import com.telririo.data.Setting;
import com.telririo.data.WebApi;
import com.telririo.network.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 新版本服务：从服务器取版本信息 (versionInfo.xml)，下载新版本 apk，通知栏显示下载进度。
 */
public class DownloadService extends Service {
	private static final String CHANNEL_ID = "download";
	/**
	 * One fixed id is used for every update, so each notify replaces the same notification instead
	 * of stacking new ones.
	 */
	private static final int NOTIFICATION_ID = 2;

	/** versionInfo.xml 的字段 */
	public static enum versionInfoField {
		/**
		 * The constant names double as the XML tag names read from the server document and as the
		 * keys of versionInfo.
		 */
		versionCode, versionName, fileName, url, description
	}

	private DownloadBinder binder = new DownloadBinder();
	/**
	 * Starts true because nothing is downloading. start sets it to false, and download sets it
	 * back to true after success or an I/O failure.
	 */
	private volatile boolean cancelled = true; // 没有下载在进行
	private Map<String, Object> versionInfo = new HashMap<String, Object>();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class DownloadBinder extends Binder {
		public boolean isCancelled() {
			return cancelled;
		}

		/** 在后台下载版本信息里的 apk，已在下载时不再开始 */
		public void start() {
			// Testing and clearing the flag under the service lock lets only one of two concurrent
			// start calls launch a thread.
			synchronized (DownloadService.this) {
				if (!cancelled) {
					return;
				}
				cancelled = false;
			}
			new Thread() {
				@Override
				public void run() {
					download();
				}
			}.start();
		}

		/** 向服务器查询版本信息：0 有新版本，1 已是最新，-1 查询失败 */
		public int isNewVersion() {
			try {
				Element root = new HttpClient().get(WebApi.APKDOWNLOADURL + WebApi.APKVERSIONNAME)
						.asDocument().getDocumentElement();
				for (versionInfoField field : versionInfoField.values()) {
					// Only the first element with each tag is read. A missing tag leaves any value
					// from an earlier check in the map.
					Node node = root.getElementsByTagName(field.toString()).item(0);
					if (node != null) {
						versionInfo.put(field.toString(), node.getTextContent());
					}
				}
				// A missing or non-numeric versionCode throws and is reported as -1. For example,
				// server 12 against installed 11 gives 0, and 11 against 11 gives 1.
				int server = Integer.parseInt((String) versionInfo.get(versionInfoField.versionCode.toString()));
				int local = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				return server > local ? 0 : 1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		public Map<String, Object> getVersionInfo() {
			// Returns the live map that isNewVersion and download share, not a copy.
			return versionInfo;
		}
	}

	private void download() {
		String name = (String) versionInfo.get(versionInfoField.fileName.toString());
		File file = new File(Setting.DIR_PATH, name);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Creating a channel whose id already exists updates it instead of failing, so this can
		// run on every download.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
				NotificationManager.IMPORTANCE_LOW));
		RemoteViews views = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		views.setTextViewText(R.id.fileName, name);
		Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download).setCustomContentView(views)
				.setOngoing(true);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					(String) versionInfo.get(versionInfoField.url.toString())).openConnection();
			// Is -1 when the server sends no length; percent then stays 0 for the whole download.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len, done = 0, shown = -1;
			try {
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					done += len;
					// Multiplying by 100L widens to long, so done * 100 cannot overflow int on
					// large files. For example, 5,000,000 of 20,000,000 bytes gives 25.
					int percent = total > 0 ? (int) (done * 100L / total) : 0;
					// Posts only when the whole percent changes. That is at most 101 updates for a
					// known length, instead of one per 8 KB read.
					if (percent != shown) {
						shown = percent;
						views.setProgressBar(R.id.progress, 100, percent, false);
						views.setTextViewText(R.id.rate, percent + "%");
						nm.notify(NOTIFICATION_ID, builder.build());
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// 下载完成：点通知安装
			views.setTextViewText(R.id.rate, "下载完成，点击安装");
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			// Required because the activity is started from a service, not from an activity.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentIntent(
					PendingIntent.getActivity(this, 0, install, PendingIntent.FLAG_IMMUTABLE));
		} catch (IOException e) {
			e.printStackTrace();
			// Removes the partial file so a truncated apk is not left in the download directory.
			file.delete();
			views.setTextViewText(R.id.rate, "下载失败");
		}
		// The final notification becomes dismissible and clears itself when tapped.
		builder.setOngoing(false).setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
		// Written last, so isCancelled reports a running download until the final notification has
		// been posted.
		cancelled = true;
	}
}
