/*
 * Asks the server to e-mail the password for an entered address. A touch listener on the two
 * buttons checks the address format, then runs updateOnline on a worker thread. updateOnline
 * checks the address again, calls the agent and reports every outcome through displayToast, which
 * hands the toast to the UI thread.
 */
package com.telririo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telririo.data.ActionInfo;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.Utils;

import org.w3c.dom.Document;

/**
 * Reset password activity.
 * 
 * The user enters the account e-mail and the server sends the password
 * to that mailbox.
 */

public class ResetPWActivity extends Activity{
	

	private EditText resetEmail;
	private Button resetCancel,resetConfirm;
	private telriRioApplication iApp = null;
	private Agent agent = null;
	private CheckNetwork online = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which is the order the window requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.reset_password_new);
		resetEmail = (EditText)findViewById(R.id.reset_password_email_et);
		resetCancel = (Button)findViewById(R.id.reset_password_cancel_img);
		resetConfirm = (Button)findViewById(R.id.reset_password_ok_img);
		
		iApp = (telriRioApplication) getApplicationContext();
		agent = iApp.agent;
		online = new CheckNetwork(this);
		
		resetOnTouch ontouch = new resetOnTouch();
		resetCancel.setOnTouchListener(ontouch);
		resetConfirm.setOnTouchListener(ontouch);
		
	}
	
	
	private class resetOnTouch implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acts on ACTION_UP only; returning false leaves the event unconsumed, so the button
			// still handles it as usual.
			if (event.getAction() == MotionEvent.ACTION_UP) { 
				switch(v.getId()){
				case R.id.reset_password_ok_img:
					/*判断邮件格式是否正确*/
					if(Utils.emailFormat(resetEmail.getText().toString())){
						final String email=resetEmail.getText().toString();
						// The server is asked off the UI thread; displayToast shows its answer.
						new Thread(new Runnable(){
							public void run(){
								updateOnline(email);
							}
						}).start();
					}
					else displayToast("邮件格式不正确哦 >_<");
					break;
				case R.id.reset_password_cancel_img:
					finish();
				}
			}
			return false;
		}
		
	}
	
	
	
	private void updateOnline(String email){
		// A second check with Utils.checkMail; an address that passes emailFormat but fails this
		// one gets its own toast.
		if(Utils.checkMail(email)){
			try {
				Response res = agent.forgetPassword(email);
				if(online.online()==true && res!=null){
					Utils.debug(res.asString());
					Document doc = res.asDocument();
					ActionInfo actionInfo = ActionInfo.create(doc.getDocumentElement());
					// Result code 1 means the mail was sent; any other code shows the server's own
					// message text.
					if(actionInfo.result.code == 1){
						displayToast("请登录邮箱获取密码^_^");
					}else{
						displayToast(actionInfo.result.msg);
					}
				}else{
					// A null reply and an offline device both land here.
					displayToast("没有找到网络呢，请确认您已连接至网络");
				}
			} catch (HttpException e) {
				e.printStackTrace();
				displayToast("暂时连不上服务器，请稍后再试！");
			}
		}else{
			displayToast("您输入的邮箱地址出错，请重新确认>_<");
		}
	}
	
	
	/** Shows the text on the UI thread, from whichever thread calls. */
	@SuppressWarnings("static-access")
	public void displayToast(final String s){
		// runOnUiThread runs the toast at once when already on the UI thread and queues it
		// otherwise, so updateOnline can call this from its worker thread.
		runOnUiThread(new Runnable(){
			public void run(){
				Toast displayToast = Toast.makeText(ResetPWActivity.this,s,Toast.LENGTH_SHORT);
				displayToast.show();
			}
		});
	}
}
