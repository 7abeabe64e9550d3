/*
 * Sits between the login-related screens and UserProxy. A screen call checks its input, shows
 * errors as toasts or alerts, checks connectivity, shows a loading dialog and passes the work to
 * the proxy. Results come back as named notifications that a(e) turns into messages, dialogs or
 * screen changes, with i() returning the same names. activity is used for every string, toast and
 * dialog, so setActivity must be called whenever another screen takes over. userProxy is only set
 * inside login, signUp, refresh, requestPasswordRecovery and resetPassword, so showTermsOfUse and
 * the non-native terms path depend on one of those having run first.
 */
package com.tordenex.login.mediator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkChangeReceiver;
import com.taldatra.util.RsaEncryptor;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.SignUpActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.OpenPageApplication;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.user.Account;
import com.tordenex.main.user.UserProxy;
import com.tordenex.tracking.Analytics;

import org.a.a.a.b.e;
import org.json.JSONObject;

/**
 * * LoginViewMediator manages the Login view. it acts as a bridge between model and View.
 *
 */
public class LoginViewMediator extends org.a.a.a.c.c.a_2 implements LoginView {
	/**
	 * This is the screen used for every resource lookup and every piece of UI. The constructor
	 * path sets it, and setActivity replaces it.
	 */
	private Activity activity;
	private UserProxy userProxy;
	/**
	 * Kept between showToast calls so a newer message replaces the text of the toast already
	 * showing instead of stacking another one.
	 */
	private Toast toast;
	private ApplicationMediator applicationMediator;
	private org.a.a.a.c.b.a_2 facade;
	private LoginActivity loginActivity;

	/**
	 * The name passed here is the same string LoginCommand checks before it creates a mediator, so
	 * the two must change together.
	 */
	public LoginViewMediator(Activity activity) {
		super("LoginViewMediator", activity);
	}

	/**
	 * The component is any screen that sends INITIALIZE_LOGIN (sign-in, sign-up, password reset);
	 * loginActivity is set only for the sign-in screen. setActivity() can later change activity
	 * while loginActivity keeps this one.
	 */
	@Override
	public void a(final String notificationName, final Object viewComponent) {
		// The cast requires the view component to be an Activity; any other type throws
		// ClassCastException.
		super.a(notificationName, viewComponent);
		this.activity = (Activity) viewComponent;
		if (viewComponent instanceof LoginActivity) loginActivity = (LoginActivity) viewComponent;

	}

	@Override
	public void a(final String functionName) {
		this.f_2 = functionName;
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
		// The application mediator starts and closes screens from this one, not an earlier one.
		if (applicationMediator != null) applicationMediator.setActivity(activity);
	}

	/**
	 * Sets applicationMediator, which stays null until this runs; that is why setActivity tests it
	 * for null. A reused instance is always pointed at the current activity, so it does not keep
	 * acting on an earlier screen.
	 */
	@Override
	public void a() {
		facade = V();
		if (facade.i("ApplicationMediator")) {
			applicationMediator = (ApplicationMediator) facade
					.j("ApplicationMediator");
		} else {
			applicationMediator = new ApplicationMediator(activity);
			facade.a(applicationMediator);
		}

		applicationMediator.setActivity(activity);
	}

	@Override
	public void showTermsOfUse() {
		userProxy.onLoginSuccess();
	}

