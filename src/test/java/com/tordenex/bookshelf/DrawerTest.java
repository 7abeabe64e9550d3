/*
 * Works the shelf's side drawer by opening it from the action bar's home item and clicking its
 * entries by menu key, then checks the language round trip and sign-out. position maps a key to
 * its index in the overlay adapter, entry builds that row's view from the drawer's adapter, and
 * pick combines the two into a click.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/** The shelf's side drawer: the language setting and signing out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class, HostResultReceiver.class })
public class DrawerTest {

	// A linear search over the overlay adapter; an unknown key fails the test with an
	// AssertionError rather than returning -1.
	private static int position(Shelf shelf, String key) {
		for (int i = 0; i < shelf.screen.getOverlayAdapter().getCount(); i++) {
			if (shelf.screen.getOverlayAdapter().getMenuKey(i).equals(key)) {
				return i;
			}
		}
		throw new AssertionError("no drawer entry " + key);
	}

	/** The drawer's entry at that position, as the drawer shows it. */
	private static View entry(Shelf shelf, int position) {
		ListView drawer = shelf.screen.findViewById(R.id.left_drawer);
		// Builds a new row view with no recycled view passed in, so its text reflects the
		// adapter's current data.
		return drawer.getAdapter().getView(position, null, drawer);
	}

	/** Opens the drawer from the action bar and picks the entry with that key. */
	private static void pick(Shelf shelf, String key) {
		shadowOf(shelf.screen).clickMenuItem(android.R.id.home);
		// The same position is passed to performItemClick as both the position and the id.
		int position = position(shelf, key);
		((ListView) shelf.screen.findViewById(R.id.left_drawer)).performItemClick(entry(shelf, position), position, position);
	}

	@Test
	public void languageSettingChangesTheAppLanguage() throws Exception {
		Shelf shelf = new Shelf();
		pick(shelf, "language");
		// The language screen opens with the current language, English, in its "language" extra.
		LanguageSetting setting = AppHost.open(shelf.screen, LanguageSetting.class);
		assertEquals(shelf.screen.getString(R.string.BOOKSHELF_LANGUAGE_ENGLISH), setting.getIntent().getStringExtra("language"));
		String vietnamese = shelf.screen.getString(R.string.BOOKSHELF_LANGUAGE_VIETNAMESE);
		ListView languages = setting.findViewById(R.id.listView_language);
		// Row 1 is checked before Apply; the test expects this row to give "vi" and the Vietnamese
		// label.
		languages.setItemChecked(1, true);
		setting.findViewById(R.id.btn_apply).performClick();
		// Returning to the shelf and settling lets it pick up the new setting before the drawer
		// row is rebuilt and read.
		AppHost.back(setting, shelf.screen);
		AppHost.settle(300);
		assertEquals("vi", AppUtils.getInstance().getSelectedLanguage(shelf.screen));
		assertEquals(vietnamese, ((TextView) entry(shelf, position(shelf, "language")).findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void signOutReturnsToTheSignInScreen() throws Exception {
		Shelf shelf = new Shelf();
		pick(shelf, "Logout");
		AppHost.started(LoginActivity.class);
		// Signing out both starts the login screen and finishes the shelf.
		assertTrue(shelf.screen.isFinishing());
	}
}
