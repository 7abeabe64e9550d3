/*
 * Drives an expandable table of contents whose groups are Book entries and whose children are
 * their Book.Chapter entries, shown by title. On each bind, rows are greyed out and disabled when
 * the list is not interactive, or when sections are locked and the book's isForSample() is false.
 * The current position in AppState.pendingMessage is highlighted in one of two ways, chosen by
 * highlightByGroup unless skipHighlight turns both off: per child, by title and then by the
 * child's spine ids, or per group, by the book's spine ids. updateData replaces the data and flags
 * and triggers a redraw.
 */
package com.tordenex.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.AppState;
import com.tordenex.main.user.Book;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TocExpandableAdapter extends BaseExpandableListAdapter{

	private Context context;
	private ArrayList<Book> chapters;
	private Boolean lockedSections = false;
	private Boolean interactive;
	/**
	 * skipHighlight turns off both spine-based highlight paths; highlightByGroup chooses group
	 * headers instead of child rows as their target.
	 */
	private boolean skipHighlight;
	private boolean highlightByGroup;

	public TocExpandableAdapter(Context context, ArrayList<Book> chapters, Boolean lockedSections, Boolean interactive, boolean skipHighlight, boolean highlight) {
		this.context = context;
		this.chapters = chapters;
		this.lockedSections = lockedSections;
		this.interactive = interactive;
		this.skipHighlight = skipHighlight;
		this.highlightByGroup = highlight;
	}

	public void updateData(ArrayList<Book> _chapters, Boolean _lockedSections, Boolean _interactive, boolean skipHighlight, boolean highlight) {
		// An empty list is ignored together with every flag passed with it, so the adapter keeps
		// the previous chapters and state. For example, an empty list sent with interactive false
		// leaves the old interactive value in place.
		if (_chapters.size() > 0) {
			this.chapters = _chapters;
			this.lockedSections = _lockedSections;
			this.interactive = _interactive;
			this.skipHighlight = skipHighlight;
			this.highlightByGroup = highlight;
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Returns the chapter's title, not the chapter object; getChildView casts it to String.
		return ((Book.Chapter) chapters.get(groupPosition).getChapters().get(childPosititon)).getTitle();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		final String childText = (String) getChild(groupPosition, childPosition);

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_content_row, null);
		}

		TextView txt_content = (TextView) view.findViewById(R.id.txt_content);
		view.findViewById(R.id.view_content_seprator);
		txt_content.setText(childText);
		
		final Book book = this.chapters.get(groupPosition);
		// Colour and enabled state are reset first because a recycled row may still carry another
		// row's locked styling.
		txt_content.setTextColor(context.getResources().getColor(R.color.overviewDescColor));
		view.setEnabled(true);
		
		if (!interactive || (lockedSections && !book.isForSample())) {
			txt_content.setTextColor(context.getResources().getColor(R.color.light_grey));
			view.setEnabled(false);
		}
		
		// A title match gives a first highlight; the spine check below may then override it in
		// either direction.
		if (childText.equals(AppState.pendingMessage))
		{
			txt_content.setTypeface(Typeface.DEFAULT_BOLD);
			view.setBackgroundResource(R.color.toc_highlight_color);
		}else{
			txt_content.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			view.setBackgroundResource(0);
		}

		if(!skipHighlight){
			if(!highlightByGroup){
				highlightTopic(((Book.Chapter) chapters.get(groupPosition).getChapters().get(childPosition)).getSpines(), txt_content, view);
			}
		}
		return view;
	}

	/**
	 * Each spine is a JSON string whose spineId is compared with AppState.pendingMessage; the
	 * first match sets bold and the highlight colour, then stops. Every miss resets the row. With
	 * spines a and b and pendingMessage b, the row ends highlighted. With pendingMessage c, it
	 * ends plain even if the title matched. With no spines, the title-based styling stands. A
	 * parse error ends the loop and keeps the styling set by the last iteration.
	 */
	public void highlightTopic(String[] spines, TextView topicLabel, View view) {

		try {
			for(int i=0; i<spines.length;i++){
				String spineId = new JSONObject(spines[i]).optString("spineId");
				Log.d("highlightTopic", "spine=" + spineId);
				if (spineId.equals(AppState.pendingMessage)){
					// highlight the matching topic in bold
					topicLabel.setTypeface(Typeface.DEFAULT_BOLD);
					view.setBackgroundResource(R.color.toc_highlight_color);
					return;
				}else{
					topicLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
					view.setBackgroundResource(0);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like highlightTopic on the book's spines, with two differences: an unparsable spine
	 * counts as an empty id and the loop goes on, and a miss paints the header in the
	 * selected-list colour instead of clearing the background.
	 */
	public void highlightChapter(Book book, TextView topicLabel, View view) {

		String[] spines = book.getSpines();
		for(int i=0; i<spines.length;i++){
			String spineId = "";
			try {
				spineId = new JSONObject(spines[i]).optString("spineId");
				Log.d("highlightChapter", "spine=" + spineId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (spineId.equals(AppState.pendingMessage)){
				// highlight the matching chapter in bold
				topicLabel.setTypeface(Typeface.DEFAULT_BOLD);
				view.setBackgroundResource(R.color.toc_highlight_color);
				return;
			}else{
				topicLabel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				view.setBackgroundResource(R.color.overviewListSelected);
			}
		}
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// A book with no chapter list counts as having zero children instead of throwing.
		if (chapters.get(groupPosition).getChapters() != null) {
			return chapters.get(groupPosition).getChapters().size();
		} else {
			return 0;
		}
	}

	public int countGroupsWithChildren() {
		int count = 0;
		for (int i = 0; i < this.getGroupCount(); i++) {
			if (this.getChildrenCount(i) != 0) {
				count++;
			}
		}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns an empty title when there are no chapters, so getGroupView can still set its
		// text.
		if (chapters!=null && chapters.size() > 0){
			return chapters.get(groupPosition).getTitle();
		}
		return "";
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View view, final ViewGroup parent) {

		final String headerTitle = (String) getGroup(groupPosition);
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_header_content, null);
		}

		TextView lblListHeader = (TextView) view.findViewById(R.id.txt_chapter_name);
		final ImageView img_arrrow = (ImageView) view.findViewById(R.id.img_arrow);
		lblListHeader.setText(headerTitle);
		if(interactive){
			view.setBackgroundResource(R.drawable.list_enrichment_selector);
		} else {
			view.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
		}
		lblListHeader.setTextColor(context.getResources().getColor(
				R.color.dark_grey));

		final Book book;
		if (this.chapters.size() > 0 && groupPosition < this.chapters.size()) {
			book = this.chapters.get(groupPosition);
		} else {
			book = null;
		}
		// The arrow is shown only for groups with children; its icon and the header background
		// depend on whether the group is expanded and whether the list is interactive.
		if (isExpanded && getChildrenCount(groupPosition) != 0) {
			img_arrrow.setVisibility(View.VISIBLE);
			if (interactive) {
				view.setBackgroundColor(context.getResources().getColor(R.color.overviewListSelected));
				lblListHeader.setTextColor(context.getResources().getColor(R.color.dark_grey));
				img_arrrow.setBackgroundResource(R.drawable.ic_list_expanded);
			} else {
				view.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
				img_arrrow.setBackgroundResource(R.drawable.ic_list_expanded_blue);
			}
		} else if (!isExpanded && getChildrenCount(groupPosition) != 0) {
			if (interactive) {
				view.setBackgroundResource(R.drawable.list_enrichment_selector);
				img_arrrow.setBackgroundResource(R.drawable.ic_list_collapse_blue);
			} else {
				view.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
				img_arrrow.setBackgroundResource(R.drawable.ic_list_collapse);
			}
			lblListHeader.setTextColor(context.getResources().getColor(R.color.dark_grey));
			img_arrrow.setVisibility(View.VISIBLE);
		} else {
			img_arrrow.setVisibility(View.GONE);
		}
		
		// Locked styling is applied after the expansion styling, so it overrides the backgrounds
		// and text colour set above.
		if (!interactive || (lockedSections && book != null && !book.isForSample())) {
			view.setBackgroundColor(context.getResources().getColor(R.color.listviewBackground));
			lblListHeader.setTextColor(context.getResources().getColor(R.color.light_grey));
		}

		img_arrrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles using the isExpanded value captured at bind time; parent has to be an
				// ExpandableListView for the cast to succeed.
				if (isExpanded) {
					((ExpandableListView) parent).collapseGroup(groupPosition);
				} else {
					((ExpandableListView) parent).expandGroup(groupPosition, true);
				}
			}
		});

		Log.d("spine-", "ReaderGlobal.currentSpineId=" + AppState.pendingMessage);
		if(!skipHighlight && highlightByGroup){
			highlightChapter(book, lblListHeader, view);
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they do not stay stable across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
