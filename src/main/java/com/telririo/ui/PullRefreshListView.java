/*
 * ListView with a pull-down refresh header. The header is measured once and hidden by a negative
 * top padding equal to its height. onTouchEvent records where a pull starts while the first row is
 * showing, maps finger travel to how much header is revealed, and moves through the pull, release
 * and refreshing states. Releasing past full height calls the OnRefreshListener, and the header
 * stays open until onRefreshComplete collapses it. Without a listener, touches go straight to
 * normal ListView handling.
 */
package com.telririo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telririo.android.R;
import com.telririo.utils.InfoConstants;

/**
 * 下拉刷新列表: 第一行表头 head, 往下拉露出, 松开后刷新。子类再加自己的表头表尾。
 */
public abstract class PullRefreshListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * Header states; state starts at DONE, with the header collapsed.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// 手指移动距离和表头露出距离的比例
	private static final int RATIO = 3;

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private int headContentHeight;
	// 刷新中显示的提示
	private final String refreshingTips;

	private int state = DONE;
	/**
	 * True once startY is captured for the current gesture; cleared on up or cancel.
	 */
	private boolean isRecored = false;
	private int startY;

	private OnRefreshListener refreshListener;

	public PullRefreshListView(Context context, AttributeSet attrs, String refreshingTips) {
		super(context, attrs);
		this.refreshingTips = refreshingTips;
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// UNSPECIFIED specs let the header report its natural height before layout; that height
		// sets the hidden offset and the release threshold.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the height pushes the header fully out of view.
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 列表的滚动监听被界面换掉了, 第一行的位置从 InfoConstants 取
				if (InfoConstants.firstItemIndex == 0 && !isRecored) {
					isRecored = true;
					startY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// A pull can begin mid-gesture: if the list reaches its top while the finger is
				// moving, the start point is taken from that move.
				if (!isRecored && InfoConstants.firstItemIndex == 0) {
					isRecored = true;
					startY = y;
				}
				// While refreshing, moves leave the header unchanged.
				if (state != REFRESHING && isRecored) {
					// For example, with a 60 px header, a 90 px drag gives pull 30:
					// pull-to-refresh with padding -30. A drag of 180 px or more gives pull 60 or
					// more and release-to-refresh.
					int pull = (y - startY) / RATIO;
					if (pull <= 0) {
						// Dragging back to or above the start point collapses the header through
						// DONE.
						state = DONE;
					} else if (pull >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
					} else {
						state = PULL_TO_REFRESH;
					}
					changeHeaderViewByState();
					if (state != DONE) {
						// Past full height the padding turns positive, so the header stretches
						// further as the finger keeps moving.
						headView.setPadding(0, pull - headContentHeight, 0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releasing before full exposure collapses the header; only a release in
				// RELEASE_TO_REFRESH starts a refresh.
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					// Runs on the UI thread inside the touch event. state stays REFRESHING, and
					// further pulls are ignored, until onRefreshComplete.
					refreshListener.onRefresh();
				}
				isRecored = false;
				break;
			}
		}
		// The event is always passed on, so normal scrolling and clicks keep working during a
		// pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding holds the header open at exactly its own height while refreshing.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText(refreshingTips);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("下拉刷新");
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/** 刷新结束: 收起表头, 显示最近刷新时间 */
	public void onRefreshComplete(String lastUpdatedText) {
		// state is set to DONE before the redraw, so the header collapses and the next pull is
		// accepted.
		state = DONE;
		lastUpdatedTextView.setText(lastUpdatedText);
		changeHeaderViewByState();
	}
}
