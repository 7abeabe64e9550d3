/*
 * Shows the current book's table of contents as an expandable list, with each TOC entry as a group
 * and its sub-chapters as children. Tapping a group or a child builds a JSON object with the book
 * id, href, first spine and launch origin and passes it to the hosting activity. The fragment
 * observes the book and rebuilds the adapter on the UI thread when a "tocDataPopulated" event
 * arrives, and it stops observing in onDestroyView. The Expand all and Collapse all buttons are
 * styled from a count of expanded groups, counted against groups that have children. On creation
 * the list selects the group whose spines contain AppState.pendingMessage.
 */
package com.tordenex.overview.enrichment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.tordenex.adapter.TocExpandableAdapter;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppState;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentsFragment extends Fragment implements Observer { 
	
	private ArrayList<com.tordenex.main.user.Book> entries;
	private Book book;
	private boolean initialized;
	private ExpandableListView listView;
	private ActivityOverview activity;
	private TextView expandButton, collapseButton, titleView;
	private String idRef, bookId;
	/**
	 * hasNoStatus and launchedFromBookshelf come from the launching intent and, with spineMatched
	 * from findCurrentIndex, are passed to the adapter.
	 */
	private boolean hasNoStatus, launchedFromBookshelf, spineMatched;
	private TocExpandableAdapter tocAdapter;
	private OverviewCallback listener;
	/**
	 * selectedGroup is set by every group click, child click and group expand, and openItem reads
	 * it to choose the TOC entry.
	 */
	private int selectedGroup, expandedCount = 0;
	private ChangeNotifier notifier;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		notifier = new ChangeNotifier();

		book = ((BookshelfPresenter)OpenPageFacade.getInstance().getProxy("LIBRARY_PROXY")).getCurrentBook();
		book.addObserver(this);
		bookId = book.getId();
		
		View mView = inflater.inflate(R.layout.fragment_content, container, false);
		activity = (ActivityOverview)getActivity();		
		
		bindViews(mView);
		
		entries = book.getTocEntries();
		
		Intent intent = getActivity().getIntent();
		// An empty bookStatus extra means no status; setupAdapter combines this with the download
		// status.
		hasNoStatus = (intent.getStringExtra("bookStatus").equals("")) ? true: false;
		launchedFromBookshelf = intent.getBooleanExtra("isLaunchedFromBookshelf",false);
		
		// Reads hasNoStatus, launchedFromBookshelf and spineMatched, so those must be set first;
		// spineMatched is only assigned by findCurrentIndex below.
		setupAdapter( entries);
		 
		setListener((OverviewCallback)getActivity());
		// Marks the views and adapter as ready so setUserVisibleHint may expand groups.
		initialized=true;
		
		int currentIndex = findCurrentIndex();
		if(currentIndex >= 0){
			listView.setSelectedGroup(currentIndex);
		}
		
		return mView;
	}
	
	
	public void setListener(OverviewCallback listener) {
		this.listener = listener;
	}
	
	private void bindListeners(){
		expandButton.setOnClickListener(clickListener);
		collapseButton.setOnClickListener(clickListener);
		listView.setOnGroupCollapseListener(groupCollapseListener);		
		listView.setOnGroupClickListener(groupClickListener);
		listView.setOnGroupExpandListener(groupExpandListener);
		listView.setOnChildClickListener(childClickListener);
	}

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

		public void onGroupExpand(int groupPosition) {
			
			// Counted against groups that have children, because expandAllGroups and collapseAll
			// only touch those groups.
			int numberOfGroups = tocAdapter.countGroupsWithChildren();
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
			
			selectedGroup = groupPosition;
		}
	};
	
	OnGroupClickListener groupClickListener = new OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			selectedGroup = groupPosition;
			openItem(0,true);
			// Returning true consumes the click, so tapping a group opens the chapter instead of
			// toggling its expansion.
			return true;
		}
	};
	
	OnGroupCollapseListener groupCollapseListener = new OnGroupCollapseListener() {
		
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
	
	OnChildClickListener childClickListener = new OnChildClickListener() {
		
				
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			selectedGroup = groupPosition;
			openItem(childPosition, false);
			// Returning false leaves the click to the list view's default handling after openItem.
			return false;
		}
	};
	
	private void expandAllGroups() {

		int groupCount = tocAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			if (tocAdapter.getChildrenCount(i) != 0) {
				listView.expandGroup(i);
			}
		}
	}
	
	/*
	 * Finds the group position of the entry that holds the current spine, or -1 when none does.
	 */
	
	private int findCurrentIndex(){
		spineMatched = false;
		int index = -1;
		int groupIndex = -1;
		for(int i = 0; i < entries.size(); i++){
			com.tordenex.main.user.Book chapter = entries.get(i);
			index++;
			String[] spines = chapter.getSpines();
			for(int j = 0; j < spines.length; j++){
				String spineId = "";
				try {
					JSONObject json = new JSONObject(spines[j]);
					spineId = json.optString("spineId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(spineId.equals(AppState.pendingMessage)){					
					groupIndex = index;
					spineMatched = true;
				}
			}					
			
			ArrayList<Chapter> chapters = chapter.getChapters();					
			for(int j = 0; j < chapters.size(); j++){					
				Chapter topic = chapters.get(j);
				String[] topicSpines = topic.getSpines();					
				for(int k = 0; k < topicSpines.length; k++){
					String spineId = "";
					try {
						JSONObject json = new JSONObject(topicSpines[k]);
						spineId = json.optString("spineId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(spineId.equals(AppState.pendingMessage)){
						spineMatched = false;
						return index;							
					}
				}					
			}
			if(spineMatched){
				return groupIndex;
			}
		}
		return -1;
	}
	
	
	private void setCollapsedState() {
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);
		expandButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseButton.setBackgroundColor(getResources()
				.getColor(R.color.expandAllLightBackground));
	}

	private void setExpandedState() {
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(
				R.color.expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
	}

	private void setMixedState() {
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(
				R.color.expandAllBackground));
		collapseButton.setBackgroundColor(getResources().getColor(
				R.color.expandAllBackground));
	}
	
		
	
	/**
	 * Nothing is sent when the book has a portal subscription and the chapter is not a sample, or
	 * when the download status is not 1.
	 */
	private void openItem(int position,Boolean isGroupClick) {
		String href = null;

		com.tordenex.main.user.Book chapter = entries.get(selectedGroup);

		if (book.hasPortalSubscription() && chapter.isForSample() == false)
			return;

		if (book.getDownloadStatus() != 1)
			return;

		ArrayList<Chapter> items = chapter.getChapters();
		int size = items.size();
		String[] spines;
		if (isGroupClick) {

			// A group click opens the chapter itself; a child click opens the sub-chapter at
			// position.
			href = chapter.getUrl();
			spines = chapter.getSpines();
			if (spines != null && spines.length > 0) {
				// An empty spines array counts as none.
				idRef = spines[0];
			} else {
				idRef = null;
			}
		} else {
			Chapter child = items.get(position);
			href = child.getUrl();
			spines = child.getSpines();
			if (spines != null && spines.length > 0) {
				idRef = spines[0];
			} else {
				idRef = null;
			}
		}
		JSONObject result = new JSONObject();

		try {
			result.put("key", bookId);
			result.put("href", href);			
			// With org.json, putting a null value removes the key, so idref is left out when there
			// is no spine.
			result.put("idref", idRef);
			result.put("readerLaunchOrigin", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		listener.onResultReady(result);
	}
	
	
	private void bindViews(View view) {
		listView = (ExpandableListView) view.findViewById(R.id.list_contents);
		expandButton = (TextView) view.findViewById(R.id.txt_expand);
		collapseButton = (TextView) view.findViewById(R.id.txt_collapse);
		titleView = (TextView)view.findViewById(R.id.txtBookTitle);
		setupTitle();
	}

	private void setupTitle() {
		if(titleView != null){
			titleView.setText(activity.getBookTitle());
		}
		bindListeners();
	}

	public void setupAdapter( ArrayList<com.tordenex.main.user.Book> chapterEntries){
				
		Boolean isOnBookshelf = book.hasPortalSubscription();
		 
		Boolean hasDownloaded = book.getDownloadStatus() == 1 ? true : false;
		// Counts as downloaded only when the download status is 1 and the intent carried no book
		// status.
		hasDownloaded = hasDownloaded && hasNoStatus;
		
		// An existing adapter is refreshed with updateData, and it is set on the list view again
		// either way.
		if(tocAdapter != null){
			tocAdapter.updateData(chapterEntries,isOnBookshelf,hasDownloaded,launchedFromBookshelf, spineMatched);
		}
		else{
			tocAdapter = new TocExpandableAdapter(getActivity(),chapterEntries,isOnBookshelf,hasDownloaded,launchedFromBookshelf,spineMatched);
		}
		
		listView.setAdapter(tocAdapter);
	}
	
	
	private void collapseAll() {
		if (tocAdapter != null) {			
			int groupCount = tocAdapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				if(tocAdapter.getChildrenCount(i) > 0){
					listView.collapseGroup(i);
				}
			}
		}
	}

	@Override
	public void onResume() {	
		super.onResume();
		expandAllGroups();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// data must be a DataEvent, or the cast fails.
		String eventType = ((DataEvent)data).eventType;
		if(eventType.equals("tocDataPopulated")){			
			// The new list is taken here, and the adapter rebuild is posted with runOnUiThread so
			// that it touches the views on the UI thread.
			entries = new ArrayList<com.tordenex.main.user.Book>(book.getTocEntries());
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Once the TOC data arrives, the intent's book status no longer blocks the
					// downloaded flag.
					hasNoStatus = true;
					setupAdapter( entries);
					expandAllGroups();
				}
			});
			
		}		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);		
		// initialized guards against hints that arrive before onCreateView has created the list
		// and adapter.
		if (isVisibleToUser && initialized == true) {
            expandAllGroups(); 
        }		
	}
	
	@Override
	public void onDestroyView() {		
		if(book != null){
			book.deleteObserver(this);
		}
		super.onDestroyView();
	}
	
	/**
	 * Observable declares setChanged and clearChanged protected; these overrides make them public.
	 */
	class ChangeNotifier extends Observable{
    	@Override
    	public void setChanged(){
    		super.setChanged();
    	}
    	
    	@Override
    	public void clearChanged(){
    		super.clearChanged();
    	}
    }	
}
