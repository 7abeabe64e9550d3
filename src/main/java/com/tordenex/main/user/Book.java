/*
 * Parses a book record and its topics from JSON into a Book that holds Chapter objects.
 * loadFromJson reads the book's own fields and spines, then builds one Chapter per topic. It
 * passes a spine array down to topics that lack one and keeps only the chapters that loaded fully.
 */
package com.tordenex.main.user;

import android.text.Html;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Serializable {
	private String id;
	private String title;
	private String url;
	private String[] spines;
	private Boolean forSample = true;
	
	/**
	 * Filled only by loadFromJson and never cleared, so loading twice appends the topics a second
	 * time.
	 */
	ArrayList<Chapter> chapters = new ArrayList<Chapter>();	

	public Boolean isForSample() {
		return forSample;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUrl() {
		return this.url;
	}

	public String[] getSpines() {
		return this.spines;
	}

	public ArrayList<Chapter> getChapters() {
		return this.chapters;
	}

	/**
	 * id, title, url and spines are required; a missing one throws JSONException, which is printed
	 * and stops the load with later fields unset. forSample starts as true, but a load that
	 * reaches it without the key sets it to false.
	 */
	public void loadFromJson(JSONObject yup) {
		try {
			this.id = yup.getString("id");
	    	// Html.fromHtml turns markup into plain text, e.g. "A &amp; B" becomes "A & B".
	    	this.title = Html.fromHtml(yup.getString("title")).toString();
	    	this.url = yup.getString("url");
	    	
	    	this.forSample = yup.has("forSample") ? yup.getBoolean("forSample") : false;
	    	
	    	JSONArray array = yup.getJSONArray("spines");		    	
	    	String[] spines = new String[array.length()];

	    	for (int n = 0; n < array.length(); n++) {
	    		spines[n] = array.getString(n);
	    	}		    	    	
	    	
	    	this.spines = spines;	    	
	    	
	    	if(yup.has("topics")){
	    		JSONArray topics = yup.getJSONArray("topics");

	        	for(int i = 0; i < topics.length(); i++) {
	        		Chapter chapter = new Chapter();
	        		JSONObject obj = topics.getJSONObject(i);
	        		
	        		// a chapter without spines takes the last spines seen
	        		if(obj.has("spines")) {
	        			array = obj.getJSONArray("spines");
	        		} else {
	        			// Writing the array into the topic lets Chapter.loadFromJson read spines
	        			// the same way for every topic; this also changes the caller's JSON
	        			// object.
	        			obj.put("spines", array);
	        		}
	        		
	        		chapter.loadFromJson(obj);
	        		// spines is set last, so it stays null when any required key failed to load
	        		if (chapter.getSpines() != null) {
	        			chapters.add(chapter);
	        		}
	        	}
	    	}	    	
		} catch (JSONException e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Non-static inner class, so each Chapter keeps a reference to its enclosing Book, and
	 * serializing a Chapter takes the Book along.
	 */
	public class Chapter implements Serializable {
		private String id;
		private String title;
		private String url;
		private String[] spines;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return this.title;
		}
		
		public String getUrl() {
			return this.url;
		}

		public String[] getSpines() {
			return this.spines;
		}

		/**
		 * Reads the same required keys as the book; a missing one ends the load before spines is
		 * assigned.
		 */
		public void loadFromJson(JSONObject yup) {
			try {
				this.id = yup.getString("id");
		    	this.title = Html.fromHtml(yup.getString("title")).toString();
		    	this.url = yup.getString("url");
		    	
		    	// spines is assigned after the loop, so an empty array gives an empty array.
		    	JSONArray array = yup.getJSONArray("spines");		    	
		    	String[] spines = new String[array.length()];

		    	for (int n = 0; n < array.length(); n++) {
		    		spines[n] = array.getString(n);
		    	}
		    	this.spines = spines;
			} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
		}		
	}
}
