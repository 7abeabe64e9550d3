package com.tordenex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.user.Book;

import java.util.ArrayList;

/**
 * Chapter/topic checklist of the feeds filter: groups are the chapters (Book entries of the table
 * of contents), children their topics (Book.Chapter). A row is checked when its id is in the
 * selection. Toggling a box calls onItemChecked or onItemUnchecked with that row's id only; the
 * selection itself is changed by the owner, whose list is kept by reference.
 */
public class ChapterTopicAdapter extends BaseExpandableListAdapter {

	private final Activity activity;
	private ArrayList<Book> chapters;
	private ArrayList<String> selectedIds;

	public ChapterTopicAdapter(Activity activity, ArrayList<Book> chapters, ArrayList<String> selectedIds) {
		this.activity = activity;
		this.chapters = chapters;
		this.selectedIds = selectedIds;
	}

	// hooks for the owner, called when a row's checkbox is toggled
	public void onItemChecked(String rowId) {
	}

	public void onItemUnchecked(String rowId) {
	}

	public void setSelectedItems(ArrayList<String> selectedIds) {
		this.selectedIds = selectedIds;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return chapters == null ? 0 : chapters.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return chapters.get(groupPosition).getChapters().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return chapters.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return chapters.get(groupPosition).getChapters().get(childPosition);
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
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adapter_checkable_group, parent, false);
		Book chapter = chapters.get(groupPosition);
		ImageView arrow = (ImageView) view.findViewById(R.id.img_arrow);
		if (chapter.getChapters().size() == 0)
			arrow.setImageDrawable(null);
		else
			arrow.setImageResource(isExpanded ? R.drawable.ic_list_expanded : R.drawable.ic_list_collapse);
		bindRow(view, chapter.getTitle(), chapter.getId());
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adapter_checkable_item, parent, false);
		Book.Chapter topic = chapters.get(groupPosition).getChapters().get(childPosition);
		bindRow(view, topic.getTitle(), topic.getId());
		return view;
	}

	private void bindRow(View view, String title, final String id) {
		((TextView) view.findViewById(R.id.txt_label)).setText(title);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		checkBox.setChecked(selectedIds != null && selectedIds.contains(id));
		// Replaced on every bind, so a recycled row reports the id it shows now.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View box) {
				if (((CheckBox) box).isChecked())
					onItemChecked(id);
				else
					onItemUnchecked(id);
			}
		});
	}
}
