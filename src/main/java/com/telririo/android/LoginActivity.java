package com.telririo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.telririo.data.LoginInfo;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MD5Util;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenHost;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import java.util.UUID;

import org.w3c.dom.Element;

/**
 * 登录：帐号密码登录（prelogin 取 token，再以 MD5(token-MD5(密码)) 登录）、新浪微博 / QQ 登录、
 * 体验、注册和找回密码。
 */
public class LoginActivity extends Activity {

	private telriRioApplication iApp;
	private SharedPreferences iPre;
	private Agent agent;
	private CheckNetwork online;
	private DatabaseRobot idb;

	private EditText usernameEt, passwordEt;
	private ImageView clearAccount, clearPassword, rememberImg;
	private ProgressDialog progressDialog;
	/** 记住密码：下次启动时自动登录（pref "logined"） */
	private boolean remember = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_layout);
		iApp = (telriRioApplication) getApplicationContext();
		iPre = telriRioApplication.iPref;
		agent = iApp.agent;
		online = new CheckNetwork(this);
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.login_status_logging_in));
		initUi();
		// 注册页带回的帐号密码
		fill(getIntent().getStringExtra("usr"), getIntent().getStringExtra("pwd"));
	}

	private void initUi() {
		usernameEt = (EditText) findViewById(R.id.login_username_et);
		passwordEt = (EditText) findViewById(R.id.login_layout_password_et);
		clearAccount = (ImageView) findViewById(R.id.register_account_email_delete_img);
		clearPassword = (ImageView) findViewById(R.id.register_account_password_delete_img);
		rememberImg = (ImageView) findViewById(R.id.login_layout_remembericon_img);
		clearable(usernameEt, clearAccount);
		clearable(passwordEt, clearPassword);

		findViewById(R.id.login_layout_login_img).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String usr = usernameEt.getText().toString().trim();
				String pwd = passwordEt.getText().toString();
				if ("".equals(usr) || "".equals(pwd)) {
					displayToast(getString(R.string.login_status_null_username_or_password));
					return;
				}
				final String pwdHash = MD5Util.encrypt(pwd);
				progressDialog.show();
				new Thread() {
					public void run() {
						login(usr, pwdHash);
					}
				}.start();
			}
		});
		findViewById(R.id.login_layout_regiest_img).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 结果码 1 带回 usr/pwd
				startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), 0);
			}
		});
		findViewById(R.id.login_layout_rememberLL).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				remember = !remember;
				rememberImg.setImageResource(remember ? R.drawable.remember01 : R.drawable.remember02);
			}
		});
		findViewById(R.id.login_layout_resetPasswd_tv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ResetPWActivity.class));
			}
		});
		findViewById(R.id.probation).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 体验用户
				Setting.USER_ID = 0;
				Setting.USERNAME = "体验用户";
				InfoConstants.LoginState = false;
				startActivity(new Intent(LoginActivity.this, MainMenuActivity.class));
				finish();
			}
		});
		findViewById(R.id.sinalogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Weibo.getInstance().authorize(LoginActivity.this, new WeiboDialogListener() {
					public void onComplete(Bundle values) {
						thirdLogin(values.getString("uid"), "sina");
					}

					public void onWeiboException(WeiboException e) {
						handler.sendEmptyMessage(1);
					}

					public void onError(DialogError e) {
						handler.sendEmptyMessage(1);
					}

					public void onCancel() {
					}
				});
			}
		});
		findViewById(R.id.qqlogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bind.authorizeQQ(LoginActivity.this, qqReceiver);
			}
		});
	}

	/** 输入框获得焦点时显示清除图标 */
	private void clearable(final EditText et, final ImageView clear) {
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				clear.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			}
		});
		clear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et.setText("");
			}
		});
	}

	private void fill(String usr, String pwd) {
		if (usr != null && !"".equals(usr)) {
			usernameEt.setText(usr);
			passwordEt.setText(pwd);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1 && data != null) {
			fill(data.getStringExtra("usr"), data.getStringExtra("pwd"));
		}
	}

	/** QQ 授权结果：取 openid 后以 QQ 帐号登录，并记下 QQ 绑定 */
	private BroadcastReceiver qqReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(this);
			final String accessToken = intent.getStringExtra(TencentOpenHost.ACCESS_TOKEN);
			if (accessToken == null) {
				handler.sendEmptyMessage(1);
				return;
			}
			TencentOpenAPI.openid(accessToken, new Callback() {
				public void onSuccess(Object obj) {
					String openId = ((OpenId) obj).getOpenId();
					Bind.saveQQ(accessToken, openId);
					thirdLogin(openId, "qq");
				}

				public void onFail(int ret, String msg) {
					handler.sendEmptyMessage(1);
				}
			});
		}
	};

	private void thirdLogin(final String thirdLogin, final String site) {
		handler.sendEmptyMessage(4);
		new Thread() {
			public void run() {
				try {
					Response res = agent.loginByThridPart(thirdLogin, site);
					if (online.online() && res != null) {
						loginResult(res, null, null);
					} else {
						handler.sendEmptyMessage(online.online() ? 3 : 2);
					}
				} catch (HttpException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	/** 同 telriRioInitiate.autoLogin / Agent.getSkey：prelogin 取 token，再登录 */
	private void login(String usr, String pwdHash) {
		try {
			String index = UUID.randomUUID().toString();
			Response res = agent.prelogin(index);
			if (online.online() && res != null) {
				String preToken = res.asString().replace("\n", "");
				Response loginRes = agent.login(usr, MD5Util.encrypt(preToken + "-" + pwdHash), index);
				if (online.online() && loginRes != null) {
					loginResult(loginRes, usr, pwdHash);
					return;
				}
			}
			handler.sendEmptyMessage(online.online() ? 3 : 2);
		} catch (HttpException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * 解析 loginInfo；成功则保存会话、帐号和用户记录。第三方登录（usr 为 null）用服务器给的登录名和密码。
	 */
	private void loginResult(Response res, String usr, String pwdHash) throws HttpException {
		LoginInfo loginInfo = LoginInfo.create((Element) res.asDocument()
				.getElementsByTagName("loginInfo").item(0));
		if (1 != loginInfo.result.code) {
			handler.sendEmptyMessage(1);
			return;
		}
		if (usr == null) {
			usr = loginInfo.user.login;
			pwdHash = loginInfo.user.password;
		}
		loginInfo.user.login = usr;
		loginInfo.user.password = pwdHash;
		// 先换用户，getDB() 在这里（而不是别的线程里）重建附件触发器
		Setting.USER_ID = loginInfo.user.user_id;
		telriRioDatabase db = idb.getDB();
		if (db.insertUser(loginInfo.user) == -1) {
			db.updateUserWithNotLastSyncTime(loginInfo.user);
		}
		// 本地的默认分类和体验时的笔记归到这个用户，同下载同步遇到“默认分类”时一样
		db.changeCategory(loginInfo.user.default_category_id, loginInfo.user.user_id);
		db.deleteSync(Setting.DATA_TYPE_CATEGORY, String.valueOf(loginInfo.user.default_category_id));
		db.updateUser(loginInfo.user.user_id, loginInfo.user.default_category_id);
		agent.setSession(loginInfo.user.user_id, loginInfo.skey);
		iApp.saveAgent(agent);

		Setting.USER_SHARE = loginInfo.shareCount;
		Setting.USERNAME = usr;
		Setting.PASSWORD = pwdHash;
		Setting.SKEY = loginInfo.skey;
		InfoConstants.LoginState = true;
		SharedPreferences.Editor edit = iPre.edit();
		edit.putString("session_key", loginInfo.skey);
		edit.putString("username", usr);
		edit.putString("password", pwdHash);
		edit.putInt("userId", loginInfo.user.user_id);
		edit.putBoolean("isLog", true);
		edit.putBoolean("logined", remember);
		edit.commit();
		handler.sendEmptyMessage(0);
	}

	/** 0 登录成功，1 被拒，2 无网络，3 服务器无响应，4 开始第三方登录 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what != 4) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				// 同 telriRioInitiate：开了密码锁先输密码
				if (iPre.getBoolean("SRCEEN_LOCK", false)) {
					startActivity(new Intent(LoginActivity.this, MainPassword.class));
					overridePendingTransition(R.anim.updown_in, R.anim.updown_in);
				} else {
					Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				finish();
				break;
			case 1:
				displayToast(getString(R.string.login_status_invalid_username_or_password));
				break;
			case 2:
				displayToast(getString(R.string.login_status_network_or_connection_error));
				break;
			case 3:
				displayToast(getString(R.string.login_status_failure));
				break;
			case 4:
				progressDialog.show();
				break;
			}
		}
	};

	public void displayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
}
