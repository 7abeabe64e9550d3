/*
 * Runs once per process to set up crash reporting, the Calligraphy default font, orientation
 * tracking for Analytics, first-launch bookkeeping and, on API 26 and up, a notification channel.
 * A Google Analytics tracker is built on the first getAnalyticsTracker call and reused afterwards.
 * Orientation is sent to Analytics again on every configuration change.
 */
package com.tordenex.main;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import com.ascendlearning.ati.opereader.R;
import com.crashlytics.android.Crashlytics;
import com.taldatra.util.AppUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tordenex.tracking.Analytics;

import io.fabric.sdk.android.Fabric;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class OpenPageApplication extends Application
{

	private Tracker analyticsTracker;

	/**
	 * Gets the {@link Tracker} for this {@link Application}, creating it on first use.
	 *
	 * @return tracker
	 */
	public synchronized Tracker getAnalyticsTracker()
	{
		// Synchronized so that two threads asking at once still create only one tracker; custom
		// dimension 1 is then attached to every hit that tracker sends.
		if (analyticsTracker == null)
		{
			/* add tracker */
			Tracker gaTracker = GoogleAnalytics.getInstance(this).
					newTracker("UA-XXXXXXXX-X");

			// set custom dimension 1
			gaTracker.set("&cd1", String.valueOf("atirm"));

			analyticsTracker = gaTracker;
		}
		return analyticsTracker;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		Fabric.with(this, new Crashlytics());

		/** Setting up default font */
		CalligraphyConfig.initDefault(getString(R.string.fontName), R.attr.fontPath);

		Fabric.with(this, new Crashlytics());

		boolean freshLaunch = isFirstLaunch(this);

		Analytics.setScreenOrientation(this.getResources().getConfiguration().orientation);

		// Only on this path is the version saved and the flag turned off, both before the
		// fresh-launch event is sent.
		if (freshLaunch)
		{
			AppUtils appUtils = AppUtils.getInstance();
			appUtils.saveAppVersion(this);
			appUtils.setFirstLaunch(this, false);
			Analytics.trackEvent(this, "Application", "Fresh Launch");
		}

        if (Build.VERSION.SDK_INT >= 26) {
            createNotificationChannel2();
        }
	}

    private void createNotificationChannel2() {
        // Create the NotificationChannel, but only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String name = getString(R.string.op2_channel_name);
            // Low importance with the fixed id "channelId", so notifications posted elsewhere must
            // use that same id. Creating an existing channel again on later launches does not
            // reset changes the user made to it.
            NotificationChannel mChannel = new NotificationChannel("channelId", name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

	private boolean isFirstLaunch(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(
				context.getPackageName(), MODE_PRIVATE);
		// A missing key counts as a first launch, so a new install or cleared app data returns
		// true.
		return preferences.getBoolean("isfirstlaunch", true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Reads the orientation after super has applied the new configuration, so Analytics gets
		// the value after rotation.
		Analytics.setScreenOrientation(this.getResources().getConfiguration().orientation);
	}
}
