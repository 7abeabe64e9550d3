/*
 * Declares the reader operations and queries that ReaderBridge calls when JavaScript asks for data
 * or actions: navigation, toolbar, loader, dialog and message display, theme and layout changes,
 * settings, search, selection and connectivity state.
 */
package com.tordenex.reader.bridge;

import org.a.a.a.b.d;
import org.json.JSONObject;

public interface ReaderMediator extends d {

    void setTextSize(String textSize);

    void nextPage();

    boolean hasSelection(JSONObject params);

    void setTheme(String theme);

    void setReadingMode(String readingMode);

    void showChapterList(JSONObject params);

    void logEvent(String key, String params);

    void setStatusMessage(String statusMessage);

    void setPageLayout(JSONObject params);

    void setToolbarVisibility(Boolean visible);

    void showDialog(JSONObject params);

    void showMessage(String message);

    void navigateToSection(JSONObject section);

    void openSearch(JSONObject query);

    void applyNoteStyle(JSONObject params);

    void showLoader();

    void hideLoader();

    void hideAnnotationMenu();

    void sendActionData(int eventId, JSONObject params);

    void refreshPage();

    Boolean isConnected();

    /**
     * ReaderBridge treats a null result as no settings yet, and only then applies the font size
     * from updateData tag 27.
     */
    JSONObject getSettings();

    Boolean isPageBookmarked();

    String getCurrentPageTitle();

    String getCurrentPageNumber();

    String getBaseUrl();

    String getSelectedText();

    String getSearchResults();

    String getNotes();

    /**
     * ReaderBridge sends the inverse of this value to JavaScript for getData tag 25.
     */
    Boolean isLandscape();

    void hideToolbar();

    void updateSettings(JSONObject settings);

    void setPreference(String key, int value);

    void openLink(String url, JSONObject properties);
}
