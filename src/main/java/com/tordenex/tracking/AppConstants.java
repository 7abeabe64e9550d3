package com.tordenex.tracking;

/**
 * Names of the files kept in each book's folder (see StoragePaths).
 */
public class AppConstants {

	/** The book details answer of the server. */
	public static final String bookDetailFileName = "bookDetail.json";

	/** The first sync answer of the server, used once by the next sync instead of a request. */
	public static final String saveSyncFileName = "saveSync.json";
}
