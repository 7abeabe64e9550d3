/*
 * Classifies the active network as Wi-Fi, mobile, or none, and turns that class into a localized
 * status string from string resources. The type codes are this class's own values, not
 * ConnectivityManager's.
 */
package com.taldatra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ascendlearning.ati.opereader.R;

public class NetworkUtil {

	/**
	 * These are public and not final, so any code can reassign them, and the comparisons in
	 * getNetworkMessage follow the current values.
	 */
	public static int TYPE_WIFI = 1;
	public static int TYPE_MOBILE = 2;
	public static int TYPE_NONE = 0;

	/**
	 * Detects the type of network being used by the application
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active; that case, like any network
		// type other than Wi-Fi or mobile, gives TYPE_NONE.
		if (networkInfo != null) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return TYPE_WIFI;
			}

			else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return TYPE_MOBILE;
			}
		}
		return TYPE_NONE;

	}
	/**
	 * Returns a message describing the current network state.
	 */
	public static String getNetworkMessage(Context context)
	{
		int nwType = NetworkUtil.getNetworkType(context);
		// Stays null only if the type matches none of the three current constant values.
		String errMsg = null;
		if (nwType == NetworkUtil.TYPE_WIFI) {
			errMsg = context
					.getString(R.string.COMMON_WIFI_ENABLED);
		} else if (nwType == NetworkUtil.TYPE_MOBILE) {
			errMsg = context
					.getString(R.string.COMMON_MOBILE_DATA_ENABLED);
		} else if (nwType == NetworkUtil.TYPE_NONE) {
			errMsg = context
					.getString(R.string.COMMON_NOT_CONNECTED_TO_INTERNET);
		}	
		return errMsg;
	}
}
