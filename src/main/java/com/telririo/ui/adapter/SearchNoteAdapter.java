/*
 * Binds a list of string-keyed maps to rows of the search_note_item layout. Each map gives a row
 * its title, description, time, thumbnail URL and two counts. getView reuses inflated rows through
 * a ViewHolder stored as the view tag. It loads the thumbnail through a shared ImageDownloader and
 * shows or hides the badge icons. refresh swaps the backing list or just asks the list view to
 * redraw.
 */
package com.telririo.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.utils.AsyncImageLoader;
import com.telririo.utils.asyncimg.ImageDownloader;
import com.weibo.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchNoteAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Each map must hold "title", "dis" and "time" as Strings, and non-null "img", "sm1" and "sm3"
	 * values; sm1 and sm3 must parse as ints or getView throws NumberFormatException.
	 */
	private ArrayList<HashMap<String, Object>> data;

	protected LayoutInflater mInflater;
	private final ImageDownloader imageDownloader;
	/**
	 * These flags live only for one getView call: set while binding a row and cleared before it
	 * returns, so the next row starts from false.
	 */
	private boolean isHasComment = false;
	private boolean isHasImg = false;
	private boolean isHasAttachment = false;

	public SearchNoteAdapter(Context context,
			ArrayList<HashMap<String, Object>> data) {
		super();
		this.data = data;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// One downloader serves every row of this adapter.
		imageDownloader = new ImageDownloader(context);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Ids are just positions, so they change meaning after refresh replaces the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A fresh row is inflated once and its child views are cached in the holder; a recycled
		// row reuses that holder from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_note_item, null);
			holder.title = (TextView) convertView.findViewById(R.id.title_tv);
			holder.dis = (TextView) convertView.findViewById(R.id.dis_tv);
			holder.time = (TextView) convertView.findViewById(R.id.time_tv);
			holder.img = (ImageView) convertView.findViewById(R.id.thumb_img);
			holder.imgBg = (RelativeLayout) convertView
					.findViewById(R.id.thumb_img_bg);
			holder.sm1Img = (ImageView) convertView.findViewById(R.id.sm1_img);
			holder.sm2Img = (ImageView) convertView.findViewById(R.id.sm2_img);
			holder.sm3Img = (ImageView) convertView.findViewById(R.id.sm3_img);
			holder.sm4Img = (ImageView) convertView.findViewById(R.id.sm4_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText((String) data.get(position).get("title"));
		holder.dis.setText((String) data.get(position).get("dis"));
		holder.time.setText((String) data.get(position).get("time"));
		// update image view
		if (!"none".equals(data.get(position).get("img").toString())) {
			System.out.println("url->" + data.get(position).get("img").toString());
			imageDownloader.download(data.get(position).get("img").toString(),
					holder.img);
			holder.img.setVisibility(View.VISIBLE);			
			holder.imgBg.setVisibility(View.VISIBLE);
			isHasImg=true;
		} else {
			holder.img.setVisibility(View.GONE);
			holder.imgBg.setVisibility(View.GONE);
		}
		// update social badges
		if (Integer.parseInt(data.get(position).get("sm1").toString())>0) {
			isHasComment=true;
		} 
		if(Integer.parseInt(data.get(position).get("sm3").toString())>0){
			isHasAttachment=true;
		}
		if(isHasComment){
			holder.sm1Img.setVisibility(View.VISIBLE);
		}else{
			holder.sm1Img.setVisibility(View.GONE);
		}
		if(isHasImg){
			holder.sm2Img.setVisibility(View.VISIBLE);
		}
		else{
			holder.sm2Img.setVisibility(View.GONE);
		}
		if(isHasAttachment){
			holder.sm3Img.setVisibility(View.VISIBLE);
		}
		else{
			holder.sm3Img.setVisibility(View.GONE);
		}
		// Clearing here is what keeps one row's badges from leaking into the next bound row.
		isHasComment=false;
		isHasImg=false;
		isHasAttachment = false;

		return convertView;
	}

	/**
	 * Swaps the rows shown and redraws; getCount and getItem read the new list from then on.
	 */
	public void refresh(ArrayList<HashMap<String, Object>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	private void loadImage(String thumbnail, ImageView imageView) {
		Drawable cacheImage = AsyncImageLoader.loadDrawable(thumbnail,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable) {
						imageView.setImageDrawable(imageDrawable);
					}
				});
		if (cacheImage != null) {
			imageView.setImageDrawable(cacheImage);
		}
	}

	/**
	 * Only forwards to BaseAdapter, so callers of refresh and this method get the same redraw.
	 */
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		public TextView title;
		public TextView dis;
		public TextView time;
		public ImageView img;
		public ImageView sm1Img;
		public ImageView sm2Img;
		public ImageView sm3Img;
		public ImageView sm4Img;
		public RelativeLayout imgBg;
	}
}
