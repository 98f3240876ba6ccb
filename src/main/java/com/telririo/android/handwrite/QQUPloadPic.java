/*
 * Lets the user upload one image file, named by the "path" extra, to a QQ photo album through
 * TencentOpenAPI. onCreate first calls QQshare, which lists the user's albums on a worker thread.
 * The results fill the shared name list, the name-to-id map and albumItems, and the callback then
 * signals the handler so the loading dialog closes. Meanwhile onCreate builds the upload form and
 * a preview bitmap. The chooser button posts message 73 so the handler shows the album list, and
 * the chosen name sets aid. The upload button reads the file bytes and sends them with that album
 * id, or with none when noAlbum is set or the default label is still shown.
 */
package com.telririo.android.handwrite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.android.R;
import com.telririo.android.telriRioApplication;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.TDebug;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QQUPloadPic extends BaseActivity {

	private telriRioApplication iApp;
	/**
	 * Preferences taken from the application; the QQ token and open id come from its
	 * qqmAccessToken and qqmOpenId keys, with an empty string when a key is absent.
	 */
	private SharedPreferences iPre;

	private static final int DATA_ERROR = 0xfffe;
	private static final int DATA_COMPLETE = 0xffff;
	private static final String BEAN_LABEL = "bean";
	// 用于表示可能出现异常的标签
	private static final String ERROR_LABEL = "error";
	private static final int DATA_FAULT = 0xfffd;

	public static final int PROGRESS = 0;

	ImageButton choseButton;

	/**
	 * Indicate the request code of pick picture activity
	 */
	public static final int REQUEST_PICK_PICTURE = 1001;

	public Uri uri;

	public String mAccessToken;
	public String mOpenId;
	public boolean qqbind;
	private TuyaActivity.AuthReceiver receiver;

	TextView chosenameTextView;

	private EditText photoCaptionValue;
	private ImageView photoViewImage;
	private String pathString = null;
	private File file;
	/**
	 * Static, so the decoded preview belongs to the class rather than to one instance; onCreate
	 * sets it and onDestroy recycles it.
	 */
	private static Bitmap bitmap = null;

	private String acctoken = null;
	private String openid = null;
	/**
	 * Album id sent with the upload; it starts empty and is set only when the user picks an album
	 * in the chooser.
	 */
	private String aid = "";
	/**
	 * Album names for the chooser, appended in listing order by QQshare's success callback;
	 * albumItems is built from this list as an array.
	 */
	List<String> name = new ArrayList<String>();
	/**
	 * Starts as an unstarted thread so onDestroy can test isAlive even before QQshare has replaced
	 * it.
	 */
	private Thread qqthread = new Thread();

	private ProgressDialog proDialog = null;

	/**
	 * Maps album name to album id; if two albums share a name, the id of the last one listed is
	 * kept.
	 */
	private HashMap<String, String> qqxiangcheHashMap = new HashMap<String, String>();
	private String albumItems[] = null;
	private boolean noAlbum = false;

	/**
	 * Recycles the shared preview bitmap and interrupts the listing thread if it is still running,
	 * before handing off to the base class.
	 */
	@Override
	protected void onDestroy() {
		if (null != bitmap) {
			bitmap.recycle();
			System.gc();
		}
		if (null != qqthread) {
			if (qqthread.isAlive()) {
				qqthread.interrupt();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread and handles this activity's own message codes: 73 opens the album
	 * chooser, 74 closes the loading dialog after a listing, 75 closes it and reports that the
	 * account has no album, and any other code dismisses the upload progress.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 73:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						QQUPloadPic.this);
				builder.setTitle("上传至相册:");
				// albumItems stays null until listing succeeds and fills it, and the first entry
				// starts out checked.
				builder.setSingleChoiceItems(albumItems, 0,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// whichButton is the index of the tapped row, so tapping the
								// second row gives albumItems[1]; aid is then looked up in the map
								// by that name.
								String name = albumItems[whichButton];
								chosenameTextView.setText(name);
								aid = qqxiangcheHashMap.get(name);
							}
						});

				// The back button only closes the dialog, so the previous choice and aid stay as
				// they were.
				builder.setNegativeButton("返回",
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog choseAlertDialog = builder.create();
				choseAlertDialog.show();
				break;
			case 74:
				proDialog.dismiss();

				break;
			case 75:
				proDialog.dismiss();
				Toast.makeText(
						QQUPloadPic.this,
						"您的QQ账户没有相册，点击上传将新建贴图相册，并将内容传至此相册中",
						Toast.LENGTH_LONG).show();
				name.add("贴图相册");

				break;

			default:
				dismissProgress();
				break;
			}
		};
	};

	/**
	 * Shows a loading dialog, then lists the albums on a new thread with the stored token and open
	 * id. Both callbacks switch back to the main thread before touching shared fields, and each
	 * ends by posting 74 or 75 so the dialog is closed.
	 */
	private void QQshare() {
		proDialog = new ProgressDialog(this);
		proDialog.setMessage("努力加载中…");
		proDialog.show();

		qqthread = new Thread(new Runnable() {

			@Override
			public void run() {

				TencentOpenAPI.listAlbum(iPre.getString("qqmAccessToken", ""),
						"YOUR_QQ_APP_ID",
						iPre.getString("qqmOpenId", ""), new Callback() {

							@Override
							public void onSuccess(final Object obj) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {

										String result = obj.toString();
										System.out.println(obj.toString());
										String[] albums = result.split(",");
										for (int i = 0; i < albums.length; i++) {
											String[] lines = albums[i].split("\n");
											String albumId = lines[0].split(":")[1];
											String albumName = lines[4].split(":")[1];
											name.add(albumName);
											qqxiangcheHashMap.put(albumName, albumId);
										}

										// albumItems is rebuilt from the whole list, so it also
										// holds any names that were added to it earlier.
										albumItems = new String[name.size()];
										albumItems = name.toArray(albumItems);
										handler.sendEmptyMessage(74);

									}
								});
							}

							@Override
							public void onFail(int ret, final String msg) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										System.out.println(msg);
										// noAlbum marks the "no album" case, so the upload then
										// leaves out albumid.
										if (msg.contains("No value for album")) {
											noAlbum = true;
										}
										handler.sendEmptyMessage(75);
									}
								});

							}
						});
			}
		});
		qqthread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iApp = (telriRioApplication) this.getApplicationContext();
		iPre = telriRioApplication.iPref;

		// Album listing starts before the form is built, so its loading dialog covers the rest of
		// setup.
		QQshare();
		Intent intent = this.getIntent();
		pathString = intent.getStringExtra("path");
		// The token and open id are read once here and reused by every upload from this instance.
		acctoken = iPre.getString("qqmAccessToken", "");
		openid = iPre.getString("qqmOpenId", "");

		RelativeLayout photoUploadLayout = (RelativeLayout) LayoutInflater
				.from(getBaseContext()).inflate(R.layout.photo_upload_layout,
						null);
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		root.addView(photoUploadLayout, layoutParams);

		titlebarText.setText("上传照片");

		// The same file feeds both the preview and, through uri, the bytes that are uploaded.
		file = new File(pathString);
		uri = Uri.fromFile(file);

		photoCaptionValue = (EditText) findViewById(R.id.renren_demo_photo_caption);
		photoCaptionValue.setText("来自【海知笔记】的分享");
		photoViewImage = (ImageView) findViewById(R.id.renren_demo_photo_image);
		// 获取选择的文件夹
		chosenameTextView = (TextView) findViewById(R.id.chose_name);
		// This default label also serves as the marker for uploading without an album id, which
		// the upload handler checks.
		chosenameTextView.setText("贴图相册");

		choseButton = (ImageButton) findViewById(R.id.chose_btn);
		choseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(73);
			}
		});

		bitmap = null;
		FileInputStream fis = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Files larger than 307200 bytes ask the decoder to subsample by 5 to limit the
			// preview's memory, while a 200 KiB file decodes at full size. If decoding fails,
			// bitmap stays null and the image view shows nothing.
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
				// The progress dialog opened here is closed by dismissProgress in whichever upload
				// callback runs.
				showProgress("正在上传照片", "Wating...");
				Bundle param = new Bundle();
				byte[] data = null;
				try {
					// Reads the whole original file into memory in 1 KiB chunks. On IOException
					// data stays null and the request is still sent.
					InputStream is = getContentResolver().openInputStream(uri);
					ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = is.read(buffer)) != -1) {
						outSteam.write(buffer, 0, len);
					}
					outSteam.close();
					is.close();
					data = outSteam.toByteArray();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				param.putByteArray("picture", data);
				param.putString("photodesc", photoCaptionValue.getText()
						.toString());
				param.putString("title", photoCaptionValue.getText()
						.toString() + ".jpg");

				// 没有相册或选择贴图相册时不指定相册
				if (!noAlbum
						&& !chosenameTextView.getText().toString()
								.equals("贴图相册")) {
					// substring(1) drops the first character of the stored id, so "xabc" is sent
					// as "abc".
					param.putString("albumid", aid.substring(1));
				}

				param.putString("x", "0-360");
				param.putString("y", "0-360");

				// Both callbacks switch to the main thread, close the progress dialog, show the
				// outcome and finish the activity, so the screen also closes after a failed
				// upload. On failure, the return code and message also go to TDebug.msg.
				TencentOpenAPI.uploadPic(acctoken, "YOUR_QQ_APP_ID",
						openid, param, new Callback() {

							@Override
							public void onSuccess(Object obj) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgress();
										Toast.makeText(QQUPloadPic.this,
												"上传成功", Toast.LENGTH_SHORT)
												.show();
										finish();
									}
								});
							}

							@Override
							public void onFail(final int ret, final String msg) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dismissProgress();
										Toast.makeText(QQUPloadPic.this,
												"上传失败", Toast.LENGTH_SHORT)
												.show();
										System.out.println("error-->" + msg);
										TDebug.msg(ret + ": " + msg,
												QQUPloadPic.this);
										finish();
									}
								});
							}
						});
			}
		});

	}

}
