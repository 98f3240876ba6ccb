/*
 * Runs the feature tour by starting each page activity inside this ActivityGroup through its
 * LocalActivityManager, then adding that page's window decor view as a screen of the ScrollLayout
 * root. onCreate binds the root and six indicator dots, hides the sixth dot unless
 * ScrollLayout.pageCount is 6, and calls initView to build the screens; onResume returns to the
 * first screen. Integer messages posted to mHandler choose the highlighted dot, and the back key
 * asks for confirmation before the tour finishes.
 */
package com.telririo.android.functionnav;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.telririo.android.R;

public class NavGroupAct extends ActivityGroup{
	/**
	 * Each tag serves as the child activity's id in the LocalActivityManager and as the tag set on
	 * its view, so every page needs a distinct one.
	 */
	public static final String FIRST_INTENT_TAG = "first";
	public static final String SECOND_INTENT_TAG = "second";
	public static final String THIRD_INTENT_TAG = "third";
	public static final String FOURTH_INTENT_TAG = "four";
	public static final String FIFTH_INTENT_TAG = "five";
	public static final String SIXTH_INTENT_TAG = "six";
	
	/**
	 * These mHandler codes do not follow dot order: SIXTH_VIEW (5) lights the fifth dot,
	 * FINAL_VIEW (99) lights the sixth, and no code 4 is handled.
	 */
	public static final int FINAL_VIEW = 99;
	public static final int FIRST_VIEW = 0;
	public static final int SECOND_VIEW = 1;
	public static final int THIRD_VIEW = 2;
	public static final int FOURTH_VIEW = 3;
	public static final int SIXTH_VIEW = 5;
	
