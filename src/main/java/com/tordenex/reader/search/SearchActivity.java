/*
 * Builds the four result tabs, sends each query to the search mediator as a notification, and
 * shows what comes back. onCreate registers the INITIALIZE_SEARCH command and then passes this
 * screen under the same name. startSearch posts "searchTextInDB" with a JSON request. The mediator
 * calls showResults from its worker thread, and a tapped result comes back through
 * setSearchParams. Tabs, TAB_TAGS and fragments share one index order: 0 book text, 1 enrichments,
 * 2 quizzes, 3 annotations. onDestroy undoes both registrations.
 */
package com.tordenex.reader.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Book;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.reader.search.fragments.AnnotationSearchFragment;
import com.tordenex.reader.search.fragments.BookTextSearchFragment;
import com.tordenex.reader.search.fragments.EnrichmentResultsFragment;
import com.tordenex.reader.search.fragments.QuizResultsFragment;
import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.results.SearchResults;
import com.tordenex.reader.search.results.SearchWorker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native search over the open book (ReaderActivity starts it for request 3). The query runs over
 * book text, enrichments, quizzes and annotations at once; each has a tab with its result
 * fragment. A tapped result ends the screen with result code 3 and the result's JSON under "data".
 */
public class SearchActivity extends BaseActivity implements SearchHost, SearchView2 {

	/**
	 * Fragment tags, indexed like tabs and fragments; addFragments finds existing fragments by
	 * them after the screen is re-created.
	 */
	private static final String[] TAB_TAGS = {"booktext", "enrichments", "quiz", "annotations"};

