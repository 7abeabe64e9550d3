package com.tordenex.tracking;

/**
 * Keys, file suffixes and fixed values shared by the app.
 */
public class Constants {

	/** Suffix of the cover images (bookId + suffix) and of the user image. */
	public static final String pngExtension = ".png";

	/** The same suffix, as DownloadService names it. */
	public static final String PNG_EXT = pngExtension;

	/** Suffix of the voice annotation recordings (MPEG-4/AAC). */
	public static final String mp4Extension = ".mp4";

	/** Suffix of the search database; its URL is the EPUB URL with ".epub" replaced by this. */
	public static final String dbExtension = ".db";

	/** Membership key: the mobile DRM flag (the same name as the database column). */
	public static final String drmMobileKey = "drmMobileEnabled";

	/** Membership key: how many books may be borrowed (the same name as the database column). */
	public static final String maxBorrowsKey = "maxBooksAllowed";

	/** Book key holding the book's type code. */
	public static final String pagesKey = "typeCode";

	/** Server answer key that tells whether the request succeeded. */
	public static final String successKey = "success";

	/** HTTP header naming the referring page. */
	public static final String refererHeader = "Referer";

	/** Bookshelf view modes (R.string.defaultBookshelfView holds one of them). gridViewMode is
	 * also the intent extra that tells the help overlay whether the grid view is shown. */
	public static final String gridViewMode = "grid";

	public static final String listViewMode = "list";

	/** Borrow limit used when the library membership sets none (-1). */
	public static final int defaultLimit = 10;

	/** Read status of a book that has been opened. */
	public static final Integer valueOne = Integer.valueOf(1);

	/**
	 * Key with which the server XOR-encodes each book's key (AppUtils.decodeXorBase64). The
	 * server uses the same bytes.
	 */
	public static final byte[] keyBytes = new byte[] { 54, 126, 117, 108, 79, 63, 79, 52, 97, 94, 79,
			122, 72, 45, 112, 54 };

	/**
	 * Names of the string resources labelling the asset popup, in the order download all,
	 * remove all, cancel all (EnrichmentFragment maps positions 0, 1, 2 to those actions).
	 */
	public static final String[] downloadActions = new String[] { "BOOKSHELF_DOWNLOAD",
			"BOOKSHELF_REMOVE", "BOOKSHELF_CANCEL_DOWNLOAD" };

	/** Deep link and JSON keys. */
	public static final String bookIsbnKey = "bookIsbn";

	public static final String bookKey = "bookId";

	public static final String positionKey = "position";

	/** Key of the reader widget's init data holding the server configuration. */
	public static final String configKey = "config";

	/** Bundle key of the feeds filter state. */
	public static final String feedsModelKey = "feedsModel";

	/** Intent extra holding the user's role. */
	public static final String roleIdKey = "roleId";

	/** Annotation link keys. */
	public static final String isLinkKey = "isLink";

	public static final String isPageLinkKey = "isPageLink";

	/** Keys exchanged with the reader page. */
	public static final String isWeblinkKey = "isWebLink";

	public static final String isLinkFromMergeMenuKey = "isLinkFromMergeMenu";

	/** Annotation action that jumps to the annotation, handled like "edit". */
	public static final String jumpToAnnotationKey = "jumpToAnnotation";

	/** Widget type that opens in a web view screen. */
	public static final String sarasKey = "webview";

	/** Version the reader page must report to be accepted. */
	public static final String appVersion = "1.0.178.1";

	/** Fixed pages. */
	public static final String aboutUsUrl = "https://reader.example/about";

	public static final String userGuideUrl = "https://reader.example/guide";

	public static final String feedbackUrl = "https://reader.example/feedback";

	public static final String googleUrl = "https://reader.example/report";

	public static final String wikipediaUrl = "https://reader.example/report/xapi";
}
