/*
 * Shows a book's annotations as an expandable list, with one group per chapter-and-topic key, and
 * keeps it in step with the feeds model. onCreateView takes the model, book list and bookshelf
 * from the host activity and starts loadAnnotations. That task filters the model's annotations
 * against each book's chapters in the background, then groups, sorts and shows them on the UI
 * thread. Observer events from the model or from single annotations remove, re-filter or fully
 * reload entries. The group maps in groups are shared with the adapter, so each change is pushed
 * to it with setGroups and notifyDataSetChanged.
 */
package com.tordenex.reader.feeds.contents;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppState;
import com.tordenex.main.user.Book;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.adapter.FeedsContentsAdapter;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.reader.feeds.proxy.FeedsProxyView;
import com.tordenex.reader.feeds.proxy.Registrable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedsContentsFragment extends Fragment implements Registrable, Observer {

	/**
	 * Host activity seen through its proxy interface; it supplies the data and receives every
	 * annotation action.
	 */
	private FeedsProxyView controller;
	/**
	 * Displayed groups; each map holds chapterPlusTopicId, isAnnotationReadOnly, topicName,
	 * chapName and a feedsItem list of AnnotationRecord.
	 */
	private ArrayList<HashMap<String, Object>> groups;
	private ExpandableListView feedsList;
	FeedsContentsAdapter adapter;
	private TextView expandAllView, collapseAllView, noFeedsView;

	private String lastFilter = "", searchText = "";
	/**
	 * Number of groups the list currently reports as expanded; the expand and collapse listeners
	 * use it to choose the button state.
	 */
	private int expandedCount = 0;
	FeedsState annotationRepository;
	private ChangeNotifier changeNotifier;
	/**
	 * allAnnotations is the model's full list; filteredAnnotations keeps only those matched to a
	 * book or chapter of the current book list.
	 */
	ArrayList<AnnotationRecord> allAnnotations, filteredAnnotations;
	/**
	 * chapterKeys records each group key already created during rebuildGroups, so every key gets a
	 * single group.
	 */
	ArrayList<String> chapterKeys, spineIds;
	private String sortKey = "", filterKey = "";
	/**
	 * Books from the controller, each with its own spines and chapters; matchAnnotationsToChapters
	 * walks them.
	 */
	private ArrayList<Book> chapters;
	/**
	 * Bookshelf groups, used to decide read-only state and passed to the adapter.
	 */
	private ArrayList<Group> books;
	private String bookId = "";
	
	// Activity
	private FeedsActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every lookup below needs the activity field, which onAttach has already set by the time
		// onCreateView runs.
		changeNotifier = new ChangeNotifier();
		View v = inflater.inflate(R.layout.fragment_feeds_contents, container,
				false);

		bindViews(v);

		// Any failure here is only printed, so the view is still returned, but the fields after
		// the failing call stay null.
		try {
			setController((FeedsProxyView) getActivity());
			annotationRepository = controller.getFeedsModel();
			chapters = controller.getGroups();

			// Registers before the first load, so an updatedData event from the model triggers a
			// reload through update.
			annotationRepository.addObserver(this);
			groups = new ArrayList<HashMap<String, Object>>();
			spineIds = new ArrayList<String>();
			chapterKeys = new ArrayList<String>();
			books = controller.getBookshelfItems();
			bookId = controller.getCurrentBook().getId();
			registerObserver();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	private void sortAnnotations(ArrayList<AnnotationRecord> annotations) {
		try {
			// The comparator orders by spine position when both records have one, and otherwise by
			// start offset; an exception is printed and leaves the list as it was.
			Collections.sort(annotations, new Comparator() {

				@Override
				public int compare(Object arg0, Object arg1) {
					return compareAnnotations((AnnotationRecord) arg0, (AnnotationRecord) arg1);
				}

				public int compareAnnotations(AnnotationRecord anno1, AnnotationRecord anno2) {
					int offset1 = anno1.getStartRange();
					int offset2 = anno2.getStartRange();
					int i1 = anno1.getPosition();
					int i2 = anno2.getPosition();
					// A position of -1 on either side skips the position test. For example,
					// positions 3 and 1 give 1, while positions 2 and 2 with starts 40 and 10 give
					// 30, so the second record sorts first.
					if (i1 != -1 && i2 != -1) {
						if (i1 > i2)
							return 1;
						if (i1 < i2)
							return -1;
					}
					return offset1 - offset2;
				}
				
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the annotation's position to the index of the spine ref that names its spine. With refs
	 * ["a", {"spineId":"b"}] and spine id "b", the position becomes 1. The loop does not stop, so
	 * the last match wins, and with no match the position stays unchanged.
	 */
	private void assignSpineIndices(AnnotationRecord anno, String[] annoSpineRefs) {
		String orgStore = anno.getSpineId();
		for (int i = 0; i < annoSpineRefs.length; i++) {
			//extract the spineId string:
			String spId = "";
			try {
				JSONObject obj = new JSONObject(annoSpineRefs[i]);
				spId = obj.getString("spineId");
			} catch (JSONException e) {
				// A ref that is not a JSON object is taken as the spine id itself.
				spId = annoSpineRefs[i];
			}
			if (orgStore.equals(spId) ) {
				anno.setPosition(i);
			}
		}
	}

	private void bindViews(View v) {
		// The expand-all and collapse-all labels live in the activity's layout, not in this
		// fragment's view.
		expandAllView = (TextView) activity
				.findViewById(R.id.txt_expand_all);

		collapseAllView = (TextView) activity
				.findViewById(R.id.txt_collapse_all);

		feedsList = (ExpandableListView) v
				.findViewById(R.id.content_feeds);

		noFeedsView = (TextView) v
				.findViewById(R.id.txtNoFeedsFound);

		// These listeners keep expandedCount and the button state current whenever a group opens
		// or closes.
		feedsList.setOnGroupExpandListener(groupExpandListener);
		feedsList.setOnGroupCollapseListener(groupCollapseListener);
	}

	@Override
	public void registerObserver() {
		loadAnnotations();
	}

	private void loadAnnotations() {
		// The task shows a progress dialog, filters the annotations off the UI thread, then
		// rebuilds and shows the groups.
		AsyncTask<Void, Void, Void> loadAnnotations = new AsyncTask<Void, Void, Void>() {
			ProgressDialog progressDialog = null;

			@Override
			protected Void doInBackground(Void... params) {

				allAnnotations = annotationRepository.getAnnotations();
				// When the model returns null, filteredAnnotations keeps its earlier value, which
				// is still null on the first load; rebuildGroups counts null as zero.
				if (allAnnotations != null) {
					filteredAnnotations = new ArrayList<AnnotationRecord>();
					matchAnnotationsToChapters();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Groups are rebuilt here rather than in doInBackground because groups is
						// shared with the adapter, which the UI thread reads.
						rebuildGroups();

						if (progressDialog != null
								&& progressDialog.isShowing())
							progressDialog.dismiss();

						if (groups.size() == 0) {
							noFeedsView.setVisibility(View.VISIBLE);
							feedsList.setVisibility(View.GONE);
							activity.setExpandCollapseVisibility(View.GONE);
						} else {
							activity.setExpandCollapseVisibility(View.VISIBLE);
							noFeedsView.setVisibility(View.GONE);
							feedsList.setVisibility(View.VISIBLE);
							// The first load creates the adapter; later loads hand the new groups
							// to the existing one.
							if (adapter == null){
								createAdapter();
								feedsList.setAdapter(adapter);
							}else{
								adapter.setGroups(groups);
								adapter.setBookshelfItems(books);
								adapter.notifyDataSetChanged();
							}	
							// Opening groups here calls groupExpandListener for each one, which
							// moves expandedCount and the button state.
							expandNonEmptyGroups();
						}
					}
				});
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// display progress dialog.
				try {
					progressDialog = new ProgressDialog(activity);
					// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses
					// it.
					progressDialog.setCancelable(false);
					progressDialog
							.setMessage("Loading...");
					progressDialog.show();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		loadAnnotations.execute();
	}

	private void matchAnnotationsToChapters() {
		// For each book, annotations with an empty topic id are matched against the book's spines
		// first, then annotations for each of its chapters against that chapter's spines.
		for (int i = 0; i < chapters.size(); i++) {

			String bookKey = chapters.get(i).getId();
			attachUnscopedAnnotations(bookKey, chapters.get(i).getSpines());
			ArrayList<Book.Chapter> chaps = chapters.get(i).getChapters();
			if (chaps.size() > 0) {
				for (int j = 0; j < chaps.size(); j++) {
					String chapKey = chaps.get(j).getId();
					String[] annoSpineRefs = chaps.get(j)
							.getSpines();
					// The book id fills the chapterId parameter and the chapter id fills topicKey.
					attachAnnotations(bookKey, chapKey, annoSpineRefs);
				}
			}

		}
	}

	/**
	 * Adds every annotation whose chapter id equals chapterId and whose topic key equals topicKey,
	 * and sets its spine position. An empty topicKey matches only annotations whose own topic key
	 * is empty.
	 */
	private void attachAnnotations(String chapterId, String topicKey,
			String[] annoSpineRefs) {
		for (int i = 0; i < allAnnotations.size(); i++) {
			AnnotationRecord anno = allAnnotations.get(i);

			if (topicKey.equals("")
					&& anno.getChapterId().equals(chapterId)
					&& anno.getTopicKey().equals("")) {
				filteredAnnotations.add(anno);
				assignSpineIndices(anno, annoSpineRefs);
			} else if (!topicKey.equals("")
					&& anno.getChapterId().equals(chapterId)
					&& anno.getTopicKey().equals(topicKey)) {
				filteredAnnotations.add(anno);
				assignSpineIndices(anno, annoSpineRefs);
			}
		}
	}

	/**
	 * Adds annotations of this book whose topic id is empty; the null checks skip records that
	 * lack a chapter or topic id.
	 */
	private void attachUnscopedAnnotations(String chapterId,
			String[] annoSpineRefs) {
		for (int i = 0; i < allAnnotations.size(); i++) {
			AnnotationRecord anno = allAnnotations.get(i);
			String chapId = anno.getChapterId();
			String topicId = anno.getTopicId();
			if (chapId != null && chapId.equals(chapterId) && topicId != null
					&& topicId.equals("")) {
				assignSpineIndices(anno, annoSpineRefs);
				filteredAnnotations.add(anno);
			}
		}

	}

	private void createAdapter() {
		String bookId = controller.getCurrentBook().getId();
		// The anonymous adapter subclass forwards each list action to the controller, using the
		// action codes 105, 106 and 107 as given.
		adapter = new FeedsContentsAdapter(getActivity(),
				groups, books, bookId) {
			@Override
			public void jumpToAnnotation(AnnotationRecord anno) {
				controller.handleAnnotationAction(anno.getId(), 105);
			}

			@Override
			public void editAnnotation(AnnotationRecord anno) {
				// Both observers are added before the edit opens, so later change events on the
				// record reach this fragment and the note adapter; update removes this fragment
				// again on updateAnnotationFeeds.
				anno.addObserver(FeedsContentsFragment.this);
				anno.addObserver(controller.getNoteAdapter());
				String anchor = buildAnchorJson(anno, true, null);
				controller.handleAnnotationAction(anchor, 106);
			}

			@Override
			public void pickHighlightColor(AnnotationRecord anno, View view) {
				anno.addObserver(FeedsContentsFragment.this);
				anno.addObserver(controller.getNoteAdapter());
				String anchor = buildAnchorJson(anno, true, view);
				// The tapped view goes to the controller as well as into the anchor, where its
				// screen position becomes the offset.
				controller.setHighlightAnchor(view);							
				controller.handleAnnotationAction(anchor, 106);
			}

			@Override
			public void deleteAnnotation(String id) {
				try {
					// Deletion sends only the id, as {"id": ...}.
					JSONObject o = new JSONObject();
					o.put("id", id);
					String anchor = o.toString();
					controller.handleAnnotationAction(anchor, 107);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void shareAnnotation(AnnotationRecord anno, View view) {
				controller.showAnnotationPopup(anno, view);
				anno.addObserver(FeedsContentsFragment.this);
				anno.addObserver(controller.getNoteAdapter());

			}

			@Override
			public void openDetails(AnnotationRecord anno) {
				controller.showAnnotationMenu(anno);
				

			}

			@Override
			public void downloadVoice(String note) {
				controller.downloadVoice(note);				
			}

			@Override
			public void showProgress(String id) {
				controller.cancelVoiceDownload(id);
			}
		};
	}

	// Builds the JSON anchor that opens the given annotation.
	private String buildAnchorJson(AnnotationRecord annotation,
			boolean openInEdit, View view) {
		// Produces JSON with keys offset, openInEdit, launchedFromPage (always false) and
		// annotations, an array holding just this annotation's id.
		JSONObject offset = new JSONObject();
		JSONArray annotations = new JSONArray();
		try {
			int aX = annotation.getStartRange();
			int aY = annotation.getEndRange();
			// A view's on-screen location replaces the text range. A view at (120, 480) gives
			// offset {"x":120,"y":480}; without a view the offset holds the start and end range.
			if( view!=null){
				int[] location = new int[2];
				view.getLocationOnScreen(location);				
				aX = location[0];
				aY = location[1];
			}
			offset.put("x", aX);
			offset.put("y", aY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		annotations.put(annotation.getId());
		JSONObject anchorTemplate = new JSONObject();
		try {
			anchorTemplate.put("offset", offset);
			anchorTemplate.put("openInEdit", openInEdit);
			anchorTemplate.put("launchedFromPage", false);
			anchorTemplate.put("annotations", annotations);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return anchorTemplate.toString();
	}

	/**
	 * Rebuilds every group from filteredAnnotations; groups appear in the order their key is first
	 * seen.
	 */
	private void rebuildGroups() {

		if (groups != null)
			groups.clear();
		if (chapterKeys != null)
			chapterKeys.clear();

		int numFilterNotes = filteredAnnotations == null ? 0 : filteredAnnotations.size();

		for (int j = 0; j < numFilterNotes; j++) {
			String curKey = "";
			try {
				// The key is chapter id followed by topic id. If that throws, the key stays empty,
				// so all such records share one group.
				curKey = filteredAnnotations.get(j).getChapterId()
						.concat(filteredAnnotations.get(j).getTopicId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Create a group the first time its chapter/topic key is seen.
			if (chapterKeys.contains(curKey) == false) {
				chapterKeys.add(curKey);
				HashMap<String, Object> groupCurrent = new HashMap<String, Object>();
				groupCurrent.put("chapterPlusTopicId", curKey);
				// Read-only state, topicName and chapName are taken from the first record seen for
				// the key.
				groupCurrent
						.put("isAnnotationReadOnly", isReadOnly(filteredAnnotations.get(j)));
				groupCurrent.put("topicName", filteredAnnotations.get(
						j).getNote());
				groupCurrent.put("chapName", filteredAnnotations.get(
						j).getSyncToken());
				// This will contain the associated records for this
				// group.
				ArrayList<AnnotationRecord> keysFeedsItem = new ArrayList<AnnotationRecord>();
				groupCurrent.put("feedsItem", keysFeedsItem);
				groups.add(groupCurrent);
			}
			addToGroup(curKey, filteredAnnotations.get(j));
		}

	}

	/**
	 * Appends the record to the first group with this key and re-sorts that group's whole list
	 * after each add.
	 */
	private void addToGroup(String key, AnnotationRecord record) {
		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, Object> group = groups.get(i);
			if (key.equals(group.get("chapterPlusTopicId"))) {
				ArrayList<AnnotationRecord> children = (ArrayList<AnnotationRecord>) group
						.get("feedsItem");
				children.add(record);
				sortAnnotations(children);
				break;
			}
		}

	}

	/**
	 * Collapsed state: only expand-all is enabled and highlighted.
	 */
	private void updateButtonsCollapsed() {
		expandAllView.setEnabled(true);
		collapseAllView.setEnabled(false);
		expandAllView.setTextColor(getResources().getColor(
				R.color.overlay_dot_focus));
		collapseAllView.setTextColor(getResources().getColor(
				R.color.settingDialogText));
	}

	/**
	 * Expanded state: only collapse-all is enabled and highlighted.
	 */
	private void updateButtonsExpanded() {
		expandAllView.setEnabled(false);
		collapseAllView.setEnabled(true);
		expandAllView.setTextColor(getResources().getColor(
				R.color.settingDialogText));
		collapseAllView.setTextColor(getResources().getColor(
				R.color.overlay_dot_focus));
	}

	/**
	 * Mixed state: both controls are enabled and highlighted.
	 */
	private void updateButtonsMixed() {
		expandAllView.setEnabled(true);
		collapseAllView.setEnabled(true);
		expandAllView.setTextColor(getResources().getColor(
				R.color.overlay_dot_focus));
		collapseAllView.setTextColor(getResources().getColor(
				R.color.overlay_dot_focus));
	}

	/**
	 * Opens every group that has children; it does nothing before the adapter exists.
	 */
	public void expandNonEmptyGroups() {
		if (adapter != null) {
			int numGroups = adapter.getGroupCount();
			for (int i = 0; i < numGroups; i++) {
				if (adapter.getChildrenCount(i) > 0) {
					feedsList.expandGroup(i);
				}
			}
		}
	}

	// Handles the expand / collapse controls.
	View.OnClickListener expandCollapseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			// A collapse id closes all groups, an expand id opens all of them once the adapter
			// exists, and any other id is ignored.
			if (id != R.id.txt_collapse) {
				if (id == R.id.txt_expand && adapter != null) {
					int numGroups = adapter.getGroupCount();
					for (int i = 0; i < numGroups; i++) {
						feedsList.expandGroup(i);
					}
				}
			} else
				collapseAllGroups();
		}
	};
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() { 
		
		@Override
		public void onGroupCollapse(int groupPosition) {
			// The count never drops below zero; at zero the controls show the collapsed state.
			if (expandedCount > 0) {
				expandedCount--;
				if (expandedCount == 0) {
					updateButtonsCollapsed();
				} else
					updateButtonsMixed();
			} else
				updateButtonsCollapsed();
		}
	};
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			// The count stops at the group count. With three groups, opening the second makes it 2
			// and gives the mixed state, and opening the third makes it 3 and gives the expanded
			// state.
			int numGroups = adapter.getGroupCount();
			if (expandedCount < numGroups) {
				expandedCount++;
				if (expandedCount == numGroups) {
					updateButtonsExpanded();
				} else
					updateButtonsMixed();
			} else
				updateButtonsExpanded();
		}
	};

	
	public void collapseAllGroups() {
		if (adapter != null) {
			int numGroups = adapter.getGroupCount();
			for (int i = 0; i < numGroups; i++) {
				feedsList.collapseGroup(i);
			}
		}
	}

	public void setController(FeedsProxyView controller) {
		this.controller = controller;

	}

	@Override
	public void update(Observable observable, final Object data) {
		// Events come from the feeds model and from annotation records this fragment observes;
		// only three event types are handled.
		DataEvent event = (DataEvent) data;
		String type = event.type;
		
		if (type.equals("deleteAnnotation")) {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean flag = false;
					AnnotationRecord annotation = (AnnotationRecord) event.data;
					String key = annotation.getChapterId().concat(annotation.getTopicId());

					HashMap<String, Object> deleteGroup = null;

					// The deleted record is removed from the group with its key, and a group left
					// empty is dropped after the loop.
					for (int i = 0; i < groups.size(); i++) {
						HashMap<String, Object> group = groups.get(i);
						if (group.get("chapterPlusTopicId").equals(key)) {
							ArrayList<AnnotationRecord> children = (ArrayList<AnnotationRecord>) group
									.get("feedsItem");
							if(children.contains(annotation))
								children.remove(annotation);
							if (children.size() < 1) {
								deleteGroup = group;
								flag = true;
							}
						}
					}

					if(flag)
					groups.remove(deleteGroup);
					updateEmptyState();
					adapter.setGroups(groups);
					adapter.notifyDataSetChanged();
				}
			});

		} else if (type.equals("updateAnnotationFeeds")) {
			AnnotationRecord annotation = (AnnotationRecord) event.data;
			// This observer was added by an adapter action; removing it here means one edit leads
			// to one re-filter.
			annotation.deleteObserver(this);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					pruneGroupAnnotations(annotation);
					adapter.setGroups(groups);
					adapter.notifyDataSetChanged();
				}
			});
		}else if(type.equals("updatedData")){
			// A full reload replaces the groups built earlier.
			loadAnnotations();
		}
	}

	/**
	 * Applies the model's selected tags to a group. With no selected tags nothing is removed. A
	 * record with fewer than two group entries is removed and the scan stops. Otherwise a record
	 * is removed at the first selected tag it lacks: with tags ["x","y"] and groups ["x","z"], "y"
	 * is missing, so it goes.
	 */
	private void pruneUnmatchedAnnotations(
			ArrayList<AnnotationRecord> children) {

		for (int i = 0; i < children.size(); i++) {
			AnnotationRecord tag = children.get(i);
			ArrayList<String> selectedTags = annotationRepository
					.getSelectedTags();
			int numTags = selectedTags.size(), numSelectedTags = 0;
			if (numTags > 0) {
				if (tag.getGroups().length() < 2) {
					children.remove(tag);
					break;
				} else
					numSelectedTags = tag.getGroups().length();
				// is this tag selected? if not remove the annotation and break.
				for (int j = 0; j < numTags; j++) {
					boolean foundTag = false;
					for (int k = 0; k < numSelectedTags; k++) {
						try {
							if (selectedTags.get(j).equals(
									tag.getGroups().get(k))) {
								foundTag = true;
								break;
							}
						} catch (JSONException e) {
							 e.printStackTrace();
						}
					}
					if (foundTag == false) {
						children.remove(tag);
						break;
					}
				}
			}
		}
	}

	/**
	 * Only the group whose key matches the record's chapter and topic ids is pruned.
	 */
	private void pruneGroupAnnotations(AnnotationRecord anno) {
		// for each group loop through all its annotations
		String key = anno.getChapterId().concat(anno.getTopicId());
		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, Object> group = groups.get(i);
			// the group that this tag belong to
			if (group.get("chapterPlusTopicId").equals(key)) {
				ArrayList<AnnotationRecord> children = (ArrayList<AnnotationRecord>) group
						.get("feedsItem");
				if (!children.isEmpty() && children != null
						&& children.size() > 0)
					pruneUnmatchedAnnotations(children);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The adapter exists only if a load found at least one group.
		if(adapter!=null)
		adapter.destroy();
		super.onDestroy();
	}
	
	/**
	 * Makes Observable's protected setChanged and clearChanged public, so code outside this
	 * subclass can mark a change.
	 */
	class ChangeNotifier extends Observable {

		@Override
		public void setChanged() {
			super.setChanged();
		}

		@Override
		public void clearChanged() {
			super.clearChanged();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a FeedsActivity; any other host makes this cast throw.
		this.activity = (FeedsActivity) activity;
	}
	
	
	/**
	 * A record is read-only only when its owner differs from AppState.lastBookId and
	 * matchesCurrentBook finds no match in its groups.
	 */
	public boolean isReadOnly(AnnotationRecord anno){
		if(!anno.getOwner().equals(AppState.lastBookId) && !matchesCurrentBook(anno.getGroups()))
			return true;
		else 
			return false;
	}
	
	// check if the current book is part of the notes groups
		private Boolean matchesCurrentBook(JSONArray groups) {
			// First checks the record's groups for the current book id.
			Boolean isReadOnly = false;
			// check for the current book id
			isReadOnly = containsValue(groups, bookId);
			
			if(isReadOnly)
				return isReadOnly;
			
			// Otherwise finds the first bookshelf group with an owner whose id equals
			// AppState.lastBookId, and checks the record's groups for that group's id. For
			// example, if such a group has id "g1" and the record's groups contain "g1", the
			// result is true. If no group matches, the result is false.
			for(int i=0; i<books.size(); i++){
				Group group = books.get(i);
				JSONArray owners = group.getOwners();
				for(int x=0; x<owners.length(); x++)
					try {
						if(owners.getJSONObject(x).getString("id").equals(AppState.lastBookId)){
							return containsValue(groups, group.getId());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			}
			
			return isReadOnly;
		}
		
		//Check if the JsonArray contains the value passed
		private Boolean containsValue(JSONArray groups, String bookId){
			// Compares each array entry as a string and stops at the first match.
			Boolean contain = false;
			String groupId = "";
			for(int i=0; i<groups.length(); i++){
				try {
					// On a parse failure, groupId keeps the previous entry's value.
					groupId = groups.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(groupId.equals(bookId)){
					contain = true;
					break;
				}
			}
			
			return contain;
		}
		
		//after deleting show the no content view if there are no annotations available
		private void  updateEmptyState(){
			// Same visibility switch as in loadAnnotations, used after a deletion.
			if (groups.size() == 0) {
				noFeedsView.setVisibility(View.VISIBLE);
				feedsList.setVisibility(View.GONE);
				activity.setExpandCollapseVisibility(View.GONE);
			} else {
				activity.setExpandCollapseVisibility(View.VISIBLE);
				noFeedsView.setVisibility(View.GONE);
				feedsList.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * True when at least one group is shown.
		 */
		public boolean hasFeeds() {
			if(groups.size() > 0 )
			return true;
			else 
			return false;
		}

}
