/*
 * Draws a two-state toggle from three bitmaps and changes state on a tap or a drag. onTouchEvent
 * tracks the finger in downX and nowX while onSlip is set, onDraw places the knob from that
 * position, and on release either performClick flips the state or change sets it from the side of
 * the view where the finger ended. change notifies the listener only when the state actually
 * differs.
 */
package com.telririo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关：点一下或滑动切换，由用户切换时通知 OnChangedListener；setChecked 只改状态不通知。
 */
public class SlipButton extends View {
	private boolean nowChoose = false; // 当前开关状态
	private boolean onSlip = false; // 手指是否在滑动
	private float downX, nowX;
	private Bitmap bgOn, bgOff, slipBtn;
	private String strName;
	private OnChangedListener chgLsn = null;

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		bgOn = BitmapFactory.decodeResource(getResources(), R.drawable.on_btn);
		bgOff = BitmapFactory.decodeResource(getResources(), R.drawable.off_btn);
		slipBtn = BitmapFactory.decodeResource(getResources(), R.drawable.white_btn);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth(), h = getHeight();
		// The knob is a square h by h, so its left edge runs from 0 to w - h; e.g. w = 100 and h =
		// 40 give max = 60.
		float max = w - h;
		// 滑动时按手指位置画滑块，否则停在两端
		float x = onSlip ? Math.max(0, Math.min(max, nowX - h / 2f)) : (nowChoose ? max : 0);
		// While dragging, the background follows the knob: from the midpoint on (x >= 30 in that
		// example) it shows the on image.
		Bitmap bg = (onSlip ? x >= max / 2 : nowChoose) ? bgOn : bgOff;
		canvas.drawBitmap(bg, null, new Rect(0, 0, w, h), null);
		canvas.drawBitmap(slipBtn, null, new Rect((int) x, 0, (int) x + h, h), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onSlip = true;
			downX = nowX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			onSlip = false;
			// Movement under a quarter of the height counts as a tap; e.g. with h = 40 a move of
			// up to 9 pixels still toggles.
			if (Math.abs(nowX - downX) < getHeight() / 4f) {
				performClick();
			} else {
				// A longer drag sets the state from where the finger was released, right half on
				// and left half off, wherever it started.
				change(nowX >= getWidth() / 2f);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			onSlip = false;
			break;
		}
		invalidate();
		return true;
	}

	@Override
	public boolean performClick() {
		change(!nowChoose);
		return super.performClick();
	}

	private void change(boolean choose) {
		if (choose != nowChoose) {
			nowChoose = choose;
			invalidate();
			if (chgLsn != null) {
				chgLsn.OnChanged(strName, nowChoose);
			}
		}
	}

	public void SetOnChangedListener(String name, OnChangedListener l) {
		strName = name;
		chgLsn = l;
	}

	/**
	 * Skips change(), so no listener is called when the state is set from code.
	 */
	public void setChecked(boolean checked) {
		nowChoose = checked;
		invalidate();
	}
}
