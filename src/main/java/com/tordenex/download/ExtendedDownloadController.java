package com.tordenex.download;

import android.content.Context;

import com.tordenex.main.user.BookshelfPresenter;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Extended download controller that controls images and file download as well.
 *
 */
public interface ExtendedDownloadController {
	/**
	 * Initialize download controller
	 */
	public void init();
	
	/**
	 * set context of the parent window
	 * @param context
	 */
	public void setContext(Context context);
	
	/**
	 * Add pending downloads to download manager
	 */
	public void setPendingDownloads(ArrayList<JSONObject> list);
	
	/**
	 * add download to download manager
	 */
	public void addDownload(String data);
	
	/**
	 * cancel download from download manager
	 */
	public void cancelDownload(String data);
	
	/**
	 * pause download from download manager
	 */
	public void pauseDownload(String data);
	
	/**
	 * delete downloaded file from download manager
	 */
	public void deleteDownload(String data);
	
	/**
	 * add an observer to the set of observers 
	 * for this object, provided that it is not
	 * the same as some observer already in the set.
	 * @param o the observer to be added.
	 */
	public void addObserver(Observer o);
	
	/**
	 * clears the observer list so that this object
	 * no longer has any observers.
	 */
	public void deleteObservers();
	
	/**
	 * report error back to server
	 */
	public void reportError(String message);

	/**
	 * report book shelf data to download controller.
	 */
	void setBookData(BookshelfPresenter dataHandler);
	
	/***
	 * update download status in database
	 * @param annotationId the annotation id
	 * @param status the status value
	 */
	void updateDownloadStatus(String annotationId, String status);
}
