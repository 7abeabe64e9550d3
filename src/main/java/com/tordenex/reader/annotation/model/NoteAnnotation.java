/*
 * Annotation record that adds a free-text note to the base record's JSON fields.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteAnnotation extends AnnotationRecord
{
    private String noteText = "";

    public String getNoteText()
    {
        return noteText;
    }
    @Override
    public void fromJson(JSONObject json)
    {
        super.fromJson(json);
        // optString does not throw for a missing key: an absent noteText gives an empty string, so
        // every load sets the field.
        noteText = json.optString("noteText", "");
    }

    @Override
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        json = super.toJson();
        try {
            json.put("noteText", noteText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

}
