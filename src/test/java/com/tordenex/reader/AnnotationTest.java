/*
 * Drives annotation flows through a ReaderSession, with the test playing both the user, clicking
 * the action mode and the annotation screens, and the page, answering over the bridge with
 * performAction and updateData. The usual path runs choose, then overlapChecked, then the
 * annotation screen opens and is saved and closed. After that processed() reads the JSON the app
 * handed the page, pageKeeps reports it back as the page's record, and stored() reads what the
 * database then holds. Taps, sharing, deletion, sync and media uploads follow the same pattern.
 * Real spinner selection is switched on before each test and cleared after it.
 */
package com.tordenex.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.tordenex.main.DataTestSupport;
import com.tordenex.main.OpenPageDatabase;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.FileExplorer;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.host.AppHost;

/**
 * Annotations from the program's start (see ReaderSession for how the page is played): made on a
 * selection through the action mode and the annotation screens, tapped, shared, edited, deleted,
 * synced and, for recordings and files, their media uploaded. The page's part: it answers
 * checkSelectionOverlapped (performAction 107), and keeps what processAnnotation hands it as the
 * record it makes (updateData 104/3 for a new one, 122/3 for a change).
 */
public class AnnotationTest extends ReaderSession {

	/**
	 * Used as lastModifiedTime for every new record that pageKeeps reports.
	 */
	private static final String WHEN = "Mon Mar 04 2024 10:00:00";

	/** Spinners report a selection as the platform does (on layout, when it changed), not at once on every setSelection. */
	@Before
	public void realSpinners() {
		// The value is a JVM-wide system property, so it is cleared after each test to leave other
		// test classes with Robolectric's default spinner behaviour.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void shadowSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void aNoteMadeOnASelectionIsStored() throws Exception {
		open();
		showPage();
		NoteActivity note = select(R.id.note_annotation, NoteActivity.class);
		// Save stays disabled until the note has text.
		assertFalse(note.findViewById(R.id.btn_save).isEnabled());
		((EditText) note.findViewById(R.id.note_text)).setText("Tide tables");
		note.findViewById(R.id.btn_save).performClick();
		closed(note, reader);
		JSONObject made = processed();
		assertEquals("create", made.getString("action"));
		assertEquals("Tide tables", made.getJSONObject("data").getString("noteText"));
		// A new note is shared only with the private group named after the user and the book, here
		// u1001 and b1001.
		assertEquals("[\"private-u1001-b1001\"]", made.getJSONObject("data").getJSONArray("groups").toString());
		// The page reports the record as n-1; the stored row then has that id, the signed-in owner
		// u1001 and isDirty true, since it has not been synced yet.
		pageKeeps(made, "n-1", true);
		JSONObject stored = stored().getJSONObject(0);
		assertEquals("n-1", stored.getString("id"));
		assertEquals("Tide tables", stored.getString("noteText"));
		assertEquals("u1001", stored.getString("owner"));
		assertTrue(stored.getBoolean("isDirty"));
	}

