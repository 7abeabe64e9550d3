/*
 * Drives a book tile on the signed-in shelf through downloading, cancelling, deleting and opening.
 * After each tap it checks the tile's views, the files StoragePaths points to, and the activity
 * that starts. startHeld presses the download button while HostDownloads holds the transfer, so
 * the book can be caught mid-download. download then releases the hold and waits for the finished
 * state, and most tests build on one of these two helpers. Each test makes its own Shelf, which
 * resets AppHost and signs in again.
 */
package com.tordenex.bookshelf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.tracking.StoragePaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/** Downloading, cancelling, deleting and opening books from their tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class, HostResultReceiver.class })
public class DownloadTest {

	// The ISBN that the file checks pair with b1001's download: epub and database files are
	// located by ISBN, while tiles and the book folder are located by id.
	private static final String ISBN = "9780000010012";

	/** Starts b1001's download with the transfer held after its first block; the tile shows progress. */
	private Book startHeld(Shelf shelf) {
		Book book = shelf.book("portal", "b1001");
		HostDownloads.hold(true);
		shelf.view("downloadBtn_b1001").performClick();
		// The status only has to leave zero here; the settle afterwards lets the tile update, and
		// the hold keeps the status below 100 so the mid-download views can be checked.
		assertTrue(AppHost.waitFor(() -> book.getBookDetailStatus() > 0));
		AppHost.settle(300);
		assertTrue(book.getBookDetailStatus() < 100);
		View tile = shelf.view("b1001");
		// While the download is in progress, the tile shows both the progress bar and the cancel
		// button.
		assertEquals(View.VISIBLE, tile.findViewById(R.id.progressBarListView).getVisibility());
		assertEquals(View.VISIBLE, tile.findViewById(R.id.imgBtnCancel).getVisibility());
		return book;
	}

	private Book download(Shelf shelf) {
		Book book = startHeld(shelf);
		// Releasing the hold lets the transfer finish. The wait needs both a download status of 1
		// and a read count of 1, so neither alone ends it.
		HostDownloads.hold(false);
		assertTrue(AppHost.waitFor(() -> book.getDownloadStatus() == 1 && book.getReadCount() == 1));
		AppHost.settle(300);
		return book;
	}

	@Test
	public void downloadShowsProgressAndEndsDownloaded() throws Exception {
		Shelf shelf = new Shelf();
		StoragePaths paths = StoragePaths.getInstance();
		// The returned book is not needed here; the test reads the tile and the files instead.
		download(shelf);
		View tile = shelf.view("b1001");
		// Once the download has finished, the start button, the progress layout and the background
		// overlay are all gone.
		assertEquals(View.GONE, tile.findViewById(R.id.imgStartDownload).getVisibility());
		assertEquals(View.GONE, tile.findViewById(R.id.progressBarLayout).getVisibility());
		assertEquals(View.GONE, tile.findViewById(R.id.viewBackground).getVisibility());
		// The epub and database files must be non-empty, not merely present; the two JSON files in
		// the book's folder only need to exist.
		assertTrue(new File(paths.getEpubFilePath(ISBN)).length() > 0);
		assertTrue(new File(paths.getDatabasePath(ISBN)).length() > 0);
		assertTrue(new File(paths.getFolderPath("b1001"), "bookDetail.json").exists());
		assertTrue(new File(paths.getFolderPath("b1001"), "saveSync.json").exists());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		Shelf shelf = new Shelf();
		StoragePaths paths = StoragePaths.getInstance();
		Book book = startHeld(shelf);
		// Cancel asks for confirmation, and the hold is released only after confirming, so the
		// transfer is still in flight when the cancel lands.
		shelf.view("cancelBtn_b1001").performClick();
		shelf.confirm();
		HostDownloads.hold(false);
		AppHost.settle(1000);
		// Status 4 is the cancelled state, the same value the failed-details test expects.
		assertEquals(4, book.getDownloadStatus());
		assertEquals(View.VISIBLE, shelf.view("downloadBtn_b1001").getVisibility());
		assertFalse(new File(paths.getEpubFilePath(ISBN)).exists());
		assertFalse(new File(paths.getDatabasePath(ISBN)).exists());
		// The DownloadManager is reached through its shadow so the test can count the requests
		// still registered; any left over would mean the cancel did not remove the transfer.
		DownloadManager system = (DownloadManager) shelf.screen.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals("transfers left running", 0, ((HostDownloads) Shadow.extract(system)).getRequestCount());
	}

	@Test
	public void aFirstDownloadWhoseDetailsCannotBeFetchedEndsCancelled() throws Exception {
		Shelf shelf = new Shelf();
		Book book = shelf.book("portal", "b1001");
		// With the base URL pointing at a port where nothing answers, the detail fetch fails. The
		// book must then end in the same status 4 as a cancel and show its download button again.
		ApiUrls.baseUrl = "http://127.0.0.1:1"; // no network from here on
		shelf.view("downloadBtn_b1001").performClick();
		assertTrue(AppHost.waitFor(() -> book.getDownloadStatus() == 4));
		AppHost.settle(300);
		assertEquals(View.VISIBLE, shelf.view("downloadBtn_b1001").getVisibility());
	}

	@Test
	public void deleteRemovesTheFiles() throws Exception {
		Shelf shelf = new Shelf();
		StoragePaths paths = StoragePaths.getInstance();
		// Delete needs a finished download first, so that the files exist before they are removed.
		Book book = download(shelf);
		shelf.menu("b1001", "Delete");
		shelf.confirm();
		// Asserted without a wait, relying on the settle inside Shelf.confirm for the delete to
		// have run.
		assertEquals(0, book.getDownloadStatus());
		assertEquals(View.VISIBLE, shelf.view("downloadBtn_b1001").getVisibility());
		assertFalse(new File(paths.getEpubFilePath(ISBN)).exists());
		assertFalse(new File(paths.getDatabasePath(ISBN)).exists());
	}

	@Test
	public void downloadedBookOpensInTheReader() throws Exception {
		Shelf shelf = new Shelf();
		download(shelf);
		shelf.view("b1001").performClick();
		// Tapping a downloaded tile starts the reader, with the book id as "key", empty href and
		// idref, and launch origin 5.
		Intent reader = AppHost.started(ReaderActivity.class);
		Bundle extras = reader.getExtras();
		assertEquals("b1001", extras.getString("key"));
		assertEquals("", extras.getString("href"));
		assertEquals("", extras.getString("idref"));
		assertEquals(5, extras.getInt("readerLaunchOrigin"));
	}

	@Test
	public void revokedAndExpiredBooksOpenTheOverview() throws Exception {
		Shelf shelf = new Shelf();
		// b1003 is on the default tab and is expired; b1002 is reached only after switching to the
		// "organization" tab. Both open the overview rather than the reader, and bookStatus tells
		// the two cases apart.
		shelf.view("b1003").performClick();
		Intent overview = AppHost.started(ActivityOverview.class);
		assertEquals("b1003", overview.getStringExtra("key"));
		assertEquals("expired", overview.getStringExtra("bookStatus"));
		assertTrue(overview.getBooleanExtra("isLaunchedFromBookshelf", false));
		assertArrayEquals(new String[] { "overview", "contents", "enrichments", "quizzes" }, overview.getStringArrayExtra("tabsList"));
		shelf.tab("organization");
		shelf.view("b1002").performClick();
		overview = AppHost.started(ActivityOverview.class);
		assertEquals("b1002", overview.getStringExtra("key"));
		assertEquals("revokedBook", overview.getStringExtra("bookStatus"));
	}
}
