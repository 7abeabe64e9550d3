/*
 * Builds and shows a title-less dialog from its constructor, and sends the result to a
 * MyGroupsActivity, to which the Activity argument is cast. Done stays disabled until the field
 * holds a non-whitespace character. Done and Cancel share one click listener that dismisses first
 * and then acts only for Done. The title and hint are chosen once from isJoin.
 */
package com.tordenex.components;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;
import com.tordenex.groups.MyGroupsActivity;

/**
 * Dialog that asks for a group code. With isJoin the code goes to joinGroupByCode; otherwise the
 * dialog is titled for group creation and the text goes to createGroup as the group name.
 */
public class JoinGroupDialog {

	private EditText codeInput;
	private Dialog dialog;
	private TextView title;
	private MyGroupsActivity activity;
	private Button doneButton;
	private boolean isJoin;

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dismissing before the id is checked lets Cancel just close the dialog, and a code
			// that trims to empty on Done also just closes it.
			dialog.dismiss();
			int id = v.getId();
			if (id == R.id.btn_done) {
				String code = codeInput.getText().toString().trim();
				if (code.equals("")) {
					return;
				}
				if (isJoin) {
					// A join code may contain only ASCII letters, digits and hyphens, with no line
					// break. Example: "AB-12" goes to joinGroupByCode, while "AB 12" or "AB_12"
					// shows the invalid-character toast after the dialog has already closed.
					if(!code.matches(".*[^A-Za-z0-9-].*")&&!code.contains("\n"))				
						activity.joinGroupByCode(code);
					else{
						AppUtils.showToast(activity, activity.getResources().getString(R.string.MYGROUP_INVALID_CHARACTER), Toast.LENGTH_SHORT);
					}
				} else{
					// Group names are passed on after trimming, with no character check.
					activity.createGroup(code);
				}
			} 
		}
	};
	
	/**
	 * Trimmed text decides the Done state, so a field of spaces keeps Done disabled.
	 */
	TextWatcher  textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(!TextUtils.isEmpty(s.toString().trim())){
				enableView(doneButton);
			}else{
				disableView(doneButton);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {		
		}
		
		@Override
		public void afterTextChanged(Editable s) {					
		}
	};

	View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP==event.getAction()) {			
				String code = codeInput.getText().toString().trim();
				if (code.equals("")) {
					return false;
				}
				if (code.equals("")) {
					return false;
				}
				dialog.dismiss();
				if (isJoin){
				if(!code.matches(".*[^A-Za-z0-9-].*")&&!code.contains("\n")){
					activity.joinGroupByCode(code);					
				} else {
					AppUtils.showToast(activity, activity.getResources().getString(R.string.MYGROUP_INVALID_CHARACTER), Toast.LENGTH_SHORT);
				}
				}else{	
					activity.createGroup(code);
				}				
			}

			return false;
		}
	};


	public JoinGroupDialog(Activity activity, boolean isJoin) {
		// Any Activity that is not a MyGroupsActivity makes this cast throw ClassCastException.
		this.activity = (MyGroupsActivity) activity;
		this.isJoin = isJoin;
		dialog = new Dialog(activity);
		// The no-title feature has to be requested before setContentView adds content.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_join_group);
		init();
	}
	
	private void init() {
		title = (TextView) dialog.findViewById(R.id.txt_title);
		codeInput = (EditText) dialog.findViewById(R.id.edt_code);
		doneButton = (Button) dialog.findViewById(R.id.btn_done);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		disableView(doneButton);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		codeInput.addTextChangedListener(textWatcher);
		updateLabels();
		// The dialog is visible once the constructor returns; there is no separate show step.
		dialog.show();
	}

	private void updateLabels() {

		if(!isJoin){
			title.setText(activity.getString(R.string.MYGROUP_CREATE));
			codeInput.setHint(activity.getString(R.string.MYGROUP_CREATE_HINT));
		}			
		else{
			title.setText(activity.getString(R.string.MYGROUP_JOIN_GROUP));			
			codeInput.setHint(activity.getString(R.string.BOOKSHELF_JOIN_GROUP_HINT));					
		}
			

	}
	
	public void disableView(View v) {
		// Half opacity together with setEnabled(false) marks Done as unavailable, and enableView
		// reverses both.
		v.setAlpha(0.5f);
		v.setEnabled(false);

	}

	public void enableView(View v) {
		v.setAlpha(1.0f);
		v.setEnabled(true);
	}
	
}