	/**
	 * Created while the activity is constructed, so it uses that thread's Looper; an unmatched
	 * code reaches default and changes nothing.
	 */
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case FIRST_VIEW:
				setFocus1();
				break;
			case SECOND_VIEW:
				setFocus2();
				break;
			case THIRD_VIEW:
				setFocus3();
				break;
			case FOURTH_VIEW:
				setFocus4();
				break;
			case SIXTH_VIEW:
				setFocus6();
				break;
			case FINAL_VIEW:
				setFocus5();
				break;
			default:
				break;
			}
		}
	};

	ScrollLayout mRoot;

	private View mFirstView;
	private View mSecondView;
	private View mThirdView;
	private View mFifthView;
	private View mFourthView;
	private View mSixthView;

	public LocalActivityManager mLocalActivityManager;

	private ImageView navRb1;
	private ImageView navRb2;
	private ImageView navRb3;
	private ImageView navRb4;
	private ImageView navRb5;
	private ImageView navRb6;
	
	/**
	 * The argument is ignored; the no-arg constructor, which the framework uses to create the
	 * activity, only delegates here.
	 */
	public NavGroupAct(boolean singleActivityMode) {
	}

	public NavGroupAct() {
		this(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLocalActivityManager = getLocalActivityManager();
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.nav_group_page);

		mRoot = (ScrollLayout) findViewById(R.id.root);
		
		navRb1 = (ImageView)findViewById(R.id.nav_rb_1);
		navRb2 = (ImageView)findViewById(R.id.nav_rb_2);
		navRb3 = (ImageView)findViewById(R.id.nav_rb_3);
		navRb4 = (ImageView)findViewById(R.id.nav_rb_4);
		navRb5 = (ImageView)findViewById(R.id.nav_rb_5);
		navRb6 = (ImageView)findViewById(R.id.nav_rb_6);
		
		// ScrollLayout.pageCount is a shared static that is read here and again in initView, so
		// the sixth dot and the fifth page appear together only when it is 6.
		if(ScrollLayout.pageCount == 6){
			navRb6.setVisibility(View.VISIBLE);
		}else{
			navRb6.setVisibility(View.GONE);
		}

		initView();
	}

	public void initView() {
		// Clearing first keeps a repeated call from stacking duplicate screens. Screens are added
		// as first, second, third, sixth, fourth, then fifth, so with pageCount 6, indices 0 to 5
		// hold pages 1, 2, 3, 6, 4, 5.
		mRoot.removeAllViews();

		Intent firstIntent = new Intent(this, NavFirstPageAct.class);
		mFirstView = activityToView(this, firstIntent, FIRST_INTENT_TAG);
		mFirstView.setTag(FIRST_INTENT_TAG);
		mRoot.addView(mFirstView);

		Intent secondIntent = new Intent(this, NavSecondPageAct.class);
		mSecondView = activityToView(this, secondIntent, SECOND_INTENT_TAG);
		mSecondView.setTag(SECOND_INTENT_TAG);
		mRoot.addView(mSecondView);

		Intent thirdIntent = new Intent(this, NavThirdPageAct.class);
		mThirdView = activityToView(this, thirdIntent, THIRD_INTENT_TAG);
		mThirdView.setTag(THIRD_INTENT_TAG);
		mRoot.addView(mThirdView);
		
		Intent sixthIntent = new Intent(this, NavSixthPageAct.class);
		mSixthView = activityToView(this, sixthIntent, SIXTH_INTENT_TAG);
		mSixthView.setTag(SIXTH_INTENT_TAG);
		mRoot.addView(mSixthView);
		
		Intent fourthIntent = new Intent(this, NavFourthPageAct.class);
		mFourthView = activityToView(this, fourthIntent, FOURTH_INTENT_TAG);
		mFourthView.setTag(FOURTH_INTENT_TAG);
		mRoot.addView(mFourthView);

		if(ScrollLayout.pageCount == 6){
			Intent fifthIntent = new Intent(this, NavFifthPageAct.class);
			mFifthView = activityToView(this, fifthIntent, FIFTH_INTENT_TAG);
			mFifthView.setTag(FIFTH_INTENT_TAG);
			mRoot.addView(mFifthView);
		}
	}

	/**
	 * Returns the decor view of the child's window, or null when the manager returns no window.
	 */
	public View activityToView(Context parent, Intent intent, String tag) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Window window = mLocalActivityManager.startActivity(tag, intent);
		View v = null;
		if (window != null) {
			v = window.getDecorView();
		}
		// FOCUS_AFTER_DESCENDANTS lets the page's own widgets take focus before this decor view,
		// which is the view dispatchKeyEvent hands keys to.
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			v.setFocusableInTouchMode(true);
			((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		}
		return v;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mFirstView is the first child added, so index is 0; each resume jumps back to it and
		// lights dot 1 directly rather than through mHandler.
		int index = mRoot.indexOfChild(mFirstView);
		Log.d("onClick", "index = " + index + "; first = "
				+ mRoot.getChildAt(0).getTag());
		mRoot.setToScreen(index);
		
		setFocus1();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is this group's own (onKeyDown asks before the tour closes); every other key
		// event goes to the current page rather than this activity's window.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return event.dispatch(this, getWindow().getDecorView().getKeyDispatcherState(), this);
		return mRoot.getCurScreen().dispatchKeyEvent(event);
	}
	
	/**
	 * Each setFocus method sets all six dots, giving one its highlighted drawable and the rest
	 * nav_c_0, so exactly one dot looks selected; navRb6 is updated even while it is GONE.
	 */
	private void setFocus1(){
		navRb1.setImageResource(R.drawable.nav_c_1);
		navRb2.setImageResource(R.drawable.nav_c_0);
		navRb3.setImageResource(R.drawable.nav_c_0);
		navRb4.setImageResource(R.drawable.nav_c_0);
		navRb5.setImageResource(R.drawable.nav_c_0);
		navRb6.setImageResource(R.drawable.nav_c_0);
	}
	
	private void setFocus2(){
		navRb1.setImageResource(R.drawable.nav_c_0);
		navRb2.setImageResource(R.drawable.nav_c_2);
		navRb3.setImageResource(R.drawable.nav_c_0);
		navRb4.setImageResource(R.drawable.nav_c_0);
		navRb5.setImageResource(R.drawable.nav_c_0);
		navRb6.setImageResource(R.drawable.nav_c_0);
	}
	
	private void setFocus3(){
		navRb1.setImageResource(R.drawable.nav_c_0);
		navRb2.setImageResource(R.drawable.nav_c_0);
		navRb3.setImageResource(R.drawable.nav_c_3);
		navRb4.setImageResource(R.drawable.nav_c_0);
		navRb5.setImageResource(R.drawable.nav_c_0);
		navRb6.setImageResource(R.drawable.nav_c_0);
	}
	
	private void setFocus4(){
		navRb1.setImageResource(R.drawable.nav_c_0);
		navRb2.setImageResource(R.drawable.nav_c_0);
		navRb3.setImageResource(R.drawable.nav_c_0);
		navRb4.setImageResource(R.drawable.nav_c_4);
		navRb5.setImageResource(R.drawable.nav_c_0);
		navRb6.setImageResource(R.drawable.nav_c_0);
	}
	
	/**
	 * Despite its name, this method lights the fifth dot with nav_c_5; setFocus5 below lights the
	 * sixth dot with nav_c_6.
	 */
	private void setFocus6(){
		navRb1.setImageResource(R.drawable.nav_c_0);
		navRb2.setImageResource(R.drawable.nav_c_0);
		navRb3.setImageResource(R.drawable.nav_c_0);
		navRb4.setImageResource(R.drawable.nav_c_0);
		navRb5.setImageResource(R.drawable.nav_c_5);
		navRb6.setImageResource(R.drawable.nav_c_0);
	}
	
	private void setFocus5(){
		navRb1.setImageResource(R.drawable.nav_c_0);
		navRb2.setImageResource(R.drawable.nav_c_0);
		navRb3.setImageResource(R.drawable.nav_c_0);
		navRb4.setImageResource(R.drawable.nav_c_0);
		navRb5.setImageResource(R.drawable.nav_c_0);
		navRb6.setImageResource(R.drawable.nav_c_6);
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The repeat-count check shows the dialog once per press, not once per auto-repeat.
		// Returning true consumes the key, so the activity closes only through the positive
		// button, and the negative button leaves it running.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
			new AlertDialog.Builder(this).setTitle("温馨提示") 
							  .setMessage("确定要退出功能导览？") 
			 .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
			   @Override
				public void onClick(DialogInterface dialog, int which) { 
					NavGroupAct.this.finish(); 
			   } 
			 }) 
			 .setNegativeButton("取消", new DialogInterface.OnClickListener() { 
			   @Override
				public void onClick(DialogInterface dialog, int which) { 
			   } 
			 }) 
			 .create() 
			 .show(); 
			 return true; 
		} else { 
			 return super.onKeyDown(keyCode, event); 
		} 
	}
}
