/*
 * Holds one attached file of a file annotation: id, name, size, URLs, a download status and a
 * timestamp, with JSON read and write. readFrom updates only keys present, so a partial object
 * keeps other fields as they were. toJson writes only id, name, size and downloadUrl, so status,
 * sourceUrl and timestamp do not round-trip. notifyChange delivers a DataEvent to observers.
 */
package com.tordenex.reader.annotation.model;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import com.taldatra.event.DataEvent;

public class AnnotationFile extends Observable implements Serializable {
	
	private long timestamp = 0;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}


	/**
	 * Set from status rows by the controller or a downloadStatus key in readFrom. It survives
	 * reparsing because FileAnnotation reuses objects by id.
	 */
	private int downloadStatus = 0;

	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int status) {
		this.downloadStatus = status;
	}

	/**
	 * Starts every field empty or zero, so a fresh object's toJson writes no null values.
	 */
	public AnnotationFile() {
		id = "";
		name = "";
		size = 0;
		downloadUrl = "";
		sourceUrl = "";
		timestamp = 0;
		downloadStatus = 0;
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			json.put("size", size);
			json.put("downloadUrl", downloadUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public void readFrom(JSONObject container) {
		try {
			if (container.has("id")) {
				id = container.getString("id");
			}
			if (container.has("name")) {
				name = container.getString("name");
			}
			if (container.has("size")) {
				size = container.getInt("size");
			}
			if (container.has("downloadUrl")) {
				downloadUrl = container.getString("downloadUrl");
			}
			if (container.has("downloadStatus")) {
				downloadStatus = container.getInt("downloadStatus");
			}
			if (container.has("sourceUrl")) {
				sourceUrl = container.getString("sourceUrl");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String id;
	private String name;
	private int size;
	private String downloadUrl;
	private String sourceUrl;
	

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	/**
	 * setChanged must come first, because Observable notifies only when marked changed;
	 * clearChanged then resets the mark.
	 */
	public void notifyChange(String event, Object value) {
		DataEvent de = new DataEvent(event, value);
		setChanged();
		notifyObservers(de);
		clearChanged();
	}
}