	@Test
	public void highlightsWeblinksAndHyperlinksAreMadeTheSameWay() throws Exception {
		open();
		showPage();
		choose(R.id.highlight_annotation);
		// A highlight opens no screen: the colour popup shows, the second colour gives
		// op_highlightGreen and closes the popup, and only then is the overlap checked.
		PopupWindow colours = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		colours.getContentView().findViewById(R.id.btnColor2).performClick();
		AppHost.settle(50);
		assertFalse(colours.isShowing());
		overlapChecked();
		JSONObject highlight = processed();
		assertEquals("highlight", highlight.getString("type"));
		assertEquals("op_highlightGreen", highlight.getJSONObject("data").getString("cssClass"));
		pageKeeps(highlight, "h-1", true);

		WeblinkActivity web = select(R.id.weblink_annotation, WeblinkActivity.class);
		((EditText) web.findViewById(R.id.edt_weblinkURL)).setText("harbour.example.org/tides");
		((EditText) web.findViewById(R.id.edt_weblink)).setText("Tide tables");
		web.findViewById(R.id.btn_save).performClick();
		closed(web, reader);
		JSONObject weblink = processed();
		assertEquals("http://harbour.example.org/tides", weblink.getJSONObject("data").getString("url"));
		pageKeeps(weblink, "w-1", true);

		// a link to the second chapter's stairs, chosen in the book's table of contents
		HyperLinkActivity link = select(R.id.hyperlink_annotation, HyperLinkActivity.class);
		((EditText) link.findViewById(R.id.edtLabel_edt)).setText("Up to the lamp");
		// With real spinner selection a pick takes effect only on layout, which is why pick()
		// settles after the item click.
		pick(link.findViewById(R.id.spinnerBooks_edt), "Notes from the Harbour");
		pick(link.findViewById(R.id.spinnerChapter_edt), "One hundred and twelve steps");
		link.findViewById(R.id.imgLinkHyperlinkBook_edt).performClick();
		// The link button asks for confirmation, and the positive button saves the hyperlink.
		confirm();
		closed(link, reader);
		JSONObject hyperlink = processed();
		// A hyperlink reaches the page with action savePreview, not create, and its data names the
		// target book, spine and chapter title.
		assertEquals("savePreview", hyperlink.getString("action"));
		JSONObject target = hyperlink.getJSONObject("data");
		assertEquals("b1001", target.getString("linkedBookId"));
		assertEquals("chapter2", target.getString("linkedSpineId"));
		assertEquals("One hundred and twelve steps", target.getString("linkedChapterTitle"));
		pageKeeps(hyperlink, "y-1", true);

		Map<String, JSONObject> kept = byId(stored());
		assertEquals("op_highlightGreen", kept.get("h-1").getString("cssClass"));
		assertEquals("Tide tables", kept.get("w-1").getString("label"));
		assertEquals("http://harbour.example.org/tides", kept.get("w-1").getString("url"));
		// The topic id of the chosen chapter reaches the stored row even though the processed data
		// checked above does not assert it.
		assertEquals("ch2-stairs", kept.get("y-1").getString("linkedTopicId"));
	}

	@Test
	public void tappedAnnotationsOpenAndAreSharedEditedAndDeleted() throws Exception {
		// A different user signs in, so the records created below belong to the private group of
		// u1002.
		open("teacher@example.com", "Lamp-Room-9");
		showPage();
		JSONObject note = new JSONObject().put("type", "note").put("action", "create").put("data",
				new JSONObject().put("type", "note").put("noteText", "Tide tables").put("groups", new JSONArray().put("private-u1002-b1001")));
		// Both records are reported straight through the bridge, without any screen, so the page
		// already holds them when they are tapped.
		pageKeeps(note, "n-7", true);
		JSONObject mark = new JSONObject().put("type", "highlight").put("action", "create").put("data",
				new JSONObject().put("cssClass", "op_highlightYellow").put("groups", new JSONArray().put("private-u1002-b1001")));
		pageKeeps(mark, "h-7", true);

		// both are tapped: a menu of the two; the highlight's colour is changed in it
		ListView menu = tap("n-7", "h-7");
		// Row 1 is the highlight; its fourth colour gives op_highlightBlue, and the change goes
		// back as an existing record with updateData code 122.
		menu.getAdapter().getView(1, null, menu).findViewById(R.id.btnColor4layout).performClick();
		JSONObject recoloured = processed();
		assertEquals("op_highlightBlue", recoloured.getJSONObject("data").getString("cssClass"));
		pageKeeps(recoloured, "h-7", false);
		menu = tap("n-7", "h-7");
		// A fresh tap brings back the menu; row 0 is the note, and tapping its body opens
		// NoteActivity in preview mode with the creator's name.
		menu.getAdapter().getView(0, null, menu).findViewById(R.id.overlappingRelativeLayout).performClick();
		NoteActivity screen = AppHost.open(reader, NoteActivity.class);
		assertEquals("preview", screen.mode);
		assertTrue(AppHost.texts(screen).contains("Created by Tess Teacher"));
		assertTrue(AppHost.texts(screen).contains("Tide tables"));

		// shared with the Lighthouse Club
		screen.findViewById(R.id.btnShare).performClick();
		PopupWindow groups = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = groups.getContentView().findViewById(R.id.listView_groups);
		// Row 1 of the group list is the Lighthouse Club. Its checkbox and saveGroups send an
		// update that appends g3002 after the private group, and the screen counts only the added
		// group, as "1 groups".
		assertEquals("Lighthouse Club", ((com.tordenex.bookshelf.model.Group) list.getAdapter().getItem(1)).getTitle());
		list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).performClick();
		groups.getContentView().findViewById(R.id.saveGroups).performClick();
		JSONObject shared = processed();
		assertEquals("update", shared.getString("action"));
		pageKeeps(shared, "n-7", false);
		assertEquals("[\"private-u1002-b1001\",\"g3002\"]", stored().getJSONObject(0).getJSONArray("groups").toString());
		assertTrue(AppHost.texts(screen).contains("1 groups"));

