/*
 * Collects email addresses to invite into the mediator's current group and hands them to
 * mediator.inviteMembers when Done is pressed. Each address is checked against the email pattern
 * and for duplicates, then appended to a list shared with GroupMemberAdapter. Done is enabled only
 * while that list is non-empty, and Cancel asks for confirmation before discarding entries. The
 * activity registers itself with the mediator on create and clears that in finish.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.groups.view.MyGroupsMediator;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.service.OpenPageFacade;

import java.util.ArrayList;

public class MyGroupInviteMemberActivity extends BaseActivity implements OnClickListener {

	private EditText emailField;
	private Button addMembersButton, cancelButton, doneButton;
	private GroupMemberAdapter adapter;

	private MyGroupsMediator mediator;
	/**
	 * Validated, unique addresses; this is also the adapter's backing list, so every change is
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<String> invitedEmails = new ArrayList<String>();
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Touching outside the window does not close the screen, so typed entries aren't lost that
		// way.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.my_groups_invite_member_activity);
		mediator = (MyGroupsMediator) OpenPageFacade.getInstance().retrieveMediator(
				"MyGroupsMediator");
		mediator.setInviteActivity(this);
		initViews();
	}

	private void initViews() {
		actionBar = getActionBar();
		if (actionBar != null) {
			setUpActionBar();
		}

		addMembersButton = (Button) findViewById(R.id.btn_add_members);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		doneButton = (Button) findViewById(R.id.btn_done);
		emailField = (EditText) findViewById(R.id.edt_invite_id);

		addMembersButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);

		adapter = new GroupMemberAdapter(this, invitedEmails) {

			@Override
			public void removeMember(String item) {
				super.removeMember(item);

				// The list changes only if the item was present; removing the last address
				// disables Done again.
				if(invitedEmails.remove(item)){
					adapter.notifyDataSetChanged();

					if(invitedEmails.size() <= 0) {
						setEnabledState(doneButton, false);
					}
				}
			}
		};

		ListView invitesListView = (ListView) findViewById(R.id.listView_invite_members);
		invitesListView.setAdapter(adapter);

		// Done starts disabled because the list starts empty.
		setEnabledState(doneButton, false);
	}

	private void setUpActionBar() {

		actionBar.setTitle(getString(R.string.MYGROUP_EDIT));
		actionBar.setIcon(null);

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();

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
		return true;
	}

	@Override
	public void onClick(View btn) {

		switch (btn.getId()) {

		case R.id.btn_add_members:  
			addEmail();
			break;

		case R.id.btn_done:
			hideKeyboard();
			saveMembers();
			break;

		case R.id.btn_cancel:
			hideKeyboard();
			// With no entries, Cancel closes at once; otherwise the user must confirm the discard.
			if(invitedEmails.size()>0) {
				confirmDiscard();
			}
			else {
				finish();
			}
			break;

		}

	}

	private void hideKeyboard(){

		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
	}

	public void setEnabledState(View itemView, boolean isEnabled) {

		itemView.setAlpha(isEnabled ? 1.0f : 0.5f);
		itemView.setEnabled(isEnabled);
	}

	private void saveMembers() {
		// Passes the live list itself, not a copy.
		mediator.inviteMembers(invitedEmails);
	}

	private void addEmail() {

		String  email  = emailField.getText().toString().trim();
		Boolean isValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();

		if (isValid) {

			if (invitedEmails.contains(email)) {
				AppUtils.showToast(this, getString(R.string.MYGROUP_EMAIL_ADDED), Toast.LENGTH_SHORT);

			} else {
				invitedEmails.add(email);
				// The field is cleared only after a successful add, so a rejected entry stays
				// there to be corrected.
				emailField.setText("");
				adapter.notifyDataSetChanged();
				setEnabledState(doneButton, true);
			}

		} else {
			AppUtils.showToast(this, getResources().getString(R.string.COMMON_INVALID_EMAIL),Toast.LENGTH_SHORT);
		}

	}

	private void confirmDiscard(){

		String message = getResources().getString(R.string.ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION);
		String title = getResources().getString(R.string.ANNOTATION_HYPERLINK_DISCARD_CHANGES);

		publishConfirmDialog(message,title);

	}

	private void publishConfirmDialog(String message, String title){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setTitle(title);

		// The negative button only closes the dialog; the positive one also finishes the activity,
		// dropping the collected addresses.
		builder.setNegativeButton(R.string.COMMON_CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setPositiveButton(R.string.ANNOTATION_COMMON_DISCARD,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();

	}

	public void showNoInternet() {
		AppUtils.showAlertDialog(this, getString(R.string.MYGROUP_NO_INTERNET),
				getResources().getString(R.string.NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}

	@Override
	public void finish() {
		// Cancel, discard and the home button all come through here, so the mediator's reference
		// is always cleared.
		mediator.setInviteActivity(null);
		super.finish();
	}

}
