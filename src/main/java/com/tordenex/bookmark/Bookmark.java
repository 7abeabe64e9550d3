/*
 * Holds one bookmark's position (chapter, spine, topic, range index and span ids) plus local dirty
 * and deleted flags, and converts it to and from org.json objects. parseJson fills the fields from
 * a JSON object, and toJson writes them back, leaving out the two flags when the output is for the
 * web. Java serialization carries the span-id array as its JSON text next to the default fields.
 */
package com.tordenex.bookmark;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements Serializable
{
	private String id;
	private String chapterId;
	private String spineId;
	private String topicId;
	private Integer rangeIndex;
	private String timeStamp;
	private Integer rangyId;
	private transient JSONArray rangeSpanId;
	private Boolean isDirty = false;
	private Boolean isDeleted = false;

	public String getChapterId(){ return this.chapterId; }
	public String getId(){ return this.id; }
	public String getTopicId(){ return this.topicId; }

	public void setDirty(Boolean dirty){ this.isDirty = dirty; }
	public Boolean getDirty(){ return this.isDirty; }

	public void setDeleted(Boolean deleted){ this.isDeleted = deleted; }
	public Boolean getDeleted(){ return this.isDeleted; }

	/**
	 * Writes the default fields first, then the span ids as a JSON string or null; readObject must
	 * read them back in the same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		out.writeObject(this.rangeSpanId == null ? null : this.rangeSpanId.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// A null string means no span ids were stored, so rangeSpanId stays null; malformed text
		// is reported as an IOException.
		in.defaultReadObject();
		String spanIds = (String) in.readObject();
		if(spanIds != null) {
			try{ this.rangeSpanId = new JSONArray(spanIds); }
			catch(JSONException e){ throw new IOException(e.toString()); }
		}
	}

	/**
	 * id, rangyId, rangeSpanId and the two flags are optional, while chapterId, spineId, topicId,
	 * rangeIndex and timeStamp are required. The first missing required key throws, and the
	 * exception is caught and printed. Fields set before that point keep their new values, and
	 * fields after it keep their old ones.
	 */
	public void parseJson(JSONObject obj)
	{
		try{
			this.id = ""; if(obj.has("id")){ this.id = obj.getString("id"); }
			this.chapterId = obj.getString("chapterId");
			this.spineId   = obj.getString("spineId");
			this.topicId   = obj.getString("topicId");
			this.rangeIndex= obj.getInt("rangeIndex");
			if(obj.has("rangyId")) { this.rangyId = obj.getInt("rangyId"); }
			if(obj.has("rangeSpanId")) { this.rangeSpanId = obj.getJSONArray("rangeSpanId"); }
			
			if(obj.has("isDirty")) { this.isDirty = obj.getBoolean("isDirty"); }
			if(obj.has("isDeleted")) { this.isDeleted = obj.getBoolean("isDeleted"); }
			
			this.timeStamp = obj.getString("timeStamp");
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}

	public JSONObject toJson(Boolean forWeb)
	{
		JSONObject obj = new JSONObject();

		try{
			obj.put("id", this.id);
			obj.put("chapterId", this.chapterId);
			obj.put("spineId", this.spineId);
			obj.put("topicId", this.topicId);
			obj.put("rangeIndex", this.rangeIndex);
			obj.put("rangyId", this.rangyId);
			obj.put("rangeSpanId", this.rangeSpanId);
			obj.put("title", "Bookmark");
			obj.put("timeStamp", this.timeStamp);

			if(!forWeb) {
			obj.put("isDirty", this.isDirty);
			obj.put("isDeleted", this.isDeleted);
			}

		}
		catch(JSONException e){
			e.printStackTrace();
		}

		return obj;
	}

}
