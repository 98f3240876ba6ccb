/*
 * Shows a set of image files in a Gallery and lets the user delete them one at a time. pathes and
 * indexList run in parallel, so position i in both refers to the same image; a delete removes that
 * position from both and records the removed key in deletedList. back(), reached from the back
 * button, the system back key and the last delete, hands deletedList to the caller under result
 * code 66.
 */
package com.telririo.android.showImage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Gallery;

import com.telririo.android.R;
import com.telririo.ui.adapter.ImageAdapter;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 浏览笔记的图片（extras: pathes 图片路径, index 点开的那张, indexlist 每张图片在笔记附件表里的键,
 * attshow 只看不删）。删除图片后返回时以结果码 66 交回 "map" 里的 "indexlist"：被删图片的键。
 */
public class ShowImgAct extends Activity {

	private Vector<String> pathes = new Vector<String>();
	private ArrayList<Integer> indexList;
	private ArrayList<Integer> deletedList = new ArrayList<Integer>();
	private ImageAdapter adapter;
	private Gallery gallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		Bundle bundle = getIntent().getExtras();
		// Copied into the Vector the adapter is refreshed from; "indexlist" must have the same
		// length so the positions stay paired.
		pathes.addAll(bundle.getStringArrayList("pathes"));
		indexList = bundle.getIntegerArrayList("indexlist");
		int index = bundle.getInt("index", 0);

		adapter = new ImageAdapter(this);
		adapter.refresh(pathes);
		gallery = (Gallery) findViewById(R.id.gallery_view);
		gallery.setAdapter(adapter);
		// An index outside the list is ignored, and the gallery opens at its first image.
		if (index >= 0 && index < pathes.size()) {
			gallery.setSelection(index);
		}

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				back();
			}
		});
		View delete = findViewById(R.id.downBtn);
		if (bundle.getBoolean("attshow", false)) {
			delete.setVisibility(View.GONE);
		}
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int position = gallery.getSelectedItemPosition();
				if (position < 0 || position >= pathes.size()) {
					return;
				}
				pathes.remove(position);
				// Removes by position, not by value, and records the returned key, e.g. keys [3,
				// 7, 9] and position 1 record 7 and leave [3, 9].
				deletedList.add(indexList.remove(position));
				adapter.refresh(pathes);
				// Once the last image is deleted the screen closes by itself.
				if (pathes.isEmpty()) {
					back();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/** 有删除时返回 66 与被删图片的键 */
	private void back() {
		// With no deletions no result is set, so the caller sees the default cancelled result.
		if (!deletedList.isEmpty()) {
			Bundle map = new Bundle();
			map.putIntegerArrayList("indexlist", deletedList);
			Intent data = new Intent();
			data.putExtra("map", map);
			setResult(66, data);
		}
		finish();
	}
}
