package com.tordenex.reader.feeds.proxy;

import android.util.Log;

import com.taldatra.event.DataEvent;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Book;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.annotation.model.AnnotationController;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.a.a.a.b.h;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Proxy that loads the annotations of the current book and filters them for
 * the feeds page.
 */
public class FeedsProxy extends org.a.a.a.c.e.a_2 implements Observer, h {
	private OpenPageFacade facade;
	private BookshelfPresenter libraryProxy;
	private BookDownloadProxy downloadProxy;
	private AnnotationController annotationProxy;
	ArrayList<AnnotationRecord> annotations;
	private FeedsState feedsModel;
	private com.tordenex.bookshelf.model.Book bookshelf;
	ArrayList<Book> groups;							
	ArrayList<Group> bookshelfItems;				
	private boolean showHighlights;
	ArrayList<AnnotationRecord> filteredAnnotations;
	private OpenPageDatabase appInstance;
	private StoragePaths preferences;
	private ArrayList<String> feedTypes;
	private ArrayList<String> groupNames;
	private ArrayList<String> titleNames;
	private ArrayList<String> filteredNames;

	/**
	 * @param name
	 * @param data
	 *  whether highlights are shown in the feeds
	 */
	public FeedsProxy(String name, Object data) {
		super(name, data);
	}

	@Override
	public void a(String key) {
		f_2 = key;
	}

	/**
	 * Retrieves the proxies used here from the facade and loads the
	 * bookshelf data.
	 */
	private void loadProxies() {
		// facade must already be set, and the library proxy must hold a current book, or the lines
		// below throw.
		downloadProxy = (BookDownloadProxy) facade.k("DOWNLOAD_PROXY");
		annotationProxy = (AnnotationController) facade
				.k("ANNOTATION_PROXY");
		libraryProxy = (BookshelfPresenter) facade.k("LIBRARY_PROXY");
		bookshelf = libraryProxy.getCurrentBook();
		bookshelfItems = bookshelf.getPrivateGroups();
		groups = bookshelf.getTocEntries();
	}
	
	/**
	 * Retrieves all annotations from the annotation proxy and refreshes the
	 * list.
	 */
	public void fetchAnnotations() {
		annotations = annotationProxy.getAnnotations();
		refreshAnnotationList();
	}
	
	/**
	 * Sets up the state, proxies and names, then loads the annotations.
	 */
	@Override
	protected void a(String name, Object obj) {
		super.a(name, obj);
		
		// obj is unboxed, so it must be a non-null Boolean.
		showHighlights = (Boolean) obj;
		appInstance = OpenPageDatabase.getInstance();
		facade = OpenPageFacade.getInstance();
		preferences = StoragePaths.getInstance();
		// initFeedsModel must run before loadFeedsData fills groupNames. loadProxies must run
		// before it, since loadFeedsData reads the bookshelf and groups.
		initFeedsModel();
		loadProxies();
		
		loadFeedsData();
		fetchAnnotations();
		resolveNames();
	}
	
	private void filterVisibleAnnotations() {
		// Keeps records that are not deleted, not of type "file", and not highlights unless
		// showHighlights is set. A null source gives an empty list, and each call builds a new
		// list.
		ArrayList<AnnotationRecord> fullAnnotations = new ArrayList<AnnotationRecord>();
		if (annotations != null) {
			AnnotationRecord actRecord;
			int arraySize = annotations.size();
			for (int i = 0; i < arraySize; i++) {
				actRecord = annotations.get(i);
				if (!actRecord.isDeleted() && !actRecord.getType().equals("file")
						&& (!actRecord.getType().equals("highlight") || showHighlights)) {
					fullAnnotations.add(annotations.get(i));
				}
			}
		}

		filteredAnnotations = new ArrayList<AnnotationRecord>(fullAnnotations);
	}
	
	/**
	 * Initializes the feeds state and the name lists.
	 */
	private void initFeedsModel() {
		feedsModel = new FeedsState();
		feedTypes = new ArrayList<String>();
		groupNames = new ArrayList<String>();
		titleNames = new ArrayList<String>();
	}
	
	/**
	 * Reads the groups of the bookshelf; nothing further is done with them.
	 */
	private void checkBookshelf() {
		ArrayList<Group> privateGroups = bookshelf.getPrivateGroups();
		bookshelf.getPrimaryGroup();
		bookshelf.getSecondaryGroup();

		if (AppState.accessToken.equals("2")) {
			int privateGroupSize = privateGroups.size();
			for (int i = 0; i < privateGroupSize; i++) {
			}
		}
	}

