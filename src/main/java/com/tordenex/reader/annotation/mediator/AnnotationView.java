/*
 * Declares what an annotation mediator offers the reader. It can look up AnnotationRecord objects
 * by id, push JSON messages, updates and deletions keyed by namespace, and load groups. It also
 * answers and clears per-chapter queries and queues or cancels asset download requests.
 */
package com.tordenex.reader.annotation.mediator;

import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.user.Book;
import com.tordenex.reader.annotation.AnnotationActivity;
import com.tordenex.reader.annotation.model.AnnotationRecord;

import java.util.ArrayList;

import org.a.a.a.b.d;
import org.json.JSONArray;
import org.json.JSONObject;

public interface AnnotationView extends d
{
	AnnotationRecord findAnnotation(String annotationId);

	void attachActivity(AnnotationActivity annotationActivity);
	public void cancelAssetDownload(String request);
	public void postMessage(String namespace, JSONObject json, String key);
	public void loadGroups(JSONObject books, JSONArray groups);
	public void updateAnnotation(String namespace, JSONObject annotations, String key);
	/**
	 * Takes the full annotation JSON.
	 */
	void deleteAnnotation2(JSONObject annotations);
	public ArrayList<Group> getAnnotationItems();
	public void clearAnnotationsFor(String chapterId);
	public boolean hasAnnotations();

	/**
	 * Returns Book entries, not AnnotationRecord objects, for the given chapter id.
	 */
	public ArrayList<Book> getAnnotationsFor(String chapterId);

	public void queueAssetDownload(String request);

	public void refresh();

}
