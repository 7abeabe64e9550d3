/*
 * Connects one open book's reader activity, the JavaScript page in its WebView, and the shared
 * proxies that hold book, download, analytics and search state. a(String, Object) stores the
 * activity. a() then loads the current book, opens its encrypted package and sets up the media
 * proxy and analytics sender. attachWebView exposes a ReaderBridge that JavaScript calls back into
 * through the interface methods below. setTextSize builds a page index (pageMaps, pageList,
 * pageLinks, pageCount) from either a JSON page list or a comma-separated spine list, and that
 * index drives the page slider, the page label and the chapter title. Notifications and asset
 * download callbacks are forwarded to the page through notifyJSObservers, and j() releases the
 * media proxy and nulls the shared references.
 */
package com.tordenex.reader.mediator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.crashlytics.android.Crashlytics;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.EncryptedBookReader;
import com.taldatra.util.NetworkChangeReceiver;
import com.taldatra.util.NetworkUtil;
import com.google.common.collect.Iterables;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.user.Account;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.DownloadItem;
import com.tordenex.main.user.NavigationHistory;
import com.tordenex.main.user.StatementSender;
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.main.user.UserProxy;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.OverviewPresenter;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderController;
import com.tordenex.reader.annotation.highlight.HighlightPopup;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.reader.bridge.ReaderMediator;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.proxy.MediaProxy;
import com.tordenex.reader.pagination.GoToPageDialog;
import com.tordenex.reader.pagination.GoToPageListener;
import com.tordenex.reader.pagination.PageSlider;
import com.tordenex.reader.search.results.SearchWorker;
import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.mediator.SearchPanelMediator;
import com.tordenex.reader.settings.SettingsDialog;
import com.tordenex.reader.settings.SettingsListener;
import com.tordenex.reader.sync.SyncManager;
import com.tordenex.tracking.Analytics;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.SessionState;
import com.tordenex.tracking.StoragePaths;
import com.tordenex.webview.WebviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.a.a.a.b.e;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many overridden methods are one-line relays: each body forwards to a single ReaderBridge or
 * ReaderActivity call, and that call, not the method name, is what the method does.
 */
public class ReaderViewMediator extends org.a.a.a.c.c.a_2 implements OverviewPresenter, ReaderController, GoToPageListener, ReaderMediator, SettingsListener {
	private BookshelfPresenter libraryProxy;
	private ReaderBridge webInterface;
	private OpenPageDatabase appSettings;
	private Book bookModel;
	private ActivityOverview overviewActivity;
	private ReaderActivity readerActivity;
	/**
	 * Next key handed out by addPageEntry; mapSpineIds resets it to 0 before each spine-list
	 * indexing, so keys match list positions.
	 */
	private Integer pageKeyCounter;
	/**
	 * One single-entry map per page, keyed by the page index as a string, with the chapter title
	 * as value; getPageLink reads the entry at the same position, and setTextSize replaces the
	 * whole list on every call.
	 */
	private ArrayList<HashMap<String, String>> pageMaps = new ArrayList<HashMap<String, String>>();
	private HighlightPopup annotationPresenter;
	private EncryptedBookReader bookLicense;
	private StoragePaths pathProvider;
	private StatementSender analyticsProxy;
	private PageSlider pageViewer;
	private TextView pageCountView;
	private int pageCount;
	private SettingsDialog readerOverlay;
	/**
	 * True while the settings overlay opened by scrollToTop is up; saveState and onClose set it
	 * back to false.
	 */
	private Boolean overlayShowing = false;
	private String selectedText = "";
	private MediaProxy enrichmentManager;
	/**
	 * Filled lazily by getBaseUrl from the media proxy's server URL; launchFileWidget and
	 * launchHtml5Widget read the field directly, so they see whatever value it holds at that
	 * moment.
	 */
	private String localhostPath = "";
	private GoToPageDialog gotoPageDialog;
	/**
	 * Set only by setPageLayout from the "style" field and returned by getBookTitle.
	 */
	private String bookStyle = "";
	private org.a.a.a.c.b.a_2 facade;
	/**
	 * Holds the enrichment entry found by the last updateAssetState call; onAssetDownloadStatus
	 * reads its file size right after that call.
	 */
	private DownloadItem assetTracker;
	/**
	 * Page label in its original case, recorded by findPageIndex on a match and then sent as
	 * pageNumber by onPageEntered.
	 */
	private String lastPageLabel = "";
	/**
	 * Page-list entries carrying pageNum and link; set only when setTextSize receives a page list.
	 */
	private JSONArray pageList;
	/**
	 * Lower-cased page label mapped to its link, so label lookups in onPageEntered ignore case.
	 */
	private HashMap<String, String> pageLinks;
	private NavigationHistory navigationHistory;
	private Boolean useNativeFeeds;
	/**
	 * Carried across indexPages entries so that a page whose link matches no TOC entry inherits
	 * the last title found; setTextSize does not reset it.
	 */
	private String lastChapterTitle = "";
	private BookDownloadProxy downloadProxy;

	public ReaderViewMediator(Activity activity) {
		// readerActivity is not set here; a(String, Object) assigns it later from its data
		// argument.
		super("ReaderViewMediator", activity);
	}

	/**
	 * Expects data to be the ReaderActivity, and any other type fails the cast. The useNativeFeeds
	 * flag read here selects openMenu's path and is also the value isPageBookmarked returns.
	 */
	@Override
	public void a(String topic, Object data) {
		super.a(topic, data);
		this.readerActivity = (ReaderActivity)data;
		this.pathProvider = StoragePaths.getInstance();
		useNativeFeeds = readerActivity.getResources().getBoolean(R.bool.useNativeFeeds);
	}

	/**
	 * Passes this instance to ApplicationMediator.setOverview, using the object facade.j returns
	 * for that name.
	 */
	private void registerApplicationMediator() {
		ApplicationMediator appRoot = (ApplicationMediator)facade.j("ApplicationMediator");
		appRoot.setOverview(this);
	}

	/**
	 * When facade.i reports "SearchViewMediator", the existing object is reused and its a() is
	 * called; otherwise a new SearchPanelMediator for the activity is given to facade.a.
	 */
	private void ensureSearchMediator() {
		if (facade.i("SearchViewMediator")) {
			SearchMediator searchProxy2 = (SearchMediator)facade.j("SearchViewMediator");
			searchProxy2.a();
		} else {
			SearchPanelMediator searchView = new SearchPanelMediator(readerActivity);
			facade.a(searchView);
		}
	}

	@Override
	public void a() {
		// The order matters. facade must be set before any lookup, the book must be fetched before
		// checkLicense and initEnrichment read it, and checkLicense must create bookLicense before
		// initEnrichment passes it to the media proxy. Any exception finishes the activity and
		// returns early, so the Crashlytics keys below are set only after a full setup.
		try {
			facade = V();
			registerApplicationMediator();
			OpenPageDatabase.createInstance2(readerActivity);
			appSettings = OpenPageDatabase.getInstance();
			libraryProxy = (BookshelfPresenter)facade.k("LIBRARY_PROXY");

			downloadProxy = (BookDownloadProxy)facade.k("DOWNLOAD_PROXY");
			libraryProxy.registerObserver();
			bookModel = libraryProxy.getCurrentBook();

			// AppState.deviceId receives the book id; later calls use it as the book key for
			// saveSettings, saveReadingPosition, setBookDetailStatus and the navigation history.
			AppState.deviceId = bookModel.getId();
			AppState.isSyncing = bookModel.hasPortalSubscription();
			readerActivity.setBookTitle(bookModel.getTitle());

			// checkLicense may finish the activity when the package will not open, but the rest of
			// this setup still runs.
			checkLicense();
			libraryProxy.setBookDetailStatus(AppState.deviceId, 1, bookModel.getSaveSyncStatus());
			libraryProxy.setReadStatus(Constants.valueOne.intValue());

			Boolean useNative = readerActivity.getResources().getBoolean(R.bool.useNativeComponents);
			if (!useNative) {
				ensureSearchMediator();
			}

			// An analytics sender already known to facade.h is reused; otherwise a new one is
			// created and handed to facade.a before its context is set.
			if (facade.h("ANALYTICS_PROXY")) {
				analyticsProxy  = (StatementSender)facade.k("ANALYTICS_PROXY");
			} else {
				analyticsProxy = new StatementSender("ANALYTICS_PROXY");
				facade.a(analyticsProxy);
			}
			analyticsProxy.setContext(readerActivity);
			this.initEnrichment();
			libraryProxy.setSearchQuery("");
		} catch (Exception e) {
			Log.e("JSLogs", "Something went wrong in Reader");
			readerActivity.finish();
			return;
		}
		Crashlytics.setString("bookTitle", bookModel.getTitle());
		Crashlytics.setString("bookId", bookModel.getId());
		Crashlytics.setString(Constants.bookIsbnKey, bookModel.getIsbn());
	}

