/*
 * Guards the app behind a four-digit code stored in the "password" preferences under keys p1 to
 * p4. Each box's watcher moves focus to the next box and shows its dot, and filling the fourth box
 * compares all four boxes against the saved digits. A match hides the keyboard and closes the
 * screen. A mismatch shows the tries left and vibrates, then a Timer and the Handler clear the
 * boxes 300 ms later. Once the counter reaches zero, the next wrong entry wipes the stored login,
 * stops the Listen and Lock services and opens the login screen in a fresh task.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.services.Listen;
import com.telririo.services.Lock;

import java.util.Timer;
import java.util.TimerTask;

public class ConfirmPassword extends Activity {
	private EditText digit1;
	private EditText digit2;
	private EditText digit3;
	private EditText digit4;

	private String savedDigit1;
	private String savedDigit2;
	private String savedDigit3;
	private String savedDigit4;

	private ImageView indicator1;
	private ImageView indicator2;
	private ImageView indicator3;
	private ImageView indicator4;

	private Intent listenIntent = null;
	private Intent lockIntent = null;
	private telriRioApplication iApp;
	private SharedPreferences iPre;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK://屏蔽返回键
			return true;
		// The delete key is only logged and then handled normally.
		case KeyEvent.KEYCODE_DEL:
			System.out.println("dde");
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.confirmpassword);
		// 获得保存密码
		SharedPreferences sharedPreferences = getSharedPreferences("password",
				MODE_PRIVATE);
		savedDigit1 = sharedPreferences.getString("p1", "");
		savedDigit2 = sharedPreferences.getString("p2", "");
		savedDigit3 = sharedPreferences.getString("p3", "");
		savedDigit4 = sharedPreferences.getString("p4", "");
		init();
		// This one-off task opens the soft keyboard 300 ms after creation; the same timer field is
		// reused later for the delayed clear, and onDestroy cancels it.
		controlerTimer = new Timer();
		totalTimeTask = new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// 弹出软键盘
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};
		controlerTimer.schedule(totalTimeTask, 300);
		iApp = (telriRioApplication) getApplicationContext();
		iApp.setMainAct(this);
		iPre = telriRioApplication.iPref;
		listenIntent = new Intent(this, Listen.class);
		lockIntent = new Intent(this, Lock.class);
		textView.setText("请输入四位数密码");
		textView.setTextColor(Color.WHITE);

		// These calls chain the boxes: text in box 1 focuses box 2 and shows dot 1, and so on
		// until box 3 focuses box 4.
		digit1.addTextChangedListener(new Textchanged(digit2, indicator1));
		digit2.addTextChangedListener(new Textchanged(digit3, indicator2));
		digit3.addTextChangedListener(new Textchanged(digit4, indicator3));
		digit4.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// This watcher also runs when the handler clears digit4; in that case the comparison
			// fails, focus goes back to digit1, and the length check below stops the warning and
			// the timer from repeating.
			public void afterTextChanged(Editable s) {
				indicator4.setVisibility(View.VISIBLE);
				if (savedDigit1.equals(digit1.getText().toString())
						&& savedDigit2.equals(digit2.getText().toString())
						&& savedDigit3.equals(digit3.getText().toString())
						&& savedDigit4.equals(digit4.getText().toString())) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					finish();
				} else {
					digit1.requestFocus();
					digit1.setCursorVisible(false);
					System.out.println("密码错误");
					// Only a filled fourth box counts as an attempt, because clearing it later
					// fires this watcher with length 0.
					if (digit4.getText().length() == 1) {
						// The count is read before the handler decrements it, so wrong tries show
						// 3, 2, 1 and then 0, and that fourth wrong try logs out.
						textView.setText("密码输入错误,注销前您还有" + times + "次尝试机会");
						textView.setTextColor(Color.RED);
						vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
						vibrator.vibrate(new long[] { 100, 700, 0, 0 }, -1);
						// 延时清空输入 (上一个计时器的线程先结束)
						controlerTimer.cancel();
						controlerTimer = new Timer();
						totalTimeTask = new TimerTask() {
							@Override
							public void run() {
								// The clear is posted to the Handler because the TimerTask runs on
								// the timer's own thread, not on the main thread.
								handler.sendEmptyMessage(1);
							}
						};
						controlerTimer.schedule(totalTimeTask, 300);
					}
				}
			}
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		controlerTimer.cancel();
		super.onDestroy();
	}

	private void init() {
		digit1 = (EditText) findViewById(R.id.p1);
		digit1.requestFocus();
		digit1.setCursorVisible(false);
		digit2 = (EditText) findViewById(R.id.p2);
		digit3 = (EditText) findViewById(R.id.p3);
		digit4 = (EditText) findViewById(R.id.p4);
		indicator1 = (ImageView) findViewById(R.id.p1_img);
		indicator2 = (ImageView) findViewById(R.id.p2_img);
		indicator3 = (ImageView) findViewById(R.id.p3_img);
		indicator4 = (ImageView) findViewById(R.id.p4_img);
		textView = (TextView) findViewById(R.id.info);
	}

	/**
	 * This watcher serves boxes 1 to 3: any edit moves focus to the next box, hides its cursor and
	 * shows this box's dot.
	 */
	class Textchanged implements TextWatcher {
		EditText pEditText;
		ImageView imageView;

		public Textchanged(EditText pEditText, ImageView imageView) {
			this.pEditText = pEditText;
			this.imageView = imageView;
		}

		public void afterTextChanged(Editable s) {
			pEditText.requestFocus();
			pEditText.setCursorVisible(false);
			imageView.setVisibility(View.VISIBLE);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each setText fires the box watchers, which move focus and show dots, and
				// digit4's watcher ends by focusing digit1 again.
				digit1.setText("");
				digit2.setText("");
				digit3.setText("");
				digit4.setText("");
				// The dots are hidden after the texts are cleared, because those watchers have
				// just made them visible.
				indicator1.setVisibility(View.INVISIBLE);
				indicator2.setVisibility(View.INVISIBLE);
				indicator3.setVisibility(View.INVISIBLE);
				indicator4.setVisibility(View.INVISIBLE);
				// This branch is reached on the fourth failure, once times has counted down from 3
				// to 0.
				if (times == 0) {
					// Clears the saved credentials and resets the sync and screen-lock flags in
					// the application-wide preferences.
					Editor editor = iPre.edit();
					editor.putString("username", null);
					editor.putString("password", null);
					editor.putBoolean("SNYC_TYPE_LOGIN", false);
					editor.putBoolean("SNYC_TYPE_AUTO", false);
					editor.putBoolean("SNYC_TYPE_WIFE", true);
					editor.putBoolean("SRCEEN_LOCK", false);
					editor.commit();
					// 注销并返回登录
					Intent intent = new Intent();
					intent.setClass(ConfirmPassword.this, LoginActivity.class);
					// NEW_TASK combined with CLEAR_TASK removes every activity beneath the login
					// screen from the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					stopService(listenIntent);
					stopService(lockIntent);
					finish();
				}
				times--;
				break;
			}
			super.handleMessage(msg);
		}
	};
	private TextView textView = null;

	/**
	 * This counts the tries left before logout, and the handler decrements it after each cleared
	 * attempt.
	 */
	private int times = 3;// 重试次数
	private TimerTask totalTimeTask = null;
	private Timer controlerTimer = null;
	private Vibrator vibrator;
}
