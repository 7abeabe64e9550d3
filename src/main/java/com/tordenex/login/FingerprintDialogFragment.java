/*
 * Shows a non-cancellable dialog that runs a FingerprintAuthHelper during the fragment's visible
 * lifetime and shows its events through an icon and status text. onCreateView builds the helper
 * and subscribes. onResume starts listening and onPause cancels, so the sensor is active only
 * while the dialog is in the foreground. update() dispatches on the event type. Success shows a
 * success state and, after a short delay, either navigates from LoginActivity or, in
 * BookshelfActivity, records preference flags and dismisses. Lockout shows the message and
 * dismisses, and other events show an error. On destroy the host activity is informed through
 * onFingerprintDismissed.
 */
package com.tordenex.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;

import java.util.Observable;
import java.util.Observer;

public class FingerprintDialogFragment extends DialogFragment implements
        TextView.OnEditorActionListener, Observer {

    private InputMethodManager inputMethodManager;
    private SharedPreferences sharedPreferences;

    private EditText passwordField;
    private TextView passwordDescription;
    private View backupContainer;
    private View fingerprintContainer;

    private FingerprintManager fingerprintManager;
    private FingerprintAuthHelper fingerprintHelper;

    private ImageView fingerprintIcon;
    private TextView fingerprintStatus;
    private TextView fingerprintDescription;

    private Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes: onCreate runs once, but onCreateView runs again
        // for each new view and builds a fresh helper.
        setRetainInstance(true);

        int style = android.R.style.Theme_Material_Light_Dialog;
        setStyle(STYLE_NORMAL, style);
    }

    @TargetApi(23)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        getDialog().setTitle(getString(R.string.login_dialog_title));
        // Back presses and outside touches cannot close the dialog, so it closes through the
        // cancel button or the delayed handlers in update().
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.fingerprint_dialog_container,
                container, false);

        cancelButton = (Button) v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        fingerprintStatus = (TextView) v.findViewById(R.id.fingerprint_status);
        fingerprintDescription = (TextView) v
                .findViewById(R.id.fingerprint_description);

        fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        backupContainer = v.findViewById(R.id.backup_container);

        passwordField = (EditText) v.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(this);

        passwordDescription = (TextView) v
                .findViewById(R.id.password_description);
        fingerprintIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);

        // Getting the FingerprintManager by class needs API 23, hence the @TargetApi annotation on
        // this method.
        fingerprintHelper = new FingerprintAuthHelper(
                getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status));

        // Subscribes before onResume starts authentication, so the first result already has a
        // listener.
        fingerprintHelper.addObserver(this);
        showEnrollmentHint();

        return v;
    }

    @Override
    public void onResume() {
        // Restarts listening each time the dialog returns to the foreground. If no fingerprint is
        // enrolled nothing happens, and the enrollment hint text stays.
        fingerprintHelper.startAuthentication(null);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Cancelling on pause frees the sensor while the dialog is hidden; onResume starts a new
        // attempt.
        fingerprintHelper.cancelAuthentication();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Tells the host before cancelling: LoginActivity refreshes its fingerprint state, and
        // BookshelfActivity gets AppUtils' deprecation dialog.
        onFingerprintDismissed();
        fingerprintHelper.cancelAuthentication();
        fingerprintManager = null;
        super.onDestroy();
    }

    public void onFingerprintDismissed() {
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).refreshFingerprintState();
        } else if (getActivity() instanceof BookshelfActivity) {
            AppUtils.showDeprecationDialogOnce(getActivity());
        }
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so both services are ready before any view code needs
        // them.
        inputMethodManager = context.getSystemService(InputMethodManager.class);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void showEnrollmentHint() {
        fingerprintDescription
                .setText(R.string.login_enrollment_dialog_content);
    }

    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordField, 0);
        }
    };

    /**
     * In BookshelfActivity two preference flags are written before closing. In LoginActivity the
     * dialog only dismisses, and onDestroy then tells the host.
     */
    public void onCancelClicked() {
        if (getActivity() instanceof BookshelfActivity) {
            AppUtils.setPrefBoolean(getActivity(),
                    "FINGERPRINT_POPUP_PREFERNCE_VALUE", true);
            AppUtils.setPrefBoolean(getActivity(),
                    "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
        }

        dismiss();
    }

    /**
     * Restores the hint colour, hint text and plain icon. It is posted 30 seconds after a lockout
     * and removed when a success is shown.
     */
    private Runnable resetHintRunnable = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            fingerprintStatus.setTextColor(fingerprintStatus.getResources()
                    .getColor(R.color.hint_color, null));
            fingerprintStatus.setText(fingerprintStatus.getResources()
                    .getString(R.string.fingerprint_hint));
            fingerprintIcon
                    .setImageResource(R.drawable.ic_fingerprint);
        }
    };

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returning false leaves every editor action to the default handling.
        return false;
    }

    /**
     * Event type strings must match those FingerprintAuthHelper sends.
     * fingerprintOperationCancelled is sent for non-lockout errors, with the system message.
     */
    @SuppressLint("NewApi")
    @Override
    public void update(Observable observable, Object data) {
        // The cast expects a DataEvent, which is what FingerprintAuthHelper.notifyObservers always
        // sends.
        DataEvent event = (DataEvent) data;
        // Events without data, such as a failed match or a success, end up with an empty string
        // rather than null.
        String dataString = "";
        if (event.data != null) {
            dataString = event.data.toString();
        }

        // A no-argument Handler binds to the looper of the thread delivering the event, so the
        // delayed runnables run on that same thread.
        final Handler handler = new Handler();
        if (event.type.equals("notifyFingerprintErrorLockOut")) {
            showFingerprintLockout(dataString);

            // The 1600 ms delay leaves the lockout message readable before the dialog closes. The
            // null check covers a dialog that has already gone away by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            }, 1600L);
        }

        else if (event.type.equals("fragmentFingerprintAuthenticated")) {

            showFingerprintSuccess();

            // The 1300 ms delay shows the success state before acting on it. Under LoginActivity
            // only navigation happens here; the dialog is not dismissed in this branch.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() instanceof LoginActivity) {
                        ((LoginActivity) getActivity()).navigateToBookshelf();
                    } else if (getActivity() instanceof BookshelfActivity) {
                        AppUtils.setPrefBoolean(getActivity(),
                                "FINGERPRINT_POPUP_PREFERNCE_VALUE",
                                true);
                        AppUtils.setPrefBoolean(
                                getActivity(),
                                "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",
                                true);
                        AppUtils.setPrefBoolean(
                                getActivity(),
                                "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE",
                                false);
                        FingerprintDialogFragment.this.dismiss();
                    }
                }
            }, 1300L);

            // Unsubscribing at once means later events from this attempt, such as the one caused
            // by onPause cancelling, cannot replace the success display.
            fingerprintHelper.removeObserver(this);
        }

        else if (event.type.equals("notifyAuthenticationHelpError")) {
            showFingerprintError(dataString);
        }

        else if (event.type.equals("notifyAuthenticationFailedError")) {
            // Failed matches carry no text, so the fragment's own "not recognized" string is
            // shown.
            showFingerprintError(fingerprintIcon.getResources().getString(
                    R.string.fingerprint_not_recognized));
        }

        else if (event.type.equals("fingerprintOperationCancelled")) {
            showFingerprintError(dataString);
        }
    }

    @SuppressLint("NewApi")
    private void showFingerprintSuccess() {
        // A pending hint reset from an earlier lockout is removed so it cannot overwrite the
        // success state. Cancel is disabled during the delay before navigation.
        fingerprintStatus.removeCallbacks(resetHintRunnable);
        cancelButton.setEnabled(false);
        fingerprintIcon
                .setImageResource(R.drawable.ic_fingerprint_success);
        fingerprintStatus.setTextColor(fingerprintStatus.getResources()
                .getColor(R.color.success_color, null));
        fingerprintStatus.setText(fingerprintStatus.getResources().getString(
                R.string.fingerprint_success));
    }

    @SuppressLint("NewApi")
    private void showFingerprintError(CharSequence error) {

        // No reset is scheduled here, so an error stays visible until the next event arrives.
        fingerprintIcon
                .setImageResource(R.drawable.ic_fingerprint_error);
        fingerprintStatus.setText(error);
        fingerprintStatus.setTextColor(fingerprintStatus.getResources()
                .getColor(R.color.warning_color, null));
    }

    @SuppressLint("NewApi")
    private void showFingerprintLockout(CharSequence message) {
        fingerprintIcon
                .setImageResource(R.drawable.ic_fingerprint_error);

        fingerprintStatus.setText(message);
        fingerprintStatus.setTextColor(fingerprintStatus.getResources()
                .getColor(R.color.warning_color, null));

        // Removing before posting keeps at most one reset pending, timed 30 seconds after the
        // latest lockout.
        fingerprintStatus.removeCallbacks(resetHintRunnable);
        fingerprintStatus.postDelayed(resetHintRunnable,
                30000L);
    }
}
