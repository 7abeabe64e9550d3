/*
 * Interface for reader messaging and navigation: posting JSON messages, applying settings and
 * night mode, moving between pages, and finishing.
 */
package com.tordenex.reader;

import org.a.a.a.b.d;
import org.json.JSONObject;

public interface ReaderBridge extends d {

    void postMessage(String event, JSONObject data, String data2);

    void applySettings(JSONObject settings);

    void setNightMode(boolean nightMode);

    void showContents();

    void navigateTo(String href);

    void goBack();

    void showMessage(String message);

    String getPageId();

    void finish();
}
