/*
 * Types codes into the redeem dialog opened from the shelf's menu and checks what each one does. A
 * borrow code adds a book to the library tab, and a renewal code clears the expired label. Unknown
 * and expired codes each give their own toast, and a blank code leaves Done disabled.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.ascendlearning.ati.opereader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/** Redeeming an access code from the shelf's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class, HostResultReceiver.class })
public class RedeemTest {

	@Test
	public void aCodeAddsItsBook() throws Exception {
		Shelf shelf = new Shelf();
		// b1005 starts out absent, so finding it later proves the redeem added it.
		assertNull(shelf.book("library", "b1005"));
		shelf.redeem("BORROW-1005").findViewById(R.id.btn_done).performClick();
		assertTrue(AppHost.waitFor(() -> shelf.book("library", "b1005") != null));
		shelf.tab("library");
		assertTrue(shelf.shows("Market Morning"));
	}

	@Test
	public void aRenewalCodeRenewsTheExpiredBook() throws Exception {
		Shelf shelf = new Shelf();
		// The expired book is recognised by its "Expired on " label on screen, not by its model.
		assertTrue(AppHost.texts(shelf.screen).stream().anyMatch(t -> t.startsWith("Expired on ")));
		shelf.redeem("RENEW-1003").findViewById(R.id.btn_done).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.texts(shelf.screen).stream().noneMatch(t -> t.startsWith("Expired on "))));
		// After the renewal, b1003 appears exactly once in the portal tab rather than being added
		// a second time.
		assertEquals(1, shelf.screen.getBooksForTab("portal").stream().filter(b -> b.getId().equals("b1003")).count());
	}

	@Test
	public void wrongAndEmptyCodesAreRefused() throws Exception {
		Shelf shelf = new Shelf();
		shelf.redeem("NO-SUCH-CODE").findViewById(R.id.btn_done).performClick();
		String invalid = shelf.screen.getString(R.string.SERVICE_ERROR_INAVLID_ACCESS_CODE);
		assertTrue(AppHost.waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast())));
		shelf.redeem("OLD-2019").findViewById(R.id.btn_done).performClick();
		String expired = shelf.screen.getString(R.string.SERVICE_ERROR_ACCESSCODE_EXPIRED);
		assertTrue(AppHost.waitFor(() -> expired.equals(ShadowToast.getTextOfLatestToast())));
		// A whitespace-only code keeps Done disabled, so no third toast appears; the count of 2
		// covers the two refused codes.
		assertFalse(shelf.redeem("  ").findViewById(R.id.btn_done).isEnabled());
		assertEquals(2, ShadowToast.shownToastCount());
		// Refused codes leave the portal tab unchanged.
		assertNotNull(shelf.book("portal", "b1001"));
		assertNull(shelf.book("portal", "b1005"));
	}
}
