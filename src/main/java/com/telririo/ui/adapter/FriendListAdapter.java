/*
 * Shows friends in a list built from string-keyed maps. Each row reads the "name", "sharenote",
 * "friend" and "img" entries of its map; the image URL goes to an ImageDownloader, which fills the
 * row's ImageView. Row views are reused through a tagged ViewHolder. refresh either swaps in a new
 * list or only redraws.
 */
package com.telririo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telririo.utils.AsyncImageLoader;
import com.telririo.utils.asyncimg.ImageDownloader;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * The list is held by reference, so changes the caller makes to it appear after refresh().
	 */
	private ArrayList<HashMap<String, Object>> data;
	protected LayoutInflater mInflater;
	private final ImageDownloader imageDownloader;

	public FriendListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
		data = list;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		imageDownloader = new ImageDownloader(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the layout params from the row's XML root are not
			// applied.
			convertView = mInflater.inflate(R.layout.friend_share_friendlist_item, null);
			holder.name = (TextView) convertView.findViewById(R.id.name_tv);
			holder.sharenote = (TextView) convertView.findViewById(R.id.share_note_count_tv);
			holder.friend = (TextView) convertView.findViewById(R.id.share_friend_count_tv);
			holder.img = (ImageView) convertView.findViewById(R.id.thumb_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// "name" must hold a String or the cast fails; the counts go through String.valueOf, so a
		// missing count shows as "null".
		holder.name.setText((String) data.get(position).get("name"));
		holder.sharenote.setText(String.valueOf(data.get(position).get("sharenote")));
		holder.friend.setText(String.valueOf(data.get(position).get("friend")));

		// A missing "img" entry throws here, because toString is called on the map value.
		imageDownloader.download(data.get(position).get("img").toString(), holder.img);

		return convertView;
	}

	private static class ViewHolder {
		public TextView name;
		public TextView sharenote;
		public TextView friend;
		public ImageView img;
	}

	public void refresh(ArrayList<HashMap<String, Object>> friendlists) {
		this.data = friendlists;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	/**
	 * When loadDrawable returns a cached drawable it is set at once; otherwise the callback sets
	 * the image when it arrives.
	 */
	private void loadImage(String thumbnail, final ImageView imageView) {
		Drawable cacheImage = AsyncImageLoader.loadDrawable(thumbnail, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable) {
				imageView.setImageDrawable(imageDrawable);
			}
		});

		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

}
