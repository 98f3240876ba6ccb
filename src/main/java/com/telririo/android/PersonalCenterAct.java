/*
 * Shows the signed-in account's profile from the local user record and lets the user edit it,
 * replace the avatar, open subscriptions or switch account. onCreate reads the username from
 * preferences, loads the User through DatabaseRobot and fills the text views, and when a record
 * exists it starts a background avatar download. The download and the upload run on plain threads
 * that report back through handler: message 0 carries a file path to decode into headImg, and
 * message 1 shows a failure toast. onActivityResult closes both loops: the edit screen's result
 * code 4 replaces the three texts, and a picked image's path is uploaded.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.data.Setting;
import com.telririo.data.User;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.CustomDialog;

import java.io.File;

import org.w3c.dom.Element;

/**
 * 个人中心：本地用户记录里的帐号、昵称、性别、简介，头像从服务器下载；编辑资料（结果码 4 带回
 * name/sex/dis）、更换头像（上传）、我的订阅、切换用户。
 */
public class PersonalCenterAct extends Activity {
	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell the edit
	 * screen's reply from the image picker's.
	 */
	private static final int EDIT = 0, PICK_HEAD = 1;
	private telriRioApplication iApp;
	private SharedPreferences iPre;
	private Agent agent;
	private CheckNetwork online;
	private DatabaseRobot db;
	private User user;
	private TextView nameTv, sexTv, disTv;
	private ImageView headImg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_center_show);
		// The application object supplies the shared Agent, and its static iPref holds the saved
		// "username" read below.
		iApp = (telriRioApplication) getApplicationContext();
		iPre = telriRioApplication.iPref;
		agent = iApp.agent;
		online = new CheckNetwork(this);
		db = new DatabaseRobot(telriRioDatabase.getInstance(this));
		// 同 PersonalCenterEditAct.loadUser
		String username = iPre.getString("username", "");
		// With no saved username the lookup falls back to Setting.USERNAME, and the account label
		// shows that name as well.
		if (username.equals("")) {
			username = Setting.USERNAME;
		}
		// user stays null when no row matches; uploadHead is reachable only through
		// change_user_head_btn, which the else branch hides in that case.
		user = db.getTelriRioUser(username);
		((TextView) findViewById(R.id.account_tv)).setText(username);
		nameTv = (TextView) findViewById(R.id.a_tv);
		sexTv = (TextView) findViewById(R.id.sex_tv);
		disTv = (TextView) findViewById(R.id.c_tv);
		headImg = (ImageView) findViewById(R.id.user_head_img);
		if (user != null) {
			nameTv.setText(user.nick_name);
			// sex is coded 0 for male and 1 for female, and any other value is shown as
			// undisclosed; the edit screen receives these display strings, not the code.
			sexTv.setText(user.sex == 0 ? "男" : user.sex == 1 ? "女" : "保密");
			disTv.setText(user.intoduction);
			downloadHead();
		} else {
			// 体验用户没有资料可改
			findViewById(R.id.edit_btn).setVisibility(View.GONE);
			findViewById(R.id.change_user_head_btn).setVisibility(View.GONE);
		}

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back_btn:
					finish();
					break;
				case R.id.edit_btn:
					// The current texts go to the editor as extras so it opens prefilled; it
					// replies with result code 4 and the same three keys.
					Intent intent = new Intent(PersonalCenterAct.this, PersonalCenterEditAct.class);
					intent.putExtra("name", nameTv.getText().toString());
					intent.putExtra("sex", sexTv.getText().toString());
					intent.putExtra("dis", disTv.getText().toString());
					startActivityForResult(intent, EDIT);
					break;
				case R.id.change_user_head_btn:
					// Opens the system picker on external images; the chosen Uri comes back under
					// PICK_HEAD.
					Intent pick = new Intent(Intent.ACTION_PICK, null);
					pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(pick, PICK_HEAD);
					break;
				case R.id.myrss_rel:
				case R.id.myrss_btn:
					startActivity(new Intent(PersonalCenterAct.this, MyRssAct.class));
					break;
				case R.id.change_user_rel:
				case R.id.change_user_btn:
					// Hands the preference editor to MainMenuActivity.quitbind before the login
					// screen opens, and finish() removes this profile screen from the back stack.
					MainMenuActivity.quitbind(iPre.edit());
					startActivity(new Intent(PersonalCenterAct.this, LoginActivity.class));
					finish();
					break;
				}
			}
		};
		// One listener serves the seven views in ids, and the switch on view id picks the action,
		// so a new button needs both an id here and a case above.
		int[] ids = { R.id.back_btn, R.id.edit_btn, R.id.change_user_head_btn, R.id.myrss_rel,
				R.id.myrss_btn, R.id.change_user_rel, R.id.change_user_btn };
		for (int id : ids) {
			findViewById(id).setOnClickListener(listener);
		}
	}

	/** 头像：服务器上的文件名取 picture 的最后一段，存到图片目录 */
	private void downloadHead() {
		// Nothing is fetched when picture is empty or CheckNetwork reports offline; the layout's
		// default image then stays.
		if ("".equals(user.picture) || !online.online()) {
			return;
		}
		new Thread() {
			public void run() {
				// The local file name is the text after the last '/', e.g. a picture of
				// "/upload/head/42.jpg" gives "42.jpg", saved as Setting.IMAGE_DIR_PATH +
				// "42.jpg"; with no '/' lastIndexOf returns -1 and the whole string is used.
				String name = user.picture.substring(user.picture.lastIndexOf('/') + 1);
				// Creates the image folder if needed so the download has somewhere to write.
				new File(Setting.IMAGE_DIR_PATH).mkdirs();
				agent.DownLoadUserIcon(user.user_id, name, Setting.IMAGE_DIR_PATH + name);
				// The path is posted whatever the download's outcome; the handler keeps the
				// current image when the file cannot be decoded.
				handler.obtainMessage(0, Setting.IMAGE_DIR_PATH + name).sendToTarget();
			}
		}.start();
	}

	/** 上传头像；成功后从服务器取回新的 picture 存入本地用户记录 */
	private void uploadHead(final String path) {
		// Offline, a dialog offers the network settings and no thread starts.
		if (!online.online()) {
			CustomDialog.showSetNetWorksDialog(this);
			return;
		}
		new Thread() {
			public void run() {
				try {
					String skey = agent.getSkey();
					// Only an HTTP 200 from the avatar post counts as success; any other status
					// falls through to the failure message.
					if (200 == agent.postUserAvatar(skey, path)) {
						// Queries the user again with the same skey to learn the server's new
						// picture name, so later downloads fetch the new file.
						Response res = agent.queryUserSync(skey);
						if (res != null) {
							Element userElement = (Element) res.asDocument().getElementsByTagName("user").item(0);
							if (userElement == null) {	// 服务器拒绝了 (如会话已结束), 保留原头像
								handler.sendEmptyMessage(1);
								return;
							}
							// Only picture is taken from the server's copy; the other local fields
							// stay as they were when updateUser writes the row.
							user.picture = User.create(userElement).picture;
							db.getDB().updateUser(user);
						}
						// The picked local file is shown straight away instead of downloading it
						// again; a null query result still shows it but leaves the stored picture
						// unchanged.
						handler.obtainMessage(0, path).sendToTarget();
						return;
					}
				} catch (HttpException e) {
					e.printStackTrace();
				}
				// Reached after a non-200 status or an HttpException.
				handler.sendEmptyMessage(1);
			}
		}.start();
	}

	/** 0 显示头像文件，1 上传失败 */
	Handler handler = new Handler() {
		// handler is created with the activity on the UI thread, so messages from the worker
		// threads are handled there and may touch headImg or show a toast.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// decodeFile returns null for a missing or undecodable file, which leaves the
				// current image in place.
				Bitmap bm = BitmapFactory.decodeFile((String) msg.obj);
				if (bm != null) {
					headImg.setImageBitmap(bm);
				}
				break;
			case 1:
				Toast.makeText(PersonalCenterAct.this, "暂时连不上服务器，请稍后再试！", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 4 updates the texts; a cancelled edit returns another code and changes
		// nothing.
		if (requestCode == EDIT && resultCode == 4) {
			nameTv.setText(data.getStringExtra("name"));
			sexTv.setText(data.getStringExtra("sex"));
			disTv.setText(data.getStringExtra("dis"));
		} else if (requestCode == PICK_HEAD && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			// A file Uri's path is used as it is; a content Uri is resolved to a file path through
			// the MediaStore DATA column.
			String path = uri.getPath();
			if ("content".equals(uri.getScheme())) {
				Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
						null, null, null);
				if (c != null) {
					// An empty cursor leaves path as the Uri's own path, and that is what gets
					// uploaded.
					if (c.moveToFirst()) {
						path = c.getString(0);
					}
					c.close();
				}
			}
			uploadHead(path);
		}
	}
}
