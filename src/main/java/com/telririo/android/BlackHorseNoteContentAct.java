/*
 * Shows one note at a time from a list passed in by the caller, and the user can step forward and
 * back through that list. Each step first looks the note up in the local database by its id. If no
 * content is stored there, the note is fetched from the server on a worker thread and the result
 * is saved. Both paths end in a Handler message on the main thread, which renders the note, undoes
 * the position change if loading failed, and enables or greys out the step buttons.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.data.Note;
import com.telririo.data.NoteListInfo;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.network.Agent;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class BlackHorseNoteContentAct extends Activity {
	
	private telriRioApplication iApp;
	private DatabaseRobot idb;
	private Agent webAgent = null;
	private NoteListInfo noteListInfo = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Entries come from the "data" extra, and each map must hold a "noteId" value, which is read
	 * whenever the position changes or the attachment bar is tapped.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * This is the index into data, and the step buttons keep it between 0 and maxSize - 1.
	 */
	private int position = 0;
	private int maxSize = 0;
	/**
	 * The step buttons set this flag so the handler knows which way to move position back if
	 * loading the new note fails.
	 */
	private boolean isNext = false;
	private boolean isBack = false;
	private Response res = null;
	private WebView webView = null;
	private TextView titleTv = null;
	private Button nextBtn = null;
	private Button backBtn = null;
	private ImageButton infoBtn = null;
	private ImageView attachmentImg = null;
	private TextView countTv = null;
	private RelativeLayout toAttachmentDetailRl = null;
	private RelativeLayout bottomBar = null;
	private String noteIdStr = "0";
	/**
	 * This is set from the local database before every load and replaced by the fetched note on
	 * success; setListContent renders whatever it holds when message 0 arrives.
	 */
	private Note currentNote = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_note_content);
		iApp = (telriRioApplication) getApplicationContext();
		iApp.setFriendActList(this);
		idb = new DatabaseRobot(telriRioDatabase.getInstance(this));
		// Views must be looked up before the listeners attach, and before getIntentData, which may
		// hide bottomBar.
		initWidget();
		setListener();
		setBackAction();
		// This must run before the first AsyncGetData call, because that call indexes data by
		// position.
		getIntentData();
		setAttachmentImgState(false);
		// The dialog is created before the first load because AsyncGetData may show it at once.
		progressDialog = new ProgressDialog(BlackHorseNoteContentAct.this);
		progressDialog.setMessage("努力加载中…");
		AsyncGetData();
	}

	private void initWidget() {
		webView = (WebView) findViewById(R.id.note_content_web);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		titleTv = (TextView) findViewById(R.id.title_tv);
		nextBtn = (Button) findViewById(R.id.bt_next);
		backBtn = (Button) findViewById(R.id.bt_back);
		infoBtn = (ImageButton) findViewById(R.id.info_img);
		// 隐藏信息按钮
		infoBtn.setVisibility(View.INVISIBLE);
		attachmentImg = (ImageView) findViewById(R.id.attachment_img);
		countTv = (TextView) findViewById(R.id.count_tv);
		toAttachmentDetailRl = (RelativeLayout) findViewById(R.id.to_attachment_detail_rl);
		bottomBar = (RelativeLayout) findViewById(R.id.rl3);
	}

	private void setListener() {
		nextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next advances only while a later entry exists; with maxSize 5, position 4 is the
				// last one and shows a toast instead.
				if (position < maxSize - 1) {
					// Position moves before the load, and the handler moves it back if the load
					// fails.
					position++;
					isNext = true;
					AsyncGetData();
				} else {
					Toast.makeText(BlackHorseNoteContentAct.this, "已经是最后一篇了",
							1000).show();
				}
			}
		});
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (position > 0) {
					position--;
					isBack = true;
					AsyncGetData();
				} else {
					Toast.makeText(BlackHorseNoteContentAct.this, "已经是第一篇了",
							1000).show();
				}
			}
		});

		toAttachmentDetailRl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("noteid->"
						+ data.get(position).get("noteId").toString());
				Intent intent = new Intent(BlackHorseNoteContentAct.this,
						AttachmentListAct.class);
				// The attachment list receives the note id at the current position as a string
				// under the "noteid" key.
				intent.putExtra("noteid", data.get(position).get("noteId")
						.toString());
				startActivity(intent);
			}
		});
	}

	private void AsyncGetData() {
		noteIdStr = data.get(position).get("noteId").toString();
		currentNote = getLocalData();
		// A missing or empty body means nothing is stored locally, so the note is fetched on a
		// background thread while the dialog covers the screen.
		if (currentNote.content == null || currentNote.content.equals("")) {
			progressDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					getData();
				}
			}).start();
		} else {
			// Through the handler, so the step flags and button states are updated as after a fetch.
			handler.sendEmptyMessage(0);
		}
	}

	private Note getLocalData() {
		return idb.queryShareNoteContent(noteIdStr);
	}

	private void getData() {
		// This runs on the worker thread started by AsyncGetData, and each outcome posts a message
		// code: 0 for a response, 2 for a null response, 3 for an HTTP error.
		webAgent = new Agent();
		try {
			res = webAgent.queryNote(noteIdStr, Setting.SKEY);
			if (res != null) {
				Document doc = res.asDocument();
				noteListInfo = NoteListInfo.parseDataFromDoc(doc);
				// Only the first rich note is used; its content is saved under the current id, so
				// the next visit to this entry skips the network.
				if (noteListInfo != null && noteListInfo.richNotes.size() > 0) {
					idb.updateShareNote(
							noteIdStr,
							noteListInfo.richNotes.get(0).getNote().content);
					currentNote = noteListInfo.richNotes.get(0).getNote();
				}
				// Message 0 is sent even when the response held no notes, and in that case the
				// note read from the database is shown again.
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(2);// 返回为空
			}
		} catch (HttpException e) {
			e.printStackTrace();
			System.out.println("error");
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * The Handler is created while the activity is constructed, so messages from the worker thread
	 * are handled on the main thread, where views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				setListContent();
				break;
			case 1:
				progressDialog.dismiss();
				// This undoes the step: if next moved position from 2 to 3 and the fetch failed,
				// position returns to 2.
				if (isNext) {
					position--;
				}
				if (isBack) {
					position++;
				}
				Toast.makeText(BlackHorseNoteContentAct.this,
						"暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			case 2:
				progressDialog.dismiss();
				if (isNext) {
					position--;
				}
				if (isBack) {
					position++;
				}
				Toast.makeText(BlackHorseNoteContentAct.this,
						"暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			case 3:
				progressDialog.dismiss();
				if (isNext) {
					position--;
				}
				if (isBack) {
					position++;
				}
				Toast.makeText(BlackHorseNoteContentAct.this,
						"暂时连不上服务器，请稍后再试！", 1000).show();
				break;

			default:
				break;
			}
			// The flags are cleared on every message so that a later load from the database cannot
			// move position back again.
			isNext = false;
			isBack = false;
			// At the last index next is greyed out and made unclickable; with a single entry both
			// buttons end up disabled.
			if (position == maxSize - 1) {
				nextBtn.setBackgroundResource(R.drawable.in3_3);
				nextBtn.setClickable(false);
			} else {
				nextBtn.setBackgroundResource(R.drawable.btn_in3_action);
				nextBtn.setClickable(true);
			}
			if (position == 0) {
				backBtn.setBackgroundResource(R.drawable.in2_3);
				backBtn.setClickable(false);
			} else {
				backBtn.setBackgroundResource(R.drawable.btn_in2_action);
				backBtn.setClickable(true);
			}
		}
	};

	private void setListContent() {
		if (currentNote != null) {
			// The content is passed through Utils.safeContent and loaded as UTF-8 HTML with no
			// base URL.
			webView.loadDataWithBaseURL(null,
					Utils.safeContent(currentNote), "text/html", "utf-8", null);
			titleTv.setText(currentNote.title);
		}
	}

	private void getIntentData() {
		Intent intent = getIntent();
		// When no position extra is given, the first entry is used.
		position = intent.getIntExtra("position", 0);
		data = (ArrayList<HashMap<String, Object>>) intent.getExtras().get(
				"data");
		maxSize = data.size();
		// With only one note there is nowhere to step, so the navigation bar is removed.
		if (maxSize == 1) {
			bottomBar.setVisibility(View.GONE);
		}
	}

	private void setBackAction() {
		findViewById(R.id.return_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that returns result code 100 closes this screen too, and the same code is passed
		// on to this screen's own caller.
		if (resultCode == 100) {
			setResult(100);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The activity is handed back to the application after teardown; onCreate had passed it to
		// setFriendActList.
		iApp.removeLastOfList(this);
	}

	/**
	 * The attachment icon and its count are shown or hidden together, and onCreate starts with
	 * both hidden.
	 */
	private void setAttachmentImgState(boolean state) {
		if (state) {
			attachmentImg.setVisibility(View.VISIBLE);
			countTv.setVisibility(View.VISIBLE);
		} else {
			attachmentImg.setVisibility(View.GONE);
			countTv.setVisibility(View.GONE);
		}
	}
}
