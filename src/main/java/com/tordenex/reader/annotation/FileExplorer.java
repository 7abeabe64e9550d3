/*
 * Browses the device file system from "/" and returns one picked file to the caller. entries and
 * entryPaths are parallel lists rebuilt by listDirectory, so a tapped row's position indexes its
 * path, and folders below the root begin with a root row and a parent row. Tapping a folder lists
 * it, while tapping a file with an allowed extension that isn't already in the caller's list
 * finishes with RESULT_OK, its path, its name and the extended list. Read access to external
 * storage is requested with code 21 after the first listing.
 */
package com.tordenex.reader.annotation;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.BaseActivity;
import com.tordenex.tracking.PermissionRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class represents the file explorer logic to browse file/directory. It extends BaseActivity.
 *
 */
public class FileExplorer extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/* Widgets */
	private ListView fileListView;
	private ActionBar actionBar;

	private String rootPath = "/";

	/**
	 * Read access to external storage, requested with code 21 in setupPermissions.
	 */
	private String[] requiredPermissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
	private PermissionRequest permissionHelper;
	/**
	 * Row maps with "filename" and "fileType" for the adapter; entryPaths holds the path for the
	 * row at the same index.
	 */
	private ArrayList<HashMap<String, String>> entries = null;
	private List<String> entryPaths = null;
	private HashMap<String, String> currentEntry = null;

	/** Store list of added items abs path */
	private ArrayList<String> selectedPaths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.file_explorer);
		setupActionBar();
		bindViews();
		// Paths the caller already attached; onItemClick reads it, so the caller must pass this
		// extra.
		selectedPaths = getIntent()
				.getStringArrayListExtra("fileExplorerList");
		// The root is listed before permission is asked; a folder whose listing fails shows as
		// empty.
		listDirectory(rootPath);
		setupPermissions();
	}

	private void setupPermissions() {
		// Wires row taps here, then asks for storage access with the rationale message if it isn't
		// granted.
		fileListView.setOnItemClickListener(this);
		permissionHelper = new PermissionRequest(this, requiredPermissions,
				21,
				getResources().getString(R.string.ANNOTATION_FILE_SDCARD_SETTING_MSG));
		if (!permissionHelper.hasPermission()) {
			permissionHelper.requestWithRationale();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> lv, View view, int position, long arg3) {
		File file = new File(entryPaths.get(position));
		if (file.isDirectory()) {
			if (file.canRead()) {
				listDirectory(entryPaths.get(position));
			} else {
				showMessage(getString(R.string.ANNOTATION_FILE_FOLDER_NOT_SUPPORTED));
			}

		} else {
			// Supported file extensions
			String allowedExt = ".doc, .docx, .txt, .odt,.mp3, .3gp, .wav, .wma,.mp4,.jpg, .jpeg, .png, .gif, .bmp,.xls, .xlsx,.ppt, .pptx,.pdf,.html";
			String name = file.getName();
			// The extension is taken from the last dot and lowercased, e.g. "Notes.PDF" gives
			// ".pdf"; a name without a dot gives "" and is rejected.
			String ext = name.lastIndexOf('.') >= 0
					? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : "";
			// Spaces are removed and the list split on commas, so matching is exact: ".docx"
			// matches, ".zip" does not.
			if (Arrays.asList(allowedExt.replace(" ", "").split(",")).contains(ext)) {
				// A file already attached is refused; otherwise its path joins the list and the
				// whole list goes back with it.
				if (!selectedPaths.contains(file.getAbsolutePath())) {
					Intent data = new Intent();
					data.putExtra("filePath", file.getAbsolutePath());
					data.putExtra("fileName", file.getName());
					selectedPaths.add(file.getAbsolutePath());
					data.putStringArrayListExtra("fileExplorerList",
							selectedPaths);
					setResult(RESULT_OK, data);
					finish();
				} else {
					showMessage(getString(R.string.ANNOTATION_FILE_FILE_ALREADY_ADDED));
				}

			} else {
				showMessage(getString(R.string.ANNOTATION_FILE_NOT_SUPPORTED_MSG));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only code 21 is handled; a denial shows two toasts, and a grant does nothing further
		// here.
		switch (requestCode) {
		case 21: {
			// If request is cancelled, the result arrays are empty.
			if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				AppUtils.showToast(this,
						getString(R.string.ANNOTATION_FILE_SDCARD_PERMISSION_DENIED),
						Toast.LENGTH_SHORT);
				AppUtils.showToast(this,
						getResources().getString(R.string.ANNOTATION_FILE_SDCARD_SETTING_MSG),
						Toast.LENGTH_SHORT);
			}
		}
		}
	}

	public String getExtension(String fileName) {
		String extension = "";
		String[] splits = fileName.split("\\.");
		extension = splits[splits.length - 1];
		if (extension != null)
			return "." + extension;
		else
			return "";
	}

	private void bindViews() {
		fileListView = (ListView) findViewById(R.id.listViewFile);
	}

	/**
	 * List out the entries of a directory
	 * 
	 * @param path
	 *            Directory to list
	 */
	private void listDirectory(String path) {
		// Fresh lists each time, so positions match the new rows.
		entryPaths = new ArrayList<String>();
		entries = new ArrayList<HashMap<String, String>>();
		File fileListViewRoot = new File(path);
		File[] directories = fileListViewRoot.listFiles();
		if (directories == null) {
			directories = new File[0];
		}
		// Below the root, rows 0 and 1 are the root and parent links, and children follow in the
		// order listFiles returns them.
		if (!path.equals(rootPath)) {
			addRootEntry();
			addParentEntry(fileListViewRoot);
		}
		for (int i = 0; i < directories.length; i++) {
			addFileEntry(directories, i);
		}

		FileExplorerAdapter adapter = new FileExplorerAdapter(this, entries);
		fileListView.setAdapter(adapter);
	}

	/** Go to Parent folder */
	private void addParentEntry(File fileListViewRoot) {
		currentEntry = new HashMap<String, String>();
		currentEntry.put("filename", "../");
		currentEntry.put("fileType", "dir");
		entries.add(currentEntry);
		// The parent path, e.g. "/sdcard/Download" gives "/sdcard" and "/sdcard" gives "/".
		entryPaths.add(fileListViewRoot.getParent());
	}

	private void addRootEntry() {
		currentEntry = new HashMap<String, String>();
		currentEntry.put("filename", rootPath);
		currentEntry.put("fileType", "dir");
		entries.add(currentEntry);
		entryPaths.add(rootPath);
	}

	private void addFileEntry(File[] files, int index) {
		currentEntry = new HashMap<String, String>();
		File file = files[index];
		entryPaths.add(file.getPath());
		if (file.isDirectory()) {
			currentEntry.put("filename", file.getName());
			currentEntry.put("fileType", "dir");
		} else {
			currentEntry.put("filename", file.getName());
			currentEntry.put("fileType", "file");
		}
		entries.add(currentEntry);
	}

	/** Actionbar title and back button */
	private void setupActionBar() {
		actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.ANNOTATION_FILE_BROWSE));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button finishes without setting a result, which reaches the caller as
		// RESULT_CANCELED.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showMessage(String message) {
		AppUtils.showToast(this, message, 1);
	}
}
