/*
 * Edits a group tied to a book: renaming it, marking pending or rejected invites and joined
 * members for removal, marking invites for resend, and filtering the member list by status.
 * initViews fetches the shared MyGroupsMediator, registers this activity with it through
 * setEditActivity, and builds every view from the mediator's current group and library. The user's
 * marks go into three lists (unselectedInvites, unselectedMembers, updateList). saveChanges sends
 * resends first, and onResendDone then sends any rename or removals. finish clears the
 * registration, and the public methods refreshGroup, onResendDone, onGroupChanged, showStatus and
 * showNoInternet update the screen from outside.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkChangeReceiver;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.view.MyGroupsMediator;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.StoragePaths;

import java.util.ArrayList;

public class MyGroupEditActivity extends BaseActivity implements OnClickListener,
ProxyCallback {
	private ImageView coverImage;
	private TextView bookTitleView, bookAuthorView;
	private TextView groupCodeView, filterByView;
	private TextView inviteMembersView;
	private LinearLayout filterLayout;
	private EditText groupNameField;

	private Button doneButton, cancelButton;
	private RelativeLayout noInternetLayout;
	private TextView requestStatusView;
	private ListView membersList;

	/**
	 * The mediator's current group: its title is the baseline for detecting a rename, and its
	 * members' joined and rejected flags mirror the resend and remove marks made on this screen.
	 */
	private Group groupInfo;
	private MyGroupsMediator mediator;

	/**
	 * Selected status filters ("joined", "pending", "rejected"), kept across recreation in
	 * onSaveInstanceState and applied through mediator.filterGroups on each refresh.
	 */
	private ArrayList<String> filterList = new ArrayList<String>();
	private MemberAdapter adapter;

	/**
	 * Emails of pending or rejected invites marked for removal, passed to saveGroupEdits as
	 * deleteInvites.
	 */
	private ArrayList<String> unselectedInvites = new ArrayList<String>();
	/**
	 * Ids of joined members marked for removal, passed to saveGroupEdits as deleteMembers.
	 */
	private ArrayList<String> unselectedMembers = new ArrayList<String>();
	/**
	 * Emails marked for resend; while this is non-empty, Done sends invites before anything else.
	 */
	private ArrayList<String> updateList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		LoadingDialog.show(this);

		// A saved state carrying the fetched flag restores the filters and skips the network
		// fetch; otherwise the edit data is fetched.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("GROUP_DETAIL_FETCHED")) {

			filterList = savedInstanceState.getStringArrayList("SELECTED_FILTER_LIST");
			initViews();

		} else {

			initViews();
			// mediator is assigned inside initViews, so this call must come after it.
			mediator.fetchEditData();

		}
	}

	private void initViews() {
		setContentView(R.layout.my_groups_edit_activity);

		// The mediator must be set here before bindGroupData and loadCover, which both read
		// mediator.getLibrary().
		mediator = (MyGroupsMediator) OpenPageFacade.getInstance().retrieveMediator(
				"MyGroupsMediator");
		mediator.setEditActivity(this);
		groupInfo = mediator.getCurrentGroup();

		initHeader();

		bindGroupData();
		loadCover();
		setUpActionBar();

		setUpMemberList();
		// setFilters ends in refreshGroup, so the list is filtered by the current selection on
		// first display.
		setFilters(filterList);
	}

	private void initHeader() {

		LinearLayout listHeader;
		View topVew;

		// In portrait the cover, title and author views come from the inflated header; in
		// landscape they are looked up in the activity layout.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			topVew = getLayoutInflater().inflate(R.layout.my_groups_edit_header_portrait, null);
			coverImage = (ImageView) topVew.findViewById(R.id.img_book_cover);
			bookTitleView = (TextView) topVew.findViewById(R.id.txt_book_title_overview);
			bookAuthorView = (TextView) topVew.findViewById(R.id.txt_book_author_overview);

		}else {

			topVew = getLayoutInflater().inflate(R.layout.my_groups_edit_header_landscape, null);
			coverImage = (ImageView) findViewById(R.id.img_book_cover);
			bookTitleView = (TextView) findViewById(R.id.txt_book_title_overview);
			bookAuthorView = (TextView) findViewById(R.id.txt_book_author_overview);
		}

		noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
		requestStatusView = (TextView) findViewById(R.id.txt_request_status_info);

		membersList = (ListView) findViewById(R.id.list_invites);
		// The header is added here, before setUpMemberList sets the adapter, which older ListView
		// versions require.
		membersList.addHeaderView(topVew);

		listHeader = (LinearLayout) topVew.findViewById(R.id.layout_list_header);
		groupNameField = (EditText) topVew.findViewById(R.id.group_name);
		groupCodeView = (TextView) topVew.findViewById(R.id.group_code);
		inviteMembersView = (TextView) topVew.findViewById(R.id.txt_invite_members);
		filterByView = (TextView) topVew.findViewById(R.id.txt_selected_filterby);

		doneButton = (Button) findViewById(R.id.btn_done);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		// On phones the header's column-title row is hidden.
		if (!getResources().getBoolean(R.bool.isTablet)
				)
		{
			listHeader.setVisibility(View.GONE);
		}
		filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
	}

	private void bindGroupData() {

		// The watcher is attached before setText, so filling in the title also runs
		// updateDoneButton; with the title unchanged and no marks, Done starts disabled.
		groupNameField.addTextChangedListener(nameWatcher);

		filterLayout.setOnClickListener(this);
		inviteMembersView.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		bookTitleView.setText(mediator.getLibrary().getTitle());
		String bookAuthor = mediator.getLibrary().getAuthor().trim();

		// The localized "by" prefix is added only for a non-empty author, e.g. " <author> "
		// becomes COMMON_BY + " <author>".
		if(bookAuthor!=null && bookAuthor.length()>0){
			bookAuthor = this.getResources().getString(R.string.COMMON_BY)+" "+bookAuthor;
		}
		bookAuthorView.setText(bookAuthor);

		groupNameField.setText(groupInfo.getTitle());
		groupCodeView.setText("("+groupInfo.getGroupCode()+")");

	}

	private void setUpActionBar() {

		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.blank_logo);
		actionBar.setTitle(getResources().getString(R.string.MYGROUP_EDIT));

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM |
				ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();

	}

	public void showNoInternet() {
		noInternetLayout.setVisibility(View.VISIBLE);
		requestStatusView.setText(getString(R.string.NO_INTERNET_MESSAGE));
		AppUtils.showAlertDialog(this, getString(R.string.MYGROUP_NO_INTERNET),
				getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}

	/**
	 * Appends to any text already shown on a new line, e.g. "A" then "B" shows "A\nB"; clearStatus
	 * empties the text so each click starts fresh.
	 */
	public void showStatus(String message) {
		noInternetLayout.setVisibility(View.VISIBLE);
		String currentStatus = requestStatusView.getText().toString();
		String updatedStatus = currentStatus;

		if (updatedStatus.length() > 0) {
			updatedStatus += ("\n" + message);
		} else {
			updatedStatus = message;
		}

		requestStatusView.setText(updatedStatus);
	}

	private void loadCover() {

		int imgWidth = getResources().getDimensionPixelSize(R.dimen.overviewImageWidth);
		int imgHeight = getResources().getDimensionPixelSize(R.dimen.overviewImageHeight);

		// No cover view means no load; otherwise the cover at the book's stored path is scaled to
		// the overview size, with no_cover passed as the fallback resource.
		if (coverImage != null) {
			String bookId  = mediator.getLibrary().getId();
			String coverLocation = StoragePaths.getInstance().getCoverPath(bookId);
			Bitmap coverBitmap = AppUtils.getInstance().loadScaledBitmap(coverLocation,this, R.drawable.no_cover, imgWidth, imgHeight);
			coverImage.setImageBitmap(coverBitmap);
		}
	}

	private void setUpMemberList() {

		// The adapter shows the mediator's filtered group list; clicks on views tagged with a
		// GroupInfo go to handleMemberAction, which picks remove or resend from the clicked view's
		// id.
		adapter = new MemberAdapter(this, mediator.getGroupFilter()) {

			@Override
			public void onItemClick(View row) {
				super.onItemClick(row);
				Object data = row.getTag();

				if (data != null && data instanceof GroupInfo) {
					GroupInfo currentMember = (GroupInfo) data;
					handleMemberAction(row, currentMember);
				}
			}
		};

		membersList.setAdapter(adapter);

	}

	public void refreshGroup() {

		if (LoadingDialog.getInstance() != null) {
			LoadingDialog.getInstance().dismiss();
		}
		// Re-applies filterList to the mediator's list before redrawing.
		mediator.filterGroups(filterList);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View btn) {

		// Any click first hides the status panel and empties its text.
		clearStatus();

		switch (btn.getId()) {
		case R.id.btn_cancel:
			finish();
			break;

		case R.id.btn_done:
			saveChanges();
			break;

		case R.id.txt_invite_members:
			openInviteMembers();
			break;

		case R.id.filterLayout:
			showFilterPopup(btn);
			break;
		}
	}

	private void openInviteMembers(){

		boolean isConnected = NetworkChangeReceiver.isConnected(getApplicationContext());
		if(isConnected){
			startActivity(new Intent(MyGroupEditActivity.this, MyGroupInviteMemberActivity.class));
		}else {
			showNoInternet();
		}
	}

	private void clearStatus(){
		noInternetLayout.setVisibility(View.GONE);
		requestStatusView.setText("");
	}

	private void saveChanges() {

		String currentName = groupNameField.getText().toString().trim();

		// A name that is blank after trimming is rejected with a toast, and nothing is sent.
		if (currentName.length() <= 0) {
			AppUtils.showToast(this,getString(R.string.MYGROUP_BLANK_GROUP_TILE_MESSAGE), Toast.LENGTH_SHORT);
		} else {

			hideKeyboard();
			groupNameField.clearFocus();
			// Done is disabled while a request is out; the next name edit or toggle re-evaluates
			// it through updateDoneButton.
			setEnabledState(doneButton, false);

			clearStatus();

			// Resends go first, and the rename and removals follow from onResendDone, so the two
			// requests are sent in order; if nothing changed, nothing is sent.
			if(updateList.size()>0){
				sendResendRequests();

			}else if (!currentName.equals(groupInfo.getTitle())
					|| unselectedInvites.size()>0 || unselectedMembers.size()>0) {

				submitChanges(currentName);
			}

		}
	}

	private void hideKeyboard(){

		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(groupNameField.getWindowToken(), 0);
	}

	public void onResendDone(){

		// Clears the resend marks, then either submits the pending rename and removals or, if
		// there are none, clears the joined flags and redraws the rows.
		updateList.clear();
		showStatus(getString(R.string.MYGROUP_RESEND_SUCCESS_MESSAGE));

		String currentName = groupNameField.getText().toString().trim();

		if (!currentName.equals(groupInfo.getTitle())
				|| unselectedInvites.size()>0 || unselectedMembers.size()>0) {

			submitChanges(currentName);

		}else{

			resetSelections();
			adapter.notifyDataSetInvalidated();
		}

	}

	public void onGroupChanged(String msg) {

		// All marks are dropped; for each member only one flag is reset, joined if set, else
		// rejected.
		updateList.clear();
		unselectedInvites.clear();
		unselectedMembers.clear();

		showStatus(msg);
		ArrayList<GroupInfo> members = groupInfo.getMembers();
		GroupInfo item;

		for (int i = 0; i < members.size(); i++) {
			item = members.get(i);

			if(item.getJoined()){
				item.setJoined(false);
			}
			else if(item.getRejected()){
				item.setRejected(false);
			}
		}

		adapter.notifyDataSetChanged();
		// Puts the group's current title back in the field; the watcher then re-evaluates Done.
		groupNameField.setText(groupInfo.getTitle());
	}

	private void resetSelections(){

		// Clears only the joined flags used as resend marks, leaving the remove marks (rejected
		// flags) in place.
		ArrayList<GroupInfo> members = groupInfo.getMembers();
		GroupInfo item;

		for (int i = 0; i < members.size(); i++) {
			item = members.get(i);
			if(item.getJoined()){
				item.setJoined(false);
			}
		}
	}

	private void sendResendRequests(){

		// The mediator gets a copy, so clearing updateList in onResendDone doesn't change the list
		// it was sent.
		ArrayList<String> emails = new ArrayList<String>();
		emails.addAll(updateList);

		mediator.inviteMembers(emails);
	}

	private void submitChanges(String name) {

		ArrayList<String> deleteInvites = new ArrayList<String>();
		deleteInvites.addAll(unselectedInvites);

		ArrayList<String> deleteMembers = new ArrayList<String>();
		deleteMembers.addAll(unselectedMembers);

		// The mark lists are cleared only when saveGroupEdits returns true; on false the marks
		// stay for another try.
		if(mediator.saveGroupEdits(name, deleteMembers, deleteInvites)){

			unselectedMembers.clear();
			unselectedInvites.clear();
		}
	}

	public void setEnabledState(View itemView, boolean isEnabled) {

		// Disabled views are drawn at half opacity.
		itemView.setAlpha(isEnabled ? 1.0f : 0.5f);
		itemView.setEnabled(isEnabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returns true for every item, not just home.
		return true;
	}

	private void showFilterPopup(View v) {

		ArrayList<String> options = new ArrayList<String>();
		// The popup gets a copy, so filterList changes only when setFilters replaces it.
		options.addAll(filterList);

		GroupFilterPopup popup = new GroupFilterPopup(this, options);
		popup.showCentered(v);
	}

	public void setFilters(ArrayList<String> options) {

		// The list reference is replaced, not copied; an empty list shows the MYGROUP_NONE label.
		filterList = options;

		if (filterList.size() <= 0) {
			filterByView.setText(getResources().getString(R.string.MYGROUP_NONE));
		} else {
			String selectedItems = buildFilterText();
			filterByView.setText(selectedItems);
		}

		refreshGroup();

	}

	private String buildFilterText() {

		// The text starts with a space, e.g. ["joined","pending"] gives " " + JOINED + ", " +
		// PENDING.
		String value = " ";
		String item;

		for (int i = 0; i < filterList.size(); i++) {
			if (i != 0) {
				value += ", ";
			}
			item = filterList.get(i);
			value += statusLabel(item);
		}

		return value;
	}

	private String statusLabel(String status) {

		switch (status) {
		case "joined":
			return getString(R.string.JOINED);
		case "pending":
			return getString(R.string.PENDING);

		case "rejected":
			return getString(R.string.REJECTED);
		}
		// Reached for any status other than the three known ones.
		return null;
	}

	private void handleMemberAction(View btn, GroupInfo item) {

		clearStatus();

		switch (btn.getId()) {

		case R.id.user_remove:
			toggleRemove(item, btn);
			break;

		case R.id.user_resend:
			toggleResend(item, btn);
			break;
		}

	}

	/**
	 * Whether the key is already in the list decides whether the click marks or unmarks.
	 */
	private void toggleRemove(GroupInfo group, View btn) {

		// Pending or rejected invites are removed by email, joined members by id
		if (group.getJoinCode().equals("pending")
				|| group.getJoinCode().equals("rejected")) {
			toggleSelection(group, unselectedInvites, group.getEmail(), btn);

		}else {
			toggleSelection(group, unselectedMembers, group.getId(), btn);
		}

	}

	private void toggleSelection(GroupInfo group,ArrayList<String> selectedList,
			String item, View btn){

		Drawable itemIcon;
		// A successful remove means the row was already marked, so this click unmarks it: outline
		// icon, sibling resend button re-enabled, rejected flag cleared. Otherwise it marks the
		// row and disables resend, so a row can't be both removed and resent.
		if (selectedList.remove(item)) {
			itemIcon = getResources().getDrawable(R.drawable.ic_remove);
			updateDoneButton();
			setButtonEnabled(btn,R.id.user_resend,true);
			group.setRejected(false);

		} else {
			selectedList.add(item);
			itemIcon = getResources().getDrawable(R.drawable.ic_remove_filled);
			setEnabledState(doneButton, true);
			setButtonEnabled(btn,R.id.user_resend,false);
			group.setRejected(true);
		}

		((TextView) btn).setCompoundDrawablesWithIntrinsicBounds(itemIcon,
				null, null, null);
	}

	private void setButtonEnabled(View menuBtn, int btnId, boolean isEnabled){
		// The sibling button is found through the clicked view's parent; with no parent nothing
		// changes.
		View buttonBar = (View) menuBtn.getParent();

		if (buttonBar != null) {
			TextView btn = (TextView) buttonBar.findViewById(btnId);
			setEnabledState(btn, isEnabled);
		}
	}

	private void toggleResend(GroupInfo group, View btn){

		Drawable itemIcon;
		// Same toggle pattern as toggleSelection, keyed by email, with the joined flag standing
		// for a resend mark and the remove button as the sibling.
		if (updateList.remove(group.getEmail())) {
			itemIcon = getResources().getDrawable(R.drawable.ic_resend);
			updateDoneButton();
			setButtonEnabled(btn, R.id.user_remove,true);
			group.setJoined(false);

		} else {
			updateList.add(group.getEmail());
			itemIcon = getResources().getDrawable(R.drawable.ic_resend_filled);
			setEnabledState(doneButton, true);
			setButtonEnabled(btn, R.id.user_remove,false);
			group.setJoined(true);
		}

		((TextView) btn).setCompoundDrawablesWithIntrinsicBounds(itemIcon,
				null, null, null);
	}

	/**
	 * Re-evaluates Done on every change to the name field.
	 */
	TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateDoneButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	private void updateDoneButton(){

		String currentName = groupNameField.getText().toString().trim();
		// Done is disabled only when the trimmed name equals the title and all three mark lists
		// are empty; e.g. typing "Study " over "Study" trims back to the title and leaves Done
		// disabled.
		if (currentName.equals(groupInfo.getTitle())
				&& unselectedInvites.size()<=0 && unselectedMembers.size()<=0 && updateList.size()<=0) {

			setEnabledState(doneButton, false);

		}else{
			setEnabledState(doneButton, true);
		}

	}

	@Override
	public void finish() {
		// Both Cancel and the home button come through here, so the mediator's reference is always
		// cleared.
		mediator.setEditActivity(null);
		super.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag tells onCreate to skip the refetch; the mark lists are not saved, so they are
		// lost on recreation.
		outState.putBoolean("GROUP_DETAIL_FETCHED", true);
		outState.putStringArrayList("SELECTED_FILTER_LIST", filterList);
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
	}

	@Override
	public void onProxyReady(org.a.a.a.b.d proxy) {
	}	
}
