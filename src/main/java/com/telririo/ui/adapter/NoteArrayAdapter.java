/*
 * Lists notes with a title, date, plain-text description, thumbnail, lock mark and four small
 * marks for comment, picture, voice and other attachment. getView takes the thumbnail from the
 * note's thumbnail URL through AsyncImageLoader. Failing that, it reads a thumbnail.jpg on disk
 * under the note's id, and otherwise hides the thumbnail. init supplies the database robot and the
 * application. refresh swaps the note list or only redraws, and the profile-image callback redraws
 * as well. The isHas flags are scratch state for one row and are reset at the end of each getView.
 */
package com.telririo.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.android.telriRioApplication;
import com.telririo.data.Note;
import com.telririo.data.Setting;
import com.telririo.database.DatabaseRobot;
import com.telririo.database.telriRioDatabase;
import com.telririo.helper.ProfileImageCacheCallback;
import com.telririo.utils.AsyncImageLoader;
import com.telririo.utils.Utils;
import com.weibo.android.R;

import java.io.File;
import java.util.ArrayList;

public class NoteArrayAdapter extends BaseAdapter implements NoteAdapter {

	private static final String TAG = "TweetArrayAdapter";

	private DatabaseRobot idb;
	private telriRioApplication iApp;
	protected LayoutInflater mInflater;
	private Context mContext;
	protected StringBuilder mMetaBuilder;
	protected ArrayList<Note> notes = new ArrayList<Note>();
	Note note;
	/**
	 * These flags are set while one row is built and cleared at the end of getView; in this class
	 * only isHasImg is ever set to true.
	 */
	private boolean isHasComment = false;
	private boolean isHasImg = false;
	private boolean isHasRecord = false;
	private boolean isHasAttachment = false;
	View view = null;
	/**
	 * Static and shared: each disk thumbnail that any row decodes replaces the bitmap held here.
	 */
	private static Bitmap bgimage = null;

	/**
	 * Redraws the whole list whenever a profile image is cached, whatever URL arrived.
	 */
	private ProfileImageCacheCallback callback = new ProfileImageCacheCallback() {
		public void refresh(String url, Bitmap bitmap) {
			NoteArrayAdapter.this.refresh();
		}
	};

