/*
 * Annotation record carrying a link's label and URL, read from and written to JSON after the base
 * record's fields.
 */
package com.tordenex.reader.annotation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkItem extends AnnotationRecord {
    String label;
    String url;

    public String getUrl() {
        return url;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public void fromJson(JSONObject json) {

        super.fromJson(json);
        // Both keys are required: a missing label also skips the url read, and any field not read
        // stays null on a fresh object.
        try {
            label = json.getString("label");
            url = json.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json = super.toJson();
        try {
            json.put("label", label);
            json.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
