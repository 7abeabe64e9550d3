/*
 * Holds one resource link inside a book and converts it from and to JSON. Every string field
 * starts as "", so toJson on a Resource that was never loaded writes empty strings and a
 * startRange of 0.
 */
package com.tordenex.main.user;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Resource implements Serializable {
	private String id = "";
	private String title = "";
	private String type = "";
	private String thumb = "";
	private String spineId = ""; 
	private String topicId = "";
	private String chapterId = "";
	private String url = "";
	
	private String dataUrl = "";
	private String widgetType = "";
	/**
	 * A missing startRange key leaves this at 0 or at its last loaded value.
	 */
	private int startRange;
	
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
			entry.put("widgetType", widgetType);
			// Written under "data_url", the same key loadFromJson reads, so the output can be
			// loaded back.
			entry.put("data_url", dataUrl);
			entry.put("startRange", startRange);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return entry.toString();
	}

	/**
	 * Every key except startRange is required, including data_url and widgetType. A missing one
	 * prints the exception and leaves that field and all later fields at their previous values.
	 */
	public void loadFromJson(JSONObject res) {
		try {
			this.id = res.getString("id");
	    	this.chapterId = res.getString("chapterId");
	    	this.spineId = res.getString("spineId");
	    	this.thumb = res.getString("thumb");
	    	this.title = res.getString("title"); 
	    	this.topicId = res.getString("topicId");
	    	this.type = res.getString("type");
	    	this.url = res.getString("url"); 	  
	    	
	    	this.dataUrl = res.getString("data_url"); 
	    	this.widgetType = res.getString("widgetType"); 
	    	
	    	if(res.has("startRange")) {
	    		this.startRange = res.getInt("startRange");
	    	}
		} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}
}
