/*
 * Posts one local image with a caption to a Tencent Weibo account through TAPI.addPic, reusing the
 * shared photo upload layout with its album selector hidden. onCreate reads the "path" extra,
 * builds the form and decodes a preview bitmap, and the upload button then runs the request on a
 * new thread. That thread stores the raw reply in response and posts message 71, or posts 72 if
 * the call threw, and the main-thread handler turns the message into a toast. The OAuth
 * credentials are rebuilt from preferences on every upload.
 */
package com.telririo.android.handwrite;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.android.R;
import com.telririo.android.telriRioApplication;
import com.renren.api.connect.android.photos.PhotoUploadRequestParam;
import com.tencent.weibo.api.TAPI;
import com.tencent.weibo.oauthv2.OAuthV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class TencentPhoto extends BaseActivity {

	private telriRioApplication iApp;
	private SharedPreferences iPre;
	private static final int DATA_ERROR = 0xfffe;
	private static final int DATA_COMPLETE = 0xffff;
	private static final String BEAN_LABEL = "bean";
	// 用于表示可能出现异常的标签
	private static final String ERROR_LABEL = "error";
	private static final int DATA_FAULT = 0xfffd;

	private EditText photoCaptionValue;
	private ImageView photoViewImage;
	private String pathString = null;
	private File file;
	/**
	 * Decoded preview shown in the form and recycled in onDestroy.
	 */
	private Bitmap bitmap;

	private TAPI tAPI;

	/**
	 * Raw reply text written by the upload thread and read by the handler once message 71 arrives.
	 */
	private String response;

	Button choseButton;
	TextView choseer;
	RelativeLayout rLayout;

	private ProgressDialog proDialog = null;

	private Thread uploadthread = new Thread();
	PhotoUploadRequestParam photoParam = new PhotoUploadRequestParam();

	@Override
	protected void onDestroy() {
		// uploadthread starts as an unstarted Thread, so isAlive is false until an upload has
		// begun. Thread.stop is not supported on Android, so the thread is only interrupted.
		if (uploadthread.isAlive() && uploadthread != null) {
			uploadthread.interrupt();
		}
		if (null != bitmap) {
			bitmap.recycle();
			System.gc();
		}
		super.onDestroy();
	}

	/**
	 * For message 71, the handler matches the stored reply against known error phrases in order,
	 * and the first phrase found decides the toast. A reply containing both "add fail" and "pic
	 * upload error", for example, shows the server-error text. A reply with none of the phrases
	 * counts as success. Message 72 means addPic threw, and any other code does nothing here.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 71:
				dismissProgress();
				System.out.println(response);
				if (response.contains("post content repeated")) {
					Toast.makeText(TencentPhoto.this, "上传失败，请勿重复提交相同微博",
							Toast.LENGTH_SHORT).show();
				} else if (response.contains("not verify real name")) {
					Toast.makeText(TencentPhoto.this,
							"上传失败，未通过实名认证的账号，请更换微博账号", Toast.LENGTH_SHORT)
							.show();
				} else if (response.contains("error content len")) {
					Toast.makeText(TencentPhoto.this, "上传失败，微博内容超出长度限制",
							Toast.LENGTH_SHORT).show();
				} else if (response.contains("forbidden content")) {
					Toast.makeText(TencentPhoto.this, "上传失败，请使用文明用语",
							Toast.LENGTH_SHORT).show();
				} else if (response.contains("post content too fast")) {
					Toast.makeText(TencentPhoto.this, "上传失败，您发布的频率太快了，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else if (response.contains("add fail")) {
					Toast.makeText(TencentPhoto.this, "上传失败，服务器错误，请稍后再试",
							Toast.LENGTH_SHORT).show();
				} else if (response.contains("pic upload error")) {
					Toast.makeText(TencentPhoto.this, "上传失败", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(TencentPhoto.this, "上传成功", Toast.LENGTH_SHORT)
							.show();
				}

				break;
			case 72:
				dismissProgress();
				Toast.makeText(TencentPhoto.this, "上传失败", Toast.LENGTH_SHORT)
						.show();
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds OAuthV2 credentials from six preference keys, and any key that is missing is set as
	 * an empty string.
	 */
	private OAuthV2 setAuthV2() {
		OAuthV2 oV2 = new OAuthV2();
		oV2.setClientId(iPre.getString("oauth_consumer_key","") );
		oV2.setAccessToken( iPre.getString("access_token","") );
		oV2.setOpenid( iPre.getString("openid","") );
		oV2.setClientIP(  iPre.getString("clientip","") );
		oV2.setOauthVersion( iPre.getString("oauth_version","") );
		oV2.setScope( iPre.getString("scope","") );
		return oV2;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		iApp = (telriRioApplication) this.getApplicationContext();
		iPre = telriRioApplication.iPref;

		Intent intent = this.getIntent();
		pathString = intent.getStringExtra("path");

		RelativeLayout photoUploadLayout = (RelativeLayout) LayoutInflater
				.from(getBaseContext()).inflate(R.layout.photo_upload_layout,
						null);
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		root.addView(photoUploadLayout, layoutParams);

		titlebarText.setText("上传照片");

		// The album label and the chooser button are hidden because this upload takes no album.
		choseer = (TextView) findViewById(R.id.xiangceselect);
		choseer.setVisibility(View.GONE);
		rLayout = (RelativeLayout) findViewById(R.id.btn);
		rLayout.setVisibility(View.GONE);

		file = new File(pathString);
		photoCaptionValue = (EditText) findViewById(R.id.renren_demo_photo_caption);
		photoCaptionValue.setText("来自【海知笔记】的分享");
		photoViewImage = (ImageView) findViewById(R.id.renren_demo_photo_image);
		bitmap = null;
		FileInputStream fis = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Uses the same threshold as the QQ screen: above 307200 bytes the decoder is asked to
			// subsample by 5. A missing file or an out-of-memory error leaves bitmap null, which
			// shows as an empty image.
			if (file.length() > 300 * 1024) {
				options.inSampleSize = 5;
			}
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis, null, options);
		} catch (FileNotFoundException e) {
			showTip("设置缩略图出现异常");
		} catch (OutOfMemoryError e) {
			showTip("内存不足，请退出程序重新进入");
		}

		photoViewImage.setImageBitmap(bitmap);

		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress("正在上传照片", "Wating...");

				// Each tap starts a new thread and replaces uploadthread, so onDestroy can only
				// interrupt the most recent upload.
				uploadthread = new Thread(new Runnable() {

					@Override
					public void run() {
						tAPI = new TAPI("2.a");
						try {
							// The caption text goes out as the post text and pathString names the
							// image file to attach.
							response = tAPI.addPic(
									setAuthV2(),
									"json",
									photoCaptionValue.getText()
											.toString(), null, pathString);
							System.out.println(response);
							// The handler message is posted before finish, so the toast is queued
							// for the main thread while the activity begins closing. finish runs
							// after either outcome.
							handler.sendEmptyMessage(71);
							finish();
						} catch (Exception e) {
							handler.sendEmptyMessage(72);
							finish();
							e.printStackTrace();
						}
					}
				});
				uploadthread.start();
			}
		});

	}
}
