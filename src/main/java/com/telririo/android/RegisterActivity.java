/*
 * Lets a user create an account from an e-mail address and password, checking the address with the
 * server before the form is sent. Taps and focus changes on the UI thread start worker threads for
 * checkUser and registerUser. Those methods never touch views; they post a numeric code to
 * handler, which then updates the status icon, shows toasts or leaves the screen. The static
 * InfoConstants.iftiyanzhuce flag, set from the launching intent in onCreate, decides how each
 * exit works: open LoginActivity with the credentials, or hand them back to the caller as result
 * code 1. The isCheckMail field keeps a registration from starting while an address check is
 * running.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telririo.data.LoginInfo;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.network.ResponseException;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * User Register activity class.
 */
public class RegisterActivity extends Activity {
	private final String TAG="RegisterActivity";
	
	private EditText registerUname=null, registerPasswd = null;
	private ImageView registerImBtn = null;
	private telriRioApplication iApp = null;
	private Agent agent = null;
	private CheckNetwork online = null;
	
	private ImageView clearAccount=null;
	private ImageView clearPassword=null;
	private ImageView checkMailStateImg = null;
	private ProgressBar checkBar = null;
	private Button returnBtn=null;
	private CheckBox showPwdCb = null;
	/**
	 * True while a background address check runs; it is set inside the check thread and cleared by
	 * handler on any message, so a registration reply clears it too.
	 */
	private boolean isCheckMail = false;
	private ProgressDialog progressDialog=null;
	
	
	
	/**
	 * Last values read from the form by the register button; the e-mail field fills both Remail
	 * and RuserName, and the user name and password go out as the usr and pwd extras on exit.
	 */
	private String Remail="";
	private String RuserName="";
	private String Rpassword="";

	

