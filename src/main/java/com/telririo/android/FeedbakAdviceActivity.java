/*
 * Collects feedback text, an email and a phone number, and sends them through the application's
 * shared Agent on a background thread. Empty content is rejected with a toast before connectivity
 * is checked, and when offline a network settings dialog is shown instead of sending. The worker
 * reports back through handler: what=1 for an HTTP 200 reply, and 0 for any other status, a null
 * response or an HttpException. handler then dismisses the progress dialog, shows a toast, and
 * closes the screen only on success.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.network.Agent;
import com.telririo.network.CheckNetwork;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.CustomDialog;
import com.telririo.utils.SharedPreUtils;

public class FeedbakAdviceActivity extends Activity {

	private EditText feedback_content;
	private EditText feedback_email;
	private EditText feedback_phone;
	private Button feedback_commit;
	private TextView feedback_back;
	private String scontent = "";
	private String semail = "";
	private String sphone = "";
	private telriRioApplication iApp = null;
	private SharedPreferences iPre = null;
	private Agent agent = null;
	private ProgressDialog progressDialog = null;
	private CheckNetwork online = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback_information_more);
		feedback_content = (EditText) this
				.findViewById(R.id.feedback_information_edit);
		feedback_email = (EditText) this
				.findViewById(R.id.feedback_information_email_et);
		feedback_phone = (EditText) this
				.findViewById(R.id.feedback_information_phonenum_et);
		feedback_commit = (Button) this
				.findViewById(R.id.feedback_information_commit_btn);
		feedback_back = (TextView) this
				.findViewById(R.id.feedback_information_back);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");

		// Prefills the email box with the stored username preference.
		feedback_email.setText(SharedPreUtils.getSharePre(this,
				"com.telririo.android_preferences", "username"));
		iApp = (telriRioApplication) this.getApplicationContext();
		iPre = telriRioApplication.iPref;
		agent = iApp.agent;
		online = new CheckNetwork(this);
		// 提交反馈信息
		feedback_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The inputs are copied into fields at click time, so the worker thread sends
				// exactly what was on screen.
				scontent = feedback_content.getText().toString();
				semail = feedback_email.getText().toString();
				sphone = feedback_phone.getText().toString();
				// Only the content is required; email and phone may be sent empty.
				if ("".equals(scontent)) {
					DisplayToast("请提交有意义的信息啦:(");
				} else {
					if (online.online()) {
						progressDialog.show();
						// 启动后台线程进行请求反馈并显示
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {

									Response res = agent.feedback(scontent, semail, sphone);
									// A null response is treated the same as a non-200 status.
									if (res != null && 200 == res.getStatusCode()) {
										handler.sendEmptyMessage(1);
									} else {
										// 连接服务器失败.
										handler.sendEmptyMessage(0);
									}
								} catch (HttpException e) {
									handler.sendEmptyMessage(0);
									e.printStackTrace();
								}
							}
						}).start();
					} else {
						CustomDialog
								.showSetNetWorksDialog(FeedbakAdviceActivity.this);
					}
				}

			}
		});

		// 返回
		feedback_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Created during construction on the main thread, so handleMessage runs there, where dialogs
	 * and toasts must be touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// 连接服务器失败.
				progressDialog.dismiss();
				DisplayToast("暂时连不上服务器，请稍后再试！");
				break;
			case 1:
				// 反馈成功
				progressDialog.dismiss();
				DisplayToast("谢谢您宝贵的建议。您的支持，会帮助我们做出更好的产品，谢谢: )");
				// Finishes only after success; on failure the screen stays open with the typed
				// text kept for a retry.
				finish();
				break;
			default:
			}
		}
	};

	public void DisplayToast(String str) {
		Toast toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		toast.show();
	}

}
