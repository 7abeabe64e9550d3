package com.tordenex.tracking;

/**
 * JSON keys of a stored download, written by OpenPageDatabase and read by DownloadService.
 */
public class DownloadKeys {

	public static final String bookIdKey = "bookId";

	public static final String downloadIdKey = "downloadId";

	public static final String bookDetailDownloadKey = "bookDetailDownloadId";

	public static final String saveSyncDownloadKey = "saveSyncDownloadId";

	public static final String searchDownloadKey = "searchDownloadId";

	public static final String isbnKey = "isbn";

	public static final String bookTitleKey = "bookTitle";

	public static final String bookCoverKey = "cover";
}
