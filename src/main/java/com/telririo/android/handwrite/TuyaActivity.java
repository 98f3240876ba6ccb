/*
 * Lets the user draw with a finger on an image view backed by an offscreen bitmap, with the stroke
 * width taken from a seek bar. board() creates the bitmap and canvas lazily at the first touch,
 * clear or save, because the view has no size yet during onCreate. Saving writes the bitmap as a
 * JPEG to Setting.HANDWRITE_IMG_PATH and then either returns result 10 to the note that opened
 * this screen or starts a new handwritten note; the share buttons also save first and then open an
 * upload screen with that path. QQ sharing without a stored binding runs authorization first, and
 * AuthReceiver continues to the upload once an openid arrives.
 */
package com.telririo.android.handwrite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telririo.android.Bind;
import com.telririo.android.CreateNoteActivity;
import com.telririo.android.R;
import com.telririo.android.telriRioApplication;
import com.telririo.data.Setting;
import com.telririo.utils.InfoConstants;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.TencentOpenHost;
import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写（涂鸦）：在画板上画，调笔刷粗细，清除；保存时把图片写到 Setting.HANDWRITE_IMG_PATH，
 * 从笔记打开时（InfoConstants.notetohandwrite）返回 10 给笔记，否则新建一篇手写笔记；
 * 也可把图片分享到 QQ 相册、腾讯微博。
 */
public class TuyaActivity extends Activity {

	private ImageView tuya;
	private Bitmap bitmap;
	private Canvas canvas;
	/**
	 * Holds the stroke in progress; it is drawn onto the bitmap on each event and committed when
	 * the finger lifts.
	 */
	private Path path = new Path();
	private Paint paint = new Paint();
	/**
	 * The previous touch point, which serves as the control point of the next curve segment.
	 */
	private float lastX, lastY;
	private AuthReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.horz_scroll_app);
		tuya = (ImageView) findViewById(R.id.tuya);
		SeekBar seek = (SeekBar) findViewById(R.id.seek);

		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// A width of 0 would draw a hairline, so the width is kept at 1 or more.
		paint.setStrokeWidth(Math.max(seek.getProgress(), 1));

		seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				paint.setStrokeWidth(Math.max(progress, 1));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		tuya.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Makes sure the bitmap and canvas exist before anything is drawn on canvas.
				board();
				float x = event.getX(), y = event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					path.reset();
					path.moveTo(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					// Curves to the midpoint between the last and current points with the last
					// point as control, which smooths the line; e.g. moving from (10,10) to
					// (20,30) ends the segment at (15,20).
					path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
					break;
				case MotionEvent.ACTION_UP:
					path.lineTo(x, y);
					// Commits the finished stroke; path is reset, so the draw after the switch
					// paints nothing more.
					canvas.drawPath(path, paint);
					path.reset();
					break;
				}
				// During a move the growing path is drawn onto the bitmap again, painting the
				// earlier segments over the same pixels.
				canvas.drawPath(path, paint);
				lastX = x;
				lastY = y;
				tuya.invalidate();
				return true;
			}
		});

		findViewById(R.id.clear_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				board();
				// Paints white over the bitmap instead of replacing it, so the view keeps showing
				// the same image.
				canvas.drawColor(Color.WHITE);
				tuya.invalidate();
			}
		});

		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!save()) {
					return;
				}
				// The static flag marks an entry from a note; onDestroy resets it so the next
				// entry without it makes a new note.
				if (InfoConstants.notetohandwrite) {
					setResult(10); // 笔记按结果码 10 导入手写图片
				} else {
					startActivity(CreateNoteActivity.createIntent(4));
				}
				finish();
			}
		});

		findViewById(R.id.go_back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.share_tencent_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (save()) {
					share(TencentPhoto.class);
				}
			}
		});

		findViewById(R.id.share_qq_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!save()) {
					return;
				}
				// The "qqbind" preference records a completed QQ binding; with it the upload
				// screen opens directly.
				if (telriRioApplication.iPref.getBoolean("qqbind", false)) {
					share(QQUPloadPic.class);
				} else {
					// 未绑定 QQ 时先授权，AuthReceiver 收到结果后再打开上传界面
					receiver = new AuthReceiver();
					// Kept in the field so onDestroy can unregister it if the screen closes before
					// a result arrives.
					Bind.authorizeQQ(TuyaActivity.this, receiver);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Reset here so that a later visit not started from a note creates a new note.
		InfoConstants.notetohandwrite = false;
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/** 画板：第一次用时按画板大小建一张白底图 */
	private void board() {
		if (bitmap != null) {
			return;
		}
		int w = tuya.getWidth(), h = tuya.getHeight();
		// Before the first layout the view reports zero size, so the screen size is used instead.
		if (w <= 0 || h <= 0) {
			w = getWindowManager().getDefaultDisplay().getWidth();
			h = getWindowManager().getDefaultDisplay().getHeight();
		}
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		tuya.setImageBitmap(bitmap);
	}

	/** 把画板存成 JPEG 到 Setting.HANDWRITE_IMG_PATH */
	private boolean save() {
		board();
		File file = new File(Setting.HANDWRITE_IMG_PATH);
		// Creates the folder on the first save; the same file is overwritten by each later save.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 90 on the 0 to 100 scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return true;
		} catch (IOException e) {
			// Returning false stops the callers, which then neither return a result, create a note
			// nor open a share screen.
			Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private void share(Class<? extends Activity> screen) {
		Intent intent = new Intent(this, screen);
		// The saved file's location is passed to the share screen as the "path" extra.
		intent.putExtra("path", Setting.HANDWRITE_IMG_PATH);
		startActivity(intent);
	}

	/** QQ 授权结果：取 openid，记下 QQ 绑定，再打开 QQ 相册上传 */
	public class AuthReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters itself at once so only the first result is handled, and clears the field
			// so onDestroy does not unregister it a second time.
			unregisterReceiver(this);
			receiver = null;
			final String accessToken = intent.getStringExtra(TencentOpenHost.ACCESS_TOKEN);
			// A missing ACCESS_TOKEN extra is treated as a failed authorization.
			if (accessToken == null) {
				Toast.makeText(TuyaActivity.this, "QQ授权失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// openid answers asynchronously; both callbacks switch to the UI thread before showing
			// a toast or starting an activity.
			TencentOpenAPI.openid(accessToken, new Callback() {
				public void onSuccess(Object obj) {
					// The token and openid are stored through Bind.saveQQ before the upload screen
					// opens.
					Bind.saveQQ(accessToken, ((OpenId) obj).getOpenId());
					runOnUiThread(new Runnable() {
						public void run() {
							share(QQUPloadPic.class);
						}
					});
				}

				public void onFail(int ret, final String msg) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(TuyaActivity.this, "QQ授权失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			});
		}
	}
}
