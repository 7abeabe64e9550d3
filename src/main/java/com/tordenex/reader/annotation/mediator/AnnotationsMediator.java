/*
 * Connects the reader screen, the native annotation store and the JavaScript reader bridge: the
 * overridden interface methods create, update, delete and open annotations and bookmarks, and
 * a(event) branches on the sixteen event names that i() returns. a() must run first to fetch the
 * annotation controller, sync manager, library and download objects from the registry. goBack()
 * must run before any call that reaches the page, because it is the only place syncManager is set.
 * A sync runs as a chain: annotations arrive, bookmarks are requested, then the combined result
 * goes to the page. Popups, dialogs and intents are hosted by the feeds activity when one is
 * attached, otherwise by the reader.
 */
package com.tordenex.reader.annotation.mediator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.download.AssetDownloadManager;
import com.tordenex.download.proxy.BookDownloadProxy;
import com.tordenex.main.AppState;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.main.user.Book.Chapter;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.AnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.annotation.model.AnnotationController;
import com.tordenex.reader.annotation.model.AnnotationFile;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.annotation.model.AudioTrack;
import com.tordenex.reader.annotation.model.FileAnnotation;
import com.tordenex.reader.annotation.model.HighlightAnnotation;
import com.tordenex.reader.annotation.model.HyperlinkAnnotation;
import com.tordenex.reader.annotation.model.LinkItem;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.annotation2.AnnotationActionListener;
import com.tordenex.reader.annotation2.AnnotationMenu;
import com.tordenex.reader.bridge.AnnotationMediator;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.proxy.MediaProxy;
import com.tordenex.reader.sync.SyncManager;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presenter class responsible for interaction between activity and annotation manager
 */
