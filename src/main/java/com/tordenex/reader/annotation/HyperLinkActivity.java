/*
 * Runs the screen that creates, edits and previews a hyperlink annotation, which points at a book
 * and at a chapter or subsection inside it. Books arrive as a JSON array in the launch extras and
 * are parsed into a list with an empty placeholder at index 0. Picking a book rebuilds the chapter
 * spinner from the mediator's entries for that book, again with a placeholder first. startEdit
 * compares the label, book and chapter with the stored annotation, and that result decides whether
 * save is enabled and whether cancelling asks before discarding. Saving serialises the choices
 * into hyperlink JSON, which either updates the annotation in place (edit mode) or goes back in a
 * result intent.
 */
package com.tordenex.reader.annotation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.adapter.HyperlinkTopicAdapter;
import com.tordenex.components.CustomisedSpinner;
import com.tordenex.main.user.Book;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HyperLinkActivity extends AnnotationActivity {
	private RelativeLayout hyperDialogView;
	private EditText labelEdit;
	private CustomisedSpinner chaptersSpinner;
	private CustomisedSpinner booksSpinner;
	private ImageView hyperlinkBookImage, hyperlinkBookImageEdit;
	/**
	 * Empty string means "no link". These ids are compared with equals throughout, so they must
	 * never be null.
	 */
	private String linkedBookId = "";
	private String linkedTopicId = "";
	private ImageView userTabLink;
	/**
	 * Set by every book or chapter spinner selection. Reset when views are rebuilt, on discard, on
	 * entering edit mode and on reload.
	 */
	private boolean selection_changed = false;
	private FrameLayout bookLayout;
	private BitmapDrawable cover;
	private boolean restored;
	/**
	 * Holds an element of booksList, or an empty object until the book listener first fires. Code
	 * treats an object without "bookId" as "no book chosen".
	 */
	private JSONObject selectedBook;
	private JSONObject selectedChapter;
	private ArrayList<JSONObject> booksList;
	private HyperlinkTopicAdapter chapterAdapter;
	/**
	 * -1 means nothing pending. A restored chapter position is stored here and consumed once by
	 * the next populateChapters.
	 */
	private int pendingSelectChapter = -1;
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every keystroke in the label re-evaluates whether the save button is enabled.
			onViewReset();
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	/**
	 * May hold a plain spine id or a JSON string carrying "spineId". extractSpineId reduces both
	 * forms to the plain id before any comparison.
	 */
	private String linkedSpineId = "";
	private String chapterId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature can only be requested before content is set, so the layout is installed
		// ahead of the superclass setup.
		setUpLayout();
		super.onCreate(savedInstanceState);
		restored = false;
		// On recreation the views are wired by restoreState instead, after the saved mode has been
		// put back.
		if(savedInstanceState == null) {
			findViews();
		}
		// Create and edit both move the flipper on to its next child. Other modes stay on the one
		// already shown.
		if(this.mode.equals("create") || this.mode.equals("edit")) {
			viewFlipper.showNext();
		}
	}
	
	
	

	/**
	 * Must run before anything touches labelEdit or the spinners, since it assigns them. The focus
	 * listener hides the keyboard once the label loses focus.
	 */
	private void registerForEvents() {
		this.labelEdit = (EditText) this.findViewById(R.id.edtLabel_edt);
		this.chaptersSpinner = (CustomisedSpinner) this
				.findViewById(R.id.spinnerChapter_edt);
		this.booksSpinner = (CustomisedSpinner) this
				.findViewById(R.id.spinnerBooks_edt);
		this.hyperlinkBookImage = (ImageView) findViewById(R.id.imgHyperlinkBook);
		this.hyperlinkBookImageEdit = (ImageView) findViewById(R.id.imgHyperlinkBook_edt);
		this.labelEdit.addTextChangedListener(this.textWatcher);
		this.labelEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard();
				}

			}
		});
		this.hyperDialogView = (RelativeLayout) findViewById(R.id.hyperlink_view);
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The spinner positions are indexes into lists whose entry 0 is the placeholder, so 0
		// means "nothing chosen".
		int selectedIndex = viewFlipper.getDisplayedChild();
		String labelText = this.labelEdit.getText().toString();
		int selectedBookIndex = booksSpinner.getSelectedItemPosition();
		int selectedChapter = this.chaptersSpinner.getSelectedItemPosition();
		savedInstanceState.putInt("TAB_NUMBER", selectedIndex);
		savedInstanceState.putString("labelText", labelText);
		savedInstanceState.putString("mode", this.mode);
		savedInstanceState.putInt("bookSelection", selectedBookIndex);
		savedInstanceState.putInt("chapterSelection",selectedChapter);
		
			// The annotation JSON is only saved when one is loaded.
			if (annotation != null)
				savedInstanceState.putString("data", annotation.toString());
		
		
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void restoreState(Bundle savedInstanceState) {
		int tabNumber = savedInstanceState.getInt("TAB_NUMBER");
		viewFlipper.setDisplayedChild(tabNumber);
		// Mode is restored before findViews because findViews checks it to decide whether to
		// preselect the linked book.
		this.mode = savedInstanceState.getString("mode");
		restored = true;
		String labelText = savedInstanceState.getString("labelText");
		int selectedBookIndex = savedInstanceState.getInt("bookSelection");
		int selectedChapterIndex = savedInstanceState.getInt("chapterSelection");
		// applied once the chapter list has been rebuilt
		this.pendingSelectChapter = selectedChapterIndex;
		findViews();
		this.labelEdit.setText(labelText);
		// Passing false selects the book without animation.
		this.booksSpinner.setSelection(selectedBookIndex, false);
		this.chaptersSpinner.setSelection(selectedChapterIndex);
		if(this.chapterAdapter!= null) {
			this.chapterAdapter.setCurrentIndex(selectedBookIndex);
			this.chapterAdapter.setSelectedIndex(selectedChapterIndex);
			this.chapterAdapter.notifyDataSetChanged();
		}
		this.onModeChanged(mode);
	}


	/**
	 * Reads the link from the annotation, fills the preview texts and parses the book list. It
	 * then selects a book (the placeholder in create mode, otherwise the linked book) and shows
	 * its cover. With cross-book linking off, the book spinner is hidden and the first real book
	 * is forced.
	 */
	private void findViews() {
		registerForEvents();
		int selectedIndex = 0;
		this.selection_changed = false;
		this.linkedTopicId = "";
		String label = "";
		if (annotation != null) {
			try {
				// getString throws on a missing key. If linkedBookId is absent, the label is never
				// read and the field is set to "".
				linkedBookId = annotation.getString("linkedBookId");
				linkedSpineId = annotation.getString("linkedSpineId");
				if(annotation.has("chapterId")) {
					chapterId = annotation.getString("chapterId");
				}
				if (annotation.has("linkedTopicId"))
					linkedTopicId = annotation.getString("linkedTopicId");
				label = annotation.getString("label");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			labelEdit.setText(label);
			labelEdit.setSelection(label.length());
		}
		setupAnnotation();
		bindAnnotationData();

		this.booksList = setClickListeners();
		// In create mode the index stays 0, so no real book is preselected.
		if(!this.mode.equals("create")) {
			selectedIndex = findBookIndex(this.booksList, this.linkedBookId);
		}
		if (getResources().getBoolean(R.bool.crossBookHyperlink))
			populateBooks(booksList, selectedIndex);
		try {
			// populateBooks leaves selectedBook as an empty object, so until the listener fires
			// the cover falls back to linkedBookId.
			if(this.selectedBook != null && this.selectedBook.has("bookId")) {
				this.showBookCover(this.selectedBook.getString("bookId"));
			} else {
				this.showBookCover(this.linkedBookId);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!getResources().getBoolean(R.bool.crossBookHyperlink)) {
			this.booksLabel.setVisibility(View.GONE);
			booksSpinner.setVisibility(View.GONE);
			// Index 1 is the first real book, because index 0 is the empty placeholder.
			selectedBook = this.booksList.get(1);
			this.showNextView();
			try {
				this.showBookCover(this.selectedBook.getString("bookId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private TextView labelText;
	private TextView chapterName;
	private TextView bookName;
	private TextView booksLabel;
	private TextView chapterNameLink;

	@Override
	public void findEditViews() {
		super.findEditViews();
		
		this.labelText = (TextView) findViewById(R.id.txtLabel);
		this.chapterName = (TextView) findViewById(R.id.txtChapterName);
		this.bookName = (TextView) findViewById(R.id.txtBookName);
		this.booksLabel = (TextView) findViewById(R.id.txtBooksSpinnerLabel_edt);
	}

	@Override
	public void onCancel() {
		super.onCancel();
	}

	/**
	 * The edit-mode test groups as (label non-empty and changed and selection made) or (label
	 * differs from stored). Example: stored label "Intro", unchanged, no selection made: both
	 * groups are false, so the view reverts without asking.
	 */
	@Override
	public void onEditCancelled() {
		super.onEditCancelled();

		String label = labelEdit.getText().toString().trim();
		
		if (this.mode.equals("create")) {
			// In create mode the discard prompt appears only when a label was typed and a spinner
			// selection was made. Otherwise the screen closes at once.
			if (!label.equals("") && this.selection_changed) {
				showDiscardDialog();
			} else {
				finishCancelled();
			}
		} else if (this.mode.equals("edit")) {
			hideKeyboard();
			String oldLabel = annotation != null ? annotation
					.optString("label") : "";
		
			if (!label.equals("") && startEdit() && this.selection_changed
					|| !label.equals(oldLabel)) {
				showDiscardDialog();
			} else {
				revertToPreview();
			}
		}
	}
	
	/**
	 * Puts the stored link back into the fields and spinners. If "linkedTopicId" is missing, the
	 * label, book and spine are still restored, since they are read first.
	 */
	@Override
	public void onDiscarded() {
		String label = "";
		this.selection_changed = false;
		editing = false;
		try {
			label = annotation.getString("label");
			this.linkedBookId = annotation
					.getString("linkedBookId");
			this.linkedSpineId = annotation
					.getString("linkedSpineId");
			this.linkedTopicId = annotation
					.getString("linkedTopicId");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		labelEdit.setText(label);
		// findBookIndex falls back to 0 (the placeholder) when the stored book is not in the list.
		Integer selectedBooks = findBookIndex(this.booksList, linkedBookId);
		booksSpinner.setSelection(selectedBooks);
		this.populateChapters(this.linkedBookId);
		this.showBookCover(this.linkedBookId);
	}

	/**
	 * Copies the stored label and titles into the preview texts; each key is optional. It also
	 * refreshes linkedBookId, which later cover loads use.
	 */
	private void bindAnnotationData() {
		if (annotation != null) {
			try {

				if (annotation.has("label")) {
					String label = annotation.getString("label");
					this.labelText.setText(label);
				}

				if (annotation.has("linkedBookTitle")) {
					String title = annotation
							.getString("linkedBookTitle");
					this.bookName.setText(title);
				}

				if (annotation.has("linkedChapterTitle")) {
					String chapterTitle = annotation
							.getString("linkedChapterTitle");
					this.chapterName.setText(chapterTitle);
				}
				if (annotation.has("linkedBookId")) {
					this.linkedBookId = (String) annotation
							.get("linkedBookId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disables every input, then sets the cover and the preview link handlers.
	 */
	@Override
	public void applyReadOnlyMode() {
		super.applyReadOnlyMode();
		labelEdit.setEnabled(false);
		booksSpinner.setEnabled(false);
		chaptersSpinner.setEnabled(false);
		this.bindTimestamp();
	}

	@Override
	public void applyCreateMode() {
		super.applyCreateMode();
		// The link icon in the edit layout acts as save. onViewCleared then hides it while no real
		// book is chosen.
		this.userTabLink = (ImageView) findViewById(R.id.imgLinkHyperlinkBook_edt);
		this.userTabLink.setOnClickListener(this);
		this.bookLayout = (FrameLayout) findViewById(R.id.bookLayout_edt);
		bookLayout.setVisibility(View.GONE);
		this.showBookCover(this.linkedBookId);
		this.onViewCleared();
	}
	@Override
	public void applyPreviewMode() {
		super.applyPreviewMode();
		this.bindTimestamp();
		showBookCover(this.linkedBookId);
	
		
	}


	/**
	 * Loads the linked book's cover into both images. It also routes taps on the preview link icon
	 * and on the chapter name to onClick, and points bookLayout at the preview frame.
	 */
	private void bindTimestamp() {
		cover = loadCoverDrawable(this.linkedBookId);
		hyperlinkBookImage.setImageDrawable(cover);
		hyperlinkBookImageEdit.setImageDrawable(cover);
		this.userTabLink = (ImageView) findViewById(R.id.imgLinkHyperlinkBook);
		userTabLink.setOnClickListener(this);
		this.chapterNameLink = (TextView) findViewById(R.id.txtChapterName);
		chapterNameLink.setOnClickListener(this);
		this.bookLayout = (FrameLayout) findViewById(R.id.bookLayout);
		this.openGroupPicker();
	
	}

	@Override
	public void applyEditMode() {
		super.applyEditMode();
		// Clears the change flags so that entering edit mode starts from "no changes".
		this.selection_changed = false;
		this.editing = false;
		this.userTabLink = (ImageView) findViewById(R.id.imgLinkHyperlinkBook_edt);
		this.userTabLink.setOnClickListener(this);
		this.bookLayout = (FrameLayout) findViewById(R.id.bookLayout_edt);
		this.bookLayout.setVisibility(View.VISIBLE);
		
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// All three targets go through onSaveClicked, which in preview mode finishes with the
		// "preview" action.
		switch (v.getId()) {
		case R.id.imgLinkHyperlinkBook_edt:
			onSaveClicked();
			break;
		case R.id.imgLinkHyperlinkBook:
			onSaveClicked();
			break;
		case R.id.txtChapterName:
			onSaveClicked();
			break;

		}
	}
	/**
	 * Parses the "booksList" extra and puts an empty object at index 0, so spinner positions match
	 * list indexes. Returns null when the extra is absent.
	 */
	private ArrayList<JSONObject> setClickListeners() {
		String booksList = extras.getString("booksList");
		ArrayList<JSONObject> listBooks = null;
		if(booksList != null) {
			
			try {
				JSONArray jsonArray = new JSONArray(booksList);
				listBooks = new ArrayList<JSONObject>();
				JSONObject listZero = new JSONObject();
				listBooks.add(listZero);
				for(int i = 0; i < jsonArray.length(); i++) {
					listBooks.add((JSONObject) jsonArray.get(i));
				}
	
			} catch (JSONException e) {
					e.printStackTrace();
			}
		}
		return listBooks;
		
	}
	
	/**
	 * Returns the first position whose "bookId" equals the given id, else 0. Example: [{},
	 * {bookId:"a"}, {bookId:"b"}] with "b" gives 2. The placeholder has no bookId, so it never
	 * matches.
	 */
	private Integer findBookIndex(ArrayList<JSONObject> booksList, String linktopicId) {
		Integer index = 0;
		for (int i = 0; i < booksList.size(); i++) {
			JSONObject jsonObject = booksList.get(i);
			try {
				if (jsonObject.has("bookId") && jsonObject.get("bookId").equals(linktopicId)) {
					return i;
				}
			} catch (JSONException e) {
	
				e.printStackTrace();
			}
		}
		return index;
	}
	private void populateBooks(final ArrayList<JSONObject> booksList, final Integer index) {
		final HyperlinkTopicAdapter adapter = new HyperlinkTopicAdapter(this,
				booksList);
		booksSpinner.setAdapter(adapter);
		Log.i("Called :: ", "populateBooksForHyperLink & dataFromSaveInstanceState" + restored);
		
		// While the placeholder book is selected in cross-book mode, no chapter can be picked.
		if(index == 0 && getResources().getBoolean(R.bool.crossBookHyperlink)) {
			chaptersSpinner.setEnabled(false);
		} else {
			chaptersSpinner.setEnabled(true);
		}
	
		// Reset to an empty object until the listener reports a real selection.
		selectedBook = new JSONObject();
	
		booksSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						adapter.getItem(position);
						// For position 0 the placeholder has no "bookId", so getString throws and
						// the rest of the try is skipped. showNextView then builds a single blank
						// chapter entry.
						selectedBook = booksList.get(position);
						selection_changed  = true;
					
						try {
							String bookId = selectedBook.getString("bookId");
							showBookCover(bookId);
							// Switching to a different book clears all link ids, so the chapter
							// preselection is not computed from the previous book's ids.
							if(!bookId.equals(linkedBookId)) {
								linkedSpineId = linkedTopicId = linkedBookId = "";
							}
							if(position > 0) {
								chaptersSpinner.setEnabled(true);
							}
							booksSpinner.setSelection(position);
							adapter.setCurrentIndex(position);
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {

							e.printStackTrace();
						}
						Log.i("Called :: "," booksList.setOnItemSelectedListener ");
						// Rebuilds the chapters for the new book, then re-evaluates the save
						// button and the link icon visibility.
						showNextView();
						onViewReset();
						onViewCleared();

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		

		booksSpinner.setCustomAdapter(adapter);
		booksSpinner.setSpinnerType(1);
		// After a restore the saved position is applied without animation.
		if (restored) {
			booksSpinner.setSelection(index, false);
		} else {
			booksSpinner.setSelection(index);
		}
	}

	/**
	 * bookLayout must already be set by one of the apply*Mode methods. One drawable is loaded and
	 * shared by the preview and edit images.
	 */
	private void showBookCover(String topicID) {
		bookLayout.setVisibility(View.VISIBLE);
		cover = loadCoverDrawable(topicID);
		hyperlinkBookImageEdit.setImageDrawable(cover);
		hyperlinkBookImage.setImageDrawable(cover);
		openGroupPicker();
	}

	private void openGroupPicker() {
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		float fscaleFactor = displayMetrics.density;
		getResources().getBoolean(R.bool.isTablet);
	}
	/**
	 * Save is enabled only when the label is non-blank, startEdit reports a difference, and a real
	 * chapter (position above 0) is selected.
	 */
	@Override
	public void onViewReset() {
		if (!labelEdit.getText().toString().trim().equals("")
				&& (startEdit()) && this.chaptersSpinner.getSelectedItemPosition() > 0) {
			if(this.saveButton != null) {
				this.enableView(this.saveButton);
			}
		} else {
			if (this.saveButton != null) {
				this.disableView(this.saveButton);
			}
		}
	}

	@Override
	public void onViewCleared() {
		// The link icon is hidden while the placeholder book is selected in cross-book mode.
		if (booksSpinner.getSelectedItemPosition() <= 0
				&& getResources().getBoolean(R.bool.crossBookHyperlink)) {
			if (userTabLink != null)
				userTabLink.setVisibility(View.INVISIBLE);
		} else {
			if (userTabLink != null)
				userTabLink.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Without a "bookId", a one-item list with a blank title keeps the chapter spinner non-empty.
	 */
	protected void showNextView() {
		try {
			if(this.selectedBook.has("bookId")) {
				this.populateChapters((String) this.selectedBook.get("bookId"));
			} else {
				ArrayList<JSONObject> listBooks = new ArrayList<JSONObject>();
				JSONObject listZero = new JSONObject();
				listZero.put("title", "");
				listBooks.add(listZero);
				this.setChapters(listBooks, 0);
			}
		} catch (JSONException e) {
		
			e.printStackTrace();
		}
	}
	/**
	 * Returns false only when not in edit state and the label, book and chapter all match the
	 * stored link. The chapter matches on topic id, or on normalised spine id when no topic id is
	 * stored. Example: label "Intro", book "b1" and topic "t5" all unchanged gives false. Any JSON
	 * error also gives false.
	 */
	private Boolean startEdit() {
		try {
			String oldLabel = annotation != null ? annotation
					.getString("label") : "";
			String newLabel = this.labelEdit.getText().toString().trim();

			String oldId = selectedBook != null ? selectedBook.optString("bookId" ) : "";
			
			String newId = this.selectedChapter != null && this.selectedChapter.has("spineId") ? (String) this.selectedChapter.get("spineId") : "";
			String oldTopicId = this.selectedChapter != null && this.selectedChapter.has("topicId") ? (String) this.selectedChapter.get("topicId") : "";
			String linkedSpine = extractSpineId(linkedSpineId);
			newId = extractSpineId(newId);
			
			if (!this.editing && oldLabel.equals(newLabel) && oldId.equals(linkedBookId) && (oldTopicId.equals(linkedTopicId) || (linkedTopicId.equals("") && linkedSpine.equals(newId)))) {
						return false;
					}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Builds a flat list: the placeholder, then each entry followed by its subsections, with
	 * "isChapter" telling the two apart. Because each later match overwrites selectedIndex, the
	 * last item matching the linked topic (or spine, when there is no topic) wins.
	 */
	private void populateChapters(String bookID) {
		ArrayList<Book> chaptersList = mediator.getAnnotationsFor(bookID);
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();

		JSONObject listZero = new JSONObject();
		list.add(listZero);
		int selectedIndex = 0;
		boolean sampleOnly = mediator.hasAnnotations();
		
		for (int i = 0; i < chaptersList.size(); i++) {

			try {
				JSONObject jsonItem = new JSONObject();
				Book bk = chaptersList.get(i);
				String spine="";
				try {
					// in sample-only mode, items outside the sample are left out
					if(sampleOnly && !bk.isForSample())
						continue;
					// An entry's first spine serves as its spine id. If reading it throws, spine
					// stays "".
					if(bk.getSpines() != null && bk.getSpines()[0] != null)
						spine = bk.getSpines()[0];
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				jsonItem.put("spineId", spine);
				String topicId = bk.getId();
				jsonItem.put("topicId", topicId);
				jsonItem.put("title",bk.getTitle());
				jsonItem.put("isChapter", true);
				list.add(jsonItem);
				String linkedSpine = extractSpineId(linkedSpineId);
				String itemSpine = extractSpineId(spine);
				if (
						(linkedTopicId.equals(topicId)) ||		
						(linkedTopicId.equals("") && linkedSpine.equals(itemSpine) )
				)   {
					
					selectedIndex = list.size() - 1;
					
				}

				// spine is not reset per subsection, so a subsection without spines inherits the
				// spine of the item before it.
				ArrayList<Book.Chapter> subList = bk
						.getChapters();
												
						for (int j = 0; j < subList.size(); j++) {
					JSONObject subJsonItem = new JSONObject();
					Book.Chapter chapter = subList.get(j);
					String[] strArr = chapter.getSpines();
					if(strArr != null && strArr.length > 0) {
						spine = strArr[0];
					}
					subJsonItem.put("spineId", spine);
					topicId = chapter.getId();
					subJsonItem.put("topicId", topicId);
					subJsonItem.put("title",
							chapter.getTitle());
					subJsonItem.put("isChapter", false);
					list.add(subJsonItem);
					String subSpine = extractSpineId(spine);
					if ( (linkedTopicId.equals(topicId))  ||
							(linkedTopicId.equals("") && linkedSpine.equals(subSpine) ) 
					) {
						selectedIndex = list.size() - 1;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// A restored position takes precedence exactly once and is then cleared.
		if(this.pendingSelectChapter!=-1) {
			setChapters(list,this.pendingSelectChapter);
			this.pendingSelectChapter =-1;
		}

		else 
		this.setChapters(list, selectedIndex);

	}
	/**
	 * Returns the "spineId" field when the input parses as a JSON object carrying it, else the
	 * input unchanged. Examples: {"spineId":"s3"} gives "s3"; "s3" stays "s3".
	 */
	private String extractSpineId(String string) {
		try {
			JSONObject obj = new JSONObject(string);
			string = obj.getString("spineId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * The first call creates the adapter and listener, and selectedChapter stays empty until the
	 * listener fires. Later calls swap items in the same adapter and read the selected item
	 * directly.
	 */
	private void setChapters(ArrayList<JSONObject> chapterList, Integer selectedItem) {
		this.selectedChapter = new JSONObject();
		if(this.chapterAdapter == null) {
			this.chapterAdapter = new HyperlinkTopicAdapter(this,
					chapterList);
			chaptersSpinner.setAdapter(this.chapterAdapter);
			chaptersSpinner.setSelection(selectedItem);
			chaptersSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						selectedChapter = (JSONObject) chapterAdapter.getItem(position);
						selection_changed = true;
						chaptersSpinner.setSelection(position);
						chapterAdapter.setSelectedIndex(position);
						chapterAdapter.notifyDataSetChanged();
						onViewReset();
						}

						@Override
						public void onNothingSelected(
								AdapterView<?> parent) {
							Log.d("JSLog","onNothingSelected---- " + parent);
						}

					});
		} else{
				this.chapterAdapter.setItems(chapterList);
				this.chapterAdapter.notifyDataSetChanged();
				chaptersSpinner.setSelection(selectedItem, true);
				this.selectedChapter = (JSONObject) this.chapterAdapter.getItem(selectedItem);
		}
		chaptersSpinner.setCustomAdapter(this.chapterAdapter);
		chaptersSpinner.setSpinnerType(2);
	}
	
	@Override
	public void onSave() {
		try {
			// The data is built before branching, so a JSONException here aborts the whole save
			// via the outer catch.
			String annotationData = showDeleteDialog();
			if (this.mode.equals("edit")) {
				try {
					if(this.cover != null) {
						this.hyperlinkBookImageEdit.setImageDrawable(this.cover);
					}
					this.updateAnnotation("hyperlink", new JSONObject(annotationData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Copies the selection into the in-memory annotation, then refreshes the preview
				// texts before switching to preview.
				getGroupIds();
				hideKeyboard();
				this.applyPreviewMode();
			} else {
				Intent intent = new Intent();
				intent.putExtra("actionType", "save");
				try { annotationData = showDeleteDialog();
					intent.putExtra("data", annotationData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Create mode hands the "save" intent either to handleSaveResult (when
				// createPreview is set) or straight back as the activity result.
				if (this.createPreview) {
					handleSaveResult(intent);
				} else {
					this.finishWithResult(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * While the placeholder book is selected in cross-book mode, the no_cover drawable is used
	 * whatever coverId is. Any exception returns null, which leaves the images without a drawable.
	 */
	private BitmapDrawable loadCoverDrawable(String coverId) {
		try {
			StoragePaths paths = StoragePaths.getInstance();
			String coverPath = paths.getCoverPath(coverId);
			Resources resources = getResources();
			int width = resources.getDimensionPixelSize(R.dimen.hyperlinkImageWidth);
			int height = resources.getDimensionPixelSize(R.dimen.hyperlinkImageHeight);
			Bitmap img;
			if (this.booksSpinner.getSelectedItemPosition() <= 0
					&& getResources().getBoolean(R.bool.crossBookHyperlink)) {
				img = BitmapFactory.decodeResource(getResources(),R.drawable.no_cover);
			} else {
				img = AppUtils.getInstance().loadScaledBitmap(coverPath, this, R.drawable.no_cover, width, height);
			}
			Resources res = getResources();
			
			BitmapDrawable coverDrawable = new BitmapDrawable(res,img);
			return coverDrawable;
		} catch (Exception ex) {
			return null;
		}
	}

	private void getGroupIds() {

		writeBackToData();
		bindAnnotationData();
	}

	/**
	 * Builds the hyperlink JSON from the current widgets. When the book or chapter object is empty
	 * (the placeholder or not yet chosen), it falls back to the stored annotation's fields, and
	 * throws JSONException if those are missing too.
	 */
	private String showDeleteDialog() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("label", this.labelEdit.getText().toString());

		String id_book = "";
		String name_book = "";
		String chapter_name = "";
		String chapter_id = "";
		String topicId = "";
		if (selectedBook != null && selectedBook.length() > 0) {
			id_book = (String) this.selectedBook.get("bookId");
			name_book = this.selectedBook.getString("title");

		} else {
			id_book = this.annotation.getString("linkedBookId");
			name_book = this.annotation.getString("linkedBookTitle");

		}

		if (this.selectedChapter != null && this.selectedChapter.length() > 0) {
			chapter_name = this.selectedChapter.getString("title");
			chapter_id = this.selectedChapter.getString("spineId");
			topicId = this.selectedChapter.getString("topicId");

		} else {
			chapter_name = this.annotation.getString("linkedChapterTitle");
			chapter_id = this.annotation.getString("linkedSpineId");
			topicId = this.annotation.has("linkedTopicId") ? this.annotation.getString("linkedTopicId") : topicId; 

		}
		// Normalises a spine id stored as JSON. A plain id fails to parse and is kept as-is by the
		// empty catch.
		if(chapter_id != null && chapter_id.length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(chapter_id);
				chapter_id = jsonObject.getString("spineId");
			} catch (JSONException e) {
				
			}
		}

		data.put("linkedBookId", id_book);
		data.put("linkedBookTitle", name_book);
		data.put("linkedChapterTitle", chapter_name);
		data.put("linkedSpineId", chapter_id);
		data.put("linkedTopicId", topicId);
		data.put("groups", groups);
		data.put("chapterId", chapterId);
		data.put("type", "hyperlink");

		// An "id" is added only when an existing annotation is loaded, so a new link goes out
		// without one.
		if (annotation != null) {
			data.put("id", annotation.getString("id"));
		}
		return data.toString();
	}

	/**
	 * Stops at the first missing key, leaving the keys written before it updated.
	 */
	private void writeBackToData() {
		try {
			String label = this.labelEdit.getText().toString();
			annotation.put("label", label);
			annotation.put("linkedBookId", selectedBook.get("bookId"));
			String bookName = (String) selectedBook.get("title");
			annotation.put("linkedBookTitle", bookName);
			String chapterName = (String) selectedChapter.get("title");
			annotation.put("linkedChapterTitle", chapterName);
			annotation.put("linkedSpineId", selectedChapter.get("spineId"));
			annotation.put("linkedTopicId", selectedChapter.get("topicId"));
			annotation.put("groups", groups);
			annotation.put("chapterId", chapterId);

		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	private void onSaveClicked() {
		
		// Evaluated before the mode check, but only used outside preview mode.
		Boolean flag = startEdit();
		
		if (this.mode.equals("preview")) {
			finishWithAction("preview");

		} else {
			// With nothing changed, the screen simply finishes back to preview. A change with a
			// label and a real chapter asks for confirmation; anything else asks for the missing
			// inputs.
			if (!flag) {
				finishWithAction("preview");
			} else if(!TextUtils.isEmpty(this.labelEdit.getText().toString().trim()) && this.chaptersSpinner.getSelectedItemPosition() >= 1){
				showAlert("Alert", this.getString(R.string.ANNOTATION_HYPERLINK_SAVE_MESSAGE));
			} else {
				showToast(this.getResources().getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
			}

		}
	}
	private void showToast(String message) {
		AppUtils.showToast(this, message, Toast.LENGTH_LONG);
	}
	private void showAlert(String title,String message) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(R.string.COMMON_BTN_SAVE,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
						// Confirming finishes with the "savePreview" action and the current link
						// data.
						finishWithAction("savePreview");
					}
				})
		.setNegativeButton(R.string.COMMON_CANCEL,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();

					}
				}).create().show();

	}
	/**
	 * The result carries the action name and the current link JSON. The mediator is refreshed
	 * after the result is set.
	 */
	private void finishWithAction(String flag) {
		Intent intent = new Intent();
		intent.putExtra("actionType", flag);
		try {
			intent.putExtra("data", showDeleteDialog());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.finishWithResult(intent);
		mediator.refresh();
	}
	private void setUpLayout() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_hyperlink);
	}
	@Override
	protected void onModeChanged(String mode) {
		// Preview and read-only modes use the plain title view; create and edit use the edit title
		// view. The edit string appears only in edit mode, and read-only always shows the generic
		// title.
		TextView titleTextView = (!mode.equals("edit") && 
				!mode.equals("create"))?
				this.titleText : this.titleEditText;
		String mainTitle = mode.equals("edit")?  getString(R.string.ANNOTATION_HYPERLINK_EDIT) : getString(R.string.COMMON_HYPERLINK);
		titleTextView.setText(this.readOnly? getString(R.string.COMMON_HYPERLINK) : mainTitle);
	}


	@Override
	public void finish() {
		super.finish();
		// Dropping the adapter makes any later setChapters create a fresh adapter and listener.
		this.chapterAdapter = null;
	}




	@Override
	public void reloadAnnotation(final String annotationId) {
		// View work follows, so the reload is posted to the UI thread.
		this.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				loadAnnotation(annotationId);
			}});
		
	}
	
	/**
	 * Rebinds texts and cover from the reloaded annotation and clears the change flags. If
	 * "chapterId" is absent, the previous value is kept.
	 */
	public void loadAnnotation(String annotationId) {
		super.reloadAnnotation(annotationId);
		this.bindAnnotationData();
		this.bindTimestamp();
		try {
			chapterId = annotation.getString("chapterId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.selection_changed = false;
		this.editing = false;
		
	}
}
