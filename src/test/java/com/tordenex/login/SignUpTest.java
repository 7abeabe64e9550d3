/*
 * Covers account creation. Each test opens the sign-up screen from the sign-in screen's link, and
 * fill sets all six fields, ticks acceptance and submits. A valid form must show a dialog with a
 * login link; that link finishes sign-up, and the new credentials must then sign in from the
 * original login activity. Invalid forms must be refused by local checks alone, each with its own
 * toast.
 */
package com.tordenex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.host.HostDownloads;

/** Creating an account from the sign-in screen's link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class SignUpTest {

	private LoginActivity login;
	private SignUpActivity signUp;

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
		AppHost.launch(LaunchActivity.class, null);
		login = AppHost.follow(LoginActivity.class);
		login.findViewById(R.id.txtSignUp).performClick();
		signUp = AppHost.follow(SignUpActivity.class);
	}

	/**
	 * Fields and values are parallel arrays matched by index. First name, last name and birth date
	 * are fixed, so only the email and the two passwords vary.
	 */
	private void fill(String email, String password, String confirmation) {
		int[] fields = { R.id.edt_username, R.id.edt_lastname, R.id.edt_email, R.id.edt_password,
				R.id.edt_confirm_password, R.id.edt_dob };
		String[] values = { "Sam", "Page", email, password, confirmation, "01/02/1990" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) signUp.findViewById(fields[i])).setText(values[i]);
		}
		((CheckBox) signUp.findViewById(R.id.cb_acceptance)).setChecked(true);
		signUp.findViewById(R.id.btn_signup).performClick();
	}

	@Test
	public void aNewUserSignsUpAndThenSignsIn() throws Exception {
		// A unique address keeps the server from reporting the account as taken.
		String email = "sam" + System.nanoTime() + "@example.com";
		fill(email, "Sand-castle-7", "Sand-castle-7");
		// The success dialog is recognised by containing the login_link view, not by its text.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.login_link) != null));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		done.findViewById(R.id.login_link).performClick();
		assertTrue(signUp.isFinishing());

		// login is still the activity opened in setUp, under the finished sign-up screen.
		assertTrue(AppHost.signIn(login, email, "Sand-castle-7") instanceof BookshelfActivity);
	}

	@Test
	public void invalidInputIsRefusedBeforeAnyCall() {
		String taken = "robin@example.com"; // a call would be answered "35"
		// Each fill carries one bad input in turn: a short password, a malformed address, then a
		// mismatched confirmation.
		fill(taken, "short", "short");
		assertEquals(signUp.getString(R.string.COMMON_PASSWORD_NOT_VALID), ShadowToast.getTextOfLatestToast());
		fill("not-an-email", "Sand-castle-7", "Sand-castle-7");
		assertEquals(signUp.getString(R.string.COMMON_INVALID_EMAIL), ShadowToast.getTextOfLatestToast());
		fill(taken, "Sand-castle-7", "Sand-castle-8");
		assertEquals(signUp.getString(R.string.COMMON_PASSWORD_DOESNT_MATCH), ShadowToast.getTextOfLatestToast());
		// After waiting, no alert and exactly three toasts show that each submission produced only
		// its local message.
		AppHost.settle(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, ShadowToast.shownToastCount());
	}
}
