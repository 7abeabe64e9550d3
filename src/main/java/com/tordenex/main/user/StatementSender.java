/*
 * Stores analytics statements in the local database and sends them from two background threads,
 * deleting each statement once the server accepts it. The quiz thread loads quiz records and posts
 * each one as a quiz submission. The xAPI thread loads the stored analytics and posts each one
 * either to a quiz service or to an xAPI endpoint, chosen by a resource flag. The b override
 * starts both threads, and storeAndSync starts them again after inserting a new record. setContext
 * is needed first, because connectivity checks, resource flags and sendGaEvent all go through the
 * context.
 */
package com.tordenex.main.user;

import android.content.Context;
import android.util.Base64;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.http.HttpClient2;
import com.taldatra.util.NetworkChangeReceiver;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.Analytics;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementSender extends org.a.a.a.c.e.a_2 implements Observer, org.a.a.a.b.h {
	private Context context;
	private Boolean sending = false;
	private String endpoint = "";
	
	OpenPageDatabase store;
	/**
	 * Starts as null; finishXapiPass compares it with Boolean.TRUE, so null counts as no request.
	 */
	private Boolean retryRequested;
	
	private Thread syncThread;
	private Thread xapiThread;

	public StatementSender(String tag) {
		super(tag);
	}
	
	public void setEndpoint(String link) {
		this.endpoint = link; 
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	protected void b(String address) {
		// Calls the superclass first, then takes the shared database before startSync so both
		// threads have a store to read.
		super.b(address);
        
        store = OpenPageDatabase.getInstance();
        OpenPageFacade.getInstance();
        startSync();
	}
	
	@Override
	public void update(Observable observable, Object data) {
		DataEvent event = (DataEvent) data;

	}
	
	/**
	 * The insert comes before the threads start, so a pass beginning now can pick up the new
	 * statement.
	 */
	public void storeAndSync(String url, String json) {
		store.insertAnalytics(url, json);
		startQueueThread();
		startXapiThread();
	}
	
	public void startSync() {
		startQueueThread();
		startXapiThread();
	}
	
	public void startQueueThread() {
		// Allows at most one live quiz thread; a call while one runs does nothing, and new records
		// wait for that run's next pass.
		if (syncThread != null && syncThread.isAlive()) {
			return;
		}
    	syncThread = new Thread() {		    
		    @Override
		    public void run() {
		    	sendPendingStatements();
		    }
		};
		if(! syncThread.isAlive()) {
	    	syncThread.start();
		}
    }
	
	/**
	 * Posts each record in order and returns as soon as the device is offline, leaving the rest
	 * stored for a later run. A record is deleted only when the response's
	 * submitTestAttemptsResult is true.
	 */
	private void sendBatch(ArrayList<JSONObject> batch) {
		boolean sent = false;
		try {
			int i, leng = batch.size();
			JSONObject entry;
			
			HttpClient2 http = new HttpClient2();
			for (i = 0; i < leng; i++) {
				if(! NetworkChangeReceiver.isConnected(context.getApplicationContext())) {
					return;
				}
				entry = batch.get(i);
				try {
					int id = entry.getInt("id");
					String data = entry.getString("data");
					JSONObject d = new JSONObject(data);
					
					String url = ApiUrls.getQuizSubmitUrl(d.getString("bookId"));
					// The record is escaped and placed inside a JSON string as a one-element
					// array: data {"a":1} is sent as {"jsonData":"[{\"a\":1}]"}.
					String payload = "{\"jsonData\":\"[" + StringUtils.escape(data) + "]\"}";
					
					String result = http.post(url, payload, null);
					// keep only the JSON object part of the response
					result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
					JSONObject json = new JSONObject(result);
					
					if (Boolean.valueOf(json.getBoolean("submitTestAttemptsResult"))) {
						// if successfully sent, then delete the statement from database
						store.deleteAnalytics(id);
						sent = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// check for new statement and send
			if (sent) {
				sendPendingStatements();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	protected void sendPendingStatements() {
		ArrayList<JSONObject> batch = store.loadQuizAnalytics();
		if (batch.size() > 0) {
			sendBatch(batch);
		}
	}
	
	public void startXapiThread() {
		if (context == null) {
			return;
		}
		else if (context.getResources().getBoolean(R.bool.isToSendXapiRequest)) {
			synchronized (this) {
			if (xapiThread != null) {
				if (xapiThread.isAlive()) {
					retryRequested = true;				
					return;	
				}
			}		
			xapiThread = new Thread() {		    
			    @Override
			    public void run() {	    
			    	do {
			    		retryPendingStatements();
			    	} while (!finishXapiPass());
			    }
			};
			xapiThread.start();
			}		
		}
	}
	
	/**
	 * Follows the same offline and delete-on-success rules as sendBatch, but posts each record's
	 * data unchanged through postStatement.
	 */
	private void retryBatch(ArrayList<JSONObject> batch) {
		try {
			int i, leng = batch.size();
			JSONObject entry;
			
			for (i = 0; i < leng; i++) {
				if(! NetworkChangeReceiver.isConnected(context.getApplicationContext())) {
					return;
				}
				entry = batch.get(i);
				try {
					int id = entry.getInt("id");
					String data = entry.getString("data");
					
					if(postStatement(data)) {
						// if successfully sent, then delete the statement from database
						store.deleteAnalytics(id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Consumes a request that came in while this pass was running: false means run another pass.
	 * Otherwise the thread is let go, under the same lock startXapiThread takes.
	 */
	private synchronized boolean finishXapiPass() {
		if (Boolean.TRUE.equals(retryRequested)) {
			retryRequested = false;
			return false;
		}
		xapiThread = null;
		return true;
	}
	
	protected void retryPendingStatements() {
		ArrayList<JSONObject> retries = store.loadAnalytics();
		if (retries.size() > 0) {
			retryBatch(retries);
		}
	}
	
	/**
	 * The quiz_xapi_call flag picks the target. In the quiz branch, a response that holds a
	 * parseable JSON object without an "error" counts as success. Otherwise the statement goes to
	 * the configured endpoint, and an empty endpoint falls back to the built-in one.
	 */
	private Boolean postStatement(String statement) {
		if (Boolean.valueOf(context.getResources().getBoolean(R.bool.quiz_xapi_call))) {
			try {
				HttpClient2 http = new HttpClient2();
				String response = http.post("https://quiz-service.example/qc/op_storefront/api/service/quiz", statement, null);
				
				 response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
				 // an error object leaves the statement stored
				 JSONObject json = new JSONObject(response);
				 
				 return !json.has("error");
				 
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return false;
		}
		else {
			try {			
				if(endpoint.equals("")) {
					endpoint = "https://lrs-host.example/lrs/public/data/xAPI/statements";
				}
				String basic = "XAPI_KEY:XAPI_SECRET";
				
				DefaultHttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(endpoint);

				// Base64 with NO_WRAP keeps the encoded credentials on one line, as an HTTP header
				// value requires.
				post.setHeader("Authorization", "Basic " + Base64.encodeToString(basic.getBytes(), Base64.NO_WRAP));
				post.setHeader("X-Experience-API-Version", "1.0.0");

				post.setHeader("Content-Type", "application/json");
				
				if(null != statement) {
					post.setEntity(new ByteArrayEntity(statement.getBytes()));
		        }

				HttpResponse response;
				int code;
				try {
					response = client.execute(post);

					code = response.getStatusLine().getStatusCode();
				} finally {
					// Shutting down in finally releases the client's connections even when execute
					// throws.
					client.getConnectionManager().shutdown();
				}

				// Only 200 and 204 count as accepted; any other status leaves the statement stored
				// for the next pass.
				if(code == 200 || code == 204) {
					return true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
		}
	}
	
	/**
	 * Runs only when the isToSendGACallRequest flag is set. A missing category, action or label
	 * becomes "" through optString, and a missing or non-numeric eventValue leaves the value at 0.
	 */
	public void sendGaEvent(JSONObject entry, OpenPageApplication app) {
		if (context.getResources().getBoolean(R.bool.isToSendGACallRequest)) {
			String category = entry.optString("eventCategory");
			String action = entry.optString("eventAction");
			String label = entry.optString("eventLabel");
			String bookId = entry.has("bookId")? entry.optString("bookId"):"";
			
			long value = 0;
			try {
				if(entry.has("eventValue")) {
					value = entry.getLong("eventValue");
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			Analytics.trackTimedEvent(app, category, action, label, value, bookId);
		}		
	}
}
