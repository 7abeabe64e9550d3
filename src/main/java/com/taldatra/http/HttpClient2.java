/*
 * Sends HTTP requests through HttpURLConnection. The get, post, put, delete and sendRequest
 * overloads all pass to request, which opens the connection through open, writes an optional UTF-8
 * body and reads the whole reply through readAll. open sets timeouts, the Content-Type, platform
 * headers for service URLs, an accessToken from SessionState and then the caller's headers.
 * download uses open as well but returns raw bytes, and the connection is disconnected in a
 * finally block on every path.
 */
package com.taldatra.http;

import android.util.Log;

import com.tordenex.main.config.ApiUrls;
import com.tordenex.tracking.SessionState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP requests to the service. Each call returns the response body as text (also for an
 * error status, whose body carries the service's error), or null when the request could not be
 * made at all. A null content type means JSON.
 */
public class HttpClient2 {

	private static final String TAG = "HttpClient2";
	private static final String DEFAULT_CONTENT_TYPE = "application/json";

	public String get(String url) {
		return get(url, null);
	}

	public String get(String url, Map<String, String> headers) {
		return request("GET", url, null, null, headers);
	}

	public String post(String url, String body, String contentType) {
		return post(url, body, contentType, null);
	}

	public String post(String url, String body, String contentType, Map<String, String> headers) {
		return request("POST", url, body, contentType, headers);
	}

	public String put(String url, String body, String contentType) {
		return request("PUT", url, body, contentType, null);
	}

	public String delete(String url, String contentType) {
		return delete(url, null, contentType, null);
	}

	public String delete(String url, String body, String contentType, Map<String, String> headers) {
		return request("DELETE", url, body, contentType, headers);
	}

	/** A POST; body may be null. */
	public String sendRequest(String url, String body, String contentType) {
		return post(url, body, contentType);
	}

	/** The raw bytes of a GET, or null when the request fails. */
	public byte[] download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = open("GET", url, null, null);
			// An error status gives null without reading any body.
			if (connection.getResponseCode() >= 400) {
				return null;
			}
			return readAll(connection.getInputStream());
		} catch (IOException e) {
			Log.e(TAG, "download failed: " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private String request(String method, String url, String body, String contentType, Map<String, String> headers) {
		HttpURLConnection connection = null;
		try {
			connection = open(method, url, contentType, headers);
			// A null or empty body is not written, and the connection is left without output.
			if (body != null && body.length() > 0) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					// The stream is closed in the finally block even when the write fails.
					out.write(body.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			// For status 400 and above the reply is on the error stream, so a 404 returns the
			// service's error text. A missing stream gives an empty string, so callers can still
			// tell that a request was made.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				return "";
			}
			return new String(readAll(in), "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, method + " failed: " + url, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private HttpURLConnection open(String method, String url, String contentType, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		// The connect timeout is 30 s and the read timeout 60 s. Hitting either throws
		// SocketTimeoutException, an IOException, so the caller gets null.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		connection.setRequestProperty("Content-Type",
				contentType == null || contentType.length() == 0 ? DEFAULT_CONTENT_TYPE : contentType);
		// The match is a substring test, so every URL that contains the base URL gets these two
		// headers.
		if (ApiUrls.baseUrl != null && url.contains(ApiUrls.baseUrl)) {
			connection.setRequestProperty("platform", "ar");
			connection.setRequestProperty("app-version", "1.0.178.1");
		}
		SessionState session = SessionState.getInstance();
		if (session.isActive() && session.getCurrentBookId() != null) {
			connection.setRequestProperty("accessToken", session.getCurrentBookId());
		}
		// Caller headers are set last and replace any earlier header with the same name, such as
		// Content-Type.
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		return connection;
	}

	/**
	 * The stream is copied in 8 KB chunks until read returns -1, and it is closed even when a read
	 * fails.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int read;
			while ((read = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, read);
			}
			return buffer.toByteArray();
		} finally {
			in.close();
		}
	}
}
