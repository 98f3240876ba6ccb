/*
 * A four-digit PIN screen with two modes, picked by the "which" intent extra: "set" records a new
 * PIN typed twice, and "cancle" checks a typed PIN against the stored one. Each digit goes into a
 * one-character field, and watchers move focus forward and show a dot per digit. The watcher on
 * the last field decides the outcome. Pauses run 300 ms later on a Timer whose task posts a code
 * to the handler, which resets the views. The PIN is kept as strings p1 to p4 in the "password"
 * preferences.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.services.Listen;
import com.telririo.services.Lock;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenLock extends Activity {

	/**
	 * Fields 1 to 3 and either 4 or 5 hold the digits; field 5 replaces field 4 during the second
	 * entry of set mode.
	 */
	private EditText pinEdit1, pinEdit2, pinEdit3, pinEdit4, pinEdit5;// pin输入框
	private ImageView pinIndicator1, pinIndicator2, pinIndicator3,
			pinIndicator4;// 四个小点
	/**
	 * Set only by p5Listener from the second entry, with the fourth digit taken from pinEdit5.
	 */
	private String enteredPin1, enteredPin2, enteredPin3, enteredPin4;// 输入的pin
	/**
	 * Loaded only in cancel mode; a missing key reads as an empty string.
	 */
	private String savedPin1, savedPin2, savedPin3, savedPin4;// 存储的pin
	private TimerTask totalTimeTask = null;
	/**
	 * Replaced rather than reused whenever a new delayed step is needed, because a cancelled Timer
	 * cannot schedule again.
	 */
	private Timer controlerTimer = null;
	private RelativeLayout relativeLayout = null;
	/**
	 * True in set mode and false in cancel mode; it only selects the result code returned on Back.
	 */
	private boolean  whichactivity = false;
	private int flag = 0;
	private TextView textView = null;
	private Intent listenIntent = null;
	private Intent lockIntent = null;
	/**
	 * Kept so that case 2 of the handler can detach exactly this watcher from pinEdit5.
	 */
	private TextWatcher p5Watcher = null;// 第二次输入的监听, 每次只挂一个

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back sets result 77 in set mode and 66 in cancel mode, then falls through to the default
		// break, so the superclass still handles the key with the result already set.
		case KeyEvent.KEYCODE_BACK:
			if (whichactivity) {
				setResult(77);

			} else {

				setResult(66);
			}
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a pending task from posting to the handler after the views are
		// gone.
		controlerTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenlock);
		init();
		String which = this.getIntent().getStringExtra("which");
		listenIntent = new Intent(ScreenLock.this,
				Listen.class);
		lockIntent = new Intent(ScreenLock.this, Lock.class);

		controlerTimer = new Timer();
		// Toggles the soft keyboard once, 300 ms after creation, from the timer's thread.
		totalTimeTask = new TimerTask() {
			public void run() {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};
		controlerTimer.schedule(totalTimeTask, 300);
		if (which.equals("cancle")) {
			
			textView.setText("请输入四位数密码");
			textView.setTextColor(Color.WHITE);
			whichactivity = false;
			SharedPreferences sharedPreferences = getSharedPreferences(
					"password", MODE_PRIVATE);
			// Each stored digit is compared with exact string equality against the field text in
			// the pinEdit4 watcher below.
			savedPin1 = sharedPreferences.getString("p1", "");
			savedPin2 = sharedPreferences.getString("p2", "");
			savedPin3 = sharedPreferences.getString("p3", "");
			savedPin4 = sharedPreferences.getString("p4", "");
			init();

			// Each Textchanged sends focus to the next field and shows the dot of the field just
			// edited.
			pinEdit1.addTextChangedListener(new Textchanged(pinEdit2,
					pinIndicator1));
			pinEdit2.addTextChangedListener(new Textchanged(pinEdit3,
					pinIndicator2));
			pinEdit3.addTextChangedListener(new Textchanged(pinEdit4,
					pinIndicator3));
			pinEdit4.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
					pinIndicator4.setVisibility(View.VISIBLE);
					// The check runs on every change to field 4, including the clearing done by
					// handler case 3; an empty field 4 fails the match, but its length is 0, so no
					// new reset is scheduled.
					if (savedPin1.equals(pinEdit1.getText().toString())
							&& savedPin2.equals(pinEdit2.getText().toString())
							&& savedPin3.equals(pinEdit3.getText().toString())
							&& savedPin4.equals(pinEdit4.getText().toString())) {
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(
										getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
						stopService(listenIntent);
						stopService(lockIntent);
						ScreenLock.this.finish();
					} else {
						textView.setText("密码输入错误");
						textView.setTextColor(Color.RED);
						pinEdit1.requestFocus();
						pinEdit1.setCursorVisible(false);
						// Only a freshly typed fourth digit schedules the reset; the 300 ms delay
						// leaves the red message and four dots visible before case 3 clears them.
						if(pinEdit4.getText().length() == 1){
							controlerTimer.cancel();
							controlerTimer = new Timer();
							totalTimeTask = new TimerTask() {
								public void run() {
									handler.sendEmptyMessage(3);
								}
							};
							controlerTimer.schedule(totalTimeTask, 300);
						}
					}

				}

			});

		}
		if (which.equals("set")) {
			textView.setText("请设置四位数密码");
			textView.setTextColor(Color.WHITE);
			whichactivity = true;
			pinEdit1.addTextChangedListener(new Textchanged(pinEdit2,
					pinIndicator1));
			pinEdit2.addTextChangedListener(new Textchanged(pinEdit3,
					pinIndicator2));
			pinEdit3.addTextChangedListener(new Textchanged(pinEdit4,
					pinIndicator3));
			// p4Listener handles the first entry; the second entry is wired later by handler case
			// 1.
			pinEdit4.addTextChangedListener(new p4Listener());
		}

	}

	/**
	 * Built on the main thread, so Timer tasks, which run on a background thread, post codes here
	 * instead of touching views: 1 starts the second entry, 2 restarts after a mismatch, and 3
	 * clears a wrong PIN.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pinEdit1.setText("");
				pinEdit2.setText("");
				pinEdit3.setText("");
				pinEdit4.setText("");
				// Dots are hidden after the fields are cleared, because each clearing setText runs
				// the Textchanged watchers again and makes the dots visible.
				pinIndicator1.setVisibility(View.INVISIBLE);
				pinIndicator2.setVisibility(View.INVISIBLE);
				pinIndicator3.setVisibility(View.INVISIBLE);
				pinIndicator4.setVisibility(View.INVISIBLE);
				pinEdit1.setEnabled(true);
				pinEdit2.setEnabled(true);
				pinEdit3.setEnabled(true);
				pinEdit1.requestFocus();
				pinEdit1.setCursorVisible(false);
				textView.setText("请再次输入四位数密码");
				textView.setTextColor(Color.WHITE);
				pinEdit5 = (EditText) findViewById(R.id.p5);
				pinEdit4.setVisibility(View.INVISIBLE);
				// Field 4 still holds p4Listener, so typing now goes to field 5; clearing field 4
				// above left it empty and p4Listener ignored that.
				pinEdit5.setVisibility(View.VISIBLE);
				pinEdit5.addTextChangedListener(p5Watcher = new p5Listener());
				// Field 3 already has a watcher pointing at field 4; this one is added later and
				// runs after it, so its focus request to field 5 is the one that takes effect.
				pinEdit3.addTextChangedListener(new Textchanged(pinEdit5,
						pinIndicator3));
				break;

			case 2:
				pinEdit1.setText("");
				pinEdit2.setText("");
				pinEdit3.setText("");
				// Field 5 is cleared while p5Listener is still attached; the empty text fails the
				// comparison, its length is 0, and nothing more happens.
				pinEdit5.setText("");
				pinIndicator1.setVisibility(View.INVISIBLE);
				pinIndicator2.setVisibility(View.INVISIBLE);
				pinIndicator3.setVisibility(View.INVISIBLE);
				pinIndicator4.setVisibility(View.INVISIBLE);
				pinEdit1.setEnabled(true);
				pinEdit2.setEnabled(true);
				pinEdit3.setEnabled(true);
				textView.setText("两次输入不一致，请重新设置");
				textView.setTextColor(Color.WHITE);
				pinEdit4 = (EditText) findViewById(R.id.p4);
				// pinEdit4 keeps its p4Listener from onCreate; only the second entry's one goes
				pinEdit5.removeTextChangedListener(p5Watcher);
				pinEdit5.setVisibility(View.INVISIBLE);
				pinEdit4.setVisibility(View.VISIBLE);
				pinEdit1.requestFocus();
				pinEdit1.setCursorVisible(false);
				// Field 3 gains another watcher each round, and the one added last decides where
				// focus goes.
				pinEdit3.addTextChangedListener(new Textchanged(pinEdit4,
						pinIndicator3));
				break;
				
			case 3:
				pinEdit1.setText("");
				pinEdit2.setText("");
				pinEdit3.setText("");
				// In cancel mode, clearing field 4 runs its checking watcher once more, which sets
				// the red error text again and focuses field 1.
				pinEdit4.setText("");
				pinIndicator1.setVisibility(View.INVISIBLE);
				pinIndicator2.setVisibility(View.INVISIBLE);
				pinIndicator3.setVisibility(View.INVISIBLE);
				pinIndicator4.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}

			super.handleMessage(msg);

		}

	};

	/**
	 * Looks up every view and gives field 1 focus with a hidden cursor; it is called again in
	 * cancel mode and finds the same views.
	 */
	private void init() {
		relativeLayout = (RelativeLayout) findViewById(R.id.relativ);
		pinEdit1 = (EditText) findViewById(R.id.p1);
		pinEdit1.requestFocus();
		pinEdit1.setCursorVisible(false);
		pinEdit2 = (EditText) findViewById(R.id.p2);
		pinEdit1.setCursorVisible(false);
		pinEdit3 = (EditText) findViewById(R.id.p3);
		pinEdit1.setCursorVisible(false);
		pinEdit4 = (EditText) findViewById(R.id.p4);
		pinEdit1.setCursorVisible(false);
		pinEdit5 = (EditText) findViewById(R.id.p5);
		pinEdit1.setCursorVisible(false);
		pinIndicator1 = (ImageView) findViewById(R.id.p1_img);
		pinIndicator2 = (ImageView) findViewById(R.id.p2_img);
		pinIndicator3 = (ImageView) findViewById(R.id.p3_img);
		pinIndicator4 = (ImageView) findViewById(R.id.p4_img);
		textView = (TextView) findViewById(R.id.info);
	}

	/**
	 * Links one field to the next: any text change, deleting included, moves focus to pEditText
	 * and shows imageView.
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

	class p4Listener implements TextWatcher {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
			// Ignores the empty text caused by handler resets and acts only when a digit is typed.
			if (pinEdit4.getText().length() == 1) {
				pinIndicator4.setVisibility(View.VISIBLE);
				SharedPreferences sharedPreferences = getSharedPreferences(
						"password", MODE_PRIVATE);
				Editor editor = sharedPreferences.edit();
				// The first entry is stored at once, so the second entry is checked against saved
				// preferences, not against fields that are about to be cleared.
				editor.putString("p1", pinEdit1.getText().toString());
				editor.putString("p2", pinEdit2.getText().toString());
				editor.putString("p3", pinEdit3.getText().toString());
				editor.putString("p4", pinEdit4.getText().toString());
				editor.putBoolean("firstOrsecond", true);
				editor.commit();
				// Fields 1 to 3 stay disabled until handler case 1 enables them again 300 ms
				// later, so the first entry cannot be edited during the pause.
				pinEdit1.setEnabled(false);
				pinEdit2.setEnabled(false);
				pinEdit3.setEnabled(false);
				controlerTimer.cancel();
				controlerTimer = new Timer();
				totalTimeTask = new TimerTask() {

					public void run() {
						handler.sendEmptyMessage(1);
					}

				};
				controlerTimer.schedule(totalTimeTask, 300);

			}

		}

	}

	class p5Listener implements TextWatcher {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		/**
		 * Reads fields 1 to 3 plus field 5 as the second entry and compares each digit with the
		 * values p4Listener saved.
		 */
		public void afterTextChanged(Editable s) {
			enteredPin1 = pinEdit1.getText().toString();
			enteredPin2 = pinEdit2.getText().toString();
			enteredPin3 = pinEdit3.getText().toString();
			enteredPin4 = pinEdit5.getText().toString();

			pinIndicator4.setVisibility(View.VISIBLE);
			SharedPreferences sharedPreferences = getSharedPreferences(
					"password", MODE_PRIVATE);
			if (enteredPin1.equals(sharedPreferences.getString("p1", ""))
					&& enteredPin2.equals(sharedPreferences
							.getString("p2", ""))
					&& enteredPin3.equals(sharedPreferences
							.getString("p3", ""))
					&& enteredPin4.equals(sharedPreferences
							.getString("p4", ""))) {
				
				// Writes the matched digits again, unchanged, before starting the Listen service
				// and closing the screen.
				Editor editor = sharedPreferences.edit();
				editor.putString("p1", pinEdit1.getText().toString());
				editor.putString("p2", pinEdit2.getText().toString());
				editor.putString("p3", pinEdit3.getText().toString());
				editor.putString("p4", pinEdit5.getText().toString());
				editor.commit();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

				startService(listenIntent);
				
				ScreenLock.this.finish();
			} else {
				// A mismatch only leads to a reset when field 5 holds a digit, so the clearing
				// from handler case 2 does not loop.
				if (pinEdit5.getText().length() == 1) {
					Editor editor = sharedPreferences.edit();
					// Marks the PIN as not confirmed; the stored digits from the first entry stay
					// until the next first entry overwrites them.
					editor.putBoolean("firstOrsecond", false);
					editor.commit();
					pinEdit1.setEnabled(false);
					pinEdit2.setEnabled(false);
					pinEdit3.setEnabled(false);
					controlerTimer.cancel();
					controlerTimer = new Timer();
					totalTimeTask = new TimerTask() {

						public void run() {
							handler.sendEmptyMessage(2);
						}

					};
					controlerTimer.schedule(totalTimeTask, 300);
				}
			}
		}

	}

}
