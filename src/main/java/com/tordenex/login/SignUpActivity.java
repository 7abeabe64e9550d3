/*
 * Collects registration details, checks them locally and hands a JSON payload to a presenter
 * obtained through OpenPageFacade. onCreate registers for the "INITIALIZE_LOGIN" proxy, and
 * onProxyReady stores the presenter. setActivity is called right afterwards, which relies on the
 * presenter having been delivered during registerProxy. Boolean resources decide whether the last
 * name and date of birth are required and sent. When the acceptance checkbox exists and is
 * visible, it gates submission. The shared calendar holds the picked birth date, which is shown as
 * dd/MM/yyyy and sent as ddMMyyyy.
 */
package com.tordenex.login;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.login.mediator.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.webview.WebviewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.a.a.a.b.d;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements ProxyCallback {

	private EditText usernameField, emailField, passwordField,
			confirmPasswordField, lastNameField, dobField;
	private Button signUpButton;
	private TextView signInTextView, acceptanceTextView;
	private CheckBox acceptanceCheckBox, promotionCheckBox;
	private LoginView signUpPresenter;

	/**
	 * Starts at the current moment. onDateSet overwrites only the year, month and day, and
	 * formatDate reads the result.
	 */
	Calendar calendar = Calendar.getInstance();

	/**
	 * One listener serves four views and dispatches on the clicked view's id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_signup) {
				attemptSignUp();
			} else if (v.getId() == R.id.txtSignIn) {
				// Navigate to sign in page
				finish();
			} else if (v.getId() == R.id.acceptance_text) {
				openTermsLink();
			} else if (v.getId() == R.id.cb_acceptance) {
				updateSignUpButtonState();
			}
		}
	};

	/**
	 * The month argument is zero-based as DatePicker supplies it, which matches Calendar.MONTH, so
	 * it is stored unchanged.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker datePicker, int i, int j, int k) {
			calendar.set(Calendar.YEAR, i);
			calendar.set(Calendar.MONTH, j);
			calendar.set(Calendar.DAY_OF_MONTH, k);

			onDateSelected();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signup);

		initViews();

		// Button dimming applies only while the checkbox is visible, because
		// updateSignUpButtonState reads the checkbox.
		if (acceptanceCheckBox != null
				&& acceptanceCheckBox.getVisibility() != View.GONE) {
			updateSignUpButtonState();
		}

		if (promotionCheckBox != null
				&& promotionCheckBox.getVisibility() != View.GONE) {
			// The promotions opt-in starts checked whenever it is shown.
			promotionCheckBox.setChecked(true);
		}

		signUpButton.setOnClickListener(clickListener);

		// The string is HTML; LinkMovementMethod makes its links clickable, and a plain click
		// finishes the activity to return to sign-in.
		String text = getString(R.string.FORGOT_SIGNIN_TEXT_REGISTER);

		signInTextView.setText(Html.fromHtml(text));
		signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
		signInTextView.setOnClickListener(clickListener);

		if (acceptanceTextView != null) {
			String acceptanceMessage = getString(R.string.SIGNUP_COLLINS_ACCEPTANCE_MESSAGE);
			acceptanceTextView.setText(Html.fromHtml(acceptanceMessage));
			acceptanceTextView.setMovementMethod(LinkMovementMethod
					.getInstance());
			acceptanceTextView.setOnClickListener(clickListener);
		}

		if (acceptanceCheckBox != null
				&& acceptanceCheckBox.getVisibility() != View.GONE) {
			acceptanceCheckBox.setOnClickListener(clickListener);
		}

		// Releasing Enter in the last password field submits. Only the key-up is consumed, so
		// key-down still reaches the field.
		confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean returnValue = false;
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& KeyEvent.ACTION_UP == event.getAction()) {
					attemptSignUp();
					returnValue = true;
				}
				return returnValue;
			}
		});

		// Consuming every touch keeps the field from taking focus or showing the keyboard, so the
		// date comes only from the picker, which opens on finger-up.
		dobField.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showDatePicker();
				}
				return true;
			}
		});

		OpenPageFacade.getInstance().registerProxy(
				"INITIALIZE_LOGIN", this);
		signUpPresenter.setActivity(this);
	}

	private void initViews() {
		usernameField = (EditText) findViewById(R.id.edt_username);
		emailField = (EditText) findViewById(R.id.edt_email);
		passwordField = (EditText) findViewById(R.id.edt_password);
		// The password fields take the username field's typeface so that all inputs render in the
		// same font.
		passwordField.setTypeface(usernameField.getTypeface());
		confirmPasswordField = (EditText) findViewById(R.id.edt_confirm_password);
		confirmPasswordField.setTypeface(usernameField.getTypeface());

		lastNameField = (EditText) findViewById(R.id.edt_lastname);
		dobField = (EditText) findViewById(R.id.edt_dob);
		signUpButton = (Button) findViewById(R.id.btn_signup);
		signInTextView = (TextView) findViewById(R.id.txtSignIn);
		acceptanceTextView = (TextView) findViewById(R.id.acceptance_text);
		acceptanceCheckBox = (CheckBox) findViewById(R.id.cb_acceptance);
		promotionCheckBox = (CheckBox) findViewById(R.id.cb_promotion);
	}

	private void openTermsLink() {
		Intent service = new Intent(this, WebviewActivity.class);
		service.putExtra("url",
				getString(R.string.SIGNUP_COLLINS_TERMS_CONDITION_LINK));
		service.putExtra("title",
				getString(R.string.SIGNUP_TERMS_AND_CONDITIONS));
		startActivity(service);
	}

	private void updateSignUpButtonState() {
		// Only the opacity changes; the button stays clickable, and attemptSignUp checks
		// acceptance again on its own.
		if (acceptanceCheckBox.isChecked() && dobField.getText().length() > 0) {
			signUpButton.setAlpha(1f);
		} else {
			signUpButton.setAlpha(0.5f);
		}
	}

	/**
	 * The picker's starting year is capped at the current year minus the DOB_validation years.
	 * Because the calendar starts at the current moment, the first opening always lands on that
	 * cap, with today's month and day.
	 */
	private void showDatePicker() {

		final Calendar c = Calendar.getInstance();
		int dobYear = calendar.get(Calendar.YEAR);
		int year = c.get(Calendar.YEAR);
		if (dobYear >= (year - getResources().getInteger(
				R.integer.DOB_validation))) {
			dobYear = year
					- getResources().getInteger(R.integer.DOB_validation);
		}

		DatePickerDialog dobDialog = new DatePickerDialog(this,
				dateSetListener, dobYear, calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)) {

			private boolean firstShow = true;

			// Clamps the date as the user scrolls, with L as the current year minus the limit. A
			// date in or after year L, in the current month or later, with a day after today snaps
			// to today's month and day in year L. A later month in or after year L keeps its day
			// but takes the current month and year L. A year after L alone becomes L. Any other
			// date is accepted.
			@Override
			public void onDateChanged(DatePicker view, int year, int month,
					int day) {

				int validVlaue = getContext().getResources().getInteger(
						R.integer.DOB_validation);
				Calendar c = Calendar.getInstance();
				int year1 = c.get(Calendar.YEAR);

				// Keep the selected date at least DOB_validation years in the past
				if (day > c.get(Calendar.DAY_OF_MONTH)
						&& month >= c.get(Calendar.MONTH)
						&& year >= year1 - validVlaue) {
					updateDate(year1 - validVlaue, c.get(Calendar.MONTH),
							c.get(Calendar.DAY_OF_MONTH));
				} else if (month > c.get(Calendar.MONTH)
						&& year >= year1 - validVlaue) {
					updateDate(year1 - validVlaue, c.get(Calendar.MONTH), day);
				} else if (year > year1 - validVlaue) {
					updateDate(year1 - validVlaue, month, day);
				} else {
					super.onDateChanged(view, year, month, day);
				}
			};
		};
		dobDialog.show();
	}

	private void hideKeyboard() {
		if (this instanceof SignUpActivity) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Any view's window token in this activity names the same window, so the confirm
			// field's token is enough to hide the keyboard.
			imm.hideSoftInputFromWindow(this.getFocusWindowToken(), 0);
		}

	}

	public IBinder getFocusWindowToken() {
		return confirmPasswordField.getWindowToken();
	}

	private void attemptSignUp() {
		hideKeyboard();
		// When acceptance is required but unchecked this returns without a message; the dimmed
		// button is the only cue.
		if (acceptanceCheckBox != null
				&& acceptanceCheckBox.getVisibility() != View.GONE
				&& !acceptanceCheckBox.isChecked()) {
			return;
		}

		String username = usernameField.getText().toString().trim();
		String email = emailField.getText().toString().trim();
		// Both passwords are trimmed before they are compared and length-checked, so surrounding
		// spaces never count.
		String password = passwordField.getText().toString().trim();
		String confirmPassword = confirmPasswordField.getText().toString()
				.trim();

		String lastName = null;

		boolean sendLastNameField = getResources().getBoolean(
				R.bool.sendLastNameField);
		boolean sendDOBField = getResources().getBoolean(R.bool.sendDOBField);

		if (sendLastNameField) {
			lastName = lastNameField.getText().toString().trim();
			// validateNotEmpty shows the toast itself and returns true for an empty value, so true
			// here means stop.
			if (validateNotEmpty(lastName)) {
				return;
			}
		}

		if (sendDOBField) {
			String dob = dobField.getText().toString().trim();
			if (validateNotEmpty(dob)) {
				return;
			}
		}

		// Checks run in this order: empty fields, mismatched passwords, email format, then a
		// minimum length of 6. Only the first failure is reported.
		if (username.equals("")
				|| email.equals("")
				|| password.equals("")
				|| confirmPassword.equals("")) {

			showToast(getResources().getString(
					R.string.SIGNUP_EMPTY_FIELDS_MSG));
			return;
		} else if (!password.equals(confirmPassword)) {

			showToast(getResources().getString(
					R.string.COMMON_PASSWORD_DOESNT_MATCH));
			return;

		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

			showToast(getResources().getString(R.string.COMMON_INVALID_EMAIL));
			// Selecting all and focusing the email field with the keyboard lets the user retype
			// the address at once.
			emailField.setSelectAllOnFocus(true);
			emailField.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);
			return;

		} else if (password.length() < 6) {

			// validate password
			showToast(getResources().getString(
					R.string.COMMON_PASSWORD_NOT_VALID));
			return;
		} else {

			JSONObject params = new JSONObject();

			try {

				String name = null;

				if (sendLastNameField) {
					// With the last name enabled, a first name A and last name B give "A B";
					// otherwise name is the first name alone.
					name = username + " " + lastName;
				} else {
					name = username;
				}

				if (sendDOBField) {
					// ddMMyyyy has no separators. Day 5 of month index 2 gives "0503" followed by
					// the four-digit year.
					String dob = formatDate("ddMMyyyy");
					params.put("dateOfBirth", dob);
				}

				params.put("name", name);
				if (sendLastNameField) {
					params.put("firstName",
							username);
					params.put("lastName",
							lastName);
				}

				if (acceptanceCheckBox != null
						&& acceptanceCheckBox.getVisibility() != View.GONE) {
					params.put(
							"ageConditionAccepted",
							acceptanceCheckBox.isChecked());
					params.put(
							"interestedInPromotions",
							promotionCheckBox.isChecked());
				}
				// The email address is sent as userName; the username field holds the first name.
				params.put("userName", email);
				params.put("password", password);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			int connectionStatus = NetworkUtil.getNetworkType(this);
			// Network types below 1 are treated as offline here, and the presenter is not called.
			if (connectionStatus < 1) {
				showToast(getString(R.string.COMMON_INTERNET_NOT_AVAILABLE));
			} else {
				signUpPresenter.signUp(params);
			}
		}
	}

	private boolean validateNotEmpty(String value) {
		if (TextUtils.isEmpty(value)) {
			showToast(getResources().getString(
					R.string.SIGNUP_EMPTY_FIELDS_MSG));
			return true;
		}

		return false;
	}

	private void onDateSelected() {
		// The field shows slashes, while the payload uses formatDate("ddMMyyyy") on the same
		// calendar.
		String dob = formatDate("dd/MM/yyyy");
		dobField.setText(dob);

		updateSignUpButtonState();
	}

	private String formatDate(String format) {
		// Locale.US keeps the digits ASCII whatever the device locale is.
		SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
		return formatter.format(calendar.getTime());
	}

	private void showToast(String message) {
		AppUtils.showToast(this, message, 1);
	}

	@Override
	public void onProxyReady(d mPresenter) {
		// The cast expects the delivered presenter to implement LoginView.
		signUpPresenter = (LoginView) mPresenter;
	}

	public void clearFields() {
		usernameField.setText("");
		emailField.setText("");
		passwordField.setText("");
		confirmPasswordField.setText("");
		lastNameField.setText("");
		// The calendar keeps the last picked date, so the next picker opens there, and the
		// checkboxes and button opacity are left as they are.
		dobField.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any loading dialog still open from a sign-up request when the screen comes back.
		LoadingDialog.hide(this);
	}

}
