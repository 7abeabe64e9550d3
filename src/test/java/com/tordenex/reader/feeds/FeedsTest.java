/*
 * Checks the feeds screen opened from the reader's menu, which lists the annotations the sync
 * brings for the signed-in user. The Latest tab lists them newest first, and the Contents tab
 * groups them by chapter and topic. The helpers seed annotation JSON on the server, open the
 * reader, feeds and filter screens in turn, and read rows back by binding them through the lists'
 * adapters. A filter's choices take effect only when applied and handed back to the feeds, and
 * each badge's cancel control clears that filter's choice again.
 */
package com.tordenex.reader.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.reader.ReaderSession;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.host.AppHost;

/**
 * The feeds from the program's start: the reader's feeds menu item opens the native feeds screen,
 * which lists the book's annotations, the user's own and those shared into the user's groups, as
 * the sync brings them (the user's own group of the book is "private-{user}-{book}").
 */
public class FeedsTest extends ReaderSession {

	/**
	 * Builds one server annotation. groups holds the owner's private group first and then any
	 * shared groups. spineId follows the chapter: "ch1" gives chapter1 and anything else chapter2.
	 * lastModifiedTime gets a GMT+00:00 suffix appended to the given time text.
	 */
	private static JSONObject annotation(String id, String type, String owner, String chapter, String topic,
			String time, String... groups) throws Exception {
		return new JSONObject().put("id", id).put("type", type).put("owner", owner)
				.put("groups", new JSONArray(List.of(groups))).put("chapterId", chapter).put("topicId", topic)
				.put("spineId", chapter.equals("ch1") ? "chapter1" : "chapter2").put("startRange", 10)
				.put("endRange", 20).put("lastModifiedTime", time + " GMT+00:00");
	}

	/** Tess's note shared into Lighthouse Club (robin's group) and robin's own web link. */
	private void robinsBook() throws Exception {
		// Seeds a note from user u1002, shared into group g3002, and a web link owned by u1001 and
		// kept in that user's private group. Both reach the reader with open()'s sync.
		server.addAnnotation("robin@example.com", "b1001", annotation("n-tess", "note", "u1002", "ch1", "ch1-boats",
				"Mon Mar 04 2024 10:00:00", "private-u1002-b1001", "g3002").put("noteText", "Count the boats"));
		server.addAnnotation("robin@example.com", "b1001", annotation("w-robin", "weblink", "u1001", "ch2", "",
				"Tue Mar 05 2024 10:00:00", "private-u1001-b1001").put("label", "Lamp history").put("url", "example.com/lamp"));
		open();
	}

	/** The reader's feeds menu item: the feeds screen, loaded. */
	private FeedsActivity openFeeds() throws Exception {
		// showPage() runs first so the reader has synced before the feeds read the annotations.
		// settle gives the feeds screen time to load its lists.
		showPage();
		shadowOf(reader).clickMenuItem(R.id.item_feed);
		FeedsActivity feeds = AppHost.open(reader, FeedsActivity.class);
		AppHost.settle(300);
		return feeds;
	}

