package com.tordenex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;

/**
 * Annotation-type checklist of the feeds filter: one row per type name ("note", "weblink",
 * "highlight", "hyperlink", "voice"), checked when the type is in the selection. Toggling a box
 * calls onItemChecked or onItemUnchecked with the type; the selection itself is changed by the
 * owner, whose list is kept by reference.
 */
public class CheckableAnnotationAdapter extends BaseAdapter {

	private final Activity activity;
	private ArrayList<String> types;
	private ArrayList<String> selectedTypes;

	public CheckableAnnotationAdapter(Activity activity, ArrayList<String> types, ArrayList<String> selectedTypes) {
		this.activity = activity;
		this.types = types;
		this.selectedTypes = selectedTypes;
	}

	// hooks for the owner, called when a row's checkbox is toggled
	public void onItemChecked(String type) {
	}

	public void onItemUnchecked(String type) {
	}

	public void setSelectedItems(ArrayList<String> selectedTypes) {
		this.selectedTypes = selectedTypes;
		notifyDataSetChanged();
	}

	/**
	 * Whether the filters have been applied (FeedsState.sortByDateFlag). The rows show the
	 * selection either way: before any filter is applied the selection is empty, which, like an
	 * applied empty list, filters out no type.
	 */
	public void setSortByDateFlag(boolean filtersApplied) {
	}

	@Override
	public int getCount() {
		return types == null ? 0 : types.size();
	}

	@Override
	public Object getItem(int position) {
		return types.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adapter_checkable_item, parent, false);
		final String type = types.get(position);
		((TextView) view.findViewById(R.id.txt_label)).setText(label(type));
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		checkBox.setChecked(selectedTypes != null && selectedTypes.contains(type));
		// Replaced on every bind, so a recycled row reports the type it shows now.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View box) {
				if (((CheckBox) box).isChecked())
					onItemChecked(type);
				else
					onItemUnchecked(type);
			}
		});
		return view;
	}

	/**
	 * The type's name as the feed rows word it, starting with a capital: "note" gives "Note".
	 */
	private String label(String type) {
		int resId;
		if (type.equals("note"))
			resId = R.string.FEEDS_NOTE;
		else if (type.equals("weblink"))
			resId = R.string.FEEDS_WEBLINK;
		else if (type.equals("highlight"))
			resId = R.string.FEEDS_HIGHLIGHT;
		else if (type.equals("hyperlink"))
			resId = R.string.FEEDS_HYPERLINK;
		else if (type.equals("voice"))
			resId = R.string.FEEDS_VOICE_ANNOTATION;
		else
			return type;
		String text = activity.getString(resId);
		if (text.length() == 0)
			return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}
}
