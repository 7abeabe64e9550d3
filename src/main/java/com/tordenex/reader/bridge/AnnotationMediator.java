/*
 * Declares the annotation operations that ReaderBridge forwards JavaScript requests to: loading,
 * adding, editing, deleting, syncing, filtering and exporting annotations, plus showing contents
 * and applying settings.
 */
package com.tordenex.reader.bridge;

import org.a.a.a.b.d;
import org.json.JSONObject;

public interface AnnotationMediator extends d {

    void applySettings(JSONObject settings);

    void showContents();

    void saveAnnotation(JSONObject params);

    void deleteAnnotation(JSONObject annotation);

    void loadAnnotations(String annotations);

    void addAnnotation(JSONObject annotation);

    void updateAnnotations(String annotations);

    void syncAnnotations();

    void editAnnotation(JSONObject annotation);

    void setAnnotationFilter(String filter);

    void exportAnnotations(String filter);
}
