/*
 * Hosts the note editor for an annotation: it shows a saved note in a label, lets the user edit it
 * in a text field and produces note JSON on save. The text watcher calls onViewReset on every
 * keystroke, which compares the trimmed input with savedNoteText to switch the save button on or
 * off. savedNoteText is the baseline for change checks, discard and revert; loadNoteText and
 * applyEditedNote are what set it. Edit mode updates the annotation in place and returns to
 * preview, while other modes hand the JSON back through an Intent.
 */
package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.CustomLayoutKeyboardListener;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteActivity extends AnnotationActivity {

	private EditText noteEditText;
	private CustomLayoutKeyboardListener noteView;
	private TextView noteLabel;
	private String savedNoteText;

	/**
	 * Every text change re-runs the save-button check, so the button follows the input live.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			onViewReset(); // To enable and disable save button for Notes
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before content is set, and the layout is in place before
		// the base onCreate runs.
		setupContentView();
		super.onCreate(savedInstanceState);

		// Create and edit start on the flipper's second (editing) child; other modes stay on the
		// first.
		if (mode.equals("create")
				|| mode.equals("edit"))
			viewFlipper.showNext();

		initNoteView();
	}

	private void initNoteView() {
		noteEditText = (EditText) findViewById(R.id.note_text);
		noteLabel = (TextView) findViewById(R.id.txtLabel);
		loadNoteText();

		noteEditText.addTextChangedListener(textWatcher);
		// Let the note text scroll inside its parent until the finger is lifted
		noteEditText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				if (view.getId() == R.id.note_text) {
					view.getParent().requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						view.getParent()
								.requestDisallowInterceptTouchEvent(false);
						break;
					}
				}
				return false;
			}
		});
		setupAnnotation();
	}

	/**
	 * If the annotation lacks "noteText", getString throws; the trace is printed and the views and
	 * savedNoteText keep their previous values.
	 */
	private void loadNoteText() {

		if (annotation != null) {
			try {
				savedNoteText = annotation.getString("noteText");
				noteEditText.setText(savedNoteText);
				// The cursor goes after the last character.
				noteEditText.setSelection(savedNoteText.length());
				noteLabel.setText(savedNoteText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void applyReadOnlyMode() {
		super.applyReadOnlyMode();
		noteEditText.setEnabled(false);
	}

	public void applyCreateMode() {
		super.applyCreateMode();
	}

	public void applyPreviewMode() {
		super.applyPreviewMode();
	}

	public void applyEditMode() {
		super.applyEditMode();
	}

	public void onCancel() {
		super.onCancel();
	}

	/**
	 * The JSON is built from the trimmed field text, so only the edit path needs the separate
	 * applyEditedNote step to update the local copy and label.
	 */
	public void onSave() {

		String annotationJSON = buildNoteJson();

		if (mode.equals("edit")) {
			try {
				updateAnnotation("note",new JSONObject(annotationJSON));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			applyEditedNote();
			hideKeyboard();
			applyPreviewMode();
		} else {

			Intent intent = new Intent();
			intent.putExtra("actionType", "save");
			intent.putExtra("data", annotationJSON);

			// createPreview chooses between handling the result here and finishing the activity
			// with it.
			if(createPreview) {
				handleSaveResult(intent);
			} else {
				finishWithResult(intent);
			}

			
		}

	}

	public void onNetworkUnavailable() {
		super.onNetworkUnavailable();
	}

	/**
	 * In create mode, any non-blank text asks before discarding. In edit mode, e.g. saved "milk"
	 * and typed " milk " trims to "milk", so with editing false the view reverts to preview
	 * without a dialog; a blank field also reverts silently.
	 */
	public void onEditCancelled() {
		super.onEditCancelled();

		if (mode.equals("create")) {
			if (!noteEditText.getText().toString().trim().equals("")) {
				showDiscardDialog();
			} else {
				finishCancelled();
			}
		} else if (mode.equals("edit")) {
			String editedText = noteEditText.getText().toString().trim();
			if ((editedText.equals("") || editedText.equals(savedNoteText)) && !editing) {
				revertToPreview();
				if (noteEditText != null) {
					noteEditText.setText(savedNoteText);
				}
			} else {
				showDiscardDialog();
			}
		}
	}

	/**
	 * Restores the last saved text and puts the cursor at its end.
	 */
	public void onDiscarded() {
		noteEditText.setText(savedNoteText);
		noteEditText.setSelection(savedNoteText.length());
	}
	

	/**
	 * Moves the baseline to the new trimmed text so later change checks compare against what was
	 * just saved.
	 */
	private void applyEditedNote() {
		String text = noteEditText.getText().toString().trim();
		try {
			annotation.put("noteText", text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		noteLabel.setText(text);
		savedNoteText = text;
	}

	/**
	 * Produces e.g. {"noteText":"milk","groups":…,"type":"note"}; "id" is added only when the
	 * current annotation already has one, so a new note carries none.
	 */
	private String buildNoteJson() {

		JSONObject json = new JSONObject();
		String noteText = noteEditText.getText().toString().trim();

		try {
			json.put("noteText", noteText);
			json.put("groups", groups);
			json.put("type", "note");
			if (annotation != null && annotation.has("id"))
				json.put("id", annotation.getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private void setupContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_note);
		noteView = (CustomLayoutKeyboardListener) this
				.findViewById(R.id.note_view);
		// The keyboard listener is attached only when the isTablet resource is true.
		if (this.getResources().getBoolean(R.bool.isTablet)) {
			noteView.setOnSoftKeyboardListener(softKeyboardListener);
		}
	}

	@Override
	public void onViewReset() {
		String updatedText = noteEditText.getText().toString().trim();

	// Save is enabled when the trimmed text is non-blank and differs from the baseline, or when
	// editing is set and the text is non-blank. Blank text always disables it.
	if ((!updatedText.equals("") && !updatedText.equals(savedNoteText))
				|| (editing && (!updatedText.equals("")))) {
			enableView(saveButton);
		} else {
			disableView(saveButton);
		}
	}

	/**
	 * Shrinks the field to 2 lines while the soft keyboard is up and restores 8 lines when it
	 * hides.
	 */
	CustomLayoutKeyboardListener.OnSoftKeyboardListener softKeyboardListener = new CustomLayoutKeyboardListener.OnSoftKeyboardListener() {
		public void onShown() {

			noteEditText.setLines(2);
		}

		public void onHidden() {

			noteEditText.setLines(8);
		}
	};
	
	
	
	@Override
	protected void onModeChanged(String routedActivity) {
		TextView titleTextLabel;

		// Edit and create write the title into the edit-side label, other modes into the display
		// label; read-only always shows the plain note title.
		if (routedActivity.equals("edit")
				|| routedActivity.equals("create"))
			titleTextLabel = titleEditText;
		else
			titleTextLabel = titleText;

		String titleTextValue;

		if (routedActivity.equals("edit"))
			titleTextValue = getString(R.string.ANNOTATION_NOTE_EDIT);
		else
			titleTextValue = getString(R.string.COMMON_NOTE);

		titleTextLabel
				.setText((readOnly) ? getString(R.string.COMMON_NOTE)
						: titleTextValue);

	}
	
	
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Re-applies top-start gravity after a configuration change.
		noteEditText.setGravity(Gravity.START | Gravity.TOP);
		noteEditText.requestLayout();
	}
	
	
	@Override
	public void reloadAnnotation(String data) {
		
		 final String extras = data;
			// runOnUiThread runs the refresh at once on the UI thread or posts it there, so view
			// updates happen on that thread whatever thread calls in.
			runOnUiThread(new Runnable() {			
			public void run() {
				refreshAnnotation(extras);
			}
		});
		
		
	}
	
	
	public void refreshAnnotation(String data) {
		
		
		// Reloads through the base class, then pulls the note text again into the field, label and
		// baseline.
		super.reloadAnnotation(data);
		loadNoteText();
	}

}
