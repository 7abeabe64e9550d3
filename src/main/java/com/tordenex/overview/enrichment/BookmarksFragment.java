/*
 * Shows the current book's bookmarks that are not marked deleted in an expandable list, with one
 * group per chapter and the chapter's bookmarks sorted into topic entries. onCreateView gets the
 * book from the library proxy and drops deleted bookmarks. It then reorders the rest by walking
 * the table of contents and folds runs of equal chapter and topic into nested maps, which
 * EnrichmentAdapter renders. The group expand and collapse listeners keep a count of expanded
 * groups, which sets the Expand all and Collapse all buttons to a collapsed, mixed or expanded
 * look. Removing or tapping a bookmark is reported to the hosting activity as a small JSON object.
 */
package com.tordenex.overview.enrichment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.adapter.EnrichmentAdapter;
import com.tordenex.bookmark.Bookmark;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksFragment extends Fragment {
	private ActivityOverview activity;
	private TextView expandButton, collapseButton, titleView;
	private ExpandableListView listView;
	private Book book;
	private EnrichmentAdapter adapter;
	/**
	 * bookmarks keeps the non-deleted bookmarks in the book's own order; filteredBookmarks holds
	 * the same bookmarks reordered by the table of contents, and any bookmark whose chapter or
	 * topic id matches no TOC entry never reaches it.
	 */
	private ArrayList<Bookmark> bookmarks, filteredBookmarks;
	/**
	 * One map per chapter, with keys chapName, chapterId and topicsBookMark; the last holds topic
	 * maps keyed topicId, topicName and list_bookmark.
	 */
	private ArrayList<HashMap<String, Object>> chapterData;
	private OverviewCallback listener;
	/**
	 * Running number of expanded groups, moved only by the expand and collapse listeners and kept
	 * between 0 and the adapter's group count.
	 */
	private int expandedCount = 0;
	/**
	 * Makes the next onResume expand every group once; setUserVisibleHint re-arms it each time the
	 * page becomes visible again.
	 */
	private boolean shouldExpandOnShow = true;
	

	View.OnClickListener clickListener =  new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.txt_collapse:
				collapseAll();
				break;
			case R.id.txt_expand:
				expandAllGroups();
				break;
			}
		}
	};
	
	OnGroupExpandListener groupExpandListener = new OnGroupExpandListener() {

		// With 3 groups, the first expand raises the count to 1 and shows the mixed look, and the
		// third raises it to 3 and shows the expanded look; a count already at the total only
		// reapplies the expanded look.
		public void onGroupExpand(int groupPosition) {
			
			int numberOfGroups = adapter.getGroupCount();
			if(expandedCount <numberOfGroups){
				expandedCount++;
				if(expandedCount == numberOfGroups){
					setExpandedState();
				}
				else{
					setMixedState();
				}
			}
			else{
				setExpandedState();
			}		
		}
	};
	
	OnGroupCollapseListener groupCollapseListener = new OnGroupCollapseListener() {
		
		// Mirror of the expand counter: each collapse lowers the count, reaching 0 shows the
		// collapsed look, and a count already at 0 just reapplies it.
		public void onGroupCollapse(int groupPosition) {
			
			if(expandedCount > 0){
				expandedCount--;
				if(expandedCount == 0){
					setCollapsedState();
				}
				else{
					setMixedState();
				}
			}
			else{
				setCollapsedState();
			}	
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
		activity = (ActivityOverview)getActivity();
		bindViews(view);
		chapterData = new ArrayList<HashMap<String,Object>>();
		filteredBookmarks = new ArrayList<Bookmark>();
		book =  ((BookshelfPresenter)OpenPageFacade.getInstance().getProxy("LIBRARY_PROXY")).getCurrentBook();
		ArrayList<Bookmark> bookmarksList = book.getAnnotations();
		bookmarks = new ArrayList<Bookmark>();
		// Must come before filterBookmarks, because that method calls the listener when no
		// bookmark is left.
		setListener((OverviewCallback)getActivity());
		filterBookmarks(bookmarksList);
		// loadTopics must run before groupBookmarks, because grouping only merges bookmarks that
		// sit next to each other in filteredBookmarks.
		loadTopics();
		groupBookmarks();
		
		createAdapter();
		shouldExpandOnShow = true;
		
		return view;
		
	}
	
	/**
	 * An empty input list also leaves allAreMarkedForDeletion true, so a book with no bookmarks
	 * disables the tab just like one whose bookmarks are all deleted.
	 */
	private void filterBookmarks(ArrayList<Bookmark> bookmarksList){
		boolean allAreMarkedForDeletion = true;
		for(int i = 0; i < bookmarksList.size(); i++){
			Bookmark bookmark = bookmarksList.get(i);
			if(bookmark.getDeleted() == false){
				bookmarks.add(bookmark);
				allAreMarkedForDeletion = false;
			}
		}
		if(allAreMarkedForDeletion){
			listener.disableBookmarksTab();
		}
	}
	
	public void setListener(OverviewCallback listener) {
		this.listener = listener;
	}
	
	private void bindViews(View view) {
		expandButton = (TextView) view.findViewById(R.id.txt_expand);
		collapseButton = (TextView) view.findViewById(R.id.txt_collapse);
		listView = (ExpandableListView) view.findViewById(R.id.list_bookmarks);
		titleView = (TextView) view.findViewById(R.id.txtBookTitle);		
		setupViews();
	}

	private void setupViews() {
		
		if(titleView != null){
			titleView.setText(activity.getBookTitle());
		}
		expandButton.setOnClickListener(clickListener);
		collapseButton.setOnClickListener(clickListener);
		listView.setOnGroupExpandListener(groupExpandListener);
		listView.setOnGroupCollapseListener(groupCollapseListener);
	}
	
	/**
	 * Groups without children are skipped, so each expand call fires the expand listener only for
	 * groups that have bookmarks to show.
	 */
	private void expandAllGroups() {
	
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			if(adapter.getChildrenCount(i) > 0){
				listView.expandGroup(i);
			}
		}
	}
	
	
	/**
	 * In each state the active button gets the selector drawable and a disabled button gets the
	 * light background color.
	 */
	private void setCollapsedState(){
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);	
		expandButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
	}
	
	private void setExpandedState(){
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);	
		expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
	}
	
	private void setMixedState(){
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);		
		expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}
	

	/*
	 * Reads all the chapters and topics of the table of contents and collects
	 * the bookmarks that belong to them in that order.
	 */
	private void loadTopics() {
		
		ArrayList<com.tordenex.main.user.Book> tocEntries = book.getTocEntries();

		for (int i = 0; i < tocEntries.size(); i++) {
			String chapterId = tocEntries.get(i).getId();
			addBookmarksForChapter(chapterId);
			ArrayList<Chapter> subChapters = tocEntries.get(i).getChapters();
			if (subChapters.size() > 0) {
				//Get bookmarks for sub-chapters
				for (int j = 0; j < subChapters.size(); j++) {
					addBookmarksForTopic(chapterId,subChapters.get(j).getId());
				}
			}
		}			
	}

	/*
	 * Reads bookmarked items for the topics and put them in a collection 
	 * for futher processing
	 */
	private void addBookmarksForTopic(String chapterId,String topicId) {
		for (int k = 0; k < bookmarks.size(); k++) {
			Bookmark bookmark = bookmarks.get(k);
			// An empty topicId picks the chapter-level bookmarks, which have an empty topic id;
			// any other topicId needs an exact match on both chapter and topic.
			if(topicId.equals("") && bookmark.getChapterId().equals(chapterId) && bookmark.getTopicId().equals(""))
			{
				filteredBookmarks.add(bookmark);
			}
			else if (!topicId.equals("") && bookmark.getChapterId().equals(chapterId) && bookmark.getTopicId().equals(topicId)) {
				filteredBookmarks.add(bookmark);
			}
		}			
	}

	/*
	 * Reads bookmarked items for the chapters and put them in a collection 
	 * for futher processing
	 */
	private void addBookmarksForChapter(String chapterId) {
		for (int i = 0; i < bookmarks.size(); i++) {
			Bookmark bookmark = bookmarks.get(i);
			if (bookmark.getChapterId().equals(chapterId) && bookmark.getTopicId().equals("")) {
				filteredBookmarks.add(bookmark);
			}
		}
	}
	
	
	/*
	 * Groups bookmarks by chapter and topic
	 */
	private void groupBookmarks() {
		// Walks filteredBookmarks once, keeping the current chapter and topic. For A/"", A/t1,
		// A/t1, B/"", the first item starts chapter A with topic "". The second closes topic ""
		// with one bookmark and opens t1. The third joins t1. The fourth closes t1 with two
		// bookmarks and closes chapter A, then starts B, which the last-item check closes. An
		// empty list adds nothing.
		String chapterId = null;
		String topicId = null;
		ArrayList<Bookmark> bookmarkList = null;
		HashMap<String, Object> topicMap = null;// keep's topic name and id
		ArrayList<HashMap<String, Object>> topicList = null;
		HashMap<String, Object> chapterMap = null;
		for(int i = 0; i < filteredBookmarks.size(); i++){
			// Only true on the first pass; later passes always have chapterId set, so the starting
			// containers are created just once here.
			if(chapterId == null && topicId == null){
				chapterId = filteredBookmarks.get(i).getChapterId();
				topicId = filteredBookmarks.get(i).getTopicId();
				bookmarkList = new ArrayList<Bookmark>();
				topicMap = new HashMap<String, Object>();
				topicList = new ArrayList<HashMap<String,Object>>();
				chapterMap = new HashMap<String, Object>();
			}
			if(filteredBookmarks.get(i).getChapterId().equals(chapterId) && filteredBookmarks.get(i).getTopicId().equals(topicId)){
				bookmarkList.add(filteredBookmarks.get(i));								
			}
			else if(filteredBookmarks.get(i).getChapterId().equals(chapterId) && !filteredBookmarks.get(i).getTopicId().equals(topicId)){
				addTopic(topicMap,chapterId,topicId, bookmarkList, topicList);												
				topicMap = new HashMap<String, Object>();
				bookmarkList = new ArrayList<Bookmark>();
				topicId = filteredBookmarks.get(i).getTopicId();
				bookmarkList.add(filteredBookmarks.get(i));
				
			}
			else{
				// A new chapter: both the last topic and the chapter are stored before all four
				// containers are replaced, so the stored maps are never written to again.
				addTopic(topicMap,chapterId,topicId, bookmarkList, topicList);
				addChapter(chapterId,topicId,topicList,chapterMap);				
				chapterMap = new HashMap<String, Object>();
				topicMap = new HashMap<String, Object>();
				topicList = new ArrayList<HashMap<String,Object>>();
				bookmarkList = new ArrayList<Bookmark>();
				
				chapterId = filteredBookmarks.get(i).getChapterId();
				topicId = filteredBookmarks.get(i).getTopicId();
				bookmarkList.add(filteredBookmarks.get(i));
			}		
			// The loop has no step after the last item, so the open topic and chapter are flushed
			// here while processing it.
			if(i == filteredBookmarks.size()-1){
				addTopic(topicMap,chapterId,topicId, bookmarkList, topicList);
				addChapter(chapterId,topicId,topicList,chapterMap);
			}
		}
	}
	
	/**
	 * Looks up the chapter title from the table of contents and files the chapter under that
	 * title.
	 */
	private void addChapter(String chapterId, String topicId,
			ArrayList<HashMap<String, Object>> topicList,
			HashMap<String, Object> chapterMap) {

		String chapterName;
		String topicName;
		
		String[] result = findChapterAndTopicNames (chapterId, topicId);
		chapterName = result[0];
		topicName = result[1];
		addOrUpdateChapter( chapterName, chapterId, topicList, chapterMap);
	
	}
	
	private void addOrUpdateChapter(String chapterName, String chapterId,
			ArrayList<HashMap<String, Object>> topicList,HashMap<String,Object> chapterMap) {
		
		boolean chapterFound = false;
		
		for (int i = 0; i < chapterData.size(); i++) {
			// Chapters are matched by title, not id; if a chapter with the same title already
			// exists, its topic list is replaced by this one instead of adding a second chapter.
			if (chapterData.get(i).get("chapName").equals(chapterName)) {
				chapterData.get(i).put("topicsBookMark", topicList);
				chapterFound = true;
				break;
			}
		}
		
		if (!chapterFound) {
			chapterMap.put("chapName", chapterName);
			chapterMap.put("chapterId", chapterId);
			chapterMap.put("topicsBookMark", topicList);
			chapterData.add(chapterMap);
		}
	}
	
	private void addTopic(HashMap<String, Object> topicMap,String chapterId,String topicId, ArrayList<Bookmark> bookmarkList,ArrayList<HashMap<String, Object>> topicList) {
		String topicName;
		// Chapter-level bookmarks, or topics not found in the TOC, get an empty topic name instead
		// of null.
		String topicNameTemp = findChapterAndTopicNames( chapterId,  topicId)[1];
		if (topicNameTemp == null) topicName = "";
		else topicName = topicNameTemp;
		
		topicMap.put("topicId", topicId);
		topicMap.put("topicName", topicName);
		topicMap.put("list_bookmark", bookmarkList);
		topicList.add(topicMap);		
		
	}
	
	/**
	 * Returns {chapterName, topicName} from the first TOC entry whose id matches; either slot
	 * stays null when the chapter or the topic is not found.
	 */
	private String[] findChapterAndTopicNames(String chapterId, String topicId) {
		
		String chapterName=null, topicName=null;
		
		ArrayList<com.tordenex.main.user.Book> tocEntries = book.getTocEntries();
		
		for(int i = 0; i < tocEntries.size(); i++){
			
			if(tocEntries.get(i).getId().equals(chapterId)){
				chapterName = tocEntries.get(i).getTitle();
				
				ArrayList<Chapter> subChapters = tocEntries.get(i).getChapters();
							
				for(int j = 0; j < subChapters.size(); j++){
					if(topicId.equals(subChapters.get(j).getId())){
						topicName = subChapters.get(j).getTitle();
						break;
					}
				}
				break;
			}			
		}		
		return new String[] {chapterName, topicName};	
	}
	
	
