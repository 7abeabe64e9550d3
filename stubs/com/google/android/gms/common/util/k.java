// Stand-in for an obfuscated Google Play services platform-version check
// (com.google.android.gms.common.util.k).
package com.google.android.gms.common.util;

import android.os.Build;

public final class k {
    private k() {
    }

    /** Whether the device runs API 19 (KitKat) or later. */
    public static boolean e() {
        return Build.VERSION.SDK_INT >= 19;
    }
}