	/** The ids of the "Latest" tab's rows, in order. */
	private static List<String> latest(FeedsActivity feeds) {
		ListView list = feeds.findViewById(R.id.listview_feeds);
		List<String> ids = new ArrayList<>();
		// A hidden list counts as empty, so a feeds screen in its empty state gives no ids.
		for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
			ids.add(((AnnotationRecord) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}

	/** The "Latest" tab's row of that annotation, as the list binds it. */
	private static View row(FeedsActivity feeds, String id) {
		ListView list = feeds.findViewById(R.id.listview_feeds);
		// getView binds a fresh row at the annotation's index, so the id must be in the list.
		int i = latest(feeds).indexOf(id);
		return list.getAdapter().getView(i, null, list);
	}

	/** The "Contents" tab: each chapter/topic heading with the ids under it. */
	@SuppressWarnings("unchecked")
	private static List<String> contents(FeedsActivity feeds) {
		ExpandableListView list = feeds.findViewById(R.id.content_feeds);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> out = new ArrayList<>();
		for (int g = 0; list.getVisibility() == View.VISIBLE && g < adapter.getGroupCount(); g++) {
			HashMap<String, Object> group = (HashMap<String, Object>) adapter.getGroup(g);
			// Each group becomes "chapName / topicName: ids". A group without a topic prints null,
			// as the expected lines show.
			StringBuilder line = new StringBuilder(group.get("chapName") + " / " + group.get("topicName") + ":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				line.append(" ").append(((AnnotationRecord) adapter.getChild(g, c)).getId());
			}
			out.add(line.toString());
		}
		return out;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int avatar(View row) {
		// Avatars are compared by the drawable resource they were created from.
		return shadowOf(((ImageView) row.findViewById(R.id.img_user)).getDrawable()).getCreatedFromResId();
	}

	/** Ticks the row of the filter's list that shows that label. */
	private static void tick(View row, String label) {
		// Rows are bound by position, so the label is checked before ticking to be sure the right
		// row is hit.
		assertEquals(label, text(row, R.id.txt_label));
		row.findViewById(R.id.checkbox).performClick();
	}

	/** The filter screen from the feeds' "Filter" control. */
	private FeedsFilterActivity openFilter(FeedsActivity feeds, int tab) {
		feeds.findViewById(R.id.txt_filters).performClick();
		// The tests use tab 0 for chapters/topics, 1 for annotation types, and 2 for groups, which
		// only a teacher's filter has.
		FeedsFilterActivity filter = AppHost.open(feeds, FeedsFilterActivity.class);
		((TabHost) filter.findViewById(R.id.tabhost)).setCurrentTab(tab);
		AppHost.settle(100);
		return filter;
	}

	private static void apply(FeedsFilterActivity filter, FeedsActivity feeds) {
		// Applying finishes the filter. Handing it back delivers its result to the feeds, and
		// settle lets them refilter.
		filter.findViewById(R.id.btnApplyFilter).performClick();
		assertTrue(filter.isFinishing());
		AppHost.back(filter, feeds);
		AppHost.settle(300);
	}

	@Test
	public void theFeedsListTheBooksAnnotationsAndTheGroupsByTimeAndByChapter() throws Exception {
		// These three are seeded before robinsBook() adds two more, so five annotations arrive
		// with the sync.
		server.addAnnotation("robin@example.com", "b1001", annotation("h-robin", "highlight", "u1001", "ch1", "",
				"Sat Mar 02 2024 10:00:00", "private-u1001-b1001").put("selectedText", "The boats go out")
				.put("cssClass", "op_highlightBlue"));
		server.addAnnotation("robin@example.com", "b1001", annotation("x-tess", "hyperlink", "u1002", "ch2", "ch2-stairs",
				"Sun Mar 03 2024 10:00:00", "private-u1002-b1001", "g3002").put("label", "See the old light")
				.put("linkedBookId", "b1002").put("linkedBookTitle", "Tides and Charts")
				.put("linkedChapterTitle", "Old lights").put("linkedSpineId", "chapter3"));
		server.addAnnotation("robin@example.com", "b1001", annotation("v-tess", "voice", "u1002", "ch2", "ch2-keeper",
				"Fri Mar 01 2024 10:00:00", "private-u1002-b1001", "g3002").put("label", "The keeper's song")
				.put("audioId", "a1").put("downloadUrl", "a1.mp4"));
		robinsBook();
		FeedsActivity feeds = openFeeds();
		// Latest orders by lastModifiedTime, newest first.
		assertEquals(List.of("w-robin", "n-tess", "x-tess", "h-robin", "v-tess"), latest(feeds));
		View highlight = row(feeds, "h-robin");
		// A row's heading names the owner and the kind of annotation. The body text comes from the
		// type's own field: selectedText, the link labels, the voice label, or noteText.
		assertEquals("Robin Reader created a highlight", text(highlight, R.id.user));
		assertEquals("The boats go out", text(highlight, R.id.txt_content));
		View link = row(feeds, "x-tess");
		assertEquals("Tess Teacher created a link to another book", text(link, R.id.user));
		assertEquals(List.of("See the old light", "Tides and Charts", "Old lights"), List.of(text(link, R.id.hyperlink_label),
				text(link, R.id.hyperlink_book_title), text(link, R.id.hyperlink_chapter_title)));
		View voice = row(feeds, "v-tess");
		assertEquals("Tess Teacher created a voice note", text(voice, R.id.user));
		assertEquals("The keeper's song", text(voice, R.id.voiceAnnotationText));
		View tess = row(feeds, "n-tess");
		assertEquals("Tess Teacher created a note", text(tess, R.id.user));
		assertEquals("Chapter 1: Morning Tide", text(tess, R.id.txt_chapter));
		// The topic line shows the topic's title, which is looked up from topicId ch1-boats.
		assertEquals("The boats go out", text(tess, R.id.txt_topic));
		assertEquals("Count the boats", text(tess, R.id.txt_content));
		// The owner's role picks the avatar: u1002's rows show the teacher drawable and u1001's
		// the student one.
		assertEquals(R.drawable.ic_teacher, avatar(tess));
		// another's annotation is read-only
		assertFalse(tess.findViewById(R.id.img_delete_annotation).isEnabled());
		View robin = row(feeds, "w-robin");
		assertEquals("Robin Reader created a web link", text(robin, R.id.user));
		assertEquals("Lamp history", text(robin, R.id.weblink_label));
		assertEquals("example.com/lamp", text(robin, R.id.weblink_url));
		assertEquals(R.drawable.ic_student, avatar(robin));
		// Only the signed-in user's own row has delete enabled.
		assertTrue(robin.findViewById(R.id.img_delete_annotation).isEnabled());

		((TabHost) feeds.findViewById(R.id.tabhost)).setCurrentTabByTag("contents");
		AppHost.settle(100);
		// Each chapter's groups follow the order shown: the topic-less group, then the topics. In
		// chapter 2 that is no topic, then ch2-stairs, then ch2-keeper.
		assertEquals(List.of("Chapter 1: Morning Tide / null: h-robin", "Chapter 1: Morning Tide / The boats go out: n-tess",
				"Chapter 2: The Lamp Room / null: w-robin", "Chapter 2: The Lamp Room / One hundred and twelve steps: x-tess",
				"Chapter 2: The Lamp Room / The keeper's log: v-tess"), contents(feeds));
		// The expand/collapse controls show on this tab. Every group starts expanded, and both
		// controls act on all groups, checked at the first and last.
		assertEquals(View.VISIBLE, feeds.findViewById(R.id.expand_collapse_container).getVisibility());
		ExpandableListView list = feeds.findViewById(R.id.content_feeds);
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(4));
		feeds.findViewById(R.id.txt_collapse_all).performClick();
		assertFalse(list.isGroupExpanded(0) || list.isGroupExpanded(4));
		feeds.findViewById(R.id.txt_expand_all).performClick();
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(4));

		// closed, a sync brings another shared note, and the feeds list it when opened again
		shadowOf(feeds).clickMenuItem(android.R.id.home);
		// The home item finishes the feeds. Handing back to the reader and closing the feeds lets
		// the reader's menu be used again.
		AppHost.back(feeds, reader);
		AppHost.close(feeds);
		// A note added after the first sync reaches the reader only through the save-sync item,
		// awaited by its syncData script.
		server.addAnnotation("robin@example.com", "b1001", annotation("n-later", "note", "u1002", "ch2", "ch2-stairs",
				"Wed Mar 06 2024 10:00:00", "private-u1002-b1001", "g3002").put("noteText", "Count the steps"));
		shadowOf(reader).clickMenuItem(R.id.item_save_sync);
		assertTrue(AppHost.waitFor(() -> sent("notifyJSObservers('syncData', ") != null));
		shadowOf(reader).clickMenuItem(R.id.item_feed);
		feeds = AppHost.open(reader, FeedsActivity.class);
		AppHost.settle(300);
		// Opened again, the feeds list the new, newest note first.
		assertEquals(List.of("n-later", "w-robin", "n-tess", "x-tess", "h-robin", "v-tess"), latest(feeds));
	}

	@Test
	public void theFilterNarrowsTheFeedsAndClearingItRestoresThem() throws Exception {
		robinsBook();
		FeedsActivity feeds = openFeeds();
		// annotation types: notes only
		FeedsFilterActivity filter = openFilter(feeds, 1);
		// This user's filter shows two tabs, chapters/topics and annotation types.
		assertEquals(2, ((TabHost) filter.findViewById(R.id.tabhost)).getTabWidget().getTabCount());
		ListView types = filter.findViewById(R.id.listAnnotation);
		// Row 0 of the types list is Note. Applied, it leaves only the shared note, and the badge
		// counts one chosen type.
		tick(types.getAdapter().getView(0, null, types), "Note");
		apply(filter, feeds);
		assertEquals(List.of("n-tess"), latest(feeds));
		assertEquals("1 annotation types", text(feeds.getWindow().getDecorView(), R.id.annotation_count_badge));
		// Cancelling the type badge hides the selector and brings both rows back.
		feeds.findViewById(R.id.btn_cancel_annotation_badge).performClick();
		AppHost.settle(300);
		assertEquals(View.GONE, feeds.findViewById(R.id.annotation_selector).getVisibility());
		assertEquals(List.of("w-robin", "n-tess"), latest(feeds));

		// chapters/topics: chapter 2 only
		filter = openFilter(feeds, 0);
		ExpandableListView chapters = filter.findViewById(R.id.chapter_topic_list);
		// Group 1 of the chapter list is chapter 2. Applying it narrows the Latest and Contents
		// tabs alike.
		tick(chapters.getExpandableListAdapter().getGroupView(1, true, null, chapters), "Chapter 2: The Lamp Room");
		apply(filter, feeds);
		assertEquals(List.of("w-robin"), latest(feeds));
		((TabHost) feeds.findViewById(R.id.tabhost)).setCurrentTabByTag("contents");
		AppHost.settle(100);
		assertEquals(List.of("Chapter 2: The Lamp Room / null: w-robin"), contents(feeds));
		assertEquals("1 chapters/topics", text(feeds.getWindow().getDecorView(), R.id.chapter_count_badge));
		feeds.findViewById(R.id.btn_cancel_chapter_badge).performClick();
		AppHost.settle(300);
		// Cleared, the chapter filter again shows both chapter groups, one for each annotation.
		assertEquals(2, contents(feeds).size());
		assertEquals(List.of("w-robin", "n-tess"), latest(feeds));
	}

	@Test
	public void tappingAFeedJumpsToItsAnnotationInTheReader() throws Exception {
		robinsBook();
		FeedsActivity feeds = openFeeds();
		// The jump control finishes the feeds and sends the page the annotation's id. It also
		// opens the note in readOnly mode with the annotation's JSON.
		row(feeds, "n-tess").findViewById(R.id.img_jumpto).performClick();
		AppHost.settle(100);
		assertTrue(feeds.isFinishing());
		assertNotNull(sent("notifyJSObservers('moveToAnnotationNative', 'n-tess')"));
		Intent note = AppHost.started(NoteActivity.class);
		assertEquals("readOnly", note.getStringExtra("mode"));
		assertEquals("n-tess", new JSONObject(note.getStringExtra("data")).getString("id"));
	}

	@Test
	public void aTeacherSeesTheGroupsAnnotationsFiltersByGroupAndDeletesFromTheFeed() throws Exception {
		// Seeded for the teacher account: a note by u1001 shared into g3002 and a note by u1002
		// shared into g3001.
		server.addAnnotation("teacher@example.com", "b1001", annotation("n-robin", "note", "u1001", "ch1", "",
				"Mon Mar 04 2024 10:00:00", "private-u1001-b1001", "g3002").put("noteText", "Why 112 steps?"));
		server.addAnnotation("teacher@example.com", "b1001", annotation("n-tess", "note", "u1002", "ch2", "ch2-keeper",
				"Tue Mar 05 2024 10:00:00", "private-u1002-b1001", "g3001").put("noteText", "Read the log aloud"));
		open("teacher@example.com", "Lamp-Room-9");
		FeedsActivity feeds = openFeeds();
		// Newest first, so the u1002 note comes before the u1001 note.
		assertEquals(List.of("n-tess", "n-robin"), latest(feeds));
		View robin = row(feeds, "n-robin");
		assertEquals("Why 112 steps?", text(robin, R.id.txt_content));
		// The count is 1 although groups holds two entries, so the private group is left out of
		// it.
		assertEquals("1 groups", text(robin, R.id.txt_groups_count));

		// the groups tab (teachers only): Lighthouse Club
		FeedsFilterActivity filter = openFilter(feeds, 2);
		ListView groups = filter.findViewById(R.id.listGroups);
		// Item 1 is the group the u1001 note was shared into. Ticking it and applying keeps only
		// that note, and the badge counts one group.
		assertEquals(List.of("Harbour Readers", "Lighthouse Club"), List.of(groups.getAdapter().getItem(0), groups.getAdapter().getItem(1)));
		View club = groups.getAdapter().getView(1, null, groups);
		club.findViewById(R.id.chkboxFeedsContent).performClick();
		apply(filter, feeds);
		assertEquals(List.of("n-robin"), latest(feeds));
		assertEquals("1 groups", text(feeds.getWindow().getDecorView(), R.id.group_count_badge));
		feeds.findViewById(R.id.btn_cancel_group_badge).performClick();
		AppHost.settle(300);
		assertEquals(List.of("n-tess", "n-robin"), latest(feeds));

		// the teacher's own note is deleted from the feed
		row(feeds, "n-tess").findViewById(R.id.img_delete_annotation).performClick();
		AppHost.settle(100);
		// Delete asks for confirmation first. Confirming removes the note from both tabs and sends
		// the page processAnnotation with its id.
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle(300);
		assertEquals(List.of("n-robin"), latest(feeds));
		assertEquals(List.of("Chapter 1: Morning Tide / null: n-robin"), contents(feeds));
		assertTrue(sent("notifyJSObservers('processAnnotation', ").contains("n-tess"));
	}
}
