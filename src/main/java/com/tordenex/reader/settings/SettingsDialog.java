/*
 * Shows reader settings (font size, annotation visibility, screen orientation) in an
 * AnnotationPopup anchored to a view, starting from a JSON settings object and reporting to a
 * SettingsListener. show inflates the layout, binds views, loads the values, positions the popup
 * and only then attaches listeners, so loading the initial values never counts as a change. User
 * edits update the fields and set a dirty flag. dismiss() sends rebuilt JSON through
 * onSettingsSaved only when dirty, then calls onClose; Cancel and the phone dismissal path close
 * without saving.
 */
package com.tordenex.reader.settings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.main.AppState;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialog extends Observable implements CompoundButton.OnCheckedChangeListener {

    private SeekBar fontSizeSeekBar ;
    private Switch showAnnotationsSwitch ;
    private ImageButton autoOrientationButton;
    private ImageButton portraitButton;
    private ImageButton landscapeButton;
    private Button cancelButton;
    private Button saveButton;
    private TextView previewText;
    private View annotationSeparator;

    private Activity activity;
    private SettingsListener listener;
    private Boolean showAnnotations;
    private Integer orientation;
    private boolean isTablet;

    private View anchor;
    private AnnotationPopup panel;

    private JSONObject settings;

    private int minFontSize;
    private int fontSizeRange;

    public SettingsDialog(Activity activity, View anchor) {
        this.activity = activity;
        this.panel = new AnnotationPopup(activity);
        this.anchor = anchor;
        Resources res = this.activity.getResources();
        this.isTablet = res.getBoolean(R.bool.isTablet);

        this.minFontSize = res.getInteger(R.integer.minFontSize);
        // The seek bar spans 0..fontSizeRange and progress plus minFontSize gives the size: with
        // min 12 and max 24 the range is 12, and progress 5 means 17sp.
        this.fontSizeRange = res.getInteger(R.integer.maxFontSize ) - minFontSize;
    }

    /**
     * Set by any user edit that differs from the current value and never cleared until the next
     * show, so reverting an edit still saves.
     */
    private Boolean dirty = false;

    public void show(JSONObject settings, int y) {
        this.settings = settings;
        dirty = false;

        // The layout must be set before bindViews, because findContentView looks views up in it.
        panel.setContentLayout(R.layout.dialog_settings);
        bindViews();

        positionDialog(y) ;

        panel.setDismissCallback(new AnnotationPopup.DismissCallback() {
            @Override
            public void onDismissed() {
                // Tapping outside on a tablet saves pending changes through dismiss(); on a phone
                // it closes without saving.
                if(isTablet) {
                    dismiss();
                } else {
                    panel.dismiss();
                    listener.onClose();
                }
            }
        });

        // Listeners are attached after loadSettings, so the setChecked and setProgress calls made
        // while loading do not mark the dialog dirty.
        setListeners() ;
    }

    private void positionDialog(int y) {
        if(isTablet) {
            panel.showAtPosition(anchor, 0, y);
        } else {
            panel.showFilled(anchor, 0, y);
        }
    }

    /**
     * The listener must already be set, since onClose is always called and onSettingsSaved is
     * called when dirty. panel is nulled here, so close() must not follow.
     */
    private void dismiss() {
        panel.dismiss();
        panel = null;

        if(dirty) {
            JSONObject newSettings = buildSettings();
            listener.onSettingsSaved(newSettings.toString());
        }

        listener.onClose();
    }

    protected JSONObject buildSettings() {
        JSONObject newSettings = new JSONObject();
        // Reads the size from the seek bar instead of the field, since the bar holds the latest
        // user choice.
        int progress = fontSizeSeekBar.getProgress() ;
        Integer fontSize = progress + minFontSize;

        try {
            newSettings.put("fontSize", fontSize);
            newSettings.put("showAnnotations", showAnnotations);
            newSettings.put("orientation", orientation);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newSettings;
    }


    // Binding

    private void bindViews() {
        fontSizeSeekBar =  (SeekBar) panel.findContentView(R.id.fontSizeSeekBar);
        showAnnotationsSwitch = (Switch) panel.findContentView(R.id.showHideAnnotations);
        autoOrientationButton = (ImageButton) panel.findContentView(R.id.orientation_auto) ;
        portraitButton = (ImageButton) panel.findContentView(R.id.orientation_portrait) ;
        landscapeButton = (ImageButton) panel.findContentView(R.id.orientation_landscape) ;
        ImageView smallFontView = (ImageView) panel.findContentView(R.id.smallFont);
        ImageView largeFontView = (ImageView) panel.findContentView(R.id.largeFont);
        
        cancelButton = (Button) panel.findContentView(R.id.btn_cancel) ;
        saveButton = (Button) panel.findContentView(R.id.btn_save) ;
        previewText = (TextView) panel.findContentView(R.id.txtPreview);
        annotationSeparator = panel.findContentView(R.id.sepratorAnnotation) ;


        LinearLayout previewLayout = (LinearLayout) panel.findContentView(R.id.linearLayoutPreview);
        LinearLayout progressLayout = (LinearLayout) panel.findContentView(R.id.progressBar);

        // When offline, the text preview, the progress bar and the annotation separator are
        // hidden.
        if(AppState.isOffline) {
            previewLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            annotationSeparator.setVisibility(View.GONE);
        }

        loadSettings() ;
    }

    private void loadSettings(){
        fontSizeSeekBar.setMax(fontSizeRange);
        // Defaults: minimum font size, annotations shown, orientation unspecified. A missing key
        // throws and stops reading: if only "orientation" is missing, the font size and annotation
        // flag load and orientation keeps its default.
        Integer fontSize = this.minFontSize;

        this.showAnnotations = true;
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        try {
            if (settings!= null) {
                fontSize = settings.getInt("fontSize");
                this.showAnnotations = settings.getBoolean("showAnnotations");
                this.orientation = settings.getInt("orientation");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The preview is sized from the raw setting, while the bar receives the offset from
        // minFontSize.
        previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Kept as the baseline that onStopTrackingTouch compares against to decide whether the
        // size changed.
        fontProgress = fontSize - this.minFontSize;
        fontSizeSeekBar .setProgress(fontProgress);

        applyOrientation(orientation);

        setShowAnnotations(this.showAnnotations);
    }

    private void applyOrientation(Integer orientation) {
        // Any value other than the three handled leaves the button backgrounds untouched and keeps
        // the stored orientation.
        switch(orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                autoOrientationButton.setBackgroundResource(R.drawable.ic_auto_active);
                portraitButton.setBackgroundResource(R.drawable.ic_settings_portrait_inactive);
                landscapeButton.setBackgroundResource(R.drawable.ic_settings_landscape_inactive);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                autoOrientationButton.setBackgroundResource(R.drawable.ic_auto_not_active);
                portraitButton.setBackgroundResource(R.drawable.ic_settings_portrait_inactive);
                landscapeButton.setBackgroundResource(R.drawable.ic_settings_landscape_active);
                this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                autoOrientationButton.setBackgroundResource(R.drawable.ic_auto_not_active);
                portraitButton.setBackgroundResource(R.drawable.ic_settings_portrait_active);
                landscapeButton.setBackgroundResource(R.drawable.ic_settings_landscape_inactive);
                this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
        }

    }

    /**
     * Shared by the three orientation buttons and by Cancel and Save, which return before the
     * orientation update.
     */
    View.OnClickListener orientationClickListener = new View.OnClickListener() {
        int selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        @Override
        public void onClick(View view) {
            switch(view.getId()){
                case R.id.orientation_auto:
                    selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ;
                    break;
                case R.id.orientation_landscape:
                    selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ;
                    break;
                case R.id.orientation_portrait:
                    selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ;
                    break;
                case R.id.btn_cancel:
                    panel.dismiss();
                    listener.onClose();
                    return;

                case R.id.btn_save:
                    dismiss();
                    return;

            }

            // selectedOrientation is an int and orientation an Integer, so the comparison unboxes
            // and compares numbers; selecting the current orientation does not mark the dialog
            // dirty.
            if(selectedOrientation != orientation){
                dirty = true;
            }

           orientation = selectedOrientation;
           applyOrientation(orientation);

        }
    };



    private void setListeners() {
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Resizes the preview live while dragging; dirtiness is decided only when the drag
                // ends.
                Integer fontSize = progress + minFontSize;
                previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = fontSizeSeekBar.getProgress() ;

                // Compared with the loaded baseline, so dragging away and back to the start value
                // leaves the size change unmarked.
                if(fontProgress != progress){
                    dirty = true;
                }


            }

        });

        showAnnotationsSwitch.setOnCheckedChangeListener(this);
        autoOrientationButton.setOnClickListener(orientationClickListener);
        portraitButton.setOnClickListener(orientationClickListener);
        landscapeButton.setOnClickListener(orientationClickListener);

        // Layouts without a cancel button skip wiring both buttons; a layout with cancel is
        // expected to have save too.
        if(cancelButton != null) {
            cancelButton.setOnClickListener(orientationClickListener);
            saveButton.setOnClickListener(orientationClickListener);
        }

    }

    Integer fontProgress = 0;
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Boolean versus boolean unboxes, so only a real toggle marks the dialog dirty.
        if(isChecked != showAnnotations){
            dirty =true;
        }
        showAnnotations = isChecked;
    }

    public void setListener(SettingsListener listener){
        this.listener = listener;
    }

    /**
     * Called after show, this fires onCheckedChanged and can mark the dialog dirty.
     */
    public void setShowAnnotations(Boolean show){
         this.showAnnotationsSwitch.setChecked(show);
    }

    /**
     * Closes the popup without saving and without calling onClose.
     */
    public void close() {
        panel.dismiss();
    }
}
