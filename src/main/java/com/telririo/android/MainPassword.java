/*
 * Guards entry with a four-digit PIN whose digits are stored one per key in the "password"
 * preferences. Each of the first three boxes moves focus to the next box and shows its dot, and
 * the fourth box compares all four boxes with the saved digits on every change. A match starts the
 * Listen service and opens the main menu. A full wrong entry shows the tries left, vibrates, and
 * after 300 ms has the main-thread handler clear the boxes and count down. Once the count reaches
 * zero, the handler wipes the login settings and returns to the login screen.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.database.DatabaseRobot;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.services.Listen;
import com.telririo.services.Lock;

import java.util.Timer;
import java.util.TimerTask;

public class MainPassword extends Activity {

	private EditText pinInput1,pinInput2,pinInput3,pinInput4;
	private ImageView pinImage1,pinImage2,pinImage3,pinImage4;
	
	/**
	 * Application-wide preferences, written only on lockout; the PIN itself comes from the
	 * separate "password" file read in onCreate.
	 */
	private SharedPreferences iPre;
	private String savedPin1;
	private String savedPin2;
	private String savedPin3;
	private String savedPin4;
	
	private telriRioApplication iApp;
	private Intent listenIntent = null;
	private Intent lockIntent = null;
	private Vibrator vibrator;
	private TextView textView = null;
	/**
	 * Tries left, shown in the error text before the handler decrements it. Example: wrong entries
	 * show 3, 2, 1 and then 0, and the reset after that fourth one logs out.
	 */
	private int times = 3;
	private CheckNetwork online = null;
	private boolean ok = true;
	private DatabaseRobot idb = null;
	private Agent agent = null;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.mainpassword);
		iPre = telriRioApplication.iPref;
		// The saved digits are read once here, so a PIN changed elsewhere while this screen is
		// open is not seen until it is recreated.
		SharedPreferences settings = getSharedPreferences("password", MODE_PRIVATE);
		savedPin1 = settings.getString("p1", "");
		savedPin2 = settings.getString("p2", "");
		savedPin3 = settings.getString("p3", "");
		savedPin4 = settings.getString("p4", "");
		// The views must be bound before the text and listeners below are set on them.
		this.init();
		  
				// After 500 ms this toggles the soft keyboard from the timer's thread; the same
				// controlerTimer field is later reused for the reset delay and cancelled in
				// onDestroy.
				controlerTimer = new Timer();                            
			    totalTimeTask = new TimerTask() {
			    	@Override
			    	public void run() {
			    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
			    		imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS); 
			    	}
				};
				controlerTimer.schedule(totalTimeTask, 500);
		listenIntent = new Intent(this, Listen.class);
		lockIntent = new Intent(this, Lock.class);
		textView.setText("请输入四位数密码");
		textView.setTextColor(Color.WHITE);
		pinInput1.addTextChangedListener(new Textchanged(pinInput2, pinImage1));
		pinInput2.addTextChangedListener(new Textchanged(pinInput3, pinImage2));
		pinInput3.addTextChangedListener(new Textchanged(pinInput4, pinImage3));
		pinInput4.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				pinImage4.setVisibility(View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// This runs on every change to the fourth box, including when the handler clears
				// it.
				if(savedPin1.equals(MainPassword.this.pinInput1.getText().toString()) 
						&& savedPin2.equals(MainPassword.this.pinInput2.getText().toString()) 
						&& savedPin3.equals(MainPassword.this.pinInput3.getText().toString())
						&& savedPin4.equals(MainPassword.this.pinInput4.getText().toString())
						){



					startService(listenIntent);
					
					Intent intent = new Intent(MainPassword.this,MainMenuActivity.class);
					// CLEAR_TOP together with finish() keeps this lock screen from staying under
					// the menu.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}else{
					pinInput1.requestFocus();
					pinInput1.setCursorVisible(false);
					System.out.println("密码错误");
					
						
						// A try is only counted when the fourth digit has just been typed, not
						// when the box has been cleared.
						if(pinInput4.getText().length() == 1){
							textView.setText("密码输入错误,注销前您还有"+times+"次尝试机会");
							textView.setTextColor(Color.RED);
							
							vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
							// Waits 100 ms and then vibrates for 700 ms; the trailing zeros add
							// nothing, and -1 plays the pattern once.
							long[] pattern = {100, 700, 0, 0}; 
							vibrator.vibrate(pattern, -1);

							// A cancelled Timer cannot schedule again, so a fresh one is made. The
							// reset goes through the handler because TimerTask runs off the UI
							// thread.
							controlerTimer.cancel();
							controlerTimer = new Timer();                            
						    totalTimeTask = new TimerTask() {
						    	@Override
						    	public void run() {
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
		// Stops whichever timer is pending, so no delayed task fires after the activity is gone.
		controlerTimer.cancel();
		super.onDestroy();
	}

	private void init() {
		
		pinInput1 = (EditText) findViewById(R.id.p1);
		pinInput1.requestFocus();
		pinInput1.setCursorVisible(false);
		pinInput2 = (EditText) findViewById(R.id.p2);
		pinInput3 = (EditText) findViewById(R.id.p3);
		pinInput4 = (EditText) findViewById(R.id.p4);
		pinImage1 = (ImageView) findViewById(R.id.p1_img);
		pinImage2 = (ImageView) findViewById(R.id.p2_img);
		pinImage3 = (ImageView) findViewById(R.id.p3_img);
		pinImage4 = (ImageView) findViewById(R.id.p4_img);
		textView = (TextView) findViewById(R.id.info);
	}

	/**
	 * Watcher for boxes one to three: after any change it jumps focus to the next box, hides the
	 * cursor and shows this box's dot. It also fires when the handler clears the box.
	 */
	class Textchanged implements TextWatcher{
		EditText pEditText;
		ImageView imageView;
		public Textchanged(EditText pEditText,ImageView imageView){
			this.pEditText = pEditText;
			this.imageView = imageView;
		}
		@Override
		public void afterTextChanged(Editable s) {
			pEditText.requestFocus();
			pEditText.setCursorVisible(false);
			imageView.setVisibility(View.VISIBLE);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}}
		
		 private TimerTask totalTimeTask = null;
		    private Timer controlerTimer = null;
			/**
			 * Created along with the activity, so its messages are handled on the main thread,
			 * where the views can be touched.
			 */
			Handler handler = new Handler(){
			 @Override
			 public void handleMessage(Message msg) {
			  switch(msg.what){
			  case 1:
			   pinInput1.setText("");
			   pinInput2.setText("");
			   pinInput3.setText("");
			   pinInput4.setText("");
			   // The dots are hidden after the clears, because clearing fires the watchers that
			   // show them again.
			   pinImage1.setVisibility(View.INVISIBLE);
			   pinImage2.setVisibility(View.INVISIBLE);
			   pinImage3.setVisibility(View.INVISIBLE);
			   pinImage4.setVisibility(View.INVISIBLE);
			   // Lockout happens on the reset that follows the try that showed 0 attempts left.
			   if(times == 0){
					SharedPreferences.Editor editor = iPre.edit();
					editor.putString("username", null);
					editor.putString("password", null);
					editor.putBoolean("SNYC_TYPE_LOGIN", false);
					editor.putBoolean("SNYC_TYPE_AUTO", false);
					editor.putBoolean("SNYC_TYPE_WIFE", true);
					editor.putBoolean("SRCEEN_LOCK", false);
					editor.putBoolean("ifislock", false);
					editor.commit();
					Intent intent = new Intent();
					intent.setClass(MainPassword.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					// Both background services are stopped before this screen finishes.
					stopService(listenIntent);
					stopService(lockIntent);
					finish();
				}
			   // This runs after the zero check, so a wrong entry that showed n tries leaves n-1.
			   times--;
			  }
			  super.handleMessage(msg);
			 }
			};
			
	}
