package com.telririo.ui;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.telririo.android.R;

/**
 * 笔记列表: 两行表头 (下拉刷新 head, 排序/搜索 listview_header) 和 "更多" 表尾。
 * 表头表尾都不可点, 调用者用 position-2 取笔记。
 */
public class MyListView extends PullRefreshListView {

	public interface OnNeedMoreListener {
		public void needMore();
	}

	private ImageView orderImg;
	private EditText searchEt;
	private Button clearBtn;

	private View footView;

	private OnNeedMoreListener needMoreListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs, "正在同步...");
		LayoutInflater inflater = LayoutInflater.from(context);

		View searchView = inflater.inflate(R.layout.listview_header, this, false);
		orderImg = (ImageView) searchView.findViewById(R.id.mynote_list_seekbar_edit_img);
		searchEt = (EditText) searchView.findViewById(R.id.home_searchbar);
		clearBtn = (Button) searchView.findViewById(R.id.search_confirm);
		addHeaderView(searchView, null, false);

		footView = inflater.inflate(R.layout.listview_footer, this, false);
		footView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (needMoreListener != null) {
					needMoreListener.needMore();
				}
			}
		});
		addFooterView(footView, null, false);
	}

	public void setOnNeedMoreListener(OnNeedMoreListener needMoreListener) {
		this.needMoreListener = needMoreListener;
	}

	public void setOrder(OnClickListener listener) {
		orderImg.setOnClickListener(listener);
	}

	public void setClearSearch(OnClickListener listener) {
		clearBtn.setOnClickListener(listener);
	}

	public void setSearchEtChange(TextWatcher watcher) {
		searchEt.addTextChangedListener(watcher);
	}

	public void setSearchEtEmpty() {
		searchEt.setText("");
	}

	/** 不在搜索: 显示排序, 隐藏取消 */
	public void setClearHidden() {
		clearBtn.setVisibility(View.GONE);
		orderImg.setVisibility(View.VISIBLE);
	}

	/** 搜索中: 显示取消, 隐藏排序 */
	public void setOrderHidden() {
		clearBtn.setVisibility(View.VISIBLE);
		orderImg.setVisibility(View.GONE);
	}
}