	@Override
	public Boolean isPageBookmarked() {
		return useNativeFeeds;
	}
	/**
	 * Must run after checkLicense, because bookLicense becomes the media proxy's resource loader.
	 * When showSecuredEnrichment is on, a fresh EncryptedBookReader is used as the zip loader, and
	 * setBookPath receives the book's encryption key as stored, without the decoding that
	 * checkLicense applies.
	 */
	private void initEnrichment() {
		MediaProxy.init(readerActivity);
		this.enrichmentManager = MediaProxy.getInstance();
		this.enrichmentManager.setResourceLoader(this.bookLicense);
		enrichmentManager.setBasePath(bookModel.getPackageDocPath());
		enrichmentManager.setEventListener(this);
		if (readerActivity.getResources().getBoolean(R.bool.showSecuredEnrichment)) {
			enrichmentManager.setZipLoader(new EncryptedBookReader());
			enrichmentManager.setBookPath(bookModel.getEncryptionKey());
		}
		enrichmentManager.setOnlineBaseUrl(bookModel.getOpcrUrl());
	}

	/**
	 * Looks for spineId among the node's own spines first; each spine may be a JSON object with a
	 * spineId field or a plain id string. If that fails, it checks each direct chapter's spines,
	 * which are compared only as plain strings, and skips chapters that have none. The first match
	 * adds one page entry titled with that node or chapter and returns true. No match adds nothing
	 * and returns false.
	 */
	private Boolean matchSpineInNode(com.tordenex.main.user.Book item, String spineId) {
		Boolean foundInParent = Boolean.valueOf(false);
		String[] spiness = item.getSpines();
		String innerSpineId = "";
		int i2 = 0;
		while (i2 < spiness.length) {
			try {
				innerSpineId = new JSONObject(spiness[i2]).getString("spineId");
			} catch (JSONException ex) {
				innerSpineId = spiness[i2];
			}
			if (spineId.equals(innerSpineId)) {
				foundInParent = Boolean.valueOf(true);
				addPageEntry(item.getTitle());
				break;
			} else {
				i2++;
			}
		}
		if (foundInParent.booleanValue()) {
			return foundInParent;
		}
		ArrayList<Chapter> chapters = item.getChapters();
		for (int k2 = 0; k2 < chapters.size(); k2++) {
			Chapter childChapter = item.new Chapter();
			childChapter = chapters.get(k2);
			String[] childChapterSpines = childChapter.getSpines();
			if (childChapterSpines == null) {
				continue;
			}
			for (int j2 = 0; j2 < childChapterSpines.length; j2++) {
				if (!spineId.equals(childChapterSpines[j2])) {
					continue;
				}
				foundInParent = Boolean.valueOf(true);
				addPageEntry(childChapter.getTitle());
				break;
			}
			if (foundInParent.booleanValue()) {
			    break;
			}
		}
		return foundInParent;
	}

	/**
	 * Adds exactly one page entry per spine, in spine order, so entry positions line up with page
	 * indexes. A matched spine gets its TOC title. An unmatched spine gets an empty title, which
	 * addPageEntry turns into the previous page's title. For example, spines a,b,c where only a is
	 * in the TOC as Intro give keys 0, 1 and 2, all titled Intro.
	 */
	private void mapSpineIds(String[] spines) {
		int i2 = 0;
		ArrayList<com.tordenex.main.user.Book> tocItems = bookModel.getTocEntries();
		Boolean foundInSpine = Boolean.valueOf(false);
		pageKeyCounter = Integer.valueOf(0);
		while (i2 < spines.length) {
			int j2 = 0;
			while (j2 < tocItems.size()) {
				com.tordenex.main.user.Book item = tocItems.get(j2);
				foundInSpine = matchSpineInNode(item, spines[i2]);
				if (!foundInSpine.booleanValue()) {
					j2++;
					continue;
				}
				break;
			}
			// j2 reaching the end of the list with no match means no TOC node held this spine; an
			// empty TOC list also lands here.
			if (j2 == tocItems.size() && !foundInSpine.booleanValue()) {
				addPageEntry("");
			}
			i2++;
		}
	}

	private void addPageEntry(String title) {
		HashMap<String, String> map = new HashMap<String, String>();
		String pageTitle = StringEscapeUtils.unescapeJava(title);
		if (title.equals("")) {
			if (pageMaps.size() > 0) {
				// A page without a title reuses the previous page's title
				pageTitle = Iterables.get(pageMaps.get(pageMaps.size() - 1).values(), 0);
			}
		}
		// The entry is keyed by the counter's value before it is incremented
		Integer pageKey = pageKeyCounter;
		pageKeyCounter = Integer.valueOf(pageKey + 1);
		map.put(String.valueOf(pageKey), pageTitle);
		// The contains check skips only an entry equal in both key and title; every call takes a
		// fresh key, so it never merges two pages.
		if (!pageMaps.contains(map)) {
			pageMaps.add(map);
		}
	}

	/**
	 * Only a non-empty stored key is passed through AppUtils.decodeXorBase64 with
	 * Constants.keyBytes; otherwise the empty default goes to open. The package file is located by
	 * ISBN through StoragePaths. If the reader does not report itself open afterwards, the
	 * activity is finished.
	 */
	private void checkLicense() {
		this.bookLicense = new EncryptedBookReader();
		String bookPath = pathProvider.getEpubFilePath(bookModel.getIsbn());
		String key = bookModel.getEncryptionKey();
		String decryptionKey = "";
		if (key != null && !key.equals("")) {
			decryptionKey = AppUtils.decodeXorBase64(key, Constants.keyBytes);
		}
		this.bookLicense.open(bookPath, decryptionKey);
		if (!bookLicense.isOpen()) {
			readerActivity.finish();
		}
	}

	@Override
	public void a(String topicId) {
		f_2 = topicId;
	}

	/**
	 * The string from notification.a() is matched against the same seven names that i() lists;
	 * other names are ignored. notification.b() is turned into a string up front for the asset
	 * handlers. PUBLISH_BOOK_ERROR instead casts notification.b() to String as the code and passes
	 * notification.c() as the message.
	 */
	@Override
	public void a(e notification) {
		String notificationName = notification.a();
		String notificationData = "";
		if (notification.b() != null) {
			notificationData = notification.b().toString();
		}
		if (notificationName.equals("BOOKDETAIL_FETCHED")) {
			// On BOOKDETAIL_FETCHED, details are loaded first; then the book-detail file at
			// getBookDetailPath is deleted and the options menu is rebuilt.
			loadBookDetails();
			deleteBookFile(bookModel.getId());
			refreshOptionsMenu();
		} else if (notificationName.equals("SET_ANNOTATIONS_VISIBLE")) {
			libraryProxy.setSetting("showAnnotations", true);
		} else if (notificationName.equals("syncUnsuccessful")) {
			webInterface.notifyJSObservers("syncUnsuccessful", null);
		} else if (notificationName.equals("assetDownloadProgressChanged")) {
			onAssetDownloadProgress(notificationData);
		} else if (notificationName.equals("assetDownloadStatusChanged")) {
			onAssetDownloadStatus(notificationData);
		} else if (notificationName.equals("updateBookmarksTab")) {
			if (overviewActivity != null) {
				overviewActivity.disableBookmarksTab();
			}
		}  else if (notificationName.equals("PUBLISH_BOOK_ERROR")) {
			showPublishError((String)notification.b(), notification.c());
		}
	}
	/**
	 * Code 120 shows a revoked dialog that quotes the message, and code 119 shows an outdated
	 * dialog with fixed text. Any other code shows nothing; a null code throws in the string
	 * switch.
	 */
	private void showPublishError(String code, String message) {
		Dialog alertDialog;
		String messageToShow;
		switch (code) {
			case "120":
				messageToShow = readerActivity.getResources().getString(R.string.ERROR_BOOK_REVOKED) + " \""+ message + "\"";
				alertDialog = createErrorDialog(readerActivity, readerActivity.getString(R.string.revoked), messageToShow);
				alertDialog.show();
				break;
			case "119":
				alertDialog = createErrorDialog(readerActivity, readerActivity.getString(R.string.outdated), readerActivity.getString(R.string.outdated_message));
				alertDialog.show();
				break ;
		}
	}

