/*
 * Shows a full-screen popup listing three fixed status filters next to the caller's current
 * selection, and returns that selection on Apply. The constructor must run createPopup before
 * bindViews, because the view lookups read contentView, and the listeners are attached last, once
 * the buttons exist. The statuses list from MyGroupEditActivity is the same instance given to
 * StatusFilterAdapter and later to setFilters, so any change the adapter makes to it is what Apply
 * delivers.
 */
package com.tordenex.groups;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;

public class GroupFilterPopup extends PopupWindow{
	
	private ArrayList<String> statuses;
	private LayoutInflater inflater;
	private ViewGroup contentView;
	private PopupWindow popup;
	private MyGroupEditActivity activity;
	private ListView filterList;
	private Button cancelButton, applyButton;
	
	public GroupFilterPopup(MyGroupEditActivity activity, ArrayList<String> stats) {
		this.statuses = stats;
		this.activity = activity;
		createPopup();
		bindViews();
		cancelButton.setOnClickListener(clickListener);
		applyButton.setOnClickListener(clickListener);
	}

	private void createPopup() {
		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		contentView = (ViewGroup) inflater.inflate(R.layout.my_group_filter, null);
		popup = new PopupWindow(contentView , LayoutParams.MATCH_PARENT , LayoutParams.MATCH_PARENT);
		popup.setContentView(contentView);
	}
	
	/**
	 * The root view only anchors the popup to its window; with zero offsets and both centre
	 * gravities, the full-screen content sits centred.
	 */
	public void showCentered(View root) {
		popup.showAtLocation(root, Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	
	private void addStatusFilters(ArrayList<String> statusFilters) {
		statusFilters.add("pending");
		statusFilters.add("joined");
		statusFilters.add("rejected");
	}
	
	private void bindViews() {
		filterList = (ListView) contentView.findViewById(R.id.listview_filter);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		applyButton = (Button) contentView.findViewById(R.id.btn_apply);
		ArrayList<String> statusFilters = new ArrayList<String>();
		addStatusFilters(statusFilters);
		StatusFilterAdapter adapter = new StatusFilterAdapter(activity, statusFilters, statuses);
		filterList.setAdapter(adapter);
	}
	
	private void applyFilter() {
		activity.setFilters(statuses);
		popup.dismiss();
	}

	
	/**
	 * This is a field initializer, which runs before the constructor body, so it is already set
	 * when the constructor attaches it to both buttons.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			int vId = v.getId();
			switch (vId) {
			case R.id.btn_cancel: popup.dismiss();
			break;
			case R.id.btn_apply : applyFilter();
			break;
			default: break;
			}
		}
	};
}
