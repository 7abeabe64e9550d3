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
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.reader.proxy.MediaProxy;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.ReaderServer;
import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/**
 * The reader's jobs from the program's start: b1001 downloaded and opened from the bookshelf. Robolectric
 * runs no JavaScript, so the tests play the stand-in page (assets/web/reader.html): its requests go
 * through the reader's WebViewClient and its calls to webViewInterface run on a thread of their own,
 * as the WebView's JavaScript thread; what native sends the page is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class, HostResultReceiver.class,
		ReaderTest.Page.class })
public class ReaderTest {

	private static final String HOST = "http://127.0.0.1:9543";

	/** The reader's WebView: the scripts native sends the page (loadUrl("javascript:...")) are kept. */
	@Implements(WebView.class)
	public static class Page extends ShadowWebView {
		final List<String> urls = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}

		boolean got(String script) {
			return urls.contains("javascript:" + script + ";");
		}
	}

	private ReaderServer server;
	private BookshelfActivity shelf;
	private ReaderActivity reader;
	private ReaderBridge bridge;

	@Before
	public void freshApp() throws Exception {
		server = AppHost.reset();
	}

	/** Signs in, downloads b1001 and opens it from its tile: the reader is up and has loaded its page. */
	private void open() throws Exception {
		shelf = (BookshelfActivity) AppHost.signedIn();
		Book book = null;
		for (Book b : shelf.getBooksForTab("portal")) {
			book = b.getId().equals("b1001") ? b : book;
		}
		final Book b1001 = book;
		shelf.getWindow().getDecorView().findViewWithTag("downloadBtn_b1001").performClick();
		assertTrue(AppHost.waitFor(() -> b1001.getDownloadStatus() == 1 && b1001.getReadCount() == 1));
		AppHost.settle(300);
		shelf.getWindow().getDecorView().findViewWithTag("b1001").performClick();
		reader = AppHost.open(shelf, ReaderActivity.class);
		assertTrue("the reader page was not loaded",
				AppHost.waitFor(() -> page().urls.contains(HOST + "/android_asset/web/reader.html")));
		bridge = (ReaderBridge) page().getJavascriptInterface("webViewInterface");
	}

	private Page page() {
		return (Page) Shadow.extract(reader.webView);
	}

	/** Runs a call of the page's script on the page's own thread; then the app's UI work runs. */
	private <T> T js(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task, "JavaBridge").start();
		try {
			return task.get(20, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw (Exception) e.getCause();
		} finally {
			AppHost.settle(50);
		}
	}

	private interface Call {
		void run() throws Exception;
	}

	private void js(Call call) throws Exception {
		js(() -> {
			call.run();
			return null;
		});
	}

	/** What the reader's WebViewClient serves the page for that path (as the WebView asks it). */
	private String served(String path) throws IOException {
		WebResourceResponse response = shadowOf(reader.webView).getWebViewClient()
				.shouldInterceptRequest(reader.webView, HOST + path);
		return response.getData() == null ? null : read(response.getData());
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The stand-in page's start, as its script runs it: book, spine, page list, first chapter, loaded. */
	private JSONObject showPage() throws Exception {
		assertTrue(served("/android_asset/web/reader.html").contains("function notifyJSObservers(key, json)"));
		JSONObject book = new JSONObject(js(() -> bridge.getData(2, "")));
		String opf = served("/" + book.getString("package_doc_path"));
		assertTrue(opf.contains("<itemref idref=\"chapter1\"/>"));
		js(() -> bridge.updateData(27, 122, "{\"bodyFontSize\":\"16\"}"));
		js(() -> bridge.updateProperties(9, "{\"isFixedLayout\":false}"));
		js(() -> bridge.updateData(17, 122, "chapter1,chapter2"));
		assertTrue(served("/OPS/chapter1.xhtml").contains("Chapter 1: Morning Tide"));
		js(() -> bridge.updateProperties(6, "{\"currentPage\":0}"));
		js(() -> bridge.updateData(0, 111, "{\"spineId\":\"chapter1\",\"positionPercent\":0}"));
		js(() -> bridge.performAction(108, "", 0));
		js(() -> bridge.getData(8, ""));
		return book;
	}

	@After
	public void stopMediaProxy() {
		if (MediaProxy.getInstance() != null) {
			MediaProxy.getInstance().release();
		}
	}

	@Test
	public void openingADownloadedBookShowsItInTheReader() throws Exception {
		open();
		Dialog loading = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			loading = dialog instanceof ProgressDialog ? dialog : loading;
		}
		assertTrue(loading.isShowing());
		assertEquals("b1001", js(() -> bridge.getData(0, "")));
		JSONObject user = new JSONObject(js(() -> bridge.getData(1, "")));
		assertEquals("Robin Reader", user.getString("name"));
		assertEquals("android", user.getString("platform"));
		String spineId = reader.getIntent().getStringExtra("idref");
		assertEquals(spineId, new JSONObject(js(() -> bridge.getData(7, ""))).getString("spineId"));
		JSONObject book = showPage();
		assertEquals("b1001", book.getString("id"));
		assertEquals(HOST, book.getString("src_url"));
		assertFalse(loading.isShowing());
		assertEquals("Notes from the Harbour", text(R.id.txtBookTitle));
		assertEquals("Chapter 1: Morning Tide", text(R.id.txtChapterTitle));
	}

	@Test
	public void theMediaProxyServesTheBookOnlyWithTheReadersCookie() throws Exception {
		open();
		String cookie = CookieManager.getInstance().getCookie(HOST + "/");
		HttpURLConnection request = request("/OPS/chapter1.xhtml", cookie);
		assertEquals(200, request.getResponseCode());
		assertTrue(read(request.getInputStream()).contains("The boats go out"));
		assertTrue(request("/OPS/chapter1.xhtml", null).getResponseCode() >= 400);
		assertTrue(request("/OPS/chapter1.xhtml", "authToken=someone.else").getResponseCode() >= 400);
	}

	@Test
	public void thePageListFillsTheSliderAndGoToPageJumps() throws Exception {
		open();
		showPage();
		SeekBar slider = (SeekBar) reader.findViewById(R.id.seekBarPages);
		assertEquals(1, slider.getMax());
		js(() -> bridge.updateProperties(6, "{\"currentPage\":1}"));
		assertEquals(1, slider.getProgress());
		assertEquals("2/2", text(R.id.txtPagesCount));
		assertEquals("Chapter 2: The Lamp Room", text(R.id.txtChapterTitle));
		reader.findViewById(R.id.img_reader_context_menu).performClick();
		Dialog goTo = ShadowDialog.getLatestDialog();
		((EditText) goTo.findViewById(R.id.edt_page_number)).setText("1");
		goTo.findViewById(R.id.btn_done).performClick();
		AppHost.settle(100);
		assertFalse(goTo.isShowing());
		assertTrue(page().got("notifyJSObservers('jumpToPage', '1')"));
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 1, true);
		assertTrue(page().got("notifyJSObservers('jumpToPage', '{\\\"pageNumber\\\":\\\"2\\\",\\\"noCallBAck\\\":true}')"));
		// a book with printed page numbers: the page list names each page and its link
		js(() -> bridge.updateData(17, 122, "[{\"pageNum\":\"i\",\"link\":\"chapter1.xhtml\"},"
				+ "{\"pageNum\":\"1\",\"link\":\"chapter2.xhtml#ch2-stairs\"}]"));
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
		fontSize.setProgress(8);
		shadowOf(fontSize).getOnSeekBarChangeListener().onStopTrackingTouch(fontSize);
		popup.getContentView().findViewById(R.id.btn_save).performClick();
		AppHost.settle(100);
		assertFalse(popup.isShowing());
		JSONObject saved = library().getSettings();
		assertEquals(20, saved.getInt("fontSize"));
		assertTrue(page().got("notifyJSObservers('applySettings', '" + StringEscapeUtils.escapeJavaScript(saved.toString()) + "')"));
		js(() -> bridge.updateData(11, 104, "{\"fontSize\":20,\"theme\":\"night\"}"));
		assertEquals("night", library().getSettings().getString("theme"));
		js(() -> bridge.updateProperties(9, "{\"isFixedLayout\":false}"));
		assertTrue(page().got("notifyJSObservers('applySettings', '{\\\"fontSize\\\":20,\\\"theme\\\":\\\"night\\\"}')"));
	}

	@Test
	public void syncsBringTheServersAnnotationsToThePage() throws Exception {
		server.addAnnotation("robin@example.com", "b1001", note("n-first"));
		open();
		showPage();
		assertFalse("the saved first sync was not used", new File(StoragePaths.getInstance().getSaveSyncPath("b1001")).exists());
		assertTrue(sent("handleResponseFromNative('8', ").contains("n-first"));
		server.addAnnotation("robin@example.com", "b1001", note("n-later"));
		shadowOf(reader).clickMenuItem(R.id.item_save_sync);
		assertTrue(AppHost.waitFor(() -> sent("notifyJSObservers('syncData', ") != null));
		assertTrue(sent("notifyJSObservers('syncData', ").contains("n-later"));
	}

	@Test
	public void leavingTheReaderReturnsToTheShelfWithThePositionSaved() throws Exception {
		open();
		showPage();
		String location = "{\"spineId\":\"chapter2\",\"positionPercent\":40}";
		js(() -> bridge.updateData(0, 111, location));
		assertTrue(AppHost.waitFor(() -> location.equals(server.lastRead("robin@example.com", "b1001"))));
		reader.onBackPressed();
		assertTrue(page().got("notifyJSObservers('backPressed', '')"));
		js(() -> bridge.performAction(112, "", 0));
		assertTrue(reader.isFinishing());
		AppHost.back(reader, shelf);
		AppHost.close(reader);
		assertNull(MediaProxy.getInstance());
		assertNull(ReaderBridge.getInstance());
		assertEquals(location, library().getCurrentBook().getLastReadLocation());
		shelf.getWindow().getDecorView().findViewWithTag("b1001").performClick();
		Intent again = AppHost.started(ReaderActivity.class);
		assertEquals("chapter2", again.getStringExtra("idref"));
		assertEquals("#pos_40", again.getStringExtra("href"));
	}

	private BookshelfPresenter library() {
		return (BookshelfPresenter) OpenPageFacade.getInstance().getProxy("LIBRARY_PROXY");
	}

	private String text(int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/** The last script native sent the page that starts so, or null. */
	private String sent(String start) {
		String found = null;
		for (String url : page().urls) {
			found = url.startsWith("javascript:" + start) ? url : found;
		}
		return found;
	}

	private static JSONObject note(String id) throws Exception {
		return new JSONObject().put("id", id).put("type", "note").put("spineId", "chapter1").put("text", "A note");
	}

	/** A request to the media proxy as the WebView makes it (with the given Cookie header). */
	private static HttpURLConnection request(String path, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}
}