	private OpenPageFacade facade;
	private SearchMediator searchMediator;
	private EditText queryInput;
	private TextView[] tabs;
	private Fragment[] fragments;
	/**
	 * Index of the shown tab, 0 to 3; it is saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private int selectedTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		facade = OpenPageFacade.getInstance();
		// The command goes in before this screen is passed under the same name, so the second call
		// has a command to reach.
		facade.register("INITIALIZE_SEARCH", new SearchCommand());
		facade.register("INITIALIZE_SEARCH", this);

		queryInput = (EditText) findViewById(R.id.edt_search_query);
		queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startSearch();
					return true;
				}
				return false;
			}
		});
		Button searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});

		tabs = new TextView[]{
				(TextView) findViewById(R.id.tab_search_booktext),
				(TextView) findViewById(R.id.tab_search_enrichments),
				(TextView) findViewById(R.id.tab_search_quizzes),
				(TextView) findViewById(R.id.tab_search_annotations)};
		for (int i = 0; i < tabs.length; i++) {
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
		}

		// Fragments must exist before selectTab, which shows and hides them; a restored screen
		// reopens its last tab, and a new one opens book text.
		addFragments();
		if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt("selectedTab", 0);
		}
		selectTab(selectedTab);
	}

	/**
	 * One fragment per tab, kept under its tag so that a re-created screen reuses them.
	 */
	private void addFragments() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		fragments = new Fragment[TAB_TAGS.length];
		// A fragment the system restored after re-creation is found by its tag and kept; only
		// missing ones are made and added, so a tab never holds two.
		for (int i = 0; i < TAB_TAGS.length; i++) {
			fragments[i] = manager.findFragmentByTag(TAB_TAGS[i]);
			if (fragments[i] == null) {
				fragments[i] = newFragment(i);
				transaction.add(R.id.search_results_container, fragments[i], TAB_TAGS[i]);
			}
		}
		transaction.commit();
	}

	private Fragment newFragment(int index) {
		// The cases must follow the order of TAB_TAGS; any index other than 1 to 3, including 0,
		// gives the book text fragment.
		switch (index) {
			case 1:
				return new EnrichmentResultsFragment();
			case 2:
				return new QuizResultsFragment();
			case 3:
				return new AnnotationSearchFragment();
			default:
				return new BookTextSearchFragment();
		}
	}

	private void selectTab(int index) {
		selectedTab = index;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// For index 2 the quiz fragment is shown and the other three are hidden; the chosen tab is
		// marked selected and disabled, so tapping it again does nothing.
		for (int i = 0; i < fragments.length; i++) {
			if (i == index) {
				transaction.show(fragments[i]);
			} else {
				transaction.hide(fragments[i]);
			}
			tabs[i].setSelected(i == index);
			tabs[i].setEnabled(i != index);
		}
		transaction.commit();
	}

	/**
	 * Searches every kind at once; without a usable search database only the annotations.
	 */
	private void startSearch() {
		String query = queryInput.getText().toString().trim();
		// An empty or all-space query sends nothing and leaves the shown results as they are.
		if (query.length() == 0) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);

		// Each fragment that already has a view is told the old search is done before the new one
		// goes out; one without a view is skipped.
		for (Fragment fragment : fragments) {
			if (fragment.getView() != null) {
				((SearchResultsListener) fragment).onSearchDone();
			}
		}

		JSONObject params = new JSONObject();
		try {
			// Without a usable search database only annotations are searched. A JSONException is
			// only printed, and the mediator fills any missing key with "all", an empty query or
			// true.
			params.put("searchType", getSearchWorker().getSearchStatus() ? "all" : "annotations");
			params.put("query", query);
			params.put("matchSubstring", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		facade.sendNotification("searchTextInDB", params);
	}

	/**
	 * Called by the search mediator, from the search's worker thread, when results are ready.
	 */
	public void showResults(final SearchResults results) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Results that arrive after the screen began to finish are dropped rather than
				// handed to its fragments.
				if (isFinishing()) {
					return;
				}
				String query = results.getQuery();
				// Each kind goes to the fragment at its tab index.
				showResults(fragments[0], results.getBookTexts(), query);
				showResults(fragments[1], results.getEnrichments(), query);
				showResults(fragments[2], results.getQuiz(), query);
				showResults(fragments[3], results.getAnnotations(), query);
			}
		});
	}

	/**
	 * A kind that was not searched (null) shows that nothing was found.
	 */
	private void showResults(Fragment fragment, JSONArray array, String query) {
		// A fragment with no view yet does not receive these results.
		if (fragment.getView() != null) {
			((SearchResultsListener) fragment).onSearchResults(array, query);
		}
	}

	private SearchWorker getSearchWorker() {
		return (SearchWorker) facade.getProxy("SEARCH_PROXY");
	}

	@Override
	public void onProxyReady(org.a.a.a.b.d proxy) {
		// Kept so that onDestroy can remove it by its name.
		searchMediator = (SearchMediator) proxy;
	}

	@Override
	public void setSearchParams(JSONObject searchParams) {
		// The page shows the picked result's query: the old one is cleared and this one set.
		if (ReaderBridge.getInstance() != null) {
			ReaderBridge.getInstance().updateSearchTerm(getSearchWorker().getResults().getQuery());
		}
		Intent data = new Intent();
		data.putExtra("data", searchParams.toString());
		setResult(3, data);
		finish();
	}

	/**
	 * The table of contents of the open book, which the fragments group results by.
	 */
	@Override
	public ArrayList<Book> getResults() {
		// The current book of LIBRARY_PROXY is read on each call, so the contents follow whichever
		// book is open.
		BookshelfPresenter libraryProxy = (BookshelfPresenter) facade.getProxy("LIBRARY_PROXY");
		return libraryProxy.getCurrentBook().getTocEntries();
	}

	@Override
	public SearchResults getResultsListener() {
		return getSearchWorker().getResults();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back under the same key in onCreate.
		outState.putInt("selectedTab", selectedTab);
	}

	@Override
	protected void onDestroy() {
		// The command is removed so the next search screen registers its own; the mediator is
		// removed only if onProxyReady handed one over.
		facade.removeInitializer("INITIALIZE_SEARCH");
		if (searchMediator != null) {
			facade.removeMediator(searchMediator.W());
		}
		searchMediator = null;
		super.onDestroy();
	}
}
