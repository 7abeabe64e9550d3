package com.tordenex.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Enrichments tab of the overview. Groups are chapter maps with "chapName", "chapterId",
 * "isSample" and "topics"; each topic map holds "topicId", "topicName" and "list_enrichment" (the
 * topic's DownloadItems), and each child row shows one topic with a nested list of its items.
 * Tapping an item opens it (onChapterClick with its url and spine id); a downloadable item also
 * has a button that downloads it (action 4), cancels its download (5) or removes the downloaded
 * file (6), reported to the activity as an OverviewCallback. Items of chapters that are not part
 * of a sample are shown dimmed and do nothing.
 */
public class ChapterListAdapter extends BaseExpandableListAdapter implements Observer {

	private Activity activity;
	private ArrayList<HashMap<String, Object>> groups;
	/** last download percentage reported per item id */
	private HashMap<String, Integer> progressById = new HashMap<String, Integer>();

	public ChapterListAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups) {
		this.activity = activity;
		this.groups = groups;
		// The items report download status and progress changes, which redraw their rows.
		for (int i = 0; i < groups.size(); i++) {
			ArrayList<HashMap<String, Object>> topics = getTopics(i);
			for (int j = 0; j < topics.size(); j++) {
				ArrayList<DownloadItem> items = getItems(topics.get(j));
				for (int k = 0; k < items.size(); k++)
					items.get(k).addObserver(this);
			}
		}
	}

	/**
	 * Called when an item is tapped, with the item's url and spine id.
	 */
	public void onChapterClick(String href, String idref) {
	}

	@SuppressWarnings("unchecked")
	private ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		return (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("topics");
	}

	@SuppressWarnings("unchecked")
	private ArrayList<DownloadItem> getItems(HashMap<String, Object> topic) {
		return (ArrayList<DownloadItem>) topic.get("list_enrichment");
	}

	private boolean isSample(int groupPosition) {
		Object flag = groups.get(groupPosition).get("isSample");
		return flag == null || Boolean.TRUE.equals(flag);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getTopics(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition).get("chapName");
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getTopics(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_header_content, null);
		}
		TextView chapterName = (TextView) convertView.findViewById(R.id.txt_chapter_name);
		ImageView arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
		Object name = getGroup(groupPosition);
		chapterName.setText(name == null ? "" : name.toString());
		chapterName.setTextColor(activity.getResources().getColor(R.color.dark_grey));
		if (isExpanded) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.overviewListSelected));
			arrow.setBackgroundResource(R.drawable.ic_list_expanded);
		} else {
			convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
			arrow.setBackgroundResource(R.drawable.ic_list_collapse_blue);
		}
		convertView.setAlpha(isSample(groupPosition) ? 1.0f : 0.5f);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_enrichment_row, null);
		}
		HashMap<String, Object> topic = getTopics(groupPosition).get(childPosition);
		final ArrayList<DownloadItem> items = getItems(topic);
		final boolean unlocked = isSample(groupPosition);

		TextView topicName = (TextView) convertView.findViewById(R.id.txt_content);
		View divider = convertView.findViewById(R.id.header_divider);
		ListView list = (ListView) convertView.findViewById(R.id.listview_);

		// Items of the chapter itself have no topic name; the title and divider are hidden then.
		String name = (String) topic.get("topicName");
		if (name == null || name.equals("")) {
			topicName.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} else {
			topicName.setText(name);
			topicName.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}

		// The nested list gets a fixed height so every item shows without inner scrolling.
		int itemSize = activity.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
		int height = itemSize * items.size()
				+ activity.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentContentForMobile);
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		list.setAdapter(new ItemAdapter(items, unlocked));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!unlocked)
					return;
				DownloadItem item = items.get(position);
				onChapterClick(item.getUrl(), item.getSpineId());
			}
		});
		return convertView;
	}

	/**
	 * Status 0 is not downloaded, 1 queued, 2 downloading, 3 downloaded.
	 */
	private void onDownloadButtonClick(DownloadItem item) {
		if (!(activity instanceof OverviewCallback))
			return;
		int status = item.getDownloadStatus();
		int actionId;
		if (status == 0)
			actionId = 4;
		else if (status == 3)
			actionId = 6;
		else
			actionId = 5;
		((OverviewCallback) activity).onAssetAction(actionId, item);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (!(observable instanceof DownloadItem) || !(data instanceof DataEvent))
			return;
		DataEvent event = (DataEvent) data;
		DownloadItem item = (DownloadItem) observable;
		if ("assetDownloadProgressChanged".equals(event.name) && event.data instanceof Integer) {
			progressById.put(item.getId(), (Integer) event.data);
		} else if ("assetDownloadStatusChanged".equals(event.name)) {
			progressById.remove(item.getId());
		} else {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	private int iconFor(DownloadItem item) {
		String type = item.getType();
		if (type == null)
			return R.drawable.ic_file_other;
		if (type.equals("image"))
			return R.drawable.ic_image_icon;
		if (type.equals("audio"))
			return R.drawable.ic_audio_icon;
		if (type.equals("video"))
			return R.drawable.ic_file_video;
		if (type.equals("gallery"))
			return R.drawable.ic_ppt_icon;
		if (type.equals("tip"))
			return R.drawable.ic_tips_icon;
		if (type.equals("file"))
			return R.drawable.ic_file_icon;
		if (type.equals("html"))
			return item.getDownloadable() ? R.drawable.ic_html_package : R.drawable.ic_html_weblink;
		return R.drawable.ic_file_other;
	}

	/**
	 * The items of one topic.
	 */
	private class ItemAdapter extends BaseAdapter {

		private final ArrayList<DownloadItem> items;
		private final boolean unlocked;

		ItemAdapter(ArrayList<DownloadItem> items, boolean unlocked) {
			this.items = items;
			this.unlocked = unlocked;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (row == null)
				row = activity.getLayoutInflater().inflate(R.layout.adapter_enrichment_item, parent, false);
			final DownloadItem item = items.get(position);

			ImageView icon = (ImageView) row.findViewById(R.id.img_enrich_type);
			TextView title = (TextView) row.findViewById(R.id.txt_content);
			ProgressBar progress = (ProgressBar) row.findViewById(R.id.progress_download);
			TextView size = (TextView) row.findViewById(R.id.txt_file_size);
			ImageView action = (ImageView) row.findViewById(R.id.img_download_action);

			icon.setImageResource(iconFor(item));
			title.setText(item.getTitle());
			row.setAlpha(unlocked ? 1.0f : 0.5f);

			if (!item.getDownloadable()) {
				progress.setVisibility(View.GONE);
				size.setVisibility(View.GONE);
				action.setVisibility(View.GONE);
				return row;
			}
			int status = item.getDownloadStatus();
			size.setText(AppUtils.getInstance().formatFileSize(item.getFileSize(), activity));
			size.setVisibility(View.VISIBLE);
			if (status == 1 || status == 2) {
				Integer percent = progressById.get(item.getId());
				progress.setProgress(percent == null ? 0 : percent.intValue());
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
			if (status == 0)
				action.setImageResource(R.drawable.ic_enrich_download);
			else if (status == 3)
				action.setImageResource(R.drawable.ic_trash);
			else
				action.setImageResource(R.drawable.annotation_btn_cancel_download);
			action.setVisibility(unlocked ? View.VISIBLE : View.GONE);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDownloadButtonClick(item);
				}
			});
			return row;
		}
	}
}
