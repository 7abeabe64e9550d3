/*
 * Declares the operations that login, sign-up and password screens call on their mediator, plus
 * setActivity for switching it to another screen.
 */
package com.tordenex.login.mediator;

import android.app.Activity;

import com.tordenex.main.user.Account;

import org.a.a.a.b.d;
import org.json.JSONObject;

/**
 * Interface responsible for the Login View
 *
 */

public interface LoginView extends d {
	void login(Account accountDetails);

	void refresh();

	void showTermsOfUse();

	void requestPasswordRecovery(JSONObject recovery);

	void resetPassword(JSONObject externalLogin);

	void signUp(JSONObject accountDetails);

	void setActivity(Activity activity);

}
