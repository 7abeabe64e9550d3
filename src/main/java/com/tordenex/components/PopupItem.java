/*
 * Holds one popup menu entry: its text, an optional icon, an index chosen by the caller that
 * AnnotationPopup reports back on click, and a checked flag that keeps the popup open when true.
 */
package com.tordenex.components;

import android.graphics.drawable.Drawable;

public class PopupItem {
	private String text;
	private Drawable icon;
	private boolean checked;
	/**
	 * -1 marks an item created without an index.
	 */
	private int index = -1;

	public PopupItem(int index, String text, Drawable icon) {
		this.text = text;
		this.icon = icon;
		this.index = index;
	}

	public PopupItem() {
		this(-1, null, null);
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public boolean isChecked() {
		return checked;
	}

}
