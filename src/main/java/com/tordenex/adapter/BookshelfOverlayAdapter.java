package com.tordenex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The bookshelf drawer's list. Each item is {"key", "value", "subtitle"}: value is the shown
 * label, subtitle an optional second line (e.g. the current language), and key tells the
 * activity which entry was tapped.
 */
public class BookshelfOverlayAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<JSONObject> navigationList;

	public BookshelfOverlayAdapter(Activity activity, ArrayList<JSONObject> navigationList) {
		this.activity = activity;
		this.navigationList = navigationList;
	}

	/**
	 * The caller calls notifyDataSetChanged afterwards.
	 */
	public void setNavigationList(ArrayList<JSONObject> navigationList) {
		this.navigationList = navigationList;
	}

	/**
	 * The key of the entry at position, "" for a position outside the list.
	 */
	public String getMenuKey(int position) {
		if (navigationList == null || position < 0 || position >= navigationList.size()) {
			return "";
		}
		return navigationList.get(position).optString("key");
	}

	@Override
	public int getCount() {
		return navigationList == null ? 0 : navigationList.size();
	}

	@Override
	public Object getItem(int position) {
		return navigationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		JSONObject item = navigationList.get(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView subtitle = (TextView) row.findViewById(android.R.id.text2);
		title.setText(item.optString("value"));
		// A null subtitle is not stored in the JSON, so optString gives "".
		String sub = item.optString("subtitle");
		subtitle.setText(sub);
		subtitle.setVisibility(sub.equals("") ? View.GONE : View.VISIBLE);
		return row;
	}
}
