/*
 * Holds one search query and its results as four JSON arrays, one for each source: book text,
 * enrichments, quizzes and annotations. Setters fill the arrays, hasResults tells which are set,
 * and toJson packs them into one object with a count for each source.
 */
package com.tordenex.reader.search.results;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults implements Serializable {

	/**
	 * Transient, so Java serialization keeps only the query; after deserialization all four arrays
	 * are null and hasResults gives false for each.
	 */
	private transient JSONArray bookTexts;
	private transient JSONArray enrichments;
	private transient JSONArray quiz;
	private transient JSONArray annotations;
	private String query = "";

	/**
	 * Checks only whether the array is set, not whether it has items, so an empty JSONArray counts
	 * as results; any type other than the four known names gives false.
	 */
	public Boolean hasResults(String type) {
		Boolean status = false;
		
		if(type.equals("booktext")) {
			status = (getBookTexts() != null) ? true : false;
		} else if(type.equals("enrichments")) {
			status = (getEnrichments() != null) ? true : false;
		} else if(type.equals("quiz")) {
			status = (getQuiz() != null) ? true : false; 
		} else if(type.equals("annotations"))
		{
			status = (getAnnotations()!=null) ? true : false;
		}
		return status;
	}
	
	/**
	 * All four arrays must be set, because each one's length() is read for the totalResults
	 * counts; a JSONException from put is printed and the object built so far is returned.
	 */
	public JSONObject toJson() {
		JSONObject results = new JSONObject();
		try {
			JSONObject totalResults = new JSONObject();
			totalResults.put("booktext", bookTexts.length());
			totalResults.put("enrichments", enrichments.length());
			totalResults.put("quiz", quiz.length());
			totalResults.put("annotations",annotations.length());
			
			results.put("totalResults",totalResults);
			results.put("booktext", bookTexts);
			results.put("enrichments", enrichments);
			results.put("quiz", quiz);
			results.put("annotations",annotations);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return results;
	}

	public void setBookTexts(JSONArray bookTexts) {
		this.bookTexts = bookTexts;
	}

	public JSONArray getBookTexts() {
		return bookTexts;
	}

	public void setEnrichments(JSONArray enrichments) {
		this.enrichments = enrichments;
	}

	public JSONArray getEnrichments() {
		return enrichments;
	}

	public void setQuiz(JSONArray quiz) {
		this.quiz = quiz;
	}

	public JSONArray getQuiz() {
		return quiz;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public JSONArray getAnnotations() {
		return annotations;
	}

	public void setAnnotations(JSONArray annotations) {
		this.annotations = annotations;
	}

	
}
