/*
 * Callback pair for receiving a JSON array of results with its query, and completion.
 */
package com.tordenex.reader.search;

import org.json.JSONArray;

public interface SearchResultsListener {

	void onSearchResults(JSONArray results, String query);

	void onSearchDone();

}
