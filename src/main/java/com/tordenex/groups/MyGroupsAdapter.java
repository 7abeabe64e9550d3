package com.tordenex.groups;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Groups of My groups: title, owners, group code and an "invitation pending" mark. The actions of a
 * row are, for a pending invitation, Join and Reject; otherwise Edit and Delete for role "2" and
 * Leave for anyone else. Tablets show them as buttons in the row, phones through the options button
 * (img_popupwindow), whose menu the activity builds. Every action view is tagged
 * "popupId_groupId", popupId being "true" for a pending invitation and "false" otherwise, and taps
 * are reported through onActionClick.
 */
public class MyGroupsAdapter extends BaseAdapter {

	private final Activity activity;
	private final ArrayList<Group> groups;
	private final String role;

	public MyGroupsAdapter(Activity activity, ArrayList<Group> groups, String role) {
		this.activity = activity;
		this.groups = groups;
		this.role = role;
	}

	/**
	 * Called with the tapped action view; its tag is "popupId_groupId".
	 */
	public void onActionClick(View v) {
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.my_groups_row, parent, false);
		Group group = groups.get(position);
		boolean pending = group.getHasStatusPending();

		((TextView) view.findViewById(R.id.txt_group_title)).setText(group.getTitle());
		TextView ownersView = (TextView) view.findViewById(R.id.txt_group_owner);
		String owners = ownerNames(group);
		ownersView.setText(activity.getString(R.string.COMMON_BY) + " " + owners);
		ownersView.setVisibility(owners.length() > 0 ? View.VISIBLE : View.GONE);
		TextView codeView = (TextView) view.findViewById(R.id.txt_group_members);
		String code = group.getGroupCode();
		if (code != null && code.trim().length() > 0) {
			codeView.setText("(" + code + ")");
			codeView.setVisibility(View.VISIBLE);
		} else {
			codeView.setVisibility(View.GONE);
		}
		view.findViewById(R.id.txt_group_pending).setVisibility(pending ? View.VISIBLE : View.GONE);

		String tag = (pending ? "true" : "false") + "_" + group.getId();
		boolean inline = activity.getResources().getBoolean(R.bool.isTablet);
		boolean instructor = "2".equals(role);
		bindAction(view, R.id.img_popupwindow, tag, !inline);
		bindAction(view, R.id.txt_joinGroup_btn, tag, inline && pending);
		bindAction(view, R.id.txt_reject_btn, tag, inline && pending);
		bindAction(view, R.id.txt_edit_btn, tag, inline && !pending && instructor);
		bindAction(view, R.id.txt_delete_btn, tag, inline && !pending && instructor);
		bindAction(view, R.id.txt_leave_btn, tag, inline && !pending && !instructor);
		return view;
	}

	private void bindAction(View row, int viewId, String tag, boolean shown) {
		View action = row.findViewById(viewId);
		action.setVisibility(shown ? View.VISIBLE : View.GONE);
		action.setTag(tag);
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionClick(v);
			}
		});
	}

	/**
	 * The owners' names, comma separated; "" when there are none.
	 */
	private String ownerNames(Group group) {
		StringBuilder names = new StringBuilder();
		JSONArray owners = group.getOwners();
		for (int i = 0; owners != null && i < owners.length(); i++) {
			JSONObject owner = owners.optJSONObject(i);
			String name = owner == null ? "" : owner.optString("name", "");
			if (name.length() == 0)
				continue;
			if (names.length() > 0)
				names.append(", ");
			names.append(name);
		}
		return names.toString();
	}
}
