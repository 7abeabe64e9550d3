/*
 * Manages a bookshelf's groups on the server and mirrors the results locally: loading subscribed
 * groups, creating, joining by code, leaving, deleting and answering invites. Each public action
 * runs an AsyncTask whose background step makes the HTTP call and whose post-execute step on the
 * UI thread checks isJsonResponse and handleError before touching bookshelf. Local changes go two
 * ways: into the Book model through addGroup, removeGroup and removePendingGroup, and as a JSON
 * string handed to groupStore.onPairResult under the bookshelf id. b must run first to set
 * eventBus, config and groupStore, and setBookshelf must be called before loadGroups or
 * joinGroupByCode, whose requests read bookshelf without a null check.
 */
package com.tordenex.groups.remote;

import android.os.AsyncTask;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.http.HttpClient2;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfAsyncTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppState;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.StringPairListener;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.a.a.a.b.h;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupService extends org.a.a.a.c.e.a_2 implements Observer ,h{

	private org.a.a.a.c.b.a_2 eventBus;
	private StoragePaths config = null;
	private Book bookshelf;
	/**
	 * The OpenPageDatabase singleton seen only as a StringPairListener; every group-list change
	 * here is handed to its onPairResult as (bookshelf id, groups JSON).
	 */
	private StringPairListener groupStore;

	public GroupService(String name) {
		super(name);
	}

	@Override
	protected void b(String name) {
		super.b(name);
		eventBus = OpenPageFacade.getInstance();
		this.config = StoragePaths.getInstance();
		this.groupStore = OpenPageDatabase.getInstance();
	}

	public void setBookshelf(Book bookshelf) {
		this.bookshelf = bookshelf;
	}

	@Override
	public void update(Observable observable, Object data) {

	}

	/**
	 * Load subscribed groups details
	 * 
	 */
	public void loadGroups() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return fetch(params);
			}

			@Override
			protected void onPostExecute(String result) {
				onResult(result);
			}

			protected void onResult(String result) {
				super.onPostExecute(result);
				if (isJsonResponse(result)) {
					// When the server reports an error, the stored groups are left untouched.
					String subscribedGroups = "";
					try {
						JSONObject json = new JSONObject(result);
						if (handleError(json)) {
							if (LoadingDialog.getInstance() != null)
								LoadingDialog.getInstance().dismiss();
							return;
						}
						// A missing or non-array subscribedGroups leaves the string empty, and
						// mergeGroupDetails then hands an empty string to groupStore.
						JSONArray subscribedArr = json.optJSONArray("subscribedGroups");
						if (subscribedArr != null) {
							subscribedGroups = subscribedArr.toString();
						}

					} catch (JSONException ex) {
						// After a parse failure handleGroupsResponse still runs, with whatever
						// subscribedGroups held at that point.
						ex.printStackTrace();
					}
					handleGroupsResponse(subscribedGroups);

				}
			}

			protected String fetch(Void... params) {
				HttpClient2 http = new HttpClient2();
				// Reads bookshelf with no null check, so setBookshelf must be called before
				// loadGroups.
				String response = http.get(ApiUrls.bookGroupsUrl(bookshelf
						.getId()) + "?groups=");
				return response;
			}

		};
		task.execute();
	}

	/**
	 * Stores the subscribed groups and notifies that all group details were fetched.
	 */
	protected void handleGroupsResponse(String subscribedGroups) {
		// Only subscribed groups come from this request, so no owned groups ("") are passed.
		mergeGroupDetails("", subscribedGroups);
		v("ALL_GROUPS_DETAIL_FETCHED");
	}

	/**
	 * Merge owned and subscribed groups and save them.
	 */
	private void mergeGroupDetails(String myGroupjson,
			String subscribedGroups) {
		// Each non-empty array input is run through bookshelf.parseGroups (true for owned, false
		// for subscribed); if only one side is non-empty its parsed string is the result.
		String totalGroupsJson = new String("");
		String mergedGroups = "";
		String subGroupsJson = "";
		JSONArray subscribedGroupsArr = null;
		JSONArray myGroupsArr = null;
		try {
			// A parse failure leaves the array null, and the length checks below then skip that
			// side.
			subscribedGroupsArr = new JSONArray(subscribedGroups);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		try {
			myGroupsArr = new JSONArray(myGroupjson);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// Parse subscribed groups and my groups if available
		if (isJsonResponse(subscribedGroups)) {
			if (subscribedGroupsArr != null && subscribedGroupsArr.length() > 0) {
				subGroupsJson = bookshelf.parseGroups(subscribedGroups, false);
				totalGroupsJson = subGroupsJson;
			}
		}

		if (isJsonResponse(myGroupjson)) {
			if (myGroupsArr != null && myGroupsArr.length() > 0) {
				mergedGroups = bookshelf.parseGroups(myGroupjson, true);
				totalGroupsJson = mergedGroups;
			}
		}

		// Merge subscribed groups and my groups
		if (isJsonResponse(myGroupjson) && isJsonResponse(subscribedGroups)) {
			if (subscribedGroupsArr != null && subscribedGroupsArr.length() > 0) {
				if (myGroupsArr != null && myGroupsArr.length() > 0) {
					String substring1 = mergedGroups.substring(
							mergedGroups.indexOf("[") + 1,
							mergedGroups.lastIndexOf("]"));
					String substring2 = subGroupsJson.substring(
							subGroupsJson.indexOf("[") + 1,
							subGroupsJson.lastIndexOf("]"));
					totalGroupsJson = "[" + substring1 + "," + substring2 + "]";
				}
			}

		}
		// If neither side held a non-empty array, the empty string is stored.
		groupStore.onPairResult(bookshelf.getId(), totalGroupsJson);
	}

	/**
	 * Creates a new group for the bookshelf.
	 */
	public void createGroup(final String groupName) {
		
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return fetch(params);
			}
			
			@Override 
			protected void onPostExecute(String result) {
				onResult(result);
			}
			
			protected void onResult(String result){
				super.onPostExecute(result);
				if (isJsonResponse(result)) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						if (!handleError(jsonObj)) {
							// bookshelf is read again on the UI thread; if it became null while
							// the request ran, the reply is dropped.
							if (bookshelf == null)
								return;
							// The requested title overwrites any title in the reply before it
							// becomes a Group, so the local copy carries that name.
							jsonObj.put("title", groupName);
							processJoinResult(jsonObj, false);
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}				 
				}

			}
			
			protected String fetch(Void... params) {
				if (bookshelf == null)
					return null;
				HttpClient2 http = new HttpClient2();
				String response = http.post(
						ApiUrls.bookGroupUrl(bookshelf.getId()),
						buildCreateGroupJson(groupName), null);
				return response;
			}
			
		};
		task.execute();
		
	}

	
	/**
	 * The body is an object holding the title and the current timestamp from AppUtils as
	 * lastModifiedTime.
	 */
	private String buildCreateGroupJson(String groupName) {
		JSONObject createJson = new JSONObject();
		try {
			createJson.put("title", groupName);
			createJson.put("lastModifiedTime", AppUtils.getCurrentTimestamp());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return createJson.toString();
	}

	/**
	 * This method used for joining in a new group by code.
	 */
	public void joinGroupByCode(final String groupCode) {
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				return fetch(params);
			}
			
			@Override 
			protected void onPostExecute(String result) {
				onResult(result);
			}
			
			protected void onResult(String result){
				super.onPostExecute(result);
				if(isJsonResponse(result)){						
					try {
						JSONObject jsonObj = new JSONObject(result);
						if(!handleError(jsonObj)){
							if(bookshelf==null)
								return;
							// The code is added to the reply so the group JSON stored by addGroup
							// carries it.
							jsonObj.put("groupCode", groupCode);
							processJoinResult(jsonObj,true);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}				
				}
			}
			
			protected String fetch(Void... params) {
				HttpClient2 http = new HttpClient2();
				// A POST with no body; the code travels only in the URL built by
				// ApiUrls.groupJoinUrl.
				String response=http.post(ApiUrls.groupJoinUrl(bookshelf.getId(),groupCode),null,null);
				return response;
			}
			
		};
		task.execute( );			
	}
	
	
	/**
	 * Handle join or create group result to add into local groups and notify view
	 */
	private void processJoinResult(JSONObject jsonObj,boolean isJoining){		
		// When getSearchDbStatus returns 0, the group is also written to the book detail file on a
		// background task, alongside the model update below.
		if (bookshelf.getSearchDbStatus() == 0) {
			addGroupAsync(jsonObj);
		}
		// Joining goes through addGroup, which updates a group with the same id or settles a
		// pending invite; creating passes a new Group to bookshelf.addGroup and stores
		// getAllGroupsJson.
		if(isJoining){
			addGroup(jsonObj);
			eventBus.a("SUCCESSFULLY_JOINED_GROUP", jsonObj.optString("id"));
		}else{
			Group info=new Group();
			info.fromJson(jsonObj);
			info.setArchived(containsCurrentUser(info.getOwners()));
			bookshelf.addGroup(info);
			groupStore.onPairResult(bookshelf.getId(),bookshelf.getAllGroupsJson().toString());
			eventBus.a("SUCCESSFULLY_GROUP_CREATED", jsonObj.optString("id"));
		}
	}
	
	/**
	 * Add newly created or joined group
	 * to the group cache.
	 */
	private void addGroupAsync(final JSONObject groupToAdd) {
		// No onPostExecute is defined, so the string updateGroupCache returns is discarded and
		// nothing reports completion.
		AsyncTask<Void, Void, Void> task = new BookshelfAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return fetch(params);
			}

			protected Void fetch(Void... params) {
				updateGroupCache(groupToAdd);
				return null;
			}
		};
		task.execute();
	}

	/**
	 * With no json argument it reads and rewrites the book detail file; with one it works on that
	 * string and only returns the result, writing nothing.
	 */
	protected String updateGroupCache(JSONObject groupToAdd, String...json) {
		String path = null;
		try {
			String content = null;
			// json is null only if a caller passes null explicitly; a call without varargs gets an
			// empty array and uses the file path.
			if(json == null || json.length == 0){
				path = this.config.getBookDetailPath(bookshelf.getId());
				content = AppUtils.getInstance().readTextFile(path);
			}
			else{
				content = json[0];
			}
			
			JSONObject detailJson = new JSONObject(content);

			JSONArray groupsCopy = detailJson.optJSONArray("groups");
			// Appends only when the detail has a "groups" array and no entry shares the new
			// group's id; otherwise null is returned, as on any read or parse failure.
			if (groupsCopy != null && !containsGroup(groupsCopy, groupToAdd)) {
				groupsCopy.put(groupToAdd);
			
				String newContent = detailJson.toString();
				// path is null when the content came from the argument, so no file is written.
				if(path != null)
					AppUtils.getInstance().writeTextFile(path, newContent);
			
				return newContent;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	
	private boolean containsGroup(JSONArray groups, JSONObject group) {
		String id = group.optString("id");
		for(int counter = 0;counter < groups.length();counter++){
			JSONObject jsonObj = groups.optJSONObject(counter);
			if(jsonObj!=null){
				// A blank id never matches, so a group without an id is appended every time.
				if(id.trim().length()>0 && (jsonObj.optString("id").equals(id)) ){
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * Adds a joined group to the list of groups and stores the updated group list.
	 */
	protected void addGroup(JSONObject groupToAdd) {		
		// arr is rebuilt from scratch: replaceOrAddGroup fills it from getGroupsJson, appendGroups
		// adds the public groups, and the whole array goes to groupStore.
		boolean replaced = false;
		JSONArray arr = new JSONArray();
		replaced = replaceOrAddGroup(arr, groupToAdd);
		if(!replaced){						
			Group info=new Group();
			info.fromJson(groupToAdd);
			info.setArchived(containsCurrentUser(info.getOwners()));
			// The new Group goes to bookshelf.addGroup only when removePendingGroup returns false
			// for its id.
			if(!this.bookshelf.removePendingGroup(info.getId(),true)){									
				bookshelf.addGroup(info);				
			}		
		}
		// Add existing groups to array
		appendGroups(arr);		
		groupStore.onPairResult(bookshelf.getId(), arr.toString());
	}
		

	/**
	 * Replaces a group from given json and puts the groups of this bookshelf into the array.
	 * @param arr receives the json of every group
	 * @param groupToAdd the group content which replaces the group with the same id
	 * @return true if an existing group was replaced and false if not.
	 */
	private boolean replaceOrAddGroup(JSONArray arr,JSONObject groupToAdd){
		JSONArray list = bookshelf.getGroupsJson();
		boolean replacedGroup = false;

		// If group list is not null try to iterate and get group json.
		if (list != null) {
			String id = groupToAdd.optString("id");
			for (int count = 0; count < list.length(); count++) {
				// Each element of getGroupsJson is cast to Group; a match is updated in place from
				// groupToAdd, and the raw groupToAdd, not its toJson, is put in arr.
				Group info= (Group) list.opt(count);
				// Each match sets the flag, so every entry with that id is updated.
				if (info.getId().equals(id)) {
					info.fromJson(groupToAdd);
					replacedGroup = true;
					arr.put(groupToAdd);
				} else {
					arr.put(info.toJson());
				}
			}
		}
		return replacedGroup;
	}
	

	/**
	 * Adds the groups of the bookshelf's group list
	 * @param arr
	 */
	private void appendGroups(JSONArray arr) {
		// Appends each public group's toJson after whatever arr already holds; a null list adds
		// nothing.
		ArrayList<Group> groupList=bookshelf.getPublicGroups();
		if(groupList!=null){
			for(int i=0;i<groupList.size();i++){
				arr.put(groupList.get(i).toJson());
			}								
		}
	}
	// Leaving group
	public void leaveGroup(final String groupId) {
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				return fetch(params);
			}
			
			@Override 
			protected void onPostExecute(String result) {
				onResult(result);
			}
			
			protected void onResult(String result){
				super.onPostExecute(result);
				// isLeaveSuccess has already removed the group from the bookshelf and stored the
				// new list when it returns true, so b is called only after that local removal.
				if (isLeaveSuccess(result, groupId)) {
					b("group_left_successfully",groupId);
				}
			}
			
			protected String fetch(Void... params) {
				if(bookshelf==null)
					return null;
				HttpClient2 http = new HttpClient2();
				String response = http.post(
						ApiUrls.groupExitUrl(bookshelf.getId(), groupId),
						null, null);
				return response;
			}
			
		};
		task.execute();
	}

	/**
	 * True only when the reply has no error, status or the success key is true, and
	 * bookshelf.removeGroup returns true; e.g. a success reply for a group not held locally gives
	 * false and stores nothing.
	 */
	protected boolean isLeaveSuccess(String result, String groupId) {
		if (isJsonResponse(result)) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				if(!handleError(jsonObj)){
					if (isSuccess(jsonObj)) {
						if(bookshelf==null)
							return false;
						if(bookshelf.removeGroup(groupId)){
							groupStore.onPairResult(bookshelf.getId(),bookshelf.getAllGroupsJson().toString());
							return true;
						}								
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}
	
	public void deleteGroup(final String groupId) {
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				return fetch(params);
			}
			
			@Override 
			protected void onPostExecute(String result) {
				onResult(result);
			}
			
			protected void onResult(String result){
				super.onPostExecute(result);
				// Uses the same isLeaveSuccess check as leaveGroup, so the local removal is the
				// same and only the HTTP DELETE and the key passed to b differ.
				if (isLeaveSuccess(result, groupId)) {
					b("group_deleted_successfully",groupId);
				}
			}
			
			protected String fetch(Void... params) {
				if(bookshelf==null)
					return null;
				HttpClient2 http = new HttpClient2();
				String response = http.delete(
							ApiUrls.groupUrl(groupId),null);
				return response;
			}
			
		};
		task.execute();

	}

	/**
	 * Accepts or rejects an invite
	 */
	public void joinByCode(final String inviteId, final boolean accept, final boolean fromDeepLnking) {
		AsyncTask<Void, Void, String> task=new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				return fetch(params);
			}
			
			@Override 
			protected void onPostExecute(String result) {
				onResult(result);
			}
			
			protected void onResult(String result){
				super.onPostExecute(result);
				// Deep-link calls only check the reply and pass a key to v; they skip
				// handleInviteResponse, so the local group lists are not changed.
				if(fromDeepLnking){
					if(isJoinSuccess(result))
						v("successfully_joined_group_from_deeplinking");
					return;
				}
				handleInviteResponse(result, inviteId, accept);
			}
			
			protected String fetch(Void... params) {
				if(bookshelf==null)
					return null;
				HttpClient2 http = new HttpClient2();
				// The invite id is in the URL and the body is {"accept": true} or {"accept":
				// false}.
				String response = http.post(ApiUrls.inviteAcceptUrl(bookshelf.getId(),
						inviteId), buildAcceptJson(accept), null);
				return response;
			}
			
		};
		task.execute();
	}

	private boolean isJoinSuccess(String result) {
		// hasError starts true and is cleared only for a reply with no error and a true status or
		// success flag; every other path, a parse failure included, returns false.
		boolean hasError = true;
		if (isJsonResponse(result)) {
			try {
				JSONObject json = new JSONObject(result);
				if(!handleError(json)){
					if (!isSuccess(json)) {
						return false;
					} else {
						hasError = false;
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return !hasError;
	}

	/**
	 * Handles the accept or reject response from server
	 */
	protected boolean handleInviteResponse(String result, String inviteId, boolean isJoining) {

		if (isJsonResponse(result)) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				if (!handleError(jsonObj)) {
					if (bookshelf == null)
						return false;
					// Accepting reuses processJoinResult as a join; rejecting removes the pending
					// invite, stores getAllGroupsJson and passes the invite id to b.
					if (isJoining) {
						processJoinResult(jsonObj, isJoining);
					} else {
						bookshelf.removePendingGroup(inviteId,isJoining);
						groupStore.onPairResult(bookshelf.getId(), bookshelf.getAllGroupsJson().toString());
						b("successfully_invite_rejected",inviteId);
					}
					// True means the reply had no error and bookshelf was set, whichever branch
					// ran.
					return true;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}
	

	private String buildAcceptJson(boolean isJoining) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("accept", isJoining);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj.toString();
	}
	/**
	 * If current user has owner priviledge in the group.
	 */
	private boolean containsCurrentUser(JSONArray owners) {

		// Compares each owner's id with AppState.lastBookId; an entry that is not an object or has
		// no string id is printed and skipped.
		for (int counter = 0; counter < owners.length(); counter++) {
			try {
				JSONObject jsonObj = owners.getJSONObject(counter);
				if (jsonObj.getString("id").equals(AppState.lastBookId)) {
					return true;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * If invalid response then show error message using event bus integrated with it.
	 */
	private boolean handleError(JSONObject json) throws JSONException {
		// The loading dialog is not touched here; loadGroups dismisses it itself after this
		// returns true.
		if (json.has("error")) {
			int code = json.getInt("error");
			eventBus.a("INITIALIZE_EXCEPTION_HANLDER",Integer.valueOf(code),json.optString("message"));						
			return true;
		}
		return false;
	}
	/**
	 * Decide to process response or not after getting response from server.
	 */
	protected boolean isJsonResponse(String response) {
		if (response == null)
			return false;
		if (response.trim().length() > 0) {
			// Accepts an untrimmed body starting with { or [, so leading whitespace fails; the end
			// is not checked, e.g. "[1," passes here and fails later in parsing.
			if (response.startsWith("{") || response.startsWith("["))
				return true;
		}
		return false;
	}

	protected boolean isSuccess(JSONObject json) {
		// Either flag suffices: e.g. a false "status" together with a true value under
		// Constants.successKey still returns true.
		if (json.has("status") && json.optBoolean("status"))
			return true;
		return json.has(Constants.successKey)
				&& json.optBoolean(Constants.successKey);
	}

}
