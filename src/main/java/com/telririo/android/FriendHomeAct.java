/*
 * Shows another user's profile page from a list entry passed in the launching Intent, then loads
 * that user's latest shared note on a background thread and lets the viewer add or remove the
 * friendship. onCreate wires the views, fills the profile fields through setBaseInfo, and only
 * then starts AsyncGetData, because setBaseInfo sets the userId the request needs. Worker threads
 * (getData, addFriend, delFriend) store their results in fields and post a code to handler, which
 * runs on the main thread, dismisses the progress dialog and updates the views. Result code 100 is
 * passed back up the activity chain so every page in it closes.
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
import com.telririo.network.Agent;
import com.telririo.network.HttpException;
import com.telririo.network.Response;
import com.telririo.utils.MyUtils;
import com.telririo.utils.asyncimg.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;

public class FriendHomeAct extends Activity{
	private ImageView headerImg = null;
	private TextView nameTv =null;
	private Button delFriBtn = null;
	private Button addFriBtn = null;
	private TextView introduceTv = null;
	private TextView friendCountTv = null;
	private TextView shareNoteCountTv=null;
	private TextView titletTv = null;
	private TextView disTv = null;
	private TextView timeTv = null;
	private ImageView thumbImg = null;
	private RelativeLayout thumbBgImg = null;
	private ImageView img1 = null;
	private ImageView img2 = null;
	private ImageView img3 = null;
	private RelativeLayout friendRl = null;
	private RelativeLayout shareNoteRl = null;
	private RelativeLayout newNoteRl= null;
	/**
	 * The entry at index position of data; every profile field and userId come from it.
	 */
	private HashMap<String, Object> mapData = null;
	/**
	 * Replaced in setBaseInfo by the entry's "userid"; it is later parsed as an int, so it must
	 * hold digits.
	 */
	private String userId ="0";
	private Agent webAgent = null;
	/**
	 * Written by the getData worker thread and read in handler case 0, which runs after the worker
	 * has assigned it.
	 */
	private NoteListInfo noteListInfo = null;
	private ProgressDialog progressDialog = null;
	private ArrayList<HashMap<String, Object>> data = null;
	/**
	 * Gets one map holding the loaded note's id from setNoteContent; it is passed whole to
	 * OtherNoteContentAct.
	 */
	private ArrayList<HashMap<String, Object>> noteData = new ArrayList<HashMap<String, Object>>();
	private int position = 0;
	private ActionInfo actionInfo = null;
	private ImageDownloader imageDownloader;
	private telriRioApplication iApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The application object keeps a list of open friend pages; this entry is removed again in
		// onDestroy, and the home button clears the whole list.
		iApp = (telriRioApplication)getApplicationContext();		
		iApp.setFriendActList(this);

		this.setContentView(R.layout.friend_home_layout);

		imageDownloader = new ImageDownloader(this);
		webAgent = new Agent();
		initWidget();
		setBaseInfo();
		
		// Created before AsyncGetData, which shows it, and before any button can be pressed, since
		// addFriend and delFriend also show it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("努力加载中…");
		AsyncGetData();
	}
	
	/**
	 * 析构
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so a dialog still showing while loading is not left attached to a
		// destroyed window.
		this.progressDialog.dismiss();
		iApp.removeLastOfList(this);
	}
	
	/**
	 * 初始化
	 */
	private void initWidget(){
		//获取界面控件
		headerImg = (ImageView)findViewById(R.id.friend_head);
		nameTv  = (TextView)findViewById(R.id.friend_name);
		delFriBtn = (Button)findViewById(R.id.del_fri_btn);
		addFriBtn = (Button)findViewById(R.id.add_fri_btn);
		introduceTv = (TextView)findViewById(R.id.friend_dis);
		friendCountTv = (TextView)findViewById(R.id.friend_count_tv);
		shareNoteCountTv = (TextView)findViewById(R.id.share_count_tv);
		titletTv =(TextView)findViewById(R.id.title_tv);
		disTv =(TextView)findViewById(R.id.dis_tv);
		timeTv =(TextView)findViewById(R.id.time_tv);
		thumbImg = (ImageView)findViewById(R.id.thumb_img);
		thumbBgImg = (RelativeLayout)findViewById(R.id.thumb_img_bg);
		img1 = (ImageView)findViewById(R.id.sm1_img);
		img2 = (ImageView)findViewById(R.id.sm2_img);
		img3 = (ImageView)findViewById(R.id.sm3_img);
		friendRl =(RelativeLayout)findViewById(R.id.friend_count_rl);
		shareNoteRl = (RelativeLayout)findViewById(R.id.share_count_rl);
		newNoteRl = (RelativeLayout)findViewById(R.id.new_rl);
		
		this.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendHomeAct.this.finish();
				
			}
		});
		//打开最新的共享笔记
		this.newNoteRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendHomeAct.this,OtherNoteContentAct.class);				
				intent.putExtra("data", noteData);
				intent.putExtra("position", 0);
				// Request code 1 is not checked on return; onActivityResult reacts only to result
				// code 100.
				FriendHomeAct.this.startActivityForResult(intent, 1);
				
			}
		});
		//显示同学的所有好友列表
		this.friendRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendHomeAct.this,FriendOfFriendAct.class);
				intent.putExtra("user_id", FriendHomeAct.this.userId);
				FriendHomeAct.this.startActivityForResult(intent, 1);
				
			}
		});
		//显示同学的所有共享笔记
		this.shareNoteRl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FriendHomeAct.this,FriendOpenNoteAct.class);
				intent.putExtra("user_id", FriendHomeAct.this.userId);
				startActivityForResult(intent, 1);
				
			}
		});
		//删除好友
		this.delFriBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FriendHomeAct.this.delFriend();
				
			}
		});
		//添加好友
		this.addFriBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FriendHomeAct.this.addFriend();
				
			}
		});
		
		//返回我的首页
		findViewById(R.id.back_home_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 100 makes the caller's onActivityResult finish it too, in the same way
				// this class handles 100, so the chain unwinds to the home page.
				FriendHomeAct.this.setResult(100);
				//结束好友列表页面
				if (iApp.getFriendAct() != null) {
					iApp.getFriendAct().finish();
					iApp.setFriendAct(null);
				}
				
				//结束他人笔记页面
				if (iApp.getOtherNoteAct() != null) {
					iApp.getOtherNoteAct().finish();
					iApp.setOtherNoteAct(null);
				}
				
				//结束查找页面
				if (iApp.getSearchListAct() != null) {
					iApp.getSearchListAct().finish();
					iApp.setSearchListAct(null);
				}
				
				// Finishes every friend page the application object still lists, not only this
				// one.
				iApp.removeAllOfFriendList();
				FriendHomeAct.this.finish();
				
			}
		});
		
	}
	
	/**
	 * 设置基本信息
	 */
	private void setBaseInfo(){
		Intent intent = this.getIntent();
		// The extras must contain a "data" list, or this line throws; the cast is unchecked.
		this.data = (ArrayList<HashMap<String, Object>>) intent.getExtras().get("data");
		this.position = intent.getIntExtra("position", 0);
		// position must be a valid index into data; it defaults to 0 when the extra is absent.
		this.mapData = this.data.get(position);
		//加载头像
		this.imageDownloader.download(this.mapData.get("img").toString(), this.headerImg);
		
		//显示姓名
		this.nameTv.setText(this.mapData.get("name").toString());
		
		//显示简介
		if (this.mapData.get("intoduction") != null) {
			this.introduceTv.setText(this.mapData.get("intoduction").toString());
		}
		//显示好友数
		this.friendCountTv.setText(this.mapData.get("friend").toString());
		
		//显示笔记数
		this.shareNoteCountTv.setText(this.mapData.get("sharenote").toString());
		
		//添加删除好友按钮
		this.userId = this.mapData.get("userid").toString();
		// When the page shows the signed-in user, neither friendship button is made visible. For
		// others, isFriend picks the button: 1 shows delete, 2 shows a disabled pending add
		// button, any other value (e.g. 0) shows the normal add button.
		if (Integer.parseInt(this.userId) != Setting.USER_ID) {
			
			int isF = Integer.parseInt(this.mapData.get("isFriend").toString());
			if(isF==1){
				this.delFriBtn.setVisibility(View.VISIBLE);
			}else if(isF==2){
				this.addFriBtn.setVisibility(View.VISIBLE);
				addFriBtn.setText("待审核");
				// This works only because initWidget ran first: setOnClickListener makes a view
				// clickable again, so attaching the listener after this line would re-enable the
				// button.
				addFriBtn.setClickable(false);
			}else{
				this.addFriBtn.setVisibility(View.VISIBLE);
				
			}
		}		
	}
	
	private void setNoteContent(NoteListInfo noteListInfo){
		
		// With no shared notes, a hint is shown (unless the page was left meanwhile) and the method
		// returns before the latest-note row is made visible. That row therefore can only be
		// clicked when noteData has an entry.
		if(noteListInfo.richNotes.size()==0){
			if(!isFinishing())
			new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("还没有好友私密共享笔记,请到网站邀请好友互相共享吧。")
			.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create().show();
			return;
		}
		
		
		this.newNoteRl.setVisibility(View.VISIBLE);
		
		// Only the first note in the list is shown.
		Note note = noteListInfo.richNotes.get(0).getNote();
		
		titletTv.setText(note.title);
		disTv.setText(note.description);		
		// update_time is displayed as a date only, e.g. 2012-03-05.
		timeTv.setText(MyUtils.dateFormat("yyyy-MM-dd", note.update_time));
		
		System.out.println("note.thumbnail->"+note.thumbnail);
		// A null or empty thumbnail hides the thumbnail, its background and img2 together; all
		// three are shown when one is present.
		if (note.thumbnail != null && !note.thumbnail.equals("")) {
			imageDownloader.download(note.thumbnail, thumbImg);
			thumbImg.setVisibility(ImageView.VISIBLE);
			thumbBgImg.setVisibility(ImageView.VISIBLE);
			img2.setVisibility(ImageView.VISIBLE);
		}else{
			
			thumbImg.setVisibility(ImageView.GONE);
			thumbBgImg.setVisibility(ImageView.GONE);
			img2.setVisibility(ImageView.GONE);
		}
		
		//评论图标
		if(note.comment_count>0){
			
			img1.setVisibility(ImageView.VISIBLE);
		}else{
			
			img1.setVisibility(ImageView.GONE);
		}
		
		//附件图标
		if(note.attachment_count>0){
			
			img3.setVisibility(ImageView.VISIBLE);
		}else{
			
			img3.setVisibility(ImageView.GONE);
		}
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Stored under "noteId", the key the next page reads from each entry of noteData.
		map.put("noteId", note.note_id);
		noteData.add(map);
		
		
	}
	

	/*
	 * 异步加载数据
	 */
	private void AsyncGetData(){
		// The dialog is shown on the main thread before the worker starts; each code getData posts
		// (0, 2 or 3) is handled by a case that dismisses it.
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				
				getData();
			}     
		}).start(); 
	}

	/*
	 * 同步加载
	 */
	private void getData(){
		try {

			// Network call on the worker thread; the parsed list goes through the noteListInfo
			// field, and message 0 tells the main thread to read it.
			Response res = webAgent.queryUserOpenNoteList(Integer.valueOf(this.userId), 1, 1);

			if(res!=null){
				Document doc = res.asDocument();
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

	/*
	 * 添加好友
	 */
	private void addFriend(){
		this.progressDialog.show();
		new Thread(new Runnable() {
			public void run() {

				try{
					// The session key is fetched once and cached in the static Setting.SKEY, so
					// later add and delete requests reuse it.
					if (Setting.SKEY == null) {
						Setting.SKEY = webAgent.getSkey();
					}
					Response res = webAgent.addFriend(FriendHomeAct.this.userId,Setting.SKEY);
					if(res!=null){
						Document doc = res.asDocument();
						actionInfo = ActionInfo.create(doc.getDocumentElement());
						// Code 0 posts 90, which the handler shows as "操作失败"; code 1 posts 4,
						// which shows the request as sent and sets the button to pending.
						if (actionInfo.result.code == 0) {
							
							handler.sendEmptyMessage(90);
							
						} else if (actionInfo.result.code == 1) {
							
							handler.sendEmptyMessage(4);
						} 

					}else{

						handler.sendEmptyMessage(2);
					}

				}catch (HttpException e) {
					e.printStackTrace();
					System.out.println("error");
					handler.sendEmptyMessage(3);
				}
			}     
		}).start();
	}

	/*
	 * 删除好友
	 */
	private void delFriend(){

		this.progressDialog.show();
		new Thread(new Runnable() {
			public void run() {

				try{
					if (Setting.SKEY == null) {
						Setting.SKEY = webAgent.getSkey();
					}
					
					Response res = webAgent.deleteFriend(FriendHomeAct.this.userId,Setting.SKEY);

					if(res!=null){
						Document doc = res.asDocument();
						actionInfo = ActionInfo.create(doc.getDocumentElement());
						// As in addFriend, code 0 posts 90; code 1 posts 5, which swaps the delete
						// button for the add button.
						if (actionInfo.result.code == 0) {
							
							handler.sendEmptyMessage(90);
							
						} else if (actionInfo.result.code == 1) {
							
							handler.sendEmptyMessage(5);
						} 

					}else{

						handler.sendEmptyMessage(2);
					}

				}catch (HttpException e) {
					e.printStackTrace();
					System.out.println("error");
					handler.sendEmptyMessage(3);
				}
			}     
		}).start();

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// Any child page that returns 100 closes this one as well and passes 100 on to this page's
		// own caller.
		if(resultCode==100){
		this.setResult(100);
			this.finish();
		}

	}
	

	/**
	 * Created on the main thread when the activity is built, so handleMessage runs on the UI
	 * thread even though the worker threads post to it. Every case dismisses the shared progress
	 * dialog first.
	 */
	Handler handler = new Handler(){    
        @Override    
        public void handleMessage(Message msg) {    
            super.handleMessage(msg);   
            switch(msg.what){    
                case 0: //加载数据成功
                	FriendHomeAct.this.progressDialog.dismiss();
                	setNoteContent(noteListInfo);
                    break;
                case 3: //请求异常
                	FriendHomeAct.this.progressDialog.dismiss();
                	Toast.makeText(FriendHomeAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
                    break;  
                case 2: //无响应
                	FriendHomeAct.this.progressDialog.dismiss();
                	// Codes 1, 2 and 3 all show the same "cannot reach the server" message.
                	Toast.makeText(FriendHomeAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
                    break;  
                case 1:  
                	FriendHomeAct.this.progressDialog.dismiss();
                	Toast.makeText(FriendHomeAct.this, "暂时连不上服务器，请稍后再试！", 1000).show();
                    break;
                case 90: //操作失败
                	FriendHomeAct.this.progressDialog.dismiss();
                	Toast.makeText(FriendHomeAct.this, "操作失败", 1000).show();
                    break;
                case 4: //申请好友成功
                	FriendHomeAct.this.progressDialog.dismiss();
                	Toast.makeText(FriendHomeAct.this, "申请好友成功", 1000).show();
                	// Puts the button into the same pending, non-clickable state that setBaseInfo
                	// sets for isFriend 2, so a second request cannot be sent from this page.
                	FriendHomeAct.this.addFriBtn.setText("待审核");
            		FriendHomeAct.this.addFriBtn.setClickable(false);
                    break;
                case 5: //解除好友成功
                	FriendHomeAct.this.progressDialog.dismiss();
                	Toast.makeText(FriendHomeAct.this, "解除好友成功", 1000).show();
                	// After removal the delete button is hidden and the add button shown.
                	FriendHomeAct.this.delFriBtn.setVisibility(View.INVISIBLE);
            		FriendHomeAct.this.addFriBtn.setVisibility(View.VISIBLE);
                    break;
            }      
        	
        }        
       
	};	
}
