package com.tordenex.tracking;

import java.io.File;

import android.content.Context;

/**
 * Where the app keeps its files. Layout under the base folder (files dir + "/storage"; the media
 * server serves local files only from paths holding "/storage"):
 * <pre>
 * base/OpenPageDatabase.db            the app database (named by OpenPageDatabase)
 * base/user.png                       the user image
 * base/books/&lt;bookId&gt;/                one book's folder:
 *     &lt;bookId&gt;.png                     cover
 *     bookDetail.json, saveSync.json  AppConstants file names
 *     recordings/, files/             annotation voice notes and files
 * base/content/&lt;isbn&gt;/                a book's content, shared by books with the same ISBN:
 *     &lt;isbn&gt;.epub                      the book file
 *     &lt;isbn&gt;.db                        the search database
 *     ...                             downloaded assets
 * </pre>
 * Paths are returned without a trailing separator.
 */
public class StoragePaths {

	private static StoragePaths instance;

	private String basePath;

	private StoragePaths() {
	}

	public static synchronized StoragePaths getInstance() {
		if (instance == null) {
			instance = new StoragePaths();
		}
		return instance;
	}

	public void initialize(Context context) {
		File base = new File(context.getFilesDir(), "storage");
		base.mkdirs();
		basePath = base.getAbsolutePath();
	}

	/** The base folder, null before initialize. */
	public String getBasePath() {
		return basePath;
	}

	public String getUserImagePath() {
		return basePath + File.separator + "user" + Constants.pngExtension;
	}

	public String getFolderPath(String bookId) {
		return container("books") + File.separator + bookId;
	}

	public String getCoverPath(String bookId) {
		return getFolderPath(bookId) + File.separator + bookId + Constants.pngExtension;
	}

	public String getBookDetailPath(String bookId) {
		return getFolderPath(bookId) + File.separator + AppConstants.bookDetailFileName;
	}

	public String getSaveSyncPath(String bookId) {
		return getFolderPath(bookId) + File.separator + AppConstants.saveSyncFileName;
	}

	public String getSubPath(String isbn) {
		return container("content") + File.separator + isbn;
	}

	public String getEpubFilePath(String isbn) {
		return getSubPath(isbn) + File.separator + isbn + ".epub";
	}

	public String getDatabasePath(String isbn) {
		return getSubPath(isbn) + File.separator + isbn + Constants.dbExtension;
	}

	/**
	 * A folder under the base that holds one folder per book or ISBN. It is made again when
	 * missing (signing out deletes the base folder), so callers can make the folders in it.
	 */
	private String container(String name) {
		String path = basePath + File.separator + name;
		if (basePath != null) {
			new File(path).mkdirs();
		}
		return path;
	}
}
