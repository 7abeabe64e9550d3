/*
 * Covers the sign-in screen. Each test resets the app, launches through LaunchActivity and follows
 * to LoginActivity, then types into the screen's own fields and presses its button. A first
 * sign-in of robin leads to the terms of use, whose result is handed back to login by hand.
 * Outcomes are read from the user proxy in the facade, from started activities, and from toasts
 * and alert dialogs.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.LaunchActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.UserProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.host.HostDownloads;

/** Signing in on the sign-in screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class SignInTest {

	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		AppHost.launch(LaunchActivity.class, null);
		login = AppHost.follow(LoginActivity.class);
	}

	private void signIn(String user, String password) {
		((EditText) login.findViewById(R.id.edt_username)).setText(user);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	private UserProxy user() {
		return (UserProxy) OpenPageFacade.getInstance().retrieveProxy("USER_PROXY");
	}

	/** A first sign-in of a known user: the server accepts it and the terms of use show. */
	private void answerTheTerms(int button) {
		// Robin's known password, so the server accepts and the terms screen follows.
		signIn("robin@example.com", "Harbour-2024");
		TermsOfUseActivity terms = AppHost.follow(TermsOfUseActivity.class);
		terms.findViewById(button).performClick();
		// Robolectric does not deliver the terms result to login by itself, so the result code set
		// by the clicked button is passed on through receiveResult with null data.
		shadowOf(login).receiveResult(new Intent(login, TermsOfUseActivity.class), shadowOf(terms).getResultCode(), null);
	}

	@Test
	public void aKnownUserAcceptsTheTermsAndReachesTheBookshelf() {
		answerTheTerms(R.id.btn_agree);
		// After agreeing, login's next started activity must be the bookshelf, with the server's
		// id u1001 in the proxy.
		assertTrue(AppHost.is(AppHost.awaitStarted(), BookshelfActivity.class));
		assertTrue(login.isFinishing());
		assertEquals("u1001", user().getUserInfo().getId());
		assertTrue(user().getUserInfo().getLoggedIn());
	}

	@Test
	public void decliningTheTermsLeavesTheUserSignedOut() {
		answerTheTerms(R.id.btn_disagree);
		AppHost.settle(500);
		assertTrue(login.isFinishing());
		assertNull(AppHost.nextStarted());
		// getLoggedIn may be null, so Boolean.TRUE.equals counts null as signed out.
		assertFalse(Boolean.TRUE.equals(user().getUserInfo().getLoggedIn()));
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersCode() {
		signIn("robin@example.com", "wrong-password");
		String message = login.getString(R.string.SERVICE_ERROR_INVALID_USERNAME_OR_PASSWORD);
		// The refusal arrives as an alert whose message is the localized invalid-credentials text,
		// and the screen stays open.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertFalse(login.isFinishing());
	}

	@Test
	public void anEmptyFieldIsRefusedBeforeAnyCall() {
		signIn("nobody@example.com", ""); // a call would be answered "1" with an alert
		// The empty password is caught locally with a toast.
		assertEquals(login.getString(R.string.LOGIN_ENTER_PASSWORD), ShadowToast.getTextOfLatestToast());
		AppHost.settle(500);
		// After 500 ms, no alert and no started activity show that no request was answered.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(AppHost.nextStarted());
	}
}
