/*
 * Shared base for activities. It wraps each activity's context for Calligraphy fonts and calls
 * AppUtils.ensureLanguage before configuration changes and state saving. When memory trimming
 * completes, it finishes the activity.
 */
package com.tordenex.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends FragmentActivity {

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_COMPLETE) {
            Log.d("reader", "onTrimMemoryComplete" + this.getLocalClassName());
            // The local class name is compared with the fully qualified bookshelf class name, and
            // any activity whose name does not match finishes itself.
            if (!(this.getLocalClassName().equals(BookshelfActivity.class.getName()))) {
                this.finish();
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AppUtils.getInstance().ensureLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        AppUtils.getInstance().ensureLanguage(this);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any view is inflated, lets Calligraphy apply the default font
        // configured in OpenPageApplication.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
