/*
 * Shows the terms of use in a dimmed, popup-style window and reports the user's choice through the
 * activity result. RESULT_FIRST_USER is set up front, so leaving without pressing a button, for
 * example with Back, reports neither accept nor decline. Accept stores a TermsOfService flag in
 * the preferences file of the same name and returns RESULT_OK. Decline returns RESULT_CANCELED.
 * applyDialogWindowStyle sizes the window on tablets.
 */
package com.tordenex.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;

public class TermsOfUseActivity extends Activity {

    public Button acceptButton;
    public Button declineButton;
    TextView linkTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be set before any content is created; phones switch to BaseStyle, and
        // tablets keep the theme they were given.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setTheme(R.style.BaseStyle);
        }

        // requestWindowFeature must come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyDialogWindowStyle(this);
        setContentView(R.layout.terms_of_use);
        
        // Default result
        Intent intent = new Intent();
        setResult(Activity.RESULT_FIRST_USER, intent);

        acceptButton = (Button) findViewById(R.id.btn_agree);
        declineButton = (Button) findViewById(R.id.btn_disagree);
        linkTextView = (TextView)findViewById(R.id.txtLink);
        
        
        acceptButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences settings = getSharedPreferences(
                        "TermsOfService", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("TermsOfService", true);
                // commit writes synchronously, so the flag is stored before finish hands the
                // result back.
                editor.commit();

                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();

            }
        });
        
        declineButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        
        linkTextView.setOnClickListener(new View.OnClickListener() {
            private boolean initialized = true;
            @Override
            public void onClick(View v) {
                // Opens the terms page in whatever app handles ACTION_VIEW, usually a browser,
                // outside this activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.provider.example/terms-conditions.aspx"));
                startActivity(intent);
            }
        });

    }

    /**
     * Always dims the activity behind the window. On tablets the window is centred: in landscape
     * it fills the height at a fixed width, and in portrait it fills the width at a fixed height.
     * On phones the attributes are set back unchanged, so only the dim flag has an effect.
     */
    public static void applyDialogWindowStyle(Activity activity) {

        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        android.content.res.Resources resources = activity.getResources();
        WindowManager.LayoutParams params;

        if (activity.getResources().getBoolean(R.bool.isTablet)) {
            int orientation = activity.getResources().getConfiguration().orientation;
            params = activity.getWindow().getAttributes();
            params.alpha = 1.0f;
            // dimAmount 0.5 darkens the activity behind to half brightness, while alpha 1.0 keeps
            // this window fully opaque.
            params.dimAmount = 0.5f;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.gravity = Gravity.CENTER;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.width = resources
                        .getDimensionPixelSize(R.dimen.feeds_filer_popup_width);
            } else {
                params.gravity = Gravity.CENTER;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = resources
                        .getDimensionPixelSize(R.dimen.feeds_filer_popup_height);
            }
        } else {
            params = activity.getWindow().getAttributes();
        }

        // Changes to the attributes object take effect only once they are passed back to the
        // window here.
        activity.getWindow().setAttributes(params);
    }
}
