package com.tordenex.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Download controller that controls asset download.
 *
 */
public interface DownloadController {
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
}
