package com.tordenex.webview;

/**
 * The native side that NativeBridge answers a web page's requests from: the page's actions, the
 * network state and the name of the bridge.
 */
public interface WebBridge {

	/** A page action (performAction 1004, exec 7002) with its JSON payload. */
	void onWebAction(String jsonData);

	/** Whether the device has a network connection (getData 101, exec 7004). */
	boolean isNetworkReachable();

	/** The bridge type the page asks for (exec 7006). */
	String getBridgeType();
}
