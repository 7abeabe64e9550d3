/*
 * WebView subclass that replaces the text-selection action mode with an AnnotationActionMode and
 * reports annotation choices to observers as DataEvent objects. Observers register through
 * addObserver, which creates a private Observable on first use. Each choice then flows from the
 * action mode's onAnnotationTypeChosen through emitEvent to every observer. The latest callback is
 * kept in one field so hideAnnotationMenu, configuration changes and destroy can finish or flag
 * it.
 */
package com.tordenex.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.webkit.WebView;

import com.taldatra.event.DataEvent;
import com.tordenex.reader.actionmode.AnnotationActionMode;

import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation")
public class ExtendedWebView extends WebView {
    /**
     * Created only in addObserver, so while it is null emitEvent drops every event.
     */
    private ChangeNotifier notifier;
    /**
     * Each call to startActionMode or getCallback replaces this, so hide, dismiss-flagging and
     * destroy reach only the most recent one.
     */
    private AnnotationActionMode actionModeCallback;


    /**
     * The callback passed in is ignored, and the platform runs this AnnotationActionMode instead.
     */
    @SuppressLint("NewApi")
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        actionModeCallback = new AnnotationActionMode(getContext()) {
            @Override
            public void onAnnotationTypeChosen(String annotationType) {
                emitEvent("ANNOTATION_MENU_CLICKED", annotationType);
            }

        };
        return super.startActionMode(actionModeCallback);
    }

    /**
     * Builds the same callback without starting a mode, and still replaces the stored one.
     */
    public ActionMode.Callback getCallback() {
        actionModeCallback = new AnnotationActionMode(getContext()) {
            @Override
            public void onAnnotationTypeChosen(String annotationType) {
                emitEvent("ANNOTATION_MENU_CLICKED", annotationType);
            }

        };
        return actionModeCallback;

    }


    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void hideAnnotationMenu() {
        if (actionModeCallback != null)
            actionModeCallback.finishActionMode();
    }

    /**
     * Observable's setChanged and clearChanged are protected; redeclaring them public lets the
     * enclosing view call them.
     */
    class ChangeNotifier extends Observable {
        public void setChanged() {
            super.setChanged();
        }

        public void clearChanged() {
            super.clearChanged();
        }
    }

    public void addObserver(Observer observer) {
        if (notifier == null)
            notifier = new ChangeNotifier();
        notifier.addObserver(observer);
    }


    /**
     * Observable notifies only when its changed flag is set, so the flag is raised first and reset
     * after delivery.
     */
    private void emitEvent(String tag, Object data) {
        if (notifier == null)
            return;
        DataEvent event = new DataEvent(tag, data);
        notifier.setChanged();
        notifier.notifyObservers(event);
        notifier.clearChanged();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        //flag the action mode as dismissing before the config change
        if (actionModeCallback != null)
            actionModeCallback.dismissing = true;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void destroy() {
        //kill the action mode
        if (actionModeCallback != null ){
            actionModeCallback.finishActionMode();
            // Cleared so a later hideAnnotationMenu or configuration change does nothing.
            actionModeCallback = null;
        }
        super.destroy();
    }


}
