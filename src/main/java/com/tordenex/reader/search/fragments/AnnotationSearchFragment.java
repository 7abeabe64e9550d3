/*
 * Shows annotation hits from a search as an expandable list grouped by table-of-contents entry,
 * with expand-all and collapse-all buttons and empty, no-result and count views. onCreateView
 * binds the views, takes the host SearchView2 activity as the source of results and contents
 * entries, and passes the annotation array to onSearchResults. That method rebuilds searchGroups
 * through parseResults, which maps each spine id to a contents entry via resolveSpineTitle, then
 * installs a new adapter and expands every group. The expand and collapse listeners keep
 * expandedGroupCount in step with the list and pick the button state from it, and a child tap
 * sends the chosen annotation back to the activity through setSearchParams.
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

public class AnnotationSearchFragment  extends Fragment implements SearchResultsListener {
	
	//Views
	
	private TextView expandButton;
	private TextView collapseButton;
	private TextView resultCountText;
	private ImageView noResultsImage;
	private TextView noResultsText;
	private ExpandableListView contentsList;

	/**
	 * Host activity, set in onCreateView; supplies the results and contents entries and receives
	 * the chosen item on a child tap.
	 */
	private SearchView2 searchListener;
	/**
	 * Titles of the groups already built, in the same order as searchGroups, so parseResults makes
	 * one group per title.
	 */
	ArrayList<String> spineTitles;
	/**
	 * One map per group with keys spineId, spineTitle, topicName, chapName and searchItems;
	 * searchItems is the list of result maps shown as children.
	 */
	private ArrayList<HashMap<String, Object>> searchGroups;
	private SearchResultAdapter resultAdapter;

	private ArrayList<Book> tocEntries;
	/**
	 * Number of groups the listeners count as expanded; reset to 0 whenever a new adapter is set
	 * and kept between 0 and the adapter's group count.
	 */
	private int expandedGroupCount;
	/**
	 * Written as a side effect of resolveSpineTitle and read by parseResults right after it, so a
	 * new group takes the chapter title of the entry that matched its spine.
	 */
	private String chapterName;
	private String topicName;
	private String query;
	String currentSpineTitle;
	/**
	 * Spine id of the previous lookup; when the next lookup asks for the same id,
	 * resolveSpineTitle skips the scan and returns currentSpineTitle.
	 */
	private String lastSpineId;
	private String lastQuery;

	
	public AnnotationSearchFragment () {
		lastSpineId = "";
		lastQuery = "";
		//Let's initialise the variables first
		expandedGroupCount = 0;
		chapterName = "";
		topicName = "";
		currentSpineTitle = "";
	}
	
	/**
	 * Routes taps on the two buttons by view id; other ids are ignored.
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
	 * Counts a group as expanded and picks the button state: with 3 groups, expandAll brings the
	 * count to 1 and 2 (mixed state) and then 3 (expanded state). At the cap the count stays put
	 * and the expanded state is shown again.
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
	 * Mirror of the expand listener: lowers the count, shows the collapsed state at 0 and the
	 * mixed state above it; at 0 the count does not go negative.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// bindViews runs before anything touches the views, and the lists are created before
		// onSearchResults clears them. The cast below requires the host activity to be a
		// SearchView2, otherwise it throws ClassCastException.
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		bindViews(view);
		spineTitles = new ArrayList<String>();
		searchGroups = new ArrayList<HashMap<String, Object>>();
		
		//Get all results
		setSearchListener((SearchView2)getActivity());
		SearchResults results = searchListener.getResultsListener();	
		tocEntries = searchListener.getResults();
		
		JSONArray annotationsArray = results.getAnnotations();
		// A null array shows the background image instead of the list; an empty array still goes
		// to onSearchResults and shows the no-results text.
		if (annotationsArray != null) {
			onSearchResults(annotationsArray, results.getQuery());			
		}
		else
			showEmptyView();
			
		
		return view;
	}
	
	@Override
	public void onSearchResults(JSONArray results, String query) {
		
		// Does nothing until the listener is set and the fragment is attached, since the steps
		// below use the activity's resources.
		if (searchListener != null & isAdded()) {
		
			// Both lists are cleared together so the title list and the groups stay aligned for
			// parseResults.
			searchGroups.clear();
			spineTitles.clear();
			this.query = query;

			int count = 0;
			
			if (results != null) {
				count = results.length();
				parseResults(results);
				
				setupAdapter();
				// setupAdapter leaves the count at 0 with the collapsed buttons; expanding every
				// group then drives the listeners to the expanded state.
				expandAll();
			}
			
			showResultCount(count);
			
			// query is read without a null check, so callers must pass a string; an empty query
			// shows the background image rather than a message.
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
	 * Show number of results found
	 * @param count
	 */
	public void showResultCount(int count) {
		// Exceptions from resources or views are printed and swallowed, leaving the views as they
		// were.
		try {
			if (count > 0 ) {
				showResultsView();
				String label = "";
				// 1 gives the singular label, 2 or more the plural, as in "5 " followed by the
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
	 * Process annotation results
	 * @param results
	 */
	private void parseResults( JSONArray results)
	{
		// Each array entry becomes one child map; excerpt, url, type and linkedBookTitle default
		// to empty strings, while spineId and id are required.
		int count = results.length();
		
		for (int i=0; i<count;i++) {
			
			JSONObject resultObject = new JSONObject();
			String resultTitle = "";
			String resultSpineId = "";
			String resultSpineName = "";
			String resultId = "";
			String resultUrl = "";
			String resultType = "";
			String linkedBookTitle = "";
			
			// If spineId or id is missing, or the entry is not an object, the error is printed,
			// resolveSpineTitle is not reached, and the item is still added under a group titled
			// with the empty string.
			try {
				resultObject = (JSONObject)results.get(i);
				if (resultObject.has("excerpt"))
					resultTitle = resultObject.getString("excerpt");
				if (resultObject.has("url"))
					resultUrl = resultObject.getString("url");
				if (resultObject.has("type"))
					resultType = resultObject.getString("type");
				
				if (resultObject.has("linkedBookTitle"))
					linkedBookTitle = resultObject.getString("linkedBookTitle");
				
				resultSpineId = resultObject.getString("spineId");
				resultId = resultObject.getString("id");
				resultSpineName = resolveSpineTitle(resultSpineId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HashMap<String, Object> rObj = new HashMap<String, Object>();
			
			rObj.put("title", resultTitle);
			rObj.put("spineId", resultSpineId);
			// This value is replaced in addResultItem with the title of the group the item joins.
			rObj.put("spineTitle", topicName);
			rObj.put("id", resultId);
			rObj.put("url", resultUrl);
			rObj.put("type", resultType);
			rObj.put("linkedBookTitle", linkedBookTitle);
			
			// Groups are keyed by the resolved title, not by spine id, so two spines under the
			// same contents entry share one group, and that group keeps the spine id of its first
			// result.
			if (!spineTitles.contains(resultSpineName)) {
				spineTitles.add(resultSpineName);
				//into groups			
				HashMap<String, Object> ann1 = new HashMap<String, Object>();
				searchGroups.add(ann1);
				
				ann1.put("spineId", resultSpineId);
				ann1.put("spineTitle", resultSpineName);
				ann1.put("topicName", "");
				ann1.put("chapName", chapterName);
				ArrayList<HashMap<String, Object>> searchItems = new ArrayList<HashMap<String, Object>>();
				ann1.put("searchItems", searchItems);
			}
			
			// The group for this title was either just created or built earlier, so addResultItem
			// always finds a match.
			addResultItem(resultSpineName, rObj);
		}
	}
	
	/**
	 * Linear search for the group whose title equals spineName; the item goes into the first match
	 * and takes that group's title.
	 */
	private void addResultItem(String spineName, HashMap<String, Object> item) {
		for (int j=0;j<searchGroups.size();j++) {
			HashMap<String, Object> rGroup = searchGroups.get(j);
			String spineTitle = (String)rGroup.get("spineTitle");
			if (spineTitle.equals(spineName)) {
				ArrayList<HashMap<String, Object>> rItems=  (ArrayList<HashMap<String, Object>>)rGroup.get("searchItems");
				item.put("spineTitle", rGroup.get("spineTitle"));
				rItems.add(item);
				break;
			}
		}
	}
	
	/**
	 * Finds the contents entry holding spineId, first in the entry's own spines and then in its
	 * nested chapters, and returns the entry's id as the group title. If nothing matches,
	 * currentSpineTitle and chapterName keep the values from the previous lookup; lastSpineId is
	 * updated either way.
	 */
	private String resolveSpineTitle(String spineId) {
		
		if (!lastSpineId.equals(spineId)) {
			tocScan:
			for (int book=0;book < tocEntries.size(); book++) {
				
				Book tocChapter = tocEntries.get(book);
				
				// The plain break here also ends the scan, since it sits directly in the outer
				// loop.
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
	 * Each spines entry is either a JSON object string with a spineId key or a bare id; returns
	 * true at the first entry whose id equals aSpineId, false for null or no match.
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
		 // Screen width in pixels anchors the group indicator near the right edge: with width 1080
		 // and density 3.0 it spans 990 to 1065.
		 getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 int width = metrics.widthPixels;
		 contentsList = (ExpandableListView)contentsView.findViewById(R.id.list_contents);
		 contentsList.setIndicatorBounds(width - dpToPx(30) , width - dpToPx(5));
		 expandButton = (TextView)contentsView.findViewById(R.id.txt_expand);
		 collapseButton = (TextView)contentsView.findViewById(R.id.txt_collapse);
		 expandButton.setOnClickListener(clickListener);
		 collapseButton.setOnClickListener(clickListener);

		 //Empty view
		 noResultsImage = (ImageView) contentsView
					.findViewById(R.id.imageViewSearchBg);
		 noResultsText = (TextView) contentsView
					.findViewById(R.id.txtNoResultFound);
		 resultCountText = (TextView) contentsView
					.findViewById(R.id.txt_result_count);
		 // The buttons start hidden and appear only once setupAdapter has groups to show.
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
	 * Each expandGroup call fires groupExpandListener, which updates the count and the buttons.
	 */
	private void expandAll() {
		if (resultAdapter != null && contentsList != null) {
			int count = resultAdapter.getGroupCount();
			for (int i = 0; i < count; i++)
				contentsList.expandGroup(i);
		}
	}
	
	/**
	 * Everything collapsed: only expand is enabled and carries the selector background.
	 */
	private void setCollapsedButtonState() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);
		expandButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
	}
	
	private void hideExpandButtons() {
		setButtonsVisibility(View.INVISIBLE);
	}
	
	/**
	 * Everything expanded: only collapse is enabled and carries the selector background.
	 */
	private void setExpandedButtonState() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
	}
	
	/**
	 * Some groups open: both buttons enabled on the same background color.
	 */
	private void setMixedButtonState() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}
	
	private void setButtonsVisibility(int visibility) {
		expandButton.setVisibility(visibility);
		collapseButton.setVisibility(visibility);		
	}

	/**
	 * Backgrounds are set first, then each collapseGroup fires groupCollapseListener, which sets
	 * the final button state.
	 */
	private void collapseAll() {
		if (resultAdapter != null) {
			expandButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
			collapseButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
			int count = resultAdapter.getGroupCount();
			for (int i = 0; i < count; i++)
				contentsList.collapseGroup(i);
		}
	}
	
	/**
	 * Rounds to the nearest pixel: 5 dp at density 1.5 is 7.5, plus 0.5 gives 8.
	 */
	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
	
	/**
	 * No groups hides the buttons; otherwise the collapsed state matches a fresh adapter with
	 * nothing expanded.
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
			// A new adapter is built over the same searchGroups list on each search, and the count
			// is reset because none of its groups is expanded yet.
			resultAdapter = new SearchResultAdapter(getActivity(),searchGroups, query, true, "annotations");
			contentsList.setAdapter(resultAdapter);
			expandedGroupCount = 0;
			resultAdapter.notifyDataSetChanged();
			updateEmptyState(resultAdapter.getGroupCount());
			
			// Returning false leaves the list's own click handling in place.
			contentsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			    @Override
			    public boolean onChildClick(ExpandableListView parent, View v,
			        int groupPosition, int childPosition, long id) {
			            
			    	// Positions index searchGroups and its searchItems directly, matching the
			    	// order the adapter was given.
			    	HashMap<String, Object> rGroup = searchGroups.get(groupPosition);
			    	ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)rGroup.get("searchItems");
			    	HashMap<String, Object> obj = items.get(childPosition);
			    	
			    	JSONObject sObject = new JSONObject();
			    	
			    	try {
			    		// Sends the item's spine id, annotation id and the search type to the
			    		// activity.
			    		sObject.put("spineId", obj.get("spineId"));
						sObject.put("id", obj.get("id"));
						sObject.put("searchType", "annotations");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					searchListener.setSearchParams(sObject);
					
			    	return false;
			    }
			});
	}
	
	public void setSearchListener(SearchView2 searchListener) {
		this.searchListener = searchListener;
	}

	/**
	 * Shows the loading text in place of the background image.
	 */
	@Override
	public void onSearchDone() {
		
		noResultsText.setVisibility(View.VISIBLE);
		noResultsImage.setVisibility(View.GONE);
		noResultsText.setText(getResources().getText(R.string.SEARCH_RESULTS_LOADING));
		
	}
}
