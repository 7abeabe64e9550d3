package com.tordenex.main.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.ascendlearning.ati.opereader.R;
import com.sun.net.httpserver.HttpServer;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.DownloadManager2;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.License;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.main.DataTestSupport;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library answer turned into the shelf: the first start posts to the bookshelf address (served
 * here by a local HTTP server), stores the answer and publishes the books grouped by membership;
 * the next start reads the same shelf from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class BookshelfPresenterTest {

	private static final String FUTURE = "Sat Nov 09 2115 23:59:00";
	private static final String PAST = "Mon Jan 01 2018 00:00:00";

	private OpenPageFacade facade;
	private HttpServer server;
	private final List<String> requests = new ArrayList<String>();
	private final Map<String, Object> notes = new HashMap<String, Object>();
	private JSONObject answer;

	@Before
	public void setUp() throws Exception {
		DataTestSupport.openFreshDatabase();
		DataTestSupport.clearStatic(OpenPageFacade.class, "instance");
		facade = OpenPageFacade.getInstance();
		if (DownloadManager2.getInstance() != null) {
			DownloadManager2.getInstance().reset();
		}
		DownloadManager2.install(RuntimeEnvironment.getApplication());
		LoadingDialog.initialize(Robolectric.buildActivity(Activity.class).setup().get());

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			synchronized (requests) {
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body);
			}
			byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		});
		server.start();
		System.setProperty("api.base.url", "http://127.0.0.1:" + server.getAddress().getPort());
		ApiUrls.setBaseUrl("");

		facade.a(new org.a.a.a.c.c.a_2("ShelfWatcher", null) {
			@Override
			public String[] i() {
				return new String[] { "BOOKSHELF_DATA_FETCHED", "UPDATED_BOOKSHELF" };
			}

			@Override
			public void a(org.a.a.a.b.e note) {
				notes.put(note.a(), note.b());
			}
		});

		// signed in as the login screen does it
		UserProxy user = new UserProxy("USER_PROXY");
		facade.a(user);
		user.handleLoginResponse(new JSONObject().put("userId", "u-1").put("name", "Ada").put("role", "1")
				.put("accessToken", "tok-1").put("imageUrl", ""));

		answer = new JSONObject()
				.put("membership", new JSONArray()
						.put(new JSONObject().put("type", "portal").put("name", "Portal").put("expiry", FUTURE)
								.put("status", "active").put("drmMobileEnabled", true).put("maxBooksAllowed", 5))
						.put(new JSONObject().put("type", "organization").put("name", "Nursing School")
								.put("expiry", PAST).put("status", "active")))
				.put("books", new JSONArray()
						.put(book("b1", "Anatomy", "978-1", subscription("portal", "s1", FUTURE)))
						.put(book("b2", "Pharmacology", "978-2", subscription("library", "s2", FUTURE),
								subscription("organization", "s3", PAST)))
						.put(new JSONObject().put("id", "op1").put("title", "Old Edition").put("isbn", "978-3")
								.put("author", "Gray").put("type", "eReader 1.0").put("subscriptions", new JSONArray())));
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.clearProperty("api.base.url");
		ApiUrls.setBaseUrl("https://reader.service.example/ops/");
	}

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
		notes.clear();
		BookshelfPresenter presenter = new BookshelfPresenter("LIBRARY_PROXY");
		presenter.setFlushDataFlag(false);
		facade.a(presenter);
		presenter.setRedeemMode(true);
		presenter.setRefreshConfig(true, RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.tabs));
		presenter.loadBookshelf();
		DataTestSupport.waitUntil(() -> notes.containsKey("BOOKSHELF_DATA_FETCHED"));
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

	@SuppressWarnings("unchecked")
	private static void assertShelf(JSONObject shelf) throws Exception {
		List<String> memberships = new ArrayList<String>();
		for (License l : (ArrayList<License>) shelf.get("membership")) {
			memberships.add(l.getType());
		}
		assertEquals(4, memberships.size());
		assertEquals(java.util.Arrays.asList("portal", "library", "eReader 1.0", "organization"), memberships);
		assertEquals(java.util.Arrays.asList("b1"), ids(shelf, "portal"));
		assertEquals(java.util.Arrays.asList("b2", "0"), ids(shelf, "library"));
		assertEquals(java.util.Arrays.asList("b2"), ids(shelf, "organization"));
		assertEquals(java.util.Arrays.asList("op1"), ids(shelf, "eReader 1.0"));

		Book anatomy = ((ArrayList<Book>) shelf.get("portal")).get(0);
		assertEquals("Anatomy", anatomy.getTitle());
		assertEquals("978-1", anatomy.getIsbn());
		assertEquals("Gray", anatomy.getAuthor());
		assertEquals("http://content.example/b1/", anatomy.getSrcUrl());
		assertEquals("/OPS/package.opf", anatomy.getPackageDocPath());
		assertEquals("http://content.example/b1.epub", anatomy.getDownloadUrl());
		assertEquals("1.0.0", anatomy.getVersion());
		Subscription portal = anatomy.getSubscriptions().get(0);
		assertEquals("portal", portal.getType());
		assertEquals("s1", portal.getId());
		assertEquals("eReader 1.0",
				((ArrayList<Book>) shelf.get("eReader 1.0")).get(0).getSubscriptions().get(0).getType());
	}

	@Test
	public void theFirstStartTurnsTheLibraryAnswerIntoTheShelf() throws Exception {
		loadShelf();

		assertEquals(1, requests.size());
		assertEquals("POST /users/u-1/bookshelf {\"books\":[]}", requests.get(0));
		assertShelf((JSONObject) notes.get("BOOKSHELF_DATA_FETCHED"));
	}

	@Test
	public void theNextStartReadsTheSameShelfFromTheDatabase() throws Exception {
		loadShelf().unregister();

		loadShelf();

		assertEquals(1, requests.size());
		assertShelf((JSONObject) notes.get("BOOKSHELF_DATA_FETCHED"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void expiredLicencesAreMarkedExpired() throws Exception {
		BookshelfPresenter presenter = loadShelf();

		presenter.setRefreshing(false);

		JSONObject shelf = (JSONObject) notes.get("UPDATED_BOOKSHELF");
		assertNotNull(shelf);
		Book pharmacology = ((ArrayList<Book>) shelf.get("organization")).get(0);
		assertEquals("active", pharmacology.findSubscription("library").getStatus());
		assertEquals("expired", pharmacology.findSubscription("organization").getStatus());
		for (License l : (ArrayList<License>) shelf.get("membership")) {
			assertEquals(l.getType(), l.getType().equals("organization") ? "expired" : "active", l.getStatus());
		}
	}
}
