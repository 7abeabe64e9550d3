package com.tordenex.login;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.tracking.Constants;
import com.tordenex.webview.WebviewActivity;

/**
 * The extra links under the sign-in form (showLinksOnLogin): "About us" and the terms and
 * conditions open in WebviewActivity, support (the user guide) in the browser, as the bookshelf
 * drawer and the sign-up screen open them.
 */
public class LoginLinks {

    private final LoginActivity activity;

    public LoginLinks(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * Adds the links at the end of the sign-in form, styled like its other links.
     */
    public void show() {
        TextView signUpLink = (TextView) activity.findViewById(R.id.txtSignUp);
        ViewGroup form = (ViewGroup) signUpLink.getParent();

        form.addView(createLink(signUpLink, R.string.COMMON_ABOUT_US, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(Constants.aboutUsUrl, activity.getString(R.string.COMMON_ABOUT_US));
            }
        }));
        form.addView(createLink(signUpLink, R.string.SIGNUP_TERMS_AND_CONDITIONS, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPage(activity.getString(R.string.SIGNUP_COLLINS_TERMS_CONDITION_LINK),
                        activity.getString(R.string.SIGNUP_TERMS_AND_CONDITIONS));
            }
        }));
        form.addView(createLink(signUpLink, R.string.BOOKSHELF_SIDE_DRAWER_SUPPORT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(Constants.userGuideUrl)));
            }
        }));
    }

    private TextView createLink(TextView model, int textId, View.OnClickListener listener) {
        TextView link = new TextView(activity);
        link.setText(Html.fromHtml("<u>" + activity.getString(textId) + "</u>"));
        link.setTextColor(model.getTextColors());
        link.setPadding(model.getPaddingLeft(), model.getPaddingTop(),
                model.getPaddingRight(), model.getPaddingBottom());
        link.setOnClickListener(listener);
        return link;
    }

    private void openPage(String url, String title) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
