/*
 * Exercises the reader's search from end to end. search() opens the search screen from the
 * reader's menu, types a query and waits until each of the four tabs shows a count or a message.
 * The other helpers read those tabs through their fragments' views. Results sit in expandable
 * lists grouped by chapter, so position() turns a running result index into a packed group/child
 * position for item() and pick(). pick() taps a result, expects the search screen to finish and
 * hands its result back to the reader, and the tests then check the scripts the reader sent the
 * page.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import standin.host.AppHost;

/**
 * The reader's search from the program's start: the menu's search opens the search screen, which
 * searches the downloaded search database and the annotations, one tab each.
 */
public class SearchTest extends ReaderSession {

	/**
	 * These are the fragment tags of the result tabs. search() waits on each of them, and the
	 * no-results test checks each of them.
	 */
	private static final String[] TABS = { "booktext", "enrichments", "quiz", "annotations" };

	/**
	 * Holds the latest search screen. Each search() replaces it, so an earlier screen is first
	 * handed back and closed.
	 */
	private SearchActivity search;

	@Test
	public void aQueryFindsTheBookTextEnrichmentsQuizzesAndAnnotationsEachInItsTab() throws Exception {
		server.addAnnotation("robin@example.com", "b1001", new JSONObject().put("id", "n-lamp").put("type", "note")
				.put("spineId", "chapter2").put("noteText", "Ask the keeper how the LAMP is lit"));
		open();
		showPage();
		search("lamp");
		// All three booktext hits for "lamp" fall in one chapter-2 group. The annotation hit on
		// "LAMP" shows that matching ignores case.
		assertEquals("3 results found", shown("booktext"));
		assertEquals("Chapter 2: The Lamp Room", ((Map<?, ?>) list("booktext").getExpandableListAdapter().getGroup(0)).get("chapName"));
		for (int i = 0; i < 3; i++) {
			assertTrue(item("booktext", i).get("title").toString().toLowerCase().contains("lamp"));
		}
		assertEquals("1 result found", shown("enrichments"));
		assertEquals("How a lighthouse lamp works", item("enrichments", 0).get("title"));
		assertEquals("1 result found", shown("quiz"));
		assertEquals("The keeper's log", item("quiz", 0).get("title"));
		assertEquals("1 result found", shown("annotations"));
		assertTrue(item("annotations", 0).get("title").toString().contains("LAMP"));
	}

	@Test
	public void aPickedResultIsShownInTheReaderWithTheSearchTerm() throws Exception {
		server.addAnnotation("robin@example.com", "b1001", new JSONObject().put("id", "n-bread").put("type", "note")
				.put("spineId", "chapter1").put("noteText", "Buy bread and rope"));
		open();
		showPage();
		search("keeper");
		// The second booktext hit for "keeper" is the excerpt checked below.
		String excerpt = item("booktext", 1).get("title").toString();
		assertTrue(excerpt, excerpt.contains("The keeper writes in a thick book"));
		// The bound child view's title is a Spanned. Exactly one StyleSpan covers the six letters
		// of "keeper" at the offset where the excerpt contains it.
		CharSequence shown = ((TextView) list("booktext").getExpandableListAdapter().getChildView(0, 1, false, null, list("booktext"))
				.findViewById(R.id.txt_search_item_title)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(excerpt.indexOf("keeper"), excerpt.indexOf("keeper") + 6, StyleSpan.class).length);
		// Picking the result sends clearSearch, the search term, and a move carrying the result's
		// spineId and its full excerpt.
		pick("booktext", 1);
		assertTrue(page().got("notifyJSObservers('clearSearch', '')"));
		assertTrue(page().got("notifyJSObservers('setSearchTerm', 'keeper')"));
		JSONObject moved = sentData("moveToSearchNative");
		assertEquals("chapter2", moved.getString("spineId"));
		assertEquals(excerpt, moved.getString("excerpt"));
		// A picked annotation is moved to asynchronously, so that script is awaited.
		search("bread");
		pick("annotations", 0);
		assertTrue(page().got("notifyJSObservers('setSearchTerm', 'bread')"));
		assertTrue(AppHost.waitFor(() -> sent("notifyJSObservers('moveToAnnotationNative', ") != null));
		assertTrue(sent("notifyJSObservers('moveToAnnotationNative', ").contains("n-bread"));
	}