public void createAdapter() {
		
		
		// The adapter reads chapterData in place, so grouping must be finished before it is built.
		adapter = new EnrichmentAdapter(getActivity(), chapterData) {
			
			@Override
			public void onBookmarkRemoved(String id, int size) {
				JSONObject data = new JSONObject();
				try {
					data.put("type","bookmark");
					data.put("id", id);
				} catch (JSONException e) {					
					e.printStackTrace();
				}
				listener.onNoteSaved(data);
				// size is the count the adapter passes back after the removal; below 1 no bookmark
				// is left, so the tab is disabled the same way filterBookmarks does.
				if(size < 1){
					listener.disableBookmarksTab();
				}
			}

			@Override
			public void onBookmarkClick(String id) {
				JSONObject data = new JSONObject();
				try{
					data.put("id", id);
					data.put("type","bookmarks");
				}
				catch(JSONException e){
					e.printStackTrace();
				}
				listener.onResultReady(data);
			}
		};
		listView.setAdapter(adapter);
	}

	/**
	 * Mirrors expandAllGroups but also returns early if the adapter has not been created yet.
	 */
	private void collapseAll() {
		if (adapter != null) {
			int groupCount = adapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				if (adapter.getChildrenCount(i) > 0) {
					listView.collapseGroup(i);
				}

			}
		}
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		// The flag is cleared first, so later resumes do not expand groups the user has collapsed
		// until the page is shown again.
		if(shouldExpandOnShow){
			shouldExpandOnShow = false;
			expandAllGroups();
		}		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// The flag starts true, so a visibility hint before onResume has run does not call
		// onResume; afterwards each return to view expands all groups again.
		if(isVisibleToUser && !shouldExpandOnShow){
			shouldExpandOnShow = true;
			onResume();
		}
	}
}
