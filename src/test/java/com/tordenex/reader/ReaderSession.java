package com.tordenex.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.LaunchActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.reader.proxy.MediaProxy;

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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import standin.ReaderServer;
import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/**
 * A book opened in the reader from the program's start, for the reader's tests: b1001 downloaded and
 * opened from the bookshelf. Robolectric runs no JavaScript, so the tests play the stand-in page
 * (assets/web/reader.html): its requests go through the reader's WebViewClient and its calls to
 * webViewInterface run on a thread of their own, as the WebView's JavaScript thread; what native
 * sends the page is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class, HostResultReceiver.class,
		ReaderSession.Page.class })
public abstract class ReaderSession {

	protected static final String HOST = "http://127.0.0.1:9543";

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

	protected ReaderServer server;
	protected BookshelfActivity shelf;
	protected ReaderActivity reader;
	protected ReaderBridge bridge;

	@Before
	public void freshApp() throws Exception {
		server = AppHost.reset();
	}

	/** Signs in, downloads b1001 and opens it from its tile: the reader is up and has loaded its page. */
	protected void open() throws Exception {
		open("robin@example.com", "Harbour-2024");
	}

	/** As open(), for that user of the seed. */
	protected void open(String user, String password) throws Exception {
		shelf = (BookshelfActivity) AppHost.signIn(AppHost.followAll(AppHost.launch(LaunchActivity.class, null)), user, password);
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

	protected Page page() {
		return (Page) Shadow.extract(reader.webView);
	}

	/** Runs a call of the page's script on the page's own thread; then the app's UI work runs. */
	protected <T> T js(Callable<T> call) throws Exception {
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

	protected interface Call {
		void run() throws Exception;
	}

	protected void js(Call call) throws Exception {
		js(() -> {
			call.run();
			return null;
		});
	}

	/** What the reader's WebViewClient serves the page for that path (as the WebView asks it). */
	protected String served(String path) throws IOException {
		WebResourceResponse response = shadowOf(reader.webView).getWebViewClient()
				.shouldInterceptRequest(reader.webView, HOST + path);
		return response.getData() == null ? null : read(response.getData());
	}

	protected static String read(InputStream in) throws IOException {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The stand-in page's start, as its script runs it: book, spine, page list, first chapter, loaded. */
	protected JSONObject showPage() throws Exception {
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

	protected BookshelfPresenter library() {
		return (BookshelfPresenter) OpenPageFacade.getInstance().getProxy("LIBRARY_PROXY");
	}

	protected String text(int id) {
		return ((TextView) reader.findViewById(id)).getText().toString();
	}

	/** The last script native sent the page that starts so, or null. */
	protected String sent(String start) {
		String found = null;
		for (String url : page().urls) {
			found = url.startsWith("javascript:" + start) ? url : found;
		}
		return found;
	}

	/** The JSON that the last notifyJSObservers(key, ...) native sent the page carried. */
	protected JSONObject sentData(String key) throws Exception {
		return new JSONObject(StringEscapeUtils.unescapeJavaScript(sent("notifyJSObservers('" + key + "', ")
				.replaceAll("^javascript:notifyJSObservers\\('" + key + "', '|'\\);$", "")));
	}

	/** A request to the media proxy as the WebView makes it (with the given Cookie header). */
	protected static HttpURLConnection request(String path, String cookie) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		return connection;
	}
}
