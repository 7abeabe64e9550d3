/*
 * Receives the dialog's close event and, when edited, the saved settings JSON.
 */
package com.tordenex.reader.settings;

import org.a.a.a.b.d;

public interface SettingsListener extends d {

    void onClose();
    void onSettingsSaved(String settings);
}
