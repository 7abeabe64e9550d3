package com.tordenex.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.DownloadManager2;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.SessionState;
import com.tordenex.tracking.StoragePaths;

/**
 * The launcher: sets up storage, the database and the downloader, then starts the app
 * (INITIALIZE_APP), which opens the sign-in screen or the bookshelf.
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		SessionState.getInstance().setActive(true);

		StoragePaths.getInstance().initialize(this);
		// Each makes its instance only when there is none.
		OpenPageDatabase.createInstance2(this);
		DownloadManager2.install(this);

		OpenPageFacade.getInstance().a("INITIALIZE_APP", this);
	}
}
