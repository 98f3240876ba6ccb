/*
 * Shows another user's profile and the first entry of that user's open note list, and lets the
 * current user request or drop a friendship. onCreate reads the integer "userId" extra, binds the
 * widgets and starts one worker thread that runs getBase and then getData. Each of these posts a
 * code to the UI-thread handler, which fills the header (10), fills the note panel (0) or shows an
 * error toast. The friend add and delete actions run on their own threads and report through the
 * same handler. The screen registers with the application object on create, unregisters on
 * destroy, and passes result code 100 back so that a "back home" request closes each screen in the
 * chain.
 */
package com.telririo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.data.ActionInfo;
import com.telririo.data.Note;
import com.telririo.data.NoteListInfo;
import com.telririo.data.Setting;
import com.telririo.data.User;
import com.telririo.network.Agent;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.MyUtils;
import com.telririo.utils.asyncimg.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FriendHomeAct2 extends Activity {

	/**
	 * Application-wide object that tracks the open friend screens; the back-home button and
	 * onDestroy use it to close or unregister them.
	 */
	private telriRioApplication iApp;
	private ImageDownloader imageDownloader;
	
	private ImageView headerImg = null;
	private TextView nameTv = null;
	private Button delFriBtn = null;
	private Button addFriBtn = null;
	
	private TextView introduceTv = null;
	private TextView friendCountTv = null;//好友数
	private TextView shareNoteCountTv = null;//分享笔记数
	
	private TextView  titletTv = null;
	private TextView  disTv = null;
	private TextView timeTv = null;
	private ImageView thumbImg = null;
	private RelativeLayout thumbBgImg = null;
	private ImageView img1 = null;
	private ImageView img2 = null;
	private ImageView img3 = null;
	
	private RelativeLayout friendRl = null;
	private RelativeLayout shareNoteRl = null;
	private RelativeLayout newNoteRl = null;
	
	
	/**
	 * Kept as a decimal string and parsed back to int wherever the server or Setting.USER_ID needs
	 * a number.
	 */
	private String userId = "0";
	private Agent webAgent = null;	
	private NoteListInfo noteListInfo = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Note ids handed to OtherNoteContentAct; setNoteContent fills it with at most one entry per
	 * load.
	 */
	private ArrayList<HashMap<String, Object>>noteData = new ArrayList<HashMap<String,Object>>();
	/**
	 * Both user and actionInfo are written on worker threads and read only after the handler
	 * message that follows the write.
	 */
	private User user = null;
	private ActionInfo actionInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		iApp = (telriRioApplication) getApplicationContext();
		iApp.setFriendActList(this);
		
		setContentView(R.layout.friend_home_layout);
		imageDownloader = new ImageDownloader(this);
		webAgent = new Agent();
		
		// A missing extra falls back to 0, so userId becomes "0".
		userId = String.valueOf(getIntent().getIntExtra("userId", 0));
		
		initWidget();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");
		
		// Runs after initWidget because the handler callbacks write into the widgets bound there.
		AsyncGetData();
		
	}
	
	
	private void initWidget(){
		headerImg = (ImageView) findViewById(R.id.friend_head);
		nameTv = (TextView) findViewById(R.id.friend_name);
		delFriBtn = (Button) findViewById(R.id.del_fri_btn);
		addFriBtn = (Button) findViewById(R.id.add_fri_btn);
		
		introduceTv = (TextView) findViewById(R.id.friend_dis);
		friendCountTv = (TextView) findViewById(R.id.friend_count_tv);
		shareNoteCountTv = (TextView) findViewById(R.id.share_count_tv);
		
		titletTv = (TextView) findViewById(R.id.title_tv);
		disTv = (TextView) findViewById(R.id.dis_tv);
		timeTv = (TextView) findViewById(R.id.time_tv);
		thumbImg = (ImageView) findViewById(R.id.thumb_img);
		thumbBgImg = (RelativeLayout) findViewById(R.id.thumb_img_bg);
		img1 = (ImageView) findViewById(R.id.sm1_img);
		img2 = (ImageView) findViewById(R.id.sm2_img);
		img3 = (ImageView) findViewById(R.id.sm3_img);
		
		friendRl = (RelativeLayout) findViewById(R.id.friend_count_rl);
		shareNoteRl = (RelativeLayout) findViewById(R.id.share_count_rl);
		newNoteRl = (RelativeLayout) findViewById(R.id.new_rl);
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		// Position 0 matches the single note id that setNoteContent puts into noteData.
		newNoteRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendHomeAct2.this, OtherNoteContentAct.class);

				intent.putExtra("data", noteData);
				intent.putExtra("position", 0);
				
				startActivity(intent);
				
			}
		});
		// Request code 1 is not checked later; onActivityResult acts only on result code 100.
		friendRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendHomeAct2.this, FriendOfFriendAct.class);
				intent.putExtra("user_id", userId);
				FriendHomeAct2.this.startActivityForResult(intent, 1);
			}
		});
		
		shareNoteRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendHomeAct2.this, FriendOpenNoteAct.class);
				intent.putExtra("user_id", userId);
				FriendHomeAct2.this.startActivityForResult(intent, 1);
			}
		});
		
		delFriBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delFriend();
			}
		});
		
		addFriBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addFriend();
			}
		});
		
		
		 // Returns 100 so the calling screen also closes, finishes the tracked friend, other-note
		 // and search-list screens and clears their references, then empties the application's
		 // list of friend screens before finishing this one.
		 findViewById(R.id.back_home_btn).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setResult(100); 
					
					
					if(iApp.getFriendAct() != null){
						iApp.getFriendAct().finish();
						iApp.setFriendAct(null);
					}
					
					if(iApp.getOtherNoteAct() != null){
						iApp.getOtherNoteAct().finish();
						iApp.setOtherNoteAct(null);
					}
					
					if(iApp.getSearchListAct() != null){
						iApp.getSearchListAct().finish();
						iApp.setSearchListAct(null);
					}
					
					
					iApp.removeAllOfFriendList();
					
					finish();
				}
			});
		
	}
	
	/**
	 * Runs on the UI thread for message 10 and needs user to be set. On the current user's own
	 * profile the friend buttons are left untouched.
	 */
	private void setBaseInfo(){
		imageDownloader.download(user.picture, headerImg);
		nameTv.setText(user.nick_name);
		introduceTv.setText(user.intoduction);
		friendCountTv.setText(String.valueOf(user.friendCount));
		shareNoteCountTv.setText(String.valueOf(user.publicCount));
		
		if(Integer.parseInt(userId) != Setting.USER_ID){
			// isFriend 1 shows the delete button, 2 shows a disabled add button marked as pending,
			// and any other value shows the normal add button.
			int isF = user.isFriend;
			if(isF==1){
				delFriBtn.setVisibility(View.VISIBLE);
			}else if(isF==2){
				addFriBtn.setVisibility(View.VISIBLE);
				addFriBtn.setText("待审核");
				addFriBtn.setClickable(false);
			}else{
				addFriBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	/**
	 * Only richNotes.get(0) is used. An empty list shows a notice dialog instead, unless the screen
	 * was left meanwhile. Each call appends one entry to noteData, so it must run once per load.
	 */
	private void setNoteContent(NoteListInfo noteListInfo){
		if(noteListInfo.richNotes.size() == 0){
			if(!isFinishing())
			new AlertDialog.Builder(this)
			.setTitle("温馨提示")
			.setMessage("还没有好友私密共享笔记,请到网站邀请好友互相共享吧。")
			.setNegativeButton("关闭", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					
				}
			}).create().show();
		}else{
			newNoteRl.setVisibility(View.VISIBLE);
			Note note = noteListInfo.richNotes.get(0).getNote();
			
			titletTv.setText(note.title);
			disTv.setText(note.description);
			timeTv.setText(MyUtils.dateFormat("yyyy-MM-dd", note.update_time));
			
			System.out.println("note.thumbnail->" + note.thumbnail);
			// A null or empty thumbnail hides the image, its background and img2 together, so img2
			// always follows whether a thumbnail exists.
			if(note.thumbnail == null || note.thumbnail.equals("")){
				
				thumbImg.setVisibility(View.GONE);
				thumbBgImg.setVisibility(View.GONE);
				img2.setVisibility(View.GONE);
			}else{
				imageDownloader.download(note.thumbnail, thumbImg);
				thumbImg.setVisibility(View.VISIBLE);
				thumbBgImg.setVisibility(View.VISIBLE);
				img2.setVisibility(View.VISIBLE);
			}
			
			// img1 shows only for a positive comment count and img3 only for a positive attachment
			// count; zero hides them.
			if(note.comment_count > 0){
				img1.setVisibility(View.VISIBLE);
			}else{
				img1.setVisibility(View.GONE);
			}
			
			if(note.attachment_count > 0){
				img3.setVisibility(View.VISIBLE);
			}else{
				img3.setVisibility(View.GONE);
			}
			
			HashMap<String, Object>item = new HashMap<String, Object>();
			item.put("noteId", note.note_id);
			noteData.add(item);
		}
	}
	
	/**
	 * The dialog is shown on the UI thread before the worker starts. Both loads run in sequence on
	 * one thread, so getData still runs when getBase fails. Message 10 does not dismiss the
	 * dialog; message 0 or an error code does.
	 */
	private void AsyncGetData() {
		progressDialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				getBase();
				getData();
			}
		}).start();
	}
	
	/**
	 * The session key is fetched once and cached in the static Setting.SKEY, which other screens
	 * share. A null response posts 2, an HttpException posts 3, and only the first "user" element
	 * of the reply is read.
	 */
	private void getBase(){
		try {

			if (Setting.SKEY == null) {
				Setting.SKEY = webAgent.getSkey();
			}
			
			Response res =  webAgent.queryUser(Integer.parseInt(userId),Setting.SKEY);
			if(res != null){
				user = User.create(((Element)res.asDocument().getElementsByTagName("user").item(0)));
				
				handler.sendEmptyMessage(10);
			}else{
				handler.sendEmptyMessage(2);	
			}
			
		} catch (HttpException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
			
		}
		
	}
	
	private void getData(){
		
		try {
			
			// Unlike queryUser, this request takes no session key.
			Response res =  webAgent.queryUserOpenNoteList(Integer.valueOf(userId),1,1);
			
			
			if(res != null){
				Document doc = res.asDocument();
				
				// The worker thread stores the result in the field, and handler case 0 reads it.
				noteListInfo = NoteListInfo.parseDataFromDoc(doc);
				handler.sendEmptyMessage(0);
			}else{
				handler.sendEmptyMessage(2);	
			}
			
		} catch (HttpException e) {
			e.printStackTrace();
			System.out.println("error");
			handler.sendEmptyMessage(3);
			
		}
	}
	
	
	/**
	 * A result code of 0 is reported as failure (90). Code 1 posts 4, which marks the add button
	 * as pending. Any other code posts no message.
	 */
	private void addFriend() {
		progressDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {	
					if (Setting.SKEY == null) {
						Setting.SKEY = webAgent.getSkey();
					}
					
					Response res =  webAgent.addFriend(userId,Setting.SKEY);
					if (res != null) {
						Document doc = res.asDocument();

						actionInfo = ActionInfo.create(doc.getDocumentElement());
						
						if(actionInfo.result.code == 0){
							handler.sendEmptyMessage(90);
						}else if(actionInfo.result.code == 1){
							handler.sendEmptyMessage(4);
						}
					} else {
						handler.sendEmptyMessage(2);	
					}

				} catch (HttpException e) {
					e.printStackTrace();
					System.out.println("error");
					handler.sendEmptyMessage(3);

				}
			}
		}).start();
	}
	
	/**
	 * Follows addFriend's pattern, except that code 1 posts 5, which swaps the delete button for
	 * the add button.
	 */
	private void delFriend() {
		progressDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {	
					if (Setting.SKEY == null) {
						Setting.SKEY = webAgent.getSkey();
					}
					
					Response res =  webAgent.deleteFriend(userId,Setting.SKEY);
					if (res != null) {
						Document doc = res.asDocument();

						actionInfo = ActionInfo.create(doc.getDocumentElement());
						
						if(actionInfo.result.code == 0){
							handler.sendEmptyMessage(90);
						}else if(actionInfo.result.code == 1){
							handler.sendEmptyMessage(5);
						}
					} else {
						handler.sendEmptyMessage(2);	
					}
					
				} catch (HttpException e) {
					e.printStackTrace();
					System.out.println("error");
					handler.sendEmptyMessage(3);

				}
			}
		}).start();
	}

	/**
	 * Any child that returns 100 makes this screen return 100 and finish too, so the back-home
	 * request closes the screens one level at a time.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == 100){
			setResult(100); 
			finish();
		}
	}
	
	
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs on the UI thread.
	 * Worker threads only post integer codes here.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			// Codes 1, 2 and 3 all show the same unreachable-server toast; 2 means a null response
			// and 3 an HttpException.
			case 0:
				progressDialog.dismiss();
				setNoteContent(noteListInfo);
				break;
			case 1:
				progressDialog.dismiss();

				Toast.makeText(FriendHomeAct2.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			case 2:
				progressDialog.dismiss();

				Toast.makeText(FriendHomeAct2.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
				
			case 3:
				progressDialog.dismiss();

				Toast.makeText(FriendHomeAct2.this, "暂时连不上服务器，请稍后再试！", 1000).show();
				break;
			case 4:
				progressDialog.dismiss();
				Toast.makeText(FriendHomeAct2.this, "申请好友成功", 1000).show();
				addFriBtn.setText("待审核");
				addFriBtn.setClickable(false);
				
				
				break;
			case 5:
				
				progressDialog.dismiss();
				Toast.makeText(FriendHomeAct2.this, "解除好友成功", 1000).show();
				// The add button's text and clickable state are not reset here, so they stay as
				// they were when the screen loaded.
				delFriBtn.setVisibility(View.INVISIBLE);
				addFriBtn.setVisibility(View.VISIBLE);
				
				break;
			case 10:
				setBaseInfo();
				
				break;

			case 90:
				progressDialog.dismiss();

				Toast.makeText(FriendHomeAct2.this, "操作失败", 1000)
						.show();
				break;

			}
		}
	};
	/**
	 * Removes this screen from the application's list so that removeAllOfFriendList no longer
	 * reaches it.
	 */
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
		iApp.removeLastOfList(this);
	}
}
