/*
 * Shows one note at a time from a list handed over in the launching Intent, fetching each note's
 * content from the server and rendering it as HTML in a WebView. onCreate reads the list and the
 * start position, then AsyncGetData shows a progress dialog and runs getData on a new thread.
 * getData queries the note by its noteId and posts a result code to handler. On the main thread,
 * handler renders the note through setListContent, or undoes the pending move on failure, then
 * refreshes the previous and next buttons. The position, noteListInfo and res fields are shared
 * between the worker thread and handler.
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

import com.telririo.data.NoteListInfo;
import com.telririo.data.Setting;
import com.telririo.network.Agent;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.MyUtils;
import com.telririo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class OtherNoteContentAct extends Activity {
	private telriRioApplication iApp;
	private Agent webAgent = null;
	private NoteListInfo noteListInfo = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Each map must carry a "noteId" entry; this initial list is replaced by the one from the
	 * Intent in getIntentData.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * Index into data of the note being shown; the button guards keep it between 0 and maxSize -
	 * 1.
	 */
	private int position = 0;
	private int maxSize = 0;
	/**
	 * isNext and isBack record the direction of the pending move, so handler can roll position
	 * back if the fetch fails.
	 */
	private boolean isNext = false;
	private boolean isBack = false;
	private Response res = null;
	private WebView webView = null;
	private TextView titleTv = null;
	private Button nextBtn = null;
	private Button backBtn = null;
	private ImageButton infoBtn = null;
	/**
	 * Metadata of the most recently rendered note, passed to NoteInfoAct; it stays null until a
	 * load succeeds.
	 */
	private Bundle bundle = null;
	private ImageView attachmentImg = null;
	private TextView countTv = null;
	private RelativeLayout toAttachmentDetailRl = null;
	private RelativeLayout bottomBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_note_content);
		iApp = (telriRioApplication) getApplicationContext();
		// Registers with the application; onDestroy removes it again through removeLastOfList.
		iApp.setFriendActList(this);
		// initWidget must run before getIntentData, which hides bottomBar, and the dialog must
		// exist before AsyncGetData calls show.
		initWidget();
		setListener();
		setBackAction();
		getIntentData();
		// The attachment badge stays hidden until a loaded note reports a nonzero attachment
		// count.
		setAttachmentImgState(false);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");
		AsyncGetData();
	}

	private void initWidget() {
		webView = (WebView) findViewById(R.id.note_content_web);
		
		webView.getSettings().setSupportZoom(true);//设置缩放支持
		webView.getSettings().setBuiltInZoomControls(true);//设置缩放按钮支持
		webView.getSettings().setJavaScriptEnabled(true);//如果访问的页面中有Javascript，则webview必须设置支持Javascript
		webView.getSettings().setSaveFormData(false);//不保存输入框中的数据

		titleTv = (TextView) findViewById(R.id.title_tv);
		nextBtn = (Button) findViewById(R.id.bt_next);
		backBtn = (Button) findViewById(R.id.bt_back);
		infoBtn = (ImageButton) findViewById(R.id.info_img);
		// The info button is shown only when logged in.
		if (InfoConstants.LoginState == false) {
			infoBtn.setVisibility(View.INVISIBLE);
		} else {
			infoBtn.setVisibility(View.VISIBLE);
		}

		attachmentImg = (ImageView) findViewById(R.id.attachment_img);
		countTv = (TextView) findViewById(R.id.count_tv);
		toAttachmentDetailRl = (RelativeLayout)findViewById(R.id.to_attachment_detail_rl);
		bottomBar = (RelativeLayout)findViewById(R.id.rl3);
	}

	private void setListener() {
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With maxSize 5, position 3 moves to 4; at position 4 only the toast appears.
				if (position < maxSize - 1) {
					position += 1;
					isNext = true;
					AsyncGetData();
				} else {
					Toast.makeText(OtherNoteContentAct.this, "已经是最后一篇了",1000).show();
				}
			}
		});
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step back only while position is above 0; otherwise only show the toast.
				if (position > 0) {
					position -= 1;
					isBack = true;
					AsyncGetData();
				} else {
					Toast.makeText(OtherNoteContentAct.this, "已经是第一篇了",
							1000).show();
				}
			}
		});
		infoBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OtherNoteContentAct.this,
						NoteInfoAct.class);
				intent.putExtra("bundle", bundle);
				startActivityForResult(intent, 1);

			}
		});

		toAttachmentDetailRl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("noteid->"+data.get(position).get("noteId").toString());
				Intent intent = new Intent(OtherNoteContentAct.this,
						AttachmentListAct.class);
				// Opens the attachment list for the note at the current position.
				intent.putExtra("noteid", data.get(position).get("noteId").toString());
				startActivity(intent);
			}
		});
	}

	/**
	 * The dialog is shown on the UI thread before the network work starts; handler dismisses it
	 * for every result code.
	 */
	private void AsyncGetData() {

		progressDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				getData();
			}

		}).start();
	}

	private void getData() {
		System.out.println("userId->"+Setting.USER_ID);
		System.out.println("SKEY->"+Setting.SKEY);
		webAgent = new Agent();
		try {
			// The key is fetched lazily on first use and kept in the static Setting field for
			// later queries.
			if (Setting.SKEY == null) {
				Setting.SKEY = webAgent.getSkey();
			}
			res = webAgent.queryNote(data.get(position).get("noteId")
					.toString(), Setting.SKEY);// 笔记ID,skey
			// A null response posts code 2, an HttpException posts code 3, and a parsed document
			// posts code 0.
			if (res != null) {
				Document doc = res.asDocument();

				noteListInfo = NoteListInfo.parseDataFromDoc(doc);
				handler.sendEmptyMessage(0);

			} else {
				handler.sendEmptyMessage(2);

			}
		} catch (HttpException e) {
			e.printStackTrace();
			System.out.println("error");
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and can touch views; code 0 renders,
	 * the other codes roll back and show a toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				setListContent(noteListInfo);
				break;

			case 1:
				progressDialog.dismiss();
				// Example: position 2, next pressed moves it to 3, the fetch fails, and position
				// returns to 2.
				if (isNext) {
					position--;
				}
				if (isBack) {
					position++;
				}
				Toast.makeText(OtherNoteContentAct.this, "暂时连不上服务器，请稍后再试！",
						1000).show();
				break;
			case 2:
				progressDialog.dismiss();
				if (isNext) {
					position--;
				}
				if (isBack) {
					position++;
				}
				Toast.makeText(OtherNoteContentAct.this, "暂时连不上服务器，请稍后再试！",
						1000).show();
				break;
			case 3:
				progressDialog.dismiss();
				if (isNext) {
					position--;
				}
				if (isBack) {
					position++;
				}
				Toast.makeText(OtherNoteContentAct.this, "暂时连不上服务器，请稍后再试！",
						1000).show();
				break;
			}
			// Flags are cleared after every message so the next fetch starts without a stale
			// direction.
			isNext = false;
			isBack = false;
			// Next is disabled on the last note and back on the first; with maxSize 1 both are
			// disabled.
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

	private void setListContent(NoteListInfo noteListInfo) {
		if (noteListInfo != null) {

			// Each iteration overwrites bundle, the WebView, the title and the badge, so the last
			// entry in richNotes is what stays shown.
			for (int i = 0; i < noteListInfo.richNotes.size(); i++) {
				bundle = new Bundle();
				StringBuffer str = new StringBuffer();
				bundle.putString("title", noteListInfo.richNotes.get(i)
						.getNote().title);
				bundle.putString("category", "--");
				bundle.putString(
						"update_time",
						MyUtils.dateFormat("yyyy-MM-dd HH:mm",
								noteListInfo.richNotes.get(i).getNote().update_time));
				bundle.putString(
						"create_time",
						MyUtils.dateFormat("yyyy-MM-dd HH:mm",
								noteListInfo.richNotes.get(i).getNote().create_time));

				String nickName = noteListInfo.richNotes.get(i).getUser().nick_name;
				// A missing or empty nickname gives author "--" and userId 0.
				if (nickName == null || nickName.equals("")) {
					bundle.putString("author", "--");
					bundle.putInt("userId", 0);
				} else {
					bundle.putString("author", nickName);
					bundle.putInt("userId",noteListInfo.richNotes.get(i).getUser().user_id);
				}

				int tagSize = noteListInfo.richNotes.get(i).getNote().tags
						.size();
				// Tag names are joined with commas, so tags a and b give "a,b"; no tags give "--".
				if (tagSize > 0) {
					for (int j = 0; j < tagSize; j++) {
						str.append(noteListInfo.richNotes.get(i).getNote().tags
								.get(j).name);
						if (j != tagSize - 1) {
							str.append(",");
						}
					}
				} else {
					str.append("--");
				}

				bundle.putString("tag", str.toString());
String attachmentCountStr = String.valueOf(noteListInfo.richNotes.get(i).getNote().attachment_count);
bundle.putString("attachment_count", attachmentCountStr);
// A count of zero hides the badge; otherwise it is shown, subject to login state, with the count
// as text.
if(attachmentCountStr.equals("0")){
	setAttachmentImgState(false);
}else{
	setAttachmentImgState(true);
	countTv.setText(attachmentCountStr);
}

System.out.println("attachment_count->"+attachmentCountStr);
				
				
				// Loads the HTML produced by Utils.safeContent as UTF-8 with no base URL.
				webView.loadDataWithBaseURL(null, Utils.safeContent(noteListInfo.richNotes.get(i).getNote()), "text/html", "utf-8", null);
				titleTv.setText(noteListInfo.richNotes.get(i).getNote().title);

			}
		}

	}

	private void getIntentData() {
		Intent intent = getIntent();
		// position defaults to 0, while the "data" extra is required and its size sets maxSize.
		position = intent.getIntExtra("position", 0);
		data = (ArrayList) intent.getExtras().get("data");
		maxSize = data.size();
		// With only one note there is nothing to navigate, so the bottom bar is removed.
		if(maxSize==1){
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
		// Result code 100 from a child screen is passed on to this screen's caller, and this
		// screen closes.
		if (resultCode == 100) {
			setResult(100);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iApp.removeLastOfList(this);
	}
	/**
	 * The badge and count are visible only when state is true and the user is logged in.
	 */
	private void setAttachmentImgState(boolean state){
		if(state){
			if(InfoConstants.LoginState==false){
				attachmentImg.setVisibility(View.GONE);
				countTv.setVisibility(View.GONE);
			}else{
				attachmentImg.setVisibility(View.VISIBLE);
				countTv.setVisibility(View.VISIBLE);
			}
		}else{
			attachmentImg.setVisibility(View.GONE);
			countTv.setVisibility(View.GONE);
		}
	}
}
