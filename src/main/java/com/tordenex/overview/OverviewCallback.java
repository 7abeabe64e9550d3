/*
 * Events the overview screen handles: saved notes, asset actions, reader launch results and
 * disabling the bookmarks tab.
 */
package com.tordenex.overview;

import com.tordenex.main.user.DownloadItem;

import org.json.JSONObject;

public interface OverviewCallback{
	void onNoteSaved(JSONObject noteObject) ;
	void onAssetAction(int actionId,DownloadItem asset);
	void onResultReady(JSONObject message);
	void disableBookmarksTab();

}