	@Override
	public void update(Observable observable, Object observableData) {
		DataEvent data = (DataEvent) observableData;
	}

	public void registerObserver() {
		appInstance.removeObserver(this);
	}

	/**
	 * Returns the feeds state.
	 */
	public FeedsState getFeedsModel() {
		return feedsModel;
	}
        
	/**
	 * Rebuilds the filtered list from the annotations, keeping only those
	 * that match the pinned, hidden and selected tags of the feeds state.
	 */
	private void applyFilters() {
		// With no annotations loaded, the filtered list is left untouched. Otherwise the existing
		// list is cleared and refilled rather than replaced.
		if(annotations!=null){
			if(filteredAnnotations!=null){
				filteredAnnotations.clear();
			}
			final ArrayList<String> pinnedTags = feedsModel.getPinnedTags();
			final ArrayList<String> hiddenTags = feedsModel.getHiddenTags();
			final ArrayList<String> selectedTags = feedsModel.getSelectedTags();
			final int pinnedSize = pinnedTags.size();
			final int hidenSize = hiddenTags.size();
			final int groupingSize = selectedTags.size();

			// Each record passes three stages in turn: pinned tags, then hidden tags as a list of
			// allowed types, then selected tags matched against its groups.
			for (int i = 0; i < annotations.size(); i++) {
				AnnotationRecord annotationItem = annotations.get(i);
				if(annotationItem.isDeleted())
					continue;
				if (!annotationItem.getType().equals("file")&&(!annotationItem.getType().equals("highlight")||showHighlights)) {
					// A pinned chapter id matches only records with an empty topic id; otherwise
					// the topic id itself must be pinned. For pinned ["c1"], a record in chapter
					// c1 with topic "" is kept and one with topic "t2" is dropped.
					if (pinnedSize > 0) {
						if (pinnedTags.contains(annotationItem.getChapterId())
								&& annotationItem.getTopicId().equals("")){
							filteredAnnotations.add(annotationItem);
						}else if(pinnedTags.contains(annotationItem.getTopicId())){
							filteredAnnotations.add(annotationItem);
						}else{
							continue;
						}
						
					} else {
						filteredAnnotations.add(annotationItem);
					}
					// A non-empty hidden-tag list keeps only records whose type is in it, so
					// ["note"] drops a weblink. The selected-tag check runs only when this check
					// does not remove the record.
					if (hidenSize > 0
							&& !hiddenTags.contains(annotationItem.getType())) {
						filteredAnnotations.remove(annotationItem);
					}else if (groupingSize > 0) {
						boolean visible = false;
						int groupSize = annotationItem.getGroups().length();
						// Records with fewer than two groups never pass a non-empty selected-tag
						// filter.
						if (groupSize < 2) {
							filteredAnnotations.remove(annotationItem);
							continue;
						}
						// The label ends both loops at the first selected tag found among the
						// record's groups. A JSONException skips only that one entry.
						condition: for (int k = 0; k < groupingSize; k++) {
							for (int j = 0; j < groupSize; j++) {
								try {
									if (selectedTags.get(k).equals(
											annotationItem.getGroups().get(j))) {
										visible = true;
										break condition;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						if (!visible) {
							filteredAnnotations.remove(annotationItem);
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the filtered annotation list and passes it to the feeds state.
	 */
	public void refreshAnnotationList() {
		// Tag filters apply only with the sort-by-date flag set. Otherwise only deleted records,
		// "file" records and disabled highlights are left out.
		if (feedsModel.isSortByDateFlag()) {
			applyFilters();
			feedsModel.setAnnotations(filteredAnnotations);
		} else {
			filterVisibleAnnotations();
			feedsModel.setAnnotations(filteredAnnotations);
			Log.d("JSLogs", "feedsAnnotationList in model-" + filteredAnnotations);
		}
	}

	/**
	 * Checks the bookshelf and collects the filter names.
	 */
	private void loadFeedsData() {
		checkBookshelf();
		collectFilterNames();
	}

	/**
	 * Drops the selected tags that no longer match a private group of the
	 * bookshelf, then refreshes the annotation list.
	 */
	public void pruneFilters() {
		bookshelfItems = bookshelf.getPrivateGroups();
		// Runs only when both the group-by-book and sort-by-date flags are set and some tags are
		// selected. Otherwise nothing is refreshed here.
		if (feedsModel.isGroupByBookFlag()&&feedsModel.isSortByDateFlag()) {
			
			final ArrayList<String> selectedItems = feedsModel.getSelectedTags();
			final int selectedItemsSize = selectedItems.size();
			final int entriesSize = bookshelfItems.size();
			final ArrayList<String> newSelectedItems = new ArrayList<String>();

			// Keeps, in their order, the selected ids that match a private group id. Selected
			// ["g1","g9"] with groups g1 and g2 gives ["g1"].
			if (selectedItems.size()>0) {
				for (int i = 0; i < selectedItemsSize; i++) {
					String compItem = selectedItems.get(i);
					boolean validDog = false;
					for (int j = 0; j < entriesSize; j++) {
						String validDogId = bookshelfItems.get(j).getId();
						if (compItem.equals(validDogId)) {
							validDog = true;
							break;
						}
					}
					if (validDog == true) {
						newSelectedItems.add(compItem);
					}
				}
				feedsModel.setSelectedTags(newSelectedItems);
				refreshAnnotationList();
			}
		}
	}

	/**
	 * Takes the hidden tags of the feeds state; the given list is not used.
	 */
	public void setSelectedFilters(ArrayList<String> newFilters){
   		filteredNames = feedsModel.getHiddenTags();
		ArrayList<String> selectedTags = filteredNames;	
	}

	/**
	 * Resolves the book and chapter names of each annotation and its owner
	 * name.
	 */
	private void resolveNames() {
		if(annotations!=null){
			for (int i = 0; i < annotations.size(); i++) {
				AnnotationRecord record = annotations.get(i);
				
				String bookName = "";
				String chapterName = "";
				// key holds the book title, then the chapter title; either can be null when not
				// found.
				String[] key = findGroupAndTitle(record.getChapterId(), record.getTopicId());
				bookName = key[0];
				chapterName = key[1];
				record.setSyncToken(bookName);
				record.setNote(chapterName);
				resolveGroupName(record);
			}
		}
	}

	/**
	 * Sets the owner name of the annotation, looked up in the bookshelf
	 * groups.
	 */
	private void resolveGroupName(AnnotationRecord record) {
		String bookName;
		bookName = findNameById(record.getOwner());
		record.setSessionId(bookName);

	}

	/**
	 * Returns the name of the owner with the given id from the owners of the
	 * bookshelf groups, or an empty string if it is not found.
	 */
	private String findNameById(String id) {
		// A JSONException ends the search within that group, but the next group is still checked.
		// The first matching owner wins.
		final JSONArray groups = bookshelf.getGroupsJson();
		final int groupSize = groups.length();
		for (int k = 0; k < groupSize; k++) {
			try {
				JSONArray owners = ((Group) groups.get(k)).getOwners();
				final int ownerSize = owners.length();
				for (int i = 0; i < ownerSize; i++) {

					JSONObject owner = owners.getJSONObject(i);
					String ownerId = owner.getString("id");
					if (ownerId.equals(id)) {
						return owner.getString("name");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Returns the book title and the chapter title for the given ids; an
	 * entry stays null if it is not found.
	 */
	private String[] findGroupAndTitle(String groupId, String titleId) {
		String groupName = null;
		Book currentGroup = null;
		String titleName = null;
		int groupsSize = groups.size();
		for (int j = 0; j < groupsSize; j++) {
			// Only the first book with a matching id is used, and the chapter search stops at the
			// first match.
			if (groups.get(j).getId().equals(groupId)) {
				groupName = groups.get(j).getTitle();
				currentGroup = groups.get(j);
				ArrayList<Book.Chapter> chapterList = currentGroup.getChapters();
				int chapterSize = chapterList.size();
				for (int i = 0; i < chapterSize; i++) {
					Book.Chapter chapter = chapterList.get(i);

					if (titleId.equals(chapter.getId())) {
						titleName = chapter.getTitle();
						break;
					}
				}
				break;
			}
		}

		return new String[] { groupName, titleName };
	}

	/**
	 * Collects the ids of all books and of their chapters.
	 */
	private void collectFilterNames() {
		// Each book id is followed by its chapter ids: book b1 with chapters c1 and c2 gives b1,
		// c1, c2. The list is appended to without being cleared.
		for (int i = 0; i < groups.size(); i++) {
			groupNames.add(groups.get(i).getId());
			ArrayList<Book.Chapter> currentGroup = groups.get(i).getChapters();
			int gSize = currentGroup.size();
			for (int j = 0; j < gSize; j++) {
				groupNames.add(currentGroup.get(j).getId());
			}
		}
	}

	/**
	 * Removes the given annotation from the feeds data set.
	 * @param name
	 *  id of the annotation
	 */
	public void addAnnotationById(String name) {
		// A null id is ignored, as when the delete notification carried no "id".
		if(name != null){
			AnnotationRecord record = annotationProxy.findAnnotation(name);
			feedsModel.removeAnnotation(record);
		}
	}
}
