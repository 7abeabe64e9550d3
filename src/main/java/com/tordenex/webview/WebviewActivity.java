package com.tordenex.webview;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenex.main.BaseActivity;

import java.nio.charset.StandardCharsets;

/**
 * A web page in the app. Extras: "url" (the page), "title" (the screen title) and "data", a form
 * body that is POSTed to the url instead of loading it (the raise-ticket page, which also sets
 * "launchRaiseTicketHTML").
 */
public class WebviewActivity extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links the page follows open here, not in the browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String url = intent.getStringExtra("url");
		if (url == null) {
			finish();
			return;
		}
		String data = intent.getStringExtra("data");
		if (data != null) {
			webView.postUrl(url, data.getBytes(StandardCharsets.UTF_8));
		} else {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
}
