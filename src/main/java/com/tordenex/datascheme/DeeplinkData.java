/*
 * Holds the values of one deep link, which load reads out of a JSONObject and the getters then
 * expose; only screen name, book id and group id can be changed afterwards. Several values try one
 * key first and then an alternate key. Missing optional keys become null or the empty string
 * depending on the field, and missing booleans become false.
 */
package com.tordenex.datascheme;

import com.tordenex.tracking.Constants;

import org.json.JSONObject;

public class DeeplinkData {

	private boolean activateSuccess;
	/**
	 * Starts as the empty string, so getScreenName returns non-null even if load was never called
	 * or was given null.
	 */
	private String screenName = "";
	private String user;
	private JSONObject json;
	private String bookId;
	private String lessonId;
	private String spine;
	private String anchor;
	private String recoveryCode;
	private String accessToken;
	private String planId;
	private String subjectName;
	private String deviceId;
	private boolean tablet;
	private String oneTimePassCode;
	private String groupId;
	private String isbn;


	
	public String getOneTimePassCode() {
		return oneTimePassCode;
	}

	public String getPlanId() {
		return planId;
	}

	public String getIsbn() {
		return isbn;
	}
	
	public String getSubjectName() {
		return subjectName;
	}

    public String getAccessToken() {
        return accessToken;
    }

    public String getRecoveryCode() {
        return recoveryCode;
    }

	public String getDeviceId() {
		return deviceId;
	}

	public boolean isTablet() {
		return tablet;
	}

    public boolean isActivateSuccess() {
        return activateSuccess;
    }

    public String getUser() {
		return  user;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public JSONObject getJson() {
		return json;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getSpine() {
		return spine;
	}
	
	public String getLessonId() {
		return lessonId;
	}
	
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}


	public void load(JSONObject json) {

		try {
			// Stored before the null check, so load(null) clears the saved object but leaves every
			// field from an earlier load unchanged.
			this.json = json;

			if(json==null) {
				return;
			}

			// Falls back to alternate key names when the primary key is missing
			try {
				// getString throws when the key is missing, so a link carrying only userId still
				// fills user; with neither key, user is null.
				this.user = json.getString("user");
			} catch (Exception ex) {
				this.user = json.optString("userId", null);
			}

			this.screenName = json.optString("screenName");

			try {
				this.bookId = json.getString(Constants.bookKey);
			}catch(Exception e) {
				this.bookId = json.optString("bookId", null);
			}
			// spine, anchor and lessonId default to the empty string, while recoveryCode,
			// accessToken, planId, subjectName and oneTimePassCode default to null.
			this.spine = json.optString("spine", "");
			this.anchor = json.optString("anchor", "");
			this.lessonId = json.optString(Constants.positionKey, "");
			this.recoveryCode = json.optString("recoveryCode", null);
			this.activateSuccess = json.optBoolean("activateSuccess", false);
            this.accessToken = json.optString("accessToken", null);
            this.planId = json.optString("planId", null);
			this.subjectName = json.optString("subjectName", null);
			// DeeplinkHandler.buildParams adds deviceId and tablet for valid links; without them,
			// deviceId is empty and tablet is false.
			this.deviceId = json.optString("deviceId");
			this.tablet = json.optBoolean("tablet");
			this.oneTimePassCode = json.optString("oneTimePassCode", null);
			this.groupId= json.optString("groupId");

			try {
				this.isbn = json.getString(Constants.bookIsbnKey);
			} catch(Exception e) {
				this.isbn = json.optString("isbn", null);
			}

		}catch(Exception e) {
			// Any other failure is only printed, so fields assigned before it keep their new
			// values and later fields keep their old ones.
			e.printStackTrace();
		}
	}

}
