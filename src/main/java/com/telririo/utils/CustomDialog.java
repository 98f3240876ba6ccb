/*
 * Builds and shows the app's alert dialogs. Each button either sends a fixed message code to the
 * caller's handler or, in the network dialog, opens the system wireless settings. The two
 * call-record dialogs share one builder. It saves the chosen CALL_RECORD value before sending code
 * 90, and its cancel button sends 90 too.
 */
package com.telririo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

/**
 * 各界面共用的对话框；用户的选择以消息码发回调用者的 handler。
 */
public class CustomDialog {

	/**
	 * Wraps a message code in a click listener. The listener ignores which button was clicked, so
	 * the code alone tells the handler what the user chose.
	 */
	private static DialogInterface.OnClickListener send(final Handler handler, final int what) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				handler.sendEmptyMessage(what);
			}
		};
	}

	/** 退出编辑：保存 → 53，不保存 → 54 */
	public static void showCustomNoteQuit(Context context, Handler handler) {
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage("笔记已修改，是否保存？")
				.setPositiveButton("保存", send(handler, 53))
				.setNegativeButton("不保存", send(handler, 54)).create().show();
	}

	/** 体验用户不能使用此功能：注册 → 56，登录 → 57 */
	public static void tiyandialog(Context context, Handler handler) {
		new AlertDialog.Builder(context).setTitle("温馨提示")
				.setMessage("您现在是体验用户，注册或登录后才能使用此功能")
				.setPositiveButton("注册", send(handler, 56))
				.setNegativeButton("登录", send(handler, 57)).create().show();
	}

	/** 无网络：可打开系统的网络设置 */
	public static void showSetNetWorksDialog(final Context context) {
		new AlertDialog.Builder(context).setTitle("网络设置").setMessage("网络不可用，是否进行网络设置？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).create().show();
	}

	/** 打开通话录音：确定后写 CALL_RECORD=true；无论如何都发 90，让开关按设置重画 */
	public static void showRemindOpen(Context context, SharedPreferences pref, Handler handler) {
		showRemind(context, pref, handler, true, "打开通话录音后，录音时来电不会中断录音。", "打开");
	}

	/** 关闭通话录音：确定后写 CALL_RECORD=false，来电时自动停止并保存录音；之后发 90 */
	public static void showRemindClose(Context context, SharedPreferences pref, Handler handler) {
		showRemind(context, pref, handler, false, "关闭通话录音后，来电时将停止并保存正在进行的录音。", "关闭");
	}

	/**
	 * callRecord is the value stored when the user confirms; message and ok are the dialog body
	 * and the positive button's label.
	 */
	private static void showRemind(Context context, final SharedPreferences pref, final Handler handler,
			final boolean callRecord, String message, String ok) {
		// setCancelable(false) keeps back presses from closing this dialog, so one of its two
		// buttons must answer and 90 is sent either way.
		new AlertDialog.Builder(context).setTitle("温馨提示").setMessage(message).setCancelable(false)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The preference is written before 90 is sent, so the handler that redraws
						// the switch reads the new value.
						pref.edit().putBoolean("CALL_RECORD", callRecord).commit();
						handler.sendEmptyMessage(90);
					}
				}).setNegativeButton("取消", send(handler, 90)).create().show();
	}
}
