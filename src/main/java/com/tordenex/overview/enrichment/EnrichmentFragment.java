package com.tordenex.overview.enrichment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.tordenex.adapter.ChapterListAdapter;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.main.user.Book;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.OverviewCallback;
import com.tordenex.tracking.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for displaying the enrichment data in the overview in a ExpandableListView.
 * 
 */
public class EnrichmentFragment extends Fragment implements Observer{
	
	private ArrayList<DownloadItem> items;
	private ArrayList<Book> tocEntries;
	private ArrayList<HashMap<String, Object>> chapterMaps;
	private ArrayList<DownloadItem> filteredItems;
	private ChapterListAdapter adapter;
	private OverviewCallback host;
	private PopupWindow popupWindow;
	private String bookKey;
	private String downloadedLabel, sizeLabel;
	private String totalSize = "";
	private int completedSize = 0;
	private com.tordenex.bookshelf.model.Book library;
	private Boolean sampleEnabled;
	private int expandedCount = 0;
	private Boolean sampleFlag = true;
	private boolean initialized;
	private TextView expandButton, collapseButton, infoText, titleText;
	private AppUtils textFormatter;
	private ExpandableListView listView;
	private ImageView contextImage;
	private ActivityOverview activity;
	private EnrichmentObservable observable;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created before any view work; it only widens access to the change flags of Observable,
		// so other code can mark it changed.
		observable = new EnrichmentObservable();
		View view = inflater.inflate(R.layout.fragment_enrichment, container, false);
		// Must be set before bindViews, because the popup built there is created with this
		// activity.
		activity = (ActivityOverview) getActivity();
		bindViews(view);
		// library is assigned inside bindViews, so this registration has to come after it.
		library.addObserver(this);
		chapterMaps = new ArrayList<HashMap<String, Object>>();
		filteredItems = new ArrayList<DownloadItem>();
		items = library.getEnrichmentData();
		tocEntries = library.getTocEntries();

		// Needed before refresh, which builds the info text from this label.
		downloadedLabel = this.getActivity().getResources().getString(R.string.ENRICHMENT_DOWNLOADED);
		sampleEnabled = library.hasPortalSubscription();

