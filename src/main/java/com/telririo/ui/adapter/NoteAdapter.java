/*
 * List adapter for notes that can be told to redraw once child data has loaded.
 */
package com.telririo.ui.adapter;

import android.widget.ListAdapter;

public interface NoteAdapter extends ListAdapter {
	
	/**
	 * 更新显示，一般是异步载入了子数据
	 */
	void refresh();
}
