/*
 * Feeds a Gallery with images from a vector of file paths. Each getView call decodes the file at
 * that position with Utils.decodeFile into a new ImageView that fills the gallery cell.
 * convertView is never reused. refresh replaces the whole path vector.
 */
package com.telririo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.telririo.utils.Utils;

import java.util.Vector;

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private Vector<String> imagesName = new Vector<String>();

	public ImageAdapter(Context c) {
		mContext = c;
	}

	@Override
	public int getCount() {
		return imagesName.size();
	}
	public void refresh(Vector<String> files) {
		imagesName = files;
		notifyDataSetChanged();
	}
	@Override
	public Object getItem(int position) {
		// The item returned is the position itself, not the path.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Bitmap myBitmap = Utils.decodeFile(imagesName.get(position));
		ImageView i = new ImageView(mContext);
		i.setImageBitmap(myBitmap);
		i.setAdjustViewBounds(true);
		i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return i;
	}

}
