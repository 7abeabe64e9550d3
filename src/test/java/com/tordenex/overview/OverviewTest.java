/*
 * Robolectric tests of ActivityOverview, reached the way a user reaches it. signIn() resets
 * AppHost and keeps the BookshelfActivity it brings up in the shelf field, which the tile, menu
 * and result helpers all work on, so every test calls it first. download() must come before
 * overview() in the tests that need the book's content. The remaining helpers walk the overview's
 * views by id, tab tag and visible text, and click list rows through their AdapterView just as a
 * user's tap would. result() reads what the overview hands back when it finishes.
 */
package com.tordenex.overview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.AppState;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.ReaderActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/**
 * The book overview from the program's start: opened from the shelf (a book's menu, a revoked or
 * expired book, a redeem link) or as the reader opens it. A tall screen, so that every row of its
 * lists is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class,
		HostResultReceiver.class })
public class OverviewTest {

	private BookshelfActivity shelf;

	private void signIn() throws Exception {
		// The reset comes first, so each test starts from a new signed-in shelf and not from the
		// previous test's state.
		AppHost.reset();
		shelf = (BookshelfActivity) AppHost.signedIn();
	}

	private View tile(String tag) {
		return shelf.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** Downloads b1001 from its tile. */
	private void download() {
		Book book = null;
		for (Book each : shelf.getBooksForTab("portal")) {
			// Keeps the last book whose id is b1001; book stays null if the portal tab holds none.
			book = each.getId().equals("b1001") ? each : book;
		}
		// The copy is final, so the lambda below can capture it.
		Book b1001 = book;
		tile("downloadBtn_b1001").performClick();
		// A download counts as done once its status is 1 and its read count 1; the settle gives
		// the shelf time to redraw the tile.
		assertTrue(AppHost.waitFor(() -> b1001.getDownloadStatus() == 1 && b1001.getReadCount() == 1));
		AppHost.settle(300);
	}

	/** The overview the shelf opens after the tile (or its menu entry "Overview") was tapped. */
	private ActivityOverview opened() {
		ActivityOverview overview = AppHost.open(shelf, ActivityOverview.class);
		AppHost.settle(300);
		return overview;
	}

	/** b1001's overview, from its tile's menu. */
	private ActivityOverview overview() {
		tile("moreBtn_b1001").performClick();
		// The tile's menu is the latest popup window, and its content view is the ListView whose
		// rows tap() searches by text.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		AppHost.settle(100);
		tap(menu, "Overview");
		return opened();
	}

	private static void tab(ActivityOverview screen, String tag) {
		((TabHost) screen.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
		AppHost.settle(300);
	}

	private static boolean tabEnabled(ActivityOverview screen, int index) {
		return ((TabHost) screen.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).isEnabled();
	}

	private static String text(ActivityOverview screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The visible text views under the view, in layout order. */
	private static List<TextView> labels(View view, List<TextView> out) {
		// An invisible or gone view is skipped together with its whole subtree. Only TextViews
		// with non-blank text are collected, depth first, so the order follows the layout.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
				out.add((TextView) view);
			}
			// The instanceof check sits in the loop condition, so a view that is not a group
			// simply runs no iterations.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				labels(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static List<String> texts(ActivityOverview screen, int list) {
		List<String> out = new ArrayList<>();
		for (TextView label : labels(screen.findViewById(list), new ArrayList<>())) {
			out.add(label.getText().toString());
		}
		return out;
	}

	/** The list row that shows the text. */
	private static View row(View root, String text) {
		for (TextView label : labels(root, new ArrayList<>())) {
			if (label.getText().toString().equals(text)) {
				View row = label;
				// Climbs from the label to the child that sits directly under the AdapterView,
				// which is the row view the adapter made, so the text has to lie inside a list.
				while (!(row.getParent() instanceof AdapterView)) {
					row = (View) row.getParent();
				}
				return row;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the list row that shows the text, as a user would. */
	private static void tap(View root, String text) {
		View row = row(root, text);
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		// The position comes from the list and the id from its adapter, so the item click listener
		// gets the same arguments a real tap would give it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		AppHost.settle(300);
	}

	/** The reader position the overview handed back (result code 1, "data"). */
	private static JSONObject result(ActivityOverview screen) throws Exception {
		// The overview must have finished with result code 1 and the reader position as a JSON
		// string in the "data" extra.
		assertTrue(screen.isFinishing());
		assertEquals(1, shadowOf(screen).getResultCode());
		return new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void downloadedBookShowsItsDetailsAndTabs() throws Exception {
		signIn();
		download();
		ActivityOverview screen = overview();
		assertEquals("Notes from the Harbour", text(screen, R.id.txt_book_title_overview));
		assertEquals("By A. Marsh", text(screen, R.id.txt_book_author_overview));
		assertEquals("Two short chapters about a harbour town and its lighthouse.", text(screen, R.id.txt_desc));
		assertEquals("Stand-in Sample Press", text(screen, R.id.txt_publisher));
		assertEquals("9780000010012", text(screen, R.id.txt_isbn));
		assertTrue(texts(screen, R.id.gridViewEnrichment).containsAll(Arrays.asList("1 Tips", "2 Quizzes", "1 Web links")));
		Bitmap cover = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.img_book_cover)).getDrawable()).getBitmap();
		assertTrue("the book's blue cover, not the grey placeholder", Color.red(cover.getPixel(0, 0)) < 0x60);
		assertEquals("Read now", text(screen, R.id.btn_read));
		assertTrue(screen.findViewById(R.id.btn_read).isEnabled());
		TabHost tabs = screen.findViewById(R.id.tabhost);
		// Opened from the shelf, a downloaded book shows four tabs in this order, all enabled;
		// there is no bookmarks tab.
		assertEquals(4, tabs.getTabWidget().getTabCount());
		for (int i = 0; i < 4; i++) {
			TextView title = tabs.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
			assertEquals(Arrays.asList("Overview", "Contents", "Enrichments", "Quizzes").get(i), title.getText().toString());
			assertTrue(title.getText() + " enabled", tabEnabled(screen, i));
		}
	}

	@Test
	public void contentsListTheChaptersAndAChoiceOpensTheReaderThere() throws Exception {
		signIn();
		download();
		ActivityOverview screen = overview();
		// Chapter headings are rows of their own, so the flattened texts put each chapter before
		// its topics.
		tab(screen, "contents");
		assertEquals(Arrays.asList("Chapter 1: Morning Tide", "The boats go out", "The market wakes", "Chapter 2: The Lamp Room",
				"One hundred and twelve steps", "The keeper's log"), texts(screen, R.id.list_contents));
		// Tapping a topic finishes the overview with readerLaunchOrigin 2. AppHost.back then hands
		// that result to the shelf, which starts ReaderActivity at the topic's href and idref with
		// the same origin.
		tap(screen.findViewById(R.id.list_contents), "The market wakes");
		assertEquals(2, result(screen).getInt("readerLaunchOrigin"));
		AppHost.back(screen, shelf);
		Bundle reader = AppHost.started(ReaderActivity.class).getExtras();
		assertEquals("b1001", reader.getString("key"));
		assertEquals("chapter1.xhtml#ch1-market", reader.getString("href"));
		assertEquals("chapter1", reader.getString("idref"));
		assertEquals(2, reader.getInt("readerLaunchOrigin"));
	}

	@Test
	public void enrichmentsAndQuizzesAreListedPerChapter() throws Exception {
		signIn();
		download();
		ActivityOverview screen = overview();
		tab(screen, "enrichments");
		assertEquals(Arrays.asList("Chapter 1: Morning Tide", "The boats go out", "Reading the tide table",
				"Chapter 2: The Lamp Room", "How a lighthouse lamp works"), texts(screen, R.id.list_enrichment));
		tab(screen, "quizzes");
		assertEquals(Arrays.asList("Chapter 1: Morning Tide", "Morning Tide check", "Chapter 2: The Lamp Room", "The keeper's log",
				"The keeper's log"), texts(screen, R.id.list_quiz));
		// The search is narrowed to the row first and the tap made inside it; a quiz finishes the
		// overview with origin 4 and the chapter's href.
		tap(row(screen.findViewById(R.id.list_quiz), "Morning Tide check"), "Morning Tide check");
		JSONObject quiz = result(screen);
		assertEquals("chapter1.xhtml#ch1", quiz.getString("href"));
		assertEquals(4, quiz.getInt("readerLaunchOrigin"));
	}

	@Test
	public void bookmarksAreListedAndRemoved() throws Exception {
		signIn();
		download();
		tile("b1001").performClick(); // the reader opens b1001 (not followed here) and adds two bookmarks
		AppHost.started(ReaderActivity.class);
		// Bookmarks are added through the proxy registered as "LIBRARY_PROXY". The first one has a
		// topicId, so its chapter lists "The market wakes" above it; the second has an empty
		// topicId and shows only under its chapter.
		BookshelfPresenter library = (BookshelfPresenter) OpenPageFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
		library.addBookmark("{\"id\":\"bm-1\",\"chapterId\":\"ch1\",\"topicId\":\"ch1-market\",\"spineId\":\"chapter1\","
				+ "\"rangeIndex\":2,\"timeStamp\":\"Mon Mar 04 2024 09:30:00\"}", false, AppState.deviceId);
		library.addBookmark("{\"id\":\"bm-2\",\"chapterId\":\"ch2\",\"topicId\":\"\",\"spineId\":\"chapter2\","
				+ "\"rangeIndex\":0,\"timeStamp\":\"Tue Mar 05 2024 18:00:00\"}", false, AppState.deviceId);
		// The tab list passed here puts "bookmarks" at index 1, which is the index that
		// tabEnabled(screen, 1) checks below.
		Intent intent = new Intent(shelf, ActivityOverview.class) // as the reader opens its overview
				.putExtra("tabsList", new String[] { "contents", "bookmarks", "enrichments", "quizzes" })
				.putExtra("isLaunchedFromBookshelf", false).putExtra("bookStatus", "");
		ActivityOverview screen = AppHost.launch(ActivityOverview.class, intent);
		AppHost.settle(300);
		tab(screen, "bookmarks");
		assertTrue(tabEnabled(screen, 1));
		assertEquals(Arrays.asList("Chapter 1: Morning Tide", "The market wakes", "Bookmark - Mon Mar 04 2024 09:30:00",
				"Chapter 2: The Lamp Room", "Bookmark - Tue Mar 05 2024 18:00:00"), texts(screen, R.id.list_bookmarks));
		View list = screen.findViewById(R.id.list_bookmarks);
		// Removal goes through the row's img_remove button. Once chapter 1 has no bookmark left,
		// its heading and topic rows go too.
		row(list, "Bookmark - Mon Mar 04 2024 09:30:00").findViewById(R.id.img_remove).performClick();
		AppHost.settle(300);
		assertEquals(Arrays.asList("Chapter 2: The Lamp Room", "Bookmark - Tue Mar 05 2024 18:00:00"), texts(screen, R.id.list_bookmarks));
		assertTrue(tabEnabled(screen, 1));
		row(list, "Bookmark - Tue Mar 05 2024 18:00:00").findViewById(R.id.img_remove).performClick();
		AppHost.settle(300);
		// With the last bookmark removed the list shows no text and its tab is disabled.
		assertEquals(Arrays.asList(), texts(screen, R.id.list_bookmarks));
		assertFalse("no bookmarks left", tabEnabled(screen, 1));
	}

	@Test
	public void revokedBookShowsTheRevokeMessageAndCannotBeRead() throws Exception {
		signIn();
		// b1002 sits on the organization tab, and tapping its tile opens the overview straight
		// away, without the menu.
		shelf.getTabHost().setCurrentTabByTag("organization");
		AppHost.settle(300);
		tile("b1002").performClick();
		ActivityOverview screen = opened();
		assertEquals("Your organization has withdrawn access to this book.", text(screen, R.id.txt_book_status));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_book_status).getVisibility());
		assertFalse(screen.findViewById(R.id.btn_read).isEnabled());
		// AppHost.texts collects every text shown on the screen, so no view anywhere offers
		// "Download".
		assertFalse("no other button offers it", AppHost.texts(screen).contains("Download"));
		// Index 2 is the Enrichments tab, which stays disabled for a revoked book.
		assertFalse(tabEnabled(screen, 2));
	}

	@Test
	public void expiredBookShowsTheExpiryAndARedeemLinkRenewsIt() throws Exception {
		signIn();
		tile("b1003").performClick();
		ActivityOverview screen = opened();
		assertEquals(shelf.getString(R.string.COMMON_EXPIRED_MSG), text(screen, R.id.txt_book_status));
		assertFalse(screen.findViewById(R.id.btn_read).isEnabled());

		AppHost.reset(); // a new process, started by a redeem link for the book
		// The link carries the book id and the group id. Following it opens the shelf, which shows
		// the redeem toast and opens b1003's overview with the read button turned into an enabled
		// redeem button.
		AppHost.openLink("opereader://reader/app?#redeemScreen/bookId/b1003/groupId/g3001");
		shelf = AppHost.follow(BookshelfActivity.class);
		screen = opened();
		assertEquals(shelf.getString(R.string.MYGROUP_REDEEM_MESSAGE), ShadowToast.getTextOfLatestToast());
		assertEquals(shelf.getString(R.string.COMMON_EXPIRED_MSG), text(screen, R.id.txt_book_status));
		assertEquals(shelf.getString(R.string.BOOKSHELF_REDEEM_ACCESS_TITLE), text(screen, R.id.btn_read));
		assertTrue(screen.findViewById(R.id.btn_read).isEnabled());
		// The button opens the code dialog; after "Done" with a code the server accepts, the
		// groups screen starts for g3001 and the overview finishes.
		screen.findViewById(R.id.btn_read).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText("RENEW-1003");
		dialog.findViewById(R.id.btn_done).performClick();
		Intent groups = AppHost.started(MyGroupsActivity.class); // the server took the code: on to the group
		assertEquals(shelf.getString(R.string.MYGROUP_REDEEM_SUCCESSFULL_MESSAGE), ShadowToast.getTextOfLatestToast());
		assertEquals("g3001", groups.getStringExtra("groupId"));
		assertTrue(screen.isFinishing());
	}
}
