/*
 * Renders groups as checkbox rows and keeps the selection in two lists, one of ids and one of
 * titles, which the click listeners add to and remove from. The id list is the one passed to the
 * constructor, so clicks change the caller's list directly. The title list starts empty inside the
 * adapter. The ids decide which boxes are checked on each bind; toSelectedIdsJson exports them,
 * and setSelectedIds swaps in a new list and redraws. onSelectionChanged fires after every click
 * and every row bind.
 */
package com.tordenex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GroupFilterAdapter extends BaseAdapter {
	
	private final Activity activity;
	private final List<Group> books;
	private ArrayList<String> selectedIds;
	private ArrayList<String> selectedNames;
	
	static class GroupViewHolder {
		protected TextView titleView;
		protected CheckBox checkBox;
	}
	
	@Override
	public Object getItem(int position) {
		return getBook(position);
	}
	
	public GroupFilterAdapter(Activity activity, List<Group> books, ArrayList<String> selectedNames) {
		this.activity = activity;
		this.books = books;
		this.selectedIds =  new ArrayList<String>();
		this.selectedNames =  new ArrayList<String>();
		// The fresh list from two lines above is discarded, so selectedIds ends up as the caller's
		// list itself.
		this.selectedIds = selectedNames;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		final Group group = books.get(position);
		final String title = group.getTitle();
		final String id = group.getId();
		
		View view = row;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.adapter_group, null);
			final GroupViewHolder viewHolder = new GroupViewHolder();
			viewHolder.titleView = (TextView) view.findViewById(R.id.groups);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
			bindCheckBox(viewHolder, id, title);
			view.setTag(viewHolder);
		} else {
			GroupViewHolder viewHolder = (GroupViewHolder) view.getTag();
			viewHolder.checkBox.setChecked(false);
			// Rebinding the listener on reuse makes a click act on this row's id and title rather
			// than on those of the row the view showed last.
			bindCheckBox(viewHolder, id, title);
		}
		

		GroupViewHolder holder = (GroupViewHolder) view.getTag();
		
		holder.titleView.setText(title);
		if (selectedIds.contains(id)) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		onSelectionChanged();
		return view;
	}

	// hook for subclasses, called whenever the selection may have changed
	public void onSelectionChanged() {}
	
	public Group getBook(int i) {
		return books.get(i);
	}
	
	@Override
	public int getCount() {
		if (books == null) {
			return 0;
		}
		return books.size();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public JSONArray toSelectedIdsJson() {
		if (selectedIds != null) {
			return new JSONArray(selectedIds);
		}
		// Returns null, not an empty array, when no id list is set.
		return null;
	}
	
	private void bindCheckBox(final GroupViewHolder holder, final String id, final String title) {
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					// The contains checks keep each id and each title at most once, so a repeated
					// check event adds no duplicate.
					if (!selectedIds.contains(id)) {
						selectedIds.add(id);
					}
					if (!selectedNames.contains(title)) {
						selectedNames.add(title);
					}
				} else {
					selectedIds.remove(id);
					selectedNames.remove(title);
				}
				onSelectionChanged();
			}
		});
	}
	
	public void setSelectedIds(ArrayList<String> selectedIds) {
		this.selectedIds = selectedIds;
		notifyDataSetChanged();
	}
	

}
