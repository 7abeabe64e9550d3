/*
 * Links the feeds activity to the feeds, bookshelf and annotation proxies. a() takes each proxy
 * from the facade by name, or builds one and passes it to facade.a(). It then caches the feeds
 * state and bookshelf groups and prunes stale tag filters. The clear, refresh and reload methods
 * change the feeds state and have FeedsProxy rebuild its list. Annotation actions and link
 * launches go to b() under fixed names. Incoming notifications refresh the activity's tab, update
 * or remove an annotation, or set flags on the feeds state.
 */
package com.tordenex.reader.feeds.view;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.user.Book;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.annotation.model.AnnotationController;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.model.FeedsState;
import com.tordenex.reader.feeds.proxy.FeedsProxy;

import java.util.ArrayList;

import org.a.a.a.b.e;
import org.json.JSONObject;

public class FeedsViewMediator extends org.a.a.a.c.c.a_2 implements FeedsView {
	private FeedsState feedsModel;
	private ArrayList<Book> groups;
	private ArrayList<Group> bookshelfItems;
	private Group currentBook;
	private Group selectedBook;
	private org.a.a.a.c.b.a_2 facade;
	private BookshelfPresenter libraryProxy;
	private FeedsProxy feedsProxy;
	private AnnotationController annotationProxy;
	private FeedsActivity feedsActivity;
	private com.tordenex.bookshelf.model.Book bookshelf;
	private ArrayList<String> feedTypes;
	private Activity activity;
	
	public FeedsViewMediator(Activity activity) {
		super("FeedsViewMediator", activity);
		this.activity = activity;
	}
	
	/**
	 * Method allows for external classes to access the internal method a().
	 */
	@Override
	public void a(String eventName, Object object) {
		super.a(eventName, object);
	}
	
	/**
	 * Extraction of the required proxies and data models are handled by this
	 * method.
	 */
	@Override
    public void a() {
		// Any exception in this setup is logged and dropped, so fields set after the failing step
		// keep their earlier values.
		try{
			facade = V();
			
			// Retrieve Feeds proxy
			if (!facade.h("FEEDS_PROXY")) {
				// The boolean resource is the proxy's data, which FeedsProxy casts to Boolean as
				// its showHighlights flag.
				feedsProxy = new FeedsProxy("FEEDS_PROXY", activity.getResources().getBoolean(R.bool.highlights_in_feeds));
				facade.a(feedsProxy);
			} else {
				feedsProxy = (FeedsProxy) facade.k("FEEDS_PROXY");
			}
			
			// Retrieve Library proxy
			if (!facade.h("LIBRARY_PROXY")) {
				libraryProxy = new BookshelfPresenter("LIBRARY_PROXY");
	
				facade.a(libraryProxy);
			} else {
				libraryProxy = (BookshelfPresenter) facade
						.k("LIBRARY_PROXY");
			} 
			
			if (!facade.h("ANNOTATION_PROXY")) {
				annotationProxy = new AnnotationController("ANNOTATION_PROXY");
				facade.a(annotationProxy);
			} else {
				annotationProxy = (AnnotationController) facade
							.k("ANNOTATION_PROXY");
			}
			
			feedsModel = feedsProxy.getFeedsModel();
			
			// The bookshelf is read only on the first call. groups keeps that first table of
			// contents, while bookshelfItems, currentBook and selectedBook are re-read on every
			// call.
			if(bookshelf == null){
				bookshelf = libraryProxy.getCurrentBook();
				groups = bookshelf.getTocEntries();
			}
			
			bookshelfItems = bookshelf.getPrivateGroups();
			currentBook = bookshelf.getPrimaryGroup(); 
			selectedBook = bookshelf.getSecondaryGroup(); 
			// Must follow the assignment of feedsModel. It acts only when the group-by-book and
			// sort-by-date flags are both set.
			feedsProxy.pruneFilters();
			
		}catch(Exception e){
			Log.e("JSLogs", "Something went wrong in Reader");
		}
	}
	
	/**
	 * Stores the Feeds activity and announces it to the other mediators. When
	 * the activity is set, the database instance is created for it and the
	 * feed types are initialized.
	 */
	@Override
    public void setFeedsActivity(FeedsActivity activity) {
		feedsActivity = activity;
		b("FEEDS_ACTIVITY_REF", feedsActivity);
		if(feedsActivity != null){
			// Only a non-null activity creates the database instance and feed types; initFeedTypes
			// reads feedsActivity's resources.
			OpenPageDatabase.createInstance2(feedsActivity);
			initFeedTypes();
		}
		
	}

	@Override
	public void a(String key) {
		f_2 = key;
	}
	