	@Test
	public void aQueryWithoutResultsSaysSoAndABookWithoutSearchDatabaseStillSearchesAnnotations() throws Exception {
		server.addAnnotation("robin@example.com", "b1001", new JSONObject().put("id", "n-gull").put("type", "note")
				.put("spineId", "chapter1").put("noteText", "Count the gulls"));
		open();
		showPage();
		// Deleting the book's downloaded search database must succeed, so the file existed after
		// open().
		assertTrue(new File(StoragePaths.getInstance().getDatabasePath("9780000010012")).delete());
		String noResults = reader.getString(R.string.SEARCH_NO_RESULTS_FOUND);
		// "zebra" matches nothing, so every tab shows the no-results string instead of a count.
		search("zebra");
		for (String tab : TABS) {
			assertEquals(noResults, shown(tab));
		}
		AppHost.back(search, reader);
		AppHost.close(search);
		// "gull" still finds the note while booktext stays empty: annotations are searched apart
		// from the database.
		search("gull");
		assertEquals(noResults, shown("booktext"));
		assertEquals("1 result found", shown("annotations"));
	}

	@Test
	public void aQueryWithPunctuationCountsEachOccurrenceOnce() throws Exception {
		open();
		showPage();
		// The counts depend on the seeded chapters. With its trailing dot, "steps." still finds
		// one hit, and each occurrence is counted once, giving 5 for "wind" and 33 for "the".
		search("steps.");
		assertEquals("1 result found", shown("booktext"));
		AppHost.back(search, reader);
		AppHost.close(search);
		search("wind");
		assertEquals("5 results found", shown("booktext"));
		AppHost.back(search, reader);
		AppHost.close(search);
		search("the");
		assertEquals("33 results found", shown("booktext"));
	}

	/** Taps a result: the search screen ends and the reader gets its result. */
	private void pick(String tag, int index) {
		ExpandableListView list = list(tag);
		// performItemClick takes a flat list position, so the packed child position is converted
		// first.
		list.performItemClick(list, list.getFlatListPosition(position(tag, index)), 0);
		assertTrue(search.isFinishing());
		// The reader gets the picked result only when the screen is handed back and closed. settle
		// lets the reader's scripts to the page run.
		AppHost.back(search, reader);
		AppHost.close(search);
		AppHost.settle(100);
	}

	/** Opens the search from the reader's menu and searches for the query; the results are shown. */
	private void search(String query) {
		shadowOf(reader).clickMenuItem(R.id.item_search);
		// The host starts the activity the menu item asked for and returns it.
		search = AppHost.open(reader, SearchActivity.class);
		((EditText) search.findViewById(R.id.edt_search_query)).setText(query);
		search.findViewById(R.id.btn_search).performClick();
		// A tab still counts as busy while its text is empty or the loading string. The wait ends
		// only when all four show a count or a message.
		assertTrue("the search did not end", AppHost.waitFor(() -> {
			for (String tab : TABS) {
				if (shown(tab).equals("") || shown(tab).equals(search.getString(R.string.SEARCH_RESULTS_LOADING))) {
					return false;
				}
			}
			return true;
		}));
	}

	private View tab(String tag) {
		Fragment fragment = search.getSupportFragmentManager().findFragmentByTag(tag);
		// Throws if no fragment with that tag was added.
		return fragment.getView();
	}

	/** What the tab says: its result count, or its message. */
	private String shown(String tag) {
		// The count view is checked before the no-results view, and the first visible one wins.
		// When neither is visible the result is empty, which search() reads as still loading.
		for (int id : new int[] { R.id.txt_result_count, R.id.txtNoResultFound }) {
			TextView text = (TextView) tab(tag).findViewById(id);
			if (text.getVisibility() == View.VISIBLE) {
				return text.getText().toString();
			}
		}
		return "";
	}

	private ExpandableListView list(String tag) {
		return (ExpandableListView) tab(tag).findViewById(R.id.list_contents);
	}

	/** The index-th result of the tab, counted across its groups. */
	private long position(String tag, int index) {
		ExpandableListAdapter adapter = list(tag).getExpandableListAdapter();
		int group = 0;
		// Worked example: with groups of 2 and 3 children, index 3 moves past group 0 (3 - 2 = 1)
		// and stops at group 1, child 1. A group with no children is skipped.
		while (index >= adapter.getChildrenCount(group)) {
			index -= adapter.getChildrenCount(group++);
		}
		return ExpandableListView.getPackedPositionForChild(group, index);
	}

	private Map<?, ?> item(String tag, int index) {
		long position = position(tag, index);
		// The packed position is split back into group and child indexes for getChild. Each child
		// is a map whose title holds the result text.
		return (Map<?, ?>) list(tag).getExpandableListAdapter().getChild(ExpandableListView.getPackedPositionGroup(position),
				ExpandableListView.getPackedPositionChild(position));
	}
}
