/*
 * Shows book-text hits from a search as an expandable list grouped by table-of-contents entry,
 * with expand-all and collapse-all buttons and empty, no-result and count views. onCreateView
 * binds the views, takes results and contents entries from the host SearchView2 activity, and
 * feeds the book-text array to onSearchResults, which rebuilds searchGroups through parseResults
 * and resolveSpineTitle, installs a new adapter and expands every group. The expand and collapse
 * listeners track expandedGroupCount to choose the button state, and a tap on a child sends its
 * spine id and excerpt back to the activity through setSearchParams.
 */
package com.tordenex.reader.search.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.user.Book;
import com.tordenex.reader.search.SearchResultsListener;
import com.tordenex.reader.search.SearchView2;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookTextSearchFragment extends Fragment implements SearchResultsListener{
	
	/**
	 * Root of the inflated layout, kept so onCreateView can return it after binding.
	 */
	private View contentsView;
	private TextView expandButton;
	private TextView collapseButton;
	private TextView resultCountText;
	private ImageView noResultsImage;
	private TextView noResultsText;
	private ExpandableListView contentsList;
	
	/**
	 * Group titles in the order of searchGroups; parseResults checks it to build one group per
	 * title.
	 */
	ArrayList<String> spineTitles;
	/**
	 * One map per group with spineId, spineTitle, chapName, topicName and a searchItems list of
	 * child maps, each holding title, spineId and spineTitle.
	 */
	private ArrayList<HashMap<String, Object>> searchGroups;
	private SearchResultAdapter resultAdapter;
	
	/**
	 * Host activity, set in onCreateView; source of results and contents entries and target of
	 * child taps.
	 */
	private SearchView2 searchListener;
	private ArrayList<Book> tocEntries;
	
	private String query = "";
	/**
	 * Groups the listeners count as open, between 0 and the adapter's group count; setupAdapter
	 * sets it back to 0.
	 */
	private int expandedGroupCount = 0;
	/**
	 * Written by resolveSpineTitle and read by parseResults right after it, so a new group gets
	 * the chapter title of the entry that matched.
	 */
	private String chapterName = "";
	private String topicName = "";
	String currentSpineTitle = "";
	
	/**
	 * Last spine id looked up; a repeat of it lets resolveSpineTitle return currentSpineTitle
	 * without scanning.
	 */
	private String lastSpineId = "";
	private String lastQuery = "";

	public BookTextSearchFragment () {
		lastSpineId = "";
		lastQuery = "";
		//Let's initialise the variables first
		expandedGroupCount = 0;
		chapterName = "";
		topicName = "";
		currentSpineTitle = "";
	}
	
	/**
	 * Dispatches taps on the collapse and expand buttons by view id and ignores anything else.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch( id) {
			  case R.id.txt_collapse:    	
					collapseAll();
					break;
			  case R.id.txt_expand:    	
					expandAll();
					break;
			  default:
			  	break;
			}
		};
		
	};
	
	/**
	 * Raises the count per expanded group: with 2 groups, expandAll shows the mixed state after
	 * the first and the expanded state after the second. Once the count equals the group count it
	 * stops rising and the expanded state is kept.
	 */
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		
		@Override
		public void onGroupExpand(int groupPosition) {
			int groupCount = resultAdapter.getGroupCount();
			
			if (expandedGroupCount < groupCount) {
				expandedGroupCount ++;
				
				if (expandedGroupCount == groupCount)
					setExpandedButtonState();
				else
					setMixedButtonState();
					
			}
			else
				setExpandedButtonState();
		}
	};
	
	/**
	 * Lowers the count per collapsed group, showing the collapsed state at 0 and the mixed state
	 * above it; the count never drops below 0.
	 */
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		
		@Override
		public void onGroupCollapse(int groupPosition) {
			
			if (expandedGroupCount > 0){
				expandedGroupCount --;
				
				if (expandedGroupCount == 0)
					setCollapsedButtonState();
				else
					setMixedButtonState();
			}
			else
				setCollapsedButtonState();
			
			
		}
	};
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are bound first because onSearchResults below writes to them, and the two lists
		// must exist before it clears them.
		contentsView =inflater.inflate(R.layout.fragment_search, container, false);
		 bindViews(contentsView);
		spineTitles = new ArrayList<String>();
		searchGroups = new ArrayList<HashMap<String, Object>>();

		//Extract the search data
		setSearchListener((SearchView2)getActivity());
		// Works only when the host activity is a SearchView2, since the cast on the line above
		// throws ClassCastException otherwise.
		SearchResults results = searchListener.getResultsListener();	
		tocEntries = searchListener.getResults();
		JSONArray bookTextArray = results.getBookTexts();
		
		// null shows the background image; an empty array still reaches onSearchResults, which
		// shows the no-results text.
		if (bookTextArray != null) {
			onSearchResults(bookTextArray, results.getQuery());			
		}
		else
			showEmptyView();
			
		return contentsView;
	}
	
	 
	public void setSearchListener(SearchView2 searchListener) {
		this.searchListener = searchListener;
	}
	
	/**
	 * Search Result listener from Book Search View
	 * @param results
	 * @param query
	 */
	@Override
	public void onSearchResults(JSONArray results, String query) {
		
		// Skipped until the listener is set and the fragment is attached, because the steps below
		// use activity resources.
		if (searchListener != null & isAdded()) {
			
			searchGroups.clear();
			spineTitles.clear();
			this.query = query;

			int count = 0;
			
			if (results != null) {
				count = results.length();
				parseResults(results);
				
				setupAdapter();
				// After setupAdapter the count is 0 with the collapsed buttons; expanding each
				// group moves the listeners on to the expanded state.
				expandAll();
			}
			
			showResultCount(count);
			
			// The query must be non-null since its length is read; an empty one brings back the
			// background image.
			if (query.length() <= 0) {
				noResultsText.setVisibility(View.GONE);
				noResultsImage.setVisibility(View.VISIBLE);
			} else {
				if (count > 0) {
					noResultsText.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
				}
			}
		}
	}
	
	/**
	 * Show number of results found in Contents
	 * @param count
	 */
	public void showResultCount(int count) {
		// Any exception from views or resources is printed and ignored, leaving the views
		// unchanged.
		try {
			if (count > 0 ) {
				showResultsView();
				String label = "";
				// One result takes the singular label and more take the plural, e.g. "3 " plus the
				// plural string.
				if (count > 1) {
					 label += getString(R.string.SEARCH_RESULTS_FOUND);
				}else{
					 label += getString(R.string.SEARCH_RESULT_FOUND);
				}
				resultCountText.setText(count + " " + label);
			} else {
				showNoResultsView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parse results
	 * @param results
	 */
	private void parseResults( JSONArray results)
	{
		int count = results.length();
		
		for (int i=0; i<count;i++) {
			
			JSONObject resultObject = new JSONObject();
			String resultTitle = "";
			String resultSpineId = "";
			String resultSpineName = "";
			
			// excerpt and spineId are both required; if either is missing the error is printed,
			// resolveSpineTitle is not reached, and the item is still added under a group titled
			// with the empty string.
			try {
				resultObject = (JSONObject)results.get(i);
				resultTitle = resultObject.getString("excerpt");
				resultSpineId = resultObject.getString("spineId");
				resultSpineName = resolveSpineTitle(resultSpineId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HashMap<String, Object> rObj = new HashMap<String, Object>();
			
			rObj.put("title", resultTitle);
			rObj.put("spineId", resultSpineId);
			rObj.put("spineTitle", resultSpineName);
			
			// Grouping is by resolved title rather than spine id, so spines from one contents
			// entry merge into one group that keeps its first result's spine id.
			if (!spineTitles.contains(resultSpineName)) {
				spineTitles.add(resultSpineName);
				//into groups			
				HashMap<String, Object> ann1 = new HashMap<String, Object>();
				searchGroups.add(ann1);
				
				ann1.put("spineId", resultSpineId);
				ann1.put("spineTitle", resultSpineName);
				ann1.put("chapName", chapterName);
				ann1.put("topicName", "");
				ArrayList<HashMap<String, Object>> searchItems = new ArrayList<HashMap<String, Object>>();
				ann1.put("searchItems", searchItems);
			}
			
			// The matching group was either just created or built earlier, so the item always
			// finds one.
			addResultItem(resultSpineName, rObj);
		}

	}
	
	/**
	 * Scans the groups in order and appends the item to the first whose title equals spineName.
	 */
	private void addResultItem(String spineName, HashMap<String, Object> item) {
		for (int j=0;j<searchGroups.size();j++) {
			HashMap<String, Object> rGroup = searchGroups.get(j);
			String spineTitle = (String)rGroup.get("spineTitle");
			if (spineTitle.equals(spineName)) {
				ArrayList<HashMap<String, Object>> rItems=  (ArrayList<HashMap<String, Object>>)rGroup.get("searchItems");
				rItems.add(item);
				break;
			}
		}
	}
	
	/**
	 * Looks for spineId in each contents entry's own spines, then in its nested chapters, and
	 * returns the entry id of the first match. With no match, currentSpineTitle and chapterName
	 * stay as the previous lookup left them, and lastSpineId is updated regardless.
	 */
	private String resolveSpineTitle(String spineId) {
		
		if (!lastSpineId.equals(spineId)) {
			tocScan:
			for (int book=0;book < tocEntries.size(); book++) {
				
				Book tocChapter = tocEntries.get(book);
				
				// This unlabeled break sits directly in the outer loop, so it ends the whole scan
				// too.
				if (containsSpineId(spineId, tocChapter.getSpines())) {
					currentSpineTitle = tocChapter.getId();
					chapterName = tocChapter.getTitle();
					break;
				} else { // Check in Nested chapters
					
					ArrayList<Book.Chapter> nestedChapters = tocChapter.getChapters();
					for (int i=0; i<nestedChapters.size();i++) {
						
						if (containsSpineId(spineId, nestedChapters.get(i).getSpines())) {
							currentSpineTitle = tocChapter.getId();
							chapterName = tocChapter.getTitle();
							// This break leaves both the nested-chapter loop and the outer scan.
							break tocScan;
						}
					}
				}
			}
		}
		lastSpineId = spineId;

		return currentSpineTitle;
	}
	
	/**
	 * Accepts entries that are JSON object strings with a spineId key or bare ids, and returns
	 * true on the first match; null or no match gives false.
	 */
	private Boolean containsSpineId(String aSpineId, String[] spines) {
		
		Boolean steady = false;
		
		if (spines == null) {
			return steady;
		}
		
		int count = spines.length;
		for	(int i=0; i<count; i++) {
			String spineId = "";
			try {
				JSONObject spineObject = new JSONObject(spines[i]);
				spineId = spineObject.getString("spineId");
			} catch (JSONException e) {
				// Not JSON: the entry is the spine id itself
				spineId = spines[i];
			}
			if (spineId.equals(aSpineId)) {
				return true;
			}
		}
		return steady;
	}
	 
	
	 private void bindViews(View contentsView) {
		 DisplayMetrics metrics = new DisplayMetrics();
		 getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 int width = metrics.widthPixels;
		 contentsList = (ExpandableListView)contentsView.findViewById(R.id.list_contents);
		 // Keeps the group indicator near the right edge: on a 720-pixel screen at density 2.0 it
		 // spans 660 to 710.
		 contentsList.setIndicatorBounds(width - dpToPx(30) , width - dpToPx(5));
		 expandButton = (TextView)contentsView.findViewById(R.id.txt_expand);
		 collapseButton = (TextView)contentsView.findViewById(R.id.txt_collapse);
		 
		 //Empty view
		 noResultsImage = (ImageView) contentsView
					.findViewById(R.id.imageViewSearchBg);
		 noResultsText = (TextView) contentsView
					.findViewById(R.id.txtNoResultFound);
		 resultCountText = (TextView) contentsView
					.findViewById(R.id.txt_result_count);
		 
		 // Also hides the buttons until setupAdapter knows whether there are groups.
		 setupListeners();
	 }
	
	private void setupListeners() {
		 expandButton.setOnClickListener(clickListener);
		 collapseButton.setOnClickListener(clickListener);
		 contentsList.setOnGroupExpandListener(groupExpandListener);		 
		 contentsList.setOnGroupCollapseListener(groupCollapseListener);
		 hideExpandButtons();
	 }
	
	/**
	 * Each expandGroup call triggers groupExpandListener, which keeps the count and buttons
	 * current.
	 */
	private void expandAll() {
		if (resultAdapter != null && contentsList != null) {
			int count = resultAdapter.getGroupCount();
			for (int i = 0; i < count; i++)
				contentsList.expandGroup(i);
		}
		
	}
	/**
	 * All collapsed: expand enabled with the selector background, collapse disabled.
	 */
	private void setCollapsedButtonState() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);
		expandButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		
	}
	
	/**
	 * All expanded: collapse enabled with the selector background, expand disabled.
	 */
	private void setExpandedButtonState() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
	}
	
	/**
	 * Partly expanded: both enabled on the same color.
	 */
	private void setMixedButtonState() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}
	
	private void hideExpandButtons() {
		setButtonsVisibility(View.INVISIBLE);
	}
	
	private void setButtonsVisibility(int visibility) {
		expandButton.setVisibility(visibility);
		collapseButton.setVisibility(visibility);	
		
	}
	
	/**
	 * Each collapseGroup triggers groupCollapseListener, which sets the buttons as the count
	 * falls.
	 */
	private void collapseAll() {
		if (resultAdapter != null) {
			int count = resultAdapter.getGroupCount();
			for (int i = 0; i < count; i++)
				contentsList.collapseGroup(i);
		}
	}
	
	/**
	 * Rounds to the nearest pixel: 30 dp at density 1.5 is 45, plus 0.5 truncates back to 45.
	 */
	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
	
	/**
	 * Zero groups hides the buttons; otherwise the collapsed state fits an adapter with no group
	 * open yet.
	 */
	private void updateEmptyState(int count) {
		try {
			if (count <=0)
				hideExpandButtons();
			else
				setCollapsedButtonState();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showResultsView() {
		contentsList.setVisibility(View.VISIBLE);
		noResultsText.setVisibility(View.GONE);
		noResultsImage.setVisibility(View.GONE);
		resultCountText.setVisibility(View.VISIBLE);
	}
	
	private void showEmptyView() {
		contentsList.setVisibility(View.GONE);
		noResultsText.setVisibility(View.GONE);
		noResultsImage.setVisibility(View.VISIBLE);
		resultCountText.setVisibility(View.GONE);
	}
	
	private void showNoResultsView() {
		contentsList.setVisibility(View.GONE);
		noResultsText.setVisibility(View.VISIBLE);
		noResultsImage.setVisibility(View.GONE);
		resultCountText.setVisibility(View.GONE);
		noResultsText.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
	}
	
	private void setupAdapter() {
		// Each search builds a fresh adapter over searchGroups, so the count restarts at 0.
		resultAdapter = new SearchResultAdapter(getActivity(),searchGroups, query, true, "contents");
		contentsList.setAdapter(resultAdapter);
		expandedGroupCount = 0;
		resultAdapter.notifyDataSetChanged();
		
		updateEmptyState(resultAdapter.getGroupCount());		
		// The child tap handler is attached only when there is at least one group.
		if (searchGroups.size() > 0) {
			contentsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

	    	    @Override
	    	    public boolean onChildClick(ExpandableListView parent, View v,
	    	        int groupPosition, int childPosition, long id) {
	    	            
	    	    	// Positions index searchGroups and its searchItems directly, matching the
	    	    	// order given to the adapter.
	    	    	HashMap<String, Object> rGroup = searchGroups.get(groupPosition);
	    	    	ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)rGroup.get("searchItems");
	    	    	HashMap<String, Object> obj = items.get(childPosition);
	    	    	
	    	    	JSONObject sObject = new JSONObject();
	    	    	
	    	    	try {
	    	    		// The excerpt sent back is the item's title field, which parseResults
	    	    		// filled from the result's excerpt key.
	    	    		sObject.put("spineId", obj.get("spineId"));
	    				sObject.put("excerpt", obj.get("title"));
	    				sObject.put("searchType", "booktext");
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
	    			searchListener.setSearchParams(sObject);
	    			
	    	    	// Returning false lets the list handle the click as it normally would.
	    	    	return false;
	    	    }
	    	});
		}
		
	}

	/**
	 * Replaces the background image with the loading text.
	 */
	@Override
	public void onSearchDone() {
		noResultsText.setVisibility(View.VISIBLE);
		noResultsImage.setVisibility(View.GONE);
		noResultsText.setText(getResources().getText(R.string.SEARCH_RESULTS_LOADING));
		
	}
}
