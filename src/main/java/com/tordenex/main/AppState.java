package com.tordenex.main;

/**
 * Process-wide state shared by the screens. The field names do not say what they hold; they are
 * kept as the callers use them:
 * <ul>
 * <li>accessToken: the user's role ("2" instructor, "1" student)</li>
 * <li>deviceId: the id of the book that is open</li>
 * <li>lastBookId: the id of the signed-in user</li>
 * <li>isLoggedIn: the open book has a page list</li>
 * <li>isOffline: the open book is fixed-layout</li>
 * <li>isSyncing: the open book is a sample</li>
 * <li>isFirstLaunch: every bookmark is sent in a sync</li>
 * <li>pendingMessage: the spine id of the current reading location</li>
 * </ul>
 */
public class AppState {

	public static String accessToken = "";

	public static String deviceId;

	public static String lastBookId;

	public static boolean isLoggedIn;

	public static boolean isOffline;

	public static Boolean isSyncing = false;

	public static boolean isFirstLaunch;

	public static String pendingMessage;
}
