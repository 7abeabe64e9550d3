/*
 * Checks OpenPageDatabase directly on a fresh database, with a Recorder observing it. Most loads
 * return nothing and deliver their rows as the data of a named DataEvent, so helpers clear the
 * recorder, call the load and wait for that event. Counts, deletes, getDownloadId and
 * loadEnrichments answer directly. The tests cover annotation fields, edits and deletions, upload
 * and download rows, ISBN-shared book downloads, bookshelf extras, and enrichments with a bad row.
 */
package com.tordenex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tordenex.main.DataTestSupport.Recorder;
import com.tordenex.tracking.DownloadKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

/**
 * The annotation, upload/download and book download rows, written and read the way their callers
 * (AnnotationController, BookDownloadProxy, DownloadService, BookshelfPresenter) use them.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPageDatabaseTest {

	private OpenPageDatabase db;
	/**
	 * Registered as an observer in setUp, so every event the database sends is kept.
	 */
	private Recorder recorder;

	@Before
	public void setUp() throws Exception {
		db = DataTestSupport.openFreshDatabase();
		recorder = new Recorder();
		db.addObserver(recorder);
	}

	/**
	 * Builds an annotation for book b1, owned by u1, in group g1, range 10 to 20, already dirty;
	 * callers add the type's own fields. inSession marks it as made in this session, which decides
	 * whether a delete removes it at once.
	 */
	private static JSONObject annotation(String id, String type, boolean inSession) throws Exception {
		return new JSONObject().put("id", id).put("type", type).put("bookId", "b1").put("owner", "u1")
				.put("groups", new JSONArray().put("g1")).put("startRange", 10).put("endRange", 20)
				.put("chapterId", "c1").put("topicId", "").put("spineId", "s1").put("isDirty", true)
				.put("inSession", inSession).put("lastModifiedTime", "1700000000");
	}

	private JSONArray loadAnnotations() throws Exception {
		// Without clearing, an event left over from an earlier load would satisfy the wait.
		recorder.events.clear();
		db.loadAnnotations("b1");
		assertTrue(AppHost.waitFor(() -> recorder.find("ANNOTATION_DATA_FETCHED") != null
				|| recorder.find("ANNOTATION_NO_DATA") != null));
		// A no-data answer becomes an empty array, so callers can always count the result.
		return recorder.find("ANNOTATION_DATA_FETCHED") == null ? new JSONArray()
				: (JSONArray) recorder.find("ANNOTATION_DATA_FETCHED").data;
	}

	/**
	 * Indexes the loaded rows by id; a repeated id keeps the later row.
	 */
	private Map<String, JSONObject> loadAnnotationsById() throws Exception {
		Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
		JSONArray loaded = loadAnnotations();
		for (int i = 0; i < loaded.length(); i++) {
			byId.put(loaded.getJSONObject(i).getString("id"), loaded.getJSONObject(i));
		}
		return byId;
	}

	@SuppressWarnings("unchecked")
	private ArrayList<String> loadDeletedIds() throws Exception {
		recorder.events.clear();
		db.loadDeletedAnnotations();
		// The event's data is the list of annotation ids kept for the server.
		return (ArrayList<String>) recorder.await("deletedAnnotationsFetched").data;
	}

	@Test
	public void annotationsAreStoredWithTheirTextsAndDeletionsAreReported() throws Exception {
		// One annotation each of note, weblink and highlight, with their own extra fields, so the
		// load must join the right extras back.
		db.saveAnnotation(annotation("n1", "note", false).put("noteText", "remember this"));
		db.saveAnnotation(annotation("w1", "weblink", true).put("label", "Docs").put("url", "http://docs.example/"));
		db.saveAnnotation(annotation("h1", "highlight", false).put("cssClass", "yellow").put("selectedText", "word"));

		Map<String, JSONObject> byId = loadAnnotationsById();
		assertEquals(3, byId.size());
		assertEquals("remember this", byId.get("n1").getString("noteText"));
		assertEquals("g1", byId.get("n1").getJSONArray("groups").getString(0));
		assertEquals("u1", byId.get("n1").getString("owner"));
		assertEquals(10, byId.get("n1").getInt("startRange"));
		assertEquals("Docs", byId.get("w1").getString("label"));
		assertEquals("http://docs.example/", byId.get("w1").getString("url"));
		assertEquals("yellow", byId.get("h1").getString("cssClass"));
		assertEquals("word", byId.get("h1").getString("selectedText"));

		// A local edit (AnnotationController.updateAnnotation: marked dirty, its JSON without
		// isDirty) stays dirty once the extras are refreshed.
		JSONObject edit = annotation("h1", "highlight", false).put("cssClass", "green");
		edit.remove("isDirty");
		// The edit is passed without isDirty and with true as the second argument; the reload
		// checks the row still has isDirty true.
		db.updateAnnotation(edit, true, null);
		// The update sends no event the test waits for, so a fixed settle comes before reloading.
		AppHost.settle(300);
		JSONObject edited = loadAnnotationsById().get("h1");
		assertEquals("green", edited.getString("cssClass"));
		assertTrue(edited.getBoolean("isDirty"));

		// A local delete keeps a synced annotation as a deleted id for the server; one made in this
		// session goes at once.
		db.deleteAnnotation("n1", false);
		// n1 was not made in this session, so it moves to the deleted ids; w1 was, so it goes
		// entirely. Only h1 remains.
		db.deleteAnnotation("w1", false);
		assertEquals(1, loadAnnotations().length());
		assertEquals(java.util.Arrays.asList("n1"), loadDeletedIds());

		// Once the server has it, the flush removes the row.
		db.deleteAnnotation("n1", true);
		// After the second delete of n1, its id is gone from the deleted list.
		assertTrue(loadDeletedIds().isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void recordingAndFileRowsCarryTheirUploadAndDownloadState() throws Exception {
		// as AnnotationController.markForSync (a local voice note) and addFileAnnotations (a server file)
		JSONObject voice = new JSONObject().put("id", "v1").put("bookId", "b1").put("type", "voice")
				.put("downloadUrl", "").put("status", 0).put("isDirty", true).put("downloadStatus", 3);
		JSONObject file = new JSONObject().put("id", "fa1").put("fileId", "f1").put("bookId", "b1")
				.put("name", "a.pdf").put("status", 3).put("isDirty", false).put("downloadStatus", 0);
		// Each row goes into both the upload and the download tables, as a local voice note and a
		// server file would.
		db.insertAnnotationUpload(voice);
		db.insertAnnotationDownload(voice);
		db.insertAnnotationUpload(file);
		db.insertAnnotationDownload(file);

		db.loadDownloadStatuses("b1");
		Map<String, Integer> statuses = new HashMap<String, Integer>();
		for (JSONObject row : (ArrayList<JSONObject>) recorder.await("DOWNLOAD_STATUS_FETCHED").data) {
			// Rows are keyed annotationId/fileId. The voice note has no file id, so its key is
			// v1/, with status 3.
			statuses.put(row.getString("annotationId") + "/" + row.getString("fileId"), row.getInt("status"));
		}
		assertEquals(Integer.valueOf(3), statuses.get("v1/"));
		assertEquals(Integer.valueOf(0), statuses.get("fa1/f1"));

		// The file's download is queued (status 2); the recordings downloader picks it up.
		db.updateAnnotationDownload(new JSONObject().put("id", "fa1").put("fileId", "f1")
				.put("downloadStatus", 2).put("downloadUrl", "http://files.example/f1.pdf"));
		// Of the two rows, only the file just set to status 2 comes back, typed file and carrying
		// the URL just stored.
		db.loadDownloadableRecordings();
		ArrayList<JSONObject> queued = (ArrayList<JSONObject>) recorder.await("DOWNLOADABLE_RECORDINGS_FETCHED").data;
		assertEquals(1, queued.size());
		assertEquals("fa1", queued.get(0).getString("id"));
		assertEquals("f1", queued.get(0).getString("fileId"));
		assertEquals("file", queued.get(0).getString("type"));
		assertEquals("http://files.example/f1.pdf", queued.get(0).getString("url"));

		// Deletes return the number of rows removed, so a second delete of v1's downloads returns
		// 0.
		assertEquals(1, db.deleteAnnotationUploads("v1"));
		assertEquals(1, db.deleteAnnotationDownloads("v1"));
		assertEquals(0, db.deleteAnnotationDownloads("v1"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void downloadRowsAreSharedByBooksWithTheSameIsbn() throws Exception {
		// b1 and b2 share ISBN 978-1, but only b1's row gets download id 77.
		db.insertDownload("b1", "978-1");
		db.updateDownloadId("b1", DownloadKeys.downloadIdKey, 77);
		db.insertDownload("b2", "978-1");

		// A second book with the ISBN joins the running download; an ISBN with none gets 0.
		assertEquals(77, db.getDownloadId("978-1"));
		assertEquals(0, db.getDownloadId("978-9"));
		assertEquals(2, db.countDownloadsByIsbn("978-1"));

		db.loadDownloads();
		ArrayList<JSONObject> rows = (ArrayList<JSONObject>) recorder.await("DOWNLOAD_DATA_FETCHED").data;
		assertEquals(2, rows.size());
		// Row order is not assumed; b1's row is picked by its book id.
		JSONObject first = rows.get(0).getString(DownloadKeys.bookIdKey).equals("b1") ? rows.get(0) : rows.get(1);
		assertEquals(77, first.getLong(DownloadKeys.downloadIdKey));
		assertEquals("978-1", first.getString(DownloadKeys.isbnKey));

		assertEquals(1, db.deleteDownload("b1"));
		// deleteDownload also sends DOWNLOAD_ROW_DELETED with the count as its data. Afterwards
		// only b2 holds the ISBN.
		assertEquals(Integer.valueOf(1), recorder.find("DOWNLOAD_ROW_DELETED").data);
		assertEquals(1, db.countDownloadsByIsbn("978-1"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBookKeepsItsExtrasOnceItsDetailsFillTheDefaults() throws Exception {
		// as the shelf is saved, then a download stores the book's details
		db.saveBookshelf(new JSONArray().put(new JSONObject().put("id", "b1").put("isbn", "978-1")
				.put("subscriptions", new JSONArray()).put("pendingInvites", 2).put("isSearchDBEncrypted", true)), false, null);
		// The details arrive after saveBookshelf stored pendingInvites and isSearchDBEncrypted.
		// The reload must show both the earlier extras and the new eventMetadata.
		db.updateBookDetails(new JSONObject().put("eventMetadata", new JSONObject().put("course", "c1")), "b1");
		AppHost.settle(300);
		// Cleared after the settle so the wait sees only this reload's event.
		recorder.events.clear();
		db.loadBookshelf(false);
		JSONObject book = ((ArrayList<JSONObject>) recorder.await("BOOKSHELF_DATA_FETCHED").data).get(0);
		assertEquals(2, book.getInt("pendingInvites"));
		assertTrue(book.getBoolean("isSearchDBEncrypted"));
		assertEquals("c1", book.getJSONObject("eventMetadata").getString("course"));
	}

	@Test
	public void enrichmentsKeepTheGoodRowsAndTheirBookIdWhenOneRowIsBad() throws Exception {
		JSONArray enrichments = new JSONArray()
				.put(new JSONObject().put("id", "e1").put("title", "Video").put("fileSize", 10).put("downloadable", true))
				.put(new JSONObject().put("id", "e2").put("fileSize", "large"))
				.put(new JSONObject().put("id", "e3").put("title", "Audio").put("fileSize", 20));

		// e2 has a string fileSize and no title. Saving it must not stop e1 and e3 from being
		// stored, each with bookId book-7 from the argument.
		db.saveEnrichments(enrichments, "978-1", "book-7", false);

		// Answers directly, looked up by ISBN.
		JSONArray loaded = db.loadEnrichments("978-1");
		assertEquals(2, loaded.length());
		for (int i = 0; i < loaded.length(); i++) {
			assertEquals("book-7", loaded.getJSONObject(i).getString("bookId"));
			assertFalse(loaded.getJSONObject(i).getString("id").equals("e2"));
		}
	}
}
