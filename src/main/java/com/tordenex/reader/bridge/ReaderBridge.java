/*
 * Connects a WebView's JavaScript to native reader code in both directions. Native callers use the
 * public methods, most of which pass a key and a string payload to notifyJSObservers. That method
 * escapes the payload and loads a javascript: URL on the UI thread of the Activity obtained from
 * the reader mediator. JavaScript calls the @JavascriptInterface methods getData, updateData,
 * performAction and updateProperties with integer tags, which pick the mediator method to run or
 * the cached field to return. Both mediators must be attached through addMediator and
 * addAnnotationsMediator first, since notifications and most tag cases dereference them.
 */
package com.tordenex.reader.bridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.taldatra.util.AppUtils;
import com.tordenex.main.AppState;
import com.tordenex.tracking.Constants;

import org.a.a.a.b.d;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class to add methods which you want to call from JavaScript to native
 * (e.g Java, Objective-C
 * or Swift) Code.
 *
 */
public class ReaderBridge {

    // OBJECTS
    private static ReaderBridge instance = null;
    /**
     * Target of the javascript: URLs built by notifyJSObservers and sendResponse; only the
     * constructor sets it.
     */
    private WebView webView = null;

    /**
     * Set by addMediator. Besides handling dispatched tags, it supplies the Activity whose UI
     * thread runs every JavaScript call, so it must be set before any notification is sent.
     */
    private ReaderMediator readerMediator;
    /**
     * Set by addAnnotationsMediator; receives the annotation tags from getData, updateData and
     * performAction.
     */
    private AnnotationMediator annotationsMediator;

    // PRIVATE/PROTECTED
    private String userInfo = null;
    /**
     * This field and the ones below it are stored by their setters and handed to JavaScript
     * unchanged; each stays null until set, and getData then returns null for its tag.
     */
    private String bookDetails = null;
    private String bookId = null;
    /**
     * JSON text holding spineId and anchor, built by setSpineData and returned by getData tag 7.
     */
    private String spineData = null;
    /**
     * Appended directly to the mediator's base URL for getData tag 13.
     */
    private String bookFolderPath = null;
    // PRIVATE/PROTECTED

    // CONSTRUCTORS
    public ReaderBridge(WebView view) {
        webView = view;
    }

    public static ReaderBridge getInstance() {
        // Returns null until createInstance runs, and again after destroy.
        return instance;
    }

    public static void createInstance(WebView view) {
        // Later calls keep the first bridge and ignore their WebView until destroy clears the
        // instance.
        if (instance == null) {
            instance = new ReaderBridge(view);
        }
    }
    // CONSTRUCTORS

    // METHODS
    public void swipeLeft() {
        // Events without data pass an empty string, so JavaScript receives '' as the payload.
        notifyJSObservers("swipeLeft", "");
    }

    public void swipeRight() {
        notifyJSObservers("swipeRight", "");
    }

    public void windowResized() {
        notifyJSObservers("windowResized", "");
    }

    public void setBookId(String id) {
        bookId = id;
    }

    public void setBookFolderPath(String id) {
        bookFolderPath = id;
    }

    public void setSpacerHeight(String height) {
        notifyJSObservers("setSpacerHeight", height);
    }

    public void togglePageLayout(String isSingle) {
        // The JavaScript key is switchPageLayout, not the method name, and isSingle is forwarded
        // as given.
        notifyJSObservers("switchPageLayout", isSingle);
    }

    public void handleLongTap() {
        notifyJSObservers("longTap", "");
    }

    public void jumpToPage(String href) {
        notifyJSObservers("jumpToPage", href);
    }