public class AnnotationsMediator extends org.a.a.a.c.c.a_2 implements com.tordenex.reader.ReaderBridge, AnnotationActionListener,
		AnnotationView, AnnotationMediator {
	/**
	 * Fetched from the registry in a(); the local store that answers findAnnotation, deletions and
	 * page previews, and is detached in j().
	 */
	private AnnotationController annotationProxy;
	/**
	 * Holds the partial sync result as annotations and then bookmarks are added to it, and starts
	 * sync and fullSync.
	 */
	private SyncManager syncProxy;
	/**
	 * Set only in goBack(); every use except the one in the SEND_SYNCED_DATA_TO_JS branch has no
	 * null check, so goBack() must have run first.
	 */
	private ReaderBridge syncManager;
	private BookDownloadProxy downloadProxy;

	/**
	 * Source of the current book, the book list, bookmarks and TOC loading; fetched in a() under
	 * "LIBRARY_PROXY".
	 */
	private BookshelfPresenter libraryManager;
	/**
	 * Captured once in a(); hasGroup and postMessage read its primary and private groups, while
	 * buildBookDetails reads the current book from libraryManager again.
	 */
	private Book currentBook;
	private OpenPageFacade proxyRegistry;

	private ReaderActivity reader;
	/**
	 * The most recent list popup; finish() and a confirmed delete dismiss it.
	 */
	private AnnotationMenu annotationPopup;
	/**
	 * Set through attachActivity; while non-null, saveAnnotation returns at once and preview
	 * events are routed to it.
	 */
	private AnnotationActivity annotationActivity;
	/**
	 * Set by the FEEDS_ACTIVITY_REF event; when present it replaces the reader as host for the
	 * popup and both delete dialogs.
	 */
	private FeedsActivity feedsActivity;
	/**
	 * Non-null only while a hyperlink delete confirmation is built or showing; showDeleteConfirm
	 * ignores new requests until a button or a dismissal resets it.
	 */
	private AlertDialog.Builder dialogBuilder;

	/**
	 * Set by getAnnotationsFor from the looked-up book's portal subscription and returned by
	 * hasAnnotations; false until that runs.
	 */
	private boolean crossBookLinks;
	/**
	 * Set by setNightMode; when true the reader finishes after the sync result is sent, after a
	 * sync error, or when showContents finds no network.
	 */
	boolean shouldFinish = false;
	/**
	 * True while the popup is hosted by the feeds activity; passed on to AnnotationMenu.show.
	 */
	private boolean usingFeeds = false;

	/**
	 * reader is assigned only in a(key, reader), not here.
	 */
	public AnnotationsMediator(Activity reader) {
		super("AnnotationsMediator", reader);
	}

	/**
	 * Keeps the host as a ReaderActivity, so the object passed in must be one; every reader call
	 * in this class depends on this cast.
	 */
	@Override
	public void a(String key, Object reader) {
		super.a(key, reader);
		this.reader = (ReaderActivity) reader;
	}

	/**
	 * Each proxy is built only when the registry's h check fails for its name; either way both
	 * fields are then reassigned from k by the same names, so later code uses the instances the
	 * registry returns. The same two names are released in j().
	 */
	@Override
	public void a() {
		proxyRegistry = (OpenPageFacade) V();

		if (!proxyRegistry.h("ANNOTATION_PROXY")) {
			annotationProxy = new AnnotationController("ANNOTATION_PROXY");
			proxyRegistry.a(annotationProxy);
		}

		if (!proxyRegistry.h("READER_SYNC_PROXY")) {
			syncProxy = new SyncManager("READER_SYNC_PROXY");
			proxyRegistry.a(syncProxy);
		}
		annotationProxy = (AnnotationController) proxyRegistry.k("ANNOTATION_PROXY");
		syncProxy = (SyncManager) proxyRegistry.k("READER_SYNC_PROXY");
		annotationProxy.setActivity(reader);

		libraryManager = (BookshelfPresenter) proxyRegistry.k("LIBRARY_PROXY");
		currentBook = libraryManager.getCurrentBook();
		downloadProxy = (BookDownloadProxy) proxyRegistry.k("DOWNLOAD_PROXY");
		AssetDownloadManager.getInstance().setAnnotationRepository(annotationProxy);
		annotationProxy.setActivity(reader);
	}

	/**
	 * The payload becomes a string for the JSON-based branches ("" when absent), while
	 * pagePeekerDataFetched, FEEDS_ACTIVITY_REF and launchLinkAnnotation cast the raw payload to a
	 * Bitmap, FeedsActivity or AnnotationRecord. Names with no branch are ignored.
	 */
	@Override
	public void a(org.a.a.a.b.e event) {
		String eventType = event.a();
		String message = "";
		if (event.b() != null) {
			message = event.b().toString();
		}
		// First step of the sync chain: the annotations go into the sync result and bookmarks are
		// requested, which later arrive as BOOKMARKS_FETCHED.
		if (eventType.equals("ANNOTATIONS_FETCHED")) {
			onAnnotationsFetched(message);
		} else if (eventType.equals("BOOKMARKS_FETCHED")) {
			sendBookmarks(message);
		} else if (eventType.equals("SEND_SYNCED_DATA_TO_JS")) {
			// syncData is used without a null check, so a sync result must exist when this event
			// arrives.
			JSONObject syncData = syncProxy.getSyncResult();
			if (syncManager != null) {
				syncManager.syncData(syncData.toString());
			}
			finishIfNeeded();
		} else if (eventType.equals("DATA_SYNCED")) {
			// Sends book details to the page before reloading it; buildBookDetails also sets
			// AppState.deviceId to the current book id, which later requests use as the book id.
			syncManager.setBookDetails(buildBookDetails());
			reader.loadReaderPage();
		} else if (eventType.equals("FETCH_SYNCED_DATA")) {
			fetchSyncedData();
		} else if (eventType.equals("DELETE_ITEM")) {
			deleteSyncedItem(message);
		} else if (eventType.equals("updateGroups")) {
			syncManager.notifyJSObservers("updateGroups", message);
			v("groupsUpdated");
		} else if (eventType.equals("pagePeekerDataFetched")) {
			// Preview results matter only to a weblink screen; any other attached screen, or none,
			// ignores them.
			Bitmap data = (Bitmap) event.b();
			if (annotationActivity instanceof WeblinkActivity) {
				((WeblinkActivity) annotationActivity).onPreviewLoaded(data);
				((WeblinkActivity) annotationActivity).showLinkButtons();
			}
		} else if (eventType.equals("pagePeekerError")) {
			if (annotationActivity instanceof WeblinkActivity) {
				((WeblinkActivity) annotationActivity).onPreviewLoadFailed();
				((WeblinkActivity) annotationActivity).showLinkButtons();
			}

		} else if (eventType.equals("annotationCreated")) {
			launchPreview(message);
		} else if (eventType.equals("ERROR_IN_SYNC")) {
			finishIfNeeded();
		} else if (eventType.equals("EDIT_ANNOTATION_FROM_FEEDS")) {
			// Feed edits and deletes carry JSON text; unparsable text is logged and dropped.
			try {
				saveAnnotation(new JSONObject(message));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (eventType.equals("LAUNCH_ANNOTATION_FROM_FEEDS")) {
			showMessage(message);
		} else if (eventType.equals("DELETE_ANNOTATION_FROM_FEEDS")) {
			try {
				applySettings(new JSONObject(message));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (eventType.equals("FEEDS_ACTIVITY_REF")) {
			setFeedsActivity((FeedsActivity) event.b());
		} else if (eventType.equals("launchLinkAnnotation")) {
			launchAnnotationTarget((AnnotationRecord) event.b());
		}

	}

	/**
	 * Consumes the flag chosen in setNightMode; with false the reader stays open after the sync.
	 */
	private void finishIfNeeded() {
		if (shouldFinish) {
			reader.finish();
		}
	}

	/**
	 * Reloads the attached annotation screen with the created annotation, marked as launched from
	 * the page and labelled with its owner's book name; nothing happens unless a screen is
	 * attached and annotationCreatePreview is true.
	 */
	private void launchPreview(String data) {
		if (annotationActivity != null
				&& annotationActivity.getResources().getBoolean(R.bool.annotationCreatePreview)) {
			try {
				JSONObject jsonData = new JSONObject(data);
				String ownerId = jsonData.getString("owner");
				String owner = annotationProxy.getBookName(ownerId);
				jsonData.put("launchedFromPage", true);
				jsonData.put("ownerName", owner);
				annotationActivity.reloadAnnotation(jsonData.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void attachActivity(AnnotationActivity activity) {
		annotationActivity = activity;
	}

	private void setFeedsActivity(FeedsActivity activity) {
		feedsActivity = activity;
	}

	/**
	 * Registers this mediator with the reader bridge
	 */
	@Override
	public void goBack() {
		// This is the only assignment of syncManager, so it has to precede every other method that
		// talks to the page.
		syncManager = ReaderBridge.getInstance();
		syncManager.addAnnotationsMediator(this);
	}

	/**
	 * Empty text and unparsable JSON both leave an empty array, so the chain still continues to
	 * the bookmark fetch.
	 */
	private void onAnnotationsFetched(String res) {
		JSONArray annotations = new JSONArray();

		if (!res.equals("")) {
			try {
				annotations = new JSONArray(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		syncProxy.addSyncResult("annotations", annotations);
		libraryManager.fetchBookmarks(AppState.deviceId);
	}

	/**
	 * Delete a bookmark synced from native to web
	 * 
	 * @param message
	 *            json data with the type and id of the item to be deleted
	 */
	private void deleteSyncedItem(String message) {
		// The defaults stay "" when parsing fails, so a malformed message matches no type and is
		// ignored; only "bookmark" items are forwarded to the page.
		String itemType = "", itemId = "";
		try {
			JSONObject item = new JSONObject(message);
			itemType = item.getString("type");
			itemId = item.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (itemType.equals("bookmark")) {
			syncManager.notifyJSObservers("deleteBookmark", itemId);
		}
	}

	/**
	 * Process annotation from web
	 * 
	 * @param type
	 *            annotation type
	 * @param data
	 *            annotation data
	 * @param action
	 *            action to be performed (create/update/delete)
	 */
	@Override
	public void updateAnnotation(String type, JSONObject data, String action) {

		postMessage(type, data, action);

	}

	/**
	 * For "create" and "savePreview" the data gets a groups array with the current book's primary
	 * group id appended; e.g. {"type":"note"} becomes {"type":"note","groups":["g1"]} when the
	 * primary group is g1, and existing groups ["g2"] become ["g2","g1"]. Null data is replaced by
	 * a new object. Every action is then forwarded to syncManager.processAnnotation.
	 */
	@Override
	public void postMessage(String type, JSONObject data, String action) {

		if (action.equals("create") || action.equals("savePreview")) {
			try {
				JSONArray groups;
				if (data == null || !data.has("groups")) {
					groups = new JSONArray();
					if (data == null) {
						data = new JSONObject();
					}
					data.put("groups", groups);
				} else {
					groups = (JSONArray) data.get("groups");
				}
				Group group = currentBook.getPrimaryGroup();
				groups.put(group.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			v("SET_ANNOTATIONS_VISIBLE");
		}

		syncManager.processAnnotation(type, data, action);
	}

	/**
	 * Replaces the annotation's groups with the given array and posts an update under the
	 * annotation's own type; if "type" is missing the type sent is "".
	 */
	@Override
	public void loadGroups(JSONObject json, JSONArray groups) {
		String annotationType = "";
		try {
			annotationType = json.getString("type");
			json.put("groups", groups);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postMessage(annotationType, json, "update");
	}

	/**
	 * Hands the page's annotation text to the controller's updateAnnotation.
	 */
	@Override
	public void loadAnnotations(String data) {
		annotationProxy.updateAnnotation(data);
	}

	/**
	 * Removes data from the local controller through deleteAnnotation; confirmDelete calls this
	 * with an annotation id.
	 */
	@Override
	public void navigateTo(String data) {
		annotationProxy.deleteAnnotation(data);
	}

	/**
	 * Update annotations
	 */
	@Override
	public void updateAnnotations(String data) {
		// The annotation is stamped with the current book id before it is stored; on unparsable
		// text json stays null and null is what addAnnotation receives.
		JSONObject json = null;

		try {
			json = new JSONObject(data);
			json.put("bookId", AppState.deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		annotationProxy.addAnnotation(json);
	}

	/**
	 * Sends fetched list of bookmarks to JavaScript
	 * 
	 * @param bookmarks
	 *            json formatted annotation array
	 */
	private void sendBookmarks(String bookmarks) {
		// On first launch every fetched bookmark is kept, deleted ones included; otherwise
		// filterDeletedBookmarks drops them. Either way the bookmarks join the annotations already
		// in the sync result and the combined object goes to the page. If first-launch parsing
		// fails the array stays null.
		JSONArray bookmarkArray = null;
		if (AppState.isFirstLaunch) {
			try {
				bookmarkArray = new JSONArray(bookmarks);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			bookmarkArray = filterDeletedBookmarks(bookmarks);
		}

		JSONObject syncData = syncProxy.addSyncResult("bookmarks", bookmarkArray);
		syncManager.sendSyncData(syncData.toString());
	}

	/**
	 * Keeps bookmarks with no isDeleted key or with it false; e.g.
	 * [{"id":"a"},{"id":"b","isDeleted":true},{"id":"c","isDeleted":false}] gives a and c. A parse
	 * error stops the loop, keeping only the entries gathered before it.
	 */
	private JSONArray filterDeletedBookmarks(String bookmarks) {
		JSONArray filteredBookmarks = new JSONArray();
		try {
			JSONArray bookmarkArray = new JSONArray(bookmarks);
			for (int i = 0; i < bookmarkArray.length(); i++) {
				JSONObject bookmark = bookmarkArray.getJSONObject(i);
				Boolean isDeleted = false;
				if (bookmark.has("isDeleted")) {
					isDeleted = bookmark.getBoolean("isDeleted");
					if (!isDeleted) {
						filteredBookmarks.put(bookmark);
					}
				} else {
					filteredBookmarks.put(bookmark);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return filteredBookmarks;
	}

	/**
	 * Add a bookmark to database
	 * 
	 * @param bookmarkData
	 *            bookmark data
	 */
	@Override
	public void setAnnotationFilter(String bookmarkData) {
		// After first launch the bookmark is marked isDirty before it is stored; on first launch
		// it is stored unchanged.
		if (!AppState.isFirstLaunch) {
			try {
				JSONObject bookmark = new JSONObject(bookmarkData);
				bookmark.put("isDirty", true);
				bookmarkData = bookmark.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		libraryManager.addBookmark(bookmarkData, false, AppState.deviceId);
	}

	/**
	 * Remove a bookmark from database
	 * 
	 * @param data
	 *            bookmark data
	 */
	@Override
	public void exportAnnotations(String data) {
		// If the JSON lacks bookmarkId, removeBookmark is still called, with "".
		String bookmarkId = "";
		try {
			JSONObject bookmark = new JSONObject(data);
			bookmarkId = bookmark.getString("bookmarkId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		libraryManager.removeBookmark(bookmarkId);
	}

	/**
	 * Returns book ids and titles for JS script
	 */
	@Override
	public String getPageId() {
		// Also serves as the download list for isBookDownloaded: with crossBookHyperlink on, only
		// books whose download status equals 1 are listed; with it off, only the current book,
		// whatever its status, so any other linked book counts as not downloaded.
		JSONArray books = new JSONArray();
		/*
		 * Return all books with download status 1
		 */
		if (reader.getResources().getBoolean(R.bool.crossBookHyperlink)) {
			ArrayList<Book> booksList = libraryManager.getBooks();
			for (int i = 0; i < booksList.size(); i++) {
				Book book = booksList.get(i);
				if (book.getDownloadStatus() == 1) {
					JSONObject bookObject = new JSONObject();
					String bookId = book.getId();
					String bookTitle = book.getTitle();
					try {
						bookObject.put("bookId", bookId);
						bookObject.put("title", bookTitle);
						books.put(bookObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		/*
		 * Return only current book
		 */
		else {
			String bookId = currentBook.getId();
			String bookTitle = currentBook.getTitle();
			JSONObject bookObject = new JSONObject();
			try {
				bookObject.put("bookId", bookId);
				bookObject.put("title", bookTitle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			books.put(bookObject);
		}
		return books.toString();
	}

	/**
	 * Syncs data with the server if network is available
	 */
	@Override
	public void showContents() {
		// A network type below 1 counts as offline: a toast, a sync failure report to the page
		// unless useNativeComponents is set, and finishing if shouldFinish. Otherwise a loading
		// dialog is shown, not dismissed here, and syncProxy.sync() starts.
		int networkType = NetworkUtil.getNetworkType(reader);
		if (networkType < 1) {
			AppUtils.showToast(reader, reader.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), 0);
			if (!reader.getResources().getBoolean(R.bool.useNativeComponents)) {
				syncManager.syncDataFailed();
			}
			if (shouldFinish) {
				reader.finish();
			}
		} else {
			String loadingMsg = reader.getString(R.string.READER_SYNC_PROGRESS);
			LoadingDialog.getInstance().show(loadingMsg, "", false);
			syncProxy.sync();
		}
	}

	@Override
	public void syncAnnotations() {
		// Reuses a sync result that was already built; with none, calls the controller's
		// openAnnotation with the current book id.
		JSONObject syncData = syncProxy.getSyncResult();
		if (syncData != null) {
			syncManager.sendSyncData(syncData.toString());
		} else {
			annotationProxy.openAnnotation(AppState.deviceId);
		}
	}

	/**
	 * Asks the user to sync pending data, or closes the reader when there is
	 * nothing to sync
	 * 
	 * @param finish
	 *            true to close the reader after the sync
	 */
	@Override
	public void setNightMode(boolean finish) {
		// shouldFinish is stored before either branch so the later sync steps know whether to
		// close. The reader closes at once only when bookmarks are disabled and there are no
		// visible annotations and no deleted ids; any pending item brings up the sync question,
		// where Yes syncs and No closes.
		shouldFinish = finish;
		JSONArray annotations = annotationProxy.getVisibleAnnotations();
		JSONArray deletedIds = annotationProxy.getDeletedIds();
		if (!libraryManager.getBookmarksEnabled() && annotations.length() <= 0 && deletedIds.length() <= 0) {
			reader.finish();
		} else {
			String message = reader.getResources().getString(R.string.READER_SYNC_MESSAGE);
			showSyncDialog(message);
		}

	}

	/**
	 * 
	 * @param message
	 *            message to be displayed
	 */
	private void showSyncDialog(String message) {
		// Both buttons go through resolveSyncChoice; cancelling the dialog with the back key calls
		// neither, so the reader stays open without a sync.
		new AlertDialog.Builder(reader)
				.setMessage(message)
				.setTitle(reader.getResources().getString(R.string.READER_SYNC_TITLE))
				.setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						resolveSyncChoice(true);
					}
				})
				.setNegativeButton(R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						dialog.cancel();
						resolveSyncChoice(false);

					}
				}).show();
	}

	/**
	 * true runs showContents, which syncs or, when offline, reports the failure and may finish;
	 * false closes the reader without syncing.
	 */
	private void resolveSyncChoice(boolean choice) {
		if (choice) {
			showContents();
		} else {
			reader.finish();
		}
	}

	/**
	 * Starts a full sync
	 */
	private void fetchSyncedData() {
		syncProxy.fullSync();
	}

	/**
	 * Returns all book related data to JavaScript
	 * 
	 * @return json string containing book related data
	 */
	private String buildBookDetails() {

		// As a side effect, AppState.deviceId becomes the current book id, which
		// updateAnnotations, syncAnnotations, onAnnotationsFetched and others later use as the
		// book id; MediaProxy is pointed at the book's online base URL before the server URL is
		// read.
		Book book = libraryManager.getCurrentBook();
		AppState.deviceId = book.getId();

		MediaProxy mediaProxy = MediaProxy.getInstance();
		mediaProxy.setOnlineBaseUrl(book.getOpcrUrl());
		String serverUrl = mediaProxy.getServerUrl();
		boolean enableMediaProxy = reader.getResources().getBoolean(R.bool.ENABLE_MEDIA_PROXY);
		boolean sendMetadataEvent = reader.getResources().getBoolean(R.bool.SEND_METADATA_EVENT);
		String bookDetails = book.toJsonString(serverUrl, enableMediaProxy, sendMetadataEvent);
		return bookDetails;
	}

	/**
	 * Launches the annotations selected on the page, either as a list or a
	 * single annotation
	 * 
	 * @param data
	 *            JSON data with the annotation ids
	 */
	@Override
	public void saveAnnotation(JSONObject data) {
		// Returns at once while an annotation screen is attached. From the page, the list popup
		// opens when openSingleAnnotationDirectly is false or more than one id is selected; e.g.
		// with the flag true, one id opens directly and two ids open the list. Otherwise the first
		// id is used, and with showHighlightColor on a highlight still opens the list with colour
		// choices.
		Boolean launchDirect = false;
		try {
			Log.d("reader", "launch annotations");
			if (annotationActivity != null)
				return;
			Boolean launchedFromPage = data.getBoolean("launchedFromPage");
			JSONArray annotationIds = data.getJSONArray("annotations");
			Boolean isSingleAnnotation = reader.getResources().getBoolean(R.bool.openSingleAnnotationDirectly);
			int annotationsCount = annotationIds.length();

			if ((launchedFromPage && !isSingleAnnotation) || (launchedFromPage && annotationsCount > 1)) {
				launchAnnotationList(data, false);
			} else {
				String id = (String) annotationIds.get(0);
				AnnotationRecord annotation = annotationProxy.findAnnotation(id);

				if (!reader.getResources().getBoolean(R.bool.showHighlightColor)) {
					launchSingleAnnotation(launchedFromPage, data, annotationIds);
				} else {
					if (annotation.getType().equals("highlight")) {
						launchAnnotationList(data, true);
					} else {
						launchSingleAnnotation(launchedFromPage, data, annotationIds);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * From the page, only the first id and the offset are passed, read back as "id" because
	 * openInEdit is true; otherwise the whole data goes through and openAnnotation reads the first
	 * entry of its "annotations" array.
	 */
	private void launchSingleAnnotation(boolean launchedFromPage, JSONObject data, JSONArray annotationIds)
			throws JSONException {
		if (launchedFromPage) {
			JSONObject jsonData = new JSONObject();
			jsonData.put("id", annotationIds.getString(0));
			jsonData.put("offset", data.getJSONObject("offset"));
			openAnnotation(jsonData, launchedFromPage);
		} else {
			openAnnotation(data, launchedFromPage);
		}
	}

	@Override
	public void showMessage(String id) {
		AnnotationRecord annotation = annotationProxy.findAnnotation(id);
		openAnnotation(annotation.toJson(), true);
		syncManager.moveToAnnotation(id);
	}

	/**
	 * Does nothing with useNativeComponents set; otherwise shows the reader's delete tooltip of
	 * kind "bookmark" at the offset, with offset null and id "" when either key is missing.
	 */
	@Override
	public void deleteAnnotation(JSONObject annotationData) {
		if (reader.getResources().getBoolean(R.bool.useNativeComponents)) {
			return;
		}
		JSONObject offset = null;
		String id = "";
		try {
			offset = annotationData.getJSONObject("offset");
			id = annotationData.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		reader.showDeleteTooltip(offset, id, "bookmark");
	}

	/**
	 * Entries that parse as JSON objects are feed items built by buildFeedLink; plain ids fail
	 * that parse, are logged, and are looked up as stored annotations. Any other JSON error ends
	 * the loop and the popup still opens with whatever was collected.
	 */
	private void launchAnnotationList(JSONObject data, boolean isRequiredColorCode) {
		final ArrayList<JSONObject> annotationList = new ArrayList<JSONObject>();
		JSONObject offset = null;
		try {
			JSONArray annotationIds = data.getJSONArray("annotations");
			offset = data.getJSONObject("offset");
			for (int i = 0; i < annotationIds.length(); i++) {
				JSONObject jsonData = new JSONObject();
				String annotationId = (String) annotationIds.get(i);

				JSONObject feedLink = null;
				try {
					feedLink = new JSONObject(annotationId);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONObject json = null;
				if (feedLink != null) {
					json = buildFeedLink(feedLink);
				} else {
					jsonData.put("id", annotationId);
					AnnotationRecord annotation = annotationProxy.findAnnotation(annotationId);
					json = buildAnnotationJson(annotation);
				}
				annotationList.add(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showAnnotationsPopup(annotationList, offset, isRequiredColorCode);
	}

	/**
	 * An attached feeds activity hosts the popup at its highlight anchor; otherwise the reader's
	 * webView is the anchor. The popup is built on the calling thread but shown through
	 * runOnUiThread, and this mediator is set as its listener.
	 */
	private void showAnnotationsPopup(final ArrayList<JSONObject> annotationList, final JSONObject offset,
			final boolean isRequiredColorCode) {
		Activity activity = reader;
		View rootView;
		usingFeeds = false;
		if (feedsActivity != null) {
			activity = (Activity) feedsActivity;
			rootView = ((FeedsActivity) activity).getHighlightAnchor();
			usingFeeds = true;
		} else {
			rootView = activity.findViewById(R.id.webView);
		}
		annotationPopup = new AnnotationMenu(activity, rootView);
		final Activity hostActivity = activity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				annotationPopup.show(annotationList, offset, AppUtils.getInstance().getScreenDensity(hostActivity),
						usingFeeds, isRequiredColorCode);
			}
		});
		annotationPopup.setListener(this);
	}

	/**
	 * Only dismisses the list popup; the reader itself is not finished here.
	 */
	@Override
	public void finish() {
		if (annotationPopup != null)
			annotationPopup.dismissPopup();
	}

	/**
	 * Parse feed item to JSON object
	 * 
	 * @param feedLink
	 */
	private JSONObject buildFeedLink(JSONObject feedLink) {
		// Glossary items keep their id, label and x/y and are not links; link items get an empty
		// id, the URL and both link flags. Any other type gets only its type and the two edit
		// flags. A missing key stops the fill-in and the partly built object is returned.
		JSONObject linkObj = new JSONObject();

		try {
			String type = feedLink.getString("type");
			if (type.equals("glossary")) {
				linkObj.put("id", feedLink.getString("glossaryId"));
				linkObj.put("label", feedLink.getString("glossaryLabel"));
				linkObj.put("annotationIcon", R.drawable.merge_glossary);
				linkObj.put(Constants.isLinkKey, false);
				linkObj.put("x", feedLink.getString("x"));
				linkObj.put("y", feedLink.getString("y"));
			} else if (type.equals("link")) {
				linkObj.put("id", "");
				linkObj.put("label", feedLink.getString("linkLabel"));
				linkObj.put("annotationIcon", R.drawable.ic_merge_link);
				linkObj.put("link", feedLink.getString("link"));
				linkObj.put(Constants.isLinkKey, true);
				linkObj.put(Constants.isPageLinkKey, true);
			}

			linkObj.put("type", type);
			linkObj.put("isEditable", false);
			linkObj.put("hideEdit", false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return linkObj;
	}

	private JSONObject buildAnnotationJson(AnnotationRecord annotation) {

		// Text and icon come from the subtype; highlights show the remove label, hide edit and
		// carry their CSS class. The JSON "isEditable" is the negation of isEditable(annotation),
		// so it is true exactly when the owner is AppState.lastBookId or a group matches. isLink
		// is always false here.
		String annotationText = "";
		int annotationIcon = 0;
		Boolean isEditable = false;
		String type = annotation.getType();

		JSONObject jsonData = new JSONObject();
		String owner = annotation.getOwner();
		Boolean isLink = false;
		Boolean hideEdit = false;
		Boolean isAnnotationEditable = isEditable(annotation);

		try {
			if (type.equals("note")) {
				annotationText = ((NoteAnnotation) annotation).getNoteText();
				annotationIcon = R.drawable.ic_merge_note;
			} else if (type.equals("highlight")) {
				annotationText = reader.getString(R.string.ANNOTATION_HIGHLIGHT_REMOVE);
				annotationIcon = R.drawable.ic_merge_highlight;
				hideEdit = true;
				HighlightAnnotation h = (HighlightAnnotation) annotation;
				Log.d("", "highlight color :: " + h.getCssClass());
				jsonData.put("cssClass", h.getCssClass());
				if (reader.getResources().getBoolean(R.bool.highlights_in_feeds))
					jsonData.put("selectedText", h.getAnnotationTag());
			} else if (type.equals("hyperlink")) {
				annotationText = ((HyperlinkAnnotation) annotation).getLabel();
				annotationIcon = R.drawable.ic_merge_hyperlink;
				HyperlinkAnnotation linkAnnotation = (HyperlinkAnnotation) annotation;
				jsonData.put("linkedBookTitle", linkAnnotation.getLinkedBookTitle());
				jsonData.put("linkedChapterTitle", linkAnnotation.getLinkedChapterTitle());
			} else if (type.equals("weblink")) {
				LinkItem weblink = (LinkItem) annotation;
				annotationText = weblink.getLabel();
				jsonData.put("link", weblink.getUrl());
				annotationIcon = R.drawable.ic_merge_weblink;
			} else if (type.equals("voice")) {
				annotationText = ((AudioTrack) annotation).getLabel();
				annotationIcon = R.drawable.ic_merge_voice;
			} else if (type.equals("file")) {
				annotationText = ((FileAnnotation) annotation).getLabel();
				annotationIcon = R.drawable.ic_merge_file;
			}
			jsonData.put("id", annotation.getId());
			jsonData.put("label", annotationText);
			jsonData.put("type", annotation.getType());
			jsonData.put("annotationIcon", annotationIcon);
			jsonData.put("isEditable", !isAnnotationEditable);
			jsonData.put("hideEdit", hideEdit);
			jsonData.put(Constants.isLinkKey, isLink);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonData;
	}

	/**
	 * readOnly is set when the owner is not AppState.lastBookId and none of the annotation's
	 * groups match the user's. An unknown id returns quietly. A hyperlink whose book is missing
	 * stops after checkHyperlinkAvailable has shown its toast or prompt; a highlight needs an
	 * "offset" in the input, or the JSON error ends the method before anything opens.
	 */
	private void openAnnotation(JSONObject annotationData, Boolean openInEdit) {
		Boolean readOnly = false;

		try {
			String id = "";
			if (!openInEdit) {
				JSONArray annotations = annotationData.getJSONArray("annotations");
				id = (String) annotations.get(0);
			} else {
				id = annotationData.getString("id");
			}

			AnnotationRecord annotation = annotationProxy.findAnnotation(id);
			if (annotation == null) {
				return;
			}
			String owner = annotation.getOwner();
			if (!owner.equals(AppState.lastBookId) && !hasGroup(annotation.getGroups())) {
				readOnly = true;
			}
			String annotationType = annotation.getType();
			String bookName = annotationProxy.getBookName(owner);
			JSONObject data = annotation.toJson();
			if (annotationData.has("openInEdit")) {
				data.put("openInEdit", annotationData.getBoolean("openInEdit"));
			}

			if (annotationType.equals("hyperlink")) {
				// readOnly is passed as the openInEdit argument: true gives a toast, false offers
				// to delete the annotation.
				Boolean isBookAvailable = checkHyperlinkAvailable(data, readOnly);
				if (!isBookAvailable) {
					return;
				}
			} else if (annotationType.equals("voice")) {
				AudioTrack audio = (AudioTrack) annotation;
				data.put("downloadStatus", audio.getDownloadStatus());
			}
			if (annotationType.equals("highlight")) {
				data.put("offset", annotationData.getJSONObject("offset"));
			}
			data.put("launchedFromPage", openInEdit);
			data.put("ownerName", bookName);

			reader.openAnnotationFromJson(data, readOnly);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param data
	 *            annotation data
	 * @param openInEdit
	 *            true if the annotation is opened read only
	 * @return true if the hyperlink book is downloaded else show alert and
	 *         return false
	 */
	private Boolean checkHyperlinkAvailable(JSONObject data, Boolean openInEdit) {
		// The "[]" placeholder in the message takes the quoted title, e.g. the title Anatomy gives
		// 'Anatomy'; with no title it is removed. When the flag is false a confirmation offers
		// deleting the annotation, when true only a toast appears; either way false is returned.
		Boolean isDownloaded = true;
		String linkedBookId = "", linkedBookTitle = "", annotationId = "";
		try {
			linkedBookId = data.getString("linkedBookId");
			linkedBookTitle = data.getString("linkedBookTitle");
			annotationId = data.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!isBookDownloaded(linkedBookId)) {
			String message = "";
			if (openInEdit) {
				message = reader.getString(R.string.ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED);
			} else {
				message = reader.getString(R.string.ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED_DELETE);
			}
			if (!linkedBookTitle.equals("")) {
				message = message.replace("[]", "'" + linkedBookTitle + "'");
			} else {
				message = message.replace("[]", "");
			}
			if (!openInEdit) {
				showDeleteConfirm("Alert", message, annotationId);
			} else {
				reader.showToast(message);
			}
			isDownloaded = false;
		}
		return isDownloaded;
	}

	/**
	 * Action handler for annotation actions
	 * 
	 * @param action
	 *            action to be performed
	 * @param id
	 *            annotation id or link
	 */
	@Override
	public void onAction(String action, String id) {
		// A link starting with mailto:, http: or https:, in any case, opens externally; anything
		// else is a topic id for the page. This branch does not return, but the later checks match
		// neither delete nor edit, so nothing more happens.
		if (action.equals("viewPageLink")) {
			Pattern p = Pattern.compile("^(mailto|https?):", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(id);
			if (m.find()) {
				openUrl(id);
			} else {
				syncManager.navigateToTopic(id, true);
			}
		}
		// Glossary ids go to the page and return before the annotation lookup.
		if (action.equals("launchGlossaryPopup")) {
			syncManager.notifyJSObservers("launchGlossaryPopup", id);
			return;
		}
		AnnotationRecord annotation = annotationProxy.findAnnotation(id);
		JSONObject mData = new JSONObject();
		try {
			mData.put("id", id);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// "delete" asks for confirmation first; "edit" and the jump key open the annotation as
		// launched from the page, so openAnnotation reads "id".
		if (action.equals("delete")) {
			confirmDelete(annotation);
		} else if (action.equals("edit") || action.equals(Constants.jumpToAnnotationKey)) {
			try {
				mData.put("launchedFromPage", true);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			openAnnotation(mData, true);
		}
	}

	/**
	 * Updates a highlight annotation
	 * 
	 * @param action
	 *            css class of the highlight
	 * @param id
	 *            annotation id
	 * @param selectedText
	 *            highlighted text
	 */
	@Override
	public void onActionWithData(String action, String id, String selectedText) {
		// The chosen colour arrives as action and becomes the highlight's cssClass; selectedText
		// is included only with highlights_in_feeds on.
		JSONObject data = new JSONObject();
		try {
			data.put("id", id);
			data.put("cssClass", action);
			if (reader.getResources().getBoolean(R.bool.highlights_in_feeds))
				data.put("selectedText", selectedText);
			data.put("type", "highlight");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postMessage("highlight", data, "update");
	}

	/**
	 * Displays webpage in an external browser
	 * 
	 * @param url
	 *            page to be displayed
	 */
	private void openUrl(String url) {
		if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0 && !url.startsWith("mailto")) {
			url = "http://" + url;
		}
		if (!url.equals("")) {
			try {
				startViewIntent(url, false, false);
			} catch (Exception e) {
				try {
					startViewIntent(url, true, true);
				} catch (ActivityNotFoundException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Starts new activity for viewing web page
	 * 
	 * @param url
	 *            url of the page
	 * @param emptyIntent
	 *            use empty intent
	 * @param browserIntent
	 *            use browser as intent
	 */
	private void startViewIntent(String url, Boolean emptyIntent, Boolean browserIntent) {
		// With browserIntent the intent is pinned to the named browser component, so it fails
		// where that component is absent.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!emptyIntent) {
			intent.setData(uri);
		}
		if (browserIntent) {
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		}
		reader.startActivity(intent);
	}

	/**
	 * Prompts user with delete confirmation for annotation
	 * 
	 * @param annotation
	 *            annotation object
	 */
	private void confirmDelete(AnnotationRecord annotation) {
		// The dialog appears on the feeds activity when one is attached, else on the reader. A
		// null annotation still gets the generic message, and Yes then does nothing.
		Activity activity = feedsActivity;
		if (activity == null) {
			activity = reader;
		}
		String delMessage = "";
		if (annotation != null && annotation.getType().equalsIgnoreCase("highlight")) {
			delMessage = activity.getResources().getString(R.string.ANNOTATION_HIGHLIGHT_DELETE_MESSAGE);
		} else {
			delMessage = activity.getResources().getString(R.string.ANNOTATION_DELETE_MESSAGE);
		}
		final Activity actualActivity = activity;
		new AlertDialog.Builder(actualActivity)
				.setMessage(delMessage)
				.setTitle(actualActivity.getResources().getString(R.string.COMMON_DELETE_TITLE))
				.setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if (annotation == null) {
							return;
						}

						// Order on confirm: the feeds delete event, removal from the local
						// controller through navigateTo, the delete message to the page, then the
						// popup is dismissed and cleared so finish() does not touch it again.
						String id = annotation.getId();
						JSONObject mData = new JSONObject();
						try {
							mData.put("id", id);
						} catch (Exception e) {
							e.printStackTrace();
						}
						deleteAnnotation2(mData);
						navigateTo(id);
						postMessage(annotation.getType(), mData, "delete");
						if (annotationPopup != null) {
							annotationPopup.dismissPopup();
							annotationPopup = null;
						}
					}
				}).setNegativeButton(R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * Passes the id data to b under DELETE_FEEDS_ANNOTATION; confirmDelete calls this first when a
	 * delete is confirmed.
	 */
	@Override
	public void deleteAnnotation2(JSONObject jsonData) {
		b("DELETE_FEEDS_ANNOTATION", jsonData);
	}

	/**
	 * Forwards the book id to the controller's fetchPagePreview.
	 */
	@Override
	public void clearAnnotationsFor(String bookId) {
		annotationProxy.fetchPagePreview(bookId);
	}

	/**
	 * Hyperlinks close the feeds activity first; a link into the book whose id is
	 * AppState.deviceId goes to the page as a "preview" message, any other book opens read-only
	 * through openLinkedBook. File annotations open through openFileAnnotation, weblinks in the
	 * reader, and every other type in the annotation screen read-only.
	 */
	private void launchAnnotationTarget(AnnotationRecord annotation) {
		String annotationType = annotation.getType();

		/*
		 * Cross book hyperlinks
		 */
		if (annotationType.equals("hyperlink")) {
			String linkedBookId = ((HyperlinkAnnotation) annotation).getLinkedBookId();
			if (null != feedsActivity) {
				feedsActivity.finish();
			}
			if (linkedBookId.equals(AppState.deviceId)) {
				postMessage(annotationType, annotation.toJson(), "preview");
			} else {
				openLinkedBook(annotation.toJson(), true);
			}
		} else if (annotationType.equals("file")) {
			openFileAnnotation((FileAnnotation) annotation);
		} else if (annotationType.equals("weblink")) {
			reader.openWebLink(annotation.toJson());
		}
		/*
		 * Other annotations
		 */
		else {
			reader.openAnnotationFromJson(annotation.toJson(), true);
		}
	}

	/**
	 * Returns the TOC entries of the given book, loading its "toc" files once when the list is
	 * empty, and sets crossBookLinks from the book's portal subscription. The book must be found,
	 * since it is used without a check.
	 */
	@Override
	public ArrayList<com.tordenex.main.user.Book> getAnnotationsFor(String bookId) {
		Book book = libraryManager.findBookById(bookId);

		crossBookLinks = book.hasPortalSubscription();
		ArrayList<com.tordenex.main.user.Book> annotationItems = book.getTocEntries();
		if (annotationItems.size() == 0) {
			libraryManager.loadBookFiles(book, "toc", false);
			annotationItems = book.getTocEntries();
		}
		return annotationItems;
	}

	/**
	 * Each of these sixteen names has a matching branch in a(event).
	 */
	@Override
	public String[] i() {
		String[] events = { "ANNOTATIONS_FETCHED", "BOOKMARKS_FETCHED", "SEND_SYNCED_DATA_TO_JS", "DATA_SYNCED",
				"FETCH_SYNCED_DATA", "DELETE_ITEM", "updateGroups", "pagePeekerDataFetched", "pagePeekerError",
				"annotationCreated", "ERROR_IN_SYNC", "LAUNCH_ANNOTATION_FROM_FEEDS", "EDIT_ANNOTATION_FROM_FEEDS",
				"DELETE_ANNOTATION_FROM_FEEDS", "FEEDS_ACTIVITY_REF", "launchLinkAnnotation" };
		return events;
	}

	/**
	 * Returns the private groups of the book libraryManager currently reports as current.
	 */
	@Override
	public ArrayList<Group> getAnnotationItems() {
		return libraryManager.getCurrentBook().getPrivateGroups();
	}

	/**
	 * 
	 * @param groups
	 *            Groups to which an annotation belongs
	 * @return true if it matches with any group id of current book
	 */
	private Boolean hasGroup(JSONArray groups) {
		// True if the groups contain the current book's primary group id, or the id of a private
		// group that lists AppState.lastBookId among its owners. E.g. groups ["p","x"] with
		// primary p is true at once; with ["x"] it is true only if private group x has an owner
		// whose id equals lastBookId.
		Boolean isIncluded = false;
		String userPrimary = currentBook.getPrimaryGroup().getId();
		isIncluded = containsGroup(groups, userPrimary);
		if (isIncluded) {
			return isIncluded;
		}

		ArrayList<Group> userGroups = currentBook.getPrivateGroups();

		int i = 0;

		while (i < userGroups.size()) {
			Group g = userGroups.get(i);
			JSONArray owners = g.getOwners();
			int j = 0;

			while (j < owners.length()) {
				try {
					String ownerId = owners.getJSONObject(j).getString("id");
					if (ownerId.equals(AppState.lastBookId)) {
						isIncluded = containsGroup(groups, g.getId());
						if (isIncluded) {
							return isIncluded;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				j++;
			}
			i++;
		}
		return isIncluded;
	}

	/**
	 * Linear scan comparing each entry's string form with id; stops at the first match.
	 */
	private Boolean containsGroup(JSONArray groupList, String id) {
		Boolean isContained = false;
		String group = "";
		int j = 0;
		while (j < groupList.length()) {
			try {
				group = groupList.getString(j);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (group.equals(id)) {
				isContained = true;
				break;
			}
			j++;
		}
		return isContained;
	}

	/**
	 * Opens the book linked by a hyperlink annotation
	 * 
	 * @param linkItem
	 */
	public void openLinkedBook(JSONObject linkItem, Boolean readOnly) {
		// Returns without leaving the reader when the linked book is unavailable. The spine id may
		// be stored as JSON with a spineId key or as plain text; plain text fails the inner parse,
		// is logged, and is used as is. The href, book key and spine idref go to
		// libraryManager.setPayload and the reader then finishes.
		String linkedSpineId = "", linkedBookId = "";
		try {
			linkItem.put("linkedBookTitle", linkItem.getString("linkedBookTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Boolean isBookAvailable = checkHyperlinkAvailable(linkItem, readOnly);
		JSONObject param = new JSONObject();
		if (!isBookAvailable) {
			return;
		}
		try {
			linkedBookId = linkItem.getString("linkedBookId");
			linkedSpineId = linkItem.getString("linkedSpineId");
			try {
				linkedSpineId = new JSONObject(linkedSpineId).getString("spineId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HyperlinkAnnotation annotation = (HyperlinkAnnotation) findAnnotation(linkItem.getString("id"));
			String chapterId = "";
			if (annotation != null) {
				chapterId = annotation.getLinkedTopicId();
			}
			String file = findChapterHref(linkedBookId, linkedSpineId, chapterId);
			param.put("href", file);
			param.put("key", linkedBookId);
			param.put("idref", linkedSpineId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		libraryManager.setPayload(param);
		reader.finish();
	}

	/**
	 * 
	 * @param bookId
	 *            book id
	 * @param chapterIdRef
	 *            id ref of the chapter
	 * @param chapterId
	 *            topic id referred in the annotation
	 * @return href of the matching chapter
	 */
	private String findChapterHref(String bookId, String chapterIdRef, String chapterId) {
		// Walks the book's TOC entries. Each entry's spines may be JSON with spineId or plain
		// strings; a match stores the entry's URL and ends the walk after that entry. Meanwhile
		// any chapter whose id equals chapterId returns its URL at once; e.g. if entry 2 holds the
		// spine and entry 1 holds the chapter, entry 1's chapter URL wins. With no match at all
		// the result is "".
		ArrayList<com.tordenex.main.user.Book> linkedBooks = getAnnotationsFor(bookId);
		String shelfId = "";

		int i = 0;
		while (i < linkedBooks.size()) {
			com.tordenex.main.user.Book book = linkedBooks.get(i);
			String[] bookSpines = book.getSpines();
			int j = 0;
			Boolean found = false;
			while (j < bookSpines.length) {
				String spineId = "";
				try {
					spineId = new JSONObject(bookSpines[j]).getString("spineId");
				} catch (JSONException e) {
					spineId = bookSpines[j];
				}
				if (spineId.equals(chapterIdRef)) {
					shelfId = book.getUrl();
					found = true;
					break;
				}
				j++;
			}

			ArrayList<Chapter> chapters = book.getChapters();

			int k = 0;

			while (k < chapters.size()) {
				Chapter c = chapters.get(k);
				if (c.getId().equals(chapterId)) {
					return c.getUrl();
				}
				k++;
			}
			if (found) {
				break;
			}
			i++;
		}
		return shelfId;
	}

	/**
	 * 
	 * @param bookId
	 *            id of the book
	 * @return true if the book is downloaded else false
	 */
	private Boolean isBookDownloaded(String bookId) {
		// Looks the id up in getPageId's list, so the answer depends on crossBookHyperlink as
		// described there; a parse error yields false.
		String downloadedBooks = getPageId();
		JSONArray idList;
		String id = "";
		Boolean isDownloaded = false;
		try {
			idList = new JSONArray(downloadedBooks);
			for (int i = 0; i < idList.length(); i++) {
				JSONObject item = (JSONObject) idList.get(i);
				id = item.getString("bookId");
				if (id.equals(bookId)) {
					isDownloaded = true;
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isDownloaded;
	}

	/**
	 * Hosted on the feeds activity when attached. Yes runs onAction("delete", id), which opens
	 * confirmDelete, so the delete needs a second confirmation. Both buttons and the dismiss
	 * listener reset dialogBuilder so a later call can show a new dialog.
	 */
	@SuppressLint("NewApi")
	private void showDeleteConfirm(String title, String message, final String itemId) {
		BaseActivity activity = feedsActivity;
		if (activity == null) {
			activity = reader;
		}
		if (dialogBuilder == null) {

			dialogBuilder = new AlertDialog.Builder(activity);

			dialogBuilder.setTitle(title).setMessage(message)
					.setPositiveButton(R.string.COMMON_BTN_YES, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							dialogBuilder = null;
							onAction("delete", itemId);
						}
					}).setNegativeButton(R.string.COMMON_BTN_NO, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							dialogBuilder = null;
						}
					});

			AlertDialog dialog = dialogBuilder.create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					dialogBuilder = null;
				}
			});
			dialog.show();
		}
	}

	/**
	 * After the superclass step, detaches the controller's observer and passes both proxy names
	 * registered in a() to the registry's g.
	 */
	@Override
	public void j() {
		super.j();
		org.a.a.a.c.b.a_2 presenterRegistry = V();
		if (annotationProxy != null) {
			annotationProxy.unregisterObserver();
		}
		presenterRegistry.g("ANNOTATION_PROXY");
		presenterRegistry.g("READER_SYNC_PROXY");
	}

	/**
	 * A stored hyperlink opens with readOnly decided by owner and groups as in openAnnotation; an
	 * unknown id falls back to the page's own JSON with readOnly false, so a missing linked book
	 * brings up the delete prompt instead of a toast.
	 */
	@Override
	public void addAnnotation(JSONObject jsData) {
		Log.d("JSLog", "launchHyperlink------");
		Boolean isDifferentBook = false;
		String id = "";
		try {
			id = jsData.getString("id");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		HyperlinkAnnotation annotation = (HyperlinkAnnotation) annotationProxy.findAnnotation(id);
		if (annotation != null) {
			Boolean readOnly = false;
			if (!annotation.getOwner().equals(AppState.lastBookId)
					&& !hasGroup(annotation.getGroups())) {
				readOnly = true;
			}

			openLinkedBook(annotation.toJson(), readOnly);
		} else {
			Log.d("JSLog", "launchCrossBookHyperlink------");
			Boolean openInEdit = false;
			openLinkedBook(jsData, openInEdit);
		}
	}

	@Override
	public void queueAssetDownload(String request) {
		// Same offline test as showContents; only with a network type of 1 or more is the request
		// queued.
		int networkType = NetworkUtil.getNetworkType(reader);
		if (networkType < 1) {
			showToastMessage(reader.getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
		} else {
			downloadProxy.queueRecordingDownload(request);
		}

	}

	public void showToastMessage(String message) {
		reader.showToast(message);
	}

	@Override
	public AnnotationRecord findAnnotation(String id) {
		// Logs the id and delegates to the controller; openLinkedBook and editAnnotation look
		// records up through this.
		Log.d("AnnotationMediator", "id:" + id);
		return annotationProxy.findAnnotation(id);
	}

	@Override
	public void cancelAssetDownload(String request) {
		downloadProxy.cancelRecordingDownload(request);
	}

	@Override
	public void editAnnotation(JSONObject jsData) {
		// Only the annotation id is used to find the record; openFileAnnotation then chooses
		// between an external viewer and the annotation screen.
		String annotationId = "", fileId = "";
		try {
			annotationId = jsData.getString("id");
			fileId = jsData.getString("fileId");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		FileAnnotation annotation = (FileAnnotation) findAnnotation(annotationId);
		if (annotation == null) {
			return;
		}
		openFileAnnotation(annotation);
	}

	@Override
	public void applySettings(JSONObject jsData) {
		// A missing id leaves "" as the lookup key; the record found, possibly null, is handed on
		// and confirmDelete copes with null.
		String annotationId = "";
		try {

			annotationId = jsData.getString("id");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The page calls this on its own thread; the confirmation is a dialog, made on the UI thread.
		final AnnotationRecord annotation = annotationProxy.findAnnotation(annotationId);
		reader.runOnUiThread(new Runnable() {
			public void run() {
				confirmDelete(annotation);
			}
		});
	}

	/**
	 * Only the first attached file is considered. A status equal to 3 opens it from the book's
	 * files folder, named by file id plus the extension of its original name; any other status
	 * opens the annotation screen read-only.
	 */
	private void openFileAnnotation(FileAnnotation annotation) {
		if (annotation == null) {
			return;
		}
		AnnotationFile file = (AnnotationFile) annotation.getFiles().get(0);
		if (file == null) {
			return;
		}
		if (file.getDownloadStatus() == 3) {
			String filePath = StoragePaths.getInstance().getFolderPath(AppState.deviceId) + "/files/";
			String extension = getFileExtension(file.getName());
			openFileWithViewer(filePath + "/" + file.getId() + extension);
		} else {
			reader.openAnnotationFromJson(annotation.toJson(), true);
		}
	}

	/**
	 * An empty path shows a not-downloaded toast. The MIME type comes from the path's extension;
	 * an unknown type shows a not-supported toast, and no app for the type shows an app-not-found
	 * toast.
	 */
	private void openFileWithViewer(String filePath) {
		if (filePath.equals("")) {
			reader.showToast(reader.getResources().getString(R.string.ANNOTATION_FILE_NOT_DOWNLOADED));
			return;
		}
		try {
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			newIntent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(filePath);
			String type = getMimeType(filePath);
			if (type != null) {

				// A file:// Uri may not leave the app (API 24+): the viewer gets it through the app's FileProvider.
				newIntent.setDataAndType(FileProvider.getUriForFile(reader, reader.getPackageName() + ".provider", file), type);
				newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				reader.startActivity(newIntent);
			} else {
				reader.showToast(reader.getResources().getString(R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG));
			}
		} catch (ActivityNotFoundException e) {
			reader.showToast(reader.getResources().getString(R.string.ANNOTATION_FILE_APPLICATION_NOT_FOUND));
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the text after the last dot, e.g. report.final.pdf gives .pdf.
	 */
	private String getFileExtension(String name) {
		String[] parts = name.split("\\.");
		String extension = parts[parts.length - 1];
		if (extension != null) {
			return "." + extension;
		}
		return "";
	}

	/**
	 * MimeTypeMap maps a known extension such as pdf to application/pdf and returns null for
	 * unknown ones, which openFileWithViewer reports as unsupported.
	 */
	private String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			return mime.getMimeTypeFromExtension(extension);
		}
		return null;
	}

	/**
	 * Returns false when the owner is AppState.lastBookId or a group matches, and true otherwise;
	 * openAnnotation's readOnly uses the same test.
	 */
	public boolean isEditable(AnnotationRecord annotation) {
		String owner = annotation.getOwner();
		if (owner.equals(AppState.lastBookId) || hasGroup(annotation.getGroups())) {
			return false;
		}
		return true;
	}

	/**
	 * Reports crossBookLinks, so it is false until getAnnotationsFor has run.
	 */
	@Override
	public boolean hasAnnotations() {
		return crossBookLinks;
	}

	/**
	 * Closes the feeds activity if one is attached; the reference itself is kept.
	 */
	@Override
	public void refresh() {
		if (feedsActivity != null) {
			feedsActivity.finish();
		}
	}
}
