package com.telririo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telririo.data.Note;
import com.telririo.utils.InfoConstants;
import com.telririo.utils.asyncimg.ImageDownloader;
import com.weibo.android.R;

import java.util.ArrayList;

/**
 * 黑马笔记列表：第一行是下拉刷新的头部(head)，第二行是翻页的推荐笔记(blackhorse_special)。
 */
public class BlackHorseListView extends ListView {

	private static final int RELEASE_To_REFRESH = 0;
	private static final int PULL_To_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;
	// 手指移动距离与头部位移的比例
	private static final int RATIO = 3;

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private int headContentHeight;
	private int startY;
	private boolean isRecored;
	private int state = DONE;

	private View specialView;
	private ViewFlipper flipper;
	private ImageDownloader imageDownloader;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public BlackHorseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);

		specialView = inflater.inflate(R.layout.blackhorse_special, this, false);
		flipper = (ViewFlipper) specialView.findViewById(R.id.mViewFliper_vf);
		addHeaderView(specialView, null, false);
		imageDownloader = new ImageDownloader(context);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setViewFlipperListener(View.OnTouchListener touch, View.OnClickListener click) {
		flipper.setOnTouchListener(touch);
		flipper.setOnClickListener(click);
	}

	public void setViewFlipperAnimNext(Context context) {
		flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
		flipper.showNext();
	}

	public void setViewFlipperAnimPrevious(Context context) {
		flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
		flipper.showPrevious();
	}

	public int getViewFlipperChildCount() {
		return flipper.getChildCount();
	}

	/** 前三篇笔记填到翻页的三页上，没有笔记时显示提示 */
	public void setSpecialContent(ArrayList<Note> notes) {
		int[] titles = { R.id.news_title_tv1, R.id.news_title_tv2, R.id.news_title_tv3 };
		int[] texts = { R.id.news_tv1, R.id.news_tv2, R.id.news_tv3 };
		int[] imgs = { R.id.news_iv1, R.id.news_iv2, R.id.news_iv3 };
		for (int i = 0; i < 3; i++) {
			Note note = i < notes.size() ? notes.get(i) : null;
			((TextView) specialView.findViewById(titles[i])).setText(note == null ? "" : note.title);
			((TextView) specialView.findViewById(texts[i])).setText(note == null ? "" : note.description);
			imageDownloader.download(note == null ? null : note.thumbnail,
					(ImageView) specialView.findViewById(imgs[i]));
		}
		specialView.findViewById(R.id.nothing).setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
		specialView.findViewById(R.id.rl_subject).setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (InfoConstants.firstItemIndex == 0 && !isRecored) {
				isRecored = true;
				startY = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			if (!isRecored && InfoConstants.firstItemIndex == 0) {
				isRecored = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecored) {
				int offset = (tempY - startY) / RATIO;
				if (offset <= 0) {
					state = DONE;
				} else if (offset < headContentHeight) {
					state = PULL_To_REFRESH;
				} else {
					state = RELEASE_To_REFRESH;
				}
				changeHeaderViewByState();
				if (state != DONE) {
					headView.setPadding(0, offset - headContentHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == PULL_To_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			} else if (state == RELEASE_To_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			isRecored = false;
			break;
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			tipsTextview.setText("松开刷新");
			break;
		case PULL_To_REFRESH:
			tipsTextview.setText("下拉刷新");
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText("正在刷新...");
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("下拉刷新");
			break;
		}
	}

	public void onRefreshComplete(String lastUpdated) {
		state = DONE;
		lastUpdatedTextView.setText("最近更新:" + lastUpdated);
		changeHeaderViewByState();
	}
}
