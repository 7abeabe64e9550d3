package com.tordenex.bookshelf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.model.Book;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.host.AppHost;

/** The bookshelf as the user sees it, for the bookshelf tests: signed in from the program's start. */
final class Shelf {

	final BookshelfActivity screen;

	Shelf() throws Exception {
		AppHost.reset();
		screen = (BookshelfActivity) AppHost.signedIn();
	}

	/** The view tagged so in the shelf (a tile is tagged with its book id, its buttons "downloadBtn_<id>"...). */
	View view(String tag) {
		View view = screen.getWindow().getDecorView().findViewWithTag(tag);
		assertNotNull("no view tagged " + tag, view);
		return view;
	}

	Book book(String tab, String id) {
		for (Book book : screen.getBooksForTab(tab)) {
			if (book.getId().equals(id)) {
				return book;
			}
		}
		return null;
	}

	void tab(String id) {
		screen.getTabHost().setCurrentTabByTag(id);
		AppHost.settle(300);
	}

	boolean shows(String text) {
		return AppHost.texts(screen).contains(text);
	}

	/** The menu's search item, as on screen now. */
	MenuItem searchItem() {
		return shadowOf(screen).getOptionsMenu().findItem(R.id.action_search);
	}

	/** Opens the shelf's search and types the query. */
	SearchView search(String query) {
		searchItem().expandActionView();
		SearchView search = (SearchView) searchItem().getActionView();
		search.setQuery(query, false);
		AppHost.settle(300);
		return search;
	}

	/** Opens the redeem dialog from the menu and types the code. */
	Dialog redeem(String code) {
		shadowOf(screen).clickMenuItem(R.id.register_code);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText(code);
		return dialog;
	}

	/** Picks an entry of the tile's "more" menu. */
	void menu(String id, String entry) {
		view("moreBtn_" + id).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		AppHost.settle(100);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i)).getText().toString().equals(entry)) {
				list.performItemClick(list.getChildAt(i), i, i);
				AppHost.settle(300);
				return;
			}
		}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Answers the dialog the app shows with its positive button. */
	void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle(300);
	}
}
