package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.ReaderServer;
import standin.host.AppHost;
import standin.host.HostDownloads;

/** Forgot password: recovery by e-mail, then the reset link from the mail sets a new password. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class PasswordResetTest {

	/**
	 * Set by AppHost.reset() before each test; used to add the user and read the recovery code.
	 */
	private ReaderServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.reset();
	}

	@Test
	public void theMailedResetLinkSetsANewPasswordThatSignsIn() throws Exception {
		// nanoTime makes the address unique per run, so addUser never meets an existing account.
		String email = "riley" + System.nanoTime() + "@example.com";
		server.addUser(email, "Old-lantern-1", "Riley");
		AppHost.launch(LaunchActivity.class, null);
		AppHost.follow(LoginActivity.class).findViewById(R.id.txtForgotPassword).performClick();
		ForgotPasswordActivity forgot = AppHost.follow(ForgotPasswordActivity.class);
		((EditText) forgot.findViewById(R.id.edtEmailAddress)).setText(email);
		forgot.findViewById(R.id.btnForgotPassword).performClick();
		String sent = forgot.getString(R.string.FORGOT_PASSWORD_RECOVERY_SUCCESSFUL);
		// The recovery request completes later, so the toast is polled for rather than read at
		// once.
		assertTrue(AppHost.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
		// The code is read from the server as a mailed link would carry it; null means no recovery
		// was recorded.
		String code = server.lastRecoveryCode(email);
		assertNotNull(code);

		AppHost.openLink("opereader://reader/reset?recoveryCode=" + code);
		ForgotPasswordActivity reset = AppHost.follow(ForgotPasswordActivity.class);
		assertEquals(View.VISIBLE, reset.findViewById(R.id.resetPasswordLayout).getVisibility());
		((EditText) reset.findViewById(R.id.edtNewPassword)).setText("New-lantern-2");
		((EditText) reset.findViewById(R.id.edtConfirmPassword)).setText("New-lantern-2");
		reset.findViewById(R.id.btnSaveNewPassword).performClick();

		LoginActivity login = AppHost.follow(LoginActivity.class);
		assertEquals(reset.getString(R.string.RESET_PASSWORD_SUCCESSFUL), ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.signIn(login, email, "New-lantern-2") instanceof BookshelfActivity);
		// The login screen finishes once the new password's sign-in moves on to the bookshelf.
		assertTrue(login.isFinishing());
	}
}
