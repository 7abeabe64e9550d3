package com.tordenex.groups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;

/**
 * Status checklist of the member filter popup (GroupFilterPopup): one row per status ("pending",
 * "joined", "rejected"), checked when the status is in the selected list. Toggling a row adds the
 * status to, or removes it from, that list in place.
 */
public class StatusFilterAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<String> statuses;
	private final ArrayList<String> selectedStatuses;

	public StatusFilterAdapter(Activity activity, ArrayList<String> statuses, ArrayList<String> selectedStatuses) {
		this.activity = activity;
		this.statuses = statuses;
		this.selectedStatuses = selectedStatuses;
	}

	@Override
	public int getCount() {
		return statuses.size();
	}

	@Override
	public Object getItem(int position) {
		return statuses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.adapter_checkable_item, parent, false);
		final String status = statuses.get(position);
		((TextView) view.findViewById(R.id.txt_label)).setText(label(status));
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		checkBox.setChecked(selectedStatuses.contains(status));
		// Replaced on every bind, so a recycled row edits the status it shows now.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View box) {
				if (((CheckBox) box).isChecked()) {
					if (!selectedStatuses.contains(status))
						selectedStatuses.add(status);
				} else {
					selectedStatuses.remove(status);
				}
			}
		});
		return view;
	}

	private String label(String status) {
		if (status.equals("joined"))
			return activity.getString(R.string.JOINED);
		if (status.equals("pending"))
			return activity.getString(R.string.PENDING);
		if (status.equals("rejected"))
			return activity.getString(R.string.REJECTED);
		return status;
	}
}