	public NoteArrayAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMetaBuilder = new StringBuilder();
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void init(telriRioDatabase database, telriRioApplication iApp) {
		idb = new DatabaseRobot(database);
		this.iApp = iApp;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated against the parent without attaching, so the row keeps the layout params
			// from its XML.
			convertView = mInflater.inflate(R.layout.mynotelist_content, parent, false);
			holder = new ViewHolder();

			holder.title = (TextView) convertView.findViewById(R.id.mynotelist_content_notetitle);
			holder.time = (TextView) convertView.findViewById(R.id.mynotelist_content_notetime);
			holder.discription = (TextView) convertView.findViewById(R.id.mynotelist_content_notedescription);

			holder.imgBg = (RelativeLayout) convertView.findViewById(R.id.thumb_img_bg);

			holder.thumbImg = (ImageView) convertView.findViewById(R.id.mynotelist_content_icon);
			holder.lockimg = (ImageView) convertView.findViewById(R.id.mynotelist_has_lock);
			holder.sm1Img = (ImageView) convertView.findViewById(R.id.note_list_has_comment);
			holder.sm2Img = (ImageView) convertView.findViewById(R.id.note_list_has_photo);
			holder.sm3Img = (ImageView) convertView.findViewById(R.id.note_list_has_voice);
			holder.sm4Img = (ImageView) convertView.findViewById(R.id.note_list_has_other_attach);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Note to display
		note = notes.get(position);

		holder.title.setText(note.title);
		System.out.println(note.title);
		holder.time.setText(Utils.NYR_FULL_DATE_FORMATTER.format(note.update_time));
		if (note.description != null && note.description != "") {
			String description = note.description;
			// HTML is stripped by filterHtml and the text then goes through replaceHtml before
			// display; a null description blanks the view.
			description = Utils.replaceHtml(Utils.filterHtml(description));
			System.out.println(description + "comment");
			holder.discription.setText(description);
		} else {
			holder.discription.setText("");
		}

		// Fallback path on disk, for example note_id 42 gives THUMBNAIL_DIR_PATH +
		// "42/thumbnail.jpg".
		String path = Setting.THUMBNAIL_DIR_PATH + note.note_id + "/thumbnail.jpg";
		File file = new File(path);
		// The row's note thumbnail: a load that ends after the row shows another note is dropped.
		holder.thumbImg.setTag(note.thumbnail);
		// A non-empty thumbnail URL takes priority: such a note never reads the disk file, even if
		// the file exists.
		if (note.thumbnail != null && !"".equals(note.thumbnail)) {
			holder.thumbImg.setVisibility(View.VISIBLE);
			holder.imgBg.setVisibility(View.VISIBLE);
			// This also turns on the picture mark for this row.
			isHasImg = true;
			loadImage(note.thumbnail, holder.thumbImg);
		} else if (file.exists()) {
			System.out.println("path->" + path);
			holder.thumbImg.setVisibility(View.VISIBLE);
			holder.imgBg.setVisibility(View.VISIBLE);
			// The file is decoded on the UI thread every time the row is bound; disk thumbnails
			// are not cached.
			bgimage = BitmapFactory.decodeFile(path);
			holder.thumbImg.setImageBitmap(bgimage);
		} else {
			// Hiding both the image and its background frame collapses the thumbnail space.
			holder.thumbImg.setVisibility(View.GONE);
			holder.imgBg.setVisibility(View.GONE);
		}
		// A privacy value of 0 shows the lock; any other value hides it.
		if (note.privacy == 0) {
			holder.lockimg.setVisibility(View.VISIBLE);
		} else {
			holder.lockimg.setVisibility(View.GONE);
		}
		if (isHasComment) {
			holder.sm1Img.setVisibility(View.VISIBLE);
		} else {
			holder.sm1Img.setVisibility(View.GONE);
		}
		// Each mark shows when either the row flag or the note's own field is set; for example, a
		// note with has_voice true shows the voice mark even though isHasRecord is false.
		if (isHasImg || note.has_picture) {
			holder.sm2Img.setVisibility(View.VISIBLE);
		} else {
			holder.sm2Img.setVisibility(View.GONE);
		}
		if (isHasRecord || note.has_voice) {
			holder.sm3Img.setVisibility(View.VISIBLE);
		} else {
			holder.sm3Img.setVisibility(View.GONE);
		}
		if (isHasAttachment || note.has_attachment) {
			holder.sm4Img.setVisibility(View.VISIBLE);
		} else {
			holder.sm4Img.setVisibility(View.GONE);
		}
		// Reset so the next row does not inherit marks from this one.
		isHasComment = false;
		isHasImg = false;
		isHasRecord = false;
		isHasAttachment = false;
		return convertView;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView time;
		public TextView discription;
		public ImageView thumbImg;
		public ImageView lockimg;
		public ImageView sm1Img;
		public ImageView sm2Img;
		public ImageView sm3Img;
		public ImageView sm4Img;
		public RelativeLayout imgBg;

	}

	private void loadImage(final String thumbnail, final ImageView imageView) {
		Drawable cacheImage = AsyncImageLoader.loadDrawable(thumbnail, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				// The comparison uses equals, so any row currently tagged with the same URL
				// accepts the drawable.
				if (thumbnail.equals(imageView.getTag())) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		});

		// Not cached yet: the row shows no picture until its own one arrives.
		imageView.setImageDrawable(cacheImage);
	}

	/**
	 * Replaces the list by reference and redraws; later changes to the caller's list appear on the
	 * next refresh.
	 */
	public void refresh(ArrayList<Note> note) {
		notes = note;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

}
