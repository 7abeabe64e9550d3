/*
 * Tests BookshelfPresenter against the server through the facade. setUp opens a fresh database,
 * registers a watcher that copies shelf notes into notes, and signs in by posting a login and
 * handing the answer to a UserProxy. loadShelf builds and configures a presenter as the bookshelf
 * screen does, loads the shelf and waits for the fetched note. assertShelf checks the seed
 * reader's grouping and book fields. One test stores past expiries in the database and checks that
 * a refresh marks those licences expired.
 */
package com.tordenex.main.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.http.HttpClient2;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.License;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.main.DataTestSupport;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.AppHost;

/**
 * The library answer turned into the shelf: the first start posts to the bookshelf address (the
 * stand-in server, signed in as its seed's reader robin), stores the answer and publishes the books
 * grouped by membership; the next start reads the same shelf from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfPresenterTest {

	/**
	 * Expiry strings in the shelf's date format: one far ahead and one already passed, so a
	 * licence built from them is active or ended.
	 */
	private static final String FUTURE = "Sat Nov 09 2115 23:59:00";
	private static final String PAST = "Mon Jan 01 2018 00:00:00";

	private OpenPageDatabase db;
	private OpenPageFacade facade;
	/**
	 * Holds the latest data per note key; a later note with the same key replaces an earlier one.
	 */
	private final Map<String, Object> notes = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		db = DataTestSupport.openFreshDatabase();
		facade = OpenPageFacade.getInstance();
		// LoadingDialog is initialized against a bare Activity built by Robolectric.
		LoadingDialog.initialize(Robolectric.buildActivity(Activity.class).setup().get());

		facade.a(new org.a.a.a.c.c.a_2("ShelfWatcher", null) {
			@Override
			public String[] i() {
				// The shelf JSON comes under the first name on a load and under the second after a
				// refresh.
				return new String[] { "BOOKSHELF_DATA_FETCHED", "UPDATED_BOOKSHELF" };
			}

			@Override
			public void a(org.a.a.a.b.e note) {
				// Stores note.b() under note.a() in notes.
				notes.put(note.a(), note.b());
			}
		});

		// signed in as a sign-in link does it (DataSchemeProxy.loginWithSso): the service's answer to the user proxy
		UserProxy user = new UserProxy("USER_PROXY");
		facade.a(user);
		// Posts to the server's /user/login/ with mode 3, user u1001 and a token, and hands the
		// raw JSON to handleLoginResponse, so the proxy is signed in without any screen.
		user.handleLoginResponse(new JSONObject(new HttpClient2().post(ApiUrls.baseUrl + "/user/login/",
				new JSONObject().put("authenticationMode", "3").put("userId", "u1001")
						.put("accessToken", "sso-robin-7f3a").toString(), null)));
	}

	/**
	 * Every subscription built here is active, so only its expiry can make it end.
	 */
	private static JSONObject subscription(String type, String id, String expiry) throws Exception {
		return new JSONObject().put("type", type).put("id", id).put("status", "active").put("expiry", expiry)
				.put("startDate", "Fri Nov 13 2015 00:01:00").put("accessLevel", "STUDENT").put("isSample", false);
	}

	private static JSONObject book(String id, String title, String isbn, JSONObject... subscriptions) throws Exception {
		JSONArray subs = new JSONArray();
		for (JSONObject s : subscriptions) {
			subs.put(s);
		}
		return new JSONObject().put("id", id).put("title", title).put("isbn", isbn).put("author", "Gray")
				.put("cover", "http://covers.example/" + id + ".png").put("expiry", FUTURE).put("publisher", "Pub")
				.put("description", "About " + title).put("src_url", "http://content.example/" + id + "/")
				.put("package_doc_path", "OPS/package.opf").put("download_url", "http://content.example/" + id + ".epub")
				.put("encryptionKey", "").put("lastReadLocation", "").put("groups", new JSONArray())
				.put("opcr_url", "http://content.example/opcr/").put("copyright", "(c) Pub").put("totalGroups", "0")
				.put("bookStatus", 1).put("version", "1.0.0").put("subscriptions", subs);
	}

	/** Made and set up as the bookshelf screen does it (op1Support on, tabs from R.array.tabs). */
	private BookshelfPresenter loadShelf() throws Exception {
		// Cleared so a fetched note from a previous load cannot satisfy the wait below.
		notes.clear();
		BookshelfPresenter presenter = new BookshelfPresenter("LIBRARY_PROXY");
		// The flush flag is set before registration, and redeem mode and tab config before
		// loading, as the shelf screen orders them.
		presenter.setFlushDataFlag(false);
		facade.a(presenter);
		presenter.setRedeemMode(true);
		presenter.setRefreshConfig(true, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tabs));
		presenter.loadBookshelf();
		assertTrue(AppHost.waitFor(() -> notes.containsKey("BOOKSHELF_DATA_FETCHED")));
		return presenter;
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(JSONObject shelf, String tab) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (Book b : (ArrayList<Book>) shelf.get(tab)) {
			ids.add(b.getId());
		}
		return ids;
	}

	/** Robin's shelf as the stand-in's seed has it. */
	@SuppressWarnings("unchecked")
	private static void assertShelf(JSONObject shelf) throws Exception {
		List<String> memberships = new ArrayList<String>();
		for (License l : (ArrayList<License>) shelf.get("membership")) {
			memberships.add(l.getType());
		}
		// Membership order is checked too, including eReader 1.0, whose tab is empty.
		assertEquals(Arrays.asList("portal", "library", "eReader 1.0", "organization"), memberships);
		assertEquals(Arrays.asList("b1001", "b1003"), ids(shelf, "portal"));
		// Each library list seen here ends with an entry of id 0 after the real books.
		assertEquals(Arrays.asList("b1004", "0"), ids(shelf, "library"));
		assertEquals(Arrays.asList("b1002"), ids(shelf, "organization"));
		assertEquals(Arrays.asList(), ids(shelf, "eReader 1.0"));

		// Source and download URLs are expected under the server's base URL.
		String server = AppHost.server().baseUrl();
		Book harbour = ((ArrayList<Book>) shelf.get("portal")).get(0);
		assertEquals("Notes from the Harbour", harbour.getTitle());
		assertEquals("9780000010012", harbour.getIsbn());
		assertEquals("A. Marsh", harbour.getAuthor());
		assertEquals(server + "/files/content/b1001", harbour.getSrcUrl());
		assertEquals("/OPS/package.opf", harbour.getPackageDocPath());
		assertEquals(server + "/files/books/9780000010012.epub", harbour.getDownloadUrl());
		assertEquals("1.0.0", harbour.getVersion());
		Subscription portal = harbour.getSubscriptions().get(0);
		assertEquals("portal", portal.getType());
		assertEquals("s2001", portal.getId());
	}

	@Test
	public void theFirstStartTurnsTheLibraryAnswerIntoTheShelf() throws Exception {
		loadShelf();

		assertShelf((JSONObject) notes.get("BOOKSHELF_DATA_FETCHED"));
	}

	@Test
	public void theNextStartReadsTheSameShelfFromTheDatabase() throws Exception {
		loadShelf().unregister();
		// the server's shelf changes (a book added on another device); the next start does not ask it
		assertTrue(new HttpClient2().post(ApiUrls.redeemUrl(), "{\"code\":\"GIFT-1005\"}", null).contains("b1005"));

		// The redeem added b1005 on the server, yet this load still matches the seed shelf without
		// it, so it was read from the database.
		loadShelf();

		assertShelf((JSONObject) notes.get("BOOKSHELF_DATA_FETCHED"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void expiredLicencesAreMarkedExpired() throws Exception {
		// the shelf an earlier start stored; since then a membership and one of a book's licences have ended
		for (String type : new String[] { "portal", "library", "organization" }) {
			// Three memberships for u1001: organization ends in the past, portal and library in
			// the future.
			db.saveMembership(new JSONObject().put("type", type).put("name", type).put("userId", "u1001")
					.put("expiry", type.equals("organization") ? PAST : FUTURE).put("status", "active"), "insert");
		}
		// b2 carries a future library licence and a past organization licence.
		db.saveBookshelf(new JSONArray().put(book("b2", "Pharmacology", "978-2", subscription("library", "s2", FUTURE),
				subscription("organization", "s3", PAST))), false, null);
		BookshelfPresenter presenter = loadShelf();

		// After setRefreshing(false), an UPDATED_BOOKSHELF note must be present.
		presenter.setRefreshing(false);

		JSONObject shelf = (JSONObject) notes.get("UPDATED_BOOKSHELF");
		assertNotNull(shelf);
		// b2 is listed under library and organization, and only its organization licence turns
		// expired.
		assertEquals(Arrays.asList("b2", "0"), ids(shelf, "library"));
		Book pharmacology = ((ArrayList<Book>) shelf.get("organization")).get(0);
		assertEquals("active", pharmacology.findSubscription("library").getStatus());
		assertEquals("expired", pharmacology.findSubscription("organization").getStatus());
		// Every membership except organization must stay active.
		for (License l : (ArrayList<License>) shelf.get("membership")) {
			assertEquals(l.getType(), l.getType().equals("organization") ? "expired" : "active", l.getStatus());
		}
	}
}
