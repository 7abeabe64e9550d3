/*
 * Runs sign-in and start-up against the server returned by AppHost.reset and checks how the app
 * handles three refusals. An unknown token signs the user out, a too-high minimum app version
 * shows an alert that closes the app, and a fourth device is refused. signInScreen and signIn use
 * the real login screen, and alertSaying waits for an alert with an exact message.
 */
package com.tordenex.errors;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.EditText;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.LaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ReaderServer;
import standin.host.AppHost;
import standin.host.HostDownloads;

/** The server's error codes reach the handling ErrorCodeHandler routes them to. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class ErrorCodeTest {

	/**
	 * The server handle from reset, kept so tests can change its tokens, its minimum version and
	 * its users.
	 */
	private ReaderServer server;

	@Before
	public void setUp() throws Exception {
		server = AppHost.reset();
	}

	private static LoginActivity signInScreen() {
		AppHost.launch(LaunchActivity.class, null);
		return AppHost.follow(LoginActivity.class);
	}

	private static void signIn(LoginActivity login, String user, String password) {
		((EditText) login.findViewById(R.id.edt_username)).setText(user);
		((EditText) login.findViewById(R.id.edt_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	private static AlertDialog alertSaying(String message) {
		// Waits until the latest alert exists and its message matches exactly; the message also
		// serves as the failure text.
		assertTrue(message, AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void anUnknownTokenSignsTheUserOut() throws Exception {
		AppHost.signedIn();
		// Expiring the tokens before the restart means the stored sign-in is refused when the
		// shelf refreshes.
		server.expireTokens("robin@example.com");
		AppHost.reset();
		AppHost.launch(LaunchActivity.class, null);
		AppHost.follow(BookshelfActivity.class); // its shelf refresh is answered "-1"
		AppHost.follow(LoginActivity.class);

		// Another reset checks that the sign-out persisted: a new start lands on the login screen.
		AppHost.reset(); // the next start finds the user signed out
		signInScreen();
	}

	@Test
	public void anOutdatedAppIsToldItsVersionIsNotSupported() {
		LoginActivity login = signInScreen();
		// Raised before signIn so the version check applies to this sign-in; the finally block
		// restores the baseline so later tests on the same server are not refused.
		server.setMinAppVersion("99.0");
		try {
			signIn(login, "robin@example.com", "Harbour-2024");
			alertSaying("This version of the app is no longer supported. Please install the latest version.")
					.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.settle(0);
			assertTrue(login.isFinishing()); // the app closes
		} finally {
			server.setMinAppVersion("1.0.100.0");
		}
	}

	@Test
	public void theDeviceLimitRefusesOneDeviceTooMany() throws Exception {
		// A unique address on each run keeps devices registered by earlier runs on the same server
		// out of this count.
		String user = "dana" + System.nanoTime() + "@example.com";
		server.addUser(user, "Four-devices-4", "Dana"); // a new user may use 3 devices
		LoginActivity login = signInScreen();
		for (int device = 1; device <= 4; device++) {
			// Each pass changes ANDROID_ID so the server sees a new device. The first three
			// sign-ins are accepted and lead to the terms of use; the fourth gets the device-limit
			// alert.
			Settings.Secure.putString(login.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + device);
			signIn(login, user, "Four-devices-4");
			if (device < 4) {
				AppHost.started(TermsOfUseActivity.class);
			}
		}
		alertSaying(login.getString(R.string.SERVICE_ERROR_MAX_DEVICES_ALREADY_REGISTERED));
	}
}
