/*
 * Synchronises the current book's annotations and bookmarks with a server. sync() joins the book's
 * group ids, fetchGroups asks the server about subscription changes, syncWithGroups collects local
 * annotation data, sendSyncData builds the payload and executeSync posts it, then
 * applySyncResponse stores the server's changes and fills syncResult. fullSync skips the groups
 * step and posts only a lastSyncTime of "0" with the filter. The fields used by these calls are
 * set in b, so b must have run before sync or fullSync. sendNativeRequest runs a generic HTTP
 * request described by a JSON string and forwards the body through ReaderBridge. Network work runs
 * in AsyncTask.doInBackground, and results are handled in onPostExecute on the main thread.
 */
package com.tordenex.reader.sync;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.http.HttpClient2;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.BookshelfPresenter;
import com.tordenex.reader.annotation.model.AnnotationController;
import com.tordenex.reader.bridge.ReaderBridge;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.a.a.a.b.h;
import org.a.a.a.c.e.a_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public final class SyncManager extends a_2
		implements Observer, h {

	private OpenPageDatabase appManager;
	private BookshelfPresenter libraryProxy;
	private OpenPageFacade services;
	private AnnotationController annotationProxy;
	private Book bookshelf;
	/**
	 * Built once in b with "annotations" and "bookmarks" and sent with every sync request.
	 */
	private JSONArray syncFilter;
	/**
	 * Stays null until a response is applied, and becomes null again if that response fails to
	 * parse.
	 */
	private JSONObject syncResult = null;
	
	public SyncManager(String name) {
		super(name);
	
	}
	
	@Override
	protected void b(String handlerTag) {
		super.b(handlerTag);
		// The singletons and current book are captured after super.b runs; later calls use these
		// captured references.
		appManager = OpenPageDatabase.getInstance();
		services = OpenPageFacade.getInstance();
		libraryProxy = (BookshelfPresenter) services.getProxy("LIBRARY_PROXY");
		bookshelf = libraryProxy.getCurrentBook();
		
		syncFilter = new JSONArray();
		syncFilter.put("annotations");
		syncFilter.put("bookmarks");
		
	}

	@Override
	public void update(Observable observable, Object data) {
		
	}

	@Override
	public void a(String userData) {
		// Stores userData in the inherited field f_2.
		f_2 = userData;
	
	}
	
	/**
	 * Example: group ids ["g1","g2"] build "g1,g2," and the trim gives "g1,g2". An entry that
	 * fails getString is skipped, and an empty array sends "".
	 */
	public void sync() {
		
		String groupsString = "";
		// annotationProxy is looked up again on every sync, because syncWithGroups reads it later.
		initAnnotationProxy();

		JSONArray groups = bookshelf.getGroupIds();
		for (int i = 0; i < groups.length(); i++) {

			try {
				groupsString += groups.getString(i) + ",";

			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		// Drop the trailing comma
		if (groupsString.length() > 0)
			groupsString = groupsString.substring(0, groupsString.length() - 1);
		fetchGroups(groupsString);
		
	}
	
	
	/**
	 * New and deleted annotations are added only when non-empty, but existingAnnotations is always
	 * sent. Bookmarks are sent only when enabled. On first launch the passed list is used;
	 * otherwise index 0 of getBookmarkGroups becomes "bookmarks" and index 1 becomes
	 * "deletedBookmarks".
	 */
	private void sendSyncData(JSONArray annots, JSONArray deletedAnnots, JSONArray existingAnnots, 
			JSONArray bookmarks, String lastSyncTime) {

		JSONObject syncData = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		boolean firstLaunch = AppState.isFirstLaunch;
		
		try {
			
			syncData.put("lastSyncTime", lastSyncTime);
			syncData.put("syncFilter", syncFilter);

			if (annots.length() > 0)
				syncData.put("annotations", annots);
			if (deletedAnnots.length() > 0)
				syncData.put("deletedAnnotations", deletedAnnots);
			
			syncData.put("existingAnnotations", existingAnnots);
			
			if (libraryProxy.getBookmarksEnabled()) {
				
				if (firstLaunch) {
					syncData.put("bookmarks", bookmarks);
				} else {
					
					ArrayList<JSONArray> bookmarkGroups = libraryProxy
							.getBookmarkGroups();

					syncData.put("bookmarks", bookmarkGroups.get(0));
					syncData.put("deletedBookmarks", bookmarkGroups.get(1));
				
				}
			}

			// With wrapSyncData on, the payload is nested as a string under "syncData"; otherwise
			// the object is sent as is.
			if (ApiUrls.wrapSyncData)
				jsonObj.put("syncData", syncData.toString());
			else
				jsonObj = syncData;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// This runs even after a JSON error, posting whatever jsonObj holds at that point.
		executeSync(jsonObj, false);

	}
	
	
	
	/**
	 * isFullSync only chooses which status string is passed to v after a successful response.
	 */
	private void executeSync(final JSONObject syncData, final Boolean isFullSync) {

		new AsyncTask<Void, Void, Void>() {

			// Written in doInBackground and read in onPostExecute.
			JSONObject syncResponse = null;

			@Override
			protected Void doInBackground(Void... params) {
		
		
				HttpClient2 httpClient = new HttpClient2();
				try {
					
					String requestUrl, response = "";
					
					StoragePaths sp = StoragePaths.getInstance();
					String filePath = sp.getSaveSyncPath(AppState.deviceId);
					File file = new File(filePath);
					
					//Support file based server sync
					if(file.exists()){
						
						response = AppUtils.getInstance().readTextFile(filePath);
						file.delete();
						
					} else {
						
						Map<String, String> headers = new HashMap<String, String>();
				        headers.put("bookVersion", bookshelf.getVersion());
						
						requestUrl = ApiUrls.bookSyncUrl(AppState.deviceId);
						response = httpClient.post(requestUrl, syncData.toString(), null, headers);
					
					}
				    
					// Keep only the JSON object in the response
					response = response.substring(response.indexOf("{"),
							response.lastIndexOf("}") + 1);
					syncResponse = new JSONObject(response);

				} catch (Exception exception) {
					hideBusyCursor();
					
					
					exception.printStackTrace();
					syncResponse = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			
				// A null response hides the cursor and passes "ERROR_IN_SYNC". A response with an
				// "error" key becomes an exception notification. Otherwise the response is
				// applied; a full sync passes "DATA_SYNCED", and an incremental sync passes
				// "ERROR_IN_SYNC" if applying set syncResult to null, else
				// "SEND_SYNCED_DATA_TO_JS".
				if (syncResponse != null) {
					if (syncResponse.has("error")) {
						Log.d("JSLog", "got error--- remove busy cursor---");
						String error = syncResponse.optString("error");
						String message = syncResponse.optString("message");
						hideBusyCursor();
						services.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error,
								message);
					} else {
						applySyncResponse(syncResponse);

						if (isFullSync)
							v("DATA_SYNCED");
						else if (syncResult == null) {
							hideBusyCursor();
							v("ERROR_IN_SYNC");
						} else {
							hideBusyCursor();
							v("SEND_SYNCED_DATA_TO_JS");
						}

					}

				} else {
					hideBusyCursor();
					v("ERROR_IN_SYNC");
				}

				super.onPostExecute(result);
			}
		}.execute();

	}
	
	private void hideBusyCursor() {
		LoadingDialog logDialog = LoadingDialog.getInstance();
		logDialog.hide();

	}
	
	
	private void applySyncResponse(JSONObject response) {
		
		// Reset for each response, so results from the previous sync do not carry over.
		syncResult = new JSONObject();
		
		try { 
			
			// getString throws when lastSyncTime is missing, and the catch then leaves syncResult
			// null. The time is stored before any arrays are processed.
			String lastSyncTimeFromServer = response.getString("lastSyncTime");
			libraryProxy.setLastSyncTime(AppState.deviceId,
					lastSyncTimeFromServer);

			JSONArray serverAnnotations = new JSONArray();
			JSONArray serverDeletedAnnotations = new JSONArray();
			JSONArray serverDeletedBookmarks = new JSONArray();

			if (response.has("annotations")) {
				serverAnnotations = response.getJSONArray("annotations");
				
				// Annotations go into syncResult only when non-empty, but syncFromServer receives
				// them even when empty.
				if(serverAnnotations.length() > 0)
					syncResult.put("annotations", serverAnnotations);
				
				annotationProxy.syncFromServer(serverAnnotations);

			}

			if (response.has("bookmarks")) {
				JSONArray serverBookmarks = response.getJSONArray("bookmarks");
				
				// Bookmarks are always recorded, and they replace the local bookmarks completely.
				syncResult.put("bookmarks", serverBookmarks);
				
				libraryProxy.replaceBookmarks(serverBookmarks);
			}

			if (response.has("deletedAnnotations")) {
				serverDeletedAnnotations = response.getJSONArray("deletedAnnotations");
				
				if(serverDeletedAnnotations.length() > 0)
					syncResult.put("deletedAnnotations", serverDeletedAnnotations);
				
				annotationProxy.deleteAnnotations(serverDeletedAnnotations);

			}

		} catch (JSONException e) {
			
			e.printStackTrace();
			syncResult = null;
		}

	}
	
	
	/**
	 * May return null; see syncResult.
	 */
	public JSONObject getSyncResult() {
		return syncResult;
	}



	public void fullSync() {

		initAnnotationProxy();

		JSONObject fullSyncData = new JSONObject();
		try {
			fullSyncData.put("lastSyncTime", "0");
			fullSyncData.put("syncFilter", syncFilter);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		executeSync(fullSyncData, true);

	}
	
	
	/**
	 * Creates syncResult when it is null and overwrites any existing value under key; it returns
	 * the same shared object.
	 */
	public JSONObject addSyncResult(String key, JSONArray array){
		
		if(syncResult == null)
			syncResult = new JSONObject();
		
		try {
			syncResult.put(key, array);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return syncResult;
	}
	
	
	
	
	private void initAnnotationProxy() {
		
		annotationProxy = (AnnotationController) services.getProxy("ANNOTATION_PROXY");


	}
	
	
	
	/**
	 * GETs the group state with the ids as a "groups" query. A failed request or missing arrays
	 * lead to syncWithGroups(null), so the upload still happens without group filtering. A
	 * response with an "error" key only sends a notification and does not continue the sync.
	 */
	private void fetchGroups(final String groups) {

		new AsyncTask<Void, Void, Void>() {

			JSONObject syncResponse = null;

			@Override
			protected Void doInBackground(Void... params) {

				HttpClient2 httpClient = new HttpClient2();
				try {

					String requestUrl, response = "";
					requestUrl = ApiUrls.bookGroupsUrl(AppState.deviceId);

			        Map<String, String> headers = new HashMap<String, String>();
			        headers.put("bookVersion", bookshelf.getVersion());

					response = httpClient.get(requestUrl + "?groups=" + groups, headers);
					response = response.substring(response.indexOf("{"),
							response.lastIndexOf("}") + 1);

					syncResponse = new JSONObject(response);

				} catch (Exception e) {
					e.printStackTrace();
					syncResponse = null;
					syncWithGroups(null);

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				if (syncResponse != null) {

					if (syncResponse.has("error")) {
						String error = syncResponse.optString("error");
						String message = syncResponse.optString("message");
						hideBusyCursor();
						services.sendNotification("INITIALIZE_EXCEPTION_HANLDER", error,
								message);

					} else {
					
						JSONArray unsubscribedGroups = null;
						JSONArray subscribedGroups = null;
						
						try {
							unsubscribedGroups = syncResponse
									.getJSONArray("unsubscribedGroups");
							subscribedGroups = syncResponse
									.getJSONArray("subscribedGroups");
							
						} catch (JSONException e) {
							e.printStackTrace();
							syncWithGroups(null);
							return;
						}

						// Groups are merged, re-parsed into the book, persisted through
						// onPairResult and announced with "updateGroups" only when the server
						// reports a change.
						if (subscribedGroups.length() > 0
								|| unsubscribedGroups.length() > 0) {

							String mergedGroups = mergeSubscribedGroups(
									subscribedGroups, unsubscribedGroups);
							bookshelf.parseGroups(mergedGroups, false);
							appManager.onPairResult(AppState.deviceId,
									bookshelf.getAllGroupsJson().toString());
							services.sendNotification("updateGroups", syncResponse.toString());
						
						}
						
						// Passing the unsubscribed ids lets syncWithGroups strip those groups from
						// session annotations before upload.
						syncWithGroups(unsubscribedGroups);
					}
				}

				super.onPostExecute(result);
			}
		}.execute();

	}
	
	
	/**
	 * Bookmarks are read only on first launch; otherwise an empty array is passed and sendSyncData
	 * uses getBookmarkGroups. lastSyncTime comes from getBookDescription.
	 */
	protected void syncWithGroups(JSONArray unSubscribeGroups) {
		

		JSONArray newAnnotations = annotationProxy.getVisibleAnnotations();
		if ((unSubscribeGroups != null)
				&& (unSubscribeGroups.length() > 0))
			newAnnotations = removeGroupFromSessions(newAnnotations,
					unSubscribeGroups);

		JSONArray deletedAnnotations = annotationProxy.getDeletedIds();
		JSONArray existingAnnotations = annotationProxy.getAnnotationIds();
		
		boolean firstLaunch = AppState.isFirstLaunch;
		JSONArray bookmarks = new JSONArray();
		if (firstLaunch) {
			bookmarks = libraryProxy.getBookmarksJson();
		}

		String lastSyncTime = libraryProxy.getBookDescription(AppState.deviceId);

		sendSyncData(newAnnotations, deletedAnnotations, existingAnnotations,
				bookmarks, lastSyncTime);

	}
	
	/**
	 * Starts from the book's group list, appends each subscribed group object, then removes the
	 * first object whose "id" equals each unsubscribed id. Example: [{id:a},{id:b}] with first
	 * [{id:c}] and second ["a"] gives [{id:b},{id:c}]. The result is the list's toString.
	 */
	@SuppressLint("NewApi")
	protected String mergeSubscribedGroups(JSONArray first, JSONArray second) {
		ArrayList<JSONObject> groupJsonList = bookshelf
				.getGroupJsonList();

		try {
			for (int i = 0; i < first.length(); i++)

				groupJsonList.add((JSONObject) first.get(i));

			for (int i = 0; i < second.length(); i++) {
				String groupId = second.getString(i);
				for (int j = 0; j < groupJsonList.size(); j++) {
					JSONObject jsonObj = groupJsonList.get(j);
					if (groupId.equals(jsonObj.get("id"))) {
						groupJsonList.remove(jsonObj);
						break;
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupJsonList.toString();

	}
	
	
	/**
	 * Edits annots in place and touches only entries whose "inSession" is true. A JSON error ends
	 * work on the current group, and the loop moves to the next group.
	 */
	private JSONArray removeGroupFromSessions(JSONArray annots,
			JSONArray unSubscribedGroups) {

		for (int i = 0; i < unSubscribedGroups.length(); i++) {
			try {
				String group = (String) unSubscribedGroups.get(i);

				for (int j = 0; j < annots.length(); j++) {
					JSONObject sessionJson = annots.getJSONObject(j);
					if (sessionJson.getBoolean("inSession")) {
						JSONArray session = (JSONArray) sessionJson
								.get("groups");
						removeGroup(session, group);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return annots;
	}
	
	
	/**
	 * Removes only the first entry equal to g.
	 */
	private void removeGroup(JSONArray groups, String g) {
		String group = "";
		for (int j = 0; j < groups.length(); j++) {
			try {
				group = (String) groups.get(j);
			} catch(JSONException e){
				e.printStackTrace();
			}
			if(group.equals(g)){
				groups.remove(j);
				break;
			}
				
		}
		
	}
	
	
	/**
	 * The result goes to a method named "onNativeResponse135" plus requestId; for example,
	 * requestId 7 gives "onNativeResponse1357". A null result sends nothing.
	 */
	public void sendNativeRequest(final String paramsJson, final int requestId) {
		
		new AsyncTask<Void, Void, Void>() {
			String strResult = null;
			
			@Override
			protected Void doInBackground(Void... params) {
				strResult = performRequest(paramsJson);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
		        super.onPostExecute(result);
				if(strResult != null) {
					String forMethod = "onNativeResponse135"  + requestId;				
					if(ReaderBridge.getInstance() != null) {
						ReaderBridge.getInstance().notifyJSObservers(forMethod, strResult);
					}
				}
			}
		}.execute();
	}
	
	
	/**
	 * "url" is required and "type" defaults to GET, compared case-insensitively. Header values are
	 * copied as strings. Any other type leaves the result as "", and that empty string is still
	 * delivered. A parse error returns null.
	 */
	private String performRequest(String params) {
		String strResult = "";
		HttpClient2 httpClient = new HttpClient2();
		
		try {
			JSONObject jsonParams = new JSONObject(params);
			
			String url = jsonParams.getString("url"); 
			String type = "GET";
			if(jsonParams.has("type")) {
				type = jsonParams.getString("type"); 
			}
			
			JSONObject header = jsonParams.optJSONObject("header");
			Map<String, String> headers = new HashMap<String, String>();
			if(header != null){
				Iterator iterator = header.keys();
				while(iterator.hasNext()){
					String key = (String) iterator.next();
					headers.put(key, header.optString(key));
				}
			}
			
			String contentType = jsonParams.optString("contentType");
			String requestParams = jsonParams.optString("payload");
			
			if (type.toUpperCase().equals("POST")) {

				strResult = httpClient.post(url, requestParams, contentType, headers);

			} else if (type.toUpperCase().equals("GET")) {

				strResult = httpClient.get(url, headers);

			} else if (type.toUpperCase().equals("DELETE")) {

				strResult = httpClient.delete(url, requestParams, contentType, headers);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			strResult = null;
		}
		return strResult;
	}
	
}
