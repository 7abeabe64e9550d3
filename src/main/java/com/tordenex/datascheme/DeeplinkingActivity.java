/*
 * Shows a fullscreen splash screen and, two seconds later, sets up the storage paths, the database
 * and the download manager, then hands deep link handling to a DeeplinkHandler. onCreate first
 * marks the session active. When the task was reopened from recent history, it also sets
 * launchedFromLink and clears the intent data, so DeeplinkHandler later finds no URI and skips its
 * invalid-link toast. onDestroy cancels the pending setup.
 */
package com.tordenex.datascheme;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import io.fabric.sdk.android.Fabric;

import com.ascendlearning.ati.opereader.R;
import com.crashlytics.android.Crashlytics;
import com.taldatra.util.DownloadManager2;
import com.tordenex.datascheme.deeplink.DeeplinkHandler;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.SessionState;
import com.tordenex.tracking.StoragePaths;

public class DeeplinkingActivity extends Activity implements ProxyCallback {

    Activity activity = null;
    /**
     * Despite its name, this is true only when the activity was started from the recent tasks
     * history; DeeplinkHandler reads it through isLaunchedFromLink.
     */
    boolean launchedFromLink = false;
    /**
     * Built while the activity is constructed on the main thread, so initTask also runs on the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Initiate the data needed
     */
    Runnable initTask = new Runnable() {
        public void run() {
            StoragePaths.getInstance().initialize(activity);
            // Each singleton is created only when it is absent, so a relaunch reuses the existing
            // ones.
            if (OpenPageDatabase.getInstance() == null)
                OpenPageDatabase.createInstance2(activity);

            if (DownloadManager2.getInstance() == null)
                DownloadManager2.install(activity);

            org.a.a.a.c.b.a_2 PF = OpenPageFacade.getInstance();
            //when app launches from deeplink
            PF.a("INITIALIZE_DATA_SCHEME", new DeeplinkHandler());
            PF.a("INITIALIZE_DATA_SCHEME", activity);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Crashlytis
        Fabric.with(this, new Crashlytics());

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        // Set before clearDeprecationDialogFlag and initTask run, because both use this field as
        // their context.
        activity = this;
        SessionState.getInstance().setActive(true);
        //Launched from recent tasks: drop the stale intent data
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
            launchedFromLink = true;
            getIntent().setData(null);
        }
        // The 2000 ms delay keeps the splash screen visible, and initTask only reads the intent
        // after the data clearing above.
        handler.postDelayed(initTask, 2000);
        
        //Clearing entries of Deprecation dialog 
        clearDeprecationDialogFlag();

    }

    /**
     * Used to check if the activity was launched from the recent tasks history
     * @return boolean launchedFromLink
     */
    public boolean isLaunchedFromLink() {
        return launchedFromLink;
    }

    @Override
    protected void onDestroy() {
        // Drops initTask if the activity closes within the delay, so the task never runs against a
        // destroyed activity.
        handler.removeCallbacks(initTask);
        super.onDestroy();
    }

    @Override
    public void onProxyReady(org.a.a.a.b.d proxy) {

    }

    /**
     * Clear the preference for deprecation dialog
     */
    private void clearDeprecationDialogFlag(){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Writes an empty string rather than removing the key; commit saves it synchronously
		// before onCreate continues.
		prefsEditor.putString("IS_DEPRECATION_DIALOG_SHOWN_PREFERNCE", "");

		prefsEditor.commit();
    }

}
