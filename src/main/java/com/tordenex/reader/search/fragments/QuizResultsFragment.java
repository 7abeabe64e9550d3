/*
 * Shows quiz search results as an expandable list, grouped by the table-of-contents entry that
 * contains each result's spine. onCreateView reads the host activity's stored quiz array and
 * entries, then hands the array to onSearchResults, or shows the placeholder when there is none.
 * onSearchResults clears the grouping state, builds groups from each item's title, spineId, id and
 * type, installs a new adapter, and expands all groups. resolveSpineTitle keeps its last spine and
 * match in fields so that runs of one spine skip the scan. Group expand and collapse events drive
 * a counter that sets the expand-all and collapse-all button states, and a tapped result sends its
 * spineId, id and "quiz" to the host.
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
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.reader.search.SearchResultsListener;
import com.tordenex.reader.search.SearchView2;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizResultsFragment extends Fragment implements SearchResultsListener{

	private ImageView backgroundImage;
	private TextView noResultView;
	private ExpandableListView resultsList;
	private TextView resultCountView,expandAllButton,collapseAllButton;
	private String placeholderText = "", searchQuery;
	
	/**
	 * Count of expanded groups, moved by the expand and collapse listeners and reset to 0 whenever
	 * a new result set arrives.
	 */
	private int expandedGroupCount = 0;
	
	private SearchResultAdapter resultsAdapter;
	/**
	 * Group maps holding spineId, spineTitle, topicName, chapName and a searchItems list. The
	 * adapter and onChildClick read this same list by position.
	 */
	private ArrayList<HashMap<String,Object>> groups;
	/**
	 * Group names created so far, kept in step with groups so that each name gets exactly one
	 * group.
	 */
	ArrayList<String> spineTitles;
	
	private SearchView2 host;
	private ArrayList<Book> tocEntries;
	/**
	 * Cache carried between resolveSpineTitle calls and across searches: the previous spine and
	 * the title of its matched entry.
	 */
	private String lastSpineId = "", chapterName = "",currentSpineTitle="";
	/**
	 * Id of the most recently matched entry, which becomes the group name.
	 */
	String topicTitle = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_search, container, false);
		// Binding comes first because onSearchResults below writes to these views.
		bindViews(view);
		
		spineTitles = new ArrayList<String>();
		groups = new ArrayList<HashMap<String,Object>>();
		
		// Casts the activity to SearchView2, which throws for any other host. The host provides
		// the stored results and the entries used for grouping.
		setHost((SearchView2)getActivity());
		SearchResults searchResults = host.getResultsListener();
		tocEntries = host.getResults();	
		
		JSONArray quiz = searchResults.getQuiz();
		if(quiz != null){
			onSearchResults(quiz, searchResults.getQuery());
		}else{
			showPlaceholder();
		}
	
		return view;
	}

	@Override
	public void onSearchResults(JSONArray result, String query) {
		
		// Both sides of the single & are evaluated. Nothing happens unless the fragment has a host
		// and is added.
		if(host != null & isAdded()){
			// Resetting here makes each result set replace the previous one rather than append to
			// it.
			groups.clear();
			spineTitles.clear();
			expandedGroupCount = 0;
			
			this.searchQuery = query;
						
			int count = 0;
			if(result != null){
				count = result.length();
				buildGroups(result);
				populateList();
				// Runs after populateList has set the all-collapsed controls. Each expansion then
				// goes through groupExpandListener, whose counter climbs from 0 to the group count
				// and ends in the all-expanded state.
				expandAllGroups();
			}
			
			updateResultCount(count);
			
			// An empty query shows the placeholder image and hides the no-result text.
			if(query.length() > 0){
    			if(count > 0){
    				noResultView.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
    			}				
			}else{
    			noResultView.setVisibility(View.GONE);
    			backgroundImage.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	/**
	 * For a positive count, shows the list with the count and a singular or plural label: 1 gives
	 * "1 " plus the singular string, 4 gives "4 " plus the plural one. Zero shows the no-results
	 * view. Exceptions are printed and not rethrown.
	 */
	public void updateResultCount(int count){
		
			try{
				if(count > 0){
					
					showResultsList();
					
					String result = "";
					if(count > 1){
						result = getString(R.string.SEARCH_RESULTS_FOUND);		 
					}else{
						result = getString(R.string.SEARCH_RESULT_FOUND);
					}
					resultCountView.setText(count + " " + result);
				}else{
					showNoResults();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	/**
	 * Converts each JSON item to a map and adds it to the group named by its resolved entry id,
	 * creating groups in first-seen order. A JSONException ends reading at the missing key:
	 * earlier fields keep their values, later ones stay "", and the item is still added. For
	 * example, three items whose spines all lie in entry q form one group q with three children.
	 */
	private void buildGroups(JSONArray searchData){
		int length = searchData.length();
		
		for(int i = 0; i < length; i++){
			String title = "", spine= "", name = "", enrichmentID = "", type = "";
			JSONObject searchItem = new JSONObject();
			
			try {
				searchItem = (JSONObject)searchData.get(i);
				title = searchItem.getString("title");
				spine = searchItem.getString("spineId");
				enrichmentID = searchItem.getString("id");
				// Called before type is read, so a missing type still leaves the group name
				// resolved.
				name = resolveSpineTitle(spine);
				type = searchItem.getString("type"); 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title",title);
			map.put("spineId",spine);
			map.put("spineTitle",currentSpineTitle);
			map.put("id",enrichmentID);
			map.put("type",type);
			
			if(spineTitles.contains(name) == false){
				spineTitles.add(name);
				
				// The first item seen for a name fixes the group's spineId and chapName;
				// chapterName was set by the lookup above.
				HashMap<String, Object> groupItem = new HashMap<String,Object>();
				groups.add(groupItem);
				groupItem.put("spineId", spine);
				groupItem.put("spineTitle", name);
				groupItem.put("topicName", "");
				groupItem.put("chapName", chapterName);
				groupItem.put("searchItems", new ArrayList<HashMap<String,Object>>());
			}
			
			// A group named name is certain to exist here, because the block above creates it when
			// it is absent.
			addSearchItem(name,map);
		}
	}
	
	/**
	 * Scans groups in order and adds the item to the first whose spineTitle equals the name; if
	 * none matches, the item is left out.
	 */
	private void addSearchItem(String spineTitle, HashMap<String,Object> searchItem){
		
		String spineName = "";
		HashMap<String, Object> group = null;
		for(int i = 0; i < groups.size(); i++){
			group = groups.get(i);
			spineName = (String)group.get("spineTitle");
			
			if(spineName.equals(spineTitle)){
				
				ArrayList<HashMap<String,Object>> searchItems = (ArrayList<HashMap<String,Object>>)group.get("searchItems");
				searchItems.add(searchItem);
				break;
			}
		}		
	}
	
	/**
	 * Finds the entry whose own spines, or whose chapters' spines, contain the given spineId, and
	 * stops at the first hit. A hit sets topicTitle to the entry id and chapterName to its title.
	 * When the spineId equals the one from the previous call, the scan is skipped and the cached
	 * topicTitle is returned.
	 */
	private String resolveSpineTitle(String spine){
		
		// Only look the spine up again when it differs from the previous one
		if(!lastSpineId.equals(spine)){
		
			for(int i = 0; i < tocEntries.size(); i ++){
	
				Book chapter = tocEntries.get(i);
				boolean match = matchesSpine(spine, chapter.getSpines());
				
				if(match == true){
					topicTitle = chapter.getId();
					chapterName = chapter.getTitle();
					break;
				}else{
					ArrayList<Chapter> topics = (ArrayList<Chapter>)chapter.getChapters();
					
					for(int j = 0; j < topics.size(); j ++){
						Chapter topic = topics.get(j);
						match = matchesSpine(spine, topic.getSpines());
						
						if(match == true){
							topicTitle = chapter.getId();
							chapterName = chapter.getTitle();
							break;
						}
					}
					if(match == true){
						break;
					}
				}
			}
		}
		lastSpineId = spine;
		
		return topicTitle;
	}	
	
	/**
	 * Accepts each stored spine either as JSON with a spineId field or as a plain id. A failed
	 * parse, or a missing spineId that makes get throw, falls back to comparing the raw string
	 * with sid.
	 */
	private Boolean matchesSpine(String sid, String[] spines){
		
		for(int j = 0; j < spines.length; j++){
			String spine = spines[j];
			
			try {
				JSONObject jsonSpine = new JSONObject(spine);
				if(jsonSpine.get("spineId").equals(sid)){
					return true;
				}
			} catch (JSONException e) {
				if(spine.equals(sid)){
					return true;
				}
			}
		}
		
		return false;
	}
	
	private void bindViews(View view){
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		
		resultsList = (ExpandableListView)view.findViewById(R.id.list_contents);
		// The indicator sits between 30dp and 5dp from the right edge. At density 3.0 on a
		// 1440px-wide screen, dpToPx gives 90 and 15, so the bounds are 1350 to 1425.
		resultsList.setIndicatorBounds(width-dpToPx(30), width-dpToPx(5));
		
		expandAllButton = (TextView)view.findViewById(R.id.txt_expand);
		collapseAllButton = (TextView)view.findViewById(R.id.txt_collapse);
		
		expandAllButton.setOnClickListener(toggleClickListener);
		collapseAllButton.setOnClickListener(toggleClickListener);
		
		backgroundImage = (ImageView)view.findViewById(R.id.imageViewSearchBg);
		noResultView = (TextView)view.findViewById(R.id.txtNoResultFound);
		resultCountView = (TextView)view.findViewById(R.id.txt_result_count);
		
		setupListeners();
	}
	
	private void setupListeners(){
		
		expandAllButton.setOnClickListener(toggleClickListener);
		collapseAllButton.setOnClickListener(toggleClickListener);
		resultsList.setOnGroupExpandListener(groupExpandListener);
		resultsList.setOnGroupCollapseListener(groupCollapseListener);
		
		// The expand and collapse controls stay invisible until results are shown.
		hideExpandControls();
	}
	
	/**
	 * Expanding each group fires groupExpandListener, which keeps expandedGroupCount and the
	 * button states current.
	 */
	private void expandAllGroups(){
		
		if(resultsAdapter != null && resultsList != null){
			int groupCount = resultsAdapter.getGroupCount();
	
			int i = 0;
			while(i < groupCount){
				resultsList.expandGroup(i);
				i ++;
			}
		}
	}
	
	/**
	 * All-collapsed look: expand-all is enabled with the selector drawable, and collapse-all is
	 * disabled with the light color.
	 */
	private void onAllCollapsed(){
		
		setControlsVisibility(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		
		expandAllButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
	}
	
	private void hideExpandControls(){
		setControlsVisibility(View.INVISIBLE);
	}
	
	/**
	 * All-expanded look, the mirror of onAllCollapsed: collapse-all is enabled with the selector,
	 * and expand-all is disabled with the light color.
	 */
	private void onAllExpanded(){
		
		setControlsVisibility(View.VISIBLE);
		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
		collapseAllButton.setBackgroundResource(R.drawable.expand_all_selector);
	}
	
	private void onPartiallyExpanded(){
		
		setControlsVisibility(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(true);
		
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
	}
	
	private void setControlsVisibility(int visibility){
		expandAllButton.setVisibility(visibility);
		collapseAllButton.setVisibility(visibility);
	}
	
	/**
	 * The backgrounds set first are interim. The collapse events that follow lower the counter,
	 * and onAllCollapsed applies the final look when it reaches 0.
	 */
	private void collapseAllGroups(){
		
		if(resultsAdapter != null){
			
			expandAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllLightBackground));
			collapseAllButton.setBackgroundColor(getResources().getColor(R.color.expandAllBackground));
			
			int groupCount = resultsAdapter.getGroupCount();
	
			int i = 0;
			while(i < groupCount){
				resultsList.collapseGroup(i);
				i ++;
			}
		}
	}	
	
	private int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // The 0.5 rounds to nearest before the int cast; for example, 30dp at density 1.5 is 45 +
	    // 0.5, giving 45px.
	    int px = (int) (dp * displayMetrics.density + 0.5f);
	    return px;
	}	
	
    /**
     * A newly set adapter shows every group collapsed, so a positive group count selects the
     * all-collapsed controls.
     */
    private void updateExpandControls(int count){
		
    		try{
				if(count > 0){
					onAllCollapsed();
				}else{
					hideExpandControls();
				}				
			}catch(Exception e){
				e.printStackTrace();
			}
	}
	
	private void showResultsList(){
		resultsList.setVisibility(View.VISIBLE);
		noResultView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.VISIBLE);
	}
	
	private void showPlaceholder(){
		resultsList.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.VISIBLE);
		resultCountView.setVisibility(View.GONE);
	}	
	
	private void showNoResults(){
		resultsList.setVisibility(View.GONE);
		noResultView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.GONE);
		noResultView.setText(getResources().getText(R.string.SEARCH_NO_RESULTS_FOUND));
	}
	
	private void populateList(){
		// Each call wraps the shared groups list in a new adapter, keeping the click positions
		// aligned with the maps shown.
		resultsAdapter = new SearchResultAdapter(getActivity(), groups, searchQuery, true, "quizzes");
		resultsList.setAdapter(resultsAdapter);
		resultsAdapter.notifyDataSetChanged();
		
		updateExpandControls(resultsAdapter.getGroupCount());
		
		resultsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				// groupPosition and childPosition index the same groups list given to the adapter.
				HashMap<String,Object> group = (HashMap<String,Object>)groups.get(groupPosition);
				ArrayList<HashMap<String,Object>> searchItems = (ArrayList<HashMap<String,Object>>)group.get("searchItems");
				HashMap<String,Object> searchItem = searchItems.get(childPosition);
				
				JSONObject params = new JSONObject();
				try {
					params.put("spineId", searchItem.get("spineId"));
					params.put("id", searchItem.get("id"));
					params.put("searchType", "quiz");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				host.setSearchParams(params);
				
				// Returning false reports the click as not handled by this listener.
				return false;
			}
		});
	}
	
	View.OnClickListener toggleClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			
				case R.id.txt_expand:{
					expandAllGroups();
					break;
				}
				case R.id.txt_collapse:{
					collapseAllGroups();
					break;
				}
			}
			
		}
	};
	
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			
			
			int groupCount = resultsAdapter.getGroupCount();
			// The counter stops at the group count; further expand events keep the all-expanded
			// state.
			if(expandedGroupCount < groupCount){
				expandedGroupCount ++;
				if(expandedGroupCount == groupCount){
					onAllExpanded();
				}else{
					onPartiallyExpanded();
				}				
			}else{
				onAllExpanded();
			}
		}
	};
	
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        
    	@Override
        public void onGroupCollapse(int groupPosition) {
            
    		// The counter stops at zero; further collapse events keep the all-collapsed state.
    		if(expandedGroupCount > 0){
    			expandedGroupCount --;
    			if(expandedGroupCount == 0){
    				onAllCollapsed();
    			}else{
    				onPartiallyExpanded();
    			}				
    		}else{
    			onAllCollapsed();
    		}
        }
    };

	public void setHost(SearchView2 host) {
		this.host = host;
	}

	@Override
	public void onSearchDone() {
	
		// Shows the loading text while a search runs, and leaves the list and count views
		// untouched.
		noResultView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		noResultView.setText(getResources().getText(R.string.SEARCH_RESULTS_LOADING));
	}
	
}