	/**
	 * The dialog is not cancelable, so its single button is the only way out. That button finishes
	 * the activity only when context is a ReaderActivity; otherwise it just closes the dialog.
	 */
	public Dialog createErrorDialog(final Context context, String dialogTitle, String errorMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(dialogTitle)
				.setMessage(errorMessage)
				.setCancelable(false);
		builder.setPositiveButton(context.getResources().getString(R.string.back_to_bookshelf), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ReaderActivity readerActivity = null;
				if(context instanceof ReaderActivity)
					readerActivity = (ReaderActivity) context;
				if(readerActivity != null)
					readerActivity.finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}

	private void refreshOptionsMenu() {
		readerActivity.invalidateOptionsMenu();
	}

	/**
	 * Reapplies the saved settings. Orientation is applied only when the settings JSON has that
	 * key, and a bad value is logged while the rest still runs. The whole settings object, or an
	 * empty string when none are saved, then goes to the page through applySettings.
	 */
	private void applyReaderSettings() {
		readerActivity.refreshChromeVisibility();
		JSONObject item = libraryProxy.getSettings();
		if (item != null) {
			try {
				if (item.has("orientation")) {
					readerActivity.setOrientation(Integer.valueOf(item.getInt("orientation")));
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		String jsonSettings = "";
		if (item != null) {
			jsonSettings = item.toString();
		}
		webInterface.applySettings(jsonSettings);
	}

	public void notifyJs(String observableId, String data) {
		webInterface.notifyJSObservers(observableId, data);
	}

	/**
	 * Returns {"myAppLocaleCookie": language} built from the default locale, falling back to "en"
	 * when the locale has no language; a French locale gives "fr".
	 */
	@Override
	public String getSearchResults() {
		JSONObject json = new JSONObject();
		String returnLanguage = "";
		String language = Locale.getDefault().getLanguage();
		if (language.equals("")) {
			returnLanguage = "en";
		} else {
			returnLanguage = language;
		}
		try {
			json.put("myAppLocaleCookie", returnLanguage);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * isFixedLayout is read from the JSON argument and defaults to false when the JSON or the key
	 * is bad. The result is stored in AppState.isOffline and passed to setAutoDownload.
	 * applyReaderSettings is then posted to the UI thread, as it changes the activity.
	 */
	@Override
	public void setTheme(String theme) {
		Boolean isFixedLayout = Boolean.valueOf(false);
		try {
			JSONObject isFixedLayoutJson = new JSONObject(theme);
			isFixedLayout = Boolean.valueOf(isFixedLayoutJson.getBoolean("isFixedLayout"));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		AppState.isOffline = isFixedLayout;
		libraryProxy.setAutoDownload(isFixedLayout);
		readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				applyReaderSettings();
			}
		});
	}

	/**
	 * Chrome is shown when either AppState.isOffline (set by setTheme) or AppState.isLoggedIn (set
	 * by setTextSize) is true, and hidden otherwise.
	 */
	private void applyFixedLayoutFlag() {
		Boolean isChromeVisible = Boolean.valueOf(false);
		if (AppState.isOffline || AppState.isLoggedIn) {
			isChromeVisible = Boolean.valueOf(true);
		}
		readerActivity.setReaderChromeVisible(isChromeVisible);
	}

	/**
	 * A save-sync status of 0 calls v with FETCH_SYNCED_DATA and sets the detail status to 1
	 * without loading the page. Any other status sends the book JSON, built with getBaseUrl and
	 * the ENABLE_MEDIA_PROXY and SEND_METADATA_EVENT flags, to the bridge and then loads the
	 * reader page.
	 */
	private void loadBookDetails() {
		if (bookModel.getSaveSyncStatus() == 0) {
			v("FETCH_SYNCED_DATA");
			libraryProxy.setBookDetailStatus(AppState.deviceId, 1, 1);
		} else {
			String baseUrl = getBaseUrl();
			webInterface.setBookDetails(bookModel.toJsonString(baseUrl, readerActivity.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY), readerActivity.getResources().getBoolean(R.bool.SEND_METADATA_EVENT)));
			readerActivity.loadReaderPage();
		}
	}

	/**
	 * Keep this list in step with the branches of a(e), which handles exactly these names.
	 */
	@Override
	public String[] i() {
		return new String[]{"BOOKDETAIL_FETCHED", "SET_ANNOTATIONS_VISIBLE", "syncUnsuccessful", "assetDownloadProgressChanged", "assetDownloadStatusChanged", "updateBookmarksTab", "PUBLISH_BOOK_ERROR"};
	}

	/**
	 * Must run after a(), because it reads bookModel and pathProvider. Most methods below call
	 * webInterface without a null check, so they rely on this having run. The bridge gets user
	 * info, book id and folder path (the ISBN sub-path plus a trailing slash) before it is exposed
	 * to JavaScript as webViewInterface.
	 */
	@Override
	public void attachWebView(WebView webView) {
		ReaderBridge.createInstance(webView);
		webInterface = ReaderBridge.getInstance();
		webInterface.addMediator(this);
		String userInfoObj = this.buildUserInfo();
		webInterface.setUserInfo(userInfoObj);
		String bookId = bookModel.getId();
		webInterface.setBookId(bookId);
		webInterface.setBookFolderPath(pathProvider.getSubPath(bookModel.getIsbn()) + "/");
		webView.addJavascriptInterface(webInterface, "webViewInterface");
	}

	/**
	 * The platform is set to "android" only when the isToSendXapiRequest resource flag is on;
	 * otherwise the account JSON goes out as the user proxy returns it.
	 */
	private String buildUserInfo() {
		org.a.a.a.c.b.a_2 registry = V();
		UserProxy userProxy = (UserProxy)registry.k("USER_PROXY");
		Account account = userProxy.getUserInfo();
		boolean isPlatformAndroid = readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest);
		if (isPlatformAndroid) {
			account.setPlatform("android");
		}

		return account.toJson();
	}

	@Override
	public void loadContent(String spineId, String anchor) {
		webInterface.setSpineData(spineId, anchor);
	}

	/**
	 * reload, stop, toggleToolbar and showSettings each forward one page event: swipe right, swipe
	 * left, long tap and window resize, in that order.
	 */
	@Override
	public void reload() {
		webInterface.swipeRight();
	}

	@Override
	public void stop() {
		webInterface.swipeLeft();
	}

	@Override
	public void toggleToolbar() {
		webInterface.handleLongTap();
	}

	@Override
	public void showSettings() {
		webInterface.windowResized();
	}

	/**
	 * Skipped when the bridge is not attached yet; hideToolbar passes the content height in dp as
	 * text, for example "640".
	 */
	@Override
	public void scrollToAnchor(String spacerHeight) {
		Log.i("Spacer Height", spacerHeight);
		if (webInterface != null) {
			webInterface.setSpacerHeight(spacerHeight);
		}
	}

	/**
	 * Handles a page jump in three cases. In page-list mode (AppState.isLoggedIn) with direct
	 * entry, pageJson holds a 1-based pageNumber; entry 3 reads pageList index 2, swaps in its
	 * pageNum label and adds its link. In page-list mode otherwise, pageJson is a page label
	 * looked up without regard to case; an unknown label only shows a toast, and the empty JSON
	 * object still goes to jumpToPage. In spine mode pageJson is passed through unchanged.
	 */
	@Override
	public void onPageEntered(String pageJson, Boolean isDirectEntry) {
		String pageNumber = "";
		String link = "";
		Boolean gotoFromInput = isDirectEntry;
		if (AppState.isLoggedIn) {
			JSONObject json = new JSONObject();
			try {
				if (isDirectEntry) {
					json = new JSONObject(pageJson);
					Integer pNo = Integer.valueOf(json.getString("pageNumber"));
					// A typed number of 0, or one past the end, makes getJSONObject throw
					// JSONException, which skips the rewrite; pageJson then keeps its original
					// text.
					JSONObject pageData = pageList.getJSONObject(pNo - 1);
					json.put("pageNumber", pageData.get("pageNum"));
					json.put("link", pageData.get("link"));
					navigateToPageNumber(Integer.toString(pNo - 1), false);
				} else {
					json = new JSONObject();
					link = (String)pageLinks.get(pageJson.toLowerCase());
					pageNumber = link;
					if (link == null || link.equals("")) {
						AppUtils.showToast(readerActivity, readerActivity.getResources().getString(R.string.READER_PAGE_NOT_EXIST), 0);
					} else {
						// findPageIndex also records the label's original case in lastPageLabel;
						// for example, typing "iv" matches "IV" and sends "IV" as the page number.
						Integer pNo = Integer.valueOf(findPageIndex(pageJson));
						pageViewer.setCurrentPage(pNo);
						json.put("pageNumber", lastPageLabel);
						json.put("link", pageNumber);
						json.put("noCallBAck", true);
						gotoFromInput = Boolean.valueOf(true);
						navigateToPageNumber(Integer.toString(pNo), false);
					}
				}
				pageJson = json.toString();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		// In spine mode navigateToPageNumber receives the raw text with fromJs false, so it treats
		// the number as 1-based and subtracts one.
		if (!AppState.isLoggedIn) {
			navigateToPageNumber(pageJson, Boolean.valueOf(false));
		}
		webInterface.jumpToPage(pageJson);
		// For direct entry, or a label that was found, the page label is refreshed from the
		// pageNumber field of the final JSON.
		if (gotoFromInput.booleanValue()) {
			try {
				JSONObject input = new JSONObject(pageJson);
				updatePageLabel(input.getString("pageNumber"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Drops the reference to the go-to-page dialog that nextPage created once a jump has been
		// handled.
		if (gotoPageDialog != null) {
			gotoPageDialog = null;
		}
	}

	/**
	 * Compares labels without regard to case and returns the first matching index. No match
	 * returns 0, the first page, and leaves lastPageLabel unchanged.
	 */
	private int findPageIndex(String pNumber) {
		String pNo = "";
		for (int i = 0; i < pageList.length(); i++) {
			try {
                pNo = pageList.getJSONObject(i).getString("pageNum");
                if (pNo.toLowerCase().equals(pNumber.toLowerCase())) {
					lastPageLabel = pNo;
					return i;
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Page-list mode shows the label alone; spine mode appends the count, so label "4" with 12
	 * pages shows "4/12". The text is set on the UI thread.
	 */
	private void updatePageLabel(final String pageNo) {
		this.readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String pageLabel = "";
				if (AppState.isLoggedIn) {
					pageLabel = pageNo;
				} else {
					pageLabel = pageNo + "/" +
								Integer.toString(pageCount);
				}
				pageCountView.setText(pageLabel);
			}
		});
	}

	/**
	 * loadUrl, dismissAll and showToast forward to navigateToTopic (with false), removeSelection
	 * and moveToBookmark respectively.
	 */
	@Override
	public void loadUrl(String topicId) {
		webInterface.navigateToTopic(topicId, false);
	}

	@Override
	public void dismissAll() {
		webInterface.removeSelection();
	}

	@Override
	public void showToast(String topicId) {
		webInterface.moveToBookmark(topicId);
	}

	/**
	 * Guarded by a null check, so it may be called before attachWebView without effect.
	 */
	@Override
	public void resume() {
		if (webInterface != null) {
			webInterface.renderBookmark();
		}
	}

	@Override
	public void showMessage(String message) {
		readerActivity.showToast(message);
	}

	@Override
	public void hideAnnotationMenu() {
		readerActivity.pauseWebViewTimers();
	}

	@Override
	public void setToolbarVisibility(Boolean isToolbarVisible) {
		readerActivity.toggleSystemUi(isToolbarVisible);
	}

	/**
	 * Reads the currentPage integer from the JSON; a missing or non-integer value is logged and
	 * the display is left as it was.
	 */
	@Override
	public void setReadingMode(String item) {
		try {
			JSONObject tempObj = new JSONObject(item);
			Integer currentPage = Integer.valueOf(tempObj.getInt("currentPage"));
			updatePageNumberDisplay(currentPage);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the settings overlay anchored to the WebView, passing the sum of the action bar and
	 * status bar heights as the offset; 56 px plus 24 px gives 80. overlayShowing makes a later
	 * saveState close the overlay instead of forwarding the back press.
	 */
	@Override
	public void scrollToTop() {
		if (readerActivity != null) {
			int statusBarHeightPx = 0;
			ActionBar actionBar = readerActivity.getActionBar();
			int actionBarHeight = actionBar.getHeight();
			AppUtils appUtils = AppUtils.getInstance();
			statusBarHeightPx = appUtils.getStatusBarHeight(readerActivity);
			View topHost = readerActivity.findViewById(R.id.webView);
			readerOverlay = new SettingsDialog(readerActivity, topHost);
			readerOverlay.setListener(this);
			JSONObject json = bookModel.getSettings();
			readerOverlay.show(json, actionBarHeight + statusBarHeightPx);
			overlayShowing = true;
		}
	}

	/**
	 * Each call creates and shows a new highlight popup anchored at the highlight_annotation view,
	 * then sets this as its listener.
	 */
	@Override
	public void restoreState() {
		View topHost = readerActivity.findViewById(R.id.highlight_annotation);
		annotationPresenter = new HighlightPopup(readerActivity, topHost);
		annotationPresenter.show();
		annotationPresenter.setListener(this);
	}

	/**
	 * The text is stored before checkSelectionOverlapped is sent to the page, and only then is the
	 * highlight popup dismissed.
	 */
	public void setSelectedText(String res) {
		selectedText = res;
		previousPage();
		printPage();
	}

	@Override
	public String getSelectedText2() {
		return selectedText;
	}

	@Override
	public void printPage() {
		if (annotationPresenter != null) {
			annotationPresenter.dismissPopup();
		}
	}

	/**
	 * Opens an in-app web view with a URL from Constants and the COMMON_REPORT_XAPI title.
	 */
	@Override
	public void recycle() {
		Intent intent = new Intent(readerActivity, WebviewActivity.class);
		intent.putExtra("url", Constants.wikipediaUrl);
		String title = readerActivity.getString(R.string.COMMON_REPORT_XAPI);
		intent.putExtra("title", title);
		readerActivity.startActivity(intent);
	}

	/**
	 * When useNativeFeeds is on, FeedsActivity starts with request code 4 for a result. Otherwise
	 * the page is told to launchFeeds and the system UI is toggled off.
	 */
	@Override
	public void openMenu() {
		if (useNativeFeeds) {
			if (readerActivity!= null) {
				Intent intentToFeedsActivity = new Intent(readerActivity,
						FeedsActivity.class);
				readerActivity.startActivityForResult(intentToFeedsActivity,4);
			}
		} else {
			webInterface.notifyJSObservers("launchFeeds", "");
			this.setToolbarVisibility(Boolean.valueOf(false));
		}
	}

	/**
	 * Any open settings overlay is closed first. Unless the native glossary flag is on, the page
	 * is then told to launchGlossary and the system UI is toggled off; with no bridge attached,
	 * nothing is sent.
	 */
	@Override
	public void updateProgress() {
		if (this.readerOverlay != null) {
			this.readerOverlay.close();
		}
		Boolean showNativeComponent = readerActivity.getResources().getBoolean(R.bool.useNativeGlossary);
		if (!showNativeComponent) {
			if (webInterface != null) {
				bookModel.isGlossaryDefined();
				webInterface.notifyJSObservers("launchGlossary", "");
				this.setToolbarVisibility(Boolean.valueOf(false));
			}
		}
	}


	/**
	 * Orientation, page settings and storage are applied in that order. A missing or bad
	 * orientation throws before applySettings, so neither the page update nor the save happens.
	 */
	@Override
	public void onSettingsSaved(String tempObj) {
		try {
			JSONObject jSONObject = new JSONObject(tempObj);
			Integer o = Integer.valueOf(jSONObject.getInt("orientation"));
			readerActivity.setOrientation(o);
			webInterface.applySettings(tempObj);
			updateSettings(jSONObject);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Clearing both fields means the next scrollToTop builds a new overlay and saveState no longer
	 * tries to close this one.
	 */
	@Override
	public void onClose() {
		readerOverlay = null;
		overlayShowing = false;
	}

	/**
	 * Settings are saved under AppState.deviceId, which a() set to the book id.
	 */
	@Override
	public void updateSettings(JSONObject item) {
		libraryProxy.saveSettings(AppState.deviceId, item);
	};


	/**
	 * Called at the end of setTextSize, after pageMaps and pageCount are built. The page-count
	 * text is set to visibility 0 (View.VISIBLE) in page-list or fixed-layout mode and to 8
	 * (View.GONE) otherwise, on the UI thread. The slider is created with the negation of the
	 * book's cached flag and receives the full page index.
	 */
	private void initPageCounter() {
		Boolean isPartialIndexing = Boolean.valueOf(false);
		isPartialIndexing = Boolean.valueOf(bookModel.getCachedFlag());
		pageCountView = (TextView)readerActivity.findViewById(R.id.txtPagesCount);
		readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (AppState.isLoggedIn || AppState.isOffline) {
					pageCountView.setVisibility(0);
				} else {
					pageCountView.setVisibility(8);
				}
			}
		});
		ViewGroup viewFrame = (ViewGroup)readerActivity.findViewById(R.id.main_reader);
		pageViewer = new PageSlider(this.readerActivity, viewFrame, !isPartialIndexing);
		pageViewer.setCallback(this);
		pageViewer.setPages(Integer.valueOf(pageCount), pageMaps);
	}

	/**
	 * A value of -1 means no current page: the label becomes "-", the slider goes to 0 and the
	 * chapter title is cleared. Otherwise currentPage is a 0-based index. The chapter title comes
	 * from navigateToPageNumber with fromJs true, so no subtraction happens. Page-list mode shows
	 * pageList[currentPage].pageNum. Spine mode shows index plus one over the count: index 4 of 10
	 * gives "5/10", or "10\5" in a right-to-left layout. Nothing happens before initPageCounter
	 * creates the slider.
	 */
	private void updatePageNumberDisplay(final Integer currentPage) {
		if (readerActivity != null) {
			readerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (pageViewer != null) {
						String pageLabel = "";
						if (currentPage == -1) {
							pageLabel = "-";
							pageViewer.setCurrentPage(Integer.valueOf(0));
							readerActivity.setChapterTitle("");
						} else {
							String pNumber = Integer.toString(currentPage);
							navigateToPageNumber(pNumber, true);
							pageViewer.setCurrentPage(currentPage);
							if (AppState.isLoggedIn) {
								try {
									JSONObject pageData = pageList.getJSONObject(currentPage);
									if (pageData != null) {
										pageLabel = pageData.getString("pageNum");
									}
								} catch (JSONException ex) {
									ex.printStackTrace();
								}
							} else {
								String currentPageOnly = Integer.toString(currentPage + 1);
								AppUtils appUtils = new AppUtils();
								if (!appUtils.isRtlLayout(readerActivity)) {
									pageLabel = currentPageOnly + "/" + Integer.toString(pageCount);
								} else {
									pageLabel = Integer.toString(pageCount) + "\\" + currentPageOnly;
								}
							}
						}
						pageCountView.setText(pageLabel);
					}
				}
			});
		}
	}

	/**
	 * pNumber may be JSON holding pageNumber or a bare number; text that is not JSON falls through
	 * unchanged. Numbers above pageCount are ignored. The value is used as an index directly for
	 * calls from JavaScript or in page-list mode; otherwise it is read as 1-based and reduced by
	 * one, so "5" reads pageMaps[4]. Non-numeric input such as a roman label is caught and leaves
	 * the title unchanged.
	 */
	private void navigateToPageNumber(String pNumber, Boolean fromJs) {
		int pno = 0;
		Integer itemsTotalCount = Integer.valueOf(pageCount);
		try {
			JSONObject json = new JSONObject(pNumber);
			pNumber = json.getString("pageNumber");
		} catch (JSONException ex) {}
		try {
			int position = Integer.parseInt(pNumber);
			if (position <= itemsTotalCount) {
				pno = position;
				if (!fromJs) {
					if (!AppState.isLoggedIn) {
						pno = position - 1;
					}
				}
				ReaderActivity reader = this.readerActivity;
				if (reader != null) {
					reader.setChapterTitle(getPageLink(Integer.valueOf(pno)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Negative or out-of-range indexes give an empty title. The lookup reads the entry at the
	 * given position by that same key, relying on both indexers keying entries by position.
	 */
	private String getPageLink(Integer pageNumber) {
		String pageTitle;
		if (pageNumber < 0) {
			return "";
		}
		String pageKey = Integer.toString(pageNumber);
		Map<String, String> pageMember = new HashMap<String, String>();
		if (pageNumber < pageMaps.size()) {
			pageMember = (Map<String, String>)pageMaps.get(pageNumber);
			pageTitle = (String)pageMember.get(pageKey);
		} else {
			pageTitle = "";
		}
		return pageTitle;
	}

	/**
	 * Creates a new go-to-page dialog with this as its callback each time; onPageEntered drops the
	 * reference after a jump.
	 */
	@Override
	public void nextPage() {
		gotoPageDialog = new GoToPageDialog(readerActivity, R.layout.dialog_gotopage, readerActivity.getResources());
		gotoPageDialog.setCallback(this);
	}

	/**
	 * The boolean result of delete is not checked, so a missing file is a silent no-op.
	 */
	private void deleteBookFile(String bookId) {
		String packageDocPath = pathProvider.getBookDetailPath(bookId);
		File bookFile = new File(packageDocPath);
		bookFile.delete();
	}

	@Override
	public void evaluateScript(String script) {
		webInterface.navigateFromSearch(script);
	}

	/**
	 * Only sends the checkSelectionOverlapped event to the page; showDialog acts on JSON that
	 * carries isSelectionOverlapped.
	 */
	@Override
	public void previousPage() {
		webInterface.notifyJSObservers("checkSelectionOverlapped","");
	}

	/**
	 * Sends {"isShowing": show} to the page under nativeBarsStatus.
	 */
	@Override
	public void setLoading(Boolean show) {
		JSONObject json = new JSONObject();
		try {
			json.put("isShowing",show);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		webInterface.notifyJSObservers("nativeBarsStatus", json.toString());
	}

	/**
	 * Sets result code 2 with action userLoggedOut and closes the annotation panel; it does not
	 * finish the activity itself.
	 */
	@Override
	public void hideLoader() {
		Intent intent = new Intent();
		intent.putExtra("action", "userLoggedOut");
		readerActivity.setResult(2, intent);
		showLoader();
	}

	@Override
	public void showLoader() {
		readerActivity.runOnUiThread(new Runnable() {


			@Override
			public void run() {
				// Checked inside the runnable because j() may clear the field before the posted
				// code runs.
				if (readerActivity != null) {
					readerActivity.closeAnnotationPanel();
				}

			}
		});
	}

	/**
	 * Only action 103 is handled: it calls b with DELETE_ITEM and the asset id. Other codes are
	 * ignored.
	 */
	@Override
	public void sendAction(int action, String assetId) {
		if (action == 103) {
			b("DELETE_ITEM", (Object) assetId);
		}
	}

	/**
	 * Selection counts as finished unless isSelectionOverlapped is true; a missing key is logged
	 * and treated as not overlapped, so true is passed on.
	 */
	@Override
	public void showDialog(JSONObject data) {
		Boolean isObscure = false;
		try {
			isObscure = data.getBoolean("isSelectionOverlapped");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		readerActivity.onSelectionFinished(!isObscure);
	}

	/**
	 * Dismisses the loading dialog and records a Book Launched event for the book id. Outside
	 * fixed-layout mode it then sets the spacer height from the content height.
	 */
	@Override
	public void hideToolbar() {
		LoadingDialog.getInstance().dismiss();
		Analytics.trackEventDetailed((OpenPageApplication)readerActivity.getApplication(), "Bookshelf", "Book Launched", this.bookModel.getId());
		if (!AppState.isOffline) {
			scrollToAnchor(""+this.readerActivity.getContentHeightDp());
		}
	}

	@Override
	public EncryptedBookReader getSettings2() {
		return bookLicense;
	}

	/**
	 * After super.j, the media proxy is released and the shared references are nulled. Calls that
	 * arrive later find these fields null; the methods that check for null become no-ops, and the
	 * others throw.
	 */
	@Override
	public void j() {
		super.j();
		if (enrichmentManager != null) {
			enrichmentManager.release();
			enrichmentManager = null;
		}
		appSettings = null;
		readerActivity = null;
		overviewActivity = null;
		bookLicense = null;
		pathProvider = null;
		bookModel = null;
		libraryProxy = null;
		downloadProxy = null;
		webInterface = null;
		assetTracker = null;
	}

	/**
	 * Builds the page index from the page's result text. A JSON array whose first entry has
	 * pageNum is a page list: pageCount is its length, AppState.isLoggedIn becomes true and
	 * indexPages fills the index. Anything else, including an empty array, is split on commas as
	 * spine ids, so "a,b,c" gives pageCount 3, and AppState.isLoggedIn becomes false. Both paths
	 * then set chrome visibility and rebuild the slider.
	 */
	@Override
	public void setTextSize(String returnStatus) {
		pageMaps = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray indexResult = new JSONArray(returnStatus);
			// Fails for a comma-separated spine list instead of a page list
			indexResult.getJSONObject(0).getString("pageNum");
			pageCount = indexResult.length();
			AppState.isLoggedIn = true;
			indexPages(indexResult);
		} catch (JSONException ex) {
			AppState.isLoggedIn = false;
			String[] packageDocs = returnStatus.split(",");
			pageCount = Integer.valueOf(packageDocs.length);
			mapSpineIds(packageDocs);
		}
		applyFixedLayoutFlag();
		initPageCounter();
	}
	/**
	 * For each page, its lower-cased label is mapped to its link, and a pageMaps entry keyed by
	 * its index gets the chapter whose TOC URL matches the link's part before "#". Link
	 * "ch2.xhtml#p14" looks up "ch2.xhtml", and a page with no match reuses lastChapterTitle.
	 * Labels that differ only in case keep the last link. A page missing link or pageNum is logged
	 * and gets no entry, which shifts the positions of the entries after it.
	 */
	private void indexPages(JSONArray pages) {
		pageList = pages;
		pageLinks = new HashMap<String, String>();
		JSONObject page;
		int len = pages.length();
		for (int i = 0; i < len; i++) {
			try {
				page = pages.getJSONObject(i);
				String link = page.getString("link");
				String label = page.getString("pageNum");
				pageLinks.put(label.toLowerCase(), link);
				String[] linkText = link.split("#");
				String chapterTitle = findChapterTitle(linkText[0]);
				String chapterTitle2;
				if (chapterTitle.equals("")) {
					chapterTitle2 = lastChapterTitle;
				} else {
					chapterTitle2 = chapterTitle;
					lastChapterTitle = chapterTitle;
				}
				HashMap<String, String> pageEntry = new HashMap<String, String>();
				pageEntry.put(String.valueOf(i), chapterTitle2);
				pageMaps.add(pageEntry);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares the part before "#" of each top-level TOC URL, then of each direct child's URL, and
	 * returns the first matching title, or an empty string when nothing matches.
	 */
	private String findChapterTitle(String chapterHref) {
		ArrayList<com.tordenex.main.user.Book> pageList = bookModel.getTocEntries();
		int j = 0;
		while (j < pageList.size()) {
			com.tordenex.main.user.Book item = pageList.get(j);
			String[] itemUrl = item.getUrl().split("#");
			if (chapterHref.equals(itemUrl[0])) {
				return item.getTitle();
			}
			ArrayList<Chapter> childList = item.getChapters();
			int len = item.getChapters().size();
			int k = 0;
			while (k < len) {
				Chapter child = item.new Chapter();
				child = childList.get(k);
				String[] childUrlValue = child.getUrl().split("#");
				if (childUrlValue[0].equals(chapterHref)) {
					return child.getTitle();
				}
				k++;
			}
			j++;
		}
		return "";
	}

	/**
	 * Back handling: an open settings overlay is closed first; otherwise the back press goes to
	 * the page when the bridge is attached. The flag is cleared either way.
	 */
	@Override
	public void saveState() {
		if (overlayShowing) {
			readerOverlay.close();
		} else if (webInterface != null) {
			webInterface.handleBackPress();
		}
		overlayShowing = false;
	}

	/**
	 * asset and bookId are read first; if either is missing, the error is logged and the defaults
	 * (an empty object, an empty string) are used. Actions 6 and 5 update the download status, 4
	 * queues a download after a network check, and other codes do nothing.
	 */
	@Override
	public void sendActionData(int action, JSONObject json) {
		JSONObject asset = new JSONObject();
		String bookId = "";
		try {
			asset  = json.getJSONObject("asset");
			bookId = json.getString("bookId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (action) {
		case 6:
			downloadProxy.updateDownloadStatus(asset.toString(),bookId);
			break;
		case 5:
			downloadProxy.updateDownloadStatus(asset.toString(),bookId);
			break;
		case 4:
			startAssetDownload(asset.toString());
		}
	}

	/**
	 * A network type below 1 shows the no-internet toast and queues nothing. Otherwise the
	 * service-provider message is shown before the download is queued.
	 */
	private void startAssetDownload(String data) {
		int networkType = NetworkUtil.getNetworkType(readerActivity);
		if (networkType < 1) {
			String message = readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE);
			showMessage(message);
		} else {
			showNoServiceMessage();
			downloadProxy.queueAssetDownload(data);
		}
	}

	/**
	 * Action 9 removes the asset, 8 cancels its download and 7 resumes it after the same network
	 * check; other codes are ignored.
	 */
	@Override
	public void sendBookAction(int action, String data) {
		if (action == 9) {
			downloadProxy.removeAsset(data);
		} else if (action == 8) {
			downloadProxy.cancelAssetDownload(data);
		} else if (action == 7) {
			startAssetUpdate(data);
		}
	}

	private void startAssetUpdate(String data) {
		int networkType = NetworkUtil.getNetworkType(readerActivity);
		if (networkType < 1) {
			String message = readerActivity.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE);
			showMessage(message);
		} else {
			showNoServiceMessage();
			downloadProxy.resumeAssetDownload(data);
		}
	}

	/**
	 * Events for other books are dropped. For this book, the page receives the raw JSON first,
	 * then the book's enrichment entry is updated with the integer progress; a missing assetId or
	 * progress is only logged.
	 */
	public void onAssetDownloadProgress(String data) {
		if (isCurrentBook(data)) {
			webInterface.notifyJSObservers("assetDownloadProgressChanged", data);
			try {
				JSONObject json = new JSONObject(data);
				String assetId = json.getString("assetId");
				Integer progress = Integer.valueOf(json.getInt("progress"));
				updateAssetState(assetId, progress, "assetDownloadProgressChanged");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void onAssetDownloadStatus(String data) {
		if (isCurrentBook(data)) {
			webInterface.notifyJSObservers("assetDownloadStatusChanged", data);
			try {
				JSONObject json = new JSONObject(data);
				String assetId = json.getString("assetId");
				Integer status = json.getInt("status");
				updateAssetState(assetId, status,"assetDownloadStatusChanged");
				// Status 0 reaches the overview only when isAssetDeleted is present and true, and
				// status 3 always does. Both calls pass the tracker's file size first and the
				// status second, relying on updateAssetState having just set assetTracker.
				if (status == 0 && json.has("isAssetDeleted") && json.getBoolean("isAssetDeleted")) {
					updateOverviewProgress(assetTracker.getFileSize(), 0);
				} else if (status == 3) {
					updateOverviewProgress(assetTracker.getFileSize(), 3);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless an overview activity has been attached through attachView and not yet
	 * released.
	 */
	private void updateOverviewProgress(int status, int progress) {
		if (overviewActivity != null) {
			overviewActivity.notifyEnrichmentTab(status, progress);
		}
	}
	/**
	 * Looks the asset up in the library proxy's current book, not in bookModel, and notifies that
	 * entry with the event name and value.
	 */
	private void updateAssetState(String assetId, int data, String event) {
		Book book = libraryProxy.getCurrentBook();
		assetTracker = null;
		assetTracker = book.findEnrichmentData(assetId);
		assetTracker.notifyChange(event, Integer.valueOf(data));
	}

	/**
	 * Data without a bookId leaves the id empty. After j() has cleared bookModel, the comparison
	 * throws, which is caught and reported as false.
	 */
	private Boolean isCurrentBook(String data) {
		String remoteBookId = "";
		try {
			JSONObject json = new JSONObject(data);
			remoteBookId = json.getString("bookId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			if (remoteBookId.equals(bookModel.getId())) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}

	@Override
	public void openLink(String type, JSONObject data) {
		if (type.equals("file://")) {
			this.launchFileWidget(data);
		} else if (type.equals("html5")){
			launchHtml5Widget(data);
		}
	}

	/**
	 * The local server prefix is stripped from launchUrl, and only a path containing "/storage" is
	 * treated as downloaded and opened with a viewer; any other path shows the not-downloaded
	 * message. No app to open the file gives the unsupported-application message, and other errors
	 * are only logged.
	 */
	private void launchFileWidget(JSONObject data) {
		try {
			String openFileURL = data.getString("launchUrl");
			String replaceLocalhostPath = this.localhostPath;
			openFileURL = openFileURL.replace(replaceLocalhostPath, "");
			if (isLocalStoragePath(openFileURL)) {
				openFileWithViewer(openFileURL);
			} else {
				String errorMessage = readerActivity.getResources().getString(R.string.COMMON_ASSET_NOT_DOWNLOADED);
				showMessage(errorMessage);
			}
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			String errorMessage = readerActivity.getResources().getString(R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION);
			showMessage(errorMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isLocalStoragePath(String openFileURL) {
		if (openFileURL.contains("/storage")) {
			return true;
		}
		return false;
	}

	public void launchHtml5Widget(JSONObject data) {
		String launchUrl = "";
		String title = "";
		Boolean isHtmlPopout = false;
		Boolean isIntentEnabled = false;
		boolean isMediaProxyEnabled = readerActivity.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY);
		Intent intent = new Intent(readerActivity, WebviewActivity.class);
		try {
			launchUrl = data.getString("launchUrl");
			if (launchUrl.contains("/storage")) {
				String replaceLocalhostPath = this.localhostPath;
				launchUrl = launchUrl.replace(replaceLocalhostPath, "file://");
			} else if (isMediaProxyEnabled) {
				MediaProxy mediaProxyInstance = MediaProxy.getInstance();
				String mediaProxyUrl = mediaProxyInstance.getServerUrl();
				String bookUrl = bookModel.getOpcrUrl();
				if (bookUrl.endsWith("/")) {
					bookUrl = bookUrl.substring(0, bookUrl.length() - 1);
				}
				launchUrl = launchUrl.replace(mediaProxyUrl, bookUrl);
				isIntentEnabled = isMediaProxyEnabled;
				intent.putExtra("mediaproxy_enble_url", isIntentEnabled.booleanValue());
			}
			intent.putExtra("url", launchUrl);
			intent.putExtra("isbn", bookModel.getIsbn());
			intent.putExtra("title", data.has("title") ? data.getString("title") : title);
			isHtmlPopout = Boolean.valueOf(readerActivity.getResources().getBoolean(R.bool.html5WidgetModalWindow));
			if (isHtmlPopout) {
				intent.putExtra("isHtmlPopout", isHtmlPopout.booleanValue());
				if (launchUrl.contains("file://")) {
					String splitBy = bookModel.getIsbn();
					String[] urlString = launchUrl.split(splitBy);
					String onlineHTMLURL = localhostPath + urlString[1];
					if (isMediaProxyEnabled) {
						onlineHTMLURL = onlineHTMLURL.replace(localhostPath, bookModel.getOpcrUrl());
					}
					intent.putExtra("onlineHTMLURL", onlineHTMLURL);
				}
			}
			String encryptionKey = bookModel.getEncryptionKey();
			intent.putExtra("encryptionKey", encryptionKey);
			readerActivity.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (!launchUrl.equals("")) {
				try {
					openUrlInBrowser(launchUrl, Boolean.valueOf(true), Boolean.valueOf(false));
				} catch (Exception e) {
					try {
						openUrlInBrowser(launchUrl, Boolean.valueOf(true), Boolean.valueOf(true));
					} catch (ActivityNotFoundException e2) {
						e2.printStackTrace();
						showMessage(readerActivity.getResources().getString(R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION));
					}
				}
			}
		}
	}

	/**
	 * With setType true the intent also carries a MIME type derived from the URL's extension,
	 * which may be null. With isDalvik true the intent is pinned to one named browser activity
	 * instead of letting the system choose.
	 */
	private void openUrlInBrowser(String url, Boolean setType, Boolean isDalvik) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		if (!setType) {
			intent.setData(uri);
		} else {
			String type = getMimeType(url);
			intent.setDataAndType(uri, type);
		}
		if (isDalvik) {
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		}
		readerActivity.startActivity(intent);
	}

	public void openFileWithViewer(String filePath) {
		String strippedFilePath = this.stripFilePrefix(filePath);
		File file = new File(strippedFilePath);
		String type = this.getMimeType(strippedFilePath);
		if (type == null) {
			String errorMessage = readerActivity.getResources().getString(R.string.READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION);
			showMessage(errorMessage);
			return;
		}
		Intent intent = new Intent("android.intent.action.VIEW");
		Uri uri = FileProvider.getUriForFile(readerActivity, "com.ascendlearning.ati.opereader.provider", file);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(uri, type);
		readerActivity.startActivity(intent);
	}

	/**
	 * Opens the URL in the browser when it is marked as no web link,
	 * otherwise hands it to the reader.
	 */
	@Override
	public void navigateToSection(JSONObject data) {
		try {
			// A missing isWeblinkKey counts as a web link, so only an explicit false sends the url
			// field to an external view.
			if (!data.has(Constants.isWeblinkKey) || data.getBoolean(Constants.isWeblinkKey)) {
				readerActivity.openWebLink(data);
			} else {
				String url = data.getString("url");
				openUrlInBrowser(url, Boolean.valueOf(false), Boolean.valueOf(false));
			}

		} catch (JSONException ex) {
			ex.printStackTrace();
		}

	}

	private String stripFilePrefix(String pathUri) {
		if (pathUri.startsWith("file://")) {
			return pathUri.substring(7, pathUri.length());
		}
		return pathUri;
	}

	/**
	 * The extension comes from the file name only, so "a.pdf" maps to "application/pdf" through
	 * MimeTypeMap; no extension or an unknown one yields null.
	 */
	private String getMimeType(String url) {
		File file = new File(url);
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		return mime.getMimeTypeFromExtension(extension);
	}

	@Override
	public String getCurrentUrl() {
		return libraryProxy.getEnrichmentsJson();
	}

	/**
	 * While the overview is attached, updateBookmarksTab and the asset status changes reach it;
	 * release detaches it.
	 */
	@Override
	public void attachView(Activity overviewActivity) {
		this.overviewActivity = (ActivityOverview)overviewActivity;
	}

	@Override
	public void release() {
		overviewActivity = null;
	}

	/**
	 * Shown before every queued or resumed asset download, after the network check has passed.
	 */
	private void showNoServiceMessage() {
		String message = readerActivity.getString(R.string.COMMON_INTERNET_SERVICE_PROVIDER);
		showMessage(message);
	}

	/**
	 *getting open search event
	 */
	@Override
	public void openSearch(JSONObject data) {
		b("searchTextInDB", data);
	}

	/**
	 *returnInfo for search
	 **/
	@Override
	public String getCurrentPageTitle() {
		// hasSearchDB is true only when getReadCount returns exactly 1; isSearchDBValid comes from
		// the search worker's status.
		int searchd = this.bookModel.getReadCount();
		boolean hasSearchDb = true;
		if (searchd == 1) {
			hasSearchDb = true;
		} else {
			hasSearchDb = false;
		}
		JSONObject returnInfo = new JSONObject();
		try {
			returnInfo.put("hasSearchDB", Boolean.valueOf(hasSearchDb));
			Boolean isSearchDbVaild = this.isSearchDbValid();
			returnInfo.put("isSearchDBValid",isSearchDbVaild);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return returnInfo.toString();
	}

	/**
	 * return current bookId
	 */
	@Override
	public String getCurrentPageNumber() {
		SessionState isLoggedIn = SessionState.getInstance();
		String bookId = isLoggedIn.getCurrentBookId();
		return bookId;
	}

	/**
	 * The location's spineId is kept in AppState.pendingMessage, empty when absent, and the
	 * position is saved under the book id with the online state, book version and organization
	 * subscription id. If a reading session is active, it is then ended: setFontSize(1) and
	 * setFontSize(3) send end_read_page and end_reading_session to the page before
	 * clearXapiSession.
	 */
	@Override
	public void setStatusMessage(String location) {
		try {
			AppState.pendingMessage = new JSONObject(location).optString("spineId");
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		Boolean isOnline = NetworkChangeReceiver.isNetworkAvailable(readerActivity.getApplicationContext());
		Map<String, String> syncParams = new HashMap<String, String>();
		syncParams.put("bookVersion", bookModel.getVersion());
		syncParams.put("subscriptionId", findSubscriptionId());
		libraryProxy.saveReadingPosition(AppState.deviceId, location, isOnline.booleanValue(), syncParams);
		if (readerActivity.isReadingSessionActive()) {
			readerActivity.setReadingSessionActive(false);
			setFontSize(1);
			setFontSize(3);
			readerActivity.clearXapiSession();
		}
	}

	/**
	 * Returns the id of the first subscription whose type is "organization", or an empty string
	 * when there is none.
	 */
	private String findSubscriptionId() {
		ArrayList<Subscription> subscriptions = bookModel.getSubscriptions();
		for (int i = 0; i < subscriptions.size(); i++) {
			Subscription subscription = subscriptions.get(i);
			if (subscription.getType().equals("organization")) {
				return subscription.getId();
			}
		}
		return "";
	}

	/**
	 * Runs the same session-ending sequence as setStatusMessage, without saving a position.
	 */
	@Override
	public void refreshPage() {
		if (readerActivity.isReadingSessionActive()) {
			readerActivity.setReadingSessionActive(false);
			setFontSize(1);
			setFontSize(3);
			readerActivity.clearXapiSession();
		}
	}

	private void loadLocalhostPath() {
		localhostPath = enrichmentManager.getServerUrl();
		Log.d("JSLog", "localhostpath:" + localhostPath);
	}

	/**
	 * Fetches the media proxy's server URL on first use and caches it; while the cached value is
	 * empty, every call fetches it again.
	 */
	@Override
	public String getBaseUrl() {
		if (this.localhostPath.equals("")) {
			this.loadLocalhostPath();
		}
		return this.localhostPath;
	}

	/**
	 * Returns JSON whose url is the media proxy's server URL plus "/ajax", together with the
	 * useDotNetService flag from ApiUrls.
	 */
	@Override
	public String getNotes() {
		JSONObject settings = new JSONObject();
		try {
			settings.put("url", enrichmentManager.getServerUrl() + "/ajax");
			settings.put("useDotNetService", ApiUrls.useDotNetService);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return settings.toString();
	}

	@Override
	public void logEvent(String category, String action) {
		analyticsProxy.storeAndSync(category, action);
	}

	/**
	 * Non-null data is passed to sendGaEvent with the application; the return value only reports
	 * whether data was non-null.
	 */
	@Override
	public boolean hasSelection(JSONObject data) {
		if (data != null) {
			analyticsProxy.sendGaEvent(data, (OpenPageApplication) readerActivity.getApplication());
		}
		return data != null;
	}

	/**
	 * Returns {"url": ...} filled from the webReaderUrl string resource.
	 */
	@Override
	public String getSelectedText() {
		JSONObject json = new JSONObject();
		try {
			json.put("url", readerActivity.getString(R.string.webReaderUrl));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Uses the same threshold as the download helpers: a network type below 1 means not connected.
	 */
	@Override
	public Boolean isConnected() {
		int networkType = NetworkUtil.getNetworkType(this.readerActivity);
		if (networkType < 1) {
			return Boolean.valueOf(false);
		}
		return true;
	}

    @Override
    public Boolean isLandscape() {
        return AppUtils.isLargeScreen(this.readerActivity);
    }

    public Boolean isSearchDbValid()  {
		Boolean isSearchValid = Boolean.valueOf(false);
		SearchWorker searchProxy2 = (SearchWorker)facade.k("SEARCH_PROXY");
		isSearchValid = searchProxy2.getSearchStatus();
		return isSearchValid;
	}

	@Override
	public String getScriptResult(String searchParameter) {
		return libraryProxy.sendAjaxRequest(searchParameter);
	}

	/**
	 * Must run before applyNoteStyle and showBookmarks, which use navigationHistory without a null
	 * check. It points the ApplicationMediator at this activity and takes the shared history from
	 * it.
	 */
	@Override
	public void selectAll() {
		ApplicationMediator rootProcessor = (ApplicationMediator)facade.j("ApplicationMediator");
		rootProcessor.setActivity(readerActivity);
		navigationHistory = rootProcessor.getNavigationHistory();
	}

	/**
	 * Pushes data under the book id. The back button is enabled once the history holds more than
	 * one entry, so the second push turns it on; full screen is then switched on.
	 */
	@Override
	public void applyNoteStyle(JSONObject data) {
		navigationHistory.push(AppState.deviceId, data);
		navigationHistory.size();
		setBackButtonEnabled(navigationHistory.size() > 1);
		if (readerActivity instanceof ReaderActivity) {
			setFullScreen(true);
		}
	}


	@Override
	public void applyConfig(JSONObject data) {
		webInterface.notifyJSObservers("openEnrichmentFromNative", data.toString());
	};

	/**
	 * A type equal to Constants.sarasKey opens launchWebviewActivity. Any other type, or none,
	 * opens launchWebWidget; errors are only logged.
	 */
	@Override
	public void showChapterList(JSONObject data) {
		String type = "";
		try {
			if (data.has("type")) {
				type = data.getString("type");
				if (type.equals(Constants.sarasKey)) {
					launchWebviewActivity(data);
				} else {
					launchWebWidget(data);
				}
			} else {
				launchWebWidget(data);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The URL is the media proxy's server URL plus "/android_asset/web/" plus widgetLaunchUrl;
	 * without widgetLaunchUrl it ends at "/web/". The data, with environment ReaderMobile added,
	 * goes along whole as hdlData.
	 */
	private void launchWebWidget(JSONObject data) {
		String widgetLaunchUrl = "";
		String title = "";
		try {
			if (data.has("widgetLaunchUrl")) {
				widgetLaunchUrl = data.getString("widgetLaunchUrl");
			}
			data.put("environment", "ReaderMobile");
			MediaProxy mediaProxyInstance = MediaProxy.getInstance();
			String mediaProxyUrl = mediaProxyInstance.getServerUrl();
			String url = "";
			url = mediaProxyUrl + "/android_asset/web/" + widgetLaunchUrl;
			Intent intent = new Intent(this.readerActivity, WebviewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("hdlData", data.toString());
			intent.putExtra("title", data.has("title") ? data.getString("title") : title);
			readerActivity.startActivity(intent);
		  } catch (Exception ex) {
			ex.printStackTrace();
	    }
	}

	/**
	 * A URL without "/android_asset" has "/web/" rewritten, so "x/web/a.html" becomes
	 * "x/android_asset/web/a.html". initData is extended by addProxyConfig, which yields null when
	 * initData is missing or not JSON, and that null goes into the intent as given.
	 */
	public void launchWebviewActivity(JSONObject data) {
		String url = "";
		String initData = "";
		String launchMode = "";
		try {
			if (data.has("url")) {
				url = data.getString("url");
			}
			if (data.has("initData")) {
				initData = data.getString("initData");
			}
			if (data.has("launchMode")) {
				launchMode = data.getString("launchMode");
			}
			data.put("environment", "ReaderMobile");
			if (!url.contains("/android_asset")) {
				url = url.replace("/web/", "/android_asset/web/");
			}
			Intent intent = new Intent(this.readerActivity, WebviewActivity.class);
			intent.putExtra("url", url);
			initData = addProxyConfig(initData);
			intent.putExtra("initData", initData);
			intent.putExtra("launchMode", launchMode);
			intent.putExtra("type", Constants.sarasKey);
			readerActivity.startActivity(intent);
		  } catch (Exception ex) {
			ex.printStackTrace();

		  }
	}

	/**
	 * Adds a fixed config object under Constants.configKey to the parsed initData. Any parse
	 * failure is logged and null is returned.
	 */
	private String addProxyConfig(String initData) {
		String changedData = null;
		try {
			JSONObject json = new JSONObject(initData);
			String jsString = "{\"url\":\"http://ops-server.example/ops\"}";
			JSONObject config = new JSONObject(jsString);
			json.put(Constants.configKey, config);
			changedData = json.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return changedData;
	}

	private void setFullScreen(final boolean fullScreen) {
		this.readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				readerActivity.toggleSystemUi(fullScreen);
			}
		});
	}

	/** The link-back button is enabled while the history has a place to go back to. */
	private void setBackButtonEnabled(final boolean enabled) {
		this.readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				readerActivity.setBackButtonEnabled(enabled);
			}
		});
	}

	/**
	 * Pops the latest history entry, copies its anchor under Constants.positionKey and its spineId
	 * under "spine", and sends it to navigateToBackHistory. Full screen ends once at most one
	 * entry remains, and the back button stays on only above one entry. Popping from 3 leaves 2,
	 * which keeps both on. A popped entry missing anchor or spineId is logged and not navigated
	 * to.
	 */
	@Override
	public void showBookmarks() {
		JSONObject json = null;
		try {
			String item = navigationHistory.pop();
			if(item != null){
				json = new JSONObject(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(navigationHistory.size() <=1)
			setFullScreen(false);
		setBackButtonEnabled(navigationHistory.size() > 1);
		if(json != null){
			try {
				json.put(Constants.positionKey,json.getString("anchor"));
				json.put("spine",json.getString("spineId"));
				Log.d("reader", "navigate:" + json.toString());
				webInterface.navigateToBackHistory(json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("JSLogs","item:"+json);
		}
	}

	/**
	 * Guarded because selectAll may not have set the history yet.
	 */
	@Override
	public void copySelection() {
		if(navigationHistory != null)
			navigationHistory.clear();
	}

	/**
	 * Works only when the xAPI or GA request flag is on and refreshLayout has stored a record
	 * under xapi_data_id in the "bookId" preferences. Level 1 sets the event to end_read_page,
	 * level 2 to start_read_page with a fresh timestamp, and level 3 to end_reading_session. Any
	 * other level sends the stored record unchanged. The result reaches the page as
	 * nativeXapiEventReceived.
	 */
	@Override
	public void setFontSize(int level) {
		boolean isPlatformAndroid = this.readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest);
		boolean isGoogleAnalyticsEnabled = this.readerActivity.getResources().getBoolean(R.bool.isToSendGACallRequest);

		if (isPlatformAndroid || isGoogleAnalyticsEnabled) {
			SharedPreferences mPrefs = this.readerActivity.getSharedPreferences("bookId", 0);
			String lastRecord  = mPrefs.getString("xapi_data_id", null);

			if (lastRecord != null) {

				try {
					JSONObject json = new JSONObject(lastRecord);
					switch (level) {
						case 1:
							json.put("event", "end_read_page");
							break;
						case 2:
							json.put("event", "start_read_page");
							json.put("time", AppUtils.getCurrentTimestamp());
							break;
						case 3:
							json.put("event", "end_reading_session");
							break;
					}
					notifyJs("nativeXapiEventReceived", json.toString());
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores the record that setFontSize later reuses: book id, current timestamp, spine id of the
	 * last read location, book title, and the TOC title and id from findChapterLabels. A location
	 * without spineId leaves the spine id empty. commit writes the record before this method
	 * returns.
	 */
	@Override
	public void refreshLayout() {
		if (readerActivity != null) {
			boolean isPlatformAndroid = this.readerActivity.getResources().getBoolean(R.bool.isToSendXapiRequest);
			boolean isGoogleAnalyticsEnabled = this.readerActivity.getResources().getBoolean(R.bool.isToSendGACallRequest);
			if (isPlatformAndroid || isGoogleAnalyticsEnabled) {
				String lastLastLocation = this.bookModel.getLastReadLocation();
				String spineId = "";
				String[] chapterArray = null;
				try {

					JSONObject json = new JSONObject(lastLastLocation);
					spineId = json.getString("spineId");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				SharedPreferences mPrefs = readerActivity.getSharedPreferences("bookId", 0);
				SharedPreferences.Editor prefsEditor = mPrefs.edit();
				chapterArray = findChapterLabels(spineId);
				JSONObject json = new JSONObject();
				try {
					json.put("bookId", this.bookModel.getId());
					json.put("time", AppUtils.getCurrentTimestamp());
					json.put("spineId", spineId);
					json.put("spineLabel", chapterArray[0]);
					json.put("bookTitle", bookModel.getTitle());
					json.put("chapterId", chapterArray[1]);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				prefsEditor.putString("xapi_data_id", json.toString());
				prefsEditor.commit();
			}
		}
	}
	/**
	 * Returns the title and id of the top-level TOC node whose own spines, or any direct chapter's
	 * spines, contain spineId. A match in a child still reports the parent's title and id, and no
	 * match leaves both slots null.
	 */
	private String[] findChapterLabels(String spineId) {
		String title = "";
		String id = "";
		String[] chapterLabels =  new String[2];
		ArrayList<com.tordenex.main.user.Book> pageList = this.bookModel.getTocEntries();
		int j = 0;
		while (j < pageList.size()) {
			com.tordenex.main.user.Book item = pageList.get(j);
			String[] result = item.getSpines();
			Boolean containSpine = this.containsSpine(spineId, result);
			if (containSpine.booleanValue()) {
				title = item.getTitle();
				id = item.getId();
				chapterLabels[0] = title;
				chapterLabels[1] = id;
				return chapterLabels;
			} else {
				ArrayList<Chapter> childList = item.getChapters();
				int len = item.getChapters().size();
				int k = 0;
				while (k < len) {
					Chapter child = childList.get(k);
					String[] childSpines = child.getSpines();
					containSpine = this.containsSpine(spineId, childSpines);
					if (containSpine.booleanValue()) {
						title = item.getTitle();
						id = item.getId();
						chapterLabels[0] = title;
						chapterLabels[1] = id;
						return chapterLabels;
					}
					k++;
				}
			}
			j++;
		}
		return chapterLabels;
	}

	/**
	 * Each spine may be a JSON object with a spineId field or a plain id string, matching the
	 * parsing in matchSpineInNode.
	 */
	private Boolean containsSpine(String spineId, String[] spines) {
		int j = 0;
		while (j < spines.length) {
			String sp = "";
			try {
				sp = new JSONObject(spines[j]).getString("spineId");
			} catch (JSONException e) {
				sp = spines[j];
			}
			if (sp.equals(spineId)) {
				return true;
			}
			j++;
		}
		return false;
	}

	/**
	 * Returns null after j() has cleared the library proxy.
	 */
	@Override
	public JSONObject getSettings() {
		if(this.libraryProxy != null)
			return this.libraryProxy.getSettings();
		else
			return null;
	}

	@Override
	public String getBookTitle() {
		return bookStyle;
	}

	/**
	 * optString leaves the style empty when the book JSON has no "style" field; getBookTitle
	 * returns this value.
	 */
	@Override
	public void setPageLayout(JSONObject book) {
		bookStyle = book.optString("style");

	}
	/**
	 * Reports the book's glossary-defined flag, and false once j() has cleared bookModel.
	 */
	@Override
	public boolean isLoaded() {
		if(bookModel != null)
			return bookModel.isGlossaryDefined();
		return false;
	}

	@Override
	public void redeemAccess (String key, String message) {}
	/**
	 * Forwards key and size to sendNativeRequest on the object facade.k returns for
	 * READER_SYNC_PROXY, cast to SyncManager.
	 */
	@Override
	public void setPreference(String key,int size) {
		((SyncManager)this.facade.k("READER_SYNC_PROXY")).sendNativeRequest(key,size);
	}

}
