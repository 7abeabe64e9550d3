/*
 * Describes one downloadable piece of book content, loaded from a JSON entry and written back with
 * toJson, and lets observers hear of changes through notifyChange. loadFromJson reads the required
 * identity keys and gives the optional numeric and string keys defaults. It makes the download URL
 * start with a slash and, when zips are allowed, swaps an audio or video extension for zip. bookId
 * and isbn are never read from JSON; they come only from their setters but are still written by
 * toJson.
 */
package com.tordenex.main.user;

import java.io.Serializable;
import java.util.Observable;

import com.taldatra.event.DataEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadItem extends Observable implements Serializable {
	private String id;
	private String chapterId;
	private String spineId;
	private String thumb;
	private String title;
	private String topicId;
	private String type;
	private String url;
	private String downloadUrl;
	private String widgetId;
	private String widgetType;
	private String launchFile;
	private String dataUrl;
	private int downloadStatus = 0;	
	private Boolean downloadable = false;
	private int fileSize = 0;
	private int level = 0;
	private long downloadId = 0;
	private String bookId = "";
	private String isbn = "";
	/**
	 * Has no explicit default, so it is 0 unless an entry supplies startRange.
	 */
	private int startRange;
	
	public DownloadItem() {
		downloadStatus = 0;
		downloadable = false;
		fileSize = 0;
		downloadUrl = "";
		level = 0;
		downloadId = 0;
		bookId = "";
		isbn = "";
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return this.title;
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getSpineId() {
		return this.spineId;
	}

	public String getTopicId() {
		return this.topicId;
	}

	public String getChapterId() {
		return this.chapterId;
	}

	public String getUrl() {
		return this.url;
	}

	public void setIsbn(String value) {
		this.isbn = value;
	}
	
	/**
	 * The first eight keys are required. If one is missing, the JSONException is printed and every
	 * later field keeps its previous value.
	 */
	public void loadFromJson(JSONObject entry, boolean allowZip) {
		try {
			this.id = entry.getString("id");
			
	    	this.chapterId = entry.getString("chapterId");
	    	this.spineId = entry.getString("spineId");
	    	this.thumb = entry.getString("thumb");
	    	this.title = entry.getString("title"); 
	    	this.topicId = entry.getString("topicId");
	    	this.type = entry.getString("type");	    	
	    	this.url = entry.getString("url"); 
	    	
	    	if(entry.has("startRange")) {
	    		startRange = entry.getInt("startRange");
	    	}
	    	
	    	this.downloadable = entry.has("downloadable") ? entry.getBoolean("downloadable") : false;
	    	
	    	this.fileSize = entry.has("fileSize") ? entry.getInt("fileSize") : 0;
	    	
	    	this.level = entry.has("level") ? entry.getInt("level") : 0;
	    	
	    	String downloadUrl = this.getStringOrEmpty("downloadUrl", entry);
	    	
	    	// Make sure the download url starts with a slash
	    	if(downloadUrl.indexOf("/") != 0) {
	    		downloadUrl = "/" + downloadUrl;
	    	}
	    	this.widgetId = this.getStringOrEmpty("widgetId", entry);
	    	this.widgetType = this.getStringOrEmpty("widgetType", entry);
	    	// widgetType has to be read before this call, since the zip swap depends on it.
	    	this.downloadUrl = this.resolveDownloadUrl(allowZip, downloadUrl, this.widgetType);
	    	this.launchFile = this.getStringOrEmpty("launchFile", entry);
	    	this.dataUrl = this.getStringOrEmpty("data_url", entry);
	    	
	    	this.downloadStatus = entry.has("downloadStatus") ? entry.getInt("downloadStatus") : 0;
	    	
	    	// Read as an int and widened to the long field.
	    	this.downloadId = entry.has("downloadId") ? entry.getInt("downloadId") : 0L;
		} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Returns "" for an absent key, so optional string fields are not null after a full load.
	 */
	private String getStringOrEmpty(String key, JSONObject entry) throws JSONException {
		if(entry.has(key)) {
			return entry.getString(key);
		}
		return "";
	}
	
	private String resolveDownloadUrl(boolean allowZip, String downloadUrl, String widgetType) {
		if(allowZip == true) {
			// Both the extension and the widget type must match; an mp3 under another widget type
			// keeps its URL. replace changes every "mp3" in the string, so "/mp3/track.mp3"
			// becomes "/zip/track.zip".
			if(downloadUrl.contains(".mp3") && widgetType.equalsIgnoreCase("widget-audio")) {
				downloadUrl = downloadUrl.replace("mp3", "zip");
			} else if(downloadUrl.contains(".mp4") && widgetType.equalsIgnoreCase("widget-video")) {
				downloadUrl = downloadUrl.replace("mp4", "zip");
			}
		}
		return downloadUrl;
	}
	
	public String toJson() {
		JSONObject entry = new JSONObject();
		try {
			entry.put("id", id);
			entry.put("chapterId", chapterId);
			entry.put("spineId", spineId);
			entry.put("thumb", thumb);
			entry.put("title", title);
			entry.put("topicId", topicId);
			entry.put("type", type);
			entry.put("url", url);
			entry.put("downloadUrl", downloadUrl);
			entry.put("fileSize", fileSize);
			entry.put("level", level);
			entry.put("downloadable", downloadable);
			entry.put("widgetId", widgetId);
			entry.put("widgetType", widgetType);
			entry.put("launchFile", launchFile);
			entry.put("data_url", dataUrl);
			entry.put("downloadStatus", downloadStatus);
			entry.put("downloadId", downloadId);
			entry.put("isbn", isbn);
			entry.put("bookId", bookId);
			entry.put("startRange", startRange);			
		} catch (JSONException e) {
    		e.printStackTrace();
    	}
		
    	return entry.toString();
	}
	
	public int getDownloadStatus() {
		return this.downloadStatus;
	}
	
	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}
	
	public Boolean getDownloadable() {
		return downloadable;
	}
	
	public int getFileSize() {
		return fileSize;
	}
	
	public int getLevel() {
		return level;
	}
	
	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}
	
	public void setBookId(String value) {
		this.bookId = value;
	}
	
	public void notifyChange(String name, Object changes) {
		// Observable delivers nothing unless setChanged was called first; each observer receives
		// this DataEvent, carrying the given name and changes, as its argument.
		DataEvent event = new DataEvent(name, changes);

		// notify observers so they can listen to changing data
        this.setChanged();
        this.notifyObservers(event);
        this.clearChanged();
	}
}
