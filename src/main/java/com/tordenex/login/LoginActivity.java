/*
 * Runs the login screen: reads organization, user name, password and optionally a server address
 * into an Account and hands it to a LoginView presenter. On API 23+ devices with fingerprint
 * hardware it also offers fingerprint sign-in. onCreate sets up the fingerprint authenticator
 * before super.onCreate, and then bindViews finds the views and sends INITIALIZE_LOGIN with this
 * activity. The presenter is stored when onProxyReady is called, and onResume needs it.
 * Fingerprint results come back through update as DataEvents. Stored preference flags for
 * "enrolled at least once" and "first launch" decide whether the fingerprint dialog opens by
 * itself or only on a tap.
 */
package com.tordenex.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.dialog.LoadingDialog;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.command.LoginCommand;
import com.tordenex.login.mediator.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ProxyCallback;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Account;

import org.a.a.a.b.d;

import java.util.Observable;
import java.util.Observer;

/**
 * This activity handles the login part of this app.
 *
 */
public class LoginActivity extends BaseActivity implements ProxyCallback,
        Observer {

    private RelativeLayout fingerprintImageLayout, fingerprintLayout;
    private FingerprintDialogFragment mFragment;
    private FingerprintManager fingerprintManager;
    /**
     * Created in onCreate only on API 23+ when fingerprint hardware is detected; onResume and
     * onPause guard their calls to it with the same manager and hardware checks.
     */
    private FingerprintAuthenticator fingerprintHandler;
    /**
     * Request code that onActivityResult matches to continue the login or close the screen.
     */
    private static final int REQUEST_CODE_ENABLE = 1;
    private TextView fingerprintLinkView;

    public Button loginButton;

    private ImageButton altServiceButton;

    private EditText usernameField, organizationField, passwordField,
            serverAddressField;

    private TextView signUpLink, forgotPasswordLink;

    private CheckBox showPasswordBox;

    private LinearLayout serverAddressLayout;

    private LoginView presenter;

    private OpenPageFacade mediatorRegistry;

    private Resources resources;

    private AppUtils preferences;

    /**
     * Read from a resource in bindViews; when true, attemptLogin copies the server address field
     * into serverUrl before building the request.
     */
    private boolean useAltServiceUrl = false;

    /**
     * Stays "" until readServerUrl runs. An empty value selects Rapples model type 1 in
     * buildLoginRequest, and any other value selects type 2.
     */
    private String serverUrl = "";

    /**
     * Set to false by a RESULT_OK enable result so that the next onResume skips the loading
     * dialog; onResume sets it back to true each time.
     */
    private boolean fingerprintCheckOnResume = true;

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate so the soft input mode is set before the window is built;
        // with fingerprint hardware present the keyboard starts hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()) {
                fingerprintHandler = new FingerprintAuthenticator(this,
                        fingerprintManager);
                fingerprintHandler.addObserver(this);
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
        super.onCreate(savedInstanceState);

        // ensureInstance has to run before getInstance so that preferences refers to an existing
        // instance.
        AppUtils.ensureInstance();
        preferences = AppUtils.getInstance();
        resources = getResources();
        if (resources.getBoolean(R.bool.useLanguageOptionInBookshelf)) {
            // Applies the app language when the language option is enabled.
            preferences.ensureLanguage(this);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Clears the tap flag on every creation; onFingerprintClick sets it to true again.
        AppUtils.setPrefBoolean(LoginActivity.this,
                "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
        ApiUrls.setBaseUrl("https://reader.example/service/");
        // bindViews needs setContentView to have run first, because it looks up every widget with
        // findViewById.
        bindViews();
        LoadingDialog.show(this);

        // On recreation the form is refilled from the keys written by onSaveInstanceState, and the
        // password masking is reapplied to match the restored checkbox. The fingerprint dialog
        // opens by itself only on a fresh start.
        if (savedInstanceState != null) {
            organizationField.setText(savedInstanceState
                    .getString("organization"));
            usernameField.setText(savedInstanceState.getString("userName"));
            passwordField.setText(savedInstanceState.getString("password"));
            showPasswordBox.setChecked(savedInstanceState
                    .getBoolean("passwordState"));
            togglePasswordVisibility(showPasswordBox);
        } else {
            autoLaunchFingerprint();
        }

        if (Boolean.valueOf(getResources().getBoolean(R.bool.showLinksOnLogin))) {
            LoginLinks links = new LoginLinks(this);
            links.show();
        }
    }

    /**
     * Public entry point that restarts fingerprint listening if the enrollment flag and the device
     * allow it.
     */
    public void refreshFingerprintState() {
        startFingerprintListening();
    }

    // Shows the fingerprint dialog.
    public void showFingerprintDialog() {
        mFragment = new FingerprintDialogFragment();
        mFragment.show(getFragmentManager(), "myFragment");

    }

    /**
     * Shows the fingerprint views when the device has fingerprint hardware.
     */
    public void refreshFingerprintVisibility() {
        // Below API 23 the fingerprint views are hidden. On API 23+ without hardware nothing is
        // changed, so the views keep the visibility set in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()) {
                showFingerprintLayout();
            }
        } else {
            hideFingerprintLayout();
        }
    }

    /**********
     * Utils specific to fingerprint visibility
     ********/
    private void showFingerprintLayout() {
        if (fingerprintLayout != null) {
            fingerprintLayout.setVisibility(View.VISIBLE);
        }
        if (fingerprintImageLayout != null) {
            fingerprintImageLayout.setVisibility(View.VISIBLE);
        }
        fingerprintLinkView.setVisibility(View.VISIBLE);
    }

    private void hideFingerprintLayout() {
        if (fingerprintLayout != null) {
            fingerprintLayout.setVisibility(View.GONE);
        }

        if (fingerprintImageLayout != null) {
            fingerprintImageLayout.setVisibility(View.GONE);
        }
        fingerprintLinkView.setVisibility(View.GONE);
    }

    /**
     * CLICK LISTENERS
     ************************************/

    /**
     * Attempt to login via the presenter, based on the data in the username and
     * password fields.
     */
    private void attemptLogin() {
        // The server field is read only when the alternate service is enabled; otherwise serverUrl
        // keeps its earlier value, "" at first.
        if (useAltServiceUrl) {
            readServerUrl();
        }

        Account sysRequest = buildLoginRequest();
        presenter.login(sysRequest);
    }

    /**
     * Completes the login once the enable request has returned OK.
     */
    private void continueLogin() {
        // Reached from onActivityResult when the enable request returns RESULT_OK.
        presenter.showTermsOfUse();
    }

    public void navigateToBookshelf() {
        Log.d("", "authenticate pr :::::");
        // Refreshes the presenter before leaving; finish removes the login screen from the back
        // stack, so Back from the bookshelf does not return here.
        presenter.refresh();
        Intent bookshelfIntent = new Intent(LoginActivity.this,BookshelfActivity.class);
        Log.d("", "authenticate pr launch intent :::::");
        startActivity(bookshelfIntent);
        finish();
    }

    /**
     * Collect the values of the user-inputs to the form fields, and also the
     * Android ID from the device. Use these values to construct the login
     * request.
     *
     * @return Account
     */
    private Account buildLoginRequest() {

        // The password is sent as typed, while the organization code and user name are trimmed
        // before use.
        String pwText = passwordField.getText().toString();
        String androidID = preferences.getAndroidId(this);
        Account request = new Account();
        request.setDeviceId(androidID);
        request.setVerified(Boolean.valueOf(getResources().getBoolean(R.bool.isTablet)));
        request.setAndroidVersion(preferences.getOsVersion());
        request.setDeviceName(preferences.getDeviceModel());
        if (!"2".equals("0"))
            request.setAuthenticationMode("2");
        request.setOrganizationCode(organizationField.getText().toString()
                .trim());
        request.setName(usernameField.getText().toString().trim());
        request.setPassword(pwText);
        request.setLanguage(serverUrl);
        // Applies only when the isRapplesModel resource is true. For example, an empty server
        // field gives type 1, and a typed address gives type 2.
        if(getResources().getBoolean(R.bool.isRapplesModel)){
            if(serverUrl.equals("")){
                request.setRapplesModelType(1);
            }else{
                request.setRapplesModelType(2);
            }
        }

        return request;
    }

    @SuppressLint("NewApi")
    private void onFingerprintClick() {
        // The fingerprint dialog opens only after an earlier successful enrollment. With enrolled
        // fingerprints but no such record, the user gets an alert telling them to sign in first.
        // Without hardware or enrolled fingerprints, the alert leads to system Settings.
        boolean isSuccessfullyEnrolledAtleastOnce = AppUtils.getPrefBoolean(
                LoginActivity.this,
                "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",
                false);
        AppUtils.setPrefBoolean(LoginActivity.this,
                "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", true);

        fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (fingerprintManager != null
                && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints()) {

            if (isSuccessfullyEnrolledAtleastOnce) {
                showFingerprintDialog();
            } else {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(R.string.login_alertdialog_txt_enable_fingerprint);
                builder1.setCancelable(false);
                builder1.setMessage(R.string.login_alertdialog_txt_enable_fingerprint_content);
                builder1.setPositiveButton(R.string.alertdialog_btn_OK,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // After OK the keyboard opens on the user name field so the user
                                // can sign in with a password.
                                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager
                                        .showSoftInput(usernameField, 1);
                                dialog.cancel();
                            }
                        });
                builder1.show();
            }

        } else {

            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(R.string.login_alertdialog_txt_fingerprint_setup);
            builder1.setCancelable(false);

            builder1.setMessage(R.string.login_alertdialog_txt_fingerprint_setup_content);
            builder1.setPositiveButton(R.string.alertdialog_btn_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the general system settings so the user can enroll a
                            // fingerprint there.
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        }
                    });
            builder1.show();
        }
    }

    private void readServerUrl() {
        serverUrl = serverAddressField.getText().toString();
    }

    /**
     * Binds all of the button click-listeners to this activity.
     */
    private void bindListeners() {
        fingerprintImageLayout.setOnClickListener(clickListener);
        loginButton.setOnClickListener(clickListener);
        showPasswordBox.setOnClickListener(clickListener);
        altServiceButton.setOnClickListener(clickListener);

        if (forgotPasswordLink != null) {
            forgotPasswordLink.setOnClickListener(clickListener);
        }

        if (signUpLink != null) {
            signUpLink.setOnClickListener(clickListener);
        }

        // Login fires only on the key-up of Enter, so one press triggers it once. Every other key
        // returns false and keeps its normal handling.
        passwordField.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                boolean handled = false;
                if (KeyEvent.KEYCODE_ENTER == keyCode) {
                    if (KeyEvent.ACTION_UP == keyevent.getAction()) {
                        attemptLogin();
                        handled = true;
                    }
                }
                return handled;
            }
        });

    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.rl_fingerprintImage:
                    onFingerprintClick();
                    break;
                case R.id.cb_show_password:
                    togglePasswordVisibility(view);
                    break;

                case R.id.btn_login:
                    attemptLogin();
                    break;

                case R.id.altServiceURLSetting:
                    // Switches between VISIBLE and INVISIBLE, so the hidden server row still takes
                    // its space in the layout.
                    if (serverAddressLayout.getVisibility() == View.VISIBLE) {
                        serverAddressLayout.setVisibility(View.INVISIBLE);
                    } else {
                        serverAddressLayout.setVisibility(View.VISIBLE);
                    }
                    break;

                case R.id.txtForgotPassword:
                    // Leaving for the forgot-password or sign-up screen also removes the
                    // deep-linking proxy from the registry.
                    openForgotPassword();
                    destroyDeepLinkProxy();
                    break;

                case R.id.txtSignUp:
                    openSignUp();
                    destroyDeepLinkProxy();
                    break;

                default:
                    break;
            }
        }
    };

    private void openForgotPassword() {
        Intent intent = new Intent(LoginActivity.this,
                ForgotPasswordActivity.class);
        // false makes ForgotPasswordActivity start in request mode, so it reads no recovery code.
        intent.putExtra("resetPassword", false);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_ENABLE:
                // RESULT_OK skips the next loading dialog and continues to the terms of use,
                // RESULT_CANCELED closes the screen, and other result codes are ignored.
                if (resultCode == RESULT_OK) {
                    fingerprintCheckOnResume = false;
                    continueLogin();
                } else if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;

        }
    }

    public void destroyDeepLinkProxy() {
        if (mediatorRegistry.hasProxy("DEEPLINKING_PROXY")) {
            Log.d("Deep", "destroyDataSchemeInstance--Mediator");
            mediatorRegistry.removeProxy("DEEPLINKING_PROXY");
        }
    }

    public void bindViews() {
        // Set first because initializeScreen, called at the end, registers and sends the command
        // through it.
        mediatorRegistry = OpenPageFacade.getInstance();

        loginButton = (Button) findViewById(R.id.btn_login);

        usernameField = (EditText) findViewById(R.id.edt_username);
        organizationField = (EditText) findViewById(R.id.edt_organization);
        passwordField = (EditText) findViewById(R.id.edt_password);
        // Gives the password field the same font as the user name field, because a password input
        // type would otherwise change its font.
        passwordField.setTypeface(usernameField.getTypeface());
        serverAddressField = (EditText) findViewById(R.id.edt_server_add);

        showPasswordBox = (CheckBox) findViewById(R.id.cb_show_password);
        altServiceButton = (ImageButton) findViewById(R.id.altServiceURLSetting);

        serverAddressLayout = (LinearLayout) findViewById(R.id.rl_server_add);

        forgotPasswordLink = (TextView) findViewById(R.id.txtForgotPassword);

        signUpLink = (TextView) findViewById(R.id.txtSignUp);
        fingerprintLayout = (RelativeLayout) findViewById(R.id.rl_Fingerprint);
        fingerprintImageLayout = (RelativeLayout) findViewById(R.id.rl_fingerprintImage);

        fingerprintLinkView = (TextView) findViewById(R.id.txt_fingerprintLink);

        if (!Boolean.valueOf(getResources().getBoolean(R.bool.showOrganization))) {
            organizationField.setVisibility(View.GONE);
        }

        // The flag has to be read before updateAltServiceVisibility uses it. initializeScreen runs
        // last because it binds listeners to the views found above.
        useAltServiceUrl = getResources().getBoolean(R.bool.useAltServiceURL);
        updateAltServiceVisibility();
        refreshFingerprintVisibility();
        initializeScreen();
    }

    @SuppressLint("NewApi")
    private void autoLaunchFingerprint() {
        boolean isSuccessfullyEnrolledAtleastOnce = AppUtils
                .getPrefBoolean(
                        LoginActivity.this,
                        "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",
                        false);
        boolean isFirstTimerLaunchedApp = AppUtils.getPrefBoolean(
                LoginActivity.this,
                "IS_APP_LAUNCHED_FIRST_TIME_PREFERNCE_VALUE", true);
        // Opens the dialog by itself only on API 23+ with hardware and enrolled fingerprints,
        // after an earlier successful enrollment, while the first-launch flag is true (it defaults
        // to true when unset).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                if (isSuccessfullyEnrolledAtleastOnce && isFirstTimerLaunchedApp) {
                    showFingerprintDialog();
                }
            }
        }
    }

    /**
     * Shows or hides the password text and keeps the field's typeface.
     */
    private void togglePasswordVisibility(View touchedView) {
        // Called both for real taps and from onCreate and onPause with showPasswordBox, so the
        // argument must be a CheckBox.
        CheckBox pwBox = (CheckBox) touchedView;
        if (pwBox.isChecked()) {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
            passwordField.setTypeface(usernameField.getTypeface());
        } else {
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTypeface(usernameField.getTypeface());
        }
        // Changing the input type is followed by moving the cursor to the end of the current text.
        passwordField.setSelection(passwordField.getText().length());
    }

    /**
     * Shows the alternate service URL button only when it is enabled.
     */
    private void updateAltServiceVisibility() {
        if (useAltServiceUrl) {
            setAltServiceVisibility(View.VISIBLE);
        } else {
            setAltServiceVisibility(View.GONE);
        }
    }

    private void setAltServiceVisibility(int visibility) {
        // Visibility is changed only when it differs from the current value.
        if (altServiceButton.getVisibility() != visibility) {
            altServiceButton.setVisibility(visibility);
        }
    }

    /**
     * Sets the initial state of the screen.
     */
    private void initializeScreen() {
        String showPass = getResources().getString(R.string.LOGIN_SHOW_PASSWORD);
        showPasswordBox.setText(" " + showPass);
        String signUpText = getString(R.string.LOGIN_SIGNUP_TEXT);
        if (signUpLink != null) {
            signUpLink.setText(Html.fromHtml(signUpText));
        }
        mediatorRegistry.registerCommand("INITIALIZE_LOGIN", new LoginCommand());

        // This activity is passed with the notification. The presenter that onResume uses is set
        // only through onProxyReady.
        mediatorRegistry.sendNotification("INITIALIZE_LOGIN", this);

        bindListeners();
    }

    private void openSignUp() {
        Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
        startActivity(intent);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        // Requires presenter to be set already; it is assigned only in onProxyReady.
        presenter.setActivity(this);
        if (fingerprintCheckOnResume) {
            // The loading dialog is skipped only on the one resume right after a RESULT_OK enable
            // result; the flag is reset just below.
            LoadingDialog.show(this);
        }
        fingerprintCheckOnResume = true;
        if (fingerprintManager != null
                && fingerprintManager.isHardwareDetected()) {
            // Listening is restarted on every resume because onPause cancels it.
            startFingerprintListening();
        }

        super.onResume();

    }

    @SuppressLint("NewApi")
    private void startFingerprintListening() {
        boolean isSuccessfullyEnrolledAtleastOnce = AppUtils
                .getPrefBoolean(
                        LoginActivity.this,
                        "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",
                        false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null
                    && fingerprintManager.isHardwareDetected()
                    && fingerprintManager.hasEnrolledFingerprints()) {
                if (isSuccessfullyEnrolledAtleastOnce) {
                    // Listening starts only after an earlier successful enrollment, and the
                    // authenticator gets no CryptoObject.
                    fingerprintHandler.authenticate((FingerprintManager.CryptoObject) null);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.d("DeepLinking", "LoginActivity---onDestroy()");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("organization", organizationField.getText()
                .toString().trim());
        outState.putString("userName", usernameField.getText().toString()
                .trim());
        // These keys must match those read back in onCreate when the activity is recreated.
        outState.putString("password", passwordField.getText().toString());
        outState.putBoolean("passwordState", showPasswordBox.isChecked());
    }

    public IBinder getPasswordWindowToken() {
        return passwordField.getWindowToken();
    }

    @Override
    public void onProxyReady(d presenter) {
        this.presenter = (LoginView) presenter;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        // Unchecks the box and reapplies masking, so the password is hidden again on return.
        // Fingerprint listening stops here, and onResume restarts it.
        showPasswordBox.setChecked(false);
        togglePasswordVisibility(showPasswordBox);
        if (fingerprintManager != null
                && fingerprintManager.isHardwareDetected()) {
            fingerprintHandler.cancel();
        }
        super.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity hides the keyboard for the focused view. Returning
        // true consumes the event.
        Log.d("onTouchEvent", "-----onTouchEvent----");
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        return true;
    }

    @Override
    public void update(Observable observable, Object data) {

        DataEvent event = (DataEvent) data;
        // Success goes to the bookshelf and stops observing the authenticator, so later events are
        // not handled by this finished activity. A failure only shows a toast, and other event
        // names are ignored.
        if (event.name.equals("fingerprintAuthenticated")) {
            navigateToBookshelf();
            fingerprintHandler.removeObserver(this);

        } else if (event.name.equals("fingerprintAuthenticationFailed")) {

            Toast.makeText(LoginActivity.this, R.string.fingerprint_not_recognized,
                    Toast.LENGTH_SHORT).show();
        }

    }

}
