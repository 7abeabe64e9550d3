package com.tordenex.main.config;

/**
 * The server addresses. Everything hangs off one base URL, kept without a trailing "/" (callers
 * append paths such as "/user/login/"). When the Java system property "api.base.url" is set, it
 * replaces every base URL given to setBaseUrl, so a run or a test can point the app at a local
 * server.
 *
 * <pre>
 * Paths under the base ({b} book id, {g} group id, {u} user id set by setUserId):
 *   POST   /user/login/                   sign in (callers build these four)
 *   POST   /user/register/                sign up
 *   POST   /user/password/recover         ask for a password reset
 *   POST   /user/password/reset           reset the password
 *   POST   /user/logout                   getLogoutUrl()
 *   POST   /users/{u}/bookshelf           bookshelfUrl()
 *   GET    /users/{u}/plans/{planId}      planUrl() + planId
 *   POST   /users/{u}/redeem              redeemUrl()
 *   POST   /users/{u}/library/return      returnToLibraryUrl()
 *   POST   /users/{u}/books/{b}/lastread  lastReadUrl(b)
 *   GET    /books/{b}/details             bookDetailsUrl(b)
 *   POST   /books/{b}/sync                bookSyncUrl(b)
 *   POST   /books/{b}/annotations/media   annotationMediaUrl(b): an annotation's media file
 *   POST   /books/{b}/quiz                getQuizSubmitUrl(b)
 *   GET    /books/{b}/groups?groups=...   bookGroupsUrl(b): the book's groups
 *   POST   /books/{b}/groups              bookGroupUrl(b): create a group
 *   POST   /books/{b}/groups/join/{code}  groupJoinUrl(b, code)
 *   POST   /books/{b}/groups/{g}/exit     groupExitUrl(b, g)
 *   POST   /books/{b}/groups/{g}/invites  groupInviteUrl(b, g)
 *   POST   /books/{b}/invites/{inviteId}  inviteAcceptUrl(b, inviteId): accept or decline
 *   GET    /invites/{code}                inviteUrl(code)
 *   GET, PUT, DELETE  /groups/{g}         groupUrl(g): read, edit, delete a group
 *   any    /ajax/{path}                   serviceUrl + path (the reader page's requests)
 *   any    /quiz{path}                    quizServiceUrl + path (its quiz requests)
 *   POST   /lrs/public/data/xAPI/statements  getBaseUrl() + path (callers build it)
 * </pre>
 */
public class ApiUrls {

	public static String baseUrl;

	/** Base of the reader page's requests; the page's path follows it. */
	public static String serviceUrl;

	/** Base of the reader page's quiz requests; the text after "QuizService" follows it. */
	public static String quizServiceUrl;

	/** When true a sync body is sent as {"syncData": "&lt;the request as a string&gt;"}. */
	public static boolean wrapSyncData = false;

	/** Told to the reader page: whether the service is the .NET one. */
	public static boolean useDotNetService = false;

	private static String userId = "";

	static {
		setBaseUrl("https://reader.service.example/ops/");
	}

	public static void setBaseUrl(String url) {
		String override = System.getProperty("api.base.url");
		if (override != null && !override.equals("")) {
			url = override;
		}
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		baseUrl = url;
		serviceUrl = url + "/ajax/";
		quizServiceUrl = url + "/quiz";
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void setUserId(String id) {
		userId = id;
	}

	private static String userUrl() {
		return baseUrl + "/users/" + userId;
	}

	private static String bookUrl(String bookId) {
		return baseUrl + "/books/" + bookId;
	}

	public static String getLogoutUrl() {
		return baseUrl + "/user/logout";
	}

	public static String bookshelfUrl() {
		return userUrl() + "/bookshelf";
	}

	/** Ends in "/": the caller appends the plan id. */
	public static String planUrl() {
		return userUrl() + "/plans/";
	}

	public static String redeemUrl() {
		return userUrl() + "/redeem";
	}

	public static String returnToLibraryUrl() {
		return userUrl() + "/library/return";
	}

	public static String lastReadUrl(String bookId) {
		return userUrl() + "/books/" + bookId + "/lastread";
	}

	public static String bookDetailsUrl(String bookId) {
		return bookUrl(bookId) + "/details";
	}

	public static String bookSyncUrl(String bookId) {
		return bookUrl(bookId) + "/sync";
	}

	/** Takes one annotation file (multipart: filename, annotationId, fileId). */
	public static String annotationMediaUrl(String bookId) {
		return bookUrl(bookId) + "/annotations/media";
	}

	public static String getQuizSubmitUrl(String bookId) {
		return bookUrl(bookId) + "/quiz";
	}

	public static String bookGroupsUrl(String bookId) {
		return bookUrl(bookId) + "/groups";
	}

	public static String bookGroupUrl(String bookId) {
		return bookUrl(bookId) + "/groups";
	}

	public static String groupJoinUrl(String bookId, String code) {
		return bookUrl(bookId) + "/groups/join/" + code;
	}

	public static String groupExitUrl(String bookId, String groupId) {
		return bookUrl(bookId) + "/groups/" + groupId + "/exit";
	}

	public static String groupInviteUrl(String bookId, String groupId) {
		return bookUrl(bookId) + "/groups/" + groupId + "/invites";
	}

	public static String inviteAcceptUrl(String bookId, String inviteId) {
		return bookUrl(bookId) + "/invites/" + inviteId;
	}

	public static String inviteUrl(String code) {
		return baseUrl + "/invites/" + code;
	}

	public static String groupUrl(String groupId) {
		return baseUrl + "/groups/" + groupId;
	}
}
