package com.taldatra.util;

import android.content.Context;

/**
 * Connectivity checks; each says whether a network is connected, as NetworkUtil reports it.
 */
public class NetworkChangeReceiver {

	public static boolean isConnected(Context context) {
		return NetworkUtil.getNetworkType(context) != NetworkUtil.TYPE_NONE;
	}

	public static Boolean a(Context context) {
		return Boolean.valueOf(isConnected(context));
	}

	public static Boolean isNetworkAvailable(Context context) {
		return Boolean.valueOf(isConnected(context));
	}

	public static boolean isNetworkConnected(Context context) {
		return isConnected(context);
	}
}
