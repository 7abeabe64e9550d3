/*
 * Drives the forgot-password screen of a ForgotPasswordActivity, which holds two forms: one asks
 * for an email to start recovery, the other takes a new password twice. initViews() must run
 * first, because it finds every widget and binds the click and Enter-key listeners. Those
 * listeners trim and check the input, show a short toast when a check fails, and pass valid values
 * to the activity's requestRecovery or submitNewPassword. setResetMode chooses which form is
 * visible and also decides what the return-to-sign-in link does.
 */
package com.tordenex.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.util.AppUtils;

public class ForgotPasswordView {

	private ForgotPasswordActivity activity;
	private AppUtils validator;
	private Resources resources;

	private EditText emailField;
	private EditText newPasswordField;
	private EditText confirmPasswordField;
	private TextView returnToSignInText;
	private RelativeLayout forgotPasswordLayout;
	private RelativeLayout resetPasswordLayout;

	public Button forgotPasswordButton;
	public Button saveNewPasswordButton;

	/**
	 * Starts false, so the return link only finishes the screen until setResetMode(true) is
	 * called.
	 */
	private boolean resetMode = false;

	/**
	 * ensureInstance runs before getInstance so the shared validator exists when the screen starts
	 * validating input.
	 */
	public ForgotPasswordView(ForgotPasswordActivity parent) {
		activity = parent;
		resources = parent.getResources();
		AppUtils.ensureInstance();
		validator = AppUtils.getInstance();
	}

	/**
	 * Relies on initViews() having run, since both layouts are null until then. Exactly one of the
	 * two forms is left visible.
	 */
	public void setResetMode(boolean resetMode) {
		this.resetMode = resetMode;
		if (this.resetMode) {
			setForgotLayoutVisibility(View.GONE);
			setResetLayoutVisibility(View.VISIBLE);
		} else {
			setForgotLayoutVisibility(View.VISIBLE);
			setResetLayoutVisibility(View.GONE);
		}
	}

	/**
	 * The order matters: every field must be found before bindListeners() attaches listeners to
	 * them.
	 */
	public void initViews() {
		forgotPasswordButton = (Button) activity.findViewById(R.id.btnForgotPassword);
		emailField = (EditText) activity.findViewById(R.id.edtEmailAddress);
		newPasswordField = (EditText) activity.findViewById(R.id.edtNewPassword);
		confirmPasswordField = (EditText) activity.findViewById(R.id.edtConfirmPassword);
		saveNewPasswordButton = (Button) activity.findViewById(R.id.btnSaveNewPassword);
		returnToSignInText = (TextView) activity.findViewById(R.id.txtReturnToSignIn);

		forgotPasswordLayout = (RelativeLayout) activity.findViewById(R.id.forgotPasswordLayout);
		resetPasswordLayout = (RelativeLayout) activity.findViewById(R.id.resetPasswordLayout);

		String returnToSignInTextString = resources.getString(R.string.FORGOT_SIGNIN_TEXT);
		// The sign-in string is parsed as HTML, and LinkMovementMethod lets any link inside it
		// respond to taps.
		returnToSignInText.setText(Html.fromHtml(returnToSignInTextString));
		returnToSignInText.setMovementMethod(LinkMovementMethod.getInstance());

		bindListeners();
	}

	/**
	 * One listener serves both buttons and the return link by switching on the clicked view's id.
	 * Any other id is ignored.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnForgotPassword:
					submitEmail();
					break;
				case R.id.btnSaveNewPassword:
					submitNewPassword();
					break;
				case R.id.txtReturnToSignIn:
					// In reset mode the screen was not opened from the login screen's back stack,
					// so login is relaunched. Otherwise finishing returns to the screen
					// underneath.
					if (resetMode) {
						returnToSignIn();
					} else {
						activity.finish();
					}
					break;
				default:
					break;
			}
		}
	};

	private void bindListeners() {
		forgotPasswordButton.setOnClickListener(onClickListener);
		saveNewPasswordButton.setOnClickListener(onClickListener);
		returnToSignInText.setOnClickListener(onClickListener);

		emailField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_UP submits once per Enter press instead of on both the
				// down and up events. Returning true consumes the key so the field adds no
				// newline.
				if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
					submitEmail();
					return true;
				}
				return false;
			}
		});

		confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
					submitNewPassword();
					return true;
				}
				return false;
			}
		});
	}

	private void submitEmail() {
		hideKeyboard();
		String email = emailField.getText().toString().trim();
		if (validator.isValidEmail(email)) {
			activity.requestRecovery(email);
		} else {
			showToast(resources.getString(R.string.COMMON_INVALID_EMAIL));
		}
	}

	/**
	 * The email field's window token is used even while the reset form is showing, which works
	 * because every view in the activity shares one window.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
	}

	/**
	 * Checks run in this order: either field empty after trimming, then mismatch, then length. For
	 * example "abc12" entered twice matches but has 5 characters and is rejected, while " abc123 "
	 * trims to "abc123" and is submitted.
	 */
	private void submitNewPassword() {
		hideKeyboard();
		String newPassword = newPasswordField.getText().toString().trim();
		String confirmPassword = confirmPasswordField.getText().toString().trim();
		if (!newPassword.equals("") && !confirmPassword.equals("")) {
			if (!newPassword.equals(confirmPassword)) {
				showToast(resources.getString(R.string.COMMON_PASSWORD_DOESNT_MATCH));
			} else {
				if(newPassword.length() < 6){
					showToast(resources.getString(R.string.COMMON_PASSWORD_NOT_VALID));
				}else
				activity.submitNewPassword(newPassword);
			}
		} else {
			showToast(resources.getString(R.string.COMMON_PLEASE_PROVIDE_ALL_INPUTS));
		}
	}

	/**
	 * clearDataScheme runs before the new login screen starts. NEW_TASK with CLEAR_TASK removes
	 * this screen and everything below it, so back cannot return here.
	 */
	private void returnToSignIn() {
		activity.clearDataScheme();
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	private void setForgotLayoutVisibility(int visibility) {
		forgotPasswordLayout.setVisibility(visibility);
	}

	private void setResetLayoutVisibility(int visibility) {
		resetPasswordLayout.setVisibility(visibility);
	}

	private void showToast(String msg) {
		AppUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
	}

	public int getLayoutId() {
		return R.layout.forgot_password;
	}

	/**
	 * Clears only the email field. The password fields are left as they are.
	 */
	public void clearEmail() {
		emailField.setText("");
	}
}
