/*
 * Feeds an expandable list whose groups are chapter maps ("chapName", "chapterId",
 * "topicsBookMark") and whose children are topic maps ("topicId", "topicName", "list_bookmark").
 * Each child row hosts a nested ListView of Bookmark items, drawn by a BookmarkListAdapter. A
 * delete from that nested list prunes the bookmark, then any emptied topic and chapter, and
 * refreshes the view. Bookmark clicks and removals go to hook methods that a subclass overrides.
 */
package com.tordenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;

public class EnrichmentAdapter extends BaseExpandableListAdapter{

	private Context context;
	private ArrayList<HashMap<String, Object>> groups;

	public EnrichmentAdapter(Context context,ArrayList<HashMap<String, Object>> groups) {
		this.context = context;
		this.groups = groups;
	}


	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return (HashMap<String, Object>)getTopics(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		// Casts without checking, so each group map must hold its topic list under
		// "topicsBookMark".
		return (ArrayList<HashMap<String, Object>>)groups.get(groupPosition).get("topicsBookMark");
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		HashMap<String, Object> child = (HashMap<String, Object>) getChild(groupPosition, childPosition);
		LayoutInflater inflater;
		if(convertView==null){
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_enrichment_row, null);
		}
		TextView content = (TextView) convertView.findViewById(R.id.txt_content);
		ListView list = (ListView) convertView.findViewById(R.id.listview_);
		View header = (View) convertView.findViewById(R.id.header_divider);

		final ArrayList<Bookmark> bookmarks = (ArrayList<Bookmark>) child.get("list_bookmark");
		String content_title = (String) child.get("topicName");

		// The nested list height is fixed at item size times bookmark count plus padding, so every
		// bookmark fits; for example 3 bookmarks at 40 px with 10 px padding gives 130 px.
		int itemSize = context.getResources().getDimensionPixelSize(R.dimen.enrichmentListviewItemSize);
		int height = (itemSize*bookmarks.size())+context.getResources().getDimensionPixelSize(R.dimen.paddingEnrichmentContentForMobile);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
		list.setLayoutParams(lp);
		
		
		// A new BookmarkListAdapter is made on every bind, and its delete hook edits the shared
		// groups structure before reporting the remaining chapter count.
		list.setAdapter(new BookmarkListAdapter(context, R.layout.adapter_listcontent, (ArrayList<Bookmark>) bookmarks) {
			@Override
			public void onDeleteBookmark(final String bookmarkId, String chapterId, String topicId) {
				EnrichmentAdapter.this.removeBookmark(bookmarkId, chapterId, topicId);
				
				int topicSize = groups.size();
				onBookmarkRemoved( bookmarkId, topicSize );
			}
		});
		content.setText(content_title);
		
		// A topic with an empty name hides both its title and the header divider.
		if(content_title.equals("")){
			header.setVisibility(View.GONE);
			content.setVisibility(View.GONE);
		}else{
			header.setVisibility(View.VISIBLE);
			content.setVisibility(View.VISIBLE);
		}
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int center, long left) {
					// The clicked position indexes the bookmarks list captured for this row, and
					// its id is passed to onBookmarkClick.
					String bookmarkId = ((Bookmark)bookmarks.get(center)).getId();
					onBookmarkClick( bookmarkId );
				}
		});

		return convertView;
	}

	public void onBookmarkClick(String bookmarkId) {
	}

	/**
	 * Finds the chapter by chapterId, then the topic by topicId, removes the first bookmark with a
	 * matching id, removes the topic if that leaves it empty and the chapter if it has no topics
	 * left, then notifies the list.
	 */
	protected void removeBookmark(String bookmarkId, String chapterId, String topicId) {

		for( int i=0 ; i<groups.size() ; i++ ){
			if (((String) this.groups.get(i).get("chapterId")).equals(chapterId)) {
				ArrayList topics = (ArrayList<HashMap<String, Object>>)groups.get(i).get("topicsBookMark");
				for( int j=0 ; j<topics.size() ; j++ ){

					if (((String) ((HashMap) topics.get(j)).get("topicId")).equals(topicId) ) {
						ArrayList bmarks = (ArrayList<Bookmark>)((HashMap) topics.get(j)).get("list_bookmark");

						for( int k=0 ; k<bmarks.size() ; k++){
							if (((Bookmark) bmarks.get(k)).getId().equals( bookmarkId)){
								bmarks.remove(k);
								break;
							}
						}
						if( bmarks.isEmpty() ){
							topics.remove(j);
						}
					}
				}
				if( topics.isEmpty() ){
					groups.remove(i);
				}
			}
		}

		notifyDataSetChanged();
	}

	public void onBookmarkRemoved(String bookmarkId, int groupSize){}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getTopics(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (String) groups.get(groupPosition).get("chapName");
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String chapterName = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_header_content, null);
		}
		TextView cname = (TextView) convertView.findViewById(R.id.txt_chapter_name);
		ImageView arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
		cname.setText(chapterName);

		// Background, text colour and arrow are set on every call because a recycled header may
		// come from a group in the other expanded state.
		convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
		cname.setTextColor(context.getResources().getColor(R.color.dark_grey));
		
		if(isExpanded){
			convertView.setBackgroundColor(context.getResources().getColor(R.color.overviewListSelected));
			cname.setTextColor(context.getResources().getColor(R.color.dark_grey));
			
			arrow.setBackgroundResource(R.drawable.ic_list_expanded);
		}else{
			convertView.setBackgroundResource(R.drawable.list_enrichment_selector);
			cname.setTextColor(context.getResources().getColor(R.color.dark_grey));
			
			arrow.setBackgroundResource(R.drawable.ic_list_collapse_blue);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when removeBookmark drops topics or chapters, so
		// they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
