/*
 * Holds one group's data: fromJson fills only id, name and email, while join code, owner and the
 * joined and rejected flags come only from their setters and stay null or false until then.
 */
package com.tordenex.groups;

import org.json.JSONObject;

public class GroupInfo
{
	private String id;
	private String name;
	private String email;
	private String joinCode;
	private String owner;
	private boolean joined;
	private boolean rejected;
	
	public String getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public String getJoinCode()
	{
		return joinCode;
	}
	
	public void setJoinCode(String str)
	{
		joinCode = str;
	}
	
	public String getOwner()
	{
		return owner;
	}
	
	public void setOwner(String str)
	{
		owner = str;
	}
	
	public void fromJson(JSONObject obj)
	{
		// optString returns an empty string for a missing key, so these three fields are not null
		// after the call.
		id = obj.optString("id");
		name = obj.optString("name");
		email = obj.optString("email");
	}
	
	public boolean getJoined() {
		return joined;
	}
	public void setJoined(boolean joined) {
		this.joined = joined;
	}
	public boolean getRejected() {
		return rejected;
	}
	public void setRejected(boolean rejected) {
		this.rejected = rejected;
	}

}
