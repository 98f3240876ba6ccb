/*
 * Adapter that lists notebook Category names and marks the row whose position equals the static
 * selectFlag. It holds its list by reference. refresh() redraws after callers change that list or
 * selectFlag, and refresh(list) swaps in a new list first.
 */
package com.telririo.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.data.Category;
import com.weibo.android.R;

import java.util.ArrayList;

/**
 * Adapter that lists Category names.
 */
public class CategoryListAdapter extends BaseAdapter implements NoteAdapter{

	private static String TAG = "CategoryListAdapter";
	/** 选中的笔记本所在行 */
	public static int selectFlag = 0;

	protected LayoutInflater iInflater;
	private Context iContext;
	protected StringBuilder iStringBuilder;
	/**
	 * Starts empty, so getCount is 0 when the one-argument constructor is used.
	 */
	private ArrayList<Category> notebooks = new ArrayList<Category>();

	public CategoryListAdapter(Context context) {
		iContext = context;
		iInflater = LayoutInflater.from(iContext);
		iStringBuilder = new StringBuilder();
	}

	public CategoryListAdapter(Context context, ArrayList<Category> notebooks) {
		this(context);
		// The passed list is kept, not copied, so later changes to it show after refresh().
		this.notebooks = notebooks;
	}

	@Override
	public int getCount() {
		return notebooks.size();
	}

	@Override
	public Object getItem(int position) {
		// A position outside 0..count-1 throws IndexOutOfBoundsException from the list.
		return notebooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever the list order changes.
		return position;
	}
	/**
	 * Inflates a new row on every call and ignores convertView. The row at selectFlag shows the
	 * selected mark.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		View view = iInflater.inflate(R.layout.create_category_content, parent, false);
		holder = new ViewHolder();
		holder.notebookName = (TextView) view.findViewById(R.id.create_category_content_bookname);
		holder.isSelected = (ImageView)view.findViewById(R.id.create_category_selected);
		view.setTag(holder);
		
		Category notebook = notebooks.get(position);

		holder.notebookName.setText(notebook.name);
		// selectFlag is static, so every instance of this adapter shares the same mark. For
		// example, selectFlag 2 marks the third row. INVISIBLE keeps the icon's space, so the
		// names stay aligned.
		holder.isSelected.setVisibility(position == selectFlag ? View.VISIBLE : View.INVISIBLE);

		return view;
	}

	private static class ViewHolder {
		public TextView notebookName;
		public ImageView isSelected;
	}

	@Override
	public void refresh() {
		// Redraws from the current list and the current selectFlag.
		notifyDataSetChanged();

	}

	/**
	 * Keeps the given list by reference and redraws.
	 */
	public void refresh(ArrayList<Category> notebooks) {
		this.notebooks = notebooks;
		notifyDataSetChanged();
	}

}
