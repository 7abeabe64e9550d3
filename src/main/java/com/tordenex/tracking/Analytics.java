package com.tordenex.tracking;

import android.content.res.Configuration;

import com.google.android.gms.analytics.HitBuilders;
import com.tordenex.main.OpenPageApplication;

/**
 * Sends events to Google Analytics through the application's tracker. Every event carries the
 * user id and the screen orientation.
 */
public class Analytics {

	/** The user named in the events (email, user name or "undefined"). */
	public static String userId;

	private static int screenOrientation = Configuration.ORIENTATION_UNDEFINED;

	public static void setScreenOrientation(int orientation) {
		screenOrientation = orientation;
	}

	public static void trackEvent(OpenPageApplication app, String category, String action) {
		send(app, new HitBuilders.EventBuilder().setCategory(category).setAction(action));
	}

	public static void trackEventDetailed(OpenPageApplication app, String category,
			String action, String label) {
		send(app, new HitBuilders.EventBuilder().setCategory(category).setAction(action)
				.setLabel(label));
	}

	/**
	 * An event with a value (e.g. a time) about a book.
	 */
	public static void trackTimedEvent(OpenPageApplication app, String category, String action,
			String label, long value, String bookId) {
		send(app, new HitBuilders.EventBuilder().setCategory(category).setAction(action)
				.setLabel(label).setValue(value).setCustomDimension(3, bookId));
	}

	private static void send(OpenPageApplication app, HitBuilders.EventBuilder event) {
		if (userId != null) {
			event.set("&uid", userId);
		}
		event.setCustomDimension(2, orientationName());
		app.getAnalyticsTracker().send(event.build());
	}

	private static String orientationName() {
		switch (screenOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			return "portrait";
		case Configuration.ORIENTATION_LANDSCAPE:
			return "landscape";
		default:
			return "undefined";
		}
	}
}
