package com.telririo.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.view.RenrenAuthListener;
import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenHost;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;
import com.tencent.weibo.oauthv2.OAuthV2;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;
import com.telririo.utils.InfoConstants;
import com.weibo.net.DialogError;
import com.weibo.net.Weibo;
import com.weibo.net.WeiboDialogListener;
import com.weibo.net.WeiboException;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * 绑定帐号：新浪微博、人人网、腾讯微博、QQ。授权后记下令牌和绑定标志 (renrenbind, tencentbind,
 * qqbind)，设置页按它们显示图标。
 */
public class Bind extends Activity {
	private SharedPreferences iPre;
	private ProgressBar progressBar;
	private Renren renren;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind);
		iPre = telriRioApplication.iPref;
		progressBar = (ProgressBar) findViewById(R.id.sync_progressBar);
		renren = new Renren("YOUR_RENREN_API_KEY", "YOUR_RENREN_SECRET", "YOUR_RENREN_APP_ID", this);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.weibo_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Weibo.getInstance().authorize(Bind.this, new WeiboDialogListener() {
					public void onComplete(Bundle values) {
						handler.sendEmptyMessage(0);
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
		findViewById(R.id.renren_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				renren.authorize(Bind.this, new String[] { "photo_upload" }, new RenrenAuthListener() {
					public void onComplete(Bundle values) {
						iPre.edit().putBoolean("renrenbind", true).commit();
						handler.sendEmptyMessage(0);
					}
				});
			}
		});
		findViewById(R.id.tencent_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OAuthV2 oAuth = new OAuthV2();
				oAuth.setClientId("YOUR_CONSUMER_KEY");
				Intent intent = new Intent(Bind.this, OAuthV2AuthorizeWebView.class);
				intent.putExtra("oauth", oAuth);
				startActivityForResult(intent, 1);
			}
		});
		findViewById(R.id.qq_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				authorizeQQ(Bind.this, qqReceiver);
			}
		});
		showBind();
	}

	/** 0 刷新绑定状态，1 绑定失败 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			if (msg.what == 1) {
				Toast.makeText(Bind.this, "绑定失败", Toast.LENGTH_SHORT).show();
			}
			showBind();
		}
	};

	/** QQ 授权结果：取 openid 后记下 QQ 令牌和绑定 */
	private BroadcastReceiver qqReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceiver(this);
			final String accessToken = intent.getStringExtra(TencentOpenHost.ACCESS_TOKEN);
			TencentOpenAPI.openid(accessToken, new Callback() {
				public void onSuccess(Object obj) {
					saveQQ(accessToken, ((OpenId) obj).getOpenId());
					handler.sendEmptyMessage(0);
				}

				public void onFail(int ret, String msg) {
					handler.sendEmptyMessage(1);
				}
			});
		}
	};

	/** QQ 授权：先注册接收结果广播的 receiver，再打开授权页 */
	public static void authorizeQQ(Activity activity, BroadcastReceiver receiver) {
		activity.registerReceiver(receiver, new IntentFilter(TencentOpenHost.AUTH_BROADCAST),
				Context.RECEIVER_NOT_EXPORTED);
		Intent intent = new Intent(activity, TAuthView.class);
		intent.putExtra(TencentOpenHost.CLIENT_ID, "YOUR_QQ_APP_ID");
		intent.putExtra(TencentOpenHost.SCOPE, "get_user_info,list_album,upload_pic");
		activity.startActivity(intent);
	}

	/** 记下 QQ 令牌、openid 和绑定 */
	public static void saveQQ(String accessToken, String openId) {
		SharedPreferences.Editor editor = telriRioApplication.iPref.edit();
		editor.putString("qqmAccessToken", accessToken);
		editor.putString("qqmOpenId", openId);
		editor.putBoolean("qqbind", true);
		editor.commit();
	}

	/** 腾讯微博授权结果：各令牌参数以其名字存入设置 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == OAuthV2AuthorizeWebView.RESULT_CODE) {
			InfoConstants.oAuth = (OAuthV2) data.getSerializableExtra("oauth");
			List<NameValuePair> oauthList = InfoConstants.oAuth.getTokenParamsList();
			SharedPreferences.Editor editor = iPre.edit();
			for (NameValuePair pair : oauthList) {
				editor.putString(pair.getName(), pair.getValue());
			}
			editor.putBoolean("tencentbind", true);
			editor.commit();
			showBind();
		}
	}

	private void showBind() {
		String token = Weibo.getInstance().getAccessToken();
		show(token != null && !"".equals(token), R.id.weibo_iv, R.drawable.weibo, R.drawable.weibo_2, R.id.bind);
		show(iPre.getBoolean("renrenbind", false), R.id.renren_iv, R.drawable.renren, R.drawable.renren_2,
				R.id.renrenbind);
		show(iPre.getBoolean("tencentbind", false), R.id.tencent_iv, R.drawable.tencent, R.drawable.tencent_2,
				R.id.tencentbind);
		show(iPre.getBoolean("qqbind", false), R.id.qq_iv, R.drawable.qq, R.drawable.qq_2, R.id.qqbind);
	}

	private void show(boolean bound, int iv, int on, int off, int tv) {
		findViewById(iv).setBackgroundResource(bound ? on : off);
		((TextView) findViewById(tv)).setText(bound ? "已绑定" : "未绑定");
	}
}
