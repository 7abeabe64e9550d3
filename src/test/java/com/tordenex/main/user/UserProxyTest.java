/*
 * Tests the login path of UserProxy against a database opened fresh for each test. A login answer
 * is handed to a proxy registered with the shared facade, and then resumedUser() registers a
 * second proxy under the same name and resumes it, as the next start of the app would, so the
 * checks read only what was stored. The second test shows that logging in again with the same
 * userId updates the stored user, while a different userId removes the books kept for the earlier
 * one.
 */
package com.tordenex.main.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordenex.main.AppState;
import com.tordenex.main.DataTestSupport;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.SessionState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

/**
 * The signed-in user as UserProxy keeps it in the database: stored from the login answer, read
 * back by the next start's resume(), replaced for a returning user and wiped for a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProxyTest {

	private OpenPageDatabase db;
	private OpenPageFacade facade;

	@Before
	public void setUp() throws Exception {
		// A fresh database per test keeps users and books stored by one test out of the next.
		db = DataTestSupport.openFreshDatabase();
		facade = OpenPageFacade.getInstance();
	}

	private UserProxy register() {
		// Every proxy here uses the name "USER_PROXY", including the one resumedUser() makes for
		// the simulated next start.
		UserProxy proxy = new UserProxy("USER_PROXY");
		facade.a(proxy);
		return proxy;
	}

	private static JSONObject loginAnswer(String userId, String name, String token) throws Exception {
		return new JSONObject().put("userId", userId).put("name", name).put("userName", name.toLowerCase())
				.put("role", "2").put("email", userId + "@example.com").put("accessToken", token)
				.put("orgId", "org-1").put("imageUrl", "");
	}

	/** What the next start of the app finds: a new proxy, resumed. */
	private Account resumedUser() throws Exception {
		final UserProxy next = register();
		next.resume();
		// Polls until the resumed user's logged-in flag is set, so the checks below see the user
		// loaded from the database and not an empty one.
		assertTrue(AppHost.waitFor(() -> next.getUserInfo().getLoggedIn() != null));
		return next.getUserInfo();
	}

	@Test
	public void theSignedInUserIsStoredAndReadBackOnTheNextStart() throws Exception {
		register().handleLoginResponse(loginAnswer("u-1", "Ada", "tok-1"));

		// Both globals are cleared so that the checks below can only pass if resume() sets them
		// again.
		AppState.accessToken = "";
		SessionState.getInstance().setCurrentBookId("");
		Account user = resumedUser();

		assertEquals("u-1", user.getId());
		assertEquals("Ada", user.getName());
		assertEquals("2", user.getRole());
		assertEquals("u-1@example.com", user.getEmail());
		assertTrue(user.getLoggedIn());
		assertEquals("2", AppState.accessToken);
		assertEquals("tok-1", SessionState.getInstance().getCurrentBookId());
	}

	@Test
	public void aReturningUserIsUpdatedAndANewUserReplacesTheOldData() throws Exception {
		UserProxy proxy = register();
		proxy.handleLoginResponse(loginAnswer("u-1", "Ada", "tok-1"));
		// Same userId with a new name and token: the resumed user must show the second answer's
		// values.
		proxy.handleLoginResponse(loginAnswer("u-1", "Ada King", "tok-2"));

		Account user = resumedUser();
		assertEquals("Ada King", user.getName());
		assertEquals("tok-2", SessionState.getInstance().getCurrentBookId());

		// the first user's shelf goes with them
		db.saveBook(new JSONObject().put("id", "b1").put("isbn", "978-1").put("subscriptions", new JSONArray()),
				"insert", null);
		// A different userId: the book saved while u-1 was signed in must no longer be found by
		// its ISBN afterwards.
		proxy.handleLoginResponse(loginAnswer("u-2", "Grace", "tok-3"));

		assertEquals("u-2", resumedUser().getId());
		assertTrue(db.getBookIdsByIsbn("978-1").isEmpty());
	}
}
