/*
 * Writes text to the debug log under the tag, prefixed with " :: ".
 */
package com.taldatra.util;

import android.util.Log;

public class DebugLog {
    public static void debug(String tag, String text){
        Log.d(tag, " :: " + text);
    }
}
