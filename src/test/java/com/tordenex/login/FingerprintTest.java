/*
 * Drives fingerprint sign-in end to end. The sensor shadow reports hardware and one enrolled
 * print. A signed-in shelf's enable prompt is accepted, and a simulated touch enrolls the print.
 * The user then signs out from the shelf's menu, and a second touch on the sign-in screen must
 * reach the bookshelf with the user proxy logged in. touch and shown carry the shared steps:
 * firing a read and finding a dialog by title.
 */
package com.tordenex.login;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.UserProxy;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import standin.host.AppHost;
import standin.host.HostDownloads;

/** Fingerprint sign-in: enrolled on the bookshelf after a password sign-in, then used on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class FingerprintTest {

	/**
	 * Reports a successful read to the authentication the app started. Idling the main looper for
	 * two seconds runs the queued callbacks past the 1.3 s success display, so the dialog's
	 * follow-up has run before the caller checks.
	 */
	private static void touch(ShadowFingerprintManager sensor) {
		sensor.authenticationSucceeds();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the dialog shows its success for 1.3 s
	}

	/**
	 * Polls through AppHost.waitFor until a showing AlertDialog has exactly this title, and fails
	 * with the title as message if none appears. A one-element array carries the match out of the
	 * lambda, and if several dialogs match, the last one scanned wins.
	 */
	private static AlertDialog shown(String title) {
		AlertDialog[] found = new AlertDialog[1];
		assertTrue(title, AppHost.waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// The title is read from the ShadowAlertDialog and passed through String.valueOf,
				// so a CharSequence title compares with a plain string.
				if (d.isShowing() && d instanceof AlertDialog
						&& title.equals(String.valueOf(((ShadowAlertDialog) Shadow.extract(d)).getTitle()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	@Test
	public void afterEnrollingOnTheBookshelfAFingerprintSignsIn() throws Exception {
		AppHost.reset();
		// The shadow is reached through the application's own FingerprintManager, so the app sees
		// this hardware and enrolled-print setup.
		ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication()
				.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);

		BookshelfActivity shelf = (BookshelfActivity) AppHost.signedIn();
		shown(shelf.getString(R.string.bookshelf_Enable_fingerprint_popup))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the shelf offers it: yes
		AppHost.settle(100);
		touch(sensor);
		// Enrolment is proved by the preference the app writes; the false default makes an
		// unwritten key fail.
		assertTrue(AppUtils.getPrefBoolean(shelf, "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE", false));

		// The Logout entry is found by menu key, not position; onItemClick gets the index as both
		// position and id, with null views.
		for (int i = 0; i < shelf.getOverlayAdapter().getCount(); i++) {
			if (shelf.getOverlayAdapter().getMenuKey(i).equals("Logout")) {
				shelf.onItemClick(null, null, i, i); // sign out from the shelf's menu
			}
		}
		AppHost.follow(LoginActivity.class);
		// The second touch happens on the sign-in screen with no password typed.
		touch(sensor);
		AppHost.started(BookshelfActivity.class);
		// The proxy's logged-in flag shows the session was signed in, not only that the bookshelf
		// opened.
		UserProxy user = (UserProxy) OpenPageFacade.getInstance().retrieveProxy("USER_PROXY");
		assertTrue(user.getUserInfo().getLoggedIn());
	}
}
