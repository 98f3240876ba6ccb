/*
 * Shows a list of RichNote objects in search_note_item rows: title, formatted update time,
 * HTML-filtered description and a thumbnail. Rows are recycled through a ViewHolder tag. Each
 * thumbnail ImageView is tagged with its URL so an AsyncImageLoader callback checks the tag before
 * setting its picture. refresh(list) replaces the notes and redraws the list. The callback field
 * redraws the list whenever a profile image arrives.
 */
package com.telririo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.data.RichNote;
import com.telririo.helper.ProfileImageCacheCallback;
import com.telririo.utils.AsyncImageLoader;
import com.telririo.utils.Utils;
import com.weibo.android.R;

import java.util.ArrayList;

public class ShareAndOpenNoteAdapter extends BaseAdapter {
	private final String TAG = "RichOpenNoteAdapter";
	private Context mContext;
	protected LayoutInflater mInflater;
	private boolean isFromShareActivty = false;
	protected StringBuilder mMetaBuilder;
	/**
	 * Starts empty in both constructors, so getCount is 0 until refresh(list) supplies notes.
	 */
	private ArrayList<RichNote> richNotes;

	public ShareAndOpenNoteAdapter(Context context) {
		richNotes = new ArrayList<RichNote>();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaBuilder = new StringBuilder();
	}


	/**
	 * Builds the same empty state as the one-argument constructor.
	 */
	public ShareAndOpenNoteAdapter(Context context, boolean isFromShare) {
		richNotes = new ArrayList<RichNote>();
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaBuilder = new StringBuilder();
	}

	public int getCount() {
		return richNotes.size();
	}

	public Object getItem(int position) {
		return richNotes.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// The row of the shared and public note lists (search_note_item).
			convertView = mInflater.inflate(R.layout.search_note_item, parent, false);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title_tv);
			holder.discription = (TextView) convertView.findViewById(R.id.dis_tv);
			holder.time = (TextView) convertView.findViewById(R.id.time_tv);
			holder.thumbImg = (ImageView) convertView.findViewById(R.id.thumb_img);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		RichNote richNote = richNotes.get(position);
		holder.title.setText(richNote.getNote().title);
		holder.time.setText(Utils.NYR_FULL_DATE_FORMATTER.format(richNote
				.getNote().update_time));

		String profileImageUrl = richNote.getNote().profileImageUrl;

		// A row without a description is emptied, so a recycled row does not keep the text of the
		// row it showed before.
		if (richNote.getNote().description != null
				&& richNote.getNote().description != "") {
			String description = richNote.getNote().description;
			// filterHtml runs first and replaceHtml works on its result before the text is shown.
			description = Utils.replaceHtml(Utils.filterHtml(description));
			holder.discription.setText(description);
		} else {
			holder.discription.setText("");
		}

		// A null or empty thumbnail hides the image, but the tag and load below still run with
		// that value.
		if ((richNote.getNote().thumbnail == null)
				|| ("".equals(richNote.getNote().thumbnail))) {
			holder.thumbImg.setVisibility(View.GONE);
		} else {
			holder.thumbImg.setVisibility(View.VISIBLE);
		}
		// The row's note thumbnail: a load that ends after the row shows another note is dropped.
		holder.thumbImg.setTag(richNote.getNote().thumbnail);
		loadImage(richNote.getNote().thumbnail, holder.thumbImg);
		return convertView;
	}

	private void loadImage(final String thumbnail, ImageView imageView) {

		// A cached drawable is returned at once and set below; otherwise the row shows no picture
		// until the callback sets its own one when loading ends.
		Drawable cacheImage = AsyncImageLoader.loadDrawable(thumbnail,
				new AsyncImageLoader.ImageCallback() {

					public void imageLoaded(Drawable imageDrawable) {

						// Example: a row tagged with URL A is recycled to note B before A
						// finishes; the row now carries tag B, so the callback for A leaves the
						// image alone.
						if (thumbnail.equals(imageView.getTag())) {
							imageView.setImageDrawable(imageDrawable);
						}

					}

				});

		// Set even when nothing is cached, so a recycled row drops the old note's drawable instead
		// of keeping it.
		imageView.setImageDrawable(cacheImage);

	}

	/**
	 * Any profile image arrival redraws the whole list; the url and bitmap passed in are not used.
	 */
	ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {

		public void refresh(String url, Bitmap bitmap) {
			ShareAndOpenNoteAdapter.this.refresh();
		}
	};

	/**
	 * Later getCount, getItem and getView calls read the list passed here.
	 */
	public void refresh(ArrayList<RichNote> richNote) {
		this.richNotes = richNote;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * getView fills only title, discription, time and thumbImg.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView discription;
		public TextView author;
		public TextView time;
		public TextView tags;
		public TextView likeNum;
		public TextView commentsNum;
		public ImageView fav;
		public ImageView has_image;
		public ImageView thumbImg;
	}
}
