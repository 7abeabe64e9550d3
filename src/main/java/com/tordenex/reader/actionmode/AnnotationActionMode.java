/*
 * Provides a custom action-mode bar from which the user picks an annotation type.
 * onCreateActionMode inflates the bar, hides the file and voice options when their boolean
 * resources are false, and gives every shown option one shared click listener. Menu-item clicks
 * and view clicks both map the clicked id to a type string and pass it to onAnnotationTypeChosen,
 * which has an empty body here. The actionTaken and dismissing flags decide whether ending the
 * mode reports "done" instead of a type.
 */
package com.tordenex.reader.actionmode;

import android.content.Context;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ascendlearning.ati.opereader.R;

import java.util.Observable;

public class AnnotationActionMode extends Observable implements ActionMode.Callback {

	private ActionMode actionMode;
	private Context context;

	public AnnotationActionMode(Context c) {
		this.context = c;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

		LayoutInflater inflator = LayoutInflater.from(this.context);
		View v =  inflator.inflate(R.layout.action_mode, null);
		// The mode is kept so finishActionMode can end it later; it is set before setCustomView
		// because that call goes through this field.
		this.actionMode = mode;
		this.actionMode.setCustomView(v);		
		
		View customView = this.actionMode.getCustomView();
		// Hiding runs first, and bindClickListeners re-reads the same resource flags, so a hidden
		// option never gets a listener.
		hideDisabledItems(customView);
		bindClickListeners(customView);

		return true;
	}

	/**
	 * findViewById searches only the inflated custom view; GONE removes the option from layout
	 * entirely rather than leaving a blank gap.
	 */
	private void hideDisabledItems(View customView) {
		// Disabled file annotation
		final boolean showFileAnnotation = context.getResources().getBoolean(R.bool.fileAnnotation);
		if (!showFileAnnotation) {
			View v = customView.findViewById(R.id.file_annotation);
			v.setVisibility(View.GONE);
		}
		// Disabled voice annotation
		final boolean showVoiceAnnotation = context.getResources().getBoolean(R.bool.voiceNoteAnnotation);
		if (!showVoiceAnnotation) {
			View v = customView.findViewById(R.id.voice_annotation);
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Note, highlight, weblink and hyperlink are always bound; voice and file are bound only under
	 * the same flags that keep them visible.
	 */
	private void bindClickListeners(View customView) {
		// Bind click listeners
		View v = customView.findViewById(R.id.note_annotation);		
		v.setOnClickListener(this.annotationClickListener);

		v = customView.findViewById(R.id.highlight_annotation);
		v.setOnClickListener(this.annotationClickListener);

		v = customView.findViewById(R.id.weblink_annotation);
		v.setOnClickListener(this.annotationClickListener);

		v = customView.findViewById(R.id.hyperlink_annotation);
		v.setOnClickListener(this.annotationClickListener);

		final boolean showVoiceAnnotation = context.getResources().getBoolean(R.bool.voiceNoteAnnotation);
		if (showVoiceAnnotation) {
			v = customView.findViewById(R.id.voice_annotation);
			v.setOnClickListener(this.annotationClickListener);
		}

		final boolean showFileAnnotation = context.getResources().getBoolean(R.bool.fileAnnotation);
		if (showFileAnnotation) {
			v = customView.findViewById(R.id.file_annotation);
			v.setOnClickListener(this.annotationClickListener);
		}
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed, so nothing is redrawn.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Marking the action here stops onDestroyActionMode from also reporting "done".
		this.actionTaken = true;
		// Any unknown id falls to default and keeps "note"; for example the weblink id yields
		// "weblink".
		String type = "note";
		switch (item.getItemId()) {
		case R.id.highlight_annotation:
            type = "highlight";
			break;
		case R.id.note_annotation:
            type = "note";
			break;
		case R.id.voice_annotation:
            type = "voice";
			break;
		case R.id.weblink_annotation:
            type = "weblink";
			break;
		case R.id.hyperlink_annotation:
            type = "hyperlink";
			break;
		case R.id.file_annotation:
            type = "file";
			break;
		default:
			break;
		}

		this.onAnnotationTypeChosen(type);

		return true;
	}
	
	/**
	 * Uses the same id-to-type mapping as onActionItemClicked, but for views of the custom layout
	 * rather than menu items.
	 */
	View.OnClickListener annotationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			actionTaken = true;
			String type = "note";
			switch (v.getId()) {
			case R.id.highlight_annotation:
	            type = "highlight";
				break;
			case R.id.note_annotation:
	            type = "note";
				break;
			case R.id.voice_annotation:
	            type = "voice";
				break;
			case R.id.weblink_annotation:
	            type = "weblink";
				break;
			case R.id.hyperlink_annotation:
	            type = "hyperlink";
				break;
			case R.id.file_annotation:
	            type = "file";
				break;
			default:
				break;
			}

			onAnnotationTypeChosen(type);
		}
	};

	public void onAnnotationTypeChosen(String type) {
		
	}

	/**
	 * Set by either click path and cleared on every destroy, so each new action mode starts
	 * unmarked.
	 */
	private Boolean actionTaken = false;
	/**
	 * Public so a caller can flag a dismissal before finishing, which suppresses the "done" report
	 * once.
	 */
	public boolean dismissing = false;
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// "done" is reported only when the mode ends with no type chosen and no dismissal flagged.
		if (!this.actionTaken && !this.dismissing) {
			this.onAnnotationTypeChosen("done");
		}
		this.actionTaken = false;
		if (this.dismissing) {
			this.dismissing = false;
		}
	}

	/**
	 * The null check makes repeated calls harmless; finish() makes the framework call
	 * onDestroyActionMode.
	 */
	public void finishActionMode() {
		if (this.actionMode != null) {
			this.actionMode.finish();
			this.actionMode = null;
		}
	}

}
