/*
 * Opens My groups for book b1001 after signing in from the launch screen, as the student or the
 * teacher, and works its list, row menus and code dialog. open performs the sign-in and sends the
 * shelf the "myGroups" event. rows turns the adapter's group rows into comparable strings. option,
 * enter and confirm act on the latest popup, dialog and alert, while loaded and toast wait for
 * asynchronous results. The tall screen qualifier lets ListView lay out every row, which option
 * needs because it reads only laid-out children. The last test reaches the screen through an
 * invite link after a restart.
 */
package com.tordenex.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.AppHost;
import standin.host.HostDownloads;
import standin.host.HostResultReceiver;
import standin.host.HostTabHost;

/**
 * My groups for a book, from the program's start against the stand-in server: the book's groups,
 * creating, editing and deleting a group, inviting by e-mail, joining by code, leaving, and the
 * invite link. Seed: g3001 "Harbour Readers" (code HARBOUR-7, robin invited) and g3002
 * "Lighthouse Club" (code LAMP-42, robin a member), both the teacher's, on b1001.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp", shadows = { HostDownloads.class, HostTabHost.class, HostTabHost.Spec.class,
		HostResultReceiver.class })
public class MyGroupsTest {

	private BookshelfActivity shelf;

	@Before
	public void setUp() throws Exception {
		// Every test starts signed out, from a reset host.
		AppHost.reset();
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Signs in from the program's start and opens My groups for b1001, as the book's menu entry does. */
	private MyGroupsActivity open(String user, String password) throws Exception {
		// The result is cast to BookshelfActivity, so signing in with these users must end on the
		// shelf.
		shelf = (BookshelfActivity) AppHost.signIn(AppHost.followAll(AppHost.launch(LaunchActivity.class, null)), user,
				password);
		// Calling update directly with the "myGroups" event for b1001 starts MyGroupsActivity
		// without opening the tile's menu.
		shelf.update(null, new DataEvent("myGroups", "b1001"));
		MyGroupsActivity screen = AppHost.follow(MyGroupsActivity.class);
		AppHost.settle(300);
		return screen;
	}

	/** The group rows as shown: "title | By owners | (code)". */
	private static List<String> rows(MyGroupsActivity screen) {
		ListView list = screen.findViewById(R.id.list_groups);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Adapter items that are not a Group are skipped, so the list holds only group rows.
			if (adapter.getItem(i) instanceof Group) {
				// Row views are built from the adapter rather than read from the list, so rows
				// scrolled off screen are counted too.
				View row = adapter.getView(i, null, list);
				rows.add(text(row, R.id.txt_group_title) + " | " + text(row, R.id.txt_group_owner) + " | "
						+ text(row, R.id.txt_group_members));
			}
		}
		return rows;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static boolean shows(MyGroupsActivity screen, String title) {
		// Matching the title followed by " |" stops "Tide Watchers" from matching the row "Tide
		// Watchers Club".
		return rows(screen).stream().anyMatch(r -> r.startsWith(title + " |"));
	}

	/** Picks an entry of a group row's options menu. */
	private static void option(MyGroupsActivity screen, String title, int entry) {
		ListView list = screen.findViewById(R.id.list_groups);
		View row = null;
		// Unlike rows, this reads the laid-out children, since only those can be clicked; if
		// several rows share the title, the last one wins.
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView name = child.findViewById(R.id.txt_group_title);
			if (name != null && name.getText().toString().equals(title)) {
				row = child;
			}
		}
		assertNotNull("no row " + title, row);
		// The row's popup button opens a PopupWindow whose content is a ListView of option labels,
		// compared with the resource text of entry.
		row.findViewById(R.id.img_popupwindow).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView options = (ListView) popup.getContentView();
		// Settling before reading the children gives the popup's list time to lay them out.
		AppHost.settle(100);
		for (int i = 0; i < options.getChildCount(); i++) {
			if (((TextView) options.getChildAt(i)).getText().toString().equals(text(entry))) {
				options.performItemClick(options.getChildAt(i), i, i);
				AppHost.settle(100);
				return;
			}
		}
		throw new AssertionError("no option " + text(entry));
	}

	/** Types into the group code / group name dialog and presses Done. */
	private static void enter(String code) {
		// The group-code and group-name dialogs share the edt_code and btn_done ids, so one helper
		// serves both.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText(code);
		dialog.findViewById(R.id.btn_done).performClick();
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Unlike Shelf.confirm, this does not settle; callers wait afterwards through toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the progress dialog to go. */
	private static void loaded() {
		// Assumes the latest dialog is the progress dialog when this is called.
		assertTrue(AppHost.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
	}

	private static boolean toast(int id) {
		// Passes only once the latest toast equals that exact text, so an earlier, different toast
		// does not satisfy it.
		return AppHost.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void showsTheBooksGroupsFromTheServer() throws Exception {
		MyGroupsActivity screen = open("robin@example.com", "Harbour-2024");
		// The student belongs only to Lighthouse Club. The group they are invited to is counted as
		// a pending invite rather than listed, and the create button is hidden for them.
		assertEquals(List.of("Lighthouse Club | By Tess Teacher | (LAMP-42)"), rows(screen));
		List<String> texts = AppHost.texts(screen);
		assertTrue(texts.toString(), texts.contains("Notes from the Harbour"));
		assertTrue(texts.toString(), texts.contains(text(R.string.FEEDS_FILTER_GROUPS) + " (1)"));
		assertTrue(texts.toString(), texts.contains("1 " + text(R.string.MYGROUP_PENDING_INVITES)));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_createGroup).getVisibility());
	}

	@Test
	public void aTeacherCreatesEditsAndDeletesAGroup() throws Exception {
		MyGroupsActivity screen = open("teacher@example.com", "Lamp-Room-9");
		// The teacher owns both seeded groups.
		assertEquals(2, rows(screen).size());
		screen.findViewById(R.id.btn_createGroup).performClick();
		enter("Tide Watchers");
		assertTrue(toast(R.string.MYGROUP_GROUP_SUCCESSFULLY_CREATED_MESSAGE));
		// The new group is listed first, with a code the test expects to be the name's first eight
		// letters without the space, a dash and two digits, as in TIDEWATC-42.
		assertTrue(rows(screen).toString(), rows(screen).get(0).matches("Tide Watchers \\| By Tess Teacher \\| \\(TIDEWATC-\\d\\d\\)"));

		// Settling gives the list time to lay out the new row before option looks for it among the
		// children.
		AppHost.settle(100);
		option(screen, "Tide Watchers", R.string.MYGROUP_EDIT);
		MyGroupEditActivity edit = AppHost.open(screen, MyGroupEditActivity.class);
		loaded();
		EditText name = edit.findViewById(R.id.group_name);
		assertEquals("Tide Watchers", name.getText().toString());
		name.setText("Tide Watchers Club");
		edit.findViewById(R.id.btn_done).performClick();
		TextView status = edit.findViewById(R.id.txt_request_status_info);
		// Success after an edit shows in the status text on the edit screen, not as a toast.
		assertTrue(AppHost.waitFor(() -> status.getText().toString().contains(text(R.string.MYGROUP_GROUP_UPDATED_SUCCESSFULY_MESSAGE))));
		loaded();
		// Cancel and back return to the list, which must then show the new name.
		edit.findViewById(R.id.btn_cancel).performClick();
		AppHost.back(edit, screen);
		assertTrue(AppHost.waitFor(() -> shows(screen, "Tide Watchers Club")));

		AppHost.settle(100);
		option(screen, "Tide Watchers Club", R.string.MYGROUP_DELETE);
		confirm();
		assertTrue(toast(R.string.GROUP_DELETED_SUCCESSFULLY_MSG));
		// The deleted row disappears at once; refreshGroups then confirms the server holds only
		// the two seeded groups again.
		assertFalse(shows(screen, "Tide Watchers Club"));
		screen.refreshGroups();
		assertTrue(AppHost.waitFor(() -> rows(screen).size() == 2));
	}

	@Test
	public void aTeacherInvitesMembersByEmail() throws Exception {
		MyGroupsActivity screen = open("teacher@example.com", "Lamp-Room-9");
		option(screen, "Lighthouse Club", R.string.MYGROUP_EDIT);
		MyGroupEditActivity edit = AppHost.open(screen, MyGroupEditActivity.class);
		loaded();
		edit.findViewById(R.id.txt_invite_members).performClick();
		MyGroupInviteMemberActivity invite = AppHost.follow(MyGroupInviteMemberActivity.class);
		EditText email = invite.findViewById(R.id.edt_invite_id);
		// The malformed address is refused on the device with a toast, so it is checked without
		// waiting.
		email.setText("not an address");
		invite.findViewById(R.id.btn_add_members).performClick();
		assertEquals(text(R.string.COMMON_INVALID_EMAIL), ShadowToast.getTextOfLatestToast());
		email.setText("new.reader@example.com");
		invite.findViewById(R.id.btn_add_members).performClick();
		// Done sends the invite and closes the invite screen. The edit screen then lists the
		// address with the pending label right after it, next to the existing member.
		invite.findViewById(R.id.btn_done).performClick();
		assertTrue(toast(R.string.MYGROUP_INVITE_SENT_MESSSAGE));
		assertTrue(invite.isFinishing());
		assertTrue(AppHost.waitFor(() -> AppHost.texts(edit).contains("new.reader@example.com")));
		List<String> texts = AppHost.texts(edit);
		// lastIndexOf plus one takes the text after the last occurrence of the address, which must
		// be the pending label.
		assertEquals(text(R.string.PENDING), texts.get(texts.lastIndexOf("new.reader@example.com") + 1));
		assertTrue(texts.contains("Robin Reader"));
	}

	@Test
	public void aStudentJoinsAGroupByItsCode() throws Exception {
		MyGroupsActivity screen = open("robin@example.com", "Harbour-2024");
		screen.findViewById(R.id.btn_haveAGroupCode).performClick();
		// The space is rejected on the device before any request; the dash in the later codes is
		// accepted.
		enter("HARBOUR 7");
		assertEquals(text(R.string.MYGROUP_INVALID_CHARACTER), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_haveAGroupCode).performClick();
		enter("NO-SUCH-CODE");
		// A well-formed but unknown code reaches the server and gets the access-code error.
		assertTrue(toast(R.string.SERVICE_ERROR_INAVLID_ACCESS_CODE));
		screen.findViewById(R.id.btn_haveAGroupCode).performClick();
		enter("HARBOUR-7");
		assertTrue(toast(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS));
		// Joining moves the group the student was invited to into the list, at the top, giving two
		// rows.
		assertEquals("Harbour Readers | By Tess Teacher | (HARBOUR-7)", rows(screen).get(0));
		assertEquals(2, rows(screen).size());
	}

	@Test
	public void aStudentLeavesAGroup() throws Exception {
		MyGroupsActivity screen = open("robin@example.com", "Harbour-2024");
		option(screen, "Lighthouse Club", R.string.MYGROUP_LEAVE_GROUP);
		confirm();
		assertTrue(toast(R.string.GROUP_LEFT_SUCCESSFULLY_MSG));
		// The row goes at once, and a reload half a second later still shows none, so the leave
		// reached the server.
		assertTrue(rows(screen).isEmpty());
		screen.refreshGroups();
		AppHost.settle(500);
		assertTrue(rows(screen).isEmpty());
	}

	@Test
	public void theInviteLinkOpensMyGroupsAndJoinsTheGroup() throws Exception {
		AppHost.signIn(AppHost.followAll(AppHost.launch(LaunchActivity.class, null)), "robin@example.com", "Harbour-2024");
		// The earlier sign-in is what lets the link route to the bookshelf after the restart
		// instead of to the login screen.
		AppHost.reset(); // a new process, started by the link
		AppHost.openLink("opereader://reader/app?#invite/invite/INV-HARBOUR");
		AppHost.follow(BookshelfActivity.class);
		// The shelf passes the invite on as a MyGroupsActivity start with groupId g3001. The test
		// launches that intent itself, and the screen then joins the group, toasts success and
		// lists it beside the existing one.
		Intent started = AppHost.started(MyGroupsActivity.class);
		assertEquals("g3001", started.getStringExtra("groupId"));
		MyGroupsActivity screen = AppHost.launch(MyGroupsActivity.class, started);
		assertTrue(toast(R.string.BOOKSHELF_JOIN_GROUP_SUCCESS));
		assertTrue(AppHost.waitFor(() -> shows(screen, "Harbour Readers")));
		assertTrue(shows(screen, "Lighthouse Club"));
	}
}
