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
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chapter -> topic -> item tree of the overview's Enrichments and Quizzes tabs. Groups are
 * chapter maps with "chapName", "isSample" and their topic maps under topicsKey; each topic map
 * holds "topicName" and its items under itemsKey, and each child row shows one topic with a nested
 * list of its items. Items that can't be opened (canOpen false for their chapter) are shown dimmed
 * and do nothing when tapped.
 */
abstract class OverviewTopicAdapter<T> extends BaseExpandableListAdapter {

	final Activity activity;
	private final ArrayList<HashMap<String, Object>> groups;
	private final String topicsKey;
	private final String itemsKey;

	OverviewTopicAdapter(Activity activity, ArrayList<HashMap<String, Object>> groups, String topicsKey,
			String itemsKey) {
		this.activity = activity;
		this.groups = groups;
		this.topicsKey = topicsKey;
		this.itemsKey = itemsKey;
	}

	/**
	 * Whether the items of this chapter can be opened.
	 */
	abstract boolean canOpen(int groupPosition);

	/**
	 * Called when an item that can be opened is tapped.
	 */
	abstract void openItem(T item);

	/**
	 * Fills a row of the nested list (layout adapter_enrichment_item) for the item.
	 */
	abstract void bindItem(View row, T item, boolean openable);

	@SuppressWarnings("unchecked")
	ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		return (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get(topicsKey);
	}

	@SuppressWarnings("unchecked")
	ArrayList<T> getItems(HashMap<String, Object> topic) {
		return (ArrayList<T>) topic.get(itemsKey);
	}

	boolean isSample(int groupPosition) {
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
		final ArrayList<T> items = getItems(topic);
		final boolean openable = canOpen(groupPosition);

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
		list.setAdapter(new ItemListAdapter(items, openable));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!openable)
					return;
				openItem(items.get(position));
			}
		});
		return convertView;
	}

	/**
	 * The items of one topic.
	 */
	private class ItemListAdapter extends BaseAdapter {

		private final ArrayList<T> items;
		private final boolean openable;

		ItemListAdapter(ArrayList<T> items, boolean openable) {
			this.items = items;
			this.openable = openable;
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
			row.setAlpha(openable ? 1.0f : 0.5f);
			bindItem(row, items.get(position), openable);
			return row;
		}
	}
}