	/**
	 * Sends the launch (105), edit (106) or delete (107) notification for the
	 * given annotation. Other actions are ignored.
	 */
	@Override
    public void handleAnnotationAction(String eventName, int action){
		// Example: 106 with an annotation id passes that id to b() under
		// EDIT_ANNOTATION_FROM_FEEDS. A code outside 105 to 107 sends nothing.
		switch (action) {
		case 105:
			b("LAUNCH_ANNOTATION_FROM_FEEDS", eventName);
			break;
		case 106:
			b("EDIT_ANNOTATION_FROM_FEEDS", eventName);
			break;
		case 107:
			b("DELETE_ANNOTATION_FROM_FEEDS", eventName);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Handles the notifications listed in i().
	 */
	@Override
	public void a(e notification) {
	    String notificationName = notification.a();
	    if (notificationName.equals("FILTERED_ANNOTATION_LIST")) {
			if(this.feedsActivity != null){
				feedsActivity.refreshCurrentTab();
			}
	    }
	    else if (notificationName.equals("UPDATE_FEEDS_ANNOTATION_LIST")) {
			if(this.feedsActivity != null){
				AnnotationRecord item = (AnnotationRecord) notification.b();
				item.notifyChange("updateAnnotationFeeds", item);
			} else {
				// Without an activity the record is left alone and the state only gets the
				// hide-deleted flag.
				feedsModel.setHideDeletedFlag(true);
			}
		} else if (notificationName.equals("DELETE_FEEDS_ANNOTATION")) {
			if(this.feedsActivity != null){
				JSONObject item = (JSONObject) notification.b();
				String findValue = null;
				try {
					// If the payload has no id, the trace is printed and findValue stays null,
					// which addAnnotationById ignores.
					findValue = item.getString("id");
				} catch (Exception e) {
					e.printStackTrace();
				}
				feedsProxy.addAnnotationById(findValue);
			} else {
				feedsModel.setHideDeletedFlag(true);
			}
		}
	    else if (notificationName.equals("groupsUpdated")) {
			feedsModel.setGroupByBookFlag(true);
		}
	}
	
	/**
	 * The notifications this mediator is interested in.
	 */
	@Override
	public String[] i() {
		String[] notificationArray = { "FILTERED_ANNOTATION_LIST",
									"UPDATE_FEEDS_ANNOTATION_LIST", 
									"DELETE_FEEDS_ANNOTATION",
									"groupsUpdated",
			};
		return notificationArray;
	}

	@Override
	public ArrayList<Book> getGroups() {
		return groups;
	}

	
	/**
	 * Returns the private groups of the current bookshelf.
	 */
	@Override
	public ArrayList<Group> getBookshelfItems() {
		return bookshelfItems;
	}
	
	@Override
	public Group getCurrentBook() {
		return currentBook;
	};

	/**
	 * Also detaches the feeds proxy from the database observers.
	 */
	@Override
	public void j() {
		super.j();
		if(feedsProxy!= null){
			feedsProxy.registerObserver();
		}
	}
	
	private void initFeedTypes(){
		// Built once and reused. With both resource flags true it reads note, weblink, highlight,
		// hyperlink, voice; with both false, note, weblink, hyperlink.
		if(feedTypes==null){
			feedTypes = new ArrayList<String>();
			feedTypes.add("note");
			feedTypes.add("weblink");
			Resources resource = feedsActivity.getResources();
			if(resource.getBoolean(R.bool.highlights_in_feeds))
				feedTypes.add("highlight");
			feedTypes.add("hyperlink");
			if(resource.getBoolean(R.bool.voiceNoteAnnotation))
				feedTypes.add("voice");
		}
		// feedsProxy is still null if this runs before a().
		if(feedsProxy!=null)
			feedsProxy.setSelectedFilters(feedTypes);
	}
	
	@Override
	public void clearNotes() {
		// The list is cleared in place. The rebuilt list reads the tag lists only when
		// sort-by-date is set.
		feedsModel.getPinnedTags().clear();
		feedsProxy.refreshAnnotationList();
	}

	@Override
	public void clearWeblinks() {
		feedsModel.getHiddenTags().clear();
		feedsProxy.refreshAnnotationList();
	}

	@Override
	public void clearHighlights() {
		feedsModel.getSelectedTags().clear();
		feedsProxy.refreshAnnotationList();
		
	}

	@Override
	public ArrayList<String> getFeedTypes() {
		return feedTypes;
	}

	@Override
	public FeedsState getFeedsModel() {
		return feedsModel;
	}

	@Override
	public void refreshFeeds() {
		// Re-filters the annotations the proxy already holds; reloadFeeds first fetches them from
		// the annotation proxy.
		feedsProxy.refreshAnnotationList();
		
	}

	@Override
	public void reloadFeeds() {
		feedsProxy.fetchAnnotations();
	}
	
	@Override
	public void launchLinkAnnotation(AnnotationRecord record) {
		b("launchLinkAnnotation", record);
	}
}