	//按下返回键时：体验注册则回到登录页，否则直接关闭
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(InfoConstants.iftiyanzhuce==true){
				Intent intent = new Intent();
				intent.putExtra("usr",RuserName);
				intent.putExtra("pwd",Rpassword);
				intent.setClass(RegisterActivity.this,LoginActivity.class);
				startActivity(intent);
				RegisterActivity.this.finish();
			}else{
				// Closes without setting a result, unlike the return button, which returns result
				// 1 with emptied credentials.
				finish();
			}
		}
		// The back key is not consumed here: after finish has been requested the event is still
		// passed on to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so both calls come ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_account_layout);
		iApp = (telriRioApplication) getApplicationContext();
		agent = iApp.agent;
		online = new CheckNetwork(this);
		
		initUi();
		// Listeners read the flag only when they fire, so setting it after initUi still applies to
		// every exit; a missing "login" extra gives false.
		InfoConstants.iftiyanzhuce = this.getIntent().getBooleanExtra("login", false);
	}

	/** 
	 * Bind and initial widgets in view
	 */
	private void initUi() {
		registerUname = (EditText) findViewById(R.id.register_account_email);
		registerPasswd = (EditText) findViewById(R.id.register_account_password);
		clearAccount = (ImageView) findViewById(R.id.register_account_email_delete_img);
		clearPassword = (ImageView) findViewById(R.id.register_account_password_delete_img);
		returnBtn = (Button) findViewById(R.id.back_btn);
		showPwdCb = (CheckBox) findViewById(R.id.showpwd_cb);
		returnBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(InfoConstants.iftiyanzhuce==true){
					Intent intent = new Intent();
					intent.setClass(RegisterActivity.this,LoginActivity.class); 
					intent.putExtra("usr",RuserName);
					intent.putExtra("pwd",Rpassword);
					startActivity(intent);
					RegisterActivity.this.finish();
				}else{
					// Credentials are blanked first, so the caller gets result 1 with empty usr
					// and pwd, unlike after a successful registration.
					RuserName="";
					Rpassword="";
					Intent intent = new Intent();
					intent.putExtra("usr",RuserName);
					intent.putExtra("pwd",Rpassword);
					RegisterActivity.this.setResult(1,intent);
					RegisterActivity.this.finish();
				}
			}
		});
		showPwdCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				if(isChecked){
					registerPasswd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else{
					registerPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		checkMailStateImg = (ImageView) findViewById(R.id.is_allow_register);
		checkBar = (ProgressBar) findViewById(R.id.is_allow_register_check);
		progressDialog=new ProgressDialog(RegisterActivity.this);
		progressDialog.setMessage("努力加载中…");
		registerImBtn = (ImageView) findViewById(R.id.register_account_create_img);
		registerImBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The same e-mail field feeds both the address and the user name; the password is
				// taken as typed.
				Remail = registerUname.getText().toString();
				RuserName = registerUname.getText().toString();
				Rpassword = registerPasswd.getText().toString();
				// Any empty value stops here with a toast; otherwise registration starts only when
				// no address check is running.
				if (!"".equals(Remail)&&!"".equals(RuserName)&&!"".equals(Rpassword)) {
					if(!isCheckMail) {
						// The dialog stays up until handler receives code 2, 3, 4 or 5 from
						// registerUser.
						progressDialog.show();
						new Thread(new Runnable(){
							public void run(){
								registerUser(Remail, RuserName, Rpassword);
							}
						}).start();
					} else {
						DisplayToast("注册邮箱检测中，请稍候...");
					}
				} else {
					DisplayToast("密码不能为空，你懂的");
				}
			}
		});
		//当注册邮箱失去焦点后检查用户名是否存在
		registerUname.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v,boolean hasFocus){
				// Tests the field itself rather than the hasFocus argument; a fresh clear listener
				// is attached each time the field gains focus.
				if(registerUname.hasFocus()){
					clearAccount.setVisibility(View.VISIBLE);
					clearAccount.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							registerUname.setText("");
						}
					});
				}else{
					clearAccount.setVisibility(View.GONE);
					// This final local shadows the RuserName field, so the check leaves the field
					// unchanged; the thread below needs the final copy.
					final String RuserName = registerUname.getText().toString();
					if(!"".equals(RuserName)){
						if (Utils.checkMail(RuserName)) {
							// While isCheckMail is set, leaving the field again starts no new
							// thread; otherwise the spinner replaces the state icon until handler
							// answers.
							if (!isCheckMail) {
								checkMailStateImg.setVisibility(View.GONE);
								checkBar.setVisibility(View.VISIBLE);
								new Thread(new Runnable(){
									public void run(){
										// Set on the worker thread; handler clears it again when
										// checkUser posts code 0 or 1.
										isCheckMail = true;
										checkUser(RuserName);
									}
								}).start();
							}
						}else{
							new AlertDialog.Builder(RegisterActivity.this).setTitle("温馨提示").setMessage("邮件格式不正确哦 >_<")
								.setPositiveButton("确定",new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog,int which){}
								}).create().show();
						}
					}else{
						new AlertDialog.Builder(RegisterActivity.this).setTitle("温馨提示").setMessage("用户名不能为空,你懂的")
						.setPositiveButton("确定",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,int which){}
						}).create().show();	
					}
				}
			}
		});
		registerPasswd.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v,boolean hasFocus){
				if(registerPasswd.hasFocus()){
					clearPassword.setVisibility(View.VISIBLE);
					clearPassword.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							registerPasswd.setText("");
						}
					});
				}else{
					clearPassword.setVisibility(View.GONE);	
				}
			}
		});
	}

	/**
	 * Check if the user is valid or not by sending request to server.
	 *
	 */
	private void checkUser(String username){
		try {
			Response res = agent.checkUserByName(username);
			// Only a trimmed body of exactly "true" yields code 0 (icon re1); any other body, a
			// null response, no network or either exception yields code 1 (icon re2). The request
			// is made before the network state is looked at.
			if(online.online()==true && res!=null){
				Log.e(TAG, "------------------------>"+res.asString());
				if(res.asString().trim().equals("true"))
					handler.sendEmptyMessage(0);
				else
					handler.sendEmptyMessage(1);
			}else{	
				handler.sendEmptyMessage(1);
			}
		} catch (ResponseException e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		} catch (HttpException e) {
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		}
	}
	
	/**
	 * Register a new account on the server and report the result to the handler.
	 */
	private void registerUser(String email, String username,String password){
		try {
			Response res = agent.registerNewUser(email, username, password);
			// Success needs the network up and a non-null reply; a result code of 1 in the
			// registerInfo element posts 2, any other code posts 5 (account already in use).
			if(online.online()==true && res!=null){
				
				System.out.println("res->"+res.asString());
				Document doc = res.asDocument();

				// Only the first registerInfo element of the reply is parsed.
				LoginInfo li = LoginInfo.create((Element)doc.getElementsByTagName("registerInfo").item(0));
				if(1==li.result.code){
					handler.sendEmptyMessage(2);
				}else{
					handler.sendEmptyMessage(5);
				}
			}else{
				// Without a reply the network state picks the code: 3 when offline, 4 when online
				// but the server gave nothing.
				if(online.online()==false){
					handler.sendEmptyMessage(3);
				}
				if(online.online()==true){
					handler.sendEmptyMessage(4);
				}
			}
		} catch (HttpException e) {
			e.printStackTrace();
			// an unreadable reply: as with no reply
			handler.sendEmptyMessage(online.online() ? 4 : 3);
		}
	}
	
	
	/**
	 * Built during field initialisation on the thread that constructs the activity, so
	 * handleMessage runs there and may touch views; the worker threads only send codes.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every code clears isCheckMail, including the registration codes 2 to 5.
			isCheckMail = false;
			switch (msg.what) {
			// Codes 0 and 1 end an address check: the spinner hides and the state icon shows re1
			// or re2.
			case 0:
				checkBar.setVisibility(View.GONE);
				checkMailStateImg.setVisibility(View.VISIBLE);
				checkMailStateImg.setImageResource(R.drawable.re1);
				break;
			case 1:
				checkBar.setVisibility(View.GONE);
				checkMailStateImg.setVisibility(View.VISIBLE);
				checkMailStateImg.setImageResource(R.drawable.re2);
				break;
			case 2:
				DisplayToast("赶快开启您的海知笔记吧！");
				progressDialog.dismiss();
				
				// With the flag set, the credentials go to a new LoginActivity; otherwise they go
				// back to the caller as result 1, the same code the return button uses with empty
				// values.
				if(InfoConstants.iftiyanzhuce==true){
					Intent intent = new Intent();
					intent.setClass(RegisterActivity.this,LoginActivity.class);
					intent.putExtra("usr",RuserName);
					intent.putExtra("pwd",Rpassword);
					startActivity(intent);
					RegisterActivity.this.finish();
				}
				else{
					Intent intent = new Intent();
					intent.putExtra("usr",RuserName);
					intent.putExtra("pwd",Rpassword);
					RegisterActivity.this.setResult(1,intent);
					finish(); 
				}
				break;
			case 3:
				DisplayToast("没有找到网络呢，请确认您已连接至网络");
				progressDialog.dismiss();
				break;
			case 4:
				DisplayToast("暂时连不上服务器，请稍后再试！");
				progressDialog.dismiss();
				break;
			case 5:
				DisplayToast("此帐号已被使用 :(");
				progressDialog.dismiss();
				break;
			}
		};
	};

	/**
	 * Must run on the UI thread; in this class it is called only from listeners and handler.
	 */
	public void DisplayToast(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
}
