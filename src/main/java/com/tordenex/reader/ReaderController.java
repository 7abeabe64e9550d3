/*
 * Interface for a controller over a WebView-based reader. A WebView is handed in through
 * attachWebView. The remaining methods cover loading URLs or raw content with a base URL, and
 * running scripts with or without a String result. They also cover paging, scrolling, text
 * selection, saved state, progress, and UI such as the toolbar, menus and toasts. getSettings2
 * returns an EncryptedBookReader.
 */
package com.tordenex.reader;

import android.webkit.WebView;

import com.taldatra.util.EncryptedBookReader;

import org.a.a.a.b.d;
import org.json.JSONObject;

public interface ReaderController extends d {
    void showSettings();

    String getBookTitle();

    void setFontSize(final int newSize);


    void recycle();

    void sendAction(final int type, final String detail);

    void attachWebView(WebView webView);

    void setLoading(final Boolean val);

    void applyConfig(JSONObject event);

    void reload();

    void loadUrl(String script);

    void loadContent(String content, String baseUrl);

    void stop();

    void showToast(String errorStr);

    void resume();

    void evaluateScript(String script);

    String getScriptResult(String script);

    void dismissAll();

    void scrollToTop();

    void scrollToAnchor(String fragment);

    void nextPage();

    void previousPage();

    void toggleToolbar();

    void saveState();

    EncryptedBookReader getSettings2();

    void openMenu();

    String getCurrentUrl();

    void updateProgress();

    boolean isLoaded();

    void restoreState();

    void printPage();

    String getSelectedText2();

    void selectAll();

    void copySelection();

    void showBookmarks();

    void refreshLayout();
}
