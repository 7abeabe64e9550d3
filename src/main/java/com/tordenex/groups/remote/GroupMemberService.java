/*
 * Fetches a group's members, sends e-mail invites and pushes group edits to the server, each on
 * its own AsyncTask whose background step makes the HTTP call and whose post-execute step parses
 * the reply on the UI thread. b must run before any reply is handled, because it fills eventBus,
 * which handleError and addOwners read. setCurrentGroup must come before loadMembers, sendInvites
 * and editGroup, and setBookshelf before sendInvites, since each task captures the group when
 * started and skips the request when it is null. Replies pass isValidResponse and then
 * handleError, and only replies without an "error" key reach processMembers or the success keys
 * handed to v.
 */
package com.tordenex.groups.remote;

import android.os.AsyncTask;
import android.util.Log;

import com.taldatra.dialog.LoadingDialog;
import com.taldatra.http.HttpClient2;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.GroupInfo;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.UserProxy;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.a.a.a.b.h;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberService  extends org.a.a.a.c.e.a_2  implements Observer,h {

	private OpenPageDatabase appController;
	private StoragePaths config = null;
	private Book bookshelf;
	private Group currentGroup;
	/**
	 * Set in b from OpenPageFacade; read by addOwners and handleError, so both throw a
	 * NullPointerException if b has not run.
	 */
	private org.a.a.a.c.b.a_2 eventBus;

	public GroupMemberService(String name) {
		super(name);
	}
	

	@Override
	protected void b(String name) {
		super.b(name);
		eventBus=OpenPageFacade.getInstance();
		this.config = StoragePaths.getInstance();
		this.appController = OpenPageDatabase.getInstance();

	}
	
	public void setBookshelf(Book bookshelf) {
		this.bookshelf = bookshelf;
	}
	public void setCurrentGroup(Group group) {
		this.currentGroup = group;
	}
	/**
	 * Loads the members of the current group.
	 */
	public void loadMembers(){
		// currentGroup is read when loadMembers is called, so a later setCurrentGroup does not
		// change which group is fetched, and the result is applied only if that group is still current.
		final Group group = currentGroup;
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
				// A reference comparison: if setCurrentGroup installed any other object meanwhile,
				// even one with the same id, the reply is dropped.
				if (group == currentGroup)
					handleMembersResponse(result);
			}
			
			protected String fetch(Void... params) {
				// A null group yields a null result, which isValidResponse rejects, so nothing
				// changes.
				if(group==null)
					return null;
				HttpClient2 http = new HttpClient2();
				String response = http.get(ApiUrls.groupUrl(group
						.getId()));
				return response;
			}
			
		};
		task.execute();
	}

	
	/**
	 * Handles receiving group members and pending users from server
	 *@return boolean response is success or not.
	 */
	protected boolean handleMembersResponse(String response) {

		if (isValidResponse(response)) {
			// Any exception, from a malformed body or from inside processMembers, is printed and
			// the method returns false.
			try {
				JSONObject result = new JSONObject(response);
				// handleError returns true when the body has an "error" key; the group's members
				// and title then stay as they were.
				if(!handleError(result)){
					processMembers(result);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Builds the member list from owners, invited members and subscribers.
	 */
	private void processMembers(JSONObject json){
		// Owners go in first, then invitees, then subscribers, so the list is grouped by role in
		// that order, apart from addOwners moving the current user to index 0.
		ArrayList<GroupInfo> members = new ArrayList<GroupInfo>();
		addOwners(json, members);
		addInvitedMembers(json, members);
		addSubscribers(json, members);
		// Writes to the currentGroup field; the identity check in loadMembers makes this the same
		// object the request was made for.
		currentGroup.setMembers(members);
		currentGroup.setTitle(json.optString("title"));
		v("ALL_GROUP_MEMBERS_FETCHED");
	}
	private void addSubscribers(JSONObject json, ArrayList<GroupInfo> list) {
		if (json.has("subscribers")) {
			try {
				JSONArray array = json.getJSONArray("subscribers");
				// An element that is not an object throws ClassCastException, which is not caught
				// here but by handleMembersResponse, so no members are set at all.
				for (int count = 0; count < array.length(); count++) {
					JSONObject groupInfoJson = (JSONObject) array
							.get(count);
					GroupInfo info = new GroupInfo();
					info.fromJson(groupInfoJson);
					info.setJoinCode("joined");
					info.setOwner("subscribers");
					list.add(info);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Add pending members from json to list
	 */
	private void addInvitedMembers(JSONObject json,	ArrayList<GroupInfo> list){
		if (json.has("invitedMembers")) {
			try {
				JSONArray array = json.getJSONArray("invitedMembers");
				for (int count = 0; count < array.length(); count++) {
					JSONObject groupInfoJson = (JSONObject) array
							.get(count);
					GroupInfo info = new GroupInfo();
					info.fromJson(groupInfoJson);
					// getBoolean throws if "rejected" is missing or not a boolean; the loop then
					// stops and earlier invitees stay listed.
					if(groupInfoJson.getBoolean("rejected"))
						info.setJoinCode("rejected");
					else
						info.setJoinCode("pending");
					info.setOwner("invitedMembers");
					list.add(info);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 *  Add owners to list from json.
	 */
	private void addOwners(JSONObject json, ArrayList<GroupInfo> list) {
		if (json.has("owners")) {
			// The id comes from the UserProxy returned by eventBus.k for "USER_PROXY" and is
			// looked up only when an owners key exists.
			String userId = ((UserProxy) eventBus.k("USER_PROXY")).getUserInfo().getId();
			try {
				JSONArray array = json.getJSONArray("owners");
				for (int count = 0; count < array.length(); count++) {
					JSONObject groupInfoJson = (JSONObject) array
							.get(count);
					GroupInfo info = new GroupInfo();
					info.fromJson(groupInfoJson);
					info.setJoinCode("joined");
					info.setOwner("owners");
					// The current user's owner entry is inserted at index 0, ahead of every other
					// member; e.g. owners A, me, B become me, A, B.
					if (info.getId().equals(userId))
						list.add(0, info);
					else
						list.add(info);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} 
	}
	
	// Sends invites for the current group to the given e-mail addresses.
	public void sendInvites(final ArrayList<String> userEmails) {
		// Nothing is sent unless both setBookshelf and setCurrentGroup were called. A null
		// response raises no event. The group is the one current when this is called.
		final Group group = currentGroup;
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
				// Only a body that starts with { and ends with } is parsed; a server error selects
				// the other key for v instead of the success key.
				if (isValidResponse(result)) {
					try {
						JSONObject json = new JSONObject(result);
						if (!handleError(json)) {
							v("SUCCESSFULLY_SENT_REQUEST_TO_ADD_MEMBERS");
						} else {
							v("MY_GROUP_EDIT_INVITE_SERVER_ERRORS");
						}

					} catch (JSONException ex) {
						ex.printStackTrace();
					}

				}
			}
		
			protected String fetch(Void... params) {
				String response = null;
				if (bookshelf != null && group != null) {
					HttpClient2 httpClient = new HttpClient2();
					// userEmails is serialized on the background thread, so changes the caller
					// makes before the task runs are included.
					response = httpClient.post(ApiUrls.groupInviteUrl(
							bookshelf.getId(), group.getId()),
							buildInviteJson(userEmails), null);
				}
				return response;
			}
			
		};
		task.execute();

	}

	/**
	 * A list of two addresses becomes an object whose "userEmails" array holds those two strings
	 * in the same order.
	 */
	private String buildInviteJson(ArrayList<String> userEmails) {
		JSONObject inviteJson = new JSONObject();
		JSONArray array = new JSONArray(userEmails);
		try {
			inviteJson.put("userEmails", array);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return inviteJson.toString();
	}

	// Updates the current group on the server.
	public void editGroup(final String title, final ArrayList<String> owners, final ArrayList<String> subscribers,
				  final ArrayList<String> deletedUsers,
				  final ArrayList<String> deletedInvites, final String lastModifiedTime) {
			// The lists are serialized on the background thread, so changes the caller makes
			// before the task runs are sent. The group is the one current when this is called.
			final Group group = currentGroup;
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){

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
					if (isValidResponse(result)) {
						Log.d("Result==", result);
						try {
							JSONObject json = new JSONObject(result);
							if (!handleError(json))
								v("SUCCESSFULLY_SENT_EDIT_GROUP_REQUEST");
							else
								v("MY_GROUP_EDIT_UPDATE_SERVER_ERRORS");

						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					}
				}
				
				protected String fetch(Void... params) {
					String response = null;
					// Returns before building the body, so no request is made without a group.
					if(group==null)
						return null;
						String json = buildEditJson(title, owners, subscribers, deletedUsers,
								deletedInvites, lastModifiedTime);
						HttpClient2 client = new HttpClient2();
						// A PUT to the same group URL that loadMembers reads from.
						response = client.put(
								ApiUrls.groupUrl(group.getId()), json, null);
					
										
					return response;
				}
				
			};
			task.execute();
		}

	/**
	 * Builds a single object with the title, the four id lists as arrays and lastModifiedTime; on
	 * a JSONException the keys put before it remain.
	 */
	private String buildEditJson(String title, ArrayList<String> owners,
			ArrayList<String> subscribers, ArrayList<String> deletedUsers,
			ArrayList<String> deletedInvites, String lastModifiedTime) {
		JSONObject editJson = new JSONObject();
		try {
			editJson.put("title", title);
			editJson.put("owners", new JSONArray(owners));
			editJson.put("subscribers", new JSONArray(subscribers));
			editJson.put("deletedUsers", new JSONArray(deletedUsers));
			editJson.put("deletedInvites", new JSONArray(deletedInvites));
			editJson.put("lastModifiedTime", lastModifiedTime);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return editJson.toString();

	}
	
	@Override
	public void update(Observable observable, Object data) {
		
	}
	
		
	/**
	 * Decide to process response or not after getting response from server.
	 */
	protected boolean isValidResponse(String result){
		if(result==null)
			return false;
		// Whitespace-only bodies are rejected; the brace test uses the untrimmed string, so e.g. "
		// {…}" with a leading space also returns false.
		if(!(result.trim().length()>0))
			return false;			
		if (result.startsWith("{") && result.endsWith("}"))
			return true;
		return false;
	}
	/**
	 * If invalid response then show error message using event bus integrated with it.
	 */
	private boolean handleError(JSONObject json) throws JSONException {
		if (json.has("error")) {
			// The loading dialog, when one exists, is dismissed before the code and message go to
			// eventBus.a.
			if(LoadingDialog.getInstance()!=null){
				LoadingDialog.getInstance().dismiss();
			}
			// getInt throws JSONException if "error" is not numeric; each caller catches it and
			// takes neither the success nor the error branch.
			int code = json.getInt("error");
			eventBus.a("INITIALIZE_EXCEPTION_HANLDER",Integer.valueOf(code),json.optString("message"));						
			
			return true;
		}
		return false;
	}

}