    public void navigateToTopic(String hrefString, boolean isDigest) {
        // The payload is JSON with href and a boolean under Constants.isLinkFromMergeMenuKey; if a
        // put fails, the error is only printed and the partial object is still sent.
        JSONObject params = new JSONObject();
        try {
            params.put("href", hrefString);
            params.put(Constants.isLinkFromMergeMenuKey, isDigest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyJSObservers("navigateToTopic", params.toString());
    }

    public void moveToAnnotation(String annId) {
        notifyJSObservers("moveToAnnotationNative", annId);
    }

    public void moveToBookmark(String annId) {
        notifyJSObservers("moveToBookmarkNative", annId);
    }

    public void handleBackPress() {
        notifyJSObservers("backPressed", "");
    }

    public void setSpineData(String href, String spineId) {
        // A null href leaves the previous spineData in place.
        if (href != null) {
            // The anchor is the segment after the first '#'. For example, href chapter3.html#sec2
            // with spineId s5 stores {"spineId":"s5","anchor":"sec2"}. Without '#' the anchor
            // stays null, and org.json's put with a null value removes the key, so only spineId is
            // stored.
            String[] hrefArray = href.split("#");
            String anchor = null;
            if (hrefArray.length > 1) {
                anchor = hrefArray[1];
            }

            JSONObject spineObj = new JSONObject();
            try {
                spineObj.put("spineId", spineId);

                spineObj.put("anchor", anchor);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            spineData = spineObj.toString();
        }
    }

    public void applySettings(String settings) {
        notifyJSObservers("applySettings", settings);
    }

    public void processAnnotation(String NID, JSONObject digestObj, String type) {
        JSONObject params = new JSONObject();
        try {
            // NID is stored under the key type, and the type argument under action.
            params.put("type", NID);
            params.put("action", type);
            // The data key is present even with no digest object, holding an empty string until
            // the object replaces it.
            params.put("data", "");
            if (digestObj != null) {
                params.put("data", digestObj);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        notifyJSObservers("processAnnotation", params.toString());
    }

    public void removeSelection() {
        // escapeJavaScript returns null for null input, and string concatenation then sends the
        // text 'null' to JavaScript.
        notifyJSObservers("removeSelection", null);
    }

    public void syncData(String userId) {
        notifyJSObservers("syncData", userId);
    }

    public void syncDataFailed() {
        notifyJSObservers("syncDataFailed", "");
    }

    public void setUserInfo(String data) {
        userInfo = data;
    }

    public void renderBookmark() {
        notifyJSObservers("renderBookmark", "");
    }

    public void sendSyncData(String response) {
        try {
            // The response is parsed and re-serialised, so invalid JSON is only printed and
            // nothing is sent. Valid JSON goes to handleResponseFromNative with response id 8.
            JSONObject responseObj = new JSONObject(response);
            sendResponse(responseObj.toString(), 8);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    public void setBookDetails(String book) {
        bookDetails = book;
    }

    @JavascriptInterface
    public String getBookDetails() {
        return bookDetails;
    }

    @JavascriptInterface
    public String getUserInfo() {
        return userInfo;
    }

    @JavascriptInterface
    public void showLog(String string) {
        Log.d("JSLogs", string);
    }

    @JavascriptInterface
    public void log(final String string) {
        Log.d("JSLogs", string);
    }

    public void removeAnnotationMenu() {
        // Same mediator call that performAction tag 100's neighbour, tag 102, makes when
        // JavaScript asks.
        readerMediator.hideAnnotationMenu();
    }

    public void openBook() {
    }

    private void saveAnnotation(JSONObject params) {
        // Reached from performAction tag 100; the object is null when JavaScript sent an empty
        // string.
        annotationsMediator.saveAnnotation(params);
    }

    public void navigateFromSearch(String str) {
        notifyJSObservers("moveToSearchNative", str);
    }

    public void updateSearchTerm(String filterStr) {
        // Both calls queue through runOnUiThread from the same thread, so JavaScript receives
        // clearSearch before the new term.
        notifyJSObservers("clearSearch", "");
        notifyJSObservers("setSearchTerm", filterStr);
    }

    @JavascriptInterface
    public String getData(int tag, String params) throws JSONException {
        // Tags with no case return this empty string. params must not be null, because equals is
        // called on it.
        String dataToReturn = "";
        // parsed only so that malformed input raises a JSONException
        if (!params.equals("")) {
            new JSONObject(params);
        }
        switch (tag) {
            case 0:
                dataToReturn = bookId;
                break;

            case 1:
                dataToReturn = userInfo;
                break;

            case 2:
                dataToReturn = bookDetails;
                break;

            // Get File Url
            case 13:
                dataToReturn = readerMediator.getBaseUrl() + bookFolderPath;
                break;

            case 19:
                dataToReturn = readerMediator.getNotes();
                break;

            case 18:
                dataToReturn = "";
                break;

            case 22:
                dataToReturn = readerMediator.getCurrentPageNumber();
                break;

            case 7:
                dataToReturn = spineData;
                break;

            case 24:
                dataToReturn = readerMediator.getSearchResults();
                break;

            case 25:
                // True when the mediator reports not landscape; unboxing throws
                // NullPointerException if isLandscape returns null.
                Boolean pagesLive = !readerMediator.isLandscape();
                dataToReturn = Boolean.toString(pagesLive);
                break;

            case 15:
                dataToReturn = readerMediator.getCurrentPageTitle();
                Log.d("JSLog", "dataToReturn ----   " + dataToReturn);
                break;

            case 16:
                dataToReturn = readerMediator.getSelectedText();
                break;

            case 26:
                JSONObject obj = new JSONObject();
                // The isSample key is filled from AppState.isSyncing, giving for example
                // {"isSample":false}.
                Boolean isSample = AppState.isSyncing;
                obj.put("isSample", isSample);
                dataToReturn = obj.toString();
                break;

            case 14:
                dataToReturn = Boolean.toString(AppUtils.getInstance().isLegacyDevice());
                break;

            case 12:
                dataToReturn = Boolean.toString(readerMediator.isPageBookmarked());
                break;

            case 8:
                // Starts an annotation sync and returns the empty string. sendSyncData uses the
                // same number 8 as its response id toward handleResponseFromNative.
                annotationsMediator.syncAnnotations();
                break;

            case 23:
                Boolean status = readerMediator.isConnected();
                JSONObject statusObj = new JSONObject();
                // org.json's put removes the key when the Boolean is null, which yields {} instead
                // of a status.
                statusObj.put("status", status);
                dataToReturn = statusObj.toString();
                break;
        }
        return dataToReturn;
    }

    public void sendNetworkStatusChange(Boolean status) {
        JSONObject paramsObject = new JSONObject();
        try {
            // Same {"status":...} shape that getData tag 23 returns.
            paramsObject.put("status", status);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        notifyJSObservers("connectionChange", paramsObject.toString());
    }

    /*
     * Function to update element data. The format decides whether the data is passed on as plain text or as
     * parsed JSON; the tag selects the element.
     */
    @JavascriptInterface
    public void updateData(int tag, int format, String params) {
        // Empty input, or a parse failure that is only printed, leaves paramsDict null for the
        // JSON formats below.
        JSONObject paramsDict = null;
        if (!params.equals("")) {
            try {
                paramsDict = new JSONObject(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The format picks the handler, and only the handler looks at the tag; format 111 ignores
        // the tag and passes the raw string.
        switch (format) {
            case 111:
                readerMediator.setStatusMessage(params);
                break;

            case 122:
                updateTextData(tag, params);
                break;

            case 104:
                updateJsonData(tag, paramsDict);
                break;

            case 105:
                updateExportData(tag, paramsDict);
                break;

            default:
                break;
        }
    }

    private void updateTextData(int tag, String params) {
        if (tag == 3) {
            // Under this text format, tag 3 loads annotations from the raw string; the JSON
            // format's tag 3 calls updateAnnotations instead.
            annotationsMediator.loadAnnotations(params);
        } else if (tag == 17) {
            readerMediator.setTextSize(params);
        } else if (tag == 27 && !params.equals("")) {
            try {
                JSONObject fontObj = new JSONObject(params);
                JSONObject settings = new JSONObject();
                settings.put("fontSize", Integer.parseInt(fontObj.optString("bodyFontSize")));
                // the font size is only applied when no settings exist yet
                if (readerMediator.getSettings() == null) {
                    readerMediator.updateSettings(settings);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    private void updateJsonData(int tag, JSONObject paramsDict) {
        // Cases other than 11 and 28 call toString on paramsDict, so they need non-empty valid
        // JSON; cases 11 and 28 hand the object, possibly null, to the mediator.
        switch (tag) {
            case 3:
                annotationsMediator.updateAnnotations(paramsDict.toString());
                break;

            case 4:
                annotationsMediator.setAnnotationFilter(paramsDict.toString());
                break;

            case 11:
                readerMediator.updateSettings(paramsDict);
                break;

            case 20:
                // Tags 20 and 21 share logEvent and differ only in the key passed: analytics or
                // quiz.
                readerMediator.logEvent("analytics", paramsDict.toString());
                break;

            case 21:
                readerMediator.logEvent("quiz", paramsDict.toString());
                break;

            case 28: {
                // The boolean from hasSelection is discarded.
                readerMediator.hasSelection(paramsDict);
                Log.d("GAData", "Parameters:" + paramsDict);
                break;
            }

            default:
                break;
        }
    }

    private void updateExportData(int tag, JSONObject paramsDict) {
        // Only tag 4 is handled here; under format 104 the same tag sets the annotation filter
        // instead of exporting.
        if (tag == 4) {
            annotationsMediator.exportAnnotations(paramsDict.toString());
        }
    }

    /*
     * Function to perform actions based on keys and parameters
     */
    @JavascriptInterface
    public void performAction(int tag, String params, int format) throws JSONException {
        // Unlike updateData, malformed params throw JSONException out of this method, while empty
        // params leave parameterObject null for the cases below.
        JSONObject parameterObject = null;
        if (!params.equals("")) {
            parameterObject = new JSONObject(params);
        }

        switch (tag) {
            case 100:
                saveAnnotation(parameterObject);
                break;

            case 102:
                readerMediator.hideAnnotationMenu();
                break;

            case 103:
                // getString throws JSONException when message is absent.
                readerMediator.showMessage(parameterObject.getString("message"));
                break;

            case 106:
                // With no params the mediator receives a null visibility. Otherwise getBoolean
                // needs the key and accepts true/false or the strings "true"/"false".
                Boolean visibility = null;
                if (parameterObject != null) {
                    visibility = parameterObject.getBoolean("visibility");
                }
                readerMediator.setToolbarVisibility(visibility);
                break;

            case 107:
                readerMediator.showDialog(parameterObject);
                break;

            case 108:
                readerMediator.hideToolbar();
                break;

            case 110:
                annotationsMediator.showContents();
                break;

            case 112:
                readerMediator.showLoader();
                break;

            case 113:
                readerMediator.hideLoader();
                break;

            case 114:
                readerMediator.nextPage();
                break;

            // Perform Search
            case 115:
                readerMediator.openSearch(parameterObject);
                break;

            case 116:
                annotationsMediator.addAnnotation(parameterObject);
                break;

            case 117:
                annotationsMediator.deleteAnnotation(parameterObject);
                break;

            case 118:
                // Tags 118, 120 and 125 share sendActionData and differ only in the event id
                // passed: 4, 5 or 6.
                readerMediator.sendActionData(4, parameterObject);
                break;

            case 120:
                readerMediator.sendActionData(5, parameterObject);
                break;

            case 123:
                readerMediator.openLink("file://", parameterObject);
                break;

            case 124:
                readerMediator.openLink("html5", parameterObject);
                break;

            case 125:
                readerMediator.sendActionData(6, parameterObject);
                break;

            case 126:
                readerMediator.navigateToSection(parameterObject);
                break;

            case 129:
                annotationsMediator.editAnnotation(parameterObject);
                break;

            case 130:
                annotationsMediator.applySettings(parameterObject);
                break;

            case 131:
                readerMediator.applyNoteStyle(parameterObject);
                break;

            case 132:
                readerMediator.showChapterList(parameterObject);
                break;

            case 133:
                readerMediator.setPageLayout(parameterObject);
                break;

            case 134:
                readerMediator.refreshPage();
                break;

            case 135:
                // Passes the raw string rather than the parsed object, with the format number as
                // the int argument.
                readerMediator.setPreference(params, format);
                break;
        }
    }

    /*
     * Function to manipulate page
     */
    @JavascriptInterface
    public void updateProperties(int tag, String params) throws JSONException {
        // parsed only so that malformed input raises a JSONException
        if (!params.equals("")) {
            new JSONObject(params);
        }

        // Both tags pass the raw string after the validity check; any other tag is checked and
        // then ignored.
        switch (tag) {
            case 6:
                readerMediator.setReadingMode(params);
                break;

            // Update theme
            case 9:
                readerMediator.setTheme(params);
                break;
        }
    }

    /*
     * Function to send data to Javascript's handleResponseFromNative together with the given response id
     */
    private void sendResponse(final String response, final int responseId) {
        // A non-Activity result makes this cast throw ClassCastException. WebView.loadUrl has to
        // run on the UI thread, while JavaScript interface calls arrive on another thread, so the
        // call is posted there.
        Activity activity = (Activity) readerMediator.U();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String parameterString = StringEscapeUtils.escapeJavaScript(response);
                /* Method returns the input string with all the characters that are not allowed in a JavaScript string escaped */
                webView.loadUrl("javascript:handleResponseFromNative('" + responseId + "', '" + parameterString + "');");
            }
        });

    }

    /*
     * Function to notify javascript
     */
    public void notifyJSObservers(final String key, final String data) {
        Activity activity = (Activity) readerMediator.U();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String parameterString = StringEscapeUtils.escapeJavaScript(data);
                /* Method returns the input string with all the characters that are not allowed in a JavaScript string escaped */
                webView.loadUrl("javascript:notifyJSObservers('" + key + "', '" + parameterString + "');");

            }
        });

    }

    public void navigateToBackHistory(String params) {
        // The JavaScript key is navigateBackHistory, which differs from the method name.
        notifyJSObservers("navigateBackHistory", params);
    }
    // METHODS

    public void addMediator(d presenter) {
        // Takes the shared supertype d that ReaderMediator extends and casts it, so a presenter
        // not implementing ReaderMediator fails here with ClassCastException.
        readerMediator = (ReaderMediator) presenter;
    }

    public void addAnnotationsMediator(d m) {
        // Same cast pattern for AnnotationMediator.
        annotationsMediator = (AnnotationMediator) m;
    }

    public void destroy() {
        // Only clears the static reference so that createInstance can build a new bridge; this
        // object's fields are left as they are.
        instance = null;
    }
    // METHODS
}
