/*
 * List built on PullRefreshListView that adds, below the refresh head, a non-selectable header
 * holding a ViewFlipper of featured notes. Callers attach touch and click listeners to the flipper
 * and turn pages with the animated next and previous methods. They fill the three pages through
 * setSpecialContent, which loads thumbnails through ImageDownloader.
 */
package com.telririo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telririo.data.Note;
import com.telririo.utils.asyncimg.ImageDownloader;
import com.weibo.android.R;

import java.util.ArrayList;

/**
 * 黑马笔记列表：第一行是下拉刷新的头部(head)，第二行是翻页的推荐笔记(blackhorse_special)。
 */
public class BlackHorseListView extends PullRefreshListView {

	private View specialView;
	private ViewFlipper flipper;
	private ImageDownloader imageDownloader;

	public BlackHorseListView(Context context, AttributeSet attrs) {
		// The superclass constructor adds the refresh head first, so the special header becomes
		// the second row.
		super(context, attrs, "正在刷新...");
		specialView = LayoutInflater.from(context).inflate(R.layout.blackhorse_special, this, false);
		flipper = (ViewFlipper) specialView.findViewById(R.id.mViewFliper_vf);
		// Null data and false make the header neither selectable nor reported as a list item
		// click.
		addHeaderView(specialView, null, false);
		imageDownloader = new ImageDownloader(context);
	}

	public void setViewFlipperListener(View.OnTouchListener touch, View.OnClickListener click) {
		flipper.setOnTouchListener(touch);
		flipper.setOnClickListener(click);
	}

	/**
	 * Animations are set before every flip because both directions share one flipper and each
	 * needs its own pair.
	 */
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
		// Pages beyond the list size get empty title and text and a null image URL, so text from
		// an earlier call is cleared. For example, with two notes the third page is blank.
		for (int i = 0; i < 3; i++) {
			Note note = i < notes.size() ? notes.get(i) : null;
			((TextView) specialView.findViewById(titles[i])).setText(note == null ? "" : note.title);
			((TextView) specialView.findViewById(texts[i])).setText(note == null ? "" : note.description);
			imageDownloader.download(note == null ? null : note.thumbnail,
					(ImageView) specialView.findViewById(imgs[i]));
		}
		// An empty list hides the subject area and shows the placeholder view instead.
		specialView.findViewById(R.id.nothing).setVisibility(notes.isEmpty() ? View.VISIBLE : View.GONE);
		specialView.findViewById(R.id.rl_subject).setVisibility(notes.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onRefreshComplete(String lastUpdated) {
		// Adds the label prefix here, so callers pass only the time text.
		super.onRefreshComplete("最近更新:" + lastUpdated);
	}
}
