package com.tordenex.reader.feeds.view;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.user.Book;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.model.FeedsState;

import java.util.ArrayList;

import org.a.a.a.b.d;

/**
 * Feeds operations on top of d. In FeedsViewMediator, handleAnnotationAction maps 105 to launch,
 * 106 to edit and 107 to delete, and ignores other codes. The clear methods empty tag filters,
 * which change the list only while the sort-by-date flag of the feeds state is set.
 */
public interface FeedsView extends d { 
	
	/**
	 * Sets the Feeds activity and announces it to the other mediators.
	 */
	void setFeedsActivity(FeedsActivity activity);
	
	/**
	 * Sends the launch, edit or delete notification for an annotation,
	 * chosen by the action code.
	 */
	void handleAnnotationAction(String eventName, int annotation);
	
	/**
	 * Fetches the current set of books, each holding its chapters.
	 */
	ArrayList<Book> getGroups();
	
	/**
	 * Returns the private groups of the current bookshelf.
	 */
	ArrayList<Group> getBookshelfItems();
	
	/**
	 * Returns the primary group of the current bookshelf.
	 */
	Group getCurrentBook();
	
	/**
	 * Clears the pinned tag filter and refreshes the feeds.
	 */
	void clearNotes();
	
	/**
	 * Clears the hidden tag filter and refreshes the feeds.
	 */
	void clearWeblinks();
	
	/**
	 * Clears the selected tag filter and refreshes the feeds.
	 */
	void clearHighlights();
	
	/**
	 * Returns available feeds types
	 */
	public ArrayList<String> getFeedTypes();
	
	/**
	 * Return current feeds state
	 */
	public FeedsState getFeedsModel();
	
	/**
	 * Re-applies the filters to the annotation list.
	 */
	void refreshFeeds();
	
	/**
	 * Reloads the annotations from the annotation proxy.
	 */
	void reloadFeeds();
	
	/**
	 * Requests launching the given link annotation.
	 */
	public void launchLinkAnnotation(AnnotationRecord annotation);

	
}
