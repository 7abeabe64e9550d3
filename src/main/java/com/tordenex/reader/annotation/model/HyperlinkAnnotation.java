/*
 * Link annotation that points at a place in another book: label, target book id and title, chapter
 * title, spine id, topic id and its own chapterId. fromJson reads in order and stops at the first
 * missing required key, leaving the later fields as they were. linkedBookTitle and linkedTopicId
 * are optional. toJson writes every field, and JSONObject.put removes a key whose value is null.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HyperlinkAnnotation extends AnnotationRecord {

	private String label;
	private String linkedBookId;
	private String linkedBookTitle;
	private String linkedChapterTitle;
	private String linkedSpineId;
	/**
	 * Holds the chapterId key; toJson writes it after super.toJson, so it replaces any chapterId
	 * the base wrote.
	 */
	private String chapterId2;
	private String linkedTopicId;
	
	public HyperlinkAnnotation()
	{

	}

	public String getLabel()
	{
		return label;
	}

	public String getLinkedBookId()
	{
		return linkedBookId;
	}
	
	public String getLinkedChapterTitle()
	{
		return linkedChapterTitle;
	}
	
	public String getLinkedBookTitle()
	{
		return linkedBookTitle;
	}
	
	@Override
	public void fromJson(JSONObject container)
	{
		super.fromJson(container);
		try {
			label = container.getString("label");
			linkedBookId = container.getString("linkedBookId");
			if (container.has("linkedBookTitle")) linkedBookTitle = container.getString("linkedBookTitle");
			if (container.has("linkedTopicId")) linkedTopicId = container.getString("linkedTopicId");
			linkedChapterTitle = container.getString("linkedChapterTitle");
			linkedSpineId = container.getString("linkedSpineId");
			chapterId2 = container.getString("chapterId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json = super.toJson();
		try {
			json.put("label", label);
			json.put("linkedBookId", linkedBookId);
			json.put("linkedBookTitle", linkedBookTitle);
			json.put("linkedChapterTitle", linkedChapterTitle);
			json.put("linkedSpineId", linkedSpineId);
			json.put("chapterId", chapterId2);
			json.put("linkedTopicId", linkedTopicId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getLinkedTopicId() {
		return linkedTopicId;
	}
	
}
