package com.tordenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookmark.Bookmark;

import java.util.ArrayList;

/**
 * The bookmarks of one topic in the Bookmarks tab (nested in EnrichmentAdapter's topic rows): each
 * row shows the bookmark with the time it was made (txt_content) and a remove button (img_remove)
 * that reports the bookmark through onDeleteBookmark.
 */
public class BookmarkListAdapter extends ArrayAdapter<Bookmark> {

	private final Context context;
	private final int layoutResId;

	public BookmarkListAdapter(Context context, int layoutResourceId, ArrayList<Bookmark> bookmarks) {
		super(context, layoutResourceId, bookmarks);
		this.context = context;
		this.layoutResId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutResId, parent, false);
		}
		final Bookmark bookmark = getItem(position);

		TextView label = (TextView) convertView.findViewById(R.id.txt_content);
		String timeStamp = bookmark.toJson(true).optString("timeStamp", "");
		String text = context.getString(R.string.COMMON_BOOKMARK);
		if (timeStamp.length() > 0)
			text += " - " + timeStamp;
		label.setText(text);

		ImageView removeButton = (ImageView) convertView.findViewById(R.id.img_remove);
		// Set on every bind, so a recycled row reports the bookmark it shows now.
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDeleteBookmark(bookmark.getId(), bookmark.getChapterId(), bookmark.getTopicId());
			}
		});
		return convertView;
	}

	/**
	 * Called when the remove button of a row is tapped; the owner removes the bookmark.
	 */
	public void onDeleteBookmark(String bookmarkId, String chapterId, String topicId) {
	}
}
