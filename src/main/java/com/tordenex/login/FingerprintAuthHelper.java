/*
 * Wraps the platform FingerprintManager so that a fingerprint check can be started and cancelled,
 * and turns each system callback into a DataEvent sent to registered observers.
 * startAuthentication first checks for hardware and enrolled fingerprints, then creates a fresh
 * CancellationSignal and registers this object as the callback. cancelAuthentication stops the
 * check through that signal. Events reach listeners through an inner Observable whose changed flag
 * is set around every broadcast. Observers added after an event was sent do not receive it.
 */
package com.tordenex.login;

import android.annotation.SuppressLint;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.event.DataEvent;

import java.util.Observable;
import java.util.Observer;

@SuppressLint("NewApi") public class FingerprintAuthHelper extends
        FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    /**
     * Null until the first start and again after cancelAuthentication. A new signal is made for
     * each attempt because a cancelled CancellationSignal stays cancelled.
     */
    private CancellationSignal cancellationSignal;
    private boolean selfCancelled;
    private ObservableNotifier notifier;

    public FingerprintAuthHelper(FingerprintManager manager,
            ImageView icon, TextView status) {
        fingerprintManager = manager;
        iconView = icon;
        statusView = status;
        notifier = new ObservableNotifier();
    }

    /**
     * Both checks are needed: a device can have a sensor but no enrolled fingerprints, and
     * authentication cannot succeed then.
     */
    public boolean isFingerprintAvailable() {
        return  fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        // When fingerprints are unavailable this returns without sending any event, so observers
        // keep whatever state they already show.
        if (!isFingerprintAvailable()) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // The cryptoObject may be null, as the dialog passes it, so the result is not tied to any
        // key. A null Handler makes the platform deliver callbacks on the main looper.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    /**
     * The signal is nulled after cancelling, so a second call, or a call before any start, does
     * nothing.
     */
    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

        // Lockout is reported as such. Every other error ends the operation and is reported with
        // the system message, including the cancellation that cancelAuthentication triggers.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            notifyObservers(new DataEvent("notifyFingerprintErrorLockOut", errString));
        }
        else {
            notifyObservers(new DataEvent("fingerprintOperationCancelled", errString));
        }
    }

    /**
     * Help messages do not end the attempt; the sensor keeps listening and the system text is
     * passed on as event data.
     */
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        notifyObservers(new DataEvent("notifyAuthenticationHelpError", helpString));
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger was read but not matched. The attempt continues, and the event carries no text,
        // so the receiver supplies its own message.
        notifyObservers(new DataEvent("notifyAuthenticationFailedError"));
    }

    @Override
    public void onAuthenticationSucceeded(
            FingerprintManager.AuthenticationResult result) {
        notifyObservers(new DataEvent("fragmentFingerprintAuthenticated"));
    }

    public void addObserver(Observer o) {
        notifier.addObserver(o);
    }

    public synchronized void removeObserver(Observer observer) {
        notifier.deleteObserver(observer);
    }

    /**
     * Observable.notifyObservers does nothing unless the changed flag is set, so setChanged must
     * come first. Exceptions thrown by an observer are printed here and do not travel back into
     * the platform callback.
     */
    public synchronized void notifyObservers(DataEvent data) {

        try {
            notifier.setChanged();
            notifier.notifyObservers(data);
            notifier.clearChanged();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Exposes the protected change-state methods of Observable
    class ObservableNotifier extends Observable {

        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public void clearChanged() {
            super.clearChanged();
        }
    }
}
