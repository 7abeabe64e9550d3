/*
 * Builds tab indicator views from the app's tab layout and sets a button's text and background,
 * using the stored activity to inflate.
 */
package com.tordenex.overview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

/**
 * Tab Indicator creation and manipulation
 *
 */
public class TabIndicatorFactory {
	
	private Activity activity;

	public TabIndicatorFactory(Activity activity) {
		this.activity=activity;
	}
	
	public View createTabView(String tabText) {
		// The inflated view's android.R.id.title TextView receives the title; the view has no
		// parent until the tab host takes it.
		View tabContentView = LayoutInflater.from(activity).inflate(R.layout.apptheme_tab_indicator_holo, null);
		TextView tv = (TextView) tabContentView.findViewById(android.R.id.title);
		tv.setText(tabText);
		return tabContentView;
	}

	public void setButtonState(final Button button,Activity activity,final String text,final int stateIndicator) {
		// Text and background are set inside runOnUiThread on the activity passed in, not the
		// stored one, so callers on any thread can use it.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				button.setText(text);
				button.setBackgroundResource(stateIndicator);
			}
		});	
	}
}
