/*
 * Lets the user create, edit and preview an annotation that pairs a label with attached files. The
 * working list lives in the files JSON array, which backs one shared adapter for both the edit
 * list and the preview list. Picking a file in FileExplorer appends an entry, and removing one
 * queues its stored copy for deletion. Storage is untouched until onSave, which deletes queued
 * copies and copies each still-present source into the per-device files folder as id plus
 * extension. It then either updates the annotation through the base class or packs its JSON into a
 * result Intent, while filePaths mirrors the attached source paths so the explorer can refuse
 * duplicates.
 */
package com.tordenex.reader.annotation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.AppState;
import com.tordenex.reader.annotation.model.AnnotationFile;
import com.tordenex.reader.annotation.model.FileAnnotation;
import com.tordenex.tracking.FileUtils;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the create/edit/preview view of a file annotation. It extends AnnotationActivity and implements various abstract methods and callbacks
 *
 */
public class FileAnnotationActivity extends AnnotationActivity implements
		View.OnClickListener {

	// View components
	private Button browseButton;
	private EditText labelEdit;
	private TextView labelText;

	/** Lists of files attached to the annotation */
	private ListView fileListView;
	private ListView editFileListView;

	/** Selected file info */
	private String currentFilePath = "";
	/**
	 * Label as loaded when edit mode starts; onViewReset and onEditCancelled compare the trimmed
	 * input against it to detect a change.
	 */
	private String originalLabel;
	/**
	 * Per-device folder from StoragePaths with "/files/" appended, so it already ends in a slash;
	 * stored copies are named file id plus extension inside it.
	 */
	private String storageDir;

	/** Flag to check values has changed */
	Boolean filesChanged = false;

	/** Array of files associated with this annotation */
	private JSONArray files;
	/**
	 * One adapter serves both editFileListView and fileListView; findViews or bindAnnotationData
	 * creates it lazily and repoints it at files whenever that array is replaced.
	 */
	private AnnotationFileAdapter fileAdapter;

	/** Pending delete file */
	private ArrayList<String> pendingDeletePaths;

	/** Absolute paths of the files already added */
	private ArrayList<String> filePaths;

	/** Annotation Id to map with files */
	String annotationId = "";

	/**
	 * Request code for the FileExplorer pick; onActivityResult ignores results carrying any other
	 * code.
	 */
	private final int pickRequestCode = 1;

	private int fileCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is logged and the activity closes.
		try {
			setupView();
			super.onCreate(savedInstanceState);
			// Create and edit modes advance the view flipper once; other modes stay on its first
			// child.
			if (mode.equals("create") || mode.equals("edit")) {
				this.viewFlipper.showNext();
			}

			// create folder for files
			String basePath = StoragePaths.getInstance().getFolderPath(
					AppState.deviceId);
			// mkdir makes only the last folder level, so this relies on the per-device base folder
			// already existing.
			storageDir = basePath + "/files/";
			File extBaseDir = new File(storageDir);
			if (!extBaseDir.exists()) {
				extBaseDir.mkdir();
			}

			startEdit();
			registerForEvents();
			// filePaths must exist before showNextView appends to it.
			filePaths = new ArrayList<String>();
			showNextView();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Adds the source path of every file in the mediator's stored copy of this annotation to
	 * filePaths, so FileExplorer can reject picking them again; an annotation the mediator doesn't
	 * hold adds nothing.
	 */
	private void showNextView() {
		FileAnnotation e = (FileAnnotation) this.mediator
				.findAnnotation(annotationId);
		if (e != null) {
			ArrayList<AnnotationFile> fileList = e.getFiles();
			for (int i = 0; i < fileList.size(); i++) {
				filePaths.add(fileList.get(i).getSourceUrl());
			}
		}
	}

	/**
	 * Starts with an empty working list; edit and preview modes later replace it with the
	 * annotation's own array.
	 */
	private void registerForEvents() {
		files = new JSONArray();
		pendingDeletePaths = new ArrayList<String>();
		setupAnnotation();
	}

	@Override
	public void applyReadOnlyMode() {
		super.applyReadOnlyMode();
		try {
			annotationId = annotation.getString("id");
			// Binds the label and file list into the preview views.
			showDeleteDialog();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Read-only annotations can't gain files, so browsing is hidden.
		browseButton.setVisibility(View.GONE);
	}

	@Override
	public void applyCreateMode() {
		super.applyCreateMode();
		// A fresh random id names the annotation and is the key used for mediator lookups in
		// loadAnnotation, showNextView and unregisterObservers.
		annotationId = UUID.randomUUID().toString();
	}

	@Override
	public void applyPreviewMode() {
		super.applyPreviewMode();
		try {
			annotationId = annotation.getString("id");
			showDeleteDialog();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void applyEditMode() {
		super.applyEditMode();
		try {
			// Only an empty id is replaced from the JSON, so an id already set by create mode
			// survives switching to edit.
			if (annotationId != null && annotationId.equals(""))
				annotationId = annotation
						.getString("id");
			// Editing starts clean: filesChanged is reset and files now refers to the annotation's
			// own array rather than a copy.
			filesChanged = false;
			files = annotation.getJSONArray("files");
			originalLabel = annotation.getString("label");
			labelEdit.setText(originalLabel);
			// Cursor goes to the end of the loaded label.
			labelEdit.setSelection(originalLabel.length());
			bindAnnotationData();
			setClickListeners();
			bindTimestamp();
			fileCount = fileAdapter.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Computes the stored copy's path from the file id and the extension of sourceUrl, and also
	 * leaves it in currentFilePath; since storageDir already ends in a slash, id "a1" with "x.pdf"
	 * gives two slashes before "a1.pdf", which the file system reads as one.
	 */
	private String buildFilePath(String sourceUrl, String fileId) {
		String extension = getExtension(sourceUrl);
		// Create new path
		currentFilePath = storageDir + "/" + fileId + extension;
		return currentFilePath;
	}

	/**
	 * Refreshes the shared adapter after a pick: an existing adapter just takes the current files
	 * array, otherwise one is created and attached to both lists.
	 */
	private void findViews() {
		if (fileAdapter != null) {
			fileAdapter.setAnnotations(files);
		} else {
			fileAdapter = new AnnotationFileAdapter(this, files,
					this.readOnly) {
				@Override
				public void onItemClicked(View view) {
					String data = (String) view.getTag();
					// Row tags have the form action_fileId, e.g. "delete_3f2a-9c" splits into
					// "delete" and "3f2a-9c".
					String[] splits = data.split("_");
					String action = splits[0];
					String fileId = splits[1];
					handleFileAction(action, fileId);
					// After each row action the edit list is resized to the new row count.
					setClickListeners();
				}
			};
			fileAdapter.setEditMode(readOnly);
			editFileListView.setAdapter(fileAdapter);
			fileListView.setAdapter(fileAdapter);
		}

		// The adapter's edit flag is false while editing and true in other modes, the same choice
		// bindAnnotationData makes.
		if (mode.equals("create") || mode.equals("edit"))
			fileAdapter.setEditMode(false);
		else
			fileAdapter.setEditMode(true);
	}

	/**
	 * Unlike findViews, attaches the adapter only to the list for the current mode:
	 * editFileListView in create or edit, fileListView otherwise.
	 */
	private void bindAnnotationData() {
		if (fileAdapter == null) {
			fileAdapter = new AnnotationFileAdapter(this, files, readOnly) {
				@Override
				public void onItemClicked(View view) {
					String data = (String) view.getTag();
					String[] splits = data.split("_");
					String action = splits[0];
					String fileId = splits[1];
					handleFileAction(action, fileId);
					setClickListeners();
				}
			};
			fileAdapter.setEditMode(readOnly);
		}

		if (mode.equals("create") || mode.equals("edit")) {
			fileAdapter.setAnnotations(files);
			fileAdapter.setEditMode(false);
			editFileListView.setAdapter(fileAdapter);
		} else {
			fileAdapter.setAnnotations(files);
			fileAdapter.setEditMode(true);
			fileListView.setAdapter(fileAdapter);
		}

	}

	/**
	 * Dispatches a row tag's action; a row tagged "Downloading.." cancels its download, and
	 * unknown actions do nothing.
	 */
	private void handleFileAction(String action, String fileId) {
		if (action.equals("link")) {
			openFileItem(fileId);
		} else if (action.equals("download")) {
			requestDownload(fileId);
		} else if (action.equals("delete")) {
			removeFile(fileId);
		} else if (action.equals("Downloading..")) {
			cancelDownload(fileId);
		}
	}

	/**
	 * A file known to the mediator opens from its stored copy, named by id and the extension of
	 * its name; a file only in the working list, such as one just picked, opens from its
	 * sourceUrl.
	 */
	private void openFileItem(String fileId) {
		AnnotationFile file = loadAnnotation(fileId);
		if (file != null) {
			currentFilePath = buildFilePath(file.getName(), fileId);
		} else {
			currentFilePath = findSourceUrl(fileId);
		}
		openFileWithViewer(fileId, currentFilePath);
	}

	/**
	 * Linear search of the working list; entries that fail to parse are skipped, and null comes
	 * back when no id matches.
	 */
	private String findSourceUrl(String id) {
		for (int i = 0; i < files.length(); i++) {
			try {
				JSONObject filesObject = files.getJSONObject(i);
				if (filesObject.getString("id").equals(id)) {
					return filesObject.getString("sourceUrl");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Looks the file up in the mediator's stored annotation, not in the working files array, so
	 * entries added since the last save return null.
	 */
	public AnnotationFile loadAnnotation(String id) {
		FileAnnotation e = (FileAnnotation) this.mediator
				.findAnnotation(annotationId);
		return e != null ? e.findFile(id) : null;
	}

	@Override
	public void onClick(View v) {

		// Opens FileExplorer with the already attached paths so it can refuse duplicates; the pick
		// arrives in onActivityResult. Every click, browse or not, also reaches the base class.
		if (v.getId() == R.id.btnBrowse) {
			Intent fls = new Intent(this, FileExplorer.class);
			fls.putStringArrayListExtra("fileExplorerList", filePaths);
			startActivityForResult(fls, pickRequestCode);
		}
		super.onClick(v);
	}

	private void openFileWithViewer(String id, String tempPath) {
		// only files with download status 3 can be opened
		int status = getFileType(id);
		// An empty path or any status other than 3 shows the not-downloaded message; getFileType
		// yields 3 for files the mediator doesn't hold, so freshly picked ones pass.
		if (tempPath.equals("") || status != 3) {
			showMessage(getResources().getString(
					R.string.ANNOTATION_FILE_NOT_DOWNLOADED));
		} else {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				File file = new File(tempPath);
				// MIME type comes from the path's extension; when none is known, no viewer is
				// started.
				String mimeType = getMimeType(tempPath);

				if (mimeType != null) {
					intent.setDataAndType(Uri.fromFile(file), mimeType);
					startActivity(intent);
				} else {
					showMessage(getResources().getString(
							R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG));
				}
			} catch (ActivityNotFoundException e) {
				showMessage(getResources().getString(
						R.string.ANNOTATION_FILE_APPLICATION_NOT_FOUND));
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the mediator's download status for the file, 3 when the mediator has no such file,
	 * and -1 if the lookup throws.
	 */
	public int getFileType(String id) {
		int downloadStatus = -1;
		try {
			AnnotationFile file = loadAnnotation(id);
			downloadStatus = file != null ? file.getDownloadStatus()
					: 3;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return downloadStatus;
	}

	private void showMessage(String message) {
		AppUtils.showToast(this, message, 1);
	}

	/**
	 * Maps by extension through Android's MimeTypeMap, e.g. "/sdcard/a.pdf" gives "pdf" and then
	 * "application/pdf"; an unknown extension yields null.
	 */
	private String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == pickRequestCode) {
				// The explorer returns the picked absolute path, its name and its list of attached
				// paths, which replaces filePaths and already holds the new path.
				currentFilePath = data.getStringExtra("filePath");
				String fileName = data.getStringExtra("fileName");
				filePaths = data.getStringArrayListExtra("fileExplorerList");
				JSONObject jO = new JSONObject();
				// A new random id names the entry; size is left 0 and status 3, so it can be
				// opened at once from its source path.
				String id = UUID.randomUUID().toString();
				try {
					jO.put("sourceUrl", currentFilePath);
					jO.put("name", fileName);
					jO.put("id", id);
					jO.put("size", 0);
					jO.put("downloadStatus", 3);
					files.put(jO);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The browse limit, adapter, list height and save button are then all refreshed
				// for the longer list.
				filesChanged = true;
				bindTimestamp();
				findViews();
				setClickListeners();
				onViewReset();
			}
		}
	}

	/**
	 * Five attached files is the cap: at exactly five the browse button is disabled, and any other
	 * count enables it.
	 */
	private void bindTimestamp() {
		if (files.length() == 5) {
			disableView(browseButton);
		} else {
			enableView(browseButton);
		}
	}

	/**
	 * Sizes the edit list to show every row without scrolling: height is row count times one row's
	 * dimension, e.g. 3 files at 60 px per row give 180 px. The list's layout params must be
	 * RelativeLayout params for the cast to hold.
	 */
	private void setClickListeners() {
		if (editFileListView.getVisibility() != View.VISIBLE)
			editFileListView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams vg = (RelativeLayout.LayoutParams) editFileListView
				.getLayoutParams();
		vg.height = fileAdapter.getCount()
				* getResources().getDimensionPixelSize(
						R.dimen.enrichmentListviewItemSizeToDraw);
		editFileListView.setLayoutParams(vg);
		editFileListView.requestLayout();
	}

	/**
	 * Same sizing as setClickListeners, applied to the preview list.
	 */
	private void openGroupPicker() {
		if (fileListView.getVisibility() != View.VISIBLE)
			fileListView.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams vg = (RelativeLayout.LayoutParams) fileListView
				.getLayoutParams();
		vg.height = fileAdapter.getCount()
				* getResources().getDimensionPixelSize(
						R.dimen.enrichmentListviewItemSizeToDraw);
		fileListView.setLayoutParams(vg);
		fileListView.requestLayout();
	}

	/**
	 * Returns the text after the last dot with a leading dot, e.g. "report.final.pdf" gives
	 * ".pdf".
	 */
	public String getExtension(String fileName) {
		String extension = "";
		String[] splits = fileName.split("\\.");
		extension = splits[splits.length - 1];
		if (extension != null)
			return "." + extension;
		else
			return "";
	}

	/**
	 * Looks up the views used in every mode and attaches the browse and label listeners;
	 * editFileListView and labelText come from findEditViews instead.
	 */
	private void startEdit() {
		browseButton = (Button) findViewById(R.id.btnBrowse);
		labelEdit = (EditText) findViewById(R.id.edt_file_annotation);
		fileListView = (ListView) findViewById(R.id.listFile);
		getGroupIds();
	}

	@Override
	public void findEditViews() {
		super.findEditViews();
		editFileListView = (ListView) findViewById(R.id.listFile_edt);
		labelText = (TextView) findViewById(R.id.txtLabel);
	}

	private void getGroupIds() {
		browseButton.setOnClickListener(this);
		labelEdit.addTextChangedListener(labelWatcher);
	}

	/**
	 * Fills the preview with the label text, takes the annotation's files array as the working
	 * list, binds the adapter for the current mode and sizes the preview list to its rows. Does
	 * nothing when annotation is null.
	 */
	private void showDeleteDialog() {
		String label = null;
		if (annotation != null) {
			try {
				if (annotation.has("label")) {
					label = annotation.getString("label");
					labelText.setText(label);
				}
				if (annotation.has("files")) {
					files = annotation.getJSONArray("files");
				}
				bindAnnotationData();
				openGroupPicker();
				fileCount = fileAdapter.getCount();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** handle enabling of save button */
	@Override
	public void onViewReset() {
		// Save needs a non-empty trimmed label and at least one attached file, and failing either
		// disables it. With both present, save is enabled in create mode, when files changed or
		// editing is set, or in edit mode when the label differs from originalLabel.
		String inputLabel = labelEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(inputLabel) && fileAdapter != null
				&& fileAdapter.getCount() > 0) {
			if ((mode.equals("edit") && !originalLabel.equals(inputLabel)
					&& fileAdapter != null && fileAdapter.getCount() > 0)
					|| filesChanged || editing) {
				enableView(saveButton);
			}
			if (mode.equals("create")
					&& (fileAdapter != null && fileAdapter.getCount() > 0)) {
				enableView(saveButton);
			}
			return;
		}
		disableView(saveButton);
	}

	/**
	 * Re-checks the save button on every change to the label text.
	 */
	TextWatcher labelWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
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
	 * Brings storage in line with the working list, and only when files changed.
	 */
	private void deleteRemovedFiles() {
		if (filesChanged) {
			// delete removed files
			for (int i = 0, len = pendingDeletePaths.size(); i < len; i++) {
				// Each queued name is id plus extension, e.g. "3f2a.pdf": that copy is deleted
				// from storageDir, and id "3f2a", the part before the first dot, is dropped from
				// the mediator's stored annotation.
				String filename = pendingDeletePaths.get(i);
				String destPath = storageDir + filename;
				deleteLocalFile(destPath);
				String fId = filename.split("\\.")[0];
				FileAnnotation a = (FileAnnotation) this.mediator
						.findAnnotation(annotationId);
				if (a != null)
					a.removeFile(fId);
			}

			// Every remaining entry whose source file still exists is copied over its stored copy;
			// entries whose source is gone keep whatever copy is already stored.
			for (int i = 0, len1 = files.length(); i < len1; i++) {
				try {

					JSONObject filesObject = files.getJSONObject(i);
					String sourceUrl = filesObject
							.getString("sourceUrl");
					String extenstion = getExtension(sourceUrl);
					String extFilePath = storageDir + "/"
							+ filesObject.getString("id")
							+ extenstion;
					File externalFile = new File(extFilePath);
					File tempFile = new File(sourceUrl);
					// The old copy is removed first only when a source file is present to replace
					// it.
					if (externalFile.exists() && tempFile.exists()) {
						try {
							externalFile.delete();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (tempFile.exists()) {
						copyFile(sourceUrl, extFilePath);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onSave() {
		// Observers are detached before storage changes and before the annotation is rebuilt.
		unregisterObservers();
		deleteRemovedFiles();
		try {
			String annotationData = buildJsonString();
			// Edit mode saves through the base class and returns to preview with the updated
			// annotation. Other modes hand the JSON back in an Intent with actionType "save",
			// through handleSaveResult when createPreview is set or by finishing otherwise.
			if (mode.equals("edit")) {
				try {
					updateAnnotation("file",
							new JSONObject(annotationData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				saveToJson();
				applyPreviewMode();
			} else {
				Intent data = new Intent();
				data.putExtra("actionType", "save");
				try {
					data.putExtra("data", buildJsonString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (createPreview) {
					handleSaveResult(data);
				} else {
					finishWithResult(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveToJson() {
		fillJsonFields();
		showDeleteDialog();
	}

	/**
	 * Writes the current label, groups, id and files into the loaded annotation in place so the
	 * refreshed preview shows them; the label is stored untrimmed.
	 */
	private void fillJsonFields() {
		String inputLabel = labelEdit.getText().toString();
		try {
			annotation.put("label", inputLabel);
			annotation.put("groups", groups);
			annotation.put("id", annotationId);
			annotation.put("files", files);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new JSON object with the same fields as fillJsonFields plus type "file", and
	 * returns it serialized.
	 */
	private String buildJsonString() {
		String inputLabel = labelEdit.getText().toString();
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("label", inputLabel);
			jObject.put("groups", groups);
			jObject.put("id", annotationId);
			jObject.put("files", files);
			jObject.put("type", "file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObject.toString();
	}

	/**
	 * Streams the source into newPath in 1024-byte chunks, overwriting any existing file; failures
	 * are only logged, which can leave no copy or a partial one. The finally block closes both
	 * streams again quietly, so they are released even when an exception skips the explicit
	 * closes.
	 */
	private void copyFile(String path, String newPath) {
		InputStream inStream = null;
		OutputStream fs = null;
		try {

			inStream = new FileInputStream(path); // read file
			fs = new FileOutputStream(newPath);
			byte[] buFfer = new byte[1024];
			int byteread;
			while ((byteread = inStream.read(buFfer)) > 0) {
				fs.write(buFfer, 0, byteread);
			}
			inStream.close();
			fs.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();

		} finally {
			FileUtils.closeQuietly(inStream);
			FileUtils.closeQuietly(fs);
		}

	}

	private void deleteLocalFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
	}

	@Override
	public void requestDelete() {
		// Detaches the stored files' observers before the base class deletes, as onSave and
		// onCancel also do.
		unregisterObservers();
		super.requestDelete();
	}

	@Override
	public void onCancel() {
		unregisterObservers();
		super.onCancel();
	}

	/**
	 * Calls deleteObservers on every file of the mediator's stored copy of this annotation;
	 * nothing happens if the mediator doesn't hold it.
	 */
	private void unregisterObservers() {
		FileAnnotation e = (FileAnnotation) this.mediator
				.findAnnotation(annotationId);
		if (e != null) {
			ArrayList<AnnotationFile> fileList = e.getFiles();
			for (int i = 0; i < fileList.size(); i++) {
				fileList.get(i).deleteObservers();
			}
		}
	}

	private void setupView() {
		// requestWindowFeature must come before setContentView, and both run ahead of the base
		// class's onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_file);
	}

	@Override
	protected void onModeChanged(String mode) {
		// Edit and create modes title the edit header, other modes the preview header; read-only
		// always shows the plain file title, and otherwise only edit mode shows the edit title.
		TextView targetText = mode.equals("edit")
				|| mode.equals("create") ? titleEditText : titleText;
		String editTitle = mode.equals("edit") ? getString(R.string.ANNOTATION_FILE_EDIT_TITLE)
				: getString(R.string.ANNOTATION_FILE_TITLE);
		targetText
				.setText(readOnly ? getString(R.string.ANNOTATION_FILE_TITLE)
						: editTitle);
	}

	/**
	 * Queues a download through the mediator with a JSON payload of annotation id, file id, the
	 * file's name as label, its download URL and type "file". The file must be in the mediator's
	 * stored annotation.
	 */
	private void requestDownload(String id) {
		JSONObject j = null;
		try {
			AnnotationFile file = loadAnnotation(id);
			String label = file.getName();
			String url = file.getDownloadUrl();
			j = new JSONObject();
			j.put("id", annotationId);
			j.put("fileId", id);
			j.put("label", label);
			j.put("url", url);
			j.put("type", "file");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = j.toString();
		this.mediator.queueAssetDownload(data);
	}

	/**
	 * Cancels through the mediator with a payload like requestDownload's, but carrying
	 * AppState.deviceId as bookId in place of the label.
	 */
	private void cancelDownload(String id) {
		JSONObject j = null;
		try {
			AnnotationFile file = loadAnnotation(id);
			String url = file.getDownloadUrl();
			j = new JSONObject();
			j.put("id", annotationId);
			j.put("fileId", id);
			j.put("bookId", AppState.deviceId);
			j.put("url", url);
			j.put("type", "file");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.mediator.cancelAssetDownload(j.toString());
	}

	/** Remove files and make files array */
	private void removeFile(String id) {
		// Removes the first entry whose id matches by rebuilding files from a list copy. It then
		// refreshes the adapter, browse button and save state, and marks files changed.
		try {
			ArrayList<JSONObject> array = toJsonObjectList();
			for (int i = 0; i < array.size(); i++) {
				JSONObject j = array.get(i);
				String dId = j.getString("id");
				if (dId.equals(id)) {
					array.remove(i);
					files = new JSONArray(array);
					fileAdapter.setAnnotations(files);
					fileAdapter.notifyDataSetChanged();
					bindTimestamp();
					filesChanged = true;
					onViewReset();
					// The stored copy is named by the id and the extension of the file's name.
					pendingDeletePaths.add(dId + getExtension(j.getString("name")));
					String delFile;
					delFile = j.getString("sourceUrl");

					// Dropping the source path lets the explorer offer the same file again.
					if (filePaths.contains(delFile))
						filePaths.remove(delFile);
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<JSONObject> toJsonObjectList() throws JSONException {
		ArrayList<JSONObject> result = new ArrayList<JSONObject>(files.length());
		for (int i = 0; i < files.length(); i++) {
			result.add(files.getJSONObject(i));
		}
		return result;
	}

	/** Handle cancel action based on current mode to show alert dialog */
	@Override
	public void onEditCancelled() {
		super.onEditCancelled();
		String inputLabel = labelEdit.getText().toString().trim();
		// In create mode the discard dialog appears when a label was typed, whether or not a
		// file was added; every other case closes at once.
		if (mode.equals("create")) {
			if (fileAdapter != null && inputLabel != null) {
				if (!TextUtils.isEmpty(inputLabel)) {
					showDiscardDialog();
				} else {
					finishCancelled();
				}
			} else {
				finishCancelled();
			}
		} else if (mode.equals("edit")) {
			// In edit mode, an unchanged label, unchanged files and a cleared editing flag return
			// to preview, while any change asks before discarding. Other modes do nothing beyond
			// the base class.
			if (originalLabel != null && inputLabel != null) {
				if (originalLabel.equals(inputLabel) && !filesChanged
						&& !editing) {
					revertToPreview();
				} else {
					showDiscardDialog();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		filePaths = null;
	}

	@Override
	public void reloadAnnotation(final String aId) {
		// Posts onSaveFinished to the UI thread, where the view updates it triggers must run.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onSaveFinished(aId);
			}
		});
	}

	public void onSaveFinished(String annotationId) {
		// Calls the base reload directly, then clears editing and appends the stored annotation's
		// source paths to filePaths. The parameter shadows the annotationId field.
		super.reloadAnnotation(annotationId);
		editing = false;
		showNextView();
	}
}
