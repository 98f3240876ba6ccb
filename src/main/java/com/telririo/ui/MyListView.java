package com.telririo.ui;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telririo.android.R;
import com.telririo.utils.InfoConstants;

/**
 * 笔记列表: 两行表头 (下拉刷新 head, 排序/搜索 listview_header) 和 "更多" 表尾。
 * 表头表尾都不可点, 调用者用 position-2 取笔记。
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnNeedMoreListener {
		public void needMore();
	}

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

	private ImageView orderImg;
	private EditText searchEt;
	private Button clearBtn;

	private View footView;

	private int state = DONE;
	private boolean isRecored = false;
	private int startY;

	private OnRefreshListener refreshListener;
	private OnNeedMoreListener needMoreListener;

	public MyListView(Context context, AttributeSet attrs) {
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
				if (!isRecored && InfoConstants.firstItemIndex == 0) {
					isRecored = true;
					startY = y;
				}
				if (state != REFRESHING && isRecored) {
					int pull = (y - startY) / RATIO;
					if (pull <= 0) {
						state = DONE;
					} else if (pull >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
					} else {
						state = PULL_TO_REFRESH;
					}
					changeHeaderViewByState();
					if (state != DONE) {
						headView.setPadding(0, pull - headContentHeight, 0, 0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					refreshListener.onRefresh();
				}
				isRecored = false;
				break;
			}
		}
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
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText("正在同步...");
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

	public void setOnNeedMoreListener(OnNeedMoreListener needMoreListener) {
		this.needMoreListener = needMoreListener;
	}

	/** 同步结束: 收起表头, 显示最近同步时间 */
	public void onRefreshComplete(String lastUpdatedText) {
		state = DONE;
		lastUpdatedTextView.setText(lastUpdatedText);
		changeHeaderViewByState();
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