		// edited in place
		screen.findViewById(R.id.btnEdit).performClick();
		((EditText) screen.findViewById(R.id.note_text)).setText("Tide tables, spring");
		screen.findViewById(R.id.btn_save).performClick();
		// The edited text is reported as a change, and the stored row shows it; cancel then closes
		// the screen.
		pageKeeps(processed(), "n-7", false);
		assertEquals("Tide tables, spring", stored().getJSONObject(0).getString("noteText"));
		screen.findViewById(R.id.btn_cancel).performClick();
		closed(screen, reader);

		// deleted after the confirmation the page asks for
		js(() -> bridge.performAction(130, "{\"id\":\"n-7\"}", 0));
		confirm();
		JSONObject deleted = processed();
		assertEquals("delete", deleted.getString("action"));
		assertEquals("n-7", deleted.getJSONObject("data").getString("id"));
		JSONArray left = stored();
		assertEquals(1, left.length());
		assertEquals("op_highlightBlue", left.getJSONObject(0).getString("cssClass"));
	}

	@Test
	public void annotationsSyncToTheServerAndComeBackOnAnotherStart() throws Exception {
		open();
		showPage();
		NoteActivity note = select(R.id.note_annotation, NoteActivity.class);
		((EditText) note.findViewById(R.id.note_text)).setText("Bring a lamp");
		note.findViewById(R.id.btn_save).performClick();
		closed(note, reader);
		pageKeeps(processed(), "n-sync", true);
		// The sync menu item sends the dirty note to the server, and the page is then told with a
		// syncData message.
		shadowOf(reader).clickMenuItem(R.id.item_save_sync);
		assertTrue(AppHost.waitFor(() -> sent("notifyJSObservers('syncData', ") != null));
		// Once synced, the row's isDirty flag is false.
		assertFalse("the synced note is still to be sent", byId(stored()).get("n-sync").getBoolean("isDirty"));

		// another device: the app's data is gone, robin signs in and opens the book again
		File database = new File(StoragePaths.getInstance().getBasePath(), "OpenPageDatabase.db");
		// The app is restarted before the database file is deleted; the delete has to succeed for
		// the reopen to start with no local data.
		AppHost.restart();
		assertTrue(database.delete());
		open();
		showPage();
		// With the local data gone, the note reaches the page from the server in
		// handleResponseFromNative with code '8' and is stored locally again.
		String synced = sent("handleResponseFromNative('8', ");
		assertTrue(synced.contains("n-sync"));
		assertTrue(synced.contains("Bring a lamp"));
		assertEquals("Bring a lamp", byId(stored()).get("n-sync").getString("noteText"));
	}

	@Test
	public void voiceAndFileAnnotationsAreSavedAndTheirMediaUploaded() throws Exception {
		open();
		showPage();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		// Every source reports 4000 ms, so the saved recording has length 4 (4000 / 1000 seconds).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));

		VoiceAnnotationActivity voice = select(R.id.voice_annotation, VoiceAnnotationActivity.class);
		voice.findViewById(R.id.btn_record).performClick();
		voice.findViewById(R.id.btn_stop_edt).performClick();
		((EditText) voice.findViewById(R.id.edt_voice_annotation)).setText("Foghorn");
		voice.findViewById(R.id.btn_save).performClick();
		closed(voice, reader);
		JSONObject recording = processed();
		assertEquals(4, recording.getJSONObject("data").getInt("length"));
		String voiceId = recording.getJSONObject("data").getString("id");
		// what the microphone gave the recorder (Robolectric's MediaRecorder writes no file)
		byte[] sound = "a recording".getBytes(StandardCharsets.UTF_8);
		// The file is written to recordings/<id>.mp4 under the book's folder before the sync
		// below, which must then upload exactly these bytes.
		Files.write(new File(StoragePaths.getInstance().getFolderPath("b1001") + "/recordings/" + voiceId + ".mp4").toPath(), sound);
		pageKeeps(recording, voiceId, true);

		// The chart is placed in the app's external files directory, which the file explorer
		// reaches through READ_EXTERNAL_STORAGE, granted above.
		File chart = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "chart.pdf");
		Files.write(chart.toPath(), "a tide chart".getBytes(StandardCharsets.UTF_8));
		FileAnnotationActivity file = select(R.id.file_annotation, FileAnnotationActivity.class);
		file.findViewById(R.id.btnBrowse).performClick();
		FileExplorer explorer = AppHost.open(file, FileExplorer.class);
		browse(explorer, chart);
		closed(explorer, file);
		((EditText) file.findViewById(R.id.edt_file_annotation)).setText("Charts");
		// cancel asks before the label and the chart are dropped; the user stays and saves
		file.findViewById(R.id.btn_cancel).performClick();
		AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(discard.isShowing());
		assertFalse(file.isFinishing());
		discard.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		file.findViewById(R.id.btn_save).performClick();
		closed(file, reader);
		JSONObject attached = processed();
		String fileAnnotationId = attached.getJSONObject("data").getString("id");
		JSONObject chartFile = attached.getJSONObject("data").getJSONArray("files").getJSONObject(0);
		assertEquals("chart.pdf", chartFile.getString("name"));
		String chartId = chartFile.getString("id");
		pageKeeps(attached, fileAnnotationId, true);
		// the page's link to the file opens the copy kept with the book in a viewer
		String link = new JSONObject().put("id", fileAnnotationId).put("fileId", chartId).toString();
		// Action 129 names the annotation and the file. The viewer started for it gets
		// ACTION_VIEW, the pdf type and a content URI with a read grant, and that URI yields the
		// chart's bytes.
		js(() -> bridge.performAction(129, link, 0));
		Intent viewer = AppHost.awaitStarted();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("content", viewer.getData().getScheme());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("a tide chart", read(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(viewer.getData())));

		shadowOf(reader).clickMenuItem(R.id.item_save_sync);
		// Uploaded media are keyed by the user's email, the book, the annotation id and the file
		// id, which is empty for a recording.
		assertTrue("the recording was not uploaded", AppHost.waitFor(() -> server.media("robin@example.com", "b1001", voiceId, "") != null));
		assertArrayEquals(sound, server.media("robin@example.com", "b1001", voiceId, ""));
		assertTrue(AppHost.waitFor(() -> server.media("robin@example.com", "b1001", fileAnnotationId, chartId) != null));
		assertArrayEquals(Files.readAllBytes(chart.toPath()),
				server.media("robin@example.com", "b1001", fileAnnotationId, chartId));
		// the results came back: the recording's row is synced, the file's row uploaded
		DataTestSupport.Recorder events = new DataTestSupport.Recorder();
		OpenPageDatabase.getInstance().addObserver(events);
		// Each try clears earlier events, asks for the book's dirty uploads and settles, so only a
		// fresh answer counts: one row with status 1. waitFor repeats the try until it holds.
		assertTrue(AppHost.waitFor(() -> {
			events.events.clear();
			OpenPageDatabase.getInstance().loadDirtyUploads("b1001");
			AppHost.settle(100);
			DataEvent rows = events.find("BOOK_UPLOAD_ANNOTATIONS_FETCHED");
			return rows != null && ((JSONArray) rows.value).length() == 1
					&& ((JSONArray) rows.value).optJSONObject(0).optInt("status") == 1;
		}));
		// The observer is removed so it receives no further database events.
		OpenPageDatabase.getInstance().removeObserver(events);
	}

	@Test
	public void leavingTheVoiceScreenWhileItRecordsStopsItsTimer() throws Exception {
		open();
		showPage();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		VoiceAnnotationActivity voice = select(R.id.voice_annotation, VoiceAnnotationActivity.class);
		voice.findViewById(R.id.btn_record).performClick();
		// back with no label drops the new recording and closes the screen
		voice.onBackPressed();
		closed(voice, reader);
		SeekBar progress = voice.findViewById(R.id.seekbar_voice_annotation_edt);
		// The progress is read after the screen has closed. If it is unchanged 2.5 s later, the
		// recording timer has stopped.
		int left = progress.getProgress();
		AppHost.settle(2500);
		assertEquals("the recording's timer still ticks", left, progress.getProgress());
	}

	// ---- the user's and the page's part ----

	/** Text is selected on the page and a kind of annotation chosen in the action mode. */
	private void choose(int type) throws Exception {
		// startActionMode(null) on the reader's web view gives the app's custom action mode, in
		// which each kind of annotation is a button with its own id.
		ActionMode mode = reader.webView.startActionMode(null);
		mode.getCustomView().findViewById(type).performClick();
		AppHost.settle(50);
	}

	/** The page answers the app's checkSelectionOverlapped: the selection overlaps no annotation. */
	private void overlapChecked() throws Exception {
		// The app must have sent checkSelectionOverlapped with an empty argument before the page
		// answers it.
		assertTrue(page().got("notifyJSObservers('checkSelectionOverlapped', '')"));
		// Answering 107 with false lets the app go on to the annotation screen or, for a
		// highlight, to processAnnotation.
		js(() -> bridge.performAction(107, "{\"isSelectionOverlapped\":false}", 0));
	}

	/** Chooses that kind of annotation for a selection: its screen opens. */
	private <T extends Activity> T select(int type, Class<T> screen) throws Exception {
		choose(type);
		overlapChecked();
		// The screen is taken from what the reader started, so the action mode and the overlap
		// answer must both come first.
		return AppHost.open(reader, screen);
	}

	/** The page reports a tap on these annotations; the menu of them the app shows. */
	private ListView tap(String... ids) throws Exception {
		// The report lists the tapped ids, marks the tap as coming from the page and gives the
		// tap's offset (10, 20); the app answers with a popup listing them.
		String tapped = new JSONObject().put("launchedFromPage", true).put("annotations", new JSONArray(ids))
				.put("offset", new JSONObject().put("x", 10).put("y", 20)).toString();
		js(() -> bridge.performAction(100, tapped, 0));
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return menu.getContentView().findViewById(R.id.listViewPopupWindow);
	}

	/** The screen has finished: its result goes back to the caller and the system takes it down. */
	private static void closed(Activity screen, Activity caller) {
		assertTrue(screen.isFinishing());
		// The result is handed to the caller before the screen is taken down, just as the system
		// does.
		AppHost.back(screen, caller);
		AppHost.close(screen);
	}

	/** What the app last handed the page in processAnnotation: {type, action, data}. */
	private JSONObject processed() throws Exception {
		// sentData returns the data of the last message of that name that the app sent to the
		// page.
		return sentData("processAnnotation");
	}

	/** The page keeps what it was handed as its record (with the place of the selection) and tells the app. */
	private void pageKeeps(JSONObject processed, String id, boolean isNew) throws Exception {
		// The data is copied through its string form, so the processed object is left unchanged
		// when the id is added.
		JSONObject record = new JSONObject(processed.getJSONObject("data").toString()).put("id", id);
		if (isNew) {
			// A new record gets what the page itself would add: its type, spine and chapter
			// chapter1, range 12 to 30, WHEN, isDirty true and inSession false. It is reported
			// with updateData code 104.
			record.put("type", processed.getString("type")).put("spineId", "chapter1").put("chapterId", "chapter1")
					.put("startRange", 12).put("endRange", 30).put("lastModifiedTime", WHEN).put("isDirty", true).put("inSession", false);
			js(() -> bridge.updateData(3, 104, record.toString()));
		} else {
			// A change sends only the data with its id, under code 122.
			js(() -> bridge.updateData(3, 122, record.toString()));
		}
	}

	/** The annotations of b1001 in the database. */
	private JSONArray stored() {
		DataTestSupport.Recorder events = new DataTestSupport.Recorder();
		// The observer is added before loadAnnotations, so the answer cannot be missed. If the
		// answer is ANNOTATION_NO_DATA, an empty array is returned.
		OpenPageDatabase.getInstance().addObserver(events);
		OpenPageDatabase.getInstance().loadAnnotations("b1001");
		assertTrue(AppHost.waitFor(() -> events.find("ANNOTATION_DATA_FETCHED") != null || events.find("ANNOTATION_NO_DATA") != null));
		OpenPageDatabase.getInstance().removeObserver(events);
		DataEvent found = events.find("ANNOTATION_DATA_FETCHED");
		return found == null ? new JSONArray() : (JSONArray) found.value;
	}

	private static Map<String, JSONObject> byId(JSONArray list) throws Exception {
		Map<String, JSONObject> out = new HashMap<>();
		for (int i = 0; i < list.length(); i++) {
			// A duplicate id keeps the later row.
			out.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
		}
		return out;
	}

	/** Opens the spinner's list and taps the row with that title. */
	private static void pick(android.view.View spinner, String title) throws Exception {
		Spinner list = (Spinner) spinner;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The spinner's items are JSONObjects matched on "title". performClick opens the list
			// as a dialog, and the row at the same index is clicked there; a title that no item
			// has fails the test.
			if (title.equals(((JSONObject) list.getAdapter().getItem(i)).optString("title"))) {
				list.performClick();
				ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
				rows.performItemClick(null, i, i);
				AppHost.settle(50);
				return;
			}
		}
		throw new AssertionError("no " + title);
	}

	/** The positive button of the dialog on top. */
	private static void confirm() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(50);
	}

	/** Walks the file explorer from "/" down to the file and taps it. */
	private static void browse(FileExplorer explorer, File target) throws Exception {
		ListView list = explorer.findViewById(R.id.listViewFile);
		// The canonical path without its leading "/" is split into names, so /a/b/chart.pdf gives
		// "a", "b", "chart.pdf". Each name is matched against the row labels and its row tapped,
		// which moves the explorer one folder down.
		for (String step : target.getCanonicalPath().substring(1).split("/")) {
			int at = -1;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				android.view.View row = list.getAdapter().getView(i, null, list);
				// With duplicate names the last matching row wins.
				at = step.equals(((android.widget.TextView) row.findViewById(R.id.txtFileName)).getText().toString()) ? i : at;
			}
			assertTrue("no " + step, at >= 0);
			list.performItemClick(null, at, at);
		}
		// Tapping the file itself finishes the explorer with the choice.
		assertTrue(explorer.isFinishing());
	}
}
