/*
 * Collects an access code in a title-less dialog and passes it to a BookshelfViewMediator's
 * updateBookStatus together with the flag and bookId held here. The dialog is shown from inside
 * the constructor, so setFlag only has to run before the user submits. The Done button and the
 * Enter key both submit, and Done stays disabled until the text holds a non-whitespace character.
 * Two boolean resources decide whether an extra link is shown; that link opens a web page in
 * WebviewActivity.
 */
package com.tordenex.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.bookshelf.mediator2.BookshelfViewMediator;
import com.tordenex.main.AppState;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.tracking.SessionState;
import com.tordenex.webview.WebviewActivity;

public class AccessCodeDialog {

	private EditText codeInput;
	private Dialog dialog;
	private BookshelfViewMediator callback;
	private Button doneButton;
	private String bookId;
	private boolean flag;
	private TextView generateLink;
	
	/**
	 * Shared by Done, Cancel and the generate link. The dialog is dismissed before the id is
	 * checked, so Cancel only closes it, and Done with an empty field closes it without redeeming
	 * anything.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dialog.dismiss();
			int id = v.getId();
			if (id == R.id.btn_done) {
				String code = codeInput.getText().toString();
				if (code.equals("")) {
					return;
				}
				callback.updateBookStatus(code, flag, bookId);
			} else if(id == R.id.txtGenerateAccessCode){
				openGenerateLink();
			}
		}
	};
	
	/**
	 * The text is trimmed before the check, so a field of spaces keeps Done disabled while " AB1 "
	 * enables it.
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

			// Enter is acted on only at key-up, so one press submits once. Returning false for an
			// empty field leaves the key to default handling, and a submitted code consumes it.
			if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP==event.getAction()) {			
				String code = codeInput.getText().toString();
				if (code.equals("")) {
					return false;
				}
				dialog.dismiss();
				callback.updateBookStatus(code, flag, bookId);
				return true;
			}

			return false;
		}
	};

	public AccessCodeDialog(Activity activity, int dialogId, BookshelfViewMediator callback) {
		this.callback = callback;
		dialog = new Dialog(activity);
		// Android rejects window features once content has been added, so this call has to come
		// before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogId);
		// init wires the listeners and calls show, so the dialog is already visible when the
		// constructor returns.
		init();
	}
	
	/**
	 * callback is the overview's presenter. The code is redeemed through the bookshelf mediator,
	 * which is the presenter itself or, when the reader is the presenter, the registered one.
	 * bookId is set after the dialog is shown; it is read only on submit.
	 */
	public AccessCodeDialog(Activity activity, int dialogId, org.a.a.a.b.d callback, String bookId) {

		this(activity, dialogId, callback instanceof BookshelfViewMediator ? (BookshelfViewMediator) callback : (BookshelfViewMediator) OpenPageFacade.getInstance().j("BookshelfViewMediator"));		
		this.bookId = bookId;
	}

	private void init() {

		generateLink = (TextView) dialog.findViewById(R.id.txtGenerateAccessCode);
		
		codeInput = (EditText) dialog.findViewById(R.id.edt_code);
		doneButton = (Button) dialog.findViewById(R.id.btn_done);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		disableView(doneButton);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		codeInput.setOnKeyListener(keyListener);
		codeInput.addTextChangedListener(textWatcher);
		generateLink.setOnClickListener(clickListener);
		

		
		boolean showRedeemCode = this.dialog.getContext().getResources().getBoolean(R.bool.showRedeemAccessCode);
		boolean showGenerateAccessCodeLink = this.dialog.getContext().getResources().getBoolean(R.bool.showGenerateAccessCodeLink);
		
		// The link is shown only when both resource flags are true; otherwise GONE removes it from
		// the layout and its click can never fire.
		if(showRedeemCode && showGenerateAccessCodeLink){
			String message =  this.dialog.getContext().getString(R.string.GENERATE_ACCESS_CODE);
			// The string is parsed as HTML and then underlined through the paint flags, so it
			// reads as a link.
			generateLink.setText(Html.fromHtml(message));
			generateLink.setPaintFlags(generateLink.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
		}else {
			generateLink.setVisibility(View.GONE);
		}
		dialog.show();
		

	}
	
	
	public void openGenerateLink() {
		
		SessionState ss = SessionState.getInstance();
		// With no active session nothing opens, and the dialog has already been dismissed by the
		// click listener.
		if (!ss.isActive()) {
			return;
		}	
		Intent intent = new Intent(this.dialog.getContext(), WebviewActivity.class);
		// The URL path is built from AppState.lastBookId followed by the session's current book
		// id.
		String code = ss.getCurrentBookId();
		String url = "https://reader-codes.example/ops/acg/home/"+AppState.lastBookId+"/"+code;
		intent.putExtra("url",url);
		String title =  this.dialog.getContext().getString(R.string.GENERATE_ACCESS_CODE);
		intent.putExtra("title", title);
		this.dialog.getContext().startActivity(intent);
	}
	
	public void disableView(View v) {
		// Half opacity together with setEnabled(false) gives the disabled state a visible look;
		// enableView restores both.
		v.setAlpha(0.5f);
		v.setEnabled(false);

	}

	public void enableView(View v) {
		v.setAlpha(1.0f);
		v.setEnabled(true);
	}

	/**
	 * The value goes unchanged to updateBookStatus on submit and stays false unless it is set
	 * here.
	 */
	public void setFlag(boolean flag) {
		
		this.flag = flag;
	}

}
