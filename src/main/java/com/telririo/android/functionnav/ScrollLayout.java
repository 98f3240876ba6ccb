/*
 * Lays its children side by side, each as wide as the container, and pages between them
 * horizontally. onInterceptTouchEvent claims a gesture once the finger moves past the touch slop
 * or while a scroll is still running; onTouchEvent then drags the content and, on release, picks
 * the target page from fling speed or from the nearest page. snapToScreen animates through the
 * Scroller, which computeScroll advances frame by frame, and sends the new page's code to the
 * hosting NavGroupAct's handler when the page changes.
 */
package com.telririo.android.functionnav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 功能导览的横向翻页容器：每个子视图占一屏，左右滑动翻页，翻页后通知 NavGroupAct 点亮对应的圆点。
 */
public class ScrollLayout extends ViewGroup {

	/** 导览页数：首次启动 6 页，从"更多"进入 5 页。 */
	public static int pageCount = 6;

	/**
	 * Fling speed in pixels per second, matching computeCurrentVelocity(1000), above which a
	 * release turns the page however far it was dragged.
	 */
	private static final int SNAP_VELOCITY = 600;
	/** 第 n 屏对应 NavGroupAct 的消息码 */
	private static final int[] PAGE_CODES = { NavGroupAct.FIRST_VIEW, NavGroupAct.SECOND_VIEW,
			NavGroupAct.THIRD_VIEW, NavGroupAct.FOURTH_VIEW, NavGroupAct.SIXTH_VIEW,
			NavGroupAct.FINAL_VIEW };

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the page shown; onMeasure scrolls back to it after each measure, so a size change
	 * keeps the same page.
	 */
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging = false;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets the container's own measure specs, so each page is as large as the
			// layout.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		scrollTo(mCurScreen * getMeasuredWidth(), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			// Children are placed left to right at their measured widths, so with equal widths
			// page i starts at i times the width.
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
	}

	/** 直接跳到第 whichScreen 屏，不通知 */
	public void setToScreen(int whichScreen) {
		// Clamped to the pages that exist and jumped to without animation or a message to
		// NavGroupAct.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(mCurScreen * getWidth(), 0);
	}

	/** 滑到第 whichScreen 屏，并通知 NavGroupAct 点亮圆点 */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Animates even when the page is unchanged if the content was dragged away from it, so a
		// short drag springs back.
		if (whichScreen != mCurScreen || getScrollX() != whichScreen * getWidth()) {
			int delta = whichScreen * getWidth() - getScrollX();
			// The duration in milliseconds equals the distance in pixels, e.g. a 480-pixel move
			// takes 480 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
			invalidate();
		}
		if (whichScreen != mCurScreen) {
			// Only a real page change notifies; getContext() must be a NavGroupAct, and
			// whichScreen must be below the six entries of PAGE_CODES.
			mCurScreen = whichScreen;
			((NavGroupAct) getContext()).mHandler.sendEmptyMessage(PAGE_CODES[whichScreen]);
		}
	}

	public View getCurScreen() {
		return getChildAt(mCurScreen);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands during a running animation is taken over at once, so the user can
			// catch the moving page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Returning true takes the rest of the gesture away from the child and routes it to
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger: moving left by 20 pixels scrolls 20 pixels to the
			// right.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity is a swipe to the right, which goes back one page; the bounds
			// checks stop at the first and last pages.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Rounds to the nearest page, e.g. width 480 and scrollX 700 give (700 + 240) /
				// 480 = 1; the max keeps the division off zero before layout.
				int width = Math.max(getWidth(), 1);
				snapToScreen((getScrollX() + width / 2) / width);
			}
			// The tracker is recycled after each gesture and obtained anew on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
