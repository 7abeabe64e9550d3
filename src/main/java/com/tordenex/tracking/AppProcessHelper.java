package com.tordenex.tracking;

import java.util.List;

import android.app.ActivityManager;
import android.content.Context;
import android.os.ResultReceiver;

/**
 * Joins the app and DownloadService, which talk through two ResultReceivers: downloadReceiver
 * is the app's (the service reports progress to it), uploadReceiver the service's (the app asks
 * it to cancel downloads).
 */
public class AppProcessHelper {

	private static AppProcessHelper instance;

	public ResultReceiver downloadReceiver;

	public ResultReceiver uploadReceiver;

	private AppProcessHelper() {
	}

	public static synchronized AppProcessHelper getInstance() {
		if (instance == null) {
			instance = new AppProcessHelper();
		}
		return instance;
	}

	/**
	 * True when the app's process is in the foreground or visible to the user.
	 */
	public boolean isAppRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)
					&& process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the app side's receiver, once the app is gone.
	 */
	public void releaseResources() {
		downloadReceiver = null;
	}

	/**
	 * True when the service of the given class name is running in this app.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager
				.getRunningServices(Integer.MAX_VALUE);
		if (services == null) {
			return false;
		}
		for (ActivityManager.RunningServiceInfo service : services) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
