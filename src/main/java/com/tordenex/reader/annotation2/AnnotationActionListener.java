/*
 * AnnotationMenu calls onAction with a tag's prefix and remainder, and calls onActionWithData for
 * highlight actions.
 */
package com.tordenex.reader.annotation2;

import org.a.a.a.b.d;

public interface AnnotationActionListener extends d {

	public abstract void onAction(String action, String params);

    public abstract void onActionWithData(String action, String annotationId, String highlightId);

}
