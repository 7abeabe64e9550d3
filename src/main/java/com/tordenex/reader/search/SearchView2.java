/*
 * Contract for a search view: takes JSON search parameters and exposes the found books and its
 * SearchResults listener.
 */
package com.tordenex.reader.search;

import com.tordenex.main.user.Book;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;

import org.json.JSONObject;

public interface SearchView2 {

	void setSearchParams(JSONObject searchParams);

    ArrayList<Book> getResults();

	SearchResults getResultsListener();
}
