package com.tordenex.tracking;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Builds the download notifications, on the channel "channelId" that OpenPageApplication
 * creates.
 */
public class NotificationHelper {

	private static final String CHANNEL_ID = "channelId";

	private final Context context;

	public NotificationHelper(Context context) {
		this.context = context;
	}

	/**
	 * A notification for one book showing its cover and title; the caller adds the text,
	 * progress and actions. Notifications are ordered by the book id.
	 */
	@SuppressWarnings("deprecation")
	public Notification.Builder buildNotification(String id, Bitmap cover, String title) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setSortKey(id)
				.setOnlyAlertOnce(true);
		if (cover != null) {
			builder.setLargeIcon(cover);
		}
		return builder;
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
