/*
 * Drives the signed-in user's bookshelf screen and checks what it shows: tabs, covers, list and
 * grid modes, sort order, search badges, the subject filter, pull to refresh and returning a book.
 * Each test starts from a new Shelf, whose screen the helpers below read. first and tiles read the
 * grid's adapter, sort works the sort dialog, and emptyBoxShown and badges inspect the views.
 * Results that come from background work are asserted through AppHost.waitFor with a condition,
 * rather than read once.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabWidget;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.http.HttpClient2;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.LaunchActivity;
import com.tordenex.main.config.ApiUrls;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/** The signed-in user's shelf: tabs and tiles, list and grid, sorting, subject filter, refreshing, returning a book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class, HostResultReceiver.class })
public class BookshelfTest {

	// Reads the grid adapter's first item, so it gives the sorted order whichever view mode is on
	// screen.
	private static String first(Shelf shelf) {
		GridView grid = shelf.screen.findViewById(R.id.grid_library);
		return ((Book) grid.getAdapter().getItem(0)).getTitle();
	}

	@Test
	public void listsTheBooksOfEachTab() throws Exception {
		Shelf shelf = new Shelf();
		List<String> texts = AppHost.texts(shelf.screen);
		assertTrue(texts.containsAll(Arrays.asList("Bought", "Borrowed", "eReader 1.0", "Assigned")));
		assertTrue(texts.containsAll(Arrays.asList("Notes from the Harbour", "Tide Tables (ended)")));
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Expired on ")));
		Book book = shelf.book("portal", "b1001");
		// The cover is downloaded, so the test first waits for the book's cover file, then checks
		// that the tile's bitmap is wider than one pixel.
		assertTrue(AppHost.waitFor(() -> new File(book.getCover()).exists()));
		AppHost.settle(300);
		ImageView cover = shelf.view("b1001").findViewById(R.id.item_image);
		assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() > 1);

		// The view mode menu item switches the shelf from the grid to the list, and only the list
		// rows show the authors.
		shadowOf(shelf.screen).clickMenuItem(R.id.bookshelf_view);
		AppHost.settle(300);
		assertEquals(View.VISIBLE, shelf.screen.findViewById(R.id.list_library).getVisibility());
		assertEquals(View.GONE, shelf.screen.findViewById(R.id.grid_library).getVisibility());
		assertTrue(AppHost.texts(shelf.screen).containsAll(Arrays.asList("A. Marsh", "B. Quay")));

		shelf.tab("library");
		assertTrue(shelf.shows("The Keeper's Log"));
		// The borrowed tab reports the count against the membership limit: one borrowed book of 3
		// allowed.
		assertTrue(AppHost.texts(shelf.screen).stream().anyMatch(t -> t.startsWith("You have borrowed 1 of 3 books.")));
		shelf.tab("organization");
		assertTrue(shelf.shows("The Lamp Room (withdrawn)"));
		assertFalse(shelf.shows("The Keeper's Log"));
	}

	/** The tiles of the grid: each book's title, or the borrow tile's id "0". */
	private static List<String> tiles(Shelf shelf) {
		GridView grid = shelf.screen.findViewById(R.id.grid_library);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Book book = (Book) grid.getAdapter().getItem(i);
			// The borrow tile is reported as "0", its id, so the expected lists can place it among
			// the book titles.
			out.add(book.getId().equals("0") ? "0" : book.getTitle());
		}
		return out;
	}

	private static void sort(Shelf shelf, int order) {
		// Opens the sort dialog, checks the option at the position the given string has in
		// R.array.sortby, applies it and returns to the shelf.
		shelf.screen.findViewById(R.id.btnSortBy).performClick();
		SortByView sort = AppHost.open(shelf.screen, SortByView.class);
		ListView options = sort.findViewById(R.id.listView_language);
		options.setItemChecked(Arrays.asList(sort.getResources().getStringArray(R.array.sortby))
				.indexOf(sort.getString(order)), true);
		sort.findViewById(R.id.btn_apply).performClick();
		AppHost.back(sort, shelf.screen);
	}

	/** Whether any part of the empty shelf's box (text, image, redeem) is on screen. */
	private static boolean emptyBoxShown(Shelf shelf) {
		for (int id : new int[] { R.id.txtNoResultFound, R.id.imgNoResultFound, R.id.layoutRedeemNoBooks }) {
			// isShown also requires every ancestor to be visible, so a box that sits in a hidden
			// tab does not count.
			if (shelf.screen.findViewById(id).isShown()) {
				return true;
			}
		}
		return false;
	}

	private static int badges(Shelf shelf) {
		TabWidget tabs = shelf.screen.getTabHost().getTabWidget();
		int shown = 0;
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// A tab counts when its badge text view is VISIBLE; a badge hidden or gone adds 0.
			shown += tabs.getChildTabViewAt(i).findViewById(R.id.badgesText).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void sortsByTheChosenOrder() throws Exception {
		Shelf shelf = new Shelf();
		assertEquals("Notes from the Harbour", first(shelf));
		sort(shelf, R.string.BOOKSHELF_NAME_Z_A);
		// Name Z to A brings "Tide Tables (ended)" to the front, where the default order has
		// "Notes from the Harbour".
		assertTrue(AppHost.waitFor(() -> first(shelf).equals("Tide Tables (ended)")));
	}

	@Test
	public void theBorrowedTabSortsByNameWithItsBorrowTileLast() throws Exception {
		Shelf shelf = new Shelf();
		// Redeeming a borrow code and pressing done adds b1005 to the borrowed tab. A to Z then
		// gives "Market Morning", "The Keeper's Log", and Z to A reverses the two books while the
		// borrow tile stays last.
		shelf.redeem("BORROW-1005").findViewById(R.id.btn_done).performClick();
		assertTrue(AppHost.waitFor(() -> shelf.book("library", "b1005") != null));
		shelf.tab("library");
		sort(shelf, R.string.BOOKSHELF_NAME_A_Z);
		assertTrue(AppHost.waitFor(() -> tiles(shelf).equals(Arrays.asList("Market Morning", "The Keeper's Log", "0"))));
		sort(shelf, R.string.BOOKSHELF_NAME_Z_A);
		assertTrue(AppHost.waitFor(() -> tiles(shelf).equals(Arrays.asList("The Keeper's Log", "Market Morning", "0"))));
	}

	@Test
	public void theEmptyShelfBoxStaysOffTheOtherTabs() throws Exception {
		Shelf shelf = new Shelf();
		shelf.tab("organization");
		shelf.tab("portal");
		// Passing through the organization tab must not leave its empty shelf box showing on the
		// portal tab, which has books.
		assertFalse(emptyBoxShown(shelf));
		assertTrue(shelf.shows("Notes from the Harbour"));
	}

	@Test
	public void closingTheSearchDropsItsBadgesAndShowsTheWholeShelf() throws Exception {
		Shelf shelf = new Shelf();
		SearchView search = shelf.search("Harbour");
		// A search for "Harbour" puts a badge on all four tabs and hides the non-matching book.
		// Both the close button and collapsing the search item must bring the count back to 0 and
		// the whole shelf back.
		assertEquals(4, badges(shelf));
		assertFalse(shelf.shows("Tide Tables (ended)"));
		search.findViewById(search.getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
		AppHost.settle(300);
		assertEquals(0, badges(shelf));
		assertTrue(shelf.shows("Tide Tables (ended)"));
		shelf.search("Harbour");
		shelf.searchItem().collapseActionView();
		AppHost.settle(300);
		assertEquals(0, badges(shelf));
		assertTrue(shelf.shows("Tide Tables (ended)"));
	}

	@Test
	public void aStudyPlansSubjectFiltersTheShelf() throws Exception {
		new Shelf();
		// a link from a study plan picks its subject; the app, started again, shows the plan's books
		AppHost.openLink("opereader://bookshelf?planId=p4001&subjectName=Coastal");
		AppHost.follow(BookshelfActivity.class);
		AppHost.settle(500);
		AppHost.reset();
		Activity shelf = AppHost.followAll(AppHost.launch(LaunchActivity.class, null));
		List<String> texts = AppHost.texts(shelf);
		// The label names the link's subject and only that subject's books are listed. Clearing
		// the filter must bring back the other book and remove the label.
		assertTrue(texts.containsAll(Arrays.asList("Showing books for : Coastal", "Notes from the Harbour")));
		assertFalse(texts.contains("Tide Tables (ended)"));
		shelf.findViewById(R.id.btnClearFilter).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.texts(shelf).contains("Tide Tables (ended)")));
		assertFalse(AppHost.texts(shelf).contains("Showing books for : Coastal"));
	}

	@Test
	public void pullToRefreshShowsTheServersShelf() throws Exception {
		Shelf shelf = new Shelf();
		// the user adds a book elsewhere (another device of the same session)
		new HttpClient2().post(ApiUrls.redeemUrl(), "{\"code\":\"GIFT-1005\"}", null);
		// The screen has not fetched since the redeem, so the new book is not shown until the
		// refresh runs.
		assertFalse(shelf.shows("Market Morning"));
		// the pull gesture ends in the layout's refresh listener (its animation does not run here)
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(shelf.screen.findViewById(R.id.swipeRefreshLayoutGridView))).onRefresh();
		assertTrue(AppHost.waitFor(() -> shelf.shows("Market Morning")));
	}

	@Test
	public void returnsABorrowedBook() throws Exception {
		Shelf shelf = new Shelf();
		shelf.tab("library");
		// Returning b1004 from its tile menu must remove it from the borrowed tab and bring the
		// count from 1 to 0 of 3.
		shelf.menu("b1004", "Return book");
		assertTrue(AppHost.waitFor(() -> shelf.book("library", "b1004") == null));
		assertTrue(AppHost.texts(shelf.screen).stream().anyMatch(t -> t.startsWith("You have borrowed 0 of 3 books.")));
	}
}
