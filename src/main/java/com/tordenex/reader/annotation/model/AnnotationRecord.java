/*
 * Holds one annotation's id, its location (chapter, spine, topic, start and end range), its owner
 * and its sync flags. fromJson fills it from JSON and toJson writes it back. As an Observable it
 * also carries change notifications: notifyChange wraps a key and payload in a DataEvent for
 * registered observers. It is Serializable, but groups is transient and is lost when the record is
 * serialized.
 */
package com.tordenex.reader.annotation.model;

import com.taldatra.event.DataEvent;

import java.io.Serializable;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationRecord extends Observable implements Serializable
{

	private String id;
	private String spineId;
	private String topicId;
	private String type;
	/**
	 * These Boolean wrappers stay null until fromJson sets them, so isInSession() and isDirty()
	 * can return null, and unboxing that null throws.
	 */
	private Boolean inSession;
	private String chapterId = "";
	private Integer endRange;
	private Integer startRange;
	private String owner;
	private transient JSONArray groups;
	private String userId;
	private Boolean dirty;
	private String lastModifiedTime;
	private String syncToken;
	private Boolean deleted=false;
	/**
	 * Starts at -1 and changes only through setPosition.
	 */
	private int position=-1;
	public int getPosition() {
		return position;
	}


	public void setPosition(int position) {
		this.position = position;
	}

	private Boolean pinned;
	private String sessionId;




	public Boolean isPinned() {
		return pinned;
	}


	public void setPinned(Boolean pinned) {
		this.pinned = pinned;
	}


	private String note;

	private String rangeSpanId;
	private String rangeTag;

	public String getChapterId()
	{
		return chapterId;
	}


	public Integer getEndRange() 
	{
		return endRange;
	}


	public String getId() 
	{
		return id;
	}


	public String getSpineId()
	{
		return spineId;
	}


	public Integer getStartRange() 
	{
		return startRange;
	}


	public String getTopicId()
	{
		return topicId;
	}


	public String getType()
	{
		return type;
	}

	public void setNote(String note)
	{
		this.note = note;

	}

	public String getNote()
	{
		return note;
	}

	public String getAnnotationTag()
	{
		return rangeTag;
	}

	public String getTopicKey() 
	{
		return topicId;
	}

	public void setGroups(JSONArray groups)
	{
		this.groups = groups;
	}
	
	public JSONArray getGroups()
	{
		return groups;
	}
	

	public String getOwner()
	{
		return owner;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	
	public Boolean isDirty() 
	{
		return dirty;
	}

	
	public Boolean isInSession()
	{
		return inSession;
	}
	
	
	/**
	 * Only id is required: getString throws if it is missing, the catch logs the error, and no
	 * later field is read. Other keys are optional, and a missing key leaves the current value
	 * untouched, so calling this on an existing record merges rather than resets. A value of the
	 * wrong type stops the rest of the parse but keeps the fields already assigned.
	 */
	public void fromJson(JSONObject annotations)
	{
		try
		{
			id = annotations.getString("id");

			if (annotations.has("endRange")) {
				endRange = annotations.getInt("endRange");
			}
			
			if (annotations.has("chapterId")) 
			{
				chapterId = annotations.getString("chapterId");
			}
			

			if (annotations.has("spineId"))
			{
				spineId = annotations.getString("spineId");
			}
			
			if (annotations.has("startRange"))

			{
				startRange = annotations.getInt("startRange");
			}


			if (annotations.has("topicId"))
			{
				topicId = annotations.getString("topicId");
			}

			
			if (annotations.has("type"))
			{
				type = annotations.getString("type");
			}
			
			if(annotations.has("inSession"))
			{
				inSession = annotations.getBoolean("inSession");
			}
			
			if(annotations.has("isDirty")) 
			{
				// The value is read from the key "isDirty", not "dirty".
				dirty = annotations.getBoolean("isDirty");
			}
			 	

			if(annotations.has("groups")) 
			{
				groups = annotations.getJSONArray("groups");
			}
 			
			if (annotations.has("userId"))
			{
				userId = annotations.getString("userId");
			}
			
			if (annotations.has("owner")) 
			{
				owner = annotations.getString("owner");
			}
			
			if(annotations.has("lastModifiedTime"))
			{
				lastModifiedTime =annotations.getString("lastModifiedTime");
			}
			
			
			if(annotations.has("deleted"))
			{
				deleted = annotations.getBoolean("deleted");
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes only a subset of the fields: dirty, deleted, userId, note, pinned, sessionId and
	 * syncToken are left out, so a fromJson then toJson round trip loses them. org.json's put
	 * removes the key when the value is null, so an unset field such as endRange is absent from
	 * the output rather than written as null.
	 */
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("chapterId", chapterId);
			jsonObject.put("spineId", spineId);
			jsonObject.put("topicId", topicId);
			jsonObject.put("rangeSpanId", rangeSpanId);	
			jsonObject.put("endRange", endRange);
			jsonObject.put("startRange", startRange);
			jsonObject.put("type", type);
			jsonObject.put("owner",owner);
			jsonObject.put("groups", groups);
			jsonObject.put("lastModifiedTime", lastModifiedTime);
			jsonObject.put("inSession",inSession);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}


	public Boolean isDeleted() {
		return deleted;
	}


	public void setDeleted(Boolean deleted) 
	{
		this.deleted = deleted;
	}


	public String getLastModifiedTime()
	{
		return lastModifiedTime;
	}


	
	public String getSyncToken()
	{
		return syncToken;
	}
	
	
	public void setSyncToken(String syncToken)
	{
		this.syncToken = syncToken;
	}
	
	/**
	 * setChanged must come first, because Observable.notifyObservers skips observers unless the
	 * changed flag is set. Observers are called on the calling thread, with the DataEvent as the
	 * argument.
	 */
	public void notifyChange(String key, Object data)
	{
		DataEvent event = new DataEvent(key, data);
		setChanged();
		notifyObservers(event);
		clearChanged();
	}
	
}
