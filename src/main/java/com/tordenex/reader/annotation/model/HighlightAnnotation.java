/*
 * Highlight annotation that adds a CSS class and the selected text to the base record. Both are
 * read only when present and written only when non-empty, so an empty value leaves its key out of
 * the JSON.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class HighlightAnnotation extends AnnotationRecord {

	private String cssClass;
	private String selectedText;
	
	public HighlightAnnotation()
	{

	}

	public String getCssClass()
	{
		return this.cssClass;
	}
	
	/**
	 * Null when the JSON held no selectedText.
	 */
	@Override
	public String getAnnotationTag()
	{
		return selectedText;
	}	

	@Override
	public void fromJson(JSONObject container)
	{
		super.fromJson(container);
		try {
			if (container.has("cssClass")) cssClass = container.getString("cssClass");
			if (container.has("selectedText")) selectedText = container.getString("selectedText");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json = super.toJson();
		try {
			if (this.cssClass != null && this.cssClass.equals("") == false) {
				json.put("cssClass", this.cssClass);
			}
			if (this.selectedText != null && this.selectedText.equals("") == false) {
				json.put("selectedText", this.selectedText);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return json;
	}
}
