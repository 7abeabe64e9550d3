/*
 * Each test signs in, downloads and opens b1001 through the inherited helpers, then plays the
 * page's script calls on their own thread. It then checks the reader's views, the scripts native
 * sent the page, the server's record and the library presenter's copy. Most tests call showPage()
 * after open(), so the page has reported its book, spine, page list and first chapter before the
 * step under test. The inherited @Before gives each test a fresh app and server, and the inherited
 * @After releases any media proxy still running.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.reader.proxy.MediaProxy;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.net.HttpURLConnection;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.host.AppHost;

/**
 * The reader's jobs from the program's start (see ReaderSession for how the page is played).
 */
public class ReaderTest extends ReaderSession {

	@Test
	public void openingADownloadedBookShowsItInTheReader() throws Exception {
		open();
		// The loading dialog is taken as the last ProgressDialog among those shown. It must be up
		// right after open() and down only after showPage(), so the page's start is what dismisses
		// it.
		Dialog loading = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			loading = dialog instanceof ProgressDialog ? dialog : loading;
		}
		// If no ProgressDialog was shown, loading is still null here and this line throws instead
		// of failing the assertion.
		assertTrue(loading.isShowing());
		// Each getData call runs on the page's thread and returns the bridge's string: id 0 gives
		// the book id, 1 gives user JSON, 7 gives the location to open.
		assertEquals("b1001", js(() -> bridge.getData(0, "")));
		JSONObject user = new JSONObject(js(() -> bridge.getData(1, "")));
		assertEquals("Robin Reader", user.getString("name"));
		assertEquals("android", user.getString("platform"));
		// The location the page is asked to open must carry the same spine id as the intent's
		// idref extra. The leaving test shows the shelf setting that extra on reopening.
		String spineId = reader.getIntent().getStringExtra("idref");
		assertEquals(spineId, new JSONObject(js(() -> bridge.getData(7, ""))).getString("spineId"));
		JSONObject book = showPage();
		assertEquals("b1001", book.getString("id"));
		// The book's base URL is the same local host that served() and request() address.
		assertEquals(HOST, book.getString("src_url"));
		assertFalse(loading.isShowing());
		// Both titles are native TextViews, filled from what the page reported during showPage().
		assertEquals("Notes from the Harbour", text(R.id.txtBookTitle));
		assertEquals("Chapter 1: Morning Tide", text(R.id.txtChapterTitle));
	}

	@Test
	public void theMediaProxyServesTheBookOnlyWithTheReadersCookie() throws Exception {
		open();
		// The reader set this cookie for the host, and the WebView would send it. Here it is
		// replayed on a plain connection to the media proxy.
		String cookie = CookieManager.getInstance().getCookie(HOST + "/");
		HttpURLConnection request = request("/OPS/chapter1.xhtml", cookie);
		assertEquals(200, request.getResponseCode());
		assertTrue(read(request.getInputStream()).contains("The boats go out"));
		// With no cookie, or with a token that is not the reader's, any 4xx or 5xx code passes.
		assertTrue(request("/OPS/chapter1.xhtml", null).getResponseCode() >= 400);
		assertTrue(request("/OPS/chapter1.xhtml", "authToken=someone.else").getResponseCode() >= 400);
	}

	@Test
	public void thePageListFillsTheSliderAndGoToPageJumps() throws Exception {
		open();
		showPage();
		SeekBar slider = (SeekBar) reader.findViewById(R.id.seekBarPages);
		// showPage() reported two pages (chapter1,chapter2), so the slider's range is 0 to 1.
		assertEquals(1, slider.getMax());
		js(() -> bridge.updateProperties(6, "{\"currentPage\":1}"));
		assertEquals(1, slider.getProgress());
		// Page index 1 is shown one-based over the count, giving 2/2, and the chapter title
		// follows the page into chapter 2.
		assertEquals("2/2", text(R.id.txtPagesCount));
		assertEquals("Chapter 2: The Lamp Room", text(R.id.txtChapterTitle));
		// The context-menu image opens the go-to-page dialog. With a plain page list, typing 1
		// sends the number as a bare string, not JSON.
		reader.findViewById(R.id.img_reader_context_menu).performClick();
		Dialog goTo = ShadowDialog.getLatestDialog();
		((EditText) goTo.findViewById(R.id.edt_page_number)).setText("1");
		goTo.findViewById(R.id.btn_done).performClick();
		AppHost.settle(100);
		assertFalse(goTo.isShowing());
		assertTrue(page().got("notifyJSObservers('jumpToPage', '1')"));
		// A user move of the slider to progress 1 sends pageNumber as the one-based string "2"
		// with noCallBAck set. The quotes are escaped once for the JSON and once more for the
		// JavaScript literal.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 1, true);
		assertTrue(page().got("notifyJSObservers('jumpToPage', '{\\\"pageNumber\\\":\\\"2\\\",\\\"noCallBAck\\\":true}')"));
		// a book with printed page numbers: the page list names each page and its link
		js(() -> bridge.updateData(17, 122, "[{\"pageNum\":\"i\",\"link\":\"chapter1.xhtml\"},"
				+ "{\"pageNum\":\"1\",\"link\":\"chapter2.xhtml#ch2-stairs\"}]"));
		// With named pages, typed "1" is matched against pageNum, not position. It picks the
		// second entry, so its link is sent with the jump and the counter shows the label instead
		// of a fraction.
		reader.findViewById(R.id.img_reader_context_menu).performClick();
		goTo = ShadowDialog.getLatestDialog();
		((EditText) goTo.findViewById(R.id.edt_page_number)).setText("1");
		goTo.findViewById(R.id.btn_done).performClick();
		AppHost.settle(100);
		assertTrue(page().got("notifyJSObservers('jumpToPage', "
				+ "'{\\\"pageNumber\\\":\\\"1\\\",\\\"link\\\":\\\"chapter2.xhtml#ch2-stairs\\\",\\\"noCallBAck\\\":true}')"));
		assertEquals("1", text(R.id.txtPagesCount));
		assertEquals("Chapter 2: The Lamp Room", text(R.id.txtChapterTitle));
	}

	@Test
	public void settingsReachThePageAndAreSaved() throws Exception {
		open();
		showPage();
		shadowOf(reader).clickMenuItem(R.id.item_setting);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		SeekBar fontSize = (SeekBar) popup.getContentView().findViewById(R.id.fontSizeSeekBar);
		// Slider progress 8 is expected to be saved as fontSize 20. setProgress fires only
		// onProgressChanged, so the stop-tracking callback is called by hand.
		fontSize.setProgress(8);
		shadowOf(fontSize).getOnSeekBarChangeListener().onStopTrackingTouch(fontSize);
		popup.getContentView().findViewById(R.id.btn_save).performClick();
		AppHost.settle(100);
		assertFalse(popup.isShowing());
		JSONObject saved = library().getSettings();
		assertEquals(20, saved.getInt("fontSize"));
		// The page gets the saved JSON text run through escapeJavaScript, the escaping that
		// sentData() undoes.
		assertTrue(page().got("notifyJSObservers('applySettings', '" + StringEscapeUtils.escapeJavaScript(saved.toString()) + "')"));
		// Settings sent from the page replace the library's copy. They reach the page again only
		// when it next reports its layout, which the last two lines check.
		js(() -> bridge.updateData(11, 104, "{\"fontSize\":20,\"theme\":\"night\"}"));
		assertEquals("night", library().getSettings().getString("theme"));
		js(() -> bridge.updateProperties(9, "{\"isFixedLayout\":false}"));
		assertTrue(page().got("notifyJSObservers('applySettings', '{\\\"fontSize\\\":20,\\\"theme\\\":\\\"night\\\"}')"));
	}

	@Test
	public void syncsBringTheServersAnnotationsToThePage() throws Exception {
		// An annotation seeded before open() is part of the first sync.
		server.addAnnotation("robin@example.com", "b1001", note("n-first"));
		open();
		showPage();
		// After the page's start, the saved first-sync file for b1001 must be gone, meaning it was
		// consumed and not left on disk.
		assertFalse("the saved first sync was not used", new File(StoragePaths.getInstance().getSaveSyncPath("b1001")).exists());
		// The getData(8) call at the end of showPage() is answered through
		// handleResponseFromNative('8', ...), carrying the synced annotations.
		assertTrue(sent("handleResponseFromNative('8', ").contains("n-first"));
		server.addAnnotation("robin@example.com", "b1001", note("n-later"));
		// The save-sync item fetches again, and the reply reaches the page asynchronously, hence
		// the waitFor.
		shadowOf(reader).clickMenuItem(R.id.item_save_sync);
		assertTrue(AppHost.waitFor(() -> sent("notifyJSObservers('syncData', ") != null));
		assertTrue(sent("notifyJSObservers('syncData', ").contains("n-later"));
	}

	@Test
	public void leavingTheReaderReturnsToTheShelfWithThePositionSaved() throws Exception {
		open();
		showPage();
		String location = "{\"spineId\":\"chapter2\",\"positionPercent\":40}";
		// A location the page reports is uploaded without further calls. waitFor polls until the
		// server's last-read value equals it.
		js(() -> bridge.updateData(0, 111, location));
		assertTrue(AppHost.waitFor(() -> location.equals(server.lastRead("robin@example.com", "b1001"))));
		// Back alone does not finish the reader. It tells the page, and the reader finishes only
		// when the page answers with action 112.
		reader.onBackPressed();
		assertTrue(page().got("notifyJSObservers('backPressed', '')"));
		js(() -> bridge.performAction(112, "", 0));
		assertTrue(reader.isFinishing());
		// Handing control back to the shelf and closing the reader clears both the media proxy and
		// bridge singletons.
		AppHost.back(reader, shelf);
		AppHost.close(reader);
		assertNull(MediaProxy.getInstance());
		assertNull(ReaderBridge.getInstance());
		// The kept location {spineId chapter2, positionPercent 40} becomes idref chapter2 and href
		// #pos_40 when the book is opened again.
		assertEquals(location, library().getCurrentBook().getLastReadLocation());
		shelf.getWindow().getDecorView().findViewWithTag("b1001").performClick();
		Intent again = AppHost.started(ReaderActivity.class);
		assertEquals("chapter2", again.getStringExtra("idref"));
		assertEquals("#pos_40", again.getStringExtra("href"));
	}

	@Test
	public void theLinkBackButtonGoesBackAlongTheLinksFollowed() throws Exception {
		open();
		showPage();
		android.view.View back = reader.findViewById(R.id.hyperlink_back);
		// Link history starts empty, so the button starts disabled. Each followed link with
		// isReplacing false adds an entry.
		assertFalse(back.isEnabled());
		js(() -> bridge.performAction(131, "{\"isReplacing\":false,\"spineId\":\"chapter1\",\"anchor\":\"ch1-boats\"}", 0));
		js(() -> bridge.performAction(131, "{\"isReplacing\":false,\"spineId\":\"chapter2\",\"anchor\":\"ch2-keeper\"}", 0));
		assertTrue(back.isEnabled());
		back.performClick();
		// One step back sends the place before the last link, chapter1 at ch1-boats, under the
		// keys spine and position. That leaves nothing to go back to, so the button disables
		// again.
		JSONObject place = sentData("navigateBackHistory");
		assertEquals("chapter1", place.getString("spine"));
		assertEquals("ch1-boats", place.getString("position"));
		assertFalse(back.isEnabled());
	}

	/**
	 * Minimal note JSON for the seeded server. Every note built here is in chapter1.
	 */
	private static JSONObject note(String id) throws Exception {
		return new JSONObject().put("id", id).put("type", "note").put("spineId", "chapter1").put("text", "A note");
	}
}
