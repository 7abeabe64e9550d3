// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): keeps the keys, user fields and
// logged exceptions in memory and writes them to android.util.Log. Nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private static volatile String userIdentifier;
    private static volatile String userName;
    private static volatile String userEmail;

    public Crashlytics() {
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
        Log.d(TAG, "key " + key + " = " + value);
    }

    public static void logException(Throwable throwable) {
        // Only writes the exception and the keys held here to Log; the real
        // Crashlytics.logException records it as a non-fatal report.
        Log.e(TAG, "non-fatal exception (keys " + keys + ")", throwable);
    }

    /** setUserIdentifier */
    public static void a(String identifier) {
        userIdentifier = identifier;
        Log.d(TAG, "user identifier set");
    }

    /** setUserName */
    public static void b(String name) {
        userName = name;
        Log.d(TAG, "user name = " + name);
    }

    /** setUserEmail */
    public static void c(String email) {
        userEmail = email;
        Log.d(TAG, "user email = " + email);
    }
}
