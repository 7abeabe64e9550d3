/*
 * Wraps the platform FingerprintManager so a login screen can run one fingerprint scan at a time
 * and learn the outcome through java.util.Observer callbacks. authenticate() starts a scan only
 * when hardware is present and at least one fingerprint is enrolled, and keeps the
 * CancellationSignal that cancel() later fires. The platform then calls back into this object. A
 * match or a rejected finger becomes a DataEvent pushed to every registered observer through the
 * inner EventObservable, while error and help callbacks produce no event.
 */
package com.tordenex.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.taldatra.event.DataEvent;

import java.util.Observable;
import java.util.Observer;

/**
 *
 * FingerprintAuthenticator runs fingerprint authentication and notifies observers of the result.
 */
@SuppressLint("NewApi")
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private boolean cancelled;
    private EventObservable observable;

    public FingerprintAuthenticator(Context context, FingerprintManager fingerprintManager) {
        this.context = context;
        this.fingerprintManager = fingerprintManager;
        observable = new EventObservable();
    }

    public boolean isAvailable() {
        return fingerprintManager.isHardwareDetected() &&
                fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * When no hardware is found or nothing is enrolled this returns silently, so observers get no
     * event at all and callers must check isAvailable() if they need to react.
     */
    public void authenticate(FingerprintManager.CryptoObject cryptoObject) {
        if (!isAvailable()) return;
        // A new signal is made for every scan because a CancellationSignal that has fired cannot
        // be reused.
        cancellationSignal = new CancellationSignal();
        cancelled = false;
        /* Request authentication with the caller's crypto object, if any. */
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }

    /**
     * Nulling the signal after firing it makes a second cancel(), or a cancel() with no scan
     * started, do nothing.
     */
    public void cancel() {
        if(cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {

    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    }


    @Override
    public void onAuthenticationFailed() {
        notifyObservers(new DataEvent("fingerprintAuthenticationFailed"));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        notifyObservers(new DataEvent("fingerprintAuthenticated"));
    }

    public void addObserver(Observer o) {
        observable.addObserver(o);
    }

    public synchronized void removeObserver(Observer o) {
        observable.deleteObserver(o);
    }

    /**
     * Observable keeps setChanged and clearChanged protected to java.util, so these overrides
     * widen them to public for the outer class to call.
     */
    class EventObservable extends Observable {

        @Override
        public void setChanged() {
            super.setChanged();
        }

        @Override
        public void clearChanged() {
            super.clearChanged();
        }

    }

    /**
     * Observable.notifyObservers delivers only while the changed flag is set, hence setChanged
     * first. An exception thrown by an observer is caught and printed here instead of reaching the
     * platform callback.
     */
    public synchronized void notifyObservers(final DataEvent event) {
        try {
            this.observable.setChanged();
            this.observable.notifyObservers(event);
            this.observable.clearChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
