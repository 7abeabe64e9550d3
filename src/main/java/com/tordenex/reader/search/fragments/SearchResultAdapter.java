/*
 * Feeds an expandable list from a list of group maps. Each group's "searchItems" list gives its
 * children, and group and child ids are their positions. Rows are filled from map values read
 * through textOf, so a missing or null value shows as empty text. Group rows show the entry name;
 * child rows show the title, bolded through highlight when asked, and a detail line chosen by
 * resultKind.
 */
package com.tordenex.reader.search.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The result list of the four search fragments. Each group is a contents entry ("chapName", its
 * results under "searchItems"); each child shows the result's "title" (the excerpt for book text
 * and annotations) with the query in bold when highlightQuery is set, and for annotations and
 * enrichments a second line with the kind of item.
 */
public class SearchResultAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<HashMap<String, Object>> groups;
	private String query;
	private boolean highlightQuery;
	/**
	 * Picks the detail line: only "annotations" and "enrichments" get one.
	 */
	private String resultKind;

	/**
	 * resultKind is "contents", "enrichments", "quizzes" or "annotations".
	 */
	public SearchResultAdapter(Context context, ArrayList<HashMap<String, Object>> groups, String query,
			boolean highlightQuery, String resultKind) {
		this.context = context;
		this.groups = groups;
		// A null query becomes empty, which highlight treats as nothing to bold.
		this.query = query == null ? "" : query;
		this.highlightQuery = highlightQuery;
		this.resultKind = resultKind;
	}

	private ArrayList<HashMap<String, Object>> getItems(int groupPosition) {
		// Unchecked cast: every group must hold its results as a list of maps under "searchItems".
		return (ArrayList<HashMap<String, Object>>) groups.get(groupPosition).get("searchItems");
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getItems(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItems(groupPosition).get(childPosition);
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
		// A recycled row is reused and only its text is replaced.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_search_group, parent, false);
		}
		HashMap<String, Object> group = groups.get(groupPosition);
		TextView title = (TextView) convertView.findViewById(R.id.txt_search_group_title);
		title.setText(textOf(group, "chapName"));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_search_item, parent, false);
		}
		HashMap<String, Object> item = getItems(groupPosition).get(childPosition);
		TextView title = (TextView) convertView.findViewById(R.id.txt_search_item_title);
		TextView detail = (TextView) convertView.findViewById(R.id.txt_search_item_detail);

		String text = textOf(item, "title");
		title.setText(highlightQuery ? highlight(text) : text);

		String detailText = "";
		// For an annotation of type "Note" with linkedBookTitle "Pharmacology" the line reads
		// "Note: Pharmacology"; without a linked title it is just the type.
		if (resultKind.equals("annotations")) {
			detailText = textOf(item, "type");
			String linkedBookTitle = textOf(item, "linkedBookTitle");
			if (!linkedBookTitle.equals("")) {
				detailText = detailText + ": " + linkedBookTitle;
			}
		} else if (resultKind.equals("enrichments")) {
			detailText = textOf(item, "type");
		}
		detail.setText(detailText);
		// Visibility is set both ways because rows are recycled; an empty line, as for contents
		// and quizzes, is hidden.
		detail.setVisibility(detailText.equals("") ? View.GONE : View.VISIBLE);
		return convertView;
	}

	private String textOf(HashMap<String, Object> map, String key) {
		Object value = map.get(key);
		// Values that are not strings are shown through toString.
		return value == null ? "" : value.toString();
	}

	/**
	 * Every case-insensitive occurrence of the query in bold.
	 */
	private CharSequence highlight(String text) {
		// Needed because indexOf of an empty string is 0, and the loop would never move past it.
		if (query.length() == 0) {
			return text;
		}
		SpannableString span = new SpannableString(text);
		// Both sides are lowered with the default locale so matching ignores case.
		String lowerText = text.toLowerCase(Locale.getDefault());
		String lowerQuery = query.toLowerCase(Locale.getDefault());
		int start = lowerText.indexOf(lowerQuery);
		// Matches are found in the lowered text but marked on the original; the bound check stops
		// a span from running past the end if lowering changed the length.
		while (start >= 0 && start + lowerQuery.length() <= text.length()) {
			span.setSpan(new StyleSpan(Typeface.BOLD), start, start + lowerQuery.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The search resumes after each match, so matches never overlap: "aaa" with query "aa"
			// bolds only the first two letters, and "Heart and heart" with "heart" bolds 0 to 5
			// and 10 to 15.
			start = lowerText.indexOf(lowerQuery, start + lowerQuery.length());
		}
		return span;
	}
}
