package com.tordenex.datascheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.datascheme.proxy.DataSchemeProxy;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.UserProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.host.AppHost;
import standin.host.HostDownloads;

/** Links into the app (DeeplinkingActivity) route as DataSchemeMediator says, signed in and out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class DeepLinkTest {

	/**
	 * A link naming book b1001; when signed in, this id ends up in the DEEPLINKING_PROXY data.
	 */
	private static final String BOOK = "opereader://reader/open?bookId=b1001";
	/**
	 * An account verification link; the toast it produces differs between the signed-out and
	 * signed-in cases.
	 */
	private static final String VERIFIED = "opereader://reader/verify?activateSuccess=true";

	@Before
	public void setUp() throws Exception {
		// Every test starts from a reset host, so no user is signed in unless the test signs one
		// in.
		AppHost.reset();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void signedOutABookOrRegistrationLinkOpensTheSignInScreen() throws Exception {
		AppHost.openLink(BOOK);
		AppHost.started(LoginActivity.class);
		AppHost.openLink(VERIFIED);
		AppHost.started(LoginActivity.class);
		assertEquals(text(R.string.ACCOUNT_VERIFICATION), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aResetLinkHandsOnItsWholeCodePaddingIncluded() throws Exception {
		// The recovery code must reach ForgotPasswordActivity's extra unchanged, trailing "=="
		// included.
		AppHost.openLink("opereader://reader/reset?recoveryCode=QUJD==");
		assertEquals("QUJD==", AppHost.started(ForgotPasswordActivity.class).getStringExtra("recoveryCode"));
	}

	@Test
	public void aSecondLinkThatComesWhileTheFirstWaitsIsTheOneRouted() throws Exception {
		// a new process: the first link still waits for the app to start when the second comes
		Activity first = AppHost.launch(DeeplinkingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(BOOK)));
		Activity second = AppHost.launch(DeeplinkingActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("opereader://reader/reset?recoveryCode=QUJD")));
		// Idling the main looper for two seconds lets the pending start-up run. The code routed
		// must be the second link's, and both link activities must end up finishing.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("QUJD", AppHost.started(ForgotPasswordActivity.class).getStringExtra("recoveryCode"));
		assertTrue(first.isFinishing());
		assertTrue(second.isFinishing());
	}

	@Test
	public void signedInLinksOpenTheBookshelfWithTheLinkedBook() throws Exception {
		AppHost.signedIn();
		// signedIn stores the user, and the reset then restarts the app, so the link has to find
		// the stored sign-in.
		AppHost.reset(); // a new process, started by the link
		AppHost.openLink(BOOK);
		// The loadedFromDataScheme extra tells the bookshelf it came from a link; the linked book
		// id is read back from the proxy.
		assertTrue(AppHost.started(BookshelfActivity.class).getBooleanExtra("loadedFromDataScheme", false));
		DataSchemeProxy link = (DataSchemeProxy) OpenPageFacade.getInstance().retrieveProxy("DEEPLINKING_PROXY");
		assertEquals("b1001", link.getDeeplinkingData().getBookId());

		// A bare #bookshelf fragment also routes to the bookshelf.
		AppHost.openLink("opereader://reader/app?#bookshelf");
		AppHost.started(BookshelfActivity.class);
		AppHost.openLink(VERIFIED);
		AppHost.started(BookshelfActivity.class);
		assertEquals(text(R.string.SIGNUP_ACCOUNT_REGISTER_SUCCESS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedOutASignInLinkWithATokenSignsTheUserIn() throws Exception {
		// The fragment carries a user id and an access token. With no one signed in, this link
		// alone must reach the bookshelf and greet the user by name in a toast.
		AppHost.openLink("opereader://reader/app?#bookshelf/user/u1001/accessToken/sso-robin-7f3a");
		Intent next = AppHost.awaitStarted();
		assertTrue(String.valueOf(next), AppHost.is(next, BookshelfActivity.class));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Robin Reader"));
		// the sign-in ends with the user's image stored, so nothing of it is left running
		UserProxy user = (UserProxy) OpenPageFacade.getInstance().retrieveProxy("USER_PROXY");
		assertTrue(AppHost.waitFor(() -> !user.getUserInfo().getImageUrl().startsWith("http")));
	}
}
