package com.tordenex.main.mediator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.main.user.NavigationHistory;
import com.tordenex.main.user.UserProxy;
import com.tordenex.overview.OverviewPresenter;

import org.a.a.a.b.e;

/**
 * The application-wide mediator: it routes the start to the sign-in screen or the bookshelf once
 * the stored user is known, opens the bookshelf after a sign-in, and signs the user out when the
 * app or the server asks for it. It also holds what several screens share: the overview
 * presenter and the reader's navigation history.
 */
public class ApplicationMediator extends org.a.a.a.c.c.a_2 {

	private Activity activity;
	private OverviewPresenter overviewPresenter;
	private final NavigationHistory navigationHistory = new NavigationHistory();
	/** Set by the start until the stored user has been read. */
	private boolean starting;
	/** Set by a successful sign-in until the signed-in user has been stored. */
	private boolean signingIn;

	public ApplicationMediator(Activity activity) {
		super("ApplicationMediator", activity);
		this.activity = activity;
		navigationHistory.setLimit(3);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** The start waits for the stored user, then routes (LOGIN_STATE_FETCHED). */
	public void start(Activity activity) {
		this.activity = activity;
		starting = true;
	}

	public void setOverview(OverviewPresenter overviewPresenter) {
		this.overviewPresenter = overviewPresenter;
	}

	public OverviewPresenter getOverviewPresenter() {
		return overviewPresenter;
	}

	public NavigationHistory getNavigationHistory() {
		return navigationHistory;
	}

	/** "-1": the server no longer accepts the access token, so the user is signed out. */
	public void handleErrorCode(String errorCode) {
		if ("-1".equals(errorCode)) {
			signOut();
			launchLogin();
		}
	}

	@Override
	public String[] i() {
		return new String[] { "LOGIN_STATE_FETCHED", "SUCCESSFUL LOGIN", "USER_LOGGED_OUT",
				"USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED", "APPLICATION_VERSION_NOT_SUPPORTED",
				"LAUNCH_LOGIN", "clearPreferencesOFFingerprintAndTermsAndServices",
				"clearBookshelfSort", "clearSubjectFilter", "showToastForSSOLogin" };
	}

	@Override
	public void a(e notification) {
		String name = notification.a();
		if (name.equals("LOGIN_STATE_FETCHED")) {
			boolean signedIn = Boolean.TRUE.equals(notification.b());
			if (starting) {
				starting = false;
				if (V().i("DataSchemeMediator")) {
					v("launchWithDataScheme");
				} else {
					launch(signedIn ? BookshelfActivity.class : LoginActivity.class);
				}
			} else if (signingIn && signedIn) {
				openBookshelfAfterSignIn();
			}
		} else if (name.equals("SUCCESSFUL LOGIN")) {
			signingIn = true;
			// The signed-in user may already be stored (LOGIN_STATE_FETCHED came first).
			UserProxy userProxy = (UserProxy) V().k("USER_PROXY");
			if (Boolean.TRUE.equals(userProxy.getUserInfo().getLoggedIn())) {
				openBookshelfAfterSignIn();
			}
		} else if (name.equals("USER_LOGGED_OUT")) {
			signOut();
			// true: another sign-in (SSO) follows at once, so the sign-in screen is not opened.
			if (!Boolean.TRUE.equals(notification.b())) {
				launchLogin();
			}
		} else if (name.equals("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED")) {
			signingIn = false;
		} else if (name.equals("APPLICATION_VERSION_NOT_SUPPORTED")) {
			showVersionNotSupported((String) notification.b());
		} else if (name.equals("LAUNCH_LOGIN")) {
			// While a deep link is routed, DataSchemeMediator opens the sign-in screen itself.
			if (!V().i("DataSchemeMediator")) {
				launchLogin();
			}
		} else if (name.equals("clearPreferencesOFFingerprintAndTermsAndServices")) {
			AppUtils.setPrefBoolean(activity, "FINGERPRINT_POPUP_PREFERNCE_VALUE", false);
			AppUtils.setPrefBoolean(activity, "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
			AppUtils.setPrefBoolean(activity, "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE", false);
			activity.getSharedPreferences("TermsOfService", 0).edit().clear().commit();
		} else if (name.equals("showToastForSSOLogin")) {
			// A sign-in link (SSO) signed its user in: the waiting link opens the bookshelf.
			v("launchLibrary");
		} else if (name.equals("clearBookshelfSort")) {
			AppUtils.getInstance().setSortType(activity, "");
		} else if (name.equals("clearSubjectFilter")) {
			activity.getSharedPreferences("subjectFilter", 0).edit().clear().commit();
		}
	}

	private void openBookshelfAfterSignIn() {
		signingIn = false;
		launch(BookshelfActivity.class);
	}

	private void signOut() {
		UserProxy userProxy = (UserProxy) V().k("USER_PROXY");
		if (userProxy != null) {
			userProxy.signOut(true);
		}
	}

	private void launchLogin() {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	private void launch(Class<? extends Activity> screen) {
		activity.startActivity(new Intent(activity, screen));
		activity.finish();
	}

	/** The server refuses this version of the app: the message is shown and the app closes. */
	private void showVersionNotSupported(String message) {
		final Context context = activity;
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finishAffinity();
					}
				}).show();
	}
}
