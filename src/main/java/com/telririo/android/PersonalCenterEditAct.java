/*
 * Edits the signed-in user's profile: nickname, sex and description. onCreate loads the user's
 * local database record, binds the widgets and prefills them from the launching intent, in that
 * order. Save shows a progress dialog and hands the work to a background thread. That thread
 * checks the network, builds an XML profile from the form and posts it through the shared Agent;
 * when the server answers code "1", it writes the same edits to the local record. The handler then
 * closes the dialog and either returns the edits to the caller or shows an error, while cancel
 * finishes with no result.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telririo.data.Setting;
import com.telririo.data.User;
import com.telririo.data.UserDTO;
import com.telririo.data.UserInfo;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.CustomDialog;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.NodeList;

public class PersonalCenterEditAct extends Activity {
	private static final String TAG = "PersonalCenterEditAct";
	/**
	 * Application object shared across screens; the Agent used for posting is taken from it.
	 */
	private telriRioApplication iApp;
	private Agent agent = null;
	private UserInfo userInfo = null;
	private CheckNetwork online = null;
	/**
	 * Local database copy of the current user; it stays null when no record matches the username,
	 * and then save never posts.
	 */
	private User user = null;
	
	private Button saveBtn = null;
	private Button cancelBtn = null;
	private RadioButton maleCb = null;
	private RadioButton femaleCb = null;
	private RadioButton otherCb = null;
	private EditText nameEt = null;
	private EditText disEt = null;
	private ProgressDialog progressDialog = null;
	
	private SharedPreferences iPre;
	private DatabaseRobot db;
	/**
	 * Created with the activity, so its messages run on the UI thread. The worker thread sends 0
	 * after a successful post, 1 when offline and 2 when the server call fails or no local user
	 * record is there to post, and every case dismisses the save dialog.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				Intent intent = new Intent();
				intent.putExtra("name", nameEt.getText().toString());
				if(maleCb.isChecked())
					intent.putExtra("sex", maleCb.getText().toString());
				else if(femaleCb.isChecked())
					intent.putExtra("sex", femaleCb.getText().toString());
				else
					intent.putExtra("sex", otherCb.getText().toString());
				intent.putExtra("dis", disEt.getText().toString());
				// Result code 4 returns the edited name, sex label and description to the caller.
				// The sex is sent as the radio button's text, the same label form fillForm
				// accepts.
				setResult(4, intent);
				Toast.makeText(PersonalCenterEditAct.this, "信息修改成功", 1000).show();	
				finish();
				break;
			case 1:
				progressDialog.dismiss();
				Toast.makeText(PersonalCenterEditAct.this, "没有找到网络呢，请确认您已连接至网络", 1000).show();
				break;	
			case 2:
				progressDialog.dismiss();
				Toast.makeText(PersonalCenterEditAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			}
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center_edit);
		iApp = (telriRioApplication)getApplicationContext();
		iPre = telriRioApplication.iPref;
		agent = iApp.agent;
		db = new DatabaseRobot(telriRioDatabase.getInstance(this));
		online = new CheckNetwork(this);
		// initWidget must run before fillForm, because fillForm writes into the widgets that
		// initWidget looks up.
		loadUser();
		initWidget();
		fillForm();
	}
	
	private void loadUser(){
		// The stored username wins; an empty or absent preference falls back to Setting.USERNAME.
		String username = iPre.getString("username", "");
		System.out.println("asadsadsa->"+Setting.USERNAME);
		if(username.equals("")){
			username=Setting.USERNAME;
		}
		user = db.getTelriRioUser(username);
	}
	
	private void initWidget(){
		saveBtn = (Button)findViewById(R.id.save_btn);
		cancelBtn = (Button)findViewById(R.id.quit_btn);
		maleCb = (RadioButton)findViewById(R.id.male_cb);
		femaleCb = (RadioButton)findViewById(R.id.female_cb);
		otherCb = (RadioButton)findViewById(R.id.other_cb);
		nameEt = (EditText)findViewById(R.id.name_et);
		disEt = (EditText)findViewById(R.id.dis_et);
		// Focus is requested on the container so that neither edit field starts focused when the
		// screen opens.
		RelativeLayout rl=(RelativeLayout)findViewById(R.id.rl);
		//程序优先获得焦点      
		rl.setFocusableInTouchMode(true);      
		rl.setFocusable(true);     
		rl.requestFocus();
		
		// Each click builds a fresh progress dialog, and only the handler dismisses it, on every
		// outcome.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				progressDialog = new ProgressDialog(PersonalCenterEditAct.this);
				progressDialog.setMessage("努力加载中…");
				progressDialog.show();
				// The network check, the post and the database write run off the UI thread; their
				// outcome reaches the widgets only through the handler.
				new Thread(new Runnable() {
					public void run() {
						if(online.online()){
							// with no local user record there is no profile to post
							String content = user == null ? null : loadUserSyncData();
							System.out.println(content);
							// By this point loadUserSyncData has already copied a non-empty name
							// and description into user, but the local database is written only
							// after the server accepts the post.
							if(content != null && postUserSync(content)){
								//update local db
								if(user != null){
									// an empty field keeps the old value, as in the posted data
									if(!"".equals(nameEt.getText().toString()))
										user.nick_name = nameEt.getText().toString();
									// Uses the same sex codes as loadUserSyncData: 0 for male, 1
									// for female and 2 for the third option.
									if(maleCb.isChecked())
										user.sex = 0;
									else if(femaleCb.isChecked())
										user.sex = 1;
									else
										user.sex = 2;
									if(!"".equals(disEt.getText().toString()))
										user.intoduction = disEt.getText().toString();
									db.getDB().updateUser(user);
								}
								handler.sendEmptyMessage(0);
							}
							else
								handler.sendEmptyMessage(2);
						}
						else{
							handler.sendEmptyMessage(1);
						}
						
					}
				}).start();
	
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();	
			}
		});	
	}
	
	/**
	 * Posts the XML profile with the agent's session key and reads the reply as an XML document.
	 * The text of the last "code" element decides the result: a reply holding <code>0</code> then
	 * <code>1</code> gives true, and a reply with no "code" element gives false. A null response,
	 * an HttpException or an encoding failure also gives false; the exceptions are only printed.
	 */
	private boolean postUserSync(String content) {
		String utf8Content = null;
		try {
			utf8Content = new String(content.getBytes("UTF-8"), "UTF-8");	
			String skey = agent.getSkey();		
			
			Response res = agent.postSyncUser(skey, utf8Content);
			if(res != null){
				Log.e(TAG, "----------->" + res.asString());
				org.w3c.dom.Document tempDoc = res.asDocument();
				NodeList codeNodes = tempDoc.getElementsByTagName("code");
				String code = null;
				if (codeNodes != null) {
					for (int i = 0; i < codeNodes.getLength(); i++) {
						code = codeNodes.item(i).getTextContent();
					}
					if("1".equals(code))
						return true;
				}					
			}
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	


	private void setNetworks() {
		CustomDialog.showSetNetWorksDialog(this);
	}
	
	
	/**
	 * Builds the XML sent to the server from the form. Sex is coded 0 when male is checked and 1
	 * when female is checked, so a form with neither checked sends 2. A non-empty name or
	 * description overwrites that field on user, and an empty one leaves the current value.
	 * UserDTO then receives the updated user together with the sex code. Expects user to be
	 * non-null; the save thread checks this first.
	 */
	public String loadUserSyncData() {
		int sex;
		
		if (maleCb.isChecked()) {
			sex = 0;
		} else if (femaleCb.isChecked()){
			sex = 1;
		}
		else{
			sex = 2;
		}
		String nickName = nameEt.getText().toString();
		String intoduction = disEt.getText().toString();
		if (!"".equals(nickName)) {
			user.nick_name = nickName;
		}
		if (!"".equals(intoduction)) {
			user.intoduction = intoduction;
		}
		UserDTO userDTO = new UserDTO(user, sex);
		return UserDTO.createXMLString(userDTO);
	}
	
	/**
	 * Prefills the form from the launching intent once, when the screen is created, so a resume
	 * keeps the user's edits; absent extras leave the layout defaults.
	 * Any sex label other than "男" or "女" selects the third option.
	 */
	private void fillForm() {
		Intent intent = getIntent();	
		String nameStr = intent.getStringExtra("name");
		String sexStr = intent.getStringExtra("sex");
		String disStr = intent.getStringExtra("dis");
		System.out.println(nameStr + "<>" + sexStr + "<>" + disStr);
		if(nameStr != null)
			nameEt.setText(nameStr);
		if(sexStr != null){
			if(sexStr.equals("男"))
				maleCb.setChecked(true);
			else if(sexStr.equals("女"))
				femaleCb.setChecked(true);
			else
				otherCb.setChecked(true);
		}
		if(disStr != null)
			disEt.setText(disStr);
	}
}
