/*
 * ActivityOverview attaches itself in onCreate, sends numbered actions with a book id or JSON
 * payload, and calls release in onDestroy.
 */
package com.tordenex.overview;

import android.app.Activity;

import org.a.a.a.b.d;
import org.json.JSONObject;

/**
 * Defines what Overview presenter will perform
 *
 */
public interface OverviewPresenter extends d {

	public void attachView(Activity view);
	public void redeemAccess(String bookId,String key);
	public void sendActionData(int actionId, JSONObject data);
	public void sendAction(int i, String content);
	public void sendBookAction(int actionId, String id);
	public void release();

}