		// Needs items, tocEntries, downloadedLabel and sampleEnabled to be set first.
		refresh();
		setHost((OverviewCallback) getActivity());
		// Set last so f only expands groups once the adapter exists.
		initialized = true;
		return view;
	}

	/**
	 * Order matters: totals feed the info text, and the chapter tree fills filteredItems, which
	 * groupItems turns into chapterMaps before the adapter is built.
	 */
	private void refresh(){
		computeTotals();
		updateInfoText();		
		buildChapterTree();
		groupItems();
		setupAdapter();
	}

	//Set host for result delegation
	public void setHost(OverviewCallback host){
		this.host = host;
	}
	
	/**
	 * Creates the context menu popup with the download actions.
	 */
	private void setupPopup(){		
		ListView listView = new ListView(activity);
		popupWindow = ContextMenuPopup.createPopupWindow(buildPopupItems(), activity, listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismissed first so the popup is closed before the host acts on the choice.
				popupWindow.dismiss();
				handlePopupSelection(position);
			}});
	}
	
	/**
	 * Position follows the order of Constants.downloadActions used in buildPopupItems; any
	 * position past 2 does nothing.
	 */
	private void handlePopupSelection(int position){
		switch(position){
		case 0:host.onAssetAction(7, null);					
			break;
		case 1:host.onAssetAction(9, null);					
			break;
		case 2:host.onAssetAction(8, null);					
			break;					
		}
	}

	private ArrayList<HashMap<String, Object>> buildPopupItems(){
		ArrayList<HashMap<String, Object>> popupItems = new ArrayList<HashMap<String, Object>>();
		String[] downloadActions = Constants.downloadActions;
		for (int i = 0; i < downloadActions.length; i++) {
			HashMap<String, Object> dataItem = new HashMap<String, Object>();
			dataItem.put("id", downloadActions[i]);			
			dataItem.put("label", this.getString(AppUtils.getInstance().getStringResourceId(activity, downloadActions[i])));
			popupItems.add(dataItem);				 
		}
		return popupItems;
	}

	/**
	 * Sets constants.
	 * Creates menu popup object.
	 * @param view The fragment's root view 
	 */
	private void bindViews(View view) {
		library = ((BookshelfPresenter)OpenPageFacade.getInstance().getProxy("LIBRARY_PROXY")).getCurrentBook();
		bookKey = library.getId();
		textFormatter = AppUtils.getInstance();
		// Locate all views for this fragment
		listView = (ExpandableListView)view.findViewById(R.id.list_enrichment);		
		expandButton = (TextView) view.findViewById(R.id.txt_expand);
		collapseButton = (TextView)view.findViewById(R.id.txt_collapse);
		contextImage = (ImageView)view.findViewById(R.id.img_context_enrichment);
		infoText = (TextView)view.findViewById(R.id.txt_download_info);
		titleText = (TextView)view.findViewById(R.id.txtBookTitle);
		bindListeners();		
	}

	private void bindListeners(){
		// findViewById returns null when the layout has no such view.
		if(null != titleText)
			titleText.setText(activity.getBookTitle());
		// Add listeners
		expandButton.setOnClickListener(clickListener);
		collapseButton.setOnClickListener(clickListener);
		contextImage.setOnClickListener(clickListener);
		listView.setOnGroupExpandListener(groupExpandListener);
		listView.setOnGroupCollapseListener(groupCollapseListener);
		setupPopup();
	}
	/**
	 * Automatically expands all list groups	 
	 */

	private void expandAllGroups(){
		int size = adapter.getGroupCount();
		for(int i = 0; i < size; i++){
			// Groups with no children are left collapsed.
			if(adapter.getChildrenCount(i) > 0)
				listView.expandGroup(i);
		}
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.img_context_enrichment:
				popupWindow.showAsDropDown(v);
				break;
			case R.id.txt_expand:
				expandAllGroups();
				break;
			case R.id.txt_collapse:
				collapseAllGroups();
				break;
			}		
		}
	};

	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener(){
		@Override
		public void onGroupExpand(int groupPosition) {
			int size = adapter.getGroupCount();
			// expandedCount never goes above the group count; once every group is open, only
			// "collapse all" stays enabled.
			if(expandedCount < size){
				expandedCount++;
				if(expandedCount == size)
					enableCollapseAll();
				else
					enableBothButtons();
			}else
				enableCollapseAll();
		}
	};

	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener(){
		@Override
		public void onGroupCollapse(int groupPosition) {
			// expandedCount never drops below zero; when it reaches zero, only "expand all" stays
			// enabled.
			if(expandedCount > 0){
				expandedCount--;
				if(expandedCount == 0)
					enableExpandAll();
				else
					enableBothButtons();
			}else{
				enableExpandAll();
			}
		}
	};
	
	private void enableExpandAll(){
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);
		expandButton.setBackgroundResource(R.drawable.expand_all_selector);
		collapseButton.setBackgroundColor(activity.getResources().getColor(R.color.expandAllLightBackground));
	}
	
	private void enableCollapseAll(){
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(activity.getResources().getColor(R.color.expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.expand_all_selector);
	}
	
	private void enableBothButtons(){
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(activity.getResources().getColor(R.color.expandAllBackground));
		collapseButton.setBackgroundColor(activity.getResources().getColor(R.color.expandAllBackground));
	}
	/**
	 * Sums the downloaded and total size of the available enrichments	 
	 */
	private void computeTotals(){
		// Only downloadable items count toward either total.
		int size = items.size();
		int downloadedSize = 0, totalDownloadSize = 0;
		DownloadItem item;
		for(int i=0; i<size; i++){
			item = items.get(i);
			if(item.getDownloadable()){
				totalDownloadSize += item.getFileSize();				
				// status 3 counts as downloaded
				if(item.getDownloadStatus() == 3)
					downloadedSize += item.getFileSize();
			}
		}			
		totalSize = textFormatter.formatFileSize(totalDownloadSize, getActivity());
		completedSize = downloadedSize;
	}
	
	/**
	 * Status 3 adds the size and status 0 subtracts it; any other status only redraws the text.
	 */
	public void onSizeChanged(int newSize, int status){
		if(status == 3)
			completedSize += newSize;
		else if(status == 0)
			completedSize -= newSize;
		updateInfoText();
	}
	
	private void updateInfoText(){
		
		// Clamped so that extra subtractions in onSizeChanged never show a negative size.
		if(completedSize < 0)
			completedSize = 0;
		sizeLabel = textFormatter.formatFileSize(completedSize, getActivity());
		// The label is formatted here, but the TextView is only updated on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String info = downloadedLabel+"<b> "+sizeLabel+" </b>"+getString(R.string.small_of)+" <b> "+totalSize+"</b>";
				infoText.setText(Html.fromHtml(info));
			}});
	}
	
	/**
	 * Main method for grouping the enrichment data into a tree-like structure to
	 * be used by the ChapterListAdapter.
	 */
	private void buildChapterTree(){
		// filteredItems ends up in TOC order: each chapter's own items (empty topic id) first,
		// then its topics' items in turn. groupItems depends on this, because it expects each
		// chapter/topic pair to form one unbroken run.
		filteredItems.clear();
		ArrayList<Book> tocEntris = library.getTocEntries();	
		for(int i=0; i<tocEntris.size(); i++){
			String chapterId = tocEntris.get(i).getId();
			collectChapterItems(chapterId);
			ArrayList<Book.Chapter> topics = tocEntris.get(i).getChapters();
			if(topics.size()>0){
				for(int j=0; j<topics.size(); j++) {
					String topicId  = topics.get(j).getId();
					collectTopicItems(chapterId, topicId);
				}
			}
		}
	}
	/**
	 * Adds the enrichment items that have matching chapter id and topic id
	 * to the filteredItems collection.
	 * @param chapterItemId Id of the chapter to check against.
	 * @param topicItemId Id of the topic to check against
	 */
	private void collectTopicItems(String chapterItemId, String topicItemId) {
		for(int k=0; k<items.size(); k++){
			DownloadItem item = items.get(k);
			if(topicItemId.equals("") && item.getChapterId().equals(chapterItemId) && item.getTopicId().equals("")) {
				filteredItems.add(item);
			}else if(!topicItemId.equals("") && item.getChapterId().equals(chapterItemId) && item.getTopicId().equals(topicItemId)) {
				filteredItems.add(item);
			}
		}
	}
	/**
	 * Adds the enrichment items that have matching chapter id
	 *  but empty topic id to the filteredItems collection.
	 * @param chapterItemId Id of the chapter to check against.
	 */
	private void collectChapterItems(String chapterItemId) {
		for(int k=0; k<items.size(); k++){
			DownloadItem item = items.get(k);
			if(item.getChapterId().equals(chapterItemId) && item.getTopicId().equals("")){
				filteredItems.add(item);
			}
		}
	}
	/**
	 * Groups the filtered data according to chapter id. The function will create a new
	 * collection of chapter maps used by the adapter for the first level in the tree list.
	 * For each chapter found then collects the filtered data objects with the same author 
	 * chapter id and creates new topic maps, the resulting collection is set into "topics"
	 * field and added to the chapter map data collection.
	 */
	private void groupItems(){
		// Walks runs of equal chapter/topic ids. For example, [c1/"", c1/t1, c1/t1, c2/""] gives
		// chapter c1 with topics "" (1 item) and t1 (2 items), then chapter c2 with topic "" (1
		// item). An empty filteredItems adds no chapters.
		String prevChapterId=null, prevTopicId= null;
		ArrayList<DownloadItem> list1 = null;
		HashMap<String, Object> chapterDataMap = null, topicDataMap = null;		
		ArrayList<HashMap<String, Object>> topicMapList =null;
		
		int size = filteredItems.size();	
		for(int i=0; i<size; i++){
			// Only true for the first item, which starts the first topic and chapter.
			if(prevChapterId==null && prevTopicId==null){
				prevChapterId = filteredItems.get(i).getChapterId();
				prevTopicId = filteredItems.get(i).getTopicId();
				list1 = new ArrayList<DownloadItem>();				
				topicDataMap = new HashMap<String, Object>();
				topicMapList = new ArrayList<HashMap<String, Object>>();
				chapterDataMap = new HashMap<String, Object>();
			}
			if(filteredItems.get(i).getChapterId().equals(prevChapterId) && filteredItems.get(i).getTopicId().equals(prevTopicId)){
				list1.add(filteredItems.get(i));
			}else if(filteredItems.get(i).getChapterId().equals(prevChapterId) && !filteredItems.get(i).getTopicId().equals(prevTopicId)){
				addTopicEntry(topicDataMap, prevChapterId, prevTopicId, list1, topicMapList);
				topicDataMap = new HashMap<String, Object>();
				list1 = new ArrayList<DownloadItem>();
				prevTopicId = filteredItems.get(i).getTopicId();	
				list1.add(filteredItems.get(i));				
			}else{
				// New chapter: close both the current topic and the current chapter.
				addTopicEntry(topicDataMap, prevChapterId, prevTopicId, list1, topicMapList);
				commitChapter(prevChapterId, prevTopicId, topicMapList, chapterDataMap);
				chapterDataMap = new HashMap<String, Object>();
				topicDataMap = new HashMap<String, Object>();
				topicMapList = new ArrayList<HashMap<String, Object>>();
				list1 = new ArrayList<DownloadItem>();	
				prevChapterId = filteredItems.get(i).getChapterId();
				prevTopicId = filteredItems.get(i).getTopicId();
				list1.add(filteredItems.get(i));
			}			
			// Last topic + last chapter commit, ending
			if(i==filteredItems.size()-1){
				addTopicEntry(topicDataMap, prevChapterId, prevTopicId, list1, topicMapList);
				commitChapter(prevChapterId, prevTopicId, topicMapList, chapterDataMap);
			}
		}
	}

	/**
	 * Called after the collecting all topics for a new chapter, and ready to commit
	 * them to the final list
	 * @param prevChapterId Chapter ID to add data to
	 * @param prevTopicId The previous chapter id that is  different from the current observed one,
	 * this is needed to find the localized chapter name.
	 * @param topicMapList Collection of the topic data for this specific chapter to add to
	 * @param chapterDataMap Map containing the chapter info to commit
	 */
	private void commitChapter(String prevChapterId, String prevTopicId, 
			ArrayList<HashMap<String, Object>> topicMapList, HashMap<String, Object> chapterDataMap) {
		// lookupNames also sets sampleFlag, which upsertChapter then reads, so this call must come
		// first.
		String[] chapterInfo = lookupNames(prevChapterId, prevTopicId);
		String chapterName = chapterInfo[0];
		String topicName = chapterInfo[1];
		upsertChapter(chapterName, prevChapterId, topicMapList, chapterDataMap);
	}

	/**
	 * Adds the topic map to the chapter map making into new chapter entry if it is a new one
	 * @param chapterName Name of the chapter
	 * @param prevChapterId ID of the chapter
	 * @param topicMapList Collection of the topic data for this specific chapter to add to
	 * @param chapterDataMap Map containing the chapter info to commit
	 */
	private void upsertChapter(	String chapterName, String prevChapterId, 
								ArrayList<HashMap<String, Object>> topicMapList, 
								HashMap<String, Object> chapterDataMap) {
		boolean newChapter = true;
		for(int l=0;l<chapterMaps.size();l++){
			// If a chapter id comes back after other chapters, its topic list replaces the one
			// stored earlier instead of adding a second entry.
			if(chapterMaps.get(l).get("chapterId").equals(prevChapterId)){
				chapterMaps.get(l).put("topics", topicMapList);				
				newChapter = false;
				break;
			}
		}

		if(newChapter){
			chapterDataMap.put("chapName", chapterName);
			chapterDataMap.put("chapterId", prevChapterId);
			chapterDataMap.put("topics", topicMapList);
			// Add isSample flag to this entry
			if(sampleEnabled){
				chapterDataMap.put("isSample", sampleFlag);
			}else{
				chapterDataMap.put("isSample", true);
			}			
			chapterMaps.add(chapterDataMap);
		}
	}
	
	/**
	 * Retrieves the topic name from the localized book data and add it to the current map together
	 * with the actual topic items which is the list of downloadable enrichment.
	 * 
	 * @param topicItemMap The topic map to add data to
	 * @param prevChapterId The current chapter id
	 * @param prevTopicId The current topic id
	 * @param items List of the enrichment items belonging to this specific topic
	 * @param topicMapList The collection of maps to add topic data to
	 */
	private void addTopicEntry(	HashMap<String, Object> topicItemMap, 
								String prevChapterId, String prevTopicId, 
								ArrayList<DownloadItem> items, 
								ArrayList<HashMap<String, Object>> topicMapList) {
		
		String topicName = lookupNames(prevChapterId, prevTopicId)[1];
		// The topic id is empty for items that belong to the chapter itself; such ids match no TOC
		// topic, so the name falls back to "".
		if(topicName == null)
			topicName = "";
		topicItemMap.put("topicId", prevTopicId);
		topicItemMap.put("topicName", topicName);
		topicItemMap.put("list_enrichment", items);
		topicMapList.add(topicItemMap);
	}
	
	/**
	 * Find the item names associated with the chapter and topic ids given
	 *  
	 * @param prevChapterId The ID of the chapter to check
	 * @param prevTopicId The ID of the topic needed
	 * @return Array with chapter title and topic title for these IDs 
	 */
	private String[] lookupNames(String prevChapterId, String prevTopicId) {
		String chapterName = null, topicName= null;
		// Stops at the first matching chapter, whether or not the topic is found. Unknown ids
		// return nulls, and sampleFlag keeps its previous value.
		loop: for(int l=0; l<tocEntries.size(); l++){
			if(tocEntries.get(l).getId().equals(prevChapterId)){
				chapterName = tocEntries.get(l).getTitle();
				sampleFlag = tocEntries.get(l).isForSample();
				ArrayList<Book.Chapter> topics = tocEntries.get(l).getChapters();
				for(int t=0;t<topics.size();t++){
					if(prevTopicId.equals(topics.get(t).getId())){
						topicName = topics.get(t).getTitle();
						break loop;
					}
				}
				break;
			}
		}
		return new String[]{chapterName, topicName};
	}

	/**
	 * Create the chapter list adapter anonymous implementation to be set into the ExpandableListView  
	 */
	public void setupAdapter() {
		
		adapter = new ChapterListAdapter(activity, chapterMaps) {
			@Override
			public void onChapterClick(String key, String idref) {
				JSONObject obj = new JSONObject();
				try {obj.put("key", bookKey);
				obj.put("href", key);
				obj.put("idref", idref);
				obj.put("readerLaunchOrigin", 3);
				} catch (JSONException e) {
					e.printStackTrace();
				}			
				host.onResultReady(obj);
			}
		};
		listView.setAdapter(adapter);
	}

	private void collapseAllGroups(){
		if(adapter!=null){
			int count = adapter.getGroupCount();
			for(int i=0; i<count; i++)
				listView.collapseGroup(i);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		expandAllGroups();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && initialized) {
			expandAllGroups();
		}
    }
	
	@Override
	public void update(Observable observable, Object data) {
		// Only "enrichmentDataPopulated" events are handled; the rebuild and expansion run on the
		// UI thread.
		DataEvent ev = (DataEvent) data;
		if(ev.event.equals("enrichmentDataPopulated")){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {					
					refresh();
					expandAllGroups();
				}});		
		}
	}
	
	@Override
	public void onDestroy(){
		// library is null if bindViews never ran, so there is no observer to remove.
		if(library!=null)
			library.deleteObserver(this);
		super.onDestroy();
	}
	
	class EnrichmentObservable extends Observable{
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
