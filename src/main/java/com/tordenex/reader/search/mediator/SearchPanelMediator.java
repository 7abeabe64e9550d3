package com.tordenex.reader.search.mediator;

import android.app.Activity;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.search.SearchDatabase;
import com.tordenex.reader.search.SearchHost;
import com.tordenex.reader.search.results.SearchResults;
import com.tordenex.reader.search.results.SearchWorker;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import org.a.a.a.b.e;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "SearchViewMediator": runs the searches asked for with "searchTextInDB" (a JSON object with
 * searchType, query and matchSubstring; from the reader page through ReaderViewMediator, or from
 * SearchActivity) on the SEARCH_PROXY worker, and hands the results of each
 * "HANDLE_SEARCH_RESULTS" to SearchActivity, or to the reader page as "searchResultsFetched".
 */
public class SearchPanelMediator extends org.a.a.a.c.c.a_2 implements SearchMediator {

	private Activity activity;
	private SearchWorker searchWorker;

	public SearchPanelMediator(Activity activity) {
		super("SearchViewMediator", activity);
	}

	@Override
	protected void a(String name, Object view) {
		super.a(name, view);
		activity = (Activity) view;
	}

	@Override
	public void a(SearchHost host) {
		a(W(), host);
	}

	/**
	 * Opens the current book's search database and registers the SEARCH_PROXY worker over it
	 * (excerpts keep up to 40 characters either side of a match), unless the worker is already
	 * there.
	 */
	@Override
	public void a() {
		org.a.a.a.c.b.a_2 facade = V();
		if (!facade.h("SEARCH_PROXY")) {
			Book book = ((BookshelfPresenter) facade.k("LIBRARY_PROXY")).getCurrentBook();
			String password = "";
			String key = book.getEncryptionKey();
			if (book.isSearchDbEncrypted() && key != null && !key.equals("")) {
				password = AppUtils.decodeXorBase64(key, Constants.keyBytes);
			}
			SearchDatabase.initialize(activity.getApplicationContext(),
					StoragePaths.getInstance().getDatabasePath(book.getIsbn()), password);
			SearchWorker worker = new SearchWorker("SEARCH_PROXY");
			worker.setExcerptRange(40, 40);
			facade.a(worker);
		}
		searchWorker = (SearchWorker) facade.k("SEARCH_PROXY");
	}

	@Override
	public String[] i() {
		return new String[]{"searchTextInDB", "HANDLE_SEARCH_RESULTS"};
	}

	@Override
	public void a(e note) {
		String name = note.a();
		if (name.equals("searchTextInDB")) {
			JSONObject params = (JSONObject) note.b();
			if (params != null) {
				searchWorker.search(params.optString("searchType", "all"), params.optString("query", ""),
						params.optBoolean("matchSubstring", true));
			}
		} else if (name.equals("HANDLE_SEARCH_RESULTS")) {
			if (activity instanceof SearchActivity) {
				((SearchActivity) activity).showResults(searchWorker.getResults());
			} else {
				sendResultsToPage((String) note.b());
			}
		}
	}

	/**
	 * The categories that were searched go under their SearchResults keys; the others are left
	 * out.
	 */
	private void sendResultsToPage(String searchType) {
		ReaderBridge bridge = ReaderBridge.getInstance();
		if (bridge == null) {
			return;
		}
		SearchResults results = searchWorker.getResults();
		JSONObject json = new JSONObject();
		try {
			json.put("searchType", searchType);
			json.put("query", results.getQuery());
			json.put("booktext", results.getBookTexts());
			json.put("enrichments", results.getEnrichments());
			json.put("quiz", results.getQuiz());
			json.put("annotations", results.getAnnotations());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bridge.notifyJSObservers("searchResultsFetched", json.toString());
	}

	@Override
	public void j() {
		super.j();
		activity = null;
		searchWorker = null;
	}
}
