package com.tordenex.jsbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tordenex.tracking.Constants;
import com.tordenex.webview.WebBridge;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeBridge {

	private WebView webView;
	private WebBridge listener;
	private String data;
	private static NativeBridge instance;
	private static Activity activity;

	public NativeBridge(WebView webView) {
		this.webView = webView;
	}

	public static NativeBridge getInstance() {
		return instance;
	}

	public void setListener(WebBridge listener) {
		this.listener = listener;
	}

	public void setData(String data) {
		this.data = data;
	}

	public static void init(WebView webView, Activity acty) {
		if (instance == null) {
			instance = new NativeBridge(webView);
		} else {
			instance.webView = webView;
		}
		activity = acty;
	}

	@JavascriptInterface
	public void performAction(int id, String jsonData) throws JSONException {
		// Rejects malformed JSON payloads
		if (!jsonData.isEmpty()) {
			new JSONObject(jsonData);
		}
		// 1004: forward the payload to the listener
		if (id == 1004) {
			listener.onWebAction(jsonData);
		}
	}

	@JavascriptInterface
	public void showLog(String log) {
		final String temp = log;
		Log.d("JSLogs", temp);

	}

	@JavascriptInterface
	public String getData(int id, String jsonData) throws JSONException {

		Log.d("reader", "getData:" + id);
		String retData = "";
		if (!jsonData.isEmpty()) {
			new JSONObject(jsonData);
		}
		switch (id) {
		case 100: // lesson data
			return data;
		case 101: // network reachability
			Boolean result = listener.isNetworkReachable();
			JSONObject object = new JSONObject();
			object.put("status", result);
			retData = object.toString();
			break;
		case 102: // callback type
			retData = "ReaderMobile";
			break;
		default:
			break;
		}

		return retData;
	}

	/* Sends a response for a native request back to the web layer */
	public void sendResponseToJs(final String response, final int requestId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String script = "";
				if (requestId == 1004) {
					// Set response as base64 encoded string
					byte[] bytes = null;
					try {
						bytes = response.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					script = new String(Base64.encodeBase64(bytes));
				} else {
					script = StringEscapeUtils.escapeJavaScript(response);
				}
				webView.loadUrl("javascript:handleResponseFromNative('" + requestId + "', '" + script + "');");
			}
		});
	}

	@JavascriptInterface
	public void exec(int key, String status, String encodedResponse) throws JSONException {
		String decodedRspnse = decodeFromJs(encodedResponse);
		JSONObject objRspnse = null;
		if (!decodedRspnse.equals("")) {
			objRspnse = new JSONObject(decodedRspnse);
		}
		switch (key) {
		case 7001: // version check
			handleVersion(objRspnse, status);
			break;
		case 7002: // settings
			listener.onWebAction(objRspnse != null ? objRspnse.toString() : decodedRspnse);
			break;
		case 102: // lesson player type
			sendTpCommResponse(status, "ReaderMobile", true);
			break;
		case 7003: // back action
			closeWebview();
			break;
		case 7005: // lesson data
			sendTpCommResponse(status, data, true);
			break;
		case 7004: // network reachability
			Boolean result = listener.isNetworkReachable();
			JSONObject object = new JSONObject();
			object.put("status", result);
			sendTpCommResponse(status, object.toString(), true);
			break;
		case 7006: // bridge type
			sendTpCommResponse(status, listener.getBridgeType(), true);
			break;
		default:
			break;
		}
	}

	/**
	 * Compares the version sent by the web layer with the app version and
	 * reports whether they match.
	 */
	private void handleVersion(JSONObject objRspnse, String status) {
		try{
			if(objRspnse != null && objRspnse.has("version")){
				String web_version = objRspnse.getString("version");
				String client_version = Constants.appVersion;
				if(web_version.equals(client_version))
					sendTpCommResponse(status, objRspnse.toString(), true);
				else
					sendTpCommResponse(status, objRspnse.toString(), false);
			} else {
				sendTpCommResponse(status, objRspnse != null ? objRspnse.toString() : "", false);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}

	@JavascriptInterface
	private void closeWebview() {
		activity.finish();
	}

	/*** Encoding Response before sending it to JS to escape string ***/
	private String encodeForJs(String response) {
		String encodedString = null;
		byte[] bytes = null;
		try {
			bytes = response.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		encodedString = new String(Base64.encodeBase64(bytes));
		return StringEscapeUtils.escapeJavaScript(encodedString);
	}

	/*** Decoding Response to escape string Sent from JS  ***/
	private String decodeFromJs(String response) {
		String decodedString = null;
		byte[] decodeBase64;
		try {
			decodeBase64 = response.getBytes("UTF-8");
			decodedString = new String(Base64.decodeBase64(decodeBase64));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return decodedString;
	}

	/**
	 * Send Response from Native to Web through handleResponseFromTPCommImpl.
	 * @param key Reference to function callback written in js
	 * @param jsonData JSON data
	 * @param status success or error status
	 */
	private void sendTpCommResponse(final String key, String jsonData, boolean status) {
		final String data = encodeForJs(jsonData);
		final String callbackKey = StringEscapeUtils.escapeJavaScript(key);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:handleResponseFromTPCommImpl('" + callbackKey + "', '" + data + "', '" + status
						+ "');");
			}
		});
	}

	public void notifyConnectionChange(Boolean status) {
		JSONObject jsonObj = new JSONObject();
		try{
			jsonObj.put("status", status);
		}catch(JSONException e) {
			e.printStackTrace();
		}
		notifyJsObservers("connectionChange",jsonObj.toString());
	}
	
	
	
	/**
	 * Send Notification method to Web.
	 * @param key Reference for event name
	 * @param jsonData Data object
	 */
	public void notifyJsObservers(final String key, final String jsonData) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String jsondata = StringEscapeUtils.escapeJavaScript(jsonData);
				String eventKey = StringEscapeUtils.escapeJavaScript(key);
				webView.loadUrl("javascript:notifyJSObservers('" + eventKey + "', '" + jsondata + "');");
			}
		});
	}

	/**
	 * Clears the static instance.
	 */
	public void clearInstance() {
		instance = null;
		activity = null;

	}

}
