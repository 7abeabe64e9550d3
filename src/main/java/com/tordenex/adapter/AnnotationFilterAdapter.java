/*
 * Backs a checklist with one row per Group, each showing the group's title and a checkbox. A box
 * starts checked when the group's id is in the list handed to the constructor. Rows are inflated
 * once and then reused through a holder kept in the view's tag. Ticking or unticking a box never
 * changes that list; it only calls onItemChecked or onItemUnchecked with the row's id, so a
 * subclass has to keep its own selection state.
 */
package com.tordenex.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

public class AnnotationFilterAdapter extends BaseAdapter {
	private final Activity activity;
	private ArrayList<Group> books;
	private ArrayList<String> selectedIds;
	private Typeface boldTypeface;
	
	static class FilterViewHolder {
		protected TextView titleView;
		protected CheckBox checkBox;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the row's title string rather than the Group object.
		return getBookTitle(position);
	}
	
	public AnnotationFilterAdapter(Activity activity, ArrayList<Group> books, ArrayList<String> selectedNames) {
		this.activity = activity;
		this.books = books;
		this.selectedIds = selectedNames;
		this.boldTypeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Bold_A.ttf");
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		View view = row;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.adapter_feeds_annotation_filter_content, null);
			final FilterViewHolder viewHolder = new FilterViewHolder();
			viewHolder.titleView = (TextView) view.findViewById(R.id.txtFeedsContent);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.chkboxFeedsContent);
			view.setTag(viewHolder);
		} else {
			FilterViewHolder viewHolder = (FilterViewHolder) view.getTag();
			// Both branches below set the check state again from the id list, so this reset is
			// always overwritten.
			viewHolder.checkBox.setChecked(false);
		}
		
		FilterViewHolder holder = (FilterViewHolder) view.getTag();
		
		holder.titleView.setText(books.get(position).getTitle());
		if (selectedIds.contains(books.get(position).getId())) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
		
		// The listener is replaced on every bind so that the captured id belongs to this row, not
		// to whichever row the recycled view showed before.
		final String id = books.get(position).getId();
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View chkBox) {
				if (((CheckBox) chkBox).isChecked()) {
					onItemChecked(id);
				} else {
					onItemUnchecked(id);
				}
			}
		});
		
		return view;
	}
	
	// hooks for subclasses, called when an item's checkbox is toggled
	public void onItemChecked(String bookId) {}
	
	public void onItemUnchecked(String bookId) {}
	
	public String getBookTitle(int i) {
		return books.get(i).getTitle();
	}
	
	
	@Override
	public int getCount() {
		// A null list gives zero rows instead of failing.
		if (books == null) {
			return 0;
		}
		return books.size();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}	
	
}