	@Override
    public void login(final Account accountDetails) {

        // The proxy is fetched again on every login call instead of being cached across calls.
        userProxy = (UserProxy) V().k("USER_PROXY");

        try {

            // Hide keyboard

            hideKeyboard();

            // When showOrganization is true an organization code is required.
            // isSendDeviceInfoInLogin and TERMS_AGREED are only passed on to the proxy.
            boolean showOrganization = activity.getResources().getBoolean(R.bool.showOrganization);
			boolean isSendDeviceInfoInLogin = activity.getResources().getBoolean(R.bool.sendDeviceInfoInLogin);
            userProxy.setUserInfo(accountDetails);

            // The organization is checked first, so with an empty name and an empty code and
            // showOrganization set, the organization message is the one shown.
            if (accountDetails.getName().equals("") || accountDetails.getPassword().equals("") ||
                    (accountDetails.getOrganizationCode().equals("") && showOrganization)) {
                if (accountDetails.getOrganizationCode().equals("") && showOrganization) {
                    showToast(activity.getString(R.string.LOGIN_ENTER_ORGANISATION));
                } else if (accountDetails.getName().equals("")) {
                    showToast(activity.getString(R.string.LOGIN_ENTER_USERNAME));
                } else if (accountDetails.getPassword().equals("")) {
                    showToast(activity.getString(R.string.LOGIN_ENTER_PASSWORD));
                } else {
                    showToast(activity.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
                }

            } else {

                // Whether the user has already agreed to the terms of service

                boolean TERMS_AGREED = activity.getSharedPreferences("TermsOfService", 0).getBoolean("TermsOfService", false);

				if (NetworkChangeReceiver.isConnected(activity.getApplicationContext())) {
					String message = activity.getString(R.string.COMMON_AUTHENTICATING_LOGIN);

					// The dialog stays up until a(e) receives any notification, because a(e)
					// dismisses it before handling each name.
					LoadingDialog.getInstance().show(message, "", false);

					userProxy.setUseAltService(activity.getResources().getBoolean(R.bool.useAltServiceURL));
					// The password inside accountDetails is replaced by its encrypted form before
					// userProxy.login sends it.
					encryptPassword(accountDetails);
					userProxy.login(accountDetails, showOrganization, isSendDeviceInfoInLogin, TERMS_AGREED);
                } else {

                    showAlert(activity.getString(R.string.LOGIN_ALERT_TITLE_ERROR), activity.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
                }
            }

        } catch (Exception e) {

            // Any exception during login is only printed, so the user sees no message for it.
            e.printStackTrace();
        }
    }

	@Override
	public void refresh() {
		// userProxy is assigned and activated only when the USER_PROXY check passes. Otherwise it
		// keeps whatever value an earlier call left.
		if (V().h("USER_PROXY")) {
			userProxy = (UserProxy) V().k("USER_PROXY");
			userProxy.activate();
		}
	}

	/**
	 * Does nothing unless the native terms flag is set. Request code 1 is the code the activity
	 * receives back in onActivityResult.
	 */
	public void openTermsOfUse() {
		if (this.activity.getResources().getBoolean(
				R.bool.useNativeTermsOfServiceInBookshelf)) {
			PreferenceManager
					.getDefaultSharedPreferences(activity.getBaseContext());
			Intent termsOfUseIntent = new Intent(activity,
					TermsOfUseActivity.class);
			activity.startActivityForResult(termsOfUseIntent, 1);
		}
	}

	/**
	 * Sends the sign-up details to the user proxy (/user/register/).
	 */

	@Override
	public void signUp(final JSONObject externalLogin) {
		// Unlike login, this creates the loading dialog when no instance exists before showing it.
		userProxy = (UserProxy) V().k("USER_PROXY");

		if (LoadingDialog.getInstance() == null) {
			LoadingDialog.initialize(activity);
		}
		String message = activity
				.getString(R.string.COMMON_AUTHENTICATING_LOGIN);

		LoadingDialog.getInstance().show(message, "", false);

		userProxy.signUp(externalLogin, "ati");
	}

	/**
	 * "NONE" turns encryption off. Any other value is passed to RsaEncryptor as the method, with
	 * the public key path taken from resources. If encryption throws, the trace is printed and the
	 * password stays as entered.
	 */
	private void encryptPassword(Account accountDetails) {
		String password = accountDetails.getPassword();
		String encryptionMethod = activity.getResources().getString(R.string.passwordEncryption);
		if (!encryptionMethod.equals("NONE") && "2".equals("2")) {
			String publicKey = activity.getResources().getString(R.string.publicKeyPath);

			try {
				accountDetails.setPassword(RsaEncryptor.encrypt(password, publicKey, encryptionMethod, "UTF-8", activity));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * On the first call toast is null, so getView() throws and the catch creates the Toast. Later
	 * calls touch the existing view and only swap its text.
	 */
	public void showToast(String toastMessage) {
		try {

			toast.getView().isShown();
			toast.setText(toastMessage);
		} catch (Exception e) {
			toast = Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT);
		}

		toast.show();
	}

	/**
	 * Only the sign-in screen has a password field token to hide the keyboard from. On other
	 * screens this does nothing.
	 */
	private void hideKeyboard() {
		if (activity instanceof LoginActivity) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					((LoginActivity) activity).getPasswordWindowToken(), 0);
		}
	}

	@Override
	public void a(final e aNotification) {

		// Dismissing here first means the branches below need not do it themselves.
		String notificationName = aNotification.a();
		if (LoadingDialog.getInstance() != null)
			LoadingDialog.getInstance().dismiss();

		if (notificationName.equals("LOGIN_FAILED")) {

			try {
				LoadingDialog.getInstance().dismiss();
				String message = (String) aNotification.b()
						.toString();
				// The notification body's toString() is passed on under the name
				// INITIALIZE_EXCEPTION_HANLDER. An exception while doing so is printed and
				// swallowed.
				facade.a("INITIALIZE_EXCEPTION_HANLDER", message);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (notificationName.equals("SUCCESSFUL LOGIN")) {
			Analytics.trackEvent(
					(OpenPageApplication) activity.getApplication(),
					"Application", "Successful Login");
		} else if (notificationName.equals("SHOW_TERMSOFUSE")) {
			// The non-native path needs userProxy set by an earlier login, refresh or
			// requestPasswordRecovery call.
			if (activity
					.getResources()
					.getBoolean(R.bool.useNativeTermsOfServiceInBookshelf))
				openTermsOfUse();
			else
				userProxy.onLoginSuccess();
		} else if (notificationName.equals("LOGIN_SERVICE_ERROR")) {
			LoadingDialog.getInstance().dismiss();
			// The body must be a non-null String here and in the branches below: the cast, or the
			// string switch in handleServiceError, throws otherwise.
			String errorCode = (String) aNotification
					.b();
			handleServiceError(errorCode);

		} else if (notificationName.equals("SIGNUP_FAILED")) {
			showMessage(activity.getString(R.string.COMMON_SIGNUP_FAIL));

		} else if (notificationName.equals("SIGNUP_SUCCESSFUL")) {
			// Either way the user is told, but only the toast path clears the sign-up fields, and
			// only when the current screen is SignUpActivity.
			if (activity.getResources().getBoolean(R.bool.showLoginSuccessDialog)) {
				showLoginSuccessDialog();
			} else {
				showMessage(activity.getString(R.string.SIGNUP_ACCOUNT_REGISTER_SUCCESS));
				if (activity instanceof SignUpActivity)
					((SignUpActivity) activity).clearFields();
			}
		} else if (notificationName.equals("PASSWORD_RECOVERY_SUCCESSFUL")) {
			// The recovery screen's own loading indicator is dismissed too, because it is separate
			// from LoadingDialog.
			showMessage(activity.getResources().getString(R.string.FORGOT_PASSWORD_RECOVERY_SUCCESSFUL));
			if (activity instanceof ForgotPasswordActivity) {
				((ForgotPasswordActivity) activity).dismissLoading();
			}
		} else if (notificationName.equals("RESET_PASSWORD_SUCCESSFUL")) {
			v("LAUNCH_LOGIN");
			showMessage(activity.getResources().getString(R.string.RESET_PASSWORD_SUCCESSFUL));
		} else if (notificationName.equals("SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE")) {
			String errorCode = (String) aNotification.b();
			handleServiceError(errorCode);
		} else if (notificationName.equals("SHOW_RESET_PASSWORD_FAILED_MESSAGE")) {
			String errorCode = (String) aNotification.b();
			handleServiceError(errorCode);
		} else if (notificationName.equals("HANDLE_ERROR_CODES")) {
			String errorCode = (String) aNotification.b();
			handleServiceError(errorCode);
		}
	}

	/**
	 * The dialog is not cancelable, so back and outside taps leave it open. Its link finishes the
	 * sign-up screen when that is the current activity.
	 */
	private void showLoginSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		View view = createSuccessView();
		TextView loginLink = (TextView) view.findViewById(R.id.login_link);
		String loginLinkText = activity.getString(R.string.LOGIN_COLLINS_LOGIN_TEXT);
		loginLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity instanceof SignUpActivity)
					((SignUpActivity)activity).finish();
			}
		});
		if (loginLink != null) {
			// The link text is parsed as HTML before it is shown.
			loginLink.setText(Html.fromHtml(loginLinkText));
		}
		builder.setView(view);
		builder.create().show();
	}

	/**
	 * Large screens get the larger dialog layout. Anything else gets the smartphone one, and both
	 * must contain login_link.
	 */
	private View createSuccessView() {
		LayoutInflater inflater = activity.getLayoutInflater();
		if (AppUtils.isLargeScreen(activity))
			return inflater.inflate(R.layout.login_success_dialog, null);//large screen
		else //mobile or small screen
			return inflater.inflate(R.layout.smartphone_login_success_dialog,  null);
	}

	/**
	 * This list matches the names tested in a(e) one for one, including "SUCCESSFUL LOGIN" with
	 * its space.
	 */
	@Override
	public String[] i() {

		return new String[] { "LOGIN_FAILED", "SUCCESSFUL LOGIN",
                "LOGIN_SERVICE_ERROR", "SIGNUP_FAILED", "SIGNUP_SUCCESSFUL",
                "SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE",
                "SHOW_RESET_PASSWORD_FAILED_MESSAGE", "PASSWORD_RECOVERY_SUCCESSFUL",
                "RESET_PASSWORD_SUCCESSFUL", "HANDLE_ERROR_CODES", "SHOW_TERMSOFUSE" };
	}

	/**
	 * Codes are compared as strings, so "002" shows the authentication-failed toast while "2"
	 * shows the max-devices alert. Only "1" and "2" use alerts, and any code not listed shows
	 * nothing.
	 */
	private void handleServiceError(String errorCode) {
		switch (errorCode) {
		case "0":

			showMessage(activity
					.getString(R.string.SERVICE_ERROR_LOGIN_FAILED));
			break;

        case "32":
        case "002":

		    showMessage(activity
                .getString(R.string.SERVICE_ERROR_AUTHENTICATION_FAILED));
		    break;
		case "29":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR));

			break;
		case "51":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_TERMS_AND_CONDITION_ERROR));
			break;
		case "1":
			showAlert(activity
					.getString(R.string.SERVICE_ERROR_LOGIN), activity
					.getString(R.string.SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD));
			break;

		case "35":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_USERNAME_ALREADY_EXISTS));
			break;

		case "36":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_ORGANIZATIONCODE_INVALID));
			break;

		case "2":
			showAlert(activity
					.getString(R.string.LOGIN_ALERT_BTN_CONFIRM), activity
					.getString(R.string.SERVICE_ERROR_MAX_DEVICES_ALREADY_REGISTERED));
			break;

		case "23":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_USERNAME_DOESNT_EXIST));
			break;
		case "30":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_MAIL_FAILURE));
			break;
		case "31":
			showMessage(activity
					.getString(R.string.SERVICE_ERROR_RECOVERYCODE_INVALID));
			break;
		default:
			break;

		}

	}

	@Override
	public void requestPasswordRecovery(JSONObject recovery) {
		// Fetched on every call, like login. The screen's keyboard is hidden before the
		// connectivity check.
		userProxy = (UserProxy) V().k("USER_PROXY");
		try {

			// Hide keyboard
			hideKeyboard();
			if (NetworkChangeReceiver.isConnected(activity
					.getApplicationContext())) {
				String message = activity
						.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
				if (LoadingDialog.getInstance() == null) {
					LoadingDialog.initialize(activity);
				}

				LoadingDialog.getInstance().show(message, "", false);
				userProxy.recoverPassword(recovery);

			} else {
				showAlert(activity
						.getString(R.string.LOGIN_ALERT_TITLE_ERROR),
						activity.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetPassword(JSONObject accountDetails) {
		// Unlike the other operations, an existing userProxy is kept, and the fetch happens only
		// when none is set yet.
		if (userProxy == null)
			userProxy = (UserProxy) V().k("USER_PROXY");
		try {

			// Hide keyboard
			hideKeyboard();
			if (NetworkChangeReceiver.isConnected(activity
					.getApplicationContext())) {
				String message = activity
						.getString(R.string.COMMON_AUTHENTICATING_LOGIN);
				if (LoadingDialog.getInstance() == null) {
					LoadingDialog.initialize(activity);
				}

				LoadingDialog.getInstance().show(message, "", false);
				userProxy.resetPassword(accountDetails);

			} else {
				showAlert(activity
						.getString(R.string.LOGIN_ALERT_TITLE_ERROR),
						activity.getString(R.string.COMMON_INTERNET_ACCESS_IS_REQUIRED));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The OK button only cancels the dialog. Any exception while building or showing it is
	 * swallowed, so no alert appears.
	 */
	private void showAlert(String title, String message) {
		try {
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setNeutralButton(
							activity.getString(R.string.COMMON_OK_CAPS),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.cancel();
								}
							}).show();
		} catch (Exception ex) {

		}
	}

	/**
	 * Uses AppUtils with a long duration and a new toast each time, unlike showToast, which is
	 * short and reuses one Toast.
	 */
	private void showMessage(String message) {
		AppUtils.showToast(activity, message, Toast.LENGTH_LONG);

	}

	@Override
    public void j() {
        V().d("VALIDATE_LOGIN");
    }

}
