/*
 * Declares what a feeds screen offers its views: annotation menus and popups, the note and weblink
 * fragments, the feeds state and bookshelf data, and actions and voice downloads keyed by
 * annotation id.
 */
package com.tordenex.reader.feeds.proxy;

import android.view.View;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.user.Book;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.contents.FeedsContentsFragment;
import com.tordenex.reader.feeds.contents.FeedsFragment;
import com.tordenex.reader.feeds.model.FeedsState;

import java.util.ArrayList;

public interface FeedsProxyView {

	void showAnnotationMenu(AnnotationRecord annotation);
	void showAnnotationPopup(AnnotationRecord annotation, View anchor);
	FeedsFragment getNoteAdapter();
	FeedsContentsFragment getWeblinkAdapter();
	FeedsState getFeedsModel();
	ArrayList<Book> getGroups();
	ArrayList<Group> getBookshelfItems(); 
	Group getCurrentBook(); 
	void setHighlightAnchor(View hightlightAnchor);
	void downloadVoice(String annotationId);
	/**
	 * In FeedsViewMediator the same-named method turns codes 105, 106 and 107 into launch, edit
	 * and delete.
	 */
	void handleAnnotationAction(String refName, int action);
	void cancelVoiceDownload(String annotationId);
}
