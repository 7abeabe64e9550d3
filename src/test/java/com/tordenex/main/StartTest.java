package com.tordenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.AppHost;
import standin.host.HostDownloads;

/** The program's start: the launcher routes to the sign-in screen, or to the bookshelf when a user is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostDownloads.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppHost.reset();
	}

	@Test
	public void theFirstLaunchOpensTheSignInScreen() {
		LaunchActivity launcher = AppHost.launch(LaunchActivity.class, null);
		LoginActivity login = AppHost.follow(LoginActivity.class);
		assertTrue(launcher.isFinishing());
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.edt_password).getVisibility());
	}

	@Test
	public void aRelaunchWhenSignedInGoesStraightToTheBookshelf() throws Exception {
		AppHost.signedIn();
		AppHost.reset(); // a new process: only what the app stored is left
		AppHost.launch(LaunchActivity.class, null);
		assertTrue(AppHost.is(AppHost.awaitStarted(), BookshelfActivity.class));
	}
}
