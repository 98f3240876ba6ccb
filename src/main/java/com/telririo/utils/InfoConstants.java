/*
 * Keeps app-wide mutable state in public static fields that screens and sync code read and write
 * directly, without locking: login and navigation flags, list position and order, and the counts
 * and times of the last sync.
 */
package com.telririo.utils;

import com.tencent.weibo.oauthv2.OAuthV2;

import java.util.Date;

/**
 * 全局状态。
 */
public class InfoConstants {
	/** true：正式账户；false：体验用户 */
	public static boolean LoginState = true;
	/** 本应用自己的子界面正在启动时为 false */
	public static boolean isJump = false;
	/** 正在使用外部的相机或相册 */
	public static boolean pick = false;
	public static boolean notetohandwrite = false;
	/** 体验用户注册 */
	public static boolean iftiyanzhuce = false;
	public static boolean ifThereIsNotification = false;

	/** 笔记排序：1 按创建时间，2 按更新时间 */
	public static int whichOrder = 1;
	public static int firstItemIndex = 0;
	public static int noteListPosition = 0;

	/**
	 * NotificationUtils sums these four counts to decide whether a sync notice is needed.
	 */
	public static int syncDownloadNoteCount = 0;
	public static int syncDownloadFileCount = 0;
	public static int syncUploadNoteCount = 0;
	public static int syncUploadFileCount = 0;
	public static Date syncStartTime;
	public static Date syncDownloadTime;
	public static Date syncUploadTime;
	public static String syncLogContent = "";

	public static OAuthV2 oAuth;
}
