/*
 * Note list that adds one more fixed header and a "more" footer to the pull-to-refresh list. It
 * also exposes setters for the sort and search controls, which sit in the same window outside the
 * list. A tap on the footer calls the OnNeedMoreListener when one is set.
 */
package com.telririo.ui;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.telririo.android.R;

/**
 * 笔记列表: 两行表头 (下拉刷新 head, listview_header) 和 "更多" 表尾。
 * 表头表尾都不可点, 调用者用 position-2 取笔记。排序/搜索行是界面 (mynote_list) 上列表之外的那一行。
 */
public class MyListView extends PullRefreshListView {

	public interface OnNeedMoreListener {
		public void needMore();
	}

	private View footView;

	private OnNeedMoreListener needMoreListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs, "正在同步...");
		LayoutInflater inflater = LayoutInflater.from(context);

		// Added after the refresh head, so data rows start at list position 2.
		addHeaderView(inflater.inflate(R.layout.listview_header, this, false), null, false);

		footView = inflater.inflate(R.layout.listview_footer, this, false);
		footView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (needMoreListener != null) {
					needMoreListener.needMore();
				}
			}
		});
		// Added as non-selectable, so the footer's own click listener handles taps, not the list's
		// item click.
		addFooterView(footView, null, false);
	}

	public void setOnNeedMoreListener(OnNeedMoreListener needMoreListener) {
		this.needMoreListener = needMoreListener;
	}

	/** 界面上排序/搜索行里的 view */
	private View row(int id) {
		// Looks the id up from the root of the whole view hierarchy. These setters therefore work
		// only once the list is attached to the window that holds the search row.
		return getRootView().findViewById(id);
	}

	public void setOrder(OnClickListener listener) {
		row(R.id.mynote_list_seekbar_edit_img).setOnClickListener(listener);
	}

	public void setClearSearch(OnClickListener listener) {
		row(R.id.search_confirm).setOnClickListener(listener);
	}

	public void setSearchEtChange(TextWatcher watcher) {
		((EditText) row(R.id.home_searchbar)).addTextChangedListener(watcher);
	}

	public void setSearchEtEmpty() {
		((EditText) row(R.id.home_searchbar)).setText("");
	}

	/** 不在搜索: 显示排序, 隐藏取消 */
	public void setClearHidden() {
		// This method and setOrderHidden toggle the same two controls in opposite directions, so
		// exactly one of them is visible after either call.
		row(R.id.search_confirm).setVisibility(View.GONE);
		row(R.id.mynote_list_seekbar_edit_img).setVisibility(View.VISIBLE);
	}

	/** 搜索中: 显示取消, 隐藏排序 */
	public void setOrderHidden() {
		row(R.id.search_confirm).setVisibility(View.VISIBLE);
		row(R.id.mynote_list_seekbar_edit_img).setVisibility(View.GONE);
	}
}
