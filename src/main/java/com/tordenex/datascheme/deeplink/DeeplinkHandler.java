package com.tordenex.datascheme.deeplink;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.datascheme.mediator.DataSchemeMediator;
import com.tordenex.tracking.Constants;

import org.a.a.a.b.e;
import org.json.JSONException;
import org.json.JSONObject;

public class DeeplinkHandler extends org.a.a.a.c.a.a_2 implements org.a.a.a.b.a_2 {

	private boolean fromDeeplink = false;
	@SuppressWarnings("unused")
	private String logTag = "Deeplinking";
	private AppUtils deviceIdProvider;
	
	@Override
	public void a(e notification) {

		Object requestObject = notification.b();
		DeeplinkingActivity activity = (DeeplinkingActivity) requestObject;
		Uri uri = activity.getIntent().getData();
		fromDeeplink = activity.isLaunchedFromLink(); 
		String deepLinkUrl = uri != null ? uri.toString() : null;
		deviceIdProvider = AppUtils.getInstance();
		dispatchToMediator(activity, buildParams(activity, deepLinkUrl));
	}

	protected JSONObject buildParams(final Activity activity, final String uri) {

		JSONObject jsonObj = null;

		if (this.isValidUri(uri)) {
			jsonObj = parseUri(uri);
			String deviceId = deviceIdProvider.getAndroidId(activity);
			boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);

			try {
				jsonObj.put("deviceId", deviceId);
				jsonObj.put("tablet", isTablet);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {
			//Show invalid operation toast unless launched from the recent tasks history
			if (!fromDeeplink) {
				showInvalidOperationMessage(activity);
			}
		}

		return jsonObj;
	}

	/**
	 * Show invalid operation message
	 * @param activity
	 */
	protected void showInvalidOperationMessage(final Activity activity) {
		String errorMsg = activity.getResources().getString(R.string.DEEPLINKING_INVALID_OPERATION_MSG);
		if (errorMsg != null) {
			AppUtils.showToast(activity, errorMsg, Toast.LENGTH_LONG);
		}
	}

	protected void dispatchToMediator(final DeeplinkingActivity activity,
			JSONObject jsonObj) {

		org.a.a.a.c.b.a_2 PF = V();
		DataSchemeMediator deeplinkProxy = null;

		if (PF.i("DataSchemeMediator")) {
			deeplinkProxy = (DataSchemeMediator) PF.j("DataSchemeMediator");
			deeplinkProxy.setDeeplinkData(activity, jsonObj);
			deeplinkProxy.checkDataScheme();
		} else {
			deeplinkProxy = new DataSchemeMediator(activity, jsonObj);
			PF.a(deeplinkProxy);
		}
	}

	/**
	 * Validate URI string.
	 * 
	 * @param uri
	 * @return
	 */
	protected boolean isValidUri(String uri) {
		return (uri != null && !uri.equals(""));
	}

	/**
	 * Parses a deep link URI into a JSON object, using the fragment form
	 * when the URI contains "?#" and the query form otherwise.
	 * 
	 * @param uri
	 * @return
	 */
	protected JSONObject parseUri(String uri) {
		if (uri.contains("?#")) {
			return parseHashPath(uri);
		} else {
			return parseQueryUri(uri);
		}
	}

	/**
	 * Parses a uri having a fragment: the first path segment of the fragment is
	 * the screen name, the following segments are key/value pairs.
	 * 
	 * @param uri
	 */
	protected JSONObject parseHashPath(String uri) {

		JSONObject jsonObj = null;

		/**
		 * Get basic screen information out of the uri.
		 */
		String hash = uri.substring(uri.indexOf("#") + 1);
		String[] pathSegments = hash.split("/");

		jsonObj = new JSONObject();
		int count = pathSegments.length;
		String key = "";
		String value = "";
		try {
			if (count >= 1) {
				key = "screenName";
				jsonObj.put(key, pathSegments[0]);
			}
			for (int i = 1; i < count; i++) {
				if (i % 2 != 0) {
					key = pathSegments[i];
					value = "";
				} else {
					value = pathSegments[i];
					jsonObj.put(key, value);
					key = "";
					value = "";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	/**
	 * Parses the query parameters of the uri into a JSON object.
	 * 
	 * @param uri
	 * @return
	 */
	protected JSONObject parseQueryUri(String uri) {

		// get key-value pairs for query params
		String queryParams = uri.substring(uri.indexOf("?") + 1);
		String[] kvPairs = queryParams.split("&");

		// get screen name
		JSONObject jsonObj = inferScreenName(queryParams);

		//map params as proerties of JSONObject
		try {
			for (int i = 0; i < kvPairs.length; i++) {

				String[] pair = kvPairs[i].split("=", 2);
				String value = "";
				if (pair.length > 1) {
					value = pair[1];
				}

				jsonObj.put(pair[0], value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObj;
	}

	@Override
	public void a(String pageName) {
		this.f_2 = pageName;
	}

	protected JSONObject inferScreenName(String queryParams) {
		String screenName = "";
		JSONObject jsonObj = new JSONObject();

		// book
		if (queryParams.contains(Constants.bookIsbnKey) || queryParams.contains("bookId") || queryParams.contains("isbn")) {
			screenName = "book";
		}
		// regenerate
		else if (queryParams.contains("recoveryCode")) {
			screenName = "regenerate";
		}
		// registration
		else if (queryParams.contains("activateSuccess")) {
			screenName = "registration";
		}
		// else bookshelf
		else {
			screenName = "bookshelf";
		}

		try {
			jsonObj.put("screenName", screenName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

}
